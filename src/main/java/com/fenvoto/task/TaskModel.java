/*
 * Builds and keeps the list of pending tasks for one mfg. checkTask(Context, ...) reads the local
 * task_data cache first. Only when that mfg has no cached rows does it clear them, read
 * COMMONMISSION from the DN2 database, and save the accepted rows into task_data with progress
 * "0". updateTask marks progress, and saveTaskData writes a finished result into mission_up.
 * checkTask(List, Bundle) then narrows a list to the tasks to run. Each Context-taking method
 * opens its helper's link and closes it in a finally block, and deleteTask(SQLiteDatabase, mfg)
 * runs on a connection its caller already holds.
 */
package com.fenvoto.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.model.db.UpHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;

public class TaskModel {

    /**
     * Task codes that both checkTask variants accept; membership is checked with contains, so the
     * order here does not affect filtering.
     */
    public static final String[] codes = {"A1", "A2", "B6", "B4", "B5", "B3", "B1", "B2", "B7"};

    //代办任务 来自DN
    // 需要做数据库的配合
    // 检查任务
    public static List checkTask(Context context, String mfg, String pcb) {

        // 存进的数据库结构 mfg rank data
        List<TaskEntity> list = new ArrayList();

        // Both cursors are declared outside the try so the finally blocks can close whichever was
        // opened.
        Cursor cursor1 = null;
        Cursor cursor2 = null;

        // Set true as soon as the cache has any row for this mfg, even if every row is then
        // filtered out, so an mfg whose cached tasks are all done returns an empty list without
        // reloading.
        boolean isSave = false;
        SQLiteDatabase local = null;
        // Last accepted code, shared by both loops; since rows come sorted by code, duplicates are
        // adjacent, so rows A1, A1, A2 yield A1 and A2 only.
        String code = "";

        try {
            local = LocalHelper.getDBHelper(context).openLink();

            // 读取数据
            String sql = "select * from task_data where mfg=? order by code";
            // Sorting by code is what lets the single previous-code comparison drop duplicates.
            cursor1 = local.rawQuery(sql, new String[]{mfg});
            if (cursor1.getCount() != 0) {
                // 有数据

                int column_seq = cursor1.getColumnIndex("seq");
                int column_code = cursor1.getColumnIndex("code");
                int column_name = cursor1.getColumnIndex("name");
                int column_rank = cursor1.getColumnIndex("rank");
                int column_tag = cursor1.getColumnIndex("tag");
                int column_data = cursor1.getColumnIndex("data");
                int column_progress = cursor1.getColumnIndex("progress");
                int column_pcb = cursor1.getColumnIndex("pcb");

                LogModel.i("YT**TaskModel", "cursor1," + cursor1.getCount());

                // Each row must pass four checks in turn: rank A or B, code in codes, progress
                // "0", and a code differing from the last accepted one.
                while (cursor1.moveToNext()) {
                    String code_ = cursor1.getString(column_code);
                    String name = cursor1.getString(column_name);
                    String rank = cursor1.getString(column_rank);
                    String progress = cursor1.getString(column_progress);

                    // 只读取A和B 并且code是规定的 并且code没有重复 未完成
                    if ("A".equals(rank) || "B".equals(rank)) {
                        if (Arrays.asList(TaskModel.codes).contains(code_)) {

                            // Only pending rows are returned; a row updated to another progress
                            // stays cached but is skipped, and it does not update code, so a later
                            // pending duplicate is still accepted.
                            if ("0".equals(progress)) {

                                if (!code.equals(code_)) {

                                    code = code_;

                                    // 数据存进集合
                                    TaskEntity entity = new TaskEntity();
                                    entity.setSeq(cursor1.getString(column_seq));
                                    entity.setCode(code_);
                                    entity.setName(name);
                                    entity.setRank(rank);
                                    entity.setTag(cursor1.getString(column_tag));
                                    entity.setData(cursor1.getString(column_data));
                                    entity.setProgress(progress);
                                    // mfg and pcb come from the arguments, not from the row.
                                    entity.setMfg(mfg);
                                    entity.setPcb(pcb);

                                    list.add(entity);

                                }
                            }
                        }
                    }

                }

                isSave = true;//本地已有数据 完结
            }
            // Reached only when the cache had no rows for this mfg, so code is still "" here.
            if (!isSave) {
                // 获取新数据 读取dn2
                // 需要重新保存

                TaskModel.deleteTask(local, mfg);//先把旧数据清除完毕

                // No catch here: a DN read or local insert failure closes the DN cursor and link,
                // then propagates to the outer finally and out to the caller.
                try {
                    SQLiteDatabase dn = null;
                    dn = DnHelper2.getDBHelper(context).openLink();

                    String sql2 = "select * from COMMONMISSION where MFG=? order by CODE";
                    cursor2 = dn.rawQuery(sql2, new String[]{mfg});

                    int column2_seq = cursor2.getColumnIndex("SEQ");
                    int column2_code = cursor2.getColumnIndex("CODE");
                    int column2_name = cursor2.getColumnIndex("NAME");
                    int column2_rank = cursor2.getColumnIndex("RANK");
                    int column2_tag = cursor2.getColumnIndex("TAG");
                    int column2_data = cursor2.getColumnIndex("DATA");

                    while (cursor2.moveToNext()) {
                        String seq = cursor2.getString(column2_seq);
                        String code_ = cursor2.getString(column2_code);
                        String name = cursor2.getString(column2_name);
                        String rank = cursor2.getString(column2_rank);
                        String tag = cursor2.getString(column2_tag);
                        String data = cursor2.getString(column2_data);

                        // Same rank, code and duplicate filters as the cache path, but with no
                        // progress check, because every reloaded task starts pending.
                        if ("A".equals(rank) || "B".equals(rank)) {
                            if (Arrays.asList(TaskModel.codes).contains(code_)) {

                                if (!code.equals(code_)) {

                                    code = code_;

                                    // 数据存进集合
                                    TaskEntity entity = new TaskEntity();
                                    entity.setSeq(seq);
                                    entity.setCode(code_);
                                    entity.setName(name);
                                    entity.setRank(rank);
                                    entity.setTag(tag);
                                    entity.setData(data);
                                    // Reset to "0" so the next checkTask call finds these rows on
                                    // the cache path as pending.
                                    entity.setProgress("0");// 全部重新赋值
                                    entity.setMfg(mfg);
                                    entity.setPcb(pcb);

                                    list.add(entity);

                                    // 直接写入本地数据库 保存
                                    ContentValues values = new ContentValues();
                                    values.put("mfg", mfg);
                                    values.put("pcb", pcb);
                                    values.put("progress", "0");
                                    values.put("seq", seq);
                                    values.put("code", code_);
                                    values.put("name", name);
                                    values.put("rank", rank);
                                    values.put("tag", tag);
                                    values.put("data", data);

                                    // Written through the local link opened at the start, which
                                    // stays open until the outer finally.
                                    local.insert("task_data", null, values);

                                }
                            }
                        }
                    }
                } finally {
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                    DnHelper2.getDBHelper(context).closeLink();
                }
                LogModel.i("YT**TaskModel", "list2," + list.size());
            }

        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        // Returns an empty list when neither source yields an accepted row.
        return list;

    }

    // 更新任务
    public static void updateTask(Context context, String mfg, String progress, String code) {

        try {
            SQLiteDatabase local = LocalHelper.getDBHelper(context).openLink();

            // Changes every row with this mfg and code; any value other than "0" hides the task
            // from the cache path of checkTask.
            String sql = "update task_data set progress=? where mfg=? and code=? ";
            local.execSQL(sql, new String[]{progress, mfg, code});
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    // 删除 所有task
    public static void deleteTask(Context context) {

        try {
            SQLiteDatabase local = LocalHelper.getDBHelper(context).openLink();

            // Clears the cache for every mfg, so the next checkTask for any mfg reloads from DN2.
            String sql = "delete from task_data";
            local.execSQL(sql, new String[]{});
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    // 删除 该mfg的task
    public static void deleteTask(SQLiteDatabase local, String mfg) {

        // Does not open or close the link; the caller owns it, as checkTask does while reloading.
        String sql = "delete from task_data where mfg=?";
        local.execSQL(sql, new String[]{mfg});
    }

    // 保存一个任务的结果
    public static void saveTaskData(Context context, TaskEntity entity) {

        SQLiteDatabase up = null;
        // The up link is opened before the try, so the finally only runs once opening succeeded.
        up = UpHelper.getDBHelper(context).openLink();

        try {
            ContentValues values = new ContentValues();
            values.put("seq", entity.getSeq());
            values.put("mfg", entity.getMfg());
            values.put("code", entity.getCode());
            values.put("data_up", entity.getData_up());
            // Records when the result was saved, using TimeModel's current time.
            values.put("read_date", TimeModel.getCurrentTime(20));

            // 存入完成任务表
            up.insert("mission_up", null, values);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }

    // 需要传入一个参数 决定做哪些任务
    public static List checkTask(List list, Bundle bundle) {
        TaskEntity entity;
        List<TaskEntity> list2 = new ArrayList();

        // Always returns a new list; an empty input gives an empty result.
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                entity = (TaskEntity) list.get(i);
                String code = entity.getCode();
                String name = entity.getName();
                String progress = entity.getProgress();
                String data = entity.getData();

                // Only pending tasks are considered; in a string switch a null code would throw
                // NullPointerException.
                if ("0".equals(progress)) {

                    switch (code) {
                        case "A1":
                            // 选择升级的处理 如果有点击升级
                            if (bundle.getBoolean("isUp", false)) {
                                list2.add(entity);
                            }
                            break;
                        case "A2":
                            // 选择补合的处理
                            if (bundle.getBoolean("isRemedy", false)) {
                                list2.add(entity);
                            }
                            break;
                        case "B2":
                            // 只需要判断是否完成
                            list2.add(entity);
                            break;
                        default:
                            // Other codes are kept only if listed in codes, so B6 passes and a
                            // code such as C1 is dropped.
                            if (Arrays.asList(TaskModel.codes).contains(code)) {
                                list2.add(entity);
                            }
                            break;
                    }
                }
            }
        }

        return list2;
    }

}
