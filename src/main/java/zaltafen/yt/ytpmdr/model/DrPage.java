/*
 * Builds the menu labels a screen shows and opens the activity for a tapped label. getListItem and
 * getListParam add one localized label for each code they find in the caller's code list. jump and
 * jumpParam compare the tapped label with the same string resources and call that activity's
 * static jump. The stored Context serves both the label lookup and the navigation.
 */
package zaltafen.yt.ytpmdr.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.DrParamActivity;
import zaltafen.yt.ytpmdr.activity.DrBaseActivity;
import zaltafen.yt.ytpmdr.activity.DrMpuActivity;
import zaltafen.yt.ytpmdr.activity.DrQualitySetActivity;
import zaltafen.yt.ytpmdr.activity.DrRecordActivity;
import zaltafen.yt.ytpmdr.activity.DrSensorDnActivity;
import zaltafen.yt.ytpmdr.activity.DrSensorUpActivity;
import zaltafen.yt.ytpmdr.activity.DrSetActivity;
import zaltafen.yt.ytpmdr.activity.DrState2Activity;
import zaltafen.yt.ytpmdr.activity.DrToolActivity;

public class DrPage {
    private final Context context;

    public DrPage(Context context) {
        this.context = context;
    }
    /**
     * Item values 1 to 6 all build the same list, and any other value gives an empty one. Entry
     * order follows these checks, not item3's order. The PTC entry also needs SharedDr.getVer, and
     * both sensor entries also need SharedDr.getSdr.
     */
    public List getListItem(int item,List item3) {
        List<String> list = new ArrayList<>();
        switch (item) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (item3.contains("G_1_3")) list.add(context.getString(R.string.dr_state_sec));
                if (item3.contains("G_1_4")) list.add(context.getString(R.string.dr_fault_history));
                if (item3.contains("G_1_8")) list.add(context.getString(R.string.dr_base_info));
                if (item3.contains("G_1_2")) list.add(context.getString(R.string.dr_param_set));
                SharedDr sharedDr = new SharedDr();
                if (sharedDr.getVer()) {
                    if (item3.contains("G_1_5")) list.add(context.getString(R.string.ptc_overheating));//PTC过热
                }
                if (sharedDr.getSdr()) {
                    if (item3.contains("G_1_6")) list.add(context.getString(R.string.dn_sensor_set));//下敷居
                    if (item3.contains("G_1_7")) list.add(context.getString(R.string.up_sensor_set));
                }

                if (item3.contains("G_1_9")) list.add(context.getString(R.string.quality_connect));//结线设定
                break;
            default:

                break;
        }
        return list;
    }

    /**
     * Labels are matched against the current string resources, so a label with no matching branch
     * does nothing. dr_state_main is handled here even though getListItem never adds it.
     */
    public void jump(String name) {
        if (name.equals(context.getString(R.string.dr_state_main))) {
            DrToolActivity.jump(context);//工具
        } else if (name.equals(context.getString(R.string.dr_state_sec))) {
            DrState2Activity.jump(context);
        } else if (name.equals(context.getString(R.string.dr_fault_history))) {
            DrRecordActivity.jump(context);
        } else if (name.equals(context.getString(R.string.dr_base_info))) {
            DrBaseActivity.jump(context);
        } else if (name.equals(context.getString(R.string.dr_param_set))) {
            DrSetActivity.jump(context);
        } else if (name.equals(context.getString(R.string.dn_sensor_set))) {//下敷居传感器
            DrSensorDnActivity.jump(context);
        } else if (name.equals(context.getString(R.string.up_sensor_set))) {//上框传感器
            DrSensorUpActivity.jump(context);
        } else if (name.equals(context.getString(R.string.quality_connect))) {
            DrQualitySetActivity.jump(context);
        }

    }

    /**
     * The single code G_2_1 grants both the parameter and MPU entries, in that order; without it
     * the list is empty.
     */
    public List getListParam(List item) {
        List<String> list = new ArrayList<>();
        if (item.contains("G_2_1")) {
            list.add(context.getString(R.string.parameter));//参数
            list.add(context.getString(R.string.param_mpu));//xdr Mpu
        }

        return list;
    }

    public void jumpParam(String name) {
        if (name.equals(context.getString(R.string.parameter))) {
            DrParamActivity.jump(context);
        } else if (name.equals(context.getString(R.string.param_mpu))) {
            DrMpuActivity.jump(context);
        }
    }
}
