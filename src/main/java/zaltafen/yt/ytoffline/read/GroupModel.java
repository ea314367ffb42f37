/*
 * Builds the menu entries for two grids, a main grid and a tool grid, from the user's stored group
 * and the feature codes returned by FunctionModel. Each entity carries only a display name, taken
 * from string resources. The group chooses which branch runs and the order of entries. The feature
 * codes decide which optional entries appear inside that branch. Both methods read the group
 * afresh on every call, return a new raw List, and keep no state between calls.
 */
package zaltafen.yt.ytoffline.read;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.zaltafen.adapter.GvEntity;

public class GroupModel {

    /**
     * Returns the main-grid entries in display order. Example: group "6", with selectItem1
     * returning only "A" and selectItem2_0 returning nothing, yields online_pub, z8, z4,
     * offline_data, tool_menu and base_import, which is six entries.
     */
    public static List getPrimaryItem(Context context) {
        List<GvEntity> data = new ArrayList<>();
        String group = new SharedUser(context).getGroup();
        List<String> listA_1 = FunctionModel.selectItem1(context);
        List<String> items = FunctionModel.selectItem2_0(context);
        // A group value that matches no case leaves the list empty. A null group makes the String
        // switch throw NullPointerException.
        switch (group) {
            case "51":
            case "2":
            case "6":
            case "1":
            case "52":
                // Every case of this branch passes this test except "6", so group "6" is the only
                // one here that starts without online_work.
                if (group.equals("2")||group.equals("1")||group.equals("51")||group.equals("52")) {
                    GvEntity entity = new GvEntity();
                    entity.setName(context.getString(R.string.online_work));
                    data.add(entity);
                }

                GvEntity gvEntity = new GvEntity();
                gvEntity.setName(context.getString(R.string.online_pub));
                data.add(gvEntity);
                // Groups "2" and "6" get z8 and z4 right after online_pub. Groups "1", "51" and
                // "52" get z4 later, after tool_menu, so each group in this branch gets z4 exactly
                // once.
                if (group.equals("2")||group.equals("6")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.z8));
                    data.add(gvEntity);

                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.z4));
                    data.add(gvEntity);
                }

                // Codes "A", "B" and "C" come from selectItem1. "A_1" is looked up in the separate
                // selectItem2_0 list.
                if (listA_1.contains("A")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.offline_data));
                    data.add(gvEntity);
                }
                if (listA_1.contains("B")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.connect_menu));
                    data.add(gvEntity);
                }

                gvEntity = new GvEntity();
                gvEntity.setName(context.getString(R.string.tool_menu));
                data.add(gvEntity);
                // 组1、51、52的z4排在工具菜单之后
                if (group.equals("1")||group.equals("51")||group.equals("52")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.z4));
                    data.add(gvEntity);
                }
                if (listA_1.contains("C")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.fdt_menu));
                    data.add(gvEntity);
                }

                if (items.contains("A_1")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.technical_files));
                    data.add(gvEntity);
                }

                gvEntity = new GvEntity();
                gvEntity.setName(context.getString(R.string.base_import));
                data.add(gvEntity);
                // device_code is always the final entry for groups "1", "51" and "52", and it
                // never appears for "2" or "6".
                if (group.equals("1")||group.equals("51")||group.equals("52")) {
                    gvEntity = new GvEntity();
                    gvEntity.setName(context.getString(R.string.device_code));
                    data.add(gvEntity);
                }
                break;
            case "12":
            case "11":
            case "13":
            case "4":
            case "21":
                // This branch never adds online_work, offline_data, z8, z4 or device_code. Apart
                // from that, it keeps the same relative order as the first branch.
                GvEntity gvEntity1 = new GvEntity();
                gvEntity1.setName(context.getString(R.string.online_pub));
                data.add(gvEntity1);
                if (listA_1.contains("B")) {
                    gvEntity1 = new GvEntity();
                    gvEntity1.setName(context.getString(R.string.connect_menu));
                    data.add(gvEntity1);
                }
                gvEntity1 = new GvEntity();
                gvEntity1.setName(context.getString(R.string.tool_menu));
                data.add(gvEntity1);
                if (listA_1.contains("C")) {
                    gvEntity1 = new GvEntity();
                    gvEntity1.setName(context.getString(R.string.fdt_menu));
                    data.add(gvEntity1);
                }
                if (items.contains("A_1")) {
                    gvEntity1 = new GvEntity();
                    gvEntity1.setName(context.getString(R.string.technical_files));
                    data.add(gvEntity1);
                }
                // Group "21" ends at technical_files, or at tool_menu when neither "C" nor "A_1"
                // is present, because it gets no base_import.
                if(!"21".equals(group)) {
                    gvEntity1 = new GvEntity();
                    gvEntity1.setName(context.getString(R.string.base_import));
                    data.add(gvEntity1);
                }
                break;
            case "5":
                // Group "5" gets one entry whose name is a literal rather than a resource, so the
                // grid is never empty for that group.
                GvEntity entity = new GvEntity();
                entity.setName("无");
                data.add(entity);
                break;
        }


        return data;
    }

    /**
     * Returns the tool-grid entries. Groups "5", "6" is included here, and any unlisted group gets
     * an empty list. mnk_tool and step_tool are always present for the listed groups. Example:
     * group "11" with codes "G" and "F" gives mnk_tool, step_tool, xdr, es, ep, es_um, z27, z28.
     */
    public static List getToolItem(Context context) {
        List<GvEntity> data = new ArrayList<>();
        String group = new SharedUser(context).getGroup();
        List<String> item1 = FunctionModel.selectItem1(context);
        switch (group) {
            case "51":
            case "2":
            case "6":
            case "1":
            case "52":
            case "21":
            case "12":
            case "11":
            case "4":
            case "13":
                if (item1.contains("D")) {
                    GvEntity entity = new GvEntity();
                    entity.setName(context.getString(R.string.ent));
                    data.add(entity);
                }
                if (item1.contains("E")) {
                    GvEntity entity=new GvEntity();
                    entity.setName(context.getString(R.string.y15));
                    data.add(entity);
                }
                GvEntity entity = new GvEntity();
                entity.setName(context.getString(R.string.mnk_tool));
                data.add(entity);
                entity = new GvEntity();
                entity.setName(context.getString(R.string.step_tool));
                data.add(entity);
                // 组12的ES/EP排在XDR之前
                if (group.equals("12")) {
                    // For group "12" the "F" pair is placed before xdr. Every other group adds it
                    // after ft_3x, so each group adds es and ep at most once.
                    if (item1.contains("F")) {
                        entity = new GvEntity();
                        entity.setName(context.getString(R.string.es));
                        data.add(entity);
                        entity = new GvEntity();
                        entity.setName(context.getString(R.string.ep));
                        data.add(entity);
                    }
                }
                if (item1.contains("G")) {
                    entity = new GvEntity();
                    entity.setName(context.getString(R.string.xdr));
                    data.add(entity);
                }
                // Group "12" never gets wme, even when "H" is present.
                if (!group.equals("12")) {
                    if (item1.contains("H")) {
                        entity = new GvEntity();
                        entity.setName(context.getString(R.string.wme));
                        data.add(entity);
                    }
                }
                if (item1.contains("I")) {
                    entity = new GvEntity();
                    entity.setName(context.getString(R.string.ft_3x));
                    data.add(entity);
                }
                // This tail runs for every listed group except "12". es_um, z27 and z28 are added
                // without any feature check, so group "12" is the only listed group that lacks
                // them.
                if (!group.equals("12")) {
                    if (item1.contains("F")) {
                        entity = new GvEntity();
                        entity.setName(context.getString(R.string.es));
                        data.add(entity);
                        entity = new GvEntity();
                        entity.setName(context.getString(R.string.ep));
                        data.add(entity);
                    }
                    entity = new GvEntity();
                    entity.setName(context.getString(R.string.es_um));
                    data.add(entity);
                    entity = new GvEntity();
                    entity.setName(context.getString(R.string.z27));
                    data.add(entity);
                    entity = new GvEntity();
                    entity.setName(context.getString(R.string.z28));
                    data.add(entity);
                }
                break;
        }
        return data;
    }
}
