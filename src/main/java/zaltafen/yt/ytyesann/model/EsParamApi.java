/*
 * Reads one parameter block from a controller and stores it, encrypted, as the single upload row
 * for its manufacturing number, node and tag. ParamApi.parseBase supplies a version and an address
 * list for the tag, and each address is read through the reader that matches the tag. The
 * concatenated readings are split into 4-character words, turned into a JSON array, encrypted,
 * hashed and written to up_param inside an open/close pair on the upload database link.
 */
package zaltafen.yt.ytyesann.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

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
import zaltafen.yt.ytapis.ParamApi;

public class EsParamApi {
    public static void collectBase(Context mContext, Bundle bundle) throws Exception {
        String mfg_no = bundle.getString("mfg_no");
        String node = bundle.getString("node");
        String tag = bundle.getString("tag");
        String tag1 = bundle.getString("tag1");
        // The tag picks both the parameter set and the reader, so a null or empty tag is rejected
        // before the database link is opened.
        if(tag == null || tag.isEmpty()){
            throw new Exception("tag 异常: " + tag);
        }
        try {
            // The link is opened inside the try so the finally block closes it on every path,
            // including the early return below and any failed read.
            SQLiteDatabase db = UpHelper.getDBHelper(mContext).openLink();
            String jParam = ParamApi.parseBase(mContext, tag);
            // With no parameter description there is nothing to read, and any existing up_param
            // row is left as it is.
            if(jParam == null || jParam.isEmpty())  return;
            JSONObject jsons = JSON.parseObject(jParam);
            String ver = jsons.getString("ver");
            JSONArray addrs = jsons.getJSONArray("addrs");
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < addrs.size(); i++) {
                String address = addrs.getString(i);
                String rest = "";
                LogModel.i("YT**ParamSyiApi", "address:" + address);
                switch (tag) {
                    case "MPUG":
                        rest = EsModel.readMPUG1(address, 1);
                        break;
                    case "RFG1":
                    case "RFG2":
                        rest = EsRFG.read(address, 1);
                        break;
                    // An unrecognised tag appends an empty string, so its addresses add nothing to
                    // the data.
                    default:
                        break;
                }
                sb.append(rest);
            }

            String data = sb.toString();
            // Any trailing characters that do not fill a whole 4-character word are dropped, e.g.
            // 10 characters give 2 words and the last 2 are lost.
            int len = data.length() / 4;
            List<String> json = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                String substring = data.substring(i * 4, i * 4 + 4);
                json.add(substring);
            }
            String localData = JSON.toJSONString(json);
            LogModel.i("YT**ParamSyiApi", "localData:" + localData);
            // Both the key and the plaintext are built from mfg_no, while the md5 column below is
            // taken over the unencrypted JSON.
            String upData = AesModel.aesEncrypt(mfg_no + "AES_KEY_SUFFIX", mfg_no + localData);
            // Deleting before inserting keeps at most one row per mfg, node and tag, with each
            // collection replacing the last.
            String delSql = "delete from up_param where mfg =? and node=? and tag=?";
            db.execSQL(delSql, new String[]{mfg_no, node, tag});
            ContentValues values = new ContentValues();
            values.put("mfg", mfg_no);
            values.put("ver", ver);
            values.put("data", upData);
            values.put("md5", Md5Model.MD5(localData));
            values.put("node", node);
            values.put("tag", tag);
            values.put("tag1", tag1);
            values.put("tag2", TimeModel.getCurrentTime(20));
            db.insert("up_param", null, values);
        } finally {
            UpHelper.getDBHelper(mContext).closeLink();
        }
    }
}
