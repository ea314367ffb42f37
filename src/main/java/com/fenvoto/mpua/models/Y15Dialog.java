/*
 * Builds localized menu label lists for the device's screen groups and sends a chosen label to the
 * matching activity. Each getter checks which permission codes appear in the caller's list,
 * sometimes also MyApplication's isAllow flag or whether the application's chip type is 32, and
 * appends label strings in a fixed order. Its paired jump method compares the chosen label against
 * the same string resources and calls that activity's static jump with the stored context. The
 * pairs share only the context, so labels must be resolved through it for matching to succeed.
 */
package com.fenvoto.mpua.models;

import android.content.Context;

import com.fenvoto.mpua.activity.QualitySetActivity;
import com.fenvoto.mpua.adjust.Y15CpActivity;
import com.fenvoto.mpua.adjust.Y15HighActivity;
import com.fenvoto.mpua.adjust.Y15Level2Activity;
import com.fenvoto.mpua.adjust.Y15LevelActivity;
import com.fenvoto.mpua.adjust.Y15LoadActivity;
import com.fenvoto.mpua.allow.Y15AllowActivity;
import com.fenvoto.mpua.fault.FaultCountActivity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.fault.FaultInvActivity;
import com.fenvoto.mpua.other.Y15OtherActivity;
import com.fenvoto.mpua.run.Y15CallActivity;
import com.fenvoto.mpua.run.Y15DrcActivity;
import com.fenvoto.mpua.run.Y15OverhaulActivity;
import com.fenvoto.mpua.rw.ApsRwActivity;
import com.fenvoto.mpua.rw.InvRwActivity;
import com.fenvoto.mpua.rw.MpuRwActivity;
import com.fenvoto.mpua.rw.PWSRwActivity;
import com.fenvoto.mpua.rw.YESSRwActivity;
import com.fenvoto.mpua.state.RMU2StateActivity;
import com.fenvoto.mpua.state.Y15FireActivity;
import com.fenvoto.mpua.state.Y15MidVIActivity;
import com.fenvoto.mpua.state.Y15RunActivity;
import com.fenvoto.mpua.state.Y15SdsActivity;
import com.fenvoto.mpua.state.Y15StateActivity;
import com.fenvoto.mpua.state.Y15StateInvActivity;
import com.fenvoto.mpua.state.YESSStateActivity;
import com.fenvoto.mpua.system.Y15SystemActivity;
import com.fenvoto.mpua.system.Y15TimeSetActivity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

public class Y15Dialog {
    /**
     * Used both to resolve label strings and to launch activities; jump methods find a match only
     * if the label was built by a getter on a Context giving the same resource text.
     */
    private final Context context;

    public Y15Dialog(Context context) {
        this.context = context;
    }

    /**
     * Status-group menu. ChipType values 0 through 6 all take the same branch, so any other value,
     * for example 7, returns an empty list. Codes are checked with contains, which uses equals, so
     * itemList3 must hold the exact code strings such as "E_1_1".
     */
    public List getListItem(int ChipType, List itemList3) {
        List list = new ArrayList<String>();
        switch (ChipType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // The status entry needs only its code; entries E_1_2 to E_1_7 also need isAllow
                // to be true.
                if (itemList3.contains("E_1_1")) {
                    list.add(context.getString(R.string.status));
                }
                if (itemList3.contains("E_1_2") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.run));
                }
                if (itemList3.contains("E_1_3") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.mid_floor_electricity));
                }
                if (itemList3.contains("E_1_4") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.sds_location));
                }

                if (itemList3.contains("E_1_5") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.inv_state));
                }
                if (itemList3.contains("E_1_6") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.fire_state));
                }
                if (itemList3.contains("E_1_7") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.quality_connect));
                }
                // Reads the application's chip type, not the ChipType argument: a call with
                // ChipType 0 while the application reports 32 still adds both labels. This one
                // code adds two entries, yess_state followed by tcp_state.
                if (itemList3.contains("E_1_8") && MyApplication.getInstance().getChipType() == 32) {
                    list.add(context.getString(R.string.yess_state));
                    list.add(context.getString(R.string.tcp_state));
                }
                break;
        }
        return list;
    }

    /**
     * Tests labels in order with equals and stops at the first match. A label that matches no
     * branch does nothing, and a null item throws NullPointerException. If two resources resolved
     * to the same text, the earlier branch would win.
     */
    public void jump(String item) {
        if (item.equals(context.getString(R.string.status))) {
            Y15StateActivity.jump(context);
        } else if (item.equals(context.getString(R.string.run))) {
            Y15RunActivity.jump(context);
        } else if (item.equals(context.getString(R.string.mid_floor_electricity))) {
            Y15MidVIActivity.jump(context);
        } else if (item.equals(context.getString(R.string.sds_location))) {
            Y15SdsActivity.jump(context);
        } else if (item.equals(context.getString(R.string.inv_state))) {
            Y15StateInvActivity.jump(context);
        } else if (item.equals(context.getString(R.string.fire_state))) {
            Y15FireActivity.jump(context);
        } else if (item.equals(context.getString(R.string.quality_connect))) {
            QualitySetActivity.jump(context);
        } else if (item.equals(context.getString(R.string.yess_state))) {
            YESSStateActivity.jump(context);
        } else if (item.equals(context.getString(R.string.tcp_state))) {
            RMU2StateActivity.jump(context);
        }
    }

    /**
     * Read/write-group menu. Only ChipType 0 is handled, so values 1 to 6, which getListItem
     * accepts, return an empty list here.
     */
    public List getListItemR(int ChipType, List itemList) {
        List list = new ArrayList<String>();

        switch (ChipType) {
            case 0:
                if (itemList.contains("E_3_1")) {
                    list.add(context.getString(R.string.param_rw));
                }
                if (itemList.contains("E_3_2") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.inv_rw));
                }
                if (itemList.contains("E_3_3") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.aps_rw));
                }
                // PWS and YESS read/write entries need both their code and an application chip
                // type of 32. The isAllow flag is not checked for them.
                if (itemList.contains("E_3_4") && MyApplication.getInstance().getChipType() == 32) {
                    list.add(context.getString(R.string.pws_rw));
                }
                if (itemList.contains("E_3_5") && MyApplication.getInstance().getChipType() == 32) {
                    list.add(context.getString(R.string.yess_rw));
                }
                break;
        }
        return list;
    }

    /**
     * Each branch matches a label that getListItemR can add, so every entry from that list leads
     * to an activity.
     */
    public void jumpR(String item) {
        if (item.equals(context.getString(R.string.param_rw))) {
            MpuRwActivity.jump(context);
        } else if (item.equals(context.getString(R.string.inv_rw))) {
            InvRwActivity.jump(context);
        } else if (item.equals(context.getString(R.string.aps_rw))) {
            ApsRwActivity.jump(context);
        } else if (item.equals(context.getString(R.string.pws_rw))) {
            PWSRwActivity.jump(context);
        } else if (item.equals(context.getString(R.string.yess_rw))) {
            YESSRwActivity.jump(context);
        }
    }

    /**
     * Adjustment-group menu that draws codes from the E_7, E_8 and E_9 groups into one list. The
     * order of the add calls sets the display order. Floor height, load test, allow test and other
     * adjust need only their codes.
     */
    public List getListItemA(int ChipType, List itemList) {
        List list = new ArrayList<String>();

        switch (ChipType) {
            case 0:
                if (itemList.contains("E_7_1")) {
                    list.add(context.getString(R.string.floor_high));
                }
                if (itemList.contains("E_7_2") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.level_test));
                }
                if (itemList.contains("E_7_3")) {
                    list.add(context.getString(R.string.load_test));
                }
                if (itemList.contains("E_7_4") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.feed_back));
                }
                if (itemList.contains("E_8_1")) {
                    list.add(context.getString(R.string.allow_test));
                }
                // Without braces only the add depends on E_9_1; the break that follows always
                // runs.
                if (itemList.contains("E_9_1"))
                    list.add(context.getString(R.string.other_adjust));
                break;
        }
        return list;
    }

    /**
     * Each branch matches a label from getListItemA. level_test is the only label whose target
     * depends on extra state.
     */
    public void jumpA(String item) {
        if (item.equals(context.getString(R.string.floor_high))) {
            Y15HighActivity.jump(context);
        } else if (item.equals(context.getString(R.string.level_test))) {
            // The target is chosen when the item is tapped, not when the list is built: chip type
            // 32 opens Y15Level2Activity and any other value opens Y15LevelActivity.
            if (MyApplication.getInstance().getChipType() == 32) {
                Y15Level2Activity.jump(context);
            } else {
                Y15LevelActivity.jump(context);
            }
        } else if (item.equals(context.getString(R.string.load_test))) {
            Y15LoadActivity.jump(context);
        } else if (item.equals(context.getString(R.string.feed_back))) {
            Y15CpActivity.jump(context);
        } else if (item.equals(context.getString(R.string.allow_test))) {
            Y15AllowActivity.jump(context);
        } else if (item.equals(context.getString(R.string.other_adjust))) {
            Y15OtherActivity.jump(context);
        }
    }

    /**
     * Fault-group menu for ChipType 0. Current fault and fault history need only their codes; the
     * inverter fault entry also needs isAllow.
     */
    public List getItemF(int ChipType, List itemList) {
        List list = new ArrayList<String>();

        switch (ChipType) {
            case 0:
                if (itemList.contains("E_2_1")) {
                    list.add(context.getString(R.string.current_fault));
                }
                if (itemList.contains("E_2_2")) {
                    list.add(context.getString(R.string.fault_history));
                }
                if (itemList.contains("E_2_3") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.inv_fault));
                }
                break;
        }
        return list;
    }

    /**
     * Matches the three fault labels in the same order as getItemF adds them.
     */
    public void jumpF(String item) {
        if (item.equals(context.getString(R.string.current_fault))) {
            FaultCurrentActivity.jump(context);
        } else if (item.equals(context.getString(R.string.fault_history))) {
            FaultCountActivity.jump(context);
        } else if (item.equals(context.getString(R.string.inv_fault))) {
            FaultInvActivity.jump(context);
        }
    }

    /**
     * Operation-group menu for ChipType 0. DRC needs only E_4_1, while car call and maintenance
     * also need isAllow.
     */
    public List getItemOperation(int ChipType, List itemList) {
        List list = new ArrayList<String>();
        switch (ChipType) {
            case 0:
                if (itemList.contains("E_4_1")) {
                    list.add(context.getString(R.string.drc));
                }
                if (itemList.contains("E_4_2") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.call_car));
                }
                if (itemList.contains("E_4_3") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.maintain));
                }
                break;
        }
        return list;
    }

    /**
     * Maps the operation labels onto their activities; the maintain label opens
     * Y15OverhaulActivity.
     */
    public void jumpOperation(String item) {
        if (item.equals(context.getString(R.string.drc))) {
            Y15DrcActivity.jump(context);
        } else if (item.equals(context.getString(R.string.call_car))) {
            Y15CallActivity.jump(context);
        } else if (item.equals(context.getString(R.string.maintain))) {
            Y15OverhaulActivity.jump(context);
        }
    }


    /**
     * System-group menu for ChipType 0. Version display needs only E_6_1; time setting also needs
     * isAllow.
     */
    public List getItemSystem(int ChipType, List itemList) {
        List list = new ArrayList<String>();
        switch (ChipType) {
            case 0:
                if (itemList.contains("E_6_1")) {
                    list.add(context.getString(R.string.version_show));
                }
                if (itemList.contains("E_6_2") && MyApplication.getInstance().isAllow()) {
                    list.add(context.getString(R.string.time_set));
                }
                break;
        }
        return list;
    }

    /**
     * Version display and time setting are the only system labels, so other text falls through
     * with no navigation.
     */
    public void jumpSystem(String item) {
        if (item.equals(context.getString(R.string.version_show))) {
            Y15SystemActivity.jump(context);
        } else if (item.equals(context.getString(R.string.time_set))) {
            Y15TimeSetActivity.jump(context);
        }
    }
}
