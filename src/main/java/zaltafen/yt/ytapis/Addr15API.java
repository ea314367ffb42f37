/*
 * Reads configured address ranges from a device through Y15RW and stores them, encrypted, as the
 * up_param row for an mfg and node under tag "Y15". The grouping and packing match the tag "09"
 * path. The static downloadContent is separate: it fetches content records for the current user
 * and replaces the remedy_content table with them. Both collectBase overloads prepare Y15RW with
 * initContent and then delegate to savetBase. The overload without mfg also reads mfg from
 * Y15Model, pausing 50 ms around that read.
 */
package zaltafen.yt.ytapis;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.model.AesModel;
import zaltafen.yt.model.Md5Model;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class Addr15API {
    private final static String TAG = "YT**Addr15API";
    private final boolean isSurvey = true;
    private final Context context;

    public Addr15API(Context context) {
        this.context = context;
    }

    /**
     * The caller supplies an already open database, which this method neither opens nor closes. db
     * and sql are the same handle.
     */
    public static void downloadContent(SQLiteDatabase sql) throws Exception {
        String url;
        String result;
        String message;
        int status;
        Map<String, String> map;
        JSONArray dataj;
        SQLiteDatabase db = sql;
        String strAPI = "delete from remedy_content";
        url = "https://service.vendor.example/arg/index.php/api/addr/content";
        map = new HashMap<>();
        SharedUser sp = new SharedUser();
        map.put("empl", sp.getUser());
        String json = JSON.toJSONString(map);
        // The request body is a JSON object holding the SharedUser user under "empl". An empty or
        // non-JSON reply returns without touching the table.
        result = OkHttpModel.init().postSync1(url, json);
        if (TextUtils.isEmpty(result) || !YTModel.isJson(result)) return;
        JSONObject apiJson = JSON.parseObject(result);
        status = apiJson.getInteger("status");
        message = apiJson.getString("message");
        // Only status 0 replaces the table. Any other status just logs the server's message.
        if (status == 0) {
            dataj = apiJson.getJSONArray("data");
            sql.beginTransaction(); //手动设置开始事务
            // The delete and the inserts commit together. Any exception skips
            // setTransactionSuccessful and rolls them all back, keeping the old rows.
            try {
                sql.execSQL(strAPI, new String[]{});
                // 批量处理操作
                for (int i = 0; i < dataj.size(); i++) {
                    JSONObject obj = dataj.getJSONObject(i);
                    String mfg = obj.getString("mfg");
                    String mpuversion = obj.getString("mpuversion");
                    JSONArray contents = obj.getJSONArray("contents");
                    for (int j = 0; j < contents.size(); j++) {
                        ContentValues cv = new ContentValues();
                        String items = contents.getString(j);
                        // Null or empty items are skipped. A non-empty item shorter than 26
                        // characters makes substring throw, which rolls back the whole
                        // transaction.
                        if (items == null || items.isEmpty()) continue;
                        cv.put("mfg", mfg);
                        // seq holds characters 22 through 25 of the item.
                        cv.put("seq", items.substring(22, 26));
                        cv.put("content", items);
                        cv.put("mpu_version", mpuversion);
                        db.insert("remedy_content", null, cv);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction(); //处理完成
            }
        } else {
            LogModel.i(TAG, "message:" + (message));
        }
    }

    //讀取設定的位址連續，短了，放入同一次，過大了，放入下一次
    private List<Bundle> getAddress(JSONArray jArr) {
        // Same grouping as Addr09API.getAddress, with runs capped at 200. Entries are not trimmed
        // here, so surrounding spaces make Long.parseLong throw.
        boolean isLog = true;
        List<Bundle> list = new ArrayList<>();
        long addr_old = 0, addr_new;
        int len = 1;
        String addr = null;
        for (int i = 0; i < jArr.size(); i++) {
            addr_new = Long.parseLong(jArr.getString(i), 16);
            if ((addr_new - 1) == addr_old) {//相鄰
                if (len < 200) {//小於200
                    len++;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("address", addr);
                    bundle.putInt("length", len);
                    list.add(bundle);
                    if (isLog) LogModel.i(TAG, "1addr:" + addr + "," + len);
                    addr = jArr.getString(i);//復位
                    len = 1;
                }
            } else {//不相鄰
                if (!TextUtils.isEmpty(addr)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("address", addr);
                    bundle.putInt("length", len);
                    list.add(bundle);
                    if (isLog) LogModel.i(TAG, "2addr:" + addr + "," + len);
                }
                addr = jArr.getString(i);//復位
                len = 1;
            }
            addr_old = addr_new;
        }

        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        bundle.putInt("length", len);
        list.add(bundle);
        if (isLog) LogModel.i(TAG, "3addr:" + addr + "," + len);
        return list;
    }

    /**
     * Reads every run from the device, packs and encrypts the result as Addr09API does, and
     * replaces the up_param row for mfg1 and node. The link is closed in finally on every exit
     * path.
     */
    public void savetBase(String node, int tag1, String mfg1) throws Exception {
        SQLiteDatabase sql;
        try {
            sql = UpHelper.getDBHelper(context).openLink();
            String param = ParamApi.parseBase(context, "Y15");
            if (param == null || param.isEmpty()) return;
            JSONObject parObj = JSON.parseObject(param);
            String ver = parObj.getString("ver");
            JSONArray addrJar = parObj.getJSONArray("addrs");
            StringBuilder sb = new StringBuilder();
            List<Bundle> list = getAddress(addrJar);
            String addr;
            String data;
            long address;
            // len0 holds the size of the previous read request, starting at 0 so the first run is
            // read at its own length.
            for (int i = 0, len0 = 0; i < list.size(); i++) {
                Bundle bundle = list.get(i);
                addr = bundle.getString("address");
                if (addr == null) throw new AssertionError();
                address = Long.valueOf(addr, 16);
                int len = bundle.getInt("length");
                LogModel.i(TAG, addr + "," + len);
                // When a run's length equals the previous request size, one extra unit is
                // requested and then cut off by the substring. Three runs of 200 request 200, 201
                // and 200: after the 201 read, len0 is 201 and the third run no longer matches.
                if (len0 == len) {
                    // The reply's first six characters are skipped and two characters per unit of
                    // the run are kept. A shorter reply throws StringIndexOutOfBoundsException.
                    data = Y15RW.readAddr(address, len + 1).substring(6, 6 + len * 2);
                    len0 = len + 1;
                } else {
                    data = Y15RW.readAddr(address, len).substring(6, 6 + len * 2);
                    len0 = len;
                }
                addr = String.format("%08X", address);
                // Consecutive reads are spaced by 100 ms unless the application reports chip type
                // 32.
                if (32 != MyApplication.getInstance().getChipType()) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
                sb.append(data);
            }
            String temp = sb.toString();
            int l = temp.length() / 2;
            List<String> local = new ArrayList<>();
            for (int i = 0; i < l; i++) {
                local.add(temp.substring(2 * i, 2 * i + 2));
            }
            String ab = JSON.toJSONString(local);

            String enc = AesModel.aesEncrypt(mfg1 + "AES_KEY_SUFFIX", mfg1 + ab);//updata
            String del = "delete from up_param where mfg =? and node=?";
            // As in Addr09API, the delete and insert make this call replace the snapshot for mfg1
            // and node.
            sql.execSQL(del, new String[]{mfg1, node});
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg1);
            cv.put("ver", ver);
            cv.put("data", enc);
            cv.put("md5", Md5Model.MD5(ab));
            cv.put("node", node);
            cv.put("tag", "Y15");
            cv.put("tag1", tag1);
            cv.put("tag2", TimeModel.getCurrentTime(20));
            sql.insert("up_param", null, cv);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }

    public void collectBase(String node, int tag1) throws Exception {
        // initContent(true) runs before mfg is read from Y15Model, with 50 ms pauses between the
        // device calls and before savetBase.
        Y15RW.initContent(true);
        TimeUnit.MILLISECONDS.sleep(50);
        String mfg = Y15Model.getNumY15();
        TimeUnit.MILLISECONDS.sleep(50);
        savetBase(node, tag1, mfg);
    }

    public void collectBase(String node, int tag1, String mfg) throws Exception {
        // When the caller supplies mfg, initContent gets false and savetBase follows with no
        // pause.
        Y15RW.initContent(false);
        savetBase(node, tag1, mfg);
    }
}
