/*
 * Holds the SQLite schema for the app's data as static string tables: a column-name array per
 * table, the tb_names list of table names, and create_tables, a list of CREATE TABLE statements.
 * All members are static, so the data is read directly off the class without an instance. The
 * column arrays and the CREATE statements describe the same tables but are kept apart, so renaming
 * or adding a column means editing both by hand. The nested interfaces declare no members at all.
 */
package zaltafen.yt.ytdatabase;

/**
 * 数据库建标，定义常量
 *
 */

public class MyDBInterface {

	/**
	 * Column names for the mob_ctl table, the first entry in tb_names. Like every array here it is
	 * static and not final, so any code with access can replace or alter its entries, and every
	 * reader then sees the change.
	 */
	public static String mobile_ctl_field[] = {"imei", "sim", "imsi", "employee_no", 
		 "sdate", "version", "auth", "cnt", "olm_group", "limit_num", "auth_level"};
	
	/**
	 * Protected, so it is reachable only from this package and from subclasses. This array,
	 * pmdr_field, rec_file_field and monitor_field are the only ones here that list the _id key
	 * column, matching the integer primary key in their CREATE statements.
	 */
	protected static String gps_loc_field[] = {"_id", "sim", "imei", "latitude", 
		 "longitude", "radius", "sdate", "ischangflag", "loc_code"}; 
	
	public static String material_field[] = {"TCD_CODE","TCD_NAME","TCD_CAUSE","TCD_DEAL","TCD_TYPE"};
	
	/**
	 * Column list for cust. Its order differs from the cust CREATE statement (cost follows income
	 * here but is the last column there), so a position in this array does not give a column's
	 * position in the table.
	 */
	public static String cust_field[] = {"mfg_no", "customer", "build", "address", 
		"st_date", "due_date", "deliver", "times", "code", "contacter", 
		"phone", "grop", "con_mode", "income","cost","mmcd","account_city","load","floor","speed","pane_assy_date"};
	
	public static String mpugb_field[]= {"mfg_no", "mpugb", "sdate"}; 
	
	public static String define_field[]= {"spec", "tcd_code", "tcd_content"}; 
	
	/**
	 * Columns of the mfg_manage table. Several arrays are named differently from their tables
	 * (mfg_field for mfg_manage, deal_field for mfg_deal, pwd_field for pda_pwd, spec_field for
	 * mfg_spec), so pair them with tables by their column lists.
	 */
	public static String mfg_field[] = {"mfg_no", "if_online","dj_mark"};
	
	public static String deal_field[] = {"mfg_no","tcd_code", "im_date","if_finish"};
	
	public static String dealdata_field[] = {"tcd_code", "tcd_add", "tcd_dealdata"};
	
	public static String ann_field[] = {"mfg_no", "mmcd","due_date","ann_status","apply_date"};
	
	public static String partner_field[] = {"partner", "time","name"};
	
	public static String pwd_field[] = {"code_pwd","code_date", "mfg_no","mark","code_crc","code_crc_in","mpu_version"};
	
	public static String spec_field[] = {"mfg_no", "spec","spec1"};

	public static String gtime_field[] = {"mfg_no", "cdate", "run_hours","run_times"};
	
	protected static String pmdr_field[] = {"_id","record","dt","tcnt"};

	protected static String rec_file_field[] = {"_id","filename","wdate"};
	
	public static String plan_field[] = {"mfg_no", "due_date", "mugiopcd", "no","address","y_mark","operation_time"};
	
	protected static String monitor_field[] = {"_id", "liftid", "errid", "sdate"};
	
	public static String pm_schedule_field[] = {"due_date", "customer", "mfg_no", "event", "remark", "assign_flag"};
	
	public static String pda_ele_oper_field[] = {"pda_ele_no","pda_ele_part","pda_ele_content","pda_ele_request",
		"pda_ele_mode","pda_ele_seq","pda_ele_type","if_rule","photo","para"};
	
	public static String pda_tcd_oper_field[] = {"pda_tcd_seq","tcd","check_content","tcd_seq1",
		"tcd_seq2","pda_ele_type","if_rule","photo","para","pda_ele_mode","pda_ele_request"};	
	
	public static String pda_equipment_code_field[] = {"mfg_no","equipmentcode","positioncode","othercode1",
		"othercode2","othercode3","create_date"};		
	
	public static String mtr_field[] = {"mfg_no","deadline"};	
	
	public static String tcd_often_field[] = {"mfg_no","tcd","flag1","flag2","update_date"};	
	
	public static String survey_para_field[] = {"pda_ele_type","address","readlength","mfg_no"};	
	
	/**
	 * The only column for countermea1, whose CREATE statement keys rows by seq rather than _id.
	 */
	public static String countermea_field1[] = {"COUNTERMEASURE"};	
	
	/**
	 * fdt_mot is the one table whose CREATE statement declares no primary key, so its rows are
	 * told apart only by SQLite's implicit rowid.
	 */
	public static String fdt_mot_field[] = {"TYPE","CHIP_NAME","EFFECTIVEDATE","MOT_NAME",
		"BURNLINK","MEMO","CHIP_TYPE","VERSION","STEPS","FLAG"};	
	
	/**
	 * Columns of the icver_dn table; the nested interface that goes with it is named pda_icver.
	 */
	public static String icver_field[] = {"pda_icver_p","pda_icver_r"};	

	public static String tcd_judge_field[] = {"tcd","type","errcount"};	
	
	/**
	 * Columns of the wme30 table, which holds a column literally named text.
	 */
	public static String wme_field30[] = {"gprsid","text","flag"};	
	
	/**
	 * Columns of the group_control table.
	 */
	public static String group_field[] = {"mfg_no","text","mfg_nogroup"};	
	
	public static String spe_mfg_no_field[] = {"mfg_no","spe_no","machinespec","sname"};
	
	public static String brake_check_mfg_field[] = {"mfg_no","machine_type","customer"};
	
	public static String brake_check_remark_field[] = {"seq","photo_seq","remark"};
	
	public static String pcbdc_field[] = {"mfg_no","flag","pcb_no"};
	
	/**
	 * After mfg_no come three columns (current version, target version, flag) for each of the four
	 * suffixes b0u8, b0u40, c0u8 and c0u40, in the same order as the mfg_up_version CREATE
	 * statement.
	 */
	public static String mfg_up_version_field[] = {"mfg_no","current_version_b0u8","target_version_b0u8","flag_b0u8",
		"current_version_b0u40","target_version_b0u40","flag_b0u40",
		"current_version_c0u8","target_version_c0u8","flag_c0u8",
		"current_version_c0u40","target_version_c0u40","flag_c0u40"};
	
	/**
	 * Upper-case names, as in the mspec CREATE statement; SQLite matches column names without
	 * regard to letter case.
	 */
	public static String mspec_field[] = {"MFG_NO","SPEC03","SPEC16","SPEC159","VALUE11","VALUE19"};
	
	public static String run_bias_field[] = {"MFG_NO","RUN_TIMES_BIAS","RUN_HOURS_BIAS"};
	
	
	/**
	 * Table names only. The order here differs from create_tables (this list starts with mob_ctl,
	 * create_tables with gps_loc), so the same index does not pick the same table in both arrays.
	 */
	public static String[] tb_names = {"mob_ctl","gps_loc","material","cust","mpugb","define","mfg_manage","mfg_deal",
										"dealdata","ann_control","partner","pda_pwd","mfg_spec","gtime","pmdr","rec_file",
										"plan","monitor","pm_schedule","pda_ele_oper","pda_tcd_oper","pda_equipment_code",
										"mtr","tcd_often","survey_para","countermea1","fdt_mot",
										"icver_dn","tcd_judge","group_control","spe_mfg_no","pcbdc","wme30","mfg_up_version","mspec","run_bias",
										"brake_check_mfg","brake_check_remark"};
	
	/**
	 * Each statement uses IF NOT EXISTS, so running the whole list again on an existing database
	 * leaves its tables and rows as they are. By the same rule, an edited statement adds no new
	 * columns to a table that already exists. An integer primary key column is an alias for
	 * SQLite's rowid, so a row inserted without a key gets the next id.
	 */
	protected static String[] create_tables = {
		
		"CREATE TABLE IF NOT EXISTS gps_loc (_id integer primary key , sim text , imei text , latitude text , longitude text , radius text , sdate text , ischangflag text , loc_code text );",
		"CREATE TABLE IF NOT EXISTS material (_id integer primary key , tcdcode text , tcdname text , tcdcause text , tcddeal text , tcdtype text );",
		"CREATE TABLE IF NOT EXISTS cust (_id integer primary key , mfg_no text , customer text , build text , address text , st_date text , due_date text , deliver text , times text , code text , contacter text , phone text , grop text , con_mode text , income text , mmcd text , account_city text , load text , floor text , speed text , pane_assy_date text , cost text );",
		"CREATE TABLE IF NOT EXISTS mpugb (_id integer primary key , mfg_no text , mpugb text , sdate text );",
		"CREATE TABLE IF NOT EXISTS define (_id integer primary key , spec text , tcd_code text , tcd_content text );",
		"CREATE TABLE IF NOT EXISTS mfg_manage (_id integer primary key , mfg_no text , if_online text ,dj_mark text );",
		"CREATE TABLE IF NOT EXISTS mfg_deal (_id integer primary key , mfg_no text , tcd_code text , im_date text , if_finish text );",
		"CREATE TABLE IF NOT EXISTS dealdata (_id integer primary key , tcd_code text , tcd_add text , tcd_dealdata text );",
		"CREATE TABLE IF NOT EXISTS ann_control (_id integer primary key , mfg_no text , mmcd text , due_date text , ann_status text , apply_date text );",
		"CREATE TABLE IF NOT EXISTS partner (_id integer primary key , partner text , time text , name text );",
		"CREATE TABLE IF NOT EXISTS pda_pwd (_id integer primary key , mfg_no text , code_pwd text , code_date text , code_crc_in text , code_crc text , mpu_version text , mark text );",
		"CREATE TABLE IF NOT EXISTS mfg_spec (_id integer primary key , mfg_no text , spec text , spec1 text );",
		"CREATE TABLE IF NOT EXISTS gtime (_id integer primary key , mfg_no text , cdate text , run_hours text , run_times text );",
		"CREATE TABLE IF NOT EXISTS pmdr (_id integer primary key , dt text , record text , tcnt text );",
		"CREATE TABLE IF NOT EXISTS rec_file (_id integer primary key , wdate text , filename text );",
		"CREATE TABLE IF NOT EXISTS plan (_id integer primary key , mfg_no text , due_date text , mugiopcd text , address text , no text , operation_time text , y_mark text );",
		"CREATE TABLE IF NOT EXISTS monitor (_id integer primary key , liftid text , errid text , sdate text );",
		"CREATE TABLE IF NOT EXISTS pm_schedule (_id integer primary key , due_date text , customer text , mfg_no text , event text , remark text , assign_flag text );",
		"CREATE TABLE IF NOT EXISTS pda_ele_oper (_id integer primary key , pda_ele_no text , pda_ele_part text , pda_ele_content text , pda_ele_request text , pda_ele_mode text , pda_ele_seq text , pda_ele_type text , if_rule text , photo text , para text );",
		"CREATE TABLE IF NOT EXISTS pda_tcd_oper (_id integer primary key , pda_tcd_seq text , tcd text , check_content text , tcd_seq1 text , tcd_seq2 text , pda_ele_type text , if_rule text , photo text , para text , pda_ele_mode text , pda_ele_request text );",
		"CREATE TABLE IF NOT EXISTS pda_equipment_code (_id integer primary key , mfg_no text , equipmentcode text , positioncode text , othercode1 text , othercode2 text , othercode3 text , create_date text );",
		"CREATE TABLE IF NOT EXISTS mtr (_id integer primary key , mfg_no text , deadline text );",
		"CREATE TABLE IF NOT EXISTS tcd_often (_id integer primary key , mfg_no text , tcd text , flag1 text, flag2 text, update_date text );",
		"CREATE TABLE IF NOT EXISTS survey_para (_id integer primary key , pda_ele_type text , address text , readlength text,mfg_no text );",
		"CREATE TABLE IF NOT EXISTS countermea1 (seq integer primary key , COUNTERMEASURE text );",
		"CREATE TABLE IF NOT EXISTS fdt_mot (TYPE text , CHIP_NAME text ,EFFECTIVEDATE text ,MOT_NAME text ,BURNLINK text ,MEMO text ,CHIP_TYPE text ,VERSION text ,STEPS text ,FLAG text );",
		"CREATE TABLE IF NOT EXISTS icver_dn (_id integer primary key , pda_icver_p text ,pda_icver_r text );",
		"CREATE TABLE IF NOT EXISTS tcd_judge (_id integer primary key , tcd text ,type text ,errcount text );",
		"CREATE TABLE IF NOT EXISTS group_control (_id integer primary key , mfg_no text ,text text ,mfg_nogroup text );",
		"CREATE TABLE IF NOT EXISTS spe_mfg_no (_id integer primary key , mfg_no text , spe_no text , machinespec text , sname text  );",
		"CREATE TABLE IF NOT EXISTS pcbdc (_id integer primary key , mfg_no text ,pcb_no text ,modify_no text ,flag text );",
		"CREATE TABLE IF NOT EXISTS wme30 (_id integer primary key , gprsid text ,text text ,flag text );",
		"CREATE TABLE IF NOT EXISTS mfg_up_version (_id integer primary key , mfg_no text ,current_version_b0u8 text ,target_version_b0u8 text ,flag_b0u8 text ,current_version_b0u40 text ,target_version_b0u40 text ,flag_b0u40 text ,current_version_c0u8 text ,target_version_c0u8 text ,flag_c0u8 text ,current_version_c0u40 text ,target_version_c0u40 text ,flag_c0u40 text );",
		"CREATE TABLE IF NOT EXISTS mspec (_id integer primary key , MFG_NO text ,SPEC03 text ,SPEC16 text ,SPEC159 text ,VALUE11 text ,VALUE19 text );",
		"CREATE TABLE IF NOT EXISTS run_bias (_id integer primary key , MFG_NO text ,RUN_TIMES_BIAS text ,RUN_HOURS_BIAS text );",
		"CREATE TABLE IF NOT EXISTS brake_check_mfg(_id integer primary key , mfg_no text ,machine_type text, customer text );",
		"CREATE TABLE IF NOT EXISTS brake_check_remark(_id integer primary key , seq text ,photo_seq text ,remark text  );"
	};
	
	
	/**
	 * None of these nested interfaces declares a member. Their names follow the tables, sometimes
	 * shortened or changed, for example gps_location for gps_loc and group for group_control.
	 */
	public interface mobile_ctl {};
	public interface gps_location {};
	public interface cust {};
	public interface mpugb {};
	public interface define {};
	public interface mfg_manage {};
	public interface mfg_deal {};
	public interface dealdata {};
	public interface ann_control {};
	public interface partner {};
	public interface pda_pwd {};
	public interface mfg_spec {};
	public interface gtime {};
	public interface pmdr {};
	public interface rec_file {};
	public interface plan {};
	public interface monitor {};
	public interface pm_schedule {};
	public interface pda_ele_oper {};
	public interface pda_tcd_oper {};
	public interface pda_equipment_code {};
	public interface mtr {};
	public interface tcd_often {};
	public interface survey_para {};
	public interface countermea1 {};
	public interface fdt_mot {};
	public interface pda_icver {};
	public interface tcd_judge {};
	public interface wme30 {};
	public interface group {};
	public interface spe_mfg_no {};
	public interface brake_check_mfg{};
	public interface brake_check_remark{};
	public interface pcbdc {};
	public interface mfg_up_version{};
	public interface mspec{};
	public interface run_bias{};
	
	public interface material {};
	/**
	 * Protected, unlike the other nested interfaces, and likewise empty.
	 */
	protected interface creat_sql {}
	

	
}
