/*
 * Builds the grid entries shown to the current user, one list for the main menu and one for the
 * tools menu. Both methods read the user's group code from SharedUser and the permission letters
 * from FunctionModel. They then switch on the group code and append one GvEntity per visible item,
 * setting only its name, mostly from string resources. Entries are appended in a fixed order per
 * group, so the list order is the order the caller receives. A group code that no case lists
 * yields an empty list, and neither method keeps state between calls.
 */
package zaltafen.yt.ytoffline.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.zaltafen.adapter.GvEntity;

/**
 * Holds only static builders, so every call re-reads the stored group and the permission lists
 * instead of caching them.
 */
public class GroupModel {
    /**
     * Groups 1, 51 and 52 get the fullest menu, groups 2 and 6 a middle set, and groups 4, 11, 12
     * and 13 a reduced set. Group 5 gets one literal placeholder entry. Letters A, B and C in the
     * first permission list and A_1 in the second gate single entries; everything else in a branch
     * is added unconditionally.
     */
    public static List getPrimaryItem(Context context) {
        List<GvEntity> nList = new ArrayList<>();
        SharedUser mU = new SharedUser(context);
        // The group string is used directly as a switch key, so it must not be null; a null value
        // throws NullPointerException at the switch.
        String mUsergroup = mU.getGroup();
        //权限：A 离线数据  B 连接设定C 故障设定
        List<String> l1 = FunctionModel.selectItem1(context);
        // 权限  A 技术资料
        List<String> l2_0 = FunctionModel.selectItem2_0(context);
        // Example for group 51 with l1 = [A, C] and an empty l2_0: online work, online pub,
        // offline data, tool menu, z4, z5, fdt menu, base import, the hard-coded literal, device
        // code and strc51, eleven entries in all.
        switch (mUsergroup) {
            case "1":
            case "52":
            case "51": {
                GvEntity gentity = new GvEntity();
                gentity.setName(context.getString(R.string.online_work));
                nList.add(gentity);
                GvEntity gentity2 = new GvEntity();
                gentity2.setName(context.getString(R.string.online_pub));
                nList.add(gentity2);
                if (l1.contains("A")) {
                    GvEntity gentity3 = new GvEntity();
                    gentity3.setName(context.getString(R.string.offline_data));
                    nList.add(gentity3);
                }

                if (l1.contains("B")) {
                    GvEntity gentity4 = new GvEntity();
                    gentity4.setName(context.getString(R.string.connect_menu));
                    nList.add(gentity4);
                }
                GvEntity gentity5 = new GvEntity();
                gentity5.setName(context.getString(R.string.tool_menu));
                nList.add(gentity5);

                GvEntity gentity6 = new GvEntity();
                gentity6.setName(context.getString(R.string.z4));
                nList.add(gentity6);
                GvEntity gentity7 = new GvEntity();
                gentity7.setName(context.getString(R.string.z5));
                nList.add(gentity7);

                if (l1.contains("C")) {
                    GvEntity gentity8 = new GvEntity();
                    gentity8.setName(context.getString(R.string.fdt_menu));
                    nList.add(gentity8);
                }
                // A_1 comes from the second permission list, which gates only the technical files
                // entry in every branch that shows it.
                if(l2_0.contains("A_1")) {
                    GvEntity gentity9 = new GvEntity();
                    gentity9.setName(context.getString(R.string.technical_files));
                    nList.add(gentity9);
                }
                GvEntity gentity10 = new GvEntity();
                gentity10.setName(context.getString(R.string.base_import));
                nList.add(gentity10);
                // gentity10 is pointed at a fresh object before each add, so each list slot holds
                // its own entity rather than one object renamed four times.
                gentity10 = new GvEntity();
                // This label is a hard-coded literal, not a string resource, so it does not change
                // with the app's locale.
                gentity10.setName("远程协助");
                nList.add(gentity10);
                gentity10 = new GvEntity();
                gentity10.setName(context.getString(R.string.device_code));
                nList.add(gentity10);
                gentity10 = new GvEntity();
                gentity10.setName(context.getString(R.string.strc51));
                nList.add(gentity10);
                break;
            }
            // Group 2 has an empty block and falls through into group 6's code, so both groups
            // share one branch.
            case "2": {
            }
            case "6":{
                // Because of that fall-through, this check is the only thing that tells group 2
                // from group 6. Group 2 gets online work first; group 6 starts at online pub.
                if(mUsergroup.equals("2")) {
                    GvEntity gentity2 = new GvEntity();
                    gentity2.setName(context.getString(R.string.online_work));
                    nList.add(gentity2);
                }
                GvEntity gentity4 = new GvEntity();
                gentity4.setName(context.getString(R.string.online_pub));
                nList.add(gentity4);

                GvEntity gentity = new GvEntity();
                // z8 is shown only to groups 2 and 6, and z4 comes right after it here, whereas
                // groups 1, 51 and 52 see z4 later, next to z5.
                gentity.setName(context.getString(R.string.z8));
                nList.add(gentity);
                gentity = new GvEntity();
                gentity.setName(context.getString(R.string.z4));
                nList.add(gentity);


                if (l1.contains("A")) {
                    GvEntity gentity3 = new GvEntity();
                    gentity3.setName(context.getString(R.string.offline_data));
                    nList.add(gentity3);
                }

                if (l1.contains("B")) {
                    GvEntity gentity5 = new GvEntity();
                    gentity5.setName(context.getString(R.string.connect_menu));
                    nList.add(gentity5);
                }
                GvEntity gentity6 = new GvEntity();

                gentity6.setName(context.getString(R.string.tool_menu));
                nList.add(gentity6);

                if (l1.contains("C")) {
                    GvEntity gentity7 = new GvEntity();
                    gentity7.setName(context.getString(R.string.fdt_menu));
                    nList.add(gentity7);
                }
                if(l2_0.contains("A_1")) {
                    GvEntity gentity9 = new GvEntity();
                    gentity9.setName(context.getString(R.string.technical_files));
                    nList.add(gentity9);
                }
                GvEntity gentity10 = new GvEntity();
                gentity10.setName(context.getString(R.string.base_import));
                nList.add(gentity10);
                break;
            }
            // These groups never see online work, offline data, z4 or z5, and letter A is ignored
            // for them even when it is granted.
            case "11":
            case "13":
            case "12":
            case "4": {

                GvEntity gentity2 = new GvEntity();
                gentity2.setName(context.getString(R.string.online_pub));
                nList.add(gentity2);
                if (l1.contains("B")) {
                    GvEntity gentity4 = new GvEntity();
                    gentity4.setName(context.getString(R.string.connect_menu));
                    nList.add(gentity4);
                }
                GvEntity gentity5 = new GvEntity();
                gentity5.setName(context.getString(R.string.tool_menu));
                nList.add(gentity5);
                if (l1.contains("C")) {
                    GvEntity gentity6 = new GvEntity();
                    gentity6.setName(context.getString(R.string.fdt_menu));
                    nList.add(gentity6);
                }
                if(l2_0.contains("A_1")) {
                    GvEntity gentity9 = new GvEntity();
                    gentity9.setName(context.getString(R.string.technical_files));
                    nList.add(gentity9);
                }

                GvEntity gentity10 = new GvEntity();
                gentity10.setName(context.getString(R.string.base_import));
                nList.add(gentity10);
                break;

            }


            // Group 5 adds one literal entry and then falls through to default, which only breaks,
            // so its list always has exactly one item.
            case "5": {
                GvEntity gentity = new GvEntity();
                gentity.setName("无");
                nList.add(gentity);
            }

            // Any code not listed above returns the empty list created at the top.
            default:
                break;
        }
        return nList;
    }

    /**
     * Groups 1, 2, 4, 6, 11, 13, 51 and 52 share one branch. Group 12 has its own branch, which
     * drops H and the three trailing unconditional entries and places the F entries before G and
     * I. Group 5 and unlisted codes get an empty list. Only the first permission list is read, for
     * letters D through I.
     */
    public static List getToolItem(Context context) {
        List<GvEntity> nList = new ArrayList<>();
        SharedUser mU = new SharedUser(context);
        String mUsergroup = mU.getGroup();
        List<String> l1 = FunctionModel.selectItem1(context);
        switch (mUsergroup) {
            case "1":
            case "2":
            case "6":
            case "4":
            case "11":
            case "13":
            case "52":
            case "51": {
                if (l1.contains("D")) {
                    GvEntity gentity = new GvEntity();
                    gentity.setName(context.getString(R.string.ent));
                    nList.add(gentity);
                }

                if (l1.contains("E")) {
                    GvEntity gentity2 = new GvEntity();
                    gentity2.setName(context.getString(R.string.y15));
                    nList.add(gentity2);
                }

                GvEntity gentity3 = new GvEntity();
                gentity3.setName(context.getString(R.string.mnk_tool));
                nList.add(gentity3);

                // This second gentity is legal because the earlier one was scoped inside the D
                // block; it holds the step tool entry.
                GvEntity gentity = new GvEntity();
                gentity.setName(context.getString(R.string.step_tool));
                nList.add(gentity);


                if (l1.contains("G")) {
                    GvEntity gentity5 = new GvEntity();
                    gentity5.setName(context.getString(R.string.xdr));
                    nList.add(gentity5);
                }
                if (l1.contains("H")) {
                    GvEntity gentity5 = new GvEntity();
                    gentity5.setName(context.getString(R.string.wme));
                    nList.add(gentity5);
                }

                if (l1.contains("I")) {
                    GvEntity gentity5 = new GvEntity();
                    gentity5.setName(context.getString(R.string.ft_3x));
                    nList.add(gentity5);
                }
                // Letter F gates two entries, es and ep, through two separate checks with the same
                // condition, so they appear together or not at all.
                if (l1.contains("F")) {
                    GvEntity gentity6 = new GvEntity();
                    gentity6.setName(context.getString(R.string.es));
                    nList.add(gentity6);
                }
                if (l1.contains("F")) {
                    GvEntity gentity7 = new GvEntity();
                    gentity7.setName(context.getString(R.string.ep));
                    nList.add(gentity7);
                }
                // The last three entries are unconditional, so this branch always returns at least
                // five items. With an empty l1 they are mnk tool, step tool, es_um, z27 and z28.
                GvEntity gentity8 = new GvEntity();
                gentity8.setName(context.getString(R.string.es_um));
                nList.add(gentity8);

                GvEntity gentity9 = new GvEntity();
                gentity9.setName(context.getString(R.string.z27));
                nList.add(gentity9);

                GvEntity gentity10 = new GvEntity();
                gentity10.setName(context.getString(R.string.z28));
                nList.add(gentity10);

                break;
            }

            case "12": {
                if (l1.contains("D")) {
                    GvEntity gentity = new GvEntity();
                    gentity.setName(context.getString(R.string.ent));
                    nList.add(gentity);
                }

                if (l1.contains("E")) {
                    GvEntity gentity2 = new GvEntity();
                    gentity2.setName(context.getString(R.string.y15));
                    nList.add(gentity2);
                }

                GvEntity gentity3 = new GvEntity();
                gentity3.setName(context.getString(R.string.mnk_tool));
                nList.add(gentity3);

                GvEntity gentity = new GvEntity();
                gentity.setName(context.getString(R.string.step_tool));
                nList.add(gentity);
                if (l1.contains("F")) {
                    GvEntity gentity8 = new GvEntity();
                    gentity8.setName(context.getString(R.string.es));
                    nList.add(gentity8);
                }
                if (l1.contains("F")) {
                    GvEntity gentity9 = new GvEntity();
                    gentity9.setName(context.getString(R.string.ep));
                    nList.add(gentity9);
                }
                if (l1.contains("G")) {
                    GvEntity gentity6 = new GvEntity();
                    gentity6.setName(context.getString(R.string.xdr));
                    nList.add(gentity6);
                }
                if (l1.contains("I")) {
                    GvEntity gentity7 = new GvEntity();
                    gentity7.setName(context.getString(R.string.ft_3x));
                    nList.add(gentity7);
                }
                break;
            }

            default:
                break;
        }
        return nList;
    }
}
