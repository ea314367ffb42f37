package zaltafen.yt;

// This file is an excerpt of the R resource class. It shows the layout and menu
// resource identifier groups, which are constant ints generated for the app's resources.
public final class R {
    public static final class menu {
        public static final int annmenu=2131623936;

        public static final int bt=2131623937;

        public static final int diagnose=2131623938;

        public static final int helpmenu=2131623939;

        public static final int mainmenu=2131623940;

        public static final int menu_debug=2131623941;

        public static final int pmdrmenu=2131623942;

        public static final int recordmenu=2131623943;

    }
    public static final class layout {
		public static final int activity_splash=2131493048;

		public static final int activity_srf_base=2131493049;

		public static final int activity_srf_realtime=2131493050;

		public static final int activity_state=2131493051;

		public static final int activity_state_inv=2131493052;

		public static final int activity_state_y15=2131493053;

		public static final int activity_survey_high=2131493054;

		public static final int activity_syi_brake=2131493055;

		public static final int activity_syi_main=2131493056;

		public static final int activity_syi_rw=2131493057;

		public static final int activity_task=2131493058;

		public static final int activity_test=2131493059;

		public static final int activity_tools=2131493060;

		public static final int activity_update_auth=2131493061;

		public static final int activity_upgrade=2131493062;

		public static final int activity_version=2131493063;

		public static final int activity_voltage=2131493064;

		public static final int activity_warn_info=2131493065;

		public static final int activity_web_socket=2131493066;

		public static final int activity_web_version=2131493067;

		public static final int activity_web_view=2131493068;

		public static final int activity_wme_burn=2131493069;

		public static final int activity_wme_read=2131493070;

		public static final int activity_xyz=2131493071;

		public static final int activity_y15_allow=2131493072;

		public static final int activity_y15_brake=2131493073;

		public static final int activity_y15_cancel_bksw=2131493074;

		public static final int activity_y15_coast=2131493075;

		public static final int activity_y15_cp=2131493076;

		public static final int activity_y15_cp_back=2131493077;

		public static final int activity_y15_cp_current=2131493078;

		public static final int activity_y15_cp_main=2131493079;

		public static final int activity_y15_cp_torque=2131493080;

		public static final int activity_y15_f_adjust=2131493081;

		public static final int activity_y15_feed_back=2131493082;

		public static final int activity_y15_fire=2131493083;

		public static final int activity_y15_high=2131493084;

		public static final int activity_y15_inv_learn=2131493085;

		public static final int activity_y15_main=2131493086;

		public static final int activity_y15_more=2131493087;

		public static final int activity_y15_mpa_remedy=2131493088;

		public static final int activity_y15_other=2131493089;

		public static final int activity_y15_overhaul=2131493090;

		public static final int activity_y15_pcb=2131493091;

		public static final int activity_y15_quality=2131493092;

		public static final int activity_y15_quality1=2131493093;

		public static final int activity_y15_quality_read=2131493094;

		public static final int activity_y15_quality_set=2131493095;

		public static final int activity_y15_remote_reacue=2131493096;

		public static final int activity_y15_seal_contactor=2131493097;

		public static final int activity_y15_seal_star=2131493098;

		public static final int activity_y15_settime=2131493099;

		public static final int activity_y15_survey=2131493100;

		public static final int activity_y15_survey_task=2131493101;

		public static final int activity_y15_temp_cancel=2131493102;

		public static final int activity_y15_test=2131493103;

		public static final int activity_y15_ucm=2131493104;

		public static final int activity_yess_state=2131493105;

		public static final int activity_yt=2131493106;

		public static final int adjust_view=2131493107;

		public static final int ann_mfg=2131493108;

		public static final int ann_pwdkeyin=2131493109;

		public static final int ann_pwdline=2131493110;

		public static final int ann_pwdread=2131493111;

		public static final int ann_ytann=2131493112;

		public static final int auth_topmenu=2131493113;

		public static final int author_code=2131493114;

		public static final int banner_view=2131493115;

		public static final int bluetooth_item=2131493116;

		public static final int board_enable=2131493117;

		public static final int board_no=2131493118;

		public static final int board_no_view=2131493119;

		public static final int board_time=2131493120;

		public static final int board_time_view=2131493121;

		public static final int brake=2131493122;

		public static final int bt_device_list=2131493124;

		public static final int bt_device_name=2131493125;

		public static final int certification_view=2131493126;

		public static final int choice_parts_vie=2131493127;

		public static final int control_view=2131493128;

		public static final int count_item=2131493129;

		public static final int current_item=2131493130;

		public static final int custom_alert_dialog=2131493131;

		public static final int custom_alert_et_dialog=2131493132;

		public static final int custom_pb_dialog=2131493134;

		public static final int custom_spinner_item=2131493135;

		public static final int custom_spinner_title=2131493136;

		public static final int data_list=2131493137;

		public static final int dialog=2131493153;

		//弹出框类布局
		public static final int dialog_alert=2131493154;

		public static final int dialog_board=2131493155;

		public static final int dialog_confirm=2131493156;

		public static final int dialog_edit_bit=2131493157;

		public static final int dialog_edit_dropdown=2131493158;

		public static final int dialog_edit_floor=2131493159;

		public static final int dialog_edit_floor_high=2131493160;

		public static final int dialog_edit_leveling=2131493161;

		public static final int dialog_edit_normal=2131493162;

		public static final int dialog_edit_port=2131493163;

		public static final int dialog_elev_no=2131493164;

		public static final int dialog_group_password=2131493165;

		public static final int dialog_layout=2131493166;

		public static final int dialog_list=2131493167;

		public static final int dialog_loading=2131493168;

		public static final int dialog_month_day=2131493169;

		public static final int dialog_pb=2131493170;

		public static final int dialog_pb_circle=2131493171;

		public static final int dialog_pb_horizontal=2131493172;

		public static final int dialog_progress=2131493173;

		public static final int dialog_progress_user=2131493174;

		public static final int dialog_title_view=2131493175;

		public static final int dialog_work=2131493176;

		public static final int display_floor=2131493177;

		public static final int display_floor_view=2131493178;

		public static final int dr_module_fault=2131493179;

		public static final int dr_module_state=2131493180;

		public static final int ele_eid_item=2131493181;

		public static final int elevator_eid_view=2131493182;

		public static final int elevator_item=2131493183;

		public static final int elevator_view=2131493184;

		public static final int err_detail=2131493185;

		public static final int es_errcnt=2131493186;

		public static final int es_errcntline=2131493187;

		public static final int es_errinfo=2131493188;

		public static final int es_errinfoline=2131493189;

		public static final int es_errrec=2131493190;

		public static final int es_errrecline=2131493191;

		public static final int es_errrecsrf=2131493192;

		public static final int es_errrecsrfline=2131493193;

		public static final int es_errsrf=2131493194;

		public static final int es_errsrfline=2131493195;

		public static final int es_main=2131493196;

		public static final int es_mainitem=2131493197;

		public static final int es_para=2131493198;

		public static final int es_state=2131493199;

		public static final int es_time=2131493200;

		public static final int excel_item1=2131493201;

		public static final int f_parameter_view=2131493202;

		public static final int fault_info_item=2131493203;

		public static final int floor_item=2131493204;

		public static final int floor_prompt=2131493205;

		public static final int formlevelhign=2131493206;

		public static final int fragment_acquire=2131493207;

		public static final int fragment_apply=2131493208;

		public static final int fragment_base_y15=2131493209;

		public static final int fragment_fault=2131493210;

		public static final int fragment_high=2131493211;

		public static final int fragment_input=2131493212;

		public static final int fragment_param_group=2131493213;

		public static final int fragment_read_09=2131493214;

		public static final int fragment_read_15=2131493215;

		public static final int fragment_read_es=2131493216;

		public static final int fragment_read_syi=2131493217;

		public static final int fragment_y15_ucmpremise=2131493218;

		public static final int fragment_y15_ucmreset=2131493219;

		public static final int fragment_y15_ucmtesting=2131493220;

		public static final int gie_acdcontent=2131493221;

		public static final int gie_drc=2131493222;

		public static final int gie_flrhei=2131493223;

		public static final int gie_flrloc=2131493224;

		public static final int gie_liftstate=2131493225;

		public static final int gie_load=2131493226;

		public static final int gie_main=2131493227;

		public static final int gie_memoryrw=2131493228;

		public static final int gie_mfccontent=2131493229;

		public static final int gie_mfcrcdline=2131493230;

		public static final int gie_mfcrecord=2131493231;

		public static final int gie_overhaul=2131493232;

		public static final int gie_runoper=2131493233;

		public static final int gie_selfr=2131493234;

		public static final int gie_time=2131493235;

		public static final int grid_virtual_keyboard=2131493236;

		public static final int input_view=2131493238;

		public static final int inv_rw_activity=2131493239;

		public static final int invlearning_dialog=2131493240;

		public static final int io_item=2131493241;

		public static final int io_port_view=2131493242;

		public static final int item_bit=2131493243;

		public static final int item_bluetooth_device=2131493244;

		public static final int item_detail=2131493245;

		public static final int item_drop_down=2131493246;

		public static final int item_edit_part=2131493247;

		public static final int item_fault_history_dr=2131493248;

		public static final int item_fault_list=2131493249;

		public static final int item_function=2131493250;

		public static final int item_group_detail=2131493251;

		public static final int item_hlan_extend=2131493252;

		public static final int item_info_01=2131493253;

		public static final int item_param_set=2131493254;

		public static final int item_params_group=2131493255;

		public static final int keyboard_view=2131493256;

		public static final int layout_dialog_back=2131493258;

		public static final int layout_dialog_info=2131493259;

		public static final int layout_dialog_wait=2131493260;

		public static final int layout_dialog_wait1=2131493261;

		public static final int layout_dialog_wait2=2131493262;

		public static final int layout_dialog_waitcheck=2131493263;

		public static final int layout_edit_head=2131493264;

		public static final int layout_edit_tail=2131493265;

		public static final int layout_et=2131493266;

		public static final int layout_line_sep=2131493267;

		public static final int layout_pop=2131493268;

		public static final int layout_pop_door=2131493269;

		public static final int layout_progress=2131493270;

		public static final int layout_progress_1=2131493271;

		public static final int layout_set=2131493272;

		public static final int layout_state=2131493273;

		public static final int layout_state_allow=2131493274;

		public static final int layout_title=2131493275;

		public static final int layout_title_base=2131493276;

		public static final int layout_title_base1=2131493277;

		public static final int layout_title_dialog=2131493278;

		public static final int layout_title_dialog1=2131493279;

		public static final int layout_top_menu=2131493280;

		public static final int layout_virtual_keyboard=2131493281;

		public static final int list_dialog=2131493282;

		public static final int list_dr_param=2131493283;

		public static final int list_dr_warn=2131493284;

		public static final int list_info_assist=2131493285;

		public static final int list_item1=2131493286;

		public static final int list_item_0_light=2131493287;

		public static final int list_item_1_light=2131493288;

		public static final int list_item_arrow=2131493289;

		public static final int list_item_assist=2131493290;

		public static final int list_item_dialog=2131493291;

		public static final int list_item_fault=2131493292;

		public static final int list_item_feed_1=2131493293;

		public static final int list_item_feed_2=2131493294;

		public static final int list_item_four=2131493295;

		public static final int list_item_gv=2131493296;

		public static final int list_item_gv1=2131493297;

		public static final int list_item_hlan=2131493298;

		public static final int list_item_info=2131493299;

		public static final int list_item_info11=2131493300;

		public static final int list_item_info11_1=2131493301;

		public static final int list_item_info13=2131493302;

		public static final int list_item_info23=2131493303;

		public static final int list_item_inv_info1=2131493304;

		public static final int list_item_inv_record=2131493305;

		public static final int list_item_io=2131493306;

		public static final int list_item_lamp=2131493307;

		public static final int list_item_level=2131493308;

		public static final int list_item_light=2131493309;

		public static final int list_item_mot=2131493310;

		public static final int list_item_one=2131493311;

		public static final int list_item_param=2131493312;

		public static final int list_item_remedy=2131493313;

		public static final int list_item_sds=2131493314;

		public static final int list_item_simp=2131493315;

		public static final int list_item_sp1=2131493316;

		public static final int list_item_sp16=2131493317;

		public static final int list_item_state=2131493318;

		public static final int list_item_task=2131493319;

		public static final int list_item_three=2131493320;

		public static final int list_item_tv_bt=2131493321;

		public static final int list_item_two=2131493322;

		public static final int list_item_vi=2131493323;

		public static final int ll_back_quality=2131493324;

		public static final int ll_front_quality=2131493325;

		public static final int ll_keyboard=2131493326;

		public static final int ll_progress=2131493327;

		public static final int ll_sdc_quality=2131493328;

		public static final int log_item_view=2131493329;

		public static final int log_view=2131493330;

		public static final int menu_title=2131493350;

		public static final int micro_item=2131493351;

		public static final int mot_item=2131493352;

		public static final int mot_item1=2131493353;

		public static final int mpu_rw_activity=2131493354;

		public static final int mt_formruntc=2131493355;

		public static final int mt_tcditem=2131493356;

		public static final int ofl_annfob=2131493404;

		public static final int ofl_barcodeitem=2131493405;

		public static final int ofl_brake_check_item=2131493406;

		public static final int ofl_eleconnect=2131493407;

		public static final int ofl_equipmentcode_item=2131493408;

		public static final int ofl_formbrakecheck=2131493409;

		public static final int ofl_formcust=2131493410;

		public static final int ofl_formdataread=2131493411;

		public static final int ofl_formequipmentcode=2131493412;

		public static final int ofl_formgps=2131493413;

		public static final int ofl_formimport=2131493414;

		public static final int ofl_formimport_futi=2131493415;

		public static final int ofl_formimport_list=2131493416;

		public static final int ofl_formimport_upload=2131493417;

		public static final int ofl_formimport_view=2131493418;

		public static final int ofl_formmat=2131493419;

		public static final int ofl_formmonitor=2131493420;

		public static final int ofl_formmugn=2131493421;

		public static final int ofl_formpcb=2131493422;

		public static final int ofl_formspeduice=2131493423;

		public static final int ofl_formweb=2131493424;

		public static final int ofl_gpsitem=2131493425;

		public static final int ofl_import_row_file=2131493426;

		public static final int ofl_listitem=2131493427;

		public static final int ofl_main=2131493428;

		public static final int ofl_main_ip=2131493429;

		public static final int ofl_main_wd=2131493430;

		public static final int ofl_mainbarcode=2131493431;

		public static final int ofl_mainquery=2131493432;

		public static final int ofl_maintools=2131493433;

		public static final int ofl_monitoritem=2131493434;

		public static final int ofl_mugnitem=2131493435;

		public static final int ofl_other=2131493436;

		public static final int ofl_pcbitem=2131493437;

		public static final int ofl_photo=2131493438;

		public static final int ofl_photo_rowfile=2131493439;

		public static final int ofl_pm=2131493440;

		public static final int ofl_pm_line=2131493441;

		public static final int ofl_report=2131493442;

		public static final int ofl_report_item=2131493443;

		public static final int ofl_report_main=2131493444;

		public static final int ofl_report_main1=2131493445;

		public static final int ofl_report_main_item=2131493446;

		public static final int ofl_report_main_item1=2131493447;

		public static final int ofl_report_sign=2131493448;

		public static final int ofl_report_sign_item=2131493449;

		public static final int ofl_report_signature=2131493450;

		public static final int ofl_report_tcd=2131493451;

		public static final int ofl_report_tcditem=2131493452;

		public static final int ofl_sign=2131493453;

		public static final int ofl_signr=2131493454;

		public static final int ofl_speduice_item=2131493455;

		public static final int ofl_spinneritem=2131493456;

		public static final int ofl_xmpp=2131493457;

		public static final int operate_fra=2131493458;

		public static final int param_detail_view=2131493459;

		public static final int param_menu_item=2131493460;

		public static final int parameter_view=2131493461;

		public static final int parameters_view=2131493462;

		public static final int pm_main=2131493465;

		public static final int pm_pmdrimage=2131493466;

		public static final int pm_pmdrmain=2131493467;

		public static final int pm_pmdrmain_new=2131493468;

		public static final int pm_pmdrparachang=2131493469;

		public static final int pm_pmdrpwd=2131493470;

		public static final int pm_survey=2131493471;

		public static final int poartx_view=2131493472;

		public static final int port_item=2131493473;

		public static final int program_item=2131493474;

		public static final int prompt_item=2131493475;

		public static final int pwd_list=2131493476;

		public static final int sds_item=2131493481;

		public static final int sds_list=2131493482;

		public static final int server_item=2131493486;

		public static final int service_view=2131493487;

		public static final int signature_content_view=2131493488;

		public static final int signature_message_view=2131493489;

		public static final int signature_title_view=2131493490;

		public static final int sort_item=2131493491;

		public static final int sp_formtabhost=2131493492;

		public static final int splash_view=2131493493;

		public static final int step_widget=2131493494;

		public static final int test_frg_view=2131493496;

		public static final int test_tv=2131493497;

		public static final int time_dialog_set=2131493498;

		public static final int tip_view=2131493499;

		public static final int toast_view=2131493500;

		public static final int tt_parameter_view=2131493501;

		public static final int ttoperate_view=2131493502;

		public static final int word_child_view=2131493504;

		public static final int work_statue_item=2131493505;

		public static final int work_statue_view=2131493506;

		public static final int y12_errcountline=2131493507;

		public static final int y12_errrecord=2131493508;

		public static final int y12_formallow=2131493509;

		public static final int y12_formerrclear=2131493510;

		public static final int y12_formerrrecord=2131493511;

		public static final int y12_formfuzai=2131493512;

		public static final int y12_formguide=2131493513;

		public static final int y12_formmode59=2131493514;

		public static final int y12_formpingceng=2131493515;

		public static final int y12_formqidong=2131493516;

		public static final int y12_formrunoper=2131493517;

		public static final int y12_formrunstate=2131493518;

		public static final int y12_formrunt=2131493519;

		public static final int y12_formsystemstate=2131493520;

		public static final int y12_formtabhost=2131493521;

		public static final int y12_formvi=2131493522;

		public static final int y12_newformjiegao=2131493523;

		public static final int y12_settime=2131493524;

		public static final int y12_show=2131493525;

		public static final int y12_ytdialog=2131493526;

		public static final int y15_door=2131493527;

		public static final int y15_feed_back_show=2131493528;

		public static final int y15_ucmp_premise=2131493529;

		public static final int y15_ucmp_reset=2131493530;

		public static final int y15_ucmp_testing=2131493531;

		public static final int y15_voltage=2131493532;

		public static final int yt_formfeedback=2131493533;

		public static final int yt_transducer=2131493534;

    }
}
