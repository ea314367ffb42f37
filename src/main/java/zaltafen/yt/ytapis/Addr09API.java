/*
 * Snapshots a set of configured addresses into the database. The address list from
 * ParamApi.parseBase under tag "09" is grouped into contiguous runs, and each run is read through
 * EntRW. The joined reply is split into two-character pieces, written as a JSON array,
 * AES-encrypted and stored as the up_param row for its mfg and node. The two collectBase overloads
 * differ only in where mfg comes from. Each opens the UpHelper link and closes it in finally, so
 * the close also runs on early return or exception.
 */
package zaltafen.yt.ytapis;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.UpHelper;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.model.AesModel;
import zaltafen.yt.model.Md5Model;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;

public class Addr09API {
    private final static String TAG = "YT**Addr09API";
    private final boolean isSurvey = true;
    private final Context context;

    public Addr09API(Context context) {
        this.context = context;
    }

    //讀取設定的位址連續，短了，放入同一次，過大了，放入下一次
    private List<Bundle> getAddress(JSONArray jArr) {
        // Groups hex address strings into runs of consecutive values, each stored as its first
        // address (as written in the input) and a length of at most 200. ["10","11","12","20"]
        // gives ("10",3) and ("20",1). 201 consecutive addresses give one run of 200 and one run
        // of 1.
        List<Bundle> list = new ArrayList<>();
        // With addr_old at 0 and addr at null, the first element normally opens a run without
        // emitting anything.
        long addr_old = 0, addr_new;
        int len = 1;
        String addr = null;
        for (int i = 0; i < jArr.size(); i++) {
            // Entries are trimmed and then parsed as base 16. A non-hex entry throws
            // NumberFormatException, which propagates out of collectBase.
            addr_new = Long.parseLong(jArr.getString(i).trim(), 16);
            if ((addr_new - 1) == addr_old) {//相鄰
                if (len < 200) {//小於200
                    len++;
                } else {
                    // A run that already holds 200 addresses is emitted, and the current address
                    // starts the next run.
                    Bundle bundle = new Bundle();
                    bundle.putString("address", addr);
                    bundle.putInt("length", len);
                    list.add(bundle);
                    if (isSurvey)
                        LogModel.i(TAG, "1addr:" + addr + "," + len);
                    addr = jArr.getString(i);//復位
                    len = 1;
                }
            } else {//不相鄰
                // The empty check stops the initial null state from becoming a bundle.
                if (!TextUtils.isEmpty(addr)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("address", addr);
                    bundle.putInt("length", len);
                    list.add(bundle);
                    if (isSurvey)
                        LogModel.i(TAG, "2addr:" + addr + "," + len);
                }
                addr = jArr.getString(i);//復位
                len = 1;
            }
            addr_old = addr_new;
        }

        // The last open run is always added. For an empty array it has a null address and length
        // 1, which makes collectBase throw AssertionError.
        Bundle bundle1 = new Bundle();
        bundle1.putString("address", addr);
        bundle1.putInt("length", len);
        list.add(bundle1);
        if (isSurvey)
            LogModel.i(TAG, "3addr:" + addr + "," + len);
        return list;
    }

    /**
     * mfg comes from EntModel.getNumEnt(). It is used as the row key, the prefix of the encryption
     * key and the prefix of the encrypted text.
     */
    @SuppressLint("Range")
    public void collectBase(String node, int tag1) throws Exception {
        String tag = "09";
        SQLiteDatabase sql;
        try {
            sql = UpHelper.getDBHelper(context).openLink();
            String param = ParamApi.parseBase(context, tag);
            // A missing or empty parameter string returns without changing the table, and the
            // finally block still closes the link.
            if (param == null || param.isEmpty()) return;

            String mfg = EntModel.getNumEnt();
            JSONObject parObj = JSON.parseObject(param);
            String ver = parObj.getString("ver");
            JSONArray addrJar = parObj.getJSONArray("addrs");
            StringBuilder sb = new StringBuilder();
            List<Bundle> list = getAddress(addrJar);
            String addr;
            for (int i = 0; i < list.size(); i++) {
                Bundle bundle = list.get(i);
                addr = bundle.getString("address");
                if (addr == null) throw new AssertionError();
                int len = bundle.getInt("length");
                String data = EntRW.read(addr, len);
                sb.append(data);
            }
            String temp = sb.toString();
            // Integer division drops a trailing odd character. "0A1B" becomes ["0A","1B"].
            int l = temp.length() / 2;
            List<String> local = new ArrayList<>();
            for (int i = 0; i < l; i++) {
                local.add(temp.substring(2 * i, 2 * i + 2));
            }
            String ab = JSON.toJSONString(local);

            // ab is hashed unencrypted into md5, while data holds mfg + ab encrypted.
            String enc = AesModel.aesEncrypt(mfg + "AES_KEY_SUFFIX", mfg + ab);//updata
            String del = "delete from up_param where mfg =? and node=?";
            // Deleting before inserting makes each call replace the stored snapshot for this mfg
            // and node instead of adding another row.
            sql.execSQL(del, new String[]{mfg, node});
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("ver", ver);
            cv.put("data", enc);
            cv.put("md5", Md5Model.MD5(ab));
            cv.put("node", node);
            cv.put("tag", tag);
            cv.put("tag1", tag1);
            // tag2 records the collection time from TimeModel, and tag1 is stored as passed.
            cv.put("tag2", TimeModel.getCurrentTime(20));
            sql.insert("up_param", null, cv);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Same steps as the overload above, but mfg is supplied by the caller instead of read through
     * EntModel.
     */
    @SuppressLint("Range")
    public void collectBase(String node, int tag1, String mfg) throws Exception {
        String tag = "09";
        SQLiteDatabase sql;
        try {
            sql = UpHelper.getDBHelper(context).openLink();
            String param = ParamApi.parseBase(context, tag);
            if (param == null || param.isEmpty()) return;
            JSONObject parObj = JSON.parseObject(param);
            String ver = parObj.getString("ver");
            JSONArray addrJar = parObj.getJSONArray("addrs");
            StringBuilder sb = new StringBuilder();
            List<Bundle> list = getAddress(addrJar);
            String addr;
            for (int i = 0; i < list.size(); i++) {
                Bundle bundle = list.get(i);
                addr = bundle.getString("address");
                if (addr == null) throw new AssertionError();
                int len = bundle.getInt("length");
                String data = EntRW.read(addr, len);
                sb.append(data);
            }
            String temp = sb.toString();
            int l = temp.length() / 2;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < l; i++) {
                a.add(temp.substring(2 * i, 2 * i + 2));
            }
            String ab = JSON.toJSONString(a);
            String enc = AesModel.aesEncrypt(mfg + "AES_KEY_SUFFIX", mfg + ab);//updata
            String del = "delete from up_param where mfg =? and node =?";
            sql.execSQL(del, new String[]{mfg, node});
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("ver", ver);
            cv.put("data", enc);
            cv.put("md5", Md5Model.MD5(ab));
            cv.put("node", node);
            cv.put("tag", tag);
            cv.put("tag1", tag1);
            cv.put("tag2", TimeModel.getCurrentTime(20));
            sql.insert("up_param", null, cv);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }
}
