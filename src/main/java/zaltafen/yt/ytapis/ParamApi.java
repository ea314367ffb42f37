/*
 * Moves parameter data between local SQLite tables and a remote HTTP service, exchanging JSON
 * built and parsed with fastjson. upload first sends the auth key, then asks the shutdown endpoint
 * whether to send the up_param rows, and always sends the upload_factory rows afterwards. downLoad
 * clears dn_param, stores one server payload per tag, and then passes a second database to three
 * other download routines; parseBase later decrypts a stored payload for a given tag. Each method
 * opens its helper's link and closes it in a finally block, so an exception still releases the
 * connection before it propagates. Local upload rows are deleted only after the server answers
 * with status 0, so rows from a failed send are sent again on the next call.
 */
package zaltafen.yt.ytapis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;
import com.garrilin.mnk.mnk.ParamSyiApi;
import com.garrilin.step.step.ParamSysApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.NativeHandler;

import zaltafen.yt.model.AesModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class ParamApi {

    private static final String TAG = "YT**ParamApi";

    /**
     * Because this constant is true, downLoad always requests five tags rather than three.
     */
    private static final boolean isSurvey = true;

    /**
     * In this class, DEFINE_ADDR is posted to by downloadAddress, UPLOAD_DATA by uploadBase,
     * UPLOAD_FACTORY by uploadFactory, and PARAM_SHUTDOWN is fetched by isShutdown.
     */
    public static final String DEFINE_ADDR = "https://service.vendor.example/arg/index.php/api/addr/define_addr";

    public static final String UPLOAD_DATA = "https://service.vendor.example/arg/index.php/api/addr/upload_data";

    public static final String PARAM_CONTENT = "https://service.vendor.example/arg/index.php/api/addr/content";

    public static final String UPLOAD_FACTORY = "https://service.vendor.example/arg/index.php/api/addr/uploadFactory";

    public static final String PARAM_SHUTDOWN = "https://service.vendor.example/arg/index.php/api/addr/shutdown";

    public static final String PARAM_DEFINE_MNK = "https://service.vendor.example/arg/index.php/api/addr/defineMnk";

    public static final String PARAM_DEFINE_STEP = "https://service.vendor.example/arg/index.php/api/addr/defineStep";

    /**
     * Runs under the class lock, as downLoad does, so the two cannot overlap each other; the
     * public helpers it calls have no lock of their own. If the auth-key step throws, closeLink
     * still runs, the exception propagates, and neither data upload is attempted.
     */
    public synchronized static void upload(Context context) throws Exception {

        try{

            SQLiteDatabase db = YTDBHelper.getDBHelper(context).openLink();

            AuthAPI.uploadAuthKey(context,db);

        }finally {

            YTDBHelper.getDBHelper(context).closeLink();

        }

        // isShutdown returns true only when the server reports status 0; an empty or non-JSON
        // reply yields false and skips uploadBase, while uploadFactory still runs.
        if(isShutdown()) {
            uploadBase(context);
        }

        uploadFactory(context);
    }

    /**
     * Holds the class lock for the whole download, so no upload can run between clearing dn_param
     * and refilling it.
     */
    public synchronized static void downLoad(Context context) throws Exception {

        try {

            SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();

            // dn_param is emptied before any request, so after this call it holds only this run's
            // payloads; a tag whose request fails is left with no row, and parseBase then returns
            // "" for it.
            String sql = "delete from dn_param";

            db.execSQL(sql,new String[]{});

            SharedUser sharedUser = new SharedUser(context);

            String user = sharedUser.getUser();

            List<String> tags = new ArrayList<>();

            tags.add("Y15");

            tags.add("09");

            tags.add("MPUG");

            if(isSurvey){

                tags.add("RFG1");

                tags.add("RFG2");
            }

            for (int i = 0; i < tags.size(); i++) {

                String tag = tags.get(i);

                // An exception thrown for one tag leaves the loop, so later tags and Addr15API are
                // skipped, while the finally block still closes the link.
                downloadAddress(db, user, tag);
            }

            Addr15API.downloadContent(db);

        }finally {

            DnHelper.getDBHelper(context).closeLink();
        }

        // This second phase uses the YTDBHelper database rather than DnHelper, and it is reached
        // only when the first phase finished without throwing.
        try{

            SQLiteDatabase db = YTDBHelper.getDBHelper(context).openLink();

            ParamSysApi paramSysApi = new ParamSysApi(context);

            paramSysApi.downloadAddress(db);

            ParamSyiApi paramSyiApi = new ParamSyiApi(context);

            paramSyiApi.downloadAddress(db);

        }finally {

            YTDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Posts {"empl": user, "tag": tag} and, on status 0, inserts the response's data field as
     * received into dn_param with its tag; parseBase decrypts it when it is read.
     */
    private static void downloadAddress(SQLiteDatabase db, String user, String tag) throws Exception {

        Map<String,String> paramsHashMap = new HashMap<>();

        paramsHashMap.put("empl", user);

        paramsHashMap.put("tag", tag);

        String params = JSON.toJSONString(paramsHashMap);

        String response = OkHttpModel.init().postSync(DEFINE_ADDR,params);

        // An empty or non-JSON reply stores nothing and raises no error, so the tag simply has no
        // row.
        if(TextUtils.isEmpty(response) || !YTModel.isJson(response)) {

            return;
        }

        JSONObject jsonObject = JSON.parseObject(response);

        int status = jsonObject.getInteger("status");

        String message = jsonObject.getString("message");

        if (status == 0) {

            String data = jsonObject.getString("data");

            ContentValues contentValues = new ContentValues();

            contentValues.put("data", data);

            contentValues.put("tag", tag);

            db.insert("dn_param", null, contentValues);

        } else {

            LogModel.i(TAG,"message:" + message);
        }
    }

    /**
     * Sends every up_param row in one POST shaped {"data":[...]}. For each row, the data column is
     * decrypted with a key built from mfg, the leading mfg text is removed, and the remainder is
     * parsed as a JSON array. Rows that fail to decrypt are deleted at once; the rows that are
     * sent are deleted only after the server accepts the batch.
     */
    public static void uploadBase(Context context) throws Exception {

        LogModel.i(TAG,"uploadBase");

        Cursor cursor = null;

        SQLiteDatabase db = UpHelper.getDBHelper(context).openLink();

        try {

            String sql = "select * from up_param";

            cursor = db.rawQuery(sql, new String[]{});

            LogCollect.collectLog(MyApplication.getContext(),"0030","up","count," + cursor.getCount());

            // An empty table returns before any network call; the finally block still closes the
            // cursor and the link.
            if(cursor.getCount() == 0) {

                return;
            }

            List<Bundle> bundleList = new ArrayList<>();

            SharedUser sharedUser = new SharedUser(context);

            String user = sharedUser.getUser();

            int mfgIndex = cursor.getColumnIndex("mfg");

            int versionIndex = cursor.getColumnIndex("ver");

            int dataIndex = cursor.getColumnIndex("data");

            int nodeIndex = cursor.getColumnIndex("node");

            int tagIndex = cursor.getColumnIndex("tag");

            int md5Index = cursor.getColumnIndex("md5");

            int tag1Index= cursor.getColumnIndex("tag1");

            int tag2Index = cursor.getColumnIndex("tag2");

            Map<String, Object> upHashMap = new HashMap<>();

            List<Object> dataList = new ArrayList<>();

            while (cursor.moveToNext()) {

                Map<String,Object> objectMap = new HashMap<>();

                Bundle bundle = new Bundle();

                objectMap.put("empl", user);

                String version = cursor.getString(versionIndex);

                objectMap.put("ver", version);

                String md5 = cursor.getString(md5Index);

                objectMap.put("md5", md5);

                String mfg = cursor.getString(mfgIndex);

                String tag = cursor.getString(tagIndex);

                String node = cursor.getString(nodeIndex);

                objectMap.put("mfg", mfg);

                objectMap.put("tag", tag);

                // The value sent as read_date is taken from the tag2 column.
                String read_date= cursor.getString(tag2Index);

                objectMap.put("read_date", read_date);

                LogModel.i(TAG,"read_date," + read_date);

                objectMap.put("node", node);

                LogModel.i(TAG,mfg + "," + tag + "," + node);

                // The bundle keeps the row's mfg, tag and node so the row can be deleted by those
                // keys once the server replies.
                bundle.putString("mfg", mfg);

                bundle.putString("tag", tag);

                bundle.putString("node", node);

                bundleList.add(bundle);

                String content = cursor.getString(dataIndex);

                String data = null;

                try {

                    // If decryption throws, data stays null, and the else branch below deletes the
                    // row.
                    data = AesModel.aesDecrypt(mfg+"AES_KEY_SUFFIX",content);

                }catch (Exception e){

                    LogCollect.collectLog(MyApplication.getContext(),"1002", "param_up","parse error," + LogModel.getError(e)+","+e);
                }

                // the decrypted payload starts with the mfg id, followed by the JSON array
                if(data != null && data.contains(mfg)) {

                    // For example, with mfg "M01" and a decrypted value "M01[{...}]", cutting off
                    // mfg.length() = 3 characters leaves "[{...}]" for parseArray.
                    data = data.substring(mfg.length());

                    JSONArray jsonArray = JSON.parseArray(data);

                    objectMap.put("data", jsonArray);

                    dataList.add(objectMap);

                }else {

                    LogCollect.collectLog(MyApplication.getContext(),"0030", mfg,node+",parse error,"+data);

                    String sql1 = "delete from up_param where mfg=? and node=?";

                    // A row that cannot be read is dropped locally by mfg and node, so it is not
                    // retried; its bundle stays in the list, and the later delete for it matches
                    // nothing.
                    db.execSQL(sql1, new String[]{mfg, node});
                }
            }

            // Round-tripping through a JSON string turns the list of maps into a fastjson
            // JSONArray for the request body.
            JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(dataList));

            upHashMap.put("data", jsonArray);

            String upParams = JSON.toJSONString(upHashMap);

            // Every backslash character is removed from the serialized body before it is posted.
            upParams = upParams.replace("\\", "");

            String upResponse = OkHttpModel.init().postSync1(UPLOAD_DATA, upParams);

            LogModel.i(TAG,"param_up get," + upResponse);

            // When the reply is unusable, nothing is deleted, so the same rows are sent again on
            // the next upload.
            if (TextUtils.isEmpty(upResponse) || !YTModel.isJson(upResponse)) {

                LogCollect.collectLog(MyApplication.getContext(),"1002", "param_up","get," + upResponse);

                return;
            }

            JSONObject jsonObject = JSON.parseObject(upResponse);

            int status = jsonObject.getInteger("status");

            String message = jsonObject.getString("message");

            // Only status 0 clears the batch. Each row is deleted by mfg, node and tag; any other
            // status keeps every row for a later retry.
            if (status == 0) {

                for (int i = 0; i < bundleList.size(); i++) {

                    String mfg = bundleList.get(i).getString("mfg");

                    String node = bundleList.get(i).getString("node");

                    String tag = bundleList.get(i).getString("tag");

                    LogCollect.collectLog(MyApplication.getContext(),"0030", mfg,tag+","+node+","+status+","+message);

                    String sql1;

                    sql1 = "delete from up_param where mfg=? and node=? and tag=?";

                    db.execSQL(sql1, new String[]{mfg, node, tag});
                }
            }
        }finally {

            if(cursor!=null) {
                cursor.close();
            }

            UpHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Reads the first dn_param row for tag1 and passes its data to the native decryptor. It
     * returns "" when no row exists. The decryptor's error codes E1, E2, E3 and E96 to E99 are
     * turned into exceptions; any other result is returned as the decrypted text.
     */
    public static String parseBase(Context context, String tag1) throws Exception {

        SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();

        Cursor cursor = null;

        try {

            String sql = "select * from dn_param where tag=?";

            cursor = db.rawQuery(sql, new String[]{tag1});

            if (cursor.getCount() == 0) {

                return "";
            }

            int dataIndex = cursor.getColumnIndex("data");

            String content = null;

            if (cursor.moveToFirst()) {

                content = cursor.getString(dataIndex);
            }

            // The cursor is closed as soon as its value has been read; the close in finally then
            // finds the cursor already closed.
            cursor.close();

            String data = NativeHandler.DecryptServerData(context, content);

            // For example, a result of "E2" throws instead of being returned, while a JSON string
            // passes through the switch and is returned unchanged.
            switch (data) {
                case "E1":
                    throw new Exception("调用方验证失败");
                case "E2":
                    throw new Exception("待解密数据头异常");
                case "E3":
                    throw new Exception("加密版本号异常");
                case "E99":
                    throw new Exception("AESkey 异常");
                case "E98":
                    throw new Exception("AES实例化失败");
                case "E97":
                    throw new Exception("AES实例初始化失败");
                case "E96":
                    throw new Exception("AES解密失败");
            }

            return data;

        } finally {

            if(cursor!=null) {
                cursor.close();
            }

            DnHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Returns true only for status 0. Status 5, any other status, and an empty or non-JSON reply
     * all return false. upload uses the result to decide whether uploadBase runs.
     */
    public static boolean isShutdown() throws Exception {

        boolean isShutdown = false;

        String content = OkHttpModel.init().getSync(PARAM_SHUTDOWN);

        LogCollect.collectLog(MyApplication.getContext(),"0030", "up","shutdown");

        if (TextUtils.isEmpty(content) || !YTModel.isJson(content)) {

            return isShutdown;
        }

        JSONObject jsonObject = JSON.parseObject(content);

        int status = jsonObject.getInteger("status");

        LogCollect.collectLog(MyApplication.getContext(),"0030", "up","shutdown," + status);

        if (status == 0) {

            isShutdown = true;

        } else if (status == 5) {

            isShutdown = false;
        }

        return isShutdown;
    }

    /**
     * Sends every upload_factory row in one POST. Each row's data column is parsed from
     * comma-separated key-value text into a key-sorted map, and each row's optional read_date is
     * included when present. Rows are deleted by their stored mfg, node and factory only when the
     * server returns status 0.
     */
    public static void uploadFactory(Context context) throws Exception {

        LogModel.i(TAG,"uploadFactory");

        SQLiteDatabase db = UpHelper.getDBHelper(context).openLink();

        Cursor cursor = null;

        try {

            String sql = "select * from upload_factory";

            cursor = db.rawQuery(sql, new String[]{});
            {
                LogCollect.collectLog(MyApplication.getContext(),"0031", "factory","count," + cursor.getCount());
            }

            if(cursor.getCount() == 0) {

                return;
            }

            List<Bundle> bundleList = new ArrayList<>();

            SharedUser sharedUser = new SharedUser(context);

            String user = sharedUser.getUser();

            int mfgIndex = cursor.getColumnIndex("mfg");

            int versionIndex = cursor.getColumnIndex("ver");

            int factoryIndex = cursor.getColumnIndex("factory");

            int nodeIndex = cursor.getColumnIndex("node");

            int dataIndex = cursor.getColumnIndex("data");

            // getColumnIndexOrThrow throws IllegalArgumentException when the table has no
            // read_date column; the index then stays -1, and read_date is left out of every row's
            // JSON.
            int readDateIndex = -1;

            try {

                readDateIndex = cursor.getColumnIndexOrThrow("read_date");

            }catch (IllegalArgumentException e) {

                LogModel.printEx(TAG,e);
            }

            Map<String, Object> upHashMap = new HashMap<>();

            List<Object> dataList = new ArrayList<>();

            while (cursor.moveToNext()) {

                Map<String,Object> objectMap = new HashMap<>();

                Bundle bundle = new Bundle();

                String storedMfg = cursor.getString(mfgIndex);

                // The trimmed value is what gets sent, while storedMfg, untrimmed, is kept for the
                // delete so the WHERE clause matches the stored text exactly.
                String mfg = storedMfg.trim();

                String node = cursor.getString(nodeIndex);

                String factory = cursor.getString(factoryIndex);

                String read_date = null;

                if(readDateIndex != -1) {

                    read_date = cursor.getString(readDateIndex);
                }

                objectMap.put("ver", cursor.getString(versionIndex));

                objectMap.put("factory", factory);

                objectMap.put("node", node);

                // An 8-character id is cut to its first 7, e.g. "12345678" becomes "1234567". The
                // cut value is sent, and the stored id is used as the delete key below.
                if(mfg.length() == 8) {

                    mfg = mfg.substring(0,7);
                }

                objectMap.put("mfg", mfg);

                objectMap.put("empl", user);

                if(read_date != null) {

                    objectMap.put("read_date", read_date);
                }

                bundle.putString("mfg", storedMfg);

                bundle.putString("factory", factory);

                bundle.putString("node", node);

                bundleList.add(bundle);

                String content = cursor.getString(dataIndex);

                // entries are "key-value" pairs separated by commas
                String[] mArray = content.split(",");

                Map<String, String> mHashMap = new HashMap<>();

                // Each piece is split at its first '-'. Tracing "b-2,a-1,,c,d-1-2": "" is skipped;
                // "c" has no '-', so substring(0, -1) throws and is logged and dropped; "d-1-2"
                // becomes key "d" with value "1-2". The resulting map is {b=2, a=1, d=1-2}.
                for (String aMArray : mArray) {

                    if(aMArray.isEmpty()) {

                        continue;
                    }

                    int cursorPos = aMArray.indexOf("-");

                    try {

                        String keyString = aMArray.substring(0, cursorPos);

                        String valueString = aMArray.substring(cursorPos + 1);

                        try {

                            // When a key appears twice in one row, the later value replaces the
                            // earlier one.
                            mHashMap.put(keyString, valueString);

                        } catch (Exception e) {

                            LogModel.printEx(TAG,e);
                        }

                    } catch (Exception e) {

                        LogModel.printEx(TAG,e);
                    }
                }

                // Sorting fixes the order of the keys in the serialized JSON, for example {b=2,
                // a=1} is sent as {"a":"1","b":"2"}.
                Map<String, String> sortMap = sortHashMap(mHashMap);

                objectMap.put("data", sortMap);

                dataList.add(objectMap);
            }

            JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(dataList));

            upHashMap.put("data", jsonArray);

            String upParams = JSON.toJSONString(upHashMap);

            // As in uploadBase, every backslash character is removed from the body before sending.
            upParams = upParams.replace("\\", "");

            String upResponse = OkHttpModel.init().postSync(UPLOAD_FACTORY,upParams);

            // An empty or non-JSON reply returns without deleting, so all rows stay queued.
            if(TextUtils.isEmpty(upResponse) || !YTModel.isJson(upResponse)) {

                return;
            }

            JSONObject jsonObject = JSON.parseObject(upResponse);

            int status = jsonObject.getInteger("status");

            String message = jsonObject.getString("message");

            {
                LogModel.i(TAG,status + "," + message);
            }

            // On success each sent row is deleted by its stored mfg, node and factory; any other
            // status leaves the table untouched.
            if (status == 0) {

                for (int i = 0; i < bundleList.size(); i++) {

                    String mfg = bundleList.get(i).getString("mfg");

                    String factory = bundleList.get(i).getString("factory");

                    String node = bundleList.get(i).getString("node");

                    LogCollect.collectLog(MyApplication.getContext(),"0031", mfg,factory+","+status+","+message);

                    String sql1;

                    sql1 = "delete from upload_factory where mfg=? and node=? and factory=?";

                    db.execSQL(sql1, new String[]{mfg, node, factory});
                }
            }

        }finally {

            if(cursor!=null) {

                cursor.close();
            }

            UpHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Copies the map into a LinkedHashMap in natural String order, which keeps that order when it
     * is iterated or serialized. The sort is case-sensitive, so {"b":"2","a":"1","A":"9"} becomes
     * A, a, b. An empty map returns an empty map.
     */
    public static Map<String, String> sortHashMap(Map<String, String> map) {

        Map<String, String> sortMap = new LinkedHashMap<>();

        List<String> keyList = new ArrayList<>(map.keySet());

        Collections.sort(keyList);

        for (String key : keyList) {

            String value = map.get(key);

            sortMap.put(key, value);
        }

        return sortMap;
    }


}
