/*
 * Reads the rows stored for one mfg in a named SQLite table and cuts each row's hex content string
 * into a sequence, an address, an expected value and a command chosen by device type. It writes
 * those commands through Y15RW, reads the addresses back and records each change with ParamModel.
 * checkRemedy counts the rows, remedyStandard writes them, remedyResult re-reads and compares
 * them, and remedyDelete removes them. getDataFunc fetches encrypted remote content and decrypts
 * it, and checkRemedyFunc writes remote content the same way. Each table method opens the DnHelper
 * link and closes it in a finally block.
 */
package com.fenvoto.mpua.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.model.https.HttpModel;
import com.fenvoto.model.https.HttpSettings;
import com.fenvoto.mpua.Y15Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytcallback.ResultCallBack;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytlibs.MyApplication;

public class RemedyModel {
    private static final String TAG = "YT**RemedyModel";

    /*
     * 检测资料是否需要处理,
     * return Bundle : isRemedy
     * return Bundle : count
     */
    public static Bundle checkRemedy(Context context, String mfg, String table_name) {
        // These defaults are what the caller gets when the table has no row for this mfg.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRemedy", false);
        bundle.putInt("count", 0);
        SQLiteDatabase dh = DnHelper.getDBHelper(context).openLink();
        Cursor cursor = null;
        try {
            // The table name goes into the SQL text in single quotes, so it must name an existing
            // table; only mfg is bound as a parameter.
            String sql = "select * from '" + table_name + "' where mfg = ? ";
            cursor = dh.rawQuery(sql, new String[]{mfg});
            LogModel.i(TAG, "cursor:" + cursor.getCount());
            /*有资料则需要remedy*/
            if (cursor.getCount() > 0) {
                bundle.putBoolean("isRemedy", true);
                bundle.putInt("count", cursor.getCount());
            }
        } finally {
            if (cursor != null)
                cursor.close();
            // The cursor is closed first, and the link is closed even when the query throws.
            DnHelper.getDBHelper(context).closeLink();
        }
        return bundle;
    }


    /**
     * remedyStandard reports -10 for no rows, -1 for a version mismatch, -2 for malformed content
     * and 1 for success. remedyResult reports 1 when all values match and 2 when any differ.
     * onProgress receives type 1 or 3 with a percentage.
     */
    public interface RMCallBack {
        void onResult(int var, String msg);

        void onProgress(int type, int progress);
    }

    /**
     * 取remedy 资料进行remedy
     */
    public static void remedyStandard(Context context, String mfg, String table_name, RMCallBack callBack) throws Exception {

        List<Map<String, String>> lists = new ArrayList<>();
        SQLiteDatabase dh = DnHelper.getDBHelper(context).openLink();
        Cursor cursor = null;
        // Only the types 15, 20 and 32 select a command slice; any other value leaves the command
        // null, so every row is skipped.
        int isU8 = Y15Model.getType(context);
        try {
            // Ordering by groupseq and then seq fixes the order in which the commands are later
            // written.
            String sql = "select * from '" + table_name + "' where mfg=? order by groupseq asc , seq asc";
            cursor = dh.rawQuery(sql, new String[]{mfg});
            LogModel.i(TAG, "Count，" + cursor.getCount());
            // Returning inside try still runs the finally block, so the link is closed after -10
            // is reported.
            if (cursor.getCount() == 0) {
                callBack.onResult(-10, "已完成或无资料-10");
                return;
            }
            int coIndx = cursor.getColumnIndex("content");
            cursor.getColumnIndex("seq");
            int mpu_version = cursor.getColumnIndex("mpu_version");
            // With chip type 32, a longer local version is cut to its first 14 characters before
            // the comparison.
            String localVersion = Y15Model.getU8(false).getString("name");
            if (localVersion.length() > 14 && MyApplication.getInstance().getChipType() == 32) {
                localVersion = localVersion.substring(0, 14);
            }
            while (cursor.moveToNext()) {
                String cntStr = cursor.getString(coIndx);
                String db_version = cursor.getString(mpu_version);
                /*判断版本是否一致*/
                if ((db_version != null && !db_version.isEmpty()) && (localVersion != null && !db_version.replaceAll("\\.", "").equals(localVersion.replaceAll("\\.", "")))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("mfg", mfg);
                    bundle.putString("version_code", localVersion);
                    bundle.putString("chip_name", "MPUA/U8");
                    VersionModel.saveVersionData(context, bundle);
                    callBack.onResult(-1, "版本不一致" + "\n" + "系统 - " + db_version + "\n" + "当前 - " + localVersion);
                    return;
                }

                if (cntStr == null)
                    continue;
                if (cntStr.isEmpty())
                    continue;

                String seq = null;
                String command = null;
                String address = null;
                String value = null;
                Map<String, String> data = new HashMap<>();
                try {
                    // Content layout: characters 22–26 are the sequence, 30–38 the 8-hex-digit
                    // address and 38–40 the 2-hex-digit expected value. Any slice that falls
                    // outside the string throws and is reported as -2.
                    seq = cntStr.substring(22, 26);
                    LogModel.i(TAG, seq + "," + cntStr);
                    LogModel.i(TAG, "len," + cntStr.length());
                    address = cntStr.substring(30, 38);
                    value = cntStr.substring(38, 40);
                    int mpua0_8 = cntStr.indexOf("20202020200146557500037C20");
                    int mpua8_8 = cntStr.indexOf("2020202020014655752001CC20");
                    // Without the second marker, its position becomes length-4, so the slice for
                    // type 20 runs to just before the last four characters.
                    if (mpua8_8 == -1)
                        mpua8_8 = cntStr.length() - 4;

                    switch (isU8) {
                        case 15:
                            command = cntStr.substring(42, mpua0_8);
                            break;
                        case 20:
                            // Type 20 slices from 10 characters past the first marker, so that
                            // marker must be present.
                            if (mpua0_8 == -1)
                                throw new IllegalStateException();
                            command = cntStr.substring(mpua0_8 + 10, mpua8_8);
                            break;
                        case 32:
                            command = cntStr.substring(mpua8_8 + 10, (cntStr.length() - 4));
                            break;
                    }
                } catch (Exception ex) {
                    callBack.onResult(-2, "资料异常-2");
                    return;
                }
                // Rows whose command slice is empty add nothing to the list.
                if (command == null)
                    continue;
                if (command.isEmpty())
                    continue;

                data.put("address", address);
                data.put("value", value);
                data.put("remedy", command);
                data.put("seq", seq);
                lists.add(data);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            DnHelper.getDBHelper(context).closeLink();
        }

        // If every row was skipped, the method returns without calling onResult or onProgress.
        if (lists.isEmpty())
            return;

        //开始Remedy
        StringBuilder stringBuilder = new StringBuilder();
        // Progress runs from 5 toward 35. With count 10, i=0 gives 5 and i=9 gives (int)(0.9*30)+5
        // = 32.
        int count = lists.size();
        for (int i = 0; i < count; i++) {
            String seq = lists.get(i).get("seq");
            String data = lists.get(i).get("remedy");
            String address = lists.get(i).get("address");
            String value = lists.get(i).get("value");
            LogModel.i(TAG, seq + "," + data + "," + address + "," + value);
            // Rows with sequence "0000" have their command written unconditionally, with no
            // address read and no record saved, and then a 100 ms pause.
            if ("0000".equals(seq)) {
                /*延时100MS*/
                Y15RW.wRemedy(data);
                TimeUnit.MILLISECONDS.sleep(100);
            } else {
                LogModel.i(TAG, "value:" + value);

                if (address == null)
                    throw new AssertionError();
                // An address that is not valid hex skips the row silently, and the continue also
                // skips this row's progress report.
                long ad;
                try {
                    ad = Long.parseLong(address, 16);
                } catch (Exception e) {
                    continue;
                }
                /*上报日志*/
                if (YTInstance.getInstance().atomicInteger.get()>0)
                LogCollect.collectLog(context, "1000", mfg, address);

                // A log entry is collected only while YTInstance's atomicInteger is positive. The
                // current value is taken as characters 6–8 of the readAddr(ad, 2) response.
                String valueOld = Y15RW.readAddr(ad, 2).substring(6, 8);
                if (value == null)
                    throw new AssertionError();
                // Each entry in the summary is the address, the old value, the expected value and
                // a comma, e.g. "0000A01F0305,". The command is written only when the old value
                // differs, except in table remedy_content1, where it is always written.
                LogModel.i(TAG, address + ",1," + valueOld);
                //如果相等不写
                stringBuilder.append(address).append(valueOld).append(value).append(",");
                /*如果是表1*/
                if (!value.equals(valueOld) || "remedy_content1".equals(table_name)) {
                    //写
                    Y15RW.wRemedy(data);
                    /*延时100MS*/
                    TimeUnit.MILLISECONDS.sleep(100);

                    // The read-back after the 100 ms pause uses a second argument of 1, and it is
                    // saved with tag M300 next to the old and expected values.
                    String valueNew = Y15RW.readAddr(Long.parseLong(address, 16), 1).substring(6, 8);
                    LogModel.i(TAG, address + ",2," + valueNew);

                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg);
                    cv.put("chip", "mpu");
                    cv.put("ad", address);
                    cv.put("old_value", valueOld);
                    cv.put("new_value", valueNew);
                    cv.put("modify_value", value);
                    cv.put("tag", "M300");
                    ParamModel.saveParamModify(context, cv);
                }
            }
            int p = (int) ((i * 1.0f / count) * 30f) + 5;
            callBack.onProgress(1, p);
        }
        LogModel.i(TAG, "sb:" + stringBuilder);
        // Success carries the summary string even when every value already matched.
        callBack.onResult(1, stringBuilder.toString());
    }


    /**
     * 读remedy 后结果
     */
    public static void remedyResult(Context context, String mfg, String table_name, RMCallBack callBack) throws Exception {
        // Progress 64 is reported before any database work, so it appears even when the method
        // returns early.
        callBack.onProgress(1, 64);
        List<Map<String, String>> lists = new ArrayList<>();
        SQLiteDatabase dh = DnHelper.getDBHelper(context).openLink();
        Cursor cursor = null;
        int isU8 = Y15Model.getType(context);
        int flag = 1;
        try {
            String sql = "select * from '" + table_name + "' where mfg=? order by groupseq asc , seq asc";
            cursor = dh.rawQuery(sql, new String[]{mfg});

            // Finding no rows returns without any onResult call.
            if (cursor.getCount() == 0)
                return;

            int coIndx = cursor.getColumnIndex("content");
            cursor.getColumnIndex("seq");
            while (cursor.moveToNext()) {
                String cntStr = cursor.getString(coIndx);
                if (cntStr == null)
                    continue;
                if (cntStr.isEmpty())
                    continue;
                // There is no try around this parsing, so malformed content throws out of the
                // method after the finally block closes the link.
                String seq = cntStr.substring(22, 26);
                String command = null;
                String address = null;
                String value = null;
                Map<String, String> data = new HashMap<>();

                address = cntStr.substring(30, 38);
                value = cntStr.substring(38, 40);
                int mpua0_8 = cntStr.indexOf("20202020200146557500037C20");
                int mpua8_8 = cntStr.indexOf("2020202020014655752001CC20");
                if (mpua8_8 == -1)
                    mpua8_8 = cntStr.length() - 4;

                switch (isU8) {
                    case 15:
                        command = cntStr.substring(42, mpua0_8);
                        break;
                    case 20:
                        command = cntStr.substring(mpua0_8 + 10, mpua8_8);
                        break;
                    case 32:
                        command = cntStr.substring(mpua8_8 + 10, (cntStr.length() - 4));
                        break;
                }

                if (TextUtils.isEmpty(command))
                    continue;

                data.put("address", address);
                data.put("value", value);
                data.put("remedy", command);
                data.put("seq", seq);
                lists.add(data);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            DnHelper.getDBHelper(context).closeLink();
        }
        if (lists.isEmpty())
            return;
        //开始读Remedy数据
        StringBuilder sb = new StringBuilder();
        // The summary entries here are the address, the value read back and the expected value.
        int count = lists.size();
        for (int i = 0; i < count; i++) {
            String seq = lists.get(i).get("seq");
            String data = lists.get(i).get("remedy");
            String address = lists.get(i).get("address");
            String value = lists.get(i).get("value");
            // Rows with sequence "0000" are not read; they only advance progress.
            if (!"0000".equals(seq)) {
                LogModel.i(TAG, "value:" + value);
                if (address == null)
                    throw new AssertionError();
                long ad;
                try {
                    ad = Long.parseLong(address, 16);
                } catch (Exception e) {
                    continue;
                }

                // The readAddr(ad, 2) result is discarded. Only the readAddr(ad, 1) made 10 ms
                // later is used.
                Y15RW.readAddr(ad, 2);
                TimeUnit.MILLISECONDS.sleep(10);
                String valueNew = Y15RW.readAddr(ad, 1).substring(6, 8);
                if (value == null)
                    throw new AssertionError();
                sb.append(address).append(valueNew).append(value).append(",");

                // The record is saved with tag M4 and an empty old value, because this pass does
                // not write.
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("chip", "mpu");
                cv.put("ad", address);
                cv.put("old_value", "");
                cv.put("new_value", valueNew);
                cv.put("modify_value", value);
                cv.put("tag", "M4");
                ParamModel.saveParamModify(context, cv);

                // Mismatches in table remedy_content1 never change the flag; in any other table,
                // one mismatch makes the result 2.
                if (!"remedy_content1".equals(table_name)) {
                    if (!value.equals(valueNew))
                        flag = 2;
                }
            }
            // Read progress runs from 65 toward 95 with type 3.
            int p = (int) ((i * 1.0f / count) * 30f) + 65;
            callBack.onProgress(3, p);
        }
        // If every address was skipped, the result is still 1 with an empty summary.
        callBack.onResult(flag, sb.toString());
    }

    /**
     * remedyStandard for callers with a ResultCallBack (mpua/RemedyAdActivity): a finished write
     * (1) gives onResult(true) then onData(written values); any other result gives
     * onResult(false) and is thrown as an exception with its message, so the caller's failure
     * path runs.
     */
    public static void remedyStandard(Context context, String mfg, String table_name, final ResultCallBack callBack) throws Exception {
        // This one-element array lets the anonymous callback pass the failure message back to this
        // method.
        final String[] error = new String[1];
        remedyStandard(context, mfg, table_name, new RMCallBack() {
            @Override
            public void onResult(int var, String msg) {
                if (var == 1) {
                    callBack.onResult(true);
                    callBack.onData(msg);
                } else {
                    error[0] = msg;
                    callBack.onResult(false);
                }
            }

            @Override
            public void onProgress(int type, int progress) {
            }
        });
        // Results -1, -2 and -10 all reach this point. The caller's onResult(false) has already
        // run before the exception is thrown. If no row had a command, nothing is called and
        // nothing is thrown.
        if (error[0] != null) {
            throw new Exception(error[0]);
        }
    }

    /**
     * remedyResult for callers with a ResultCallBack: onResult(true) when all values match (1),
     * onResult(false) when any differ (2), then onData with the address + read + expected list.
     */
    public static void remedyResult(Context context, String mfg, String table_name, final ResultCallBack callBack) throws Exception {
        // When remedyResult returns early (no rows or nothing collected), the ResultCallBack
        // receives no call. Progress reports are dropped.
        remedyResult(context, mfg, table_name, new RMCallBack() {
            @Override
            public void onResult(int var, String msg) {
                callBack.onResult(var == 1);
                callBack.onData(msg);
            }

            @Override
            public void onProgress(int type, int progress) {
            }
        });
    }

    /**
     * 清空记录
     */
    public static void remedyDelete(Context context, String mfg, String table_name) {
        SQLiteDatabase dh = DnHelper.getDBHelper(context).openLink();
        try {
            // Every row of this mfg is removed; the link is closed in finally even if the delete
            // fails.
            String sql = "delete from '" + table_name + "' where mfg=?";
            dh.execSQL(sql, new String[]{mfg});
        } finally {
            DnHelper.getDBHelper(context).closeLink();
        }
    }

    /*
     * 上传remedy数据
     */
    public static Bundle getDataFunc(Context context, Bundle bundle_para) throws Exception {

        // With a null bundle, the method throws before any network call.
        if (bundle_para == null) {
            throw new Exception("请稍后重试");
        }

        LogModel.i(TAG, "bundle," + bundle_para.toString());

        String mfg1 = bundle_para.getString("mfg");
        // The request holds one record; a key missing from the bundle is sent as null.
        List<HashMap<String, String>> datas1 = new ArrayList<>();
        HashMap<String, String> data1 = new HashMap<>();
        data1.put("mfg", mfg1);
        data1.put("mpu_version", bundle_para.getString("mpu_version"));
        data1.put("func", bundle_para.getString("func"));
        data1.put("remark", bundle_para.getString("remark"));
        datas1.add(data1);

        //获取token,key
        String token_result = HttpApi.getToken(context);
        // The token authorises the post. The key from the token response is passed through
        // NativeHandler.DecryptServerData, and the result becomes the AES key for both encrypting
        // and decrypting.
        JSONObject jsonObject = JSON.parseObject(token_result);
        String YT_MAINTAIN_TOKEN = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        String nativeKey = NativeHandler.DecryptServerData(context, tempKey);

        JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(datas1));

        // 请求参数
        Map<String, Object> postData = new HashMap<>();
        postData.put("user", new SharedUser(context).getUser());
        postData.put("msg_content", jsonArray);
        // The JSON {user, msg_content} is AES-encrypted with that key and YTConstants.IV, then
        // wrapped as {"data": ciphertext}.
        String postDataJSONString = JSON.toJSONString(postData);
        LogModel.i(TAG, "json:" + postDataJSONString);

        //加密
        String data = AESModel.encrypt(postDataJSONString, nativeKey, YTConstants.IV);
        //包装
        HashMap<String, Object> package_data = new HashMap<>();
        package_data.put("data", "" + data);
        String encrypt_json = JSON.toJSONString(package_data);

        String httpPostSync = OkHttpModel.init().postSync(HttpSettings.YT_MSG_CONTENT, encrypt_json, YT_MAINTAIN_TOKEN);
        // A response that is not JSON is thrown with the raw text attached.
        if (!HttpModel.isJson(httpPostSync)) {
            throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error) + "\n" + httpPostSync);
        }
        JSONObject json_obj = JSON.parseObject(httpPostSync);
        int code = json_obj.getInteger("code");
        String message = json_obj.getString("message");
        // The caller's bundle is changed in place and returned. It always gets code; code 0 adds
        // the decrypted msg_content, and any other code adds message.
        bundle_para.putInt("code", code);
        if (code == 0) {
            data = json_obj.getString("data");
            //解密
            String decryptData = AESModel.decrypt(data, nativeKey, YTConstants.IV);
            bundle_para.putString("msg_content", decryptData);
            LogModel.i(TAG, "decryptData:" + decryptData);
        } else {
            bundle_para.putString("message", message);
        }
        return bundle_para;
    }

    /*
    *写入远程remedy资料,返回原值与资料值是否不一致
    */
    public static boolean checkRemedyFunc(Context context, String msg_content, String tag) throws Exception {
        // The mfg comes from the device, not from a parameter, and is used only for the saved
        // records.
        String mfg = Y15Model.getNumY15();
        int isU8 = Y15Model.getType(context);
        //检测ES／SW1；
        if (!Y15Model.isEStop())
            throw new Exception(context.getString(R.string.estop_confirm));
        // The E-stop and SW1 checks both run before the content is parsed, so a failed check
        // writes nothing.
        if (!Y15Model.isSW1())
            throw new Exception(context.getString(R.string.dip_sw1_on));

        // The input must be a JSON object whose msg_content array holds content strings laid out
        // as in the table rows.
        JSONObject jsonObject = JSON.parseObject(msg_content);
        JSONArray dataList = jsonObject.getJSONArray("msg_content");
        if (dataList == null || dataList.isEmpty())
            throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error)+ " (01)");

        boolean isRemedy = false;

        for (int i = 0; i < dataList.size(); i++) {
            String cntStr = dataList.getString(i);
            String seq = cntStr.substring(22, 26);
            String command = "";
            String address = null;
            String value = null;
            address = cntStr.substring(30, 38);
            value = cntStr.substring(38, 40);
            int mpua0_8 = cntStr.indexOf("20202020200146557500037C20");
            int mpua8_8 = cntStr.indexOf("2020202020014655752001CC20");
            // This path is stricter than the table readers: the first marker is always required,
            // and the second is also required with chip type 32; otherwise error (02) is thrown.
            if (mpua0_8 == -1 ||
                    (MyApplication.getInstance().getChipType() == 32) && mpua8_8 == -1)
                throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error)+ " (02)");
            if (mpua8_8 == -1)
                mpua8_8 = cntStr.length() - 4;

            switch (isU8) {
                case 15:
                    command = cntStr.substring(42, mpua0_8);
                    break;
                case 20:
                    command = cntStr.substring(mpua0_8 + 10, mpua8_8);
                    break;
                case 32:
                    command = cntStr.substring(mpua8_8 + 10, (cntStr.length() - 4));
                    break;
            }

            // Unlike remedyStandard, there is no version check and no parse guard, so a bad slice
            // throws straight to the caller.
            boolean equals = "0000".equals(seq);
            if (equals) {
                //写
                Y15RW.wRemedy(command);
                //延时100MS
                TimeUnit.MILLISECONDS.sleep(100);
            } else {
                LogModel.i(TAG, "value:" + value);
                long ad;
                try {
                    ad = Long.parseLong(address, 16);
                } catch (Exception e) {
                    continue;
                }
                String valueOld = Y15RW.readAddr(ad, 2).substring(6, 8);
                LogModel.i(TAG, address + ",1," + valueOld);
                // The command is written whether or not the old value matched; a mismatch only
                // marks the result.
                if (!value.equals(valueOld))
                    isRemedy = true;
                //写
                Y15RW.wRemedy(command);
                //延时100MS
                TimeUnit.MILLISECONDS.sleep(100);

                // A mismatched read-back triggers exactly one more write and read; the second
                // result is recorded even if it still differs.
                String valueNew = Y15RW.readAddr(Long.parseLong(address, 16), 1).substring(6, 8);
                LogModel.i(TAG, address + ",2," + valueNew);
                if (!value.equals(valueNew)) {
                    //值更新失败：ReWrite
                    Y15RW.wRemedy(command);
                    //延时100MS
                    TimeUnit.MILLISECONDS.sleep(100);
                    //read
                    valueNew = Y15RW.readAddr(Long.parseLong(address, 16), 1).substring(6, 8);
                    LogModel.i(TAG, address + ",3," + valueNew);
                }
                // Records are tagged "M3" plus the caller's tag, e.g. tag "A" gives "M3A".
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("chip", "mpu");
                cv.put("ad", address);
                cv.put("old_value", valueOld);
                cv.put("new_value", valueNew);
                cv.put("modify_value", value);
                cv.put("tag", "M3" + tag);
                ParamModel.saveParamModify(context, cv);
            }
        }
        // The result is true when at least one address held a different value before it was
        // written.
        return isRemedy;
    }

}
