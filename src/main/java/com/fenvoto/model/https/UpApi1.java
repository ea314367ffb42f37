/*
 * Uploads pending rows from local SQLite tables and deletes the rows the server confirms. upData
 * takes a login response that carries a token and a key, and decrypts the key natively.
 * getUpHelper gathers the rows from each table in pda_tb_names, using the column list at the same
 * index in sql_names. The payload is encrypted with AES and posted with the token. The reply is
 * decrypted and passed to deleteData, which removes each row acknowledged with r=1. The two arrays
 * are parallel, so adding a table needs an entry in both at the same position.
 */
package com.fenvoto.model.https;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ythttps.OkHttpModel;

public class UpApi1 {
    /**
     * Also serves as the list of table names deleteData accepts from the server reply.
     */
    public static String[] pda_tb_names = new String[]{"plan", "gtime", "tcd", "icver", "y15_icver",
            "info", "mpugb", "deal", "pwdck", "pda_auth_crc", "important", "barcode_input", "height",
            "pda_ele_oper_rep","pda_equipment_code_rep","pda_mugn_b_rep", "pm_decorate","pda_qc_electricity",
            "pda_qc_eleresult","pda_spe_mfg_no1", "pda_mpu_data1","pda_errorpcbdc_rep", "pda_brake_check_mfg",
            "pda_model4g","param_read"};
    /**
     * Each entry is a comma-separated column list. Its first column is read as an integer and sent
     * as "id", so every list must begin with the row id.
     */
    public static String[] sql_names = new String[]{
            "_id,mfg_no,due_date,deal_date",
            "_id,mfg_no,cdate,run_hours,run_times,mark,count_15b,count_10t,bend_count,door_count,run_distance",
            "_id,mfg_no,tcd,err_times,recdtime,mark,seq,type2",
            "_id,mfg_no,rec_time,mpu_u30,mpu_u31,mpu_u34,mpu_u35,mpu_u36,sdc_u4,opb_u1,hlan_u1,cpi_u1,mpu_u1",
            "_id,mfg_no,rec_time,mpua_u8,mpua_u40,sdc_u4,opb_u1,hlan_u1,cpi_u1,xdr_u1,wme_u1,pga_u3,seb_u7,yt_os,mpu_u9,mpu_u10,pws,sdc_u1,sdc_u2",
            "_id,mfg_no,r_date,tcd,str1,str2,str3,str4,str5,str6,str7,str8,str9,str10,str11,str12," +
                    "str13,str14,str15,str16,str17,str18,str19,str20,str21,str22,str23,str24,str25,str26," +
                    "str27,str28,str29,str30,str31,deliver",
            "_id,mfg_no,mpugb_no,keyin_date",
            "_id,mfg_no,tcd_code,im_date,if_finish",
            "_id,mfg_no,address,data,time_1",
            "_id,mfg_no,mpu_code_crc,wdate",
            "_id,mfg_no,due_date,quarter,no,result,filepath,phototime,remark",
            "_id,mfg_no,pcb_no,gps_long,gps_lat,wdate",
            "_id,mfg_no,height,wdate",
            "_id,mfg_no,iopcd,due_date,no,result,mode,seq,type,ifrule,photo_name,remark,para,wdate",
            "_id,mfg_no,equipmentcode,positioncode,othercode1,othercode2,othercode3,create_date",
            "_id,empl,mfg_no_old,mfg_no,flag,seq,deal_data",
            "_id,employee_no,board_no,flag,read_data",
            "_id,employee_no,mfg_no,load,actualload,updown,speed,electricity,voltage,read_date",
            "_id,employee_no,mfg_no,judgeresult,judge_date",
            "_id,mfg_no,spe_no,file_name,memo,creator,create_date",
            "_id,mfg_no,mpu_time,phone_time,creator",
            "_id,mfg_no,pcb_no,read_pcb_no,flag,read_date,creator",
            "_id,mfg_no,seq,photo_name,create_date",
            "_id,mfg_no,cdate,empl,imei,iccid,state,simstate,rssi",
            "_id,mfg,addr,param,user,read_date",

    };

    /**
     * getData must be a JSON object with "token" and "key" fields, such as the response text from
     * HttpApi.getToken.
     */
    public static void upData(Context context, String getData) throws Exception {
        JSONObject jsonObject = JSON.parseObject(getData);
        String token = jsonObject.getString("token");
        String key = jsonObject.getString("key");
        String keyData = NativeHandler.DecryptServerData(context, key);
        HashMap<String, Object> maps = new HashMap<>();
        String empl = new SharedUser(context).getUser();
        maps.put("user", empl);
        JSONObject jsonData = getUpHelper(context);
        // When no table has pending rows, the method returns without any network call.
        if (jsonData.isEmpty()) return;
        maps.put("mfg_data", jsonData);
        String json = JSON.toJSONString(maps);
        //Encrypt
        String encryptJson = AESModel.encrypt(json, keyData, YTConstants.IV);

        // If encryption yields nothing, both the plain payload and the result are logged under
        // code 2002 and nothing is sent.
        if (encryptJson == null || encryptJson.isEmpty()) {
            LogCollect.collect(context, "2002", "UpApi 1", json);
            LogCollect.collect(context, "2002", "UpApi 1", encryptJson);
            return;
        }

        HashMap<String, Object> maps1 = new HashMap<>();
        maps1.put("data", encryptJson);
        json = com.alibaba.fastjson.JSON.toJSONString(maps1);
        OkHttpModel okHttpModel = OkHttpModel.init();
        String url = HttpSettings.YT_UPLOAD;
        String getData1 = okHttpModel.postSync1(url, json, token);

        if (!HttpModel.isJson(getData1)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData1);
        }

        JSONObject jsonObject1 = JSON.parseObject(getData1);
        // A reply without "code" fails when the Integer is unboxed here.
        int code = jsonObject1.getInteger("code");
        String errorMsg = jsonObject1.getString("message");
        if (code != 0) {
            LogModel.i("YT**UpApi1","message:" + errorMsg);
            // The exception message has the form "<code>,<message>", the reverse of the order
            // HttpApi uses.
            throw new Exception(code + "," + errorMsg);
        }
        String data = jsonObject1.getString("data");
        // The decrypted text is expected to be a JSON array of per-row results for deleteData.
        String getDataTo = AESModel.decrypt(data, keyData, YTConstants.IV);

        deleteData(context, getDataTo);

    }

    private static JSONObject getUpHelper(Context context) {
        JSONObject retObject = new JSONObject();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = MTDBHelper.getDBHelper(context).openLink();
            // y15_icver's column list in sql_names includes sdc_u1 and sdc_u2, so these columns
            // must exist before its SELECT runs.
            String sql2 = "ALTER TABLE y15_icver ADD COLUMN sdc_u1 TEXT";
            String sql3 = "ALTER TABLE y15_icver ADD COLUMN sdc_u2 TEXT";
            // fails when the columns already exist
            try {
                db.execSQL(sql2);
                db.execSQL(sql3);
            } catch (Exception ex) {
            }

            int iCount = pda_tb_names.length;
            for (int i = 0; i < iCount; i++) {
                // Each table has its own try, so a missing table or column only skips that table
                // and the loop goes on.
                try {
                    String tb_name = pda_tb_names[i];
                    String sqlStr = sql_names[i];
                    String whereStr = "";
                    String[] col_names = sqlStr.split(",");
                    int clos = col_names.length;
                    // Some tables send only a subset of rows; for example, "important" sends only
                    // rows whose uploaded is null.
                    switch (tb_name) {
                        case "important":
                            whereStr = " where uploaded is null";
                            break;
                        case "barcode_input":
                            whereStr = " where wdate is not null";
                            break;
                        case "pda_ele_oper_rep":
                            whereStr = " where empl is null or empl=''";
                            break;
                        default:
                            break;
                    }

                    // For "height" this builds "select _id,mfg_no,height,wdate from height".
                    String sql = "select " + sqlStr + " from " + tb_name + whereStr;
                    // The previous table's cursor is closed before the variable is reused; the
                    // last one is closed in finally.
                    if (cursor != null) cursor.close();
                    cursor = db.rawQuery(sql, new String[]{});

                    JSONArray jsonArray = new JSONArray();
                    while (cursor.moveToNext()) {
                        Map<String, Object> map = new HashMap<>();
                        int _id = cursor.getInt(0);
                        map.put("id", _id);
                        // Column 0 was already sent as "id", so the loop starts at 1 and reads
                        // every other column as a string under its own name.
                        for (int n = 1; n < clos; n++) {
                            map.put(col_names[n], cursor.getString(n));
                        }
                        jsonArray.add(map);
                    }
                    // Tables with no rows are left out, so an empty result means nothing is
                    // pending.
                    if (!jsonArray.isEmpty()) {
                        retObject.put(tb_name, jsonArray);
                    }


                } catch (Exception ex) {
                    LogModel.printEx("YT**UpApi1", ex);
                }

            }
        } catch (Exception ex) {
            LogModel.printEx("YT**UpApi1", ex);
        } finally {
            if (cursor != null) cursor.close();
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return retObject;
    }

    private static void deleteData(Context context, String getData) {
        try {
            JSONArray getJson = JSON.parseArray(getData);
            SQLiteDatabase db = MTDBHelper.getDBHelper(context).openLink();
            // All deletions share one transaction, so an exception partway through leaves every
            // row in place.
            db.beginTransaction();
            try {
                for (int n = 0; n < getJson.size(); n++) {
                    JSONObject jsonObject = getJson.getJSONObject(n);
                    //{r:1,id:'',key:''}
                    String result = jsonObject.getString("r");
                    String _id = jsonObject.getString("id");
                    String table_name = jsonObject.getString("key");
                    // A row is deleted only when r is "1" and the key names a table in
                    // pda_tb_names; this also keeps unknown names out of the SQL built by
                    // concatenation. Any other result is logged under code 2001.
                    if ("1".equals(result) && Arrays.asList(pda_tb_names).contains(table_name)) {
                        String sql = "delete from " + table_name + " where _id= ?";

                        db.execSQL(sql, new Object[]{_id});
                    } else {
                        LogCollect.collect(context, "2001", "UpApi 1", table_name + ",result," + result);
                        LogModel.i("YT**UpApi1", table_name + " 结果异常 " + result);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }


}
