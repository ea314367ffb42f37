/*
 * Downloads a data string from a remote endpoint into the dn_param table under the type SYS, then
 * reads that row back and decrypts it through NativeHandler. downloadAddress writes through a
 * database handle its caller supplies and neither opens nor closes it. getBase opens and releases
 * its own link through YTDBHelper.
 */
package com.garrilin.step.step;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import util.NativeHandler;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.zaltafen.YTModel;

public class ParamSysApi {
    private static final String TAG="YT**ParamSysApi";
    private final Context context;
    private final boolean isSurvey=false;
    /**
     * Row key in dn_param, shared by the delete, insert and select below.
     */
    private final String type="SYS";
    public ParamSysApi(Context context){
        this.context=context;
    }

    public void downloadAddress(final SQLiteDatabase db) throws Exception {
        String url="https://service.vendor-portal.example/arg/index.php/api/addr/defineStep";
        String responseData= OkHttpModel.init().postSync(url, "");
        // Empty or non-JSON responses are skipped silently and leave the stored row unchanged.
        if(!TextUtils.isEmpty(responseData) && YTModel.isJson(responseData)) {
            JSONObject jsonObject = JSON.parseObject(responseData);
            // Only status 0 touches the table; any other status keeps the old row and just logs
            // the server's message.
            if (jsonObject.getInteger("status") == 0) {
                String data = jsonObject.getString("data");
                // Deleting first means each successful download replaces the SYS row rather than
                // adding another.
                String del = "delete from dn_param where type=? ";
                db.execSQL(del, new String[]{type});

                ContentValues cv = new ContentValues();
                cv.put("type", type);
                cv.put("data", data);
                db.insert("dn_param", null, cv);
            } else {
                LogModel.i(TAG, "message:" + jsonObject.getString("message"));
            }
        }

    }

    /**
     * Returns an empty string when no SYS row exists, otherwise the decrypted text. getColumnIndex
     * can return -1, which is the lint warning this annotation silences.
     */
    @SuppressLint("Range")
    public String getBase() throws Exception {
        String data=null;
        Cursor dData=null;
        SQLiteDatabase sql= YTDBHelper.getDBHelper(context).openLink();
        try{
            String sel="select * from dn_param where type=?";
            dData=sql.rawQuery(sel,new String[]{type});
            if(dData.getCount()!=0){
                if(dData.moveToFirst())
                    data= dData.getString(dData.getColumnIndex("data"));
            }else{
                return "";
            }
        }finally {
            if(dData!=null){
                dData.close();
            }
            // Runs even on the early return or when the query fails, keeping YTDBHelper's open and
            // close calls paired.
            YTDBHelper.getDBHelper(context).closeLink();
        }

        String r= NativeHandler.DecryptServerData(context,data);
        // The native call reports errors as these code strings instead of throwing, so each known
        // code becomes an exception, and any other value is returned as the result.
        switch (r){
            case "E1":throw new Exception("调用方验证失败");
            case "E2":throw new Exception("待解密数据头异常");
            case "E3":throw new Exception("加密版本号异常");
            case "E99":throw new Exception("AESkey 异常");
            case "E98":throw new Exception("AES实例化失败");
            case "E97":throw new Exception("AES实例初始化失败");
            case "E96":throw new Exception("AES解密失败");
            default:break;
        }

        return r;
    }
}
