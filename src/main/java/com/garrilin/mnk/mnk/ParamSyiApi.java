/*
 * Downloads one address payload from a server into the dn_param table and later reads it back in
 * decrypted form. downloadAddress replaces the row whose type is SYI with the raw data field of a
 * successful response, and getBase reads that row through YTDBHelper and passes it to
 * NativeHandler for decryption. The shared type value links the two methods.
 */
package com.garrilin.mnk.mnk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import util.NativeHandler;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.zaltafen.YTModel;

public class ParamSyiApi {

    private final Context context;
    private  final boolean isSurvey = true;
    /**
     * The key for the single dn_param row that this class writes and reads.
     */
    private final String  type = "SYI";

    public ParamSyiApi(Context context) {
        this.context = context;
    }

    /**
     * The caller supplies and manages the database link; nothing is closed here.
     */
    public void downloadAddress(SQLiteDatabase sql1) throws Exception {
        final String url = "https://service.example/arg/index.php/api/addr/defineMnk";
        String get = OkHttpModel.init().postSync(url, "");
        // An empty or non-JSON response is ignored without logging or throwing, and the stored row
        // stays as it was.
        if (!TextUtils.isEmpty(get) && YTModel.isJson(get)) {
            JSONObject jsonObject = JSON.parseObject(get);
            int status = jsonObject.getInteger("status");
            String message = jsonObject.getString("message");
            LogCollect.collectLog(context, "0033", "syi", "down," + status + "," + message);
            if (status == 0) {
                String data = jsonObject.getString("data");
                // Deleting before inserting keeps at most one SYI row, and the old row is removed
                // only after a status of 0.
                String s = "delete from dn_param where type=? ";
                sql1.execSQL(s, new String[]{type});
                ContentValues cv = new ContentValues();
                cv.put("type", type);
                cv.put("data", data);
                sql1.insert("dn_param", null, cv);
            } else {
                LogModel.i("YT**ParamSyiApi", "message:" + message);
            }
        }
    }

    /**
     * Returns an empty string when no row is stored; otherwise it returns the decrypted text, or
     * throws if the decrypter returns one of the listed error codes.
     */
    public String getBase() throws Exception {
        Cursor cursor = null;
        String data;
        SQLiteDatabase sql = YTDBHelper.getDBHelper(context).openLink();
        try {
            String select = "select * from dn_param where type=?";
            cursor = sql.rawQuery(select, new String[]{type});
            // The finally block still runs on this early return, so the cursor and link are
            // closed.
            if (cursor.getCount() == 0) {
                return "";
            } else {
                data =null;
                if (cursor.moveToFirst()) {
                    data = cursor.getString(cursor.getColumnIndex("data"));
                }
            }
        } finally {
            if(cursor!=null){
            cursor.close();}
            // The link is closed before decryption, so NativeHandler gets only the string that was
            // read.
            YTDBHelper.getDBHelper(context).closeLink();
        }
        String json = NativeHandler.DecryptServerData(context, data);
        // Codes E1 to E3 and E96 to E99 become exceptions with descriptive messages; any other
        // result is returned as the decrypted JSON.
        switch (json) {
            case "E1": throw new Exception("调用方验证失败");
            case "E2": throw new Exception("待解密数据头异常");
            case "E3": throw new Exception("加密版本号异常");
            case "E99": throw new Exception( "AESkey 异常");
            case "E98": throw new Exception("AES实例化失败");
            case "E97": throw new Exception("AES实例初始化失败");
            case "E96": throw new Exception("AES解密失败");
        }

        return json;
    }



}
