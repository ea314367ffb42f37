/*
 * Tracks a two-visit waiting rule for maintenance plans and the device run counters behind it. It
 * uses local SQLite tables (mfg_data, plan_time), the plan table in a second database, device
 * reads per controller type and a server-time request. checkCount is the core: the first call
 * snapshots the run counters through saveRun, stores photo, device and server times in a single
 * plan_time row and returns 1. A later call for the same mfg returns 1 until the elapsed minutes
 * reach waitTime, then 2, or returns 3 if another mfg is pending. saveBase later compares a fresh
 * counter reading with that snapshot, and the static waitTime is shared by every call.
 */
package zaltafen.yt.ytoffline.read;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.model.https.HttpSettings;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.syi.model.SyiModel;
import com.garrilin.syi.model.SyiRw;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr09API;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytyesann.YTESRW;
import zaltafen.yt.ytyesann.model.EsParamApi;

public class ReadModel {
    private static final String TAG = "YT**DTModel";
    /**
     * Minutes that must pass between the two visits in checkCount. It starts at 30 and is replaced
     * by the plan's operation_time whenever checkCount finds a matching plan row; being static, it
     * keeps the last loaded value for later calls, including calls whose plan has no matching row.
     */
    private static long waitTime=30;
    /**
     * 没有记录或距上次读取已满一天时返回 true，没有记录时新增一条
     */
    public static boolean checkFirst(Context mContext, String mfg) {
        // Returns true either when no mfg_data row exists (one is inserted with the current time)
        // or when the stored read_time is at least a day old. An existing row is never updated
        // here, so the day restarts only when saveRun rewrites it. Example: stored 1000000000, now
        // 1086400000 gives t = 86400000, so true.
        boolean checkState = false;
        Cursor cr = null;
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(mContext).openLink();
            String sql = "select * from mfg_data where mfg=?";
            cr = db.rawQuery(sql, new String[]{mfg});
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    int idx_read = cr.getColumnIndex("read_time");
                    String stime = cr.getString(idx_read);
                    long lt = System.currentTimeMillis();
                    // read_time holds epoch milliseconds, as written by System.currentTimeMillis
                    // here and in saveRun.
                    long t = lt - Long.parseLong(stime);
                    LogModel.i(TAG, "time," + t);
                    if (t >= 86400000L) {//一天
                        checkState = true;
                        LogModel.i(TAG, "003");
                    }
                }
            } else {
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("read_time", System.currentTimeMillis());
                db.insert("mfg_data", null, cv);
                checkState = true;
                LogModel.i(TAG, "002");
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            LocalHelper.getDBHelper(mContext).closeLink();
        }
        return checkState;
    }

    /**
     * 上传日志信息和获取服务器时间
     */
    public static String getServiceTime(Context context) throws Exception {
        // Posts {"empl": user} as JSON to the server-time endpoint and returns the reply's "data"
        // field, the server time that checkCount parses as yyyy-MM-dd HH:mm:ss. userInfo is only
        // logged here, and network or JSON errors propagate to the caller.
        Map<String, String> mapper = new HashMap<>();
        mapper.put("empl", new SharedUser(context).getUser());
        String data = JSON.toJSONString(mapper);
        LogModel.i(TAG, "data," + data);
        String getData = OkHttpModel.init().postSync(HttpSettings.SERVER_TIME, data);
        JSONObject object = JSON.parseObject(getData);
        String code = object.getString("code");
        String service_time = object.getString("data");
        if (object.containsKey("userInfo")) {
            JSONObject object1 = object.getJSONObject("userInfo");
            String pwdFlag = object1.getString("pwdFlag");
            object1.getString("password");
            String imei = object1.getString("imei");
            object1.getString("imei2");
            String version = object1.getString("version");
            LogModel.i(TAG, pwdFlag + "," + imei + "," + version);
        }
        LogModel.i(TAG, code + "," + service_time);
        // Records the returned server time under log code 0027 on every call that gets this far.
        LogCollect.collectLog(context, "0027", "service", service_time);
        return service_time;
    }

    /**
     * 上传日志信息和获取服务器时间
     */
    public static Bundle getUserInfo(Context context) throws Exception {
        // Same request as getServiceTime, but returns the reply as a Bundle. "data" is always set;
        // pwdFlag, password, imei, imei2, version and noticeCnt are set only when userInfo is
        // present, and fastjson getString yields null for absent keys, so those entries can be
        // null.
        Bundle bundle = new Bundle();
        Map<String, String> mapper = new HashMap<>();
        mapper.put("empl", new SharedUser(context).getUser());
        String data = JSON.toJSONString(mapper);
        LogModel.i(TAG, "data," + data);
        String getData = OkHttpModel.init().postSync(HttpSettings.SERVER_TIME, data);
        JSONObject object = JSON.parseObject(getData);
        String code = object.getString("code");
        String service_time = object.getString("data");
        bundle.putString("data", service_time);
        if (object.containsKey("userInfo")) {
            JSONObject object1 = object.getJSONObject("userInfo");
            String pwdFlag = object1.getString("pwdFlag");
            bundle.putString("pwdFlag", pwdFlag);
            String password = object1.getString("password");
            bundle.putString("password", password);
            String imei = object1.getString("imei");
            bundle.putString("imei", imei);
            String imei2 = object1.getString("imei2");
            bundle.putString("imei2", imei2);
            String version = object1.getString("version");
            bundle.putString("version", version);
            String noticeCnt = object1.getString("noticeCnt");
            bundle.putString("noticeCnt",noticeCnt);
            LogModel.i(TAG, pwdFlag + "," + imei + "," + version);
        }
        LogModel.i(TAG, code + "," + service_time);
        LogCollect.collectLog(context, "0027", "service", service_time);
        return bundle;
    }

    public static boolean isFirstRead(Context context, Bundle bundle, Handler mainHandler) {
        // True when plan_time has no row for this mfg_no and due_date pair; in this table the
        // column is named due_data while the bundle key is due_date.
        String mfg_sp = bundle.getString("mfg_no");
        String due_sp = bundle.getString("due_date");
        String sql = "select * from plan_time where mfg=? and due_data=?";
        SQLiteDatabase db = LocalHelper.getDBHelper(context).openLink();
        Cursor cr = db.rawQuery(sql, new String[]{mfg_sp, due_sp});
        int row = cr.getCount();
        cr.close();
        LocalHelper.getDBHelper(context).closeLink();
        return row == 0;
    }

    public static int checkCount(Context context, Bundle bundle, Handler mainHandler) throws Exception {
        Cursor cr = null;
        try {
            // This cursor over every plan_time row is opened first and kept open until the
            // finally; its count of 0, 1 or more picks the branch below, after the network call.
            String sql = "select * from plan_time";
            SQLiteDatabase db = LocalHelper.getDBHelper(context).openLink();
            cr = db.rawQuery(sql, new String[]{});
            LogModel.i(TAG, "cr.getCount():" + cr.getCount());
            String mfg = bundle.getString("mfg_no");
            String due_date = bundle.getString("due_date");
            String mpu_time = bundle.getString("mpu_time");
            String kind = bundle.getString("kind");
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
            Cursor cr1 = null;
            try {
                // Looks up the plan for this machine, due date and kind (mugiopcd) in the second
                // database; its operation_time becomes waitTime in minutes. With no match,
                // waitTime keeps whatever a previous call loaded, or 30.
                String sql1 = "select * from 'plan' where mfg_no=? and due_date =? and mugiopcd =?";
                cr1 = dnDb.rawQuery(sql1, new String[]{mfg, due_date, kind});
                int index_time = cr1.getColumnIndex("operation_time");
                if (cr1.getCount() > 0 && cr1.moveToFirst()) {
                    String xh = cr1.getString(index_time);
                    waitTime = Long.parseLong(xh);
                    LogCollect.collect(context, "0025", mfg,"wait,"+waitTime);
                }
            } finally {
                if (cr1 != null) {
                    cr1.close();
                }
                MyDBHelper.getDBHelper(context).closeLink();
            }
            LogModel.i(TAG, "waitTime," + waitTime);
            String new_time = "";
            // One formatter both stamps the local photo time and parses the server times, so all
            // three strings share the yyyy-MM-dd HH:mm:ss pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String photo_time = dateFormat.format(new Date());//拍照时间

            if (YTModel.isNetWorkConnected(context)) {//上传
                // The parse only validates the reply; any failure, including an unparsable time,
                // leaves new_time empty, as does having no network. An empty new_time later forces
                // the photo-time fallback.
                try {
                    new_time = getServiceTime(context);//获取服务器时间
                    dateFormat.parse(new_time);
                } catch (Exception e) {
                    new_time = "";
                }
            }

            LogModel.i(TAG, "cr.getCount():" + cr.getCount());
            if (cr.getCount() == 0) {
                // First visit: snapshot the device run counters before recording the plan times.
                saveRun(context, bundle);
                //存服务器时间和拍照时间
                sql = "delete from plan_time";
                db.execSQL(sql, new String[]{});
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("due_data", due_date);
                cv.put("photo_time", photo_time);
                cv.put("mpu_time", mpu_time);
                cv.put("server_time", new_time);
                LogCollect.collect(context, "0025", mfg,"first,net-"+new_time+",mpu-"+mpu_time+",photo-"+photo_time);
                db.insert("plan_time", null, cv);
                // Resets the time-change flag read on the second visit and marks a plan as in
                // progress.
                new SharedFlag(context).setTimeChange(false);
                new SharedFlag(context).setPlanState(true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(context, "需要" + waitTime + "分钟后重新连线，才能完成该保养计划");
                    }
                });
                Thread.sleep(1000);
                return 1;//第一次
            } else if (cr.getCount() == 1) {//第二次，比较时间
                int index_service_time = cr.getColumnIndex("server_time");
                int index_photo_time = cr.getColumnIndex("photo_time");
                int index_mpu_time = cr.getColumnIndex("mpu_time");
                int index_mfg = cr.getColumnIndex("mfg");
                if (cr.moveToFirst()) {
                    String oldmfg = cr.getString(index_mfg);
                    // A pending row for another machine blocks this one: the main handler gets
                    // message 111 with the prompt text, and 3 is returned without changing
                    // plan_time.
                    if (oldmfg==null||!oldmfg.equals(mfg)) {
                        String info =oldmfg+" 的保养还未完成，确认要取消 "+oldmfg+" 保养的记录，去做 "+mfg+" 的保养。";
                        mainHandler.sendMessage(mainHandler.obtainMessage(111,info));
                        Thread.sleep(1000);
                        return 3;
                    }
                    long t=0;

                    String old_photo = cr.getString(index_photo_time);
                    String oldmpu = cr.getString(index_mpu_time);
                    String old_time = cr.getString(index_service_time);
                    LogCollect.collect(context, "0025", mfg,"second,net-"+old_time+",MPU-"+oldmpu+",photo-"+old_photo);
                    LogModel.i(TAG, old_time + "," + oldmpu + "," + old_photo);
                    boolean  isChanage=false;
                    // Server times are preferred; if either the stored or the current one is
                    // empty, isChanage routes to the fallback below.
                    if (old_time.isEmpty()||new_time.isEmpty()){
                        isChanage=true;
                    }else {
                        Date date1 = dateFormat.parse(new_time);
                        Date date2 = dateFormat.parse(old_time);
                        if (date1 == null || date2 == null) {
                            isChanage=true;
                        } else {
                            // Whole minutes by integer division. Example: old 10:00:00, new
                            // 10:20:30 gives 1230000 ms, and 1230000/60/1000 = 20; with waitTime
                            // 30 this returns 1 and the toast says 10 minutes remain. A negative
                            // difference also counts as too early.
                            t = (date1.getTime() - date2.getTime()) / 60 / 1000;
                            LogModel.i(TAG, "01 server" + t);
                            LogCollect.collectLog(context,"0025",mfg,"server,new-"+new_time+",old-"+old_time+","+t);
                        }
                    }
                    if (isChanage){
                        boolean isChange =new SharedFlag().getTimeChange();
                        //时间被调整了
                        if (isChange) {
                            PlanModel.deletePlan(context);
                        } else {
                            // Otherwise the device clock decides: minutes between the current and
                            // stored photo times, computed the same way as for server times.
                            if (!photo_time.isEmpty() && !old_photo.isEmpty()) {
                                Date date1 = dateFormat.parse(photo_time);
                                Date date2 = dateFormat.parse(old_photo);
                                if (date1 != null && date2 != null) {
                                    t = (date1.getTime() - date2.getTime()) / 60 / 1000;
                                    LogModel.i(TAG, "03 photo" + t);
                                    LogCollect.collectLog(context,"0025",mfg,"photo,new-"+photo_time+",old-"+old_photo+","+t);
                                }
                            }
                        }
                    }
                    if (t < waitTime) {
                        // t is reassigned above, so it is copied into w, which the anonymous
                        // Runnable can capture because it is effectively final; waitTime is a
                        // static field and is read only when the Runnable runs.
                        long w=t;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogModel.i(TAG, "t," + w);
                                ToastUtils.showLong(context, "需要 " + (waitTime - w) + " 分钟后重新连线，才能完成该保养计划");
                            }
                        });
                        Thread.sleep(1000);
                        return 1;//时间还不够
                    } else {
                        // Enough minutes have passed: for example t = 30 with waitTime 30 gives 2.
                        // The plan_time row is left in place.
                        return 2;//成功
                    }
                }
            } else if (cr.getCount() > 1) {
                sql = "delete from plan_time";
                db.execSQL(sql, new String[]{});
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        // Also reached when the single row cannot be moved to.
        return 1;
    }

    private static void saveRun(Context context, Bundle bundle) throws Exception {
        // Reads the current run time and run count from the device by controller type, then
        // replaces this machine's mfg_data row with them and a fresh read_time, which also
        // restarts checkFirst's one-day window. A null or empty type writes nothing; an unlisted
        // type writes the row with null run values.
        String mfg = bundle.getString("mfg_no");
        String type = bundle.getString("type");
        String time = null;
        String count = null;
        if (type==null||type.isEmpty()){
            return;
        }
        switch (type){
            case "Y15":
                // The Y15 reads skip the first 6 characters and keep 16 and 8 characters. ES reads
                // a single block and takes count from characters 6 to 14 and time from 14 to 22.
                time = Y15RW.readAddr(4223312L, 8).substring(6, 22);
                count = Y15RW.readAddr(4223356L, 4).substring(6, 14);
                break;
            case "ES":
                String bData = YTESRW.ReadMPU("2105", 4, 170, 0);
                time = bData.substring(14, 22);
                count = bData.substring(6, 14);
                break;
            case "ENT":
                time = EntRW.read("C0F0", 6, 150);
                count = EntRW.read("C0F8", 6, 150);
                break;
            case "SYI":
                time = SyiRw.readM("F909", 1);
                count = SyiRw.readM("F90B", 2);
                break;
        }
        LogModel.i(TAG, "run1," + time + "、" + count);
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(context).openLink();
            // Delete then insert keeps at most one mfg_data row per mfg, the row that checkFirst
            // and saveBase read.
            String sql = "delete from mfg_data where mfg=?";
            db.execSQL(sql, new String[]{mfg});
            ContentValues cv = new ContentValues();
            cv.put("run_time", time);
            cv.put("run_count", count);
            cv.put("mfg", mfg);
            cv.put("read_time", System.currentTimeMillis());
            db.insert("mfg_data", null, cv);
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    public static void saveBase(Context context, Bundle bundle, ProgressCallBack progress) throws Exception {
        // Reads the counters the same way as saveRun but, instead of storing them, compares them
        // with the snapshot saveRun stored. When either value grew, it starts the type's base-data
        // collection on node "3"; without a stored row nothing happens.
        String mfg_no = bundle.getString("mfg_no");
        String type = bundle.getString("type");
        if (type==null||type.isEmpty()){
            return;
        }
        String time = null;
        String count = null;
        switch (type){
            case "Y15":
                time = Y15RW.readAddr(4223312L, 8).substring(6, 22);
                count = Y15RW.readAddr(4223356L, 4).substring(6, 14);
                break;
            case "ES":
                String bData = YTESRW.ReadMPU("2105", 4, 170, 0);
                time = bData.substring(14, 22);
                count = bData.substring(6, 14);
                break;
            case "ENT":
                time = EntRW.read("C0F0", 6, 150);
                count = EntRW.read("C0F8", 6, 150);
                break;
            case "SYI":
                time = SyiRw.readM("F909", 1);
                count = SyiRw.readM("F90B", 2);
                break;
        }
        LogModel.i(TAG, "run2," + time + "、" + count);

        Cursor cr = null;
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from mfg_data where mfg=?";
            cr = db.rawQuery(sql, new String[]{mfg_no});
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    int rusn_time_index = cr.getColumnIndex("run_time");
                    String getRunt = cr.getString(rusn_time_index);
                    int rusn_count_index = cr.getColumnIndex("run_count");
                    String getRunc = cr.getString(rusn_count_index);
                    //本次读到的运行次数或时间大于记录值时，采集基础数据
                    if ((count != null && count.compareToIgnoreCase(getRunc) > 0) || (time != null && time.compareToIgnoreCase(getRunt) > 0)) {
                        switch (type) {
                            case "Y15":
                                new Addr15API(context).collectBase("3",0);
                                break;
                            case "ES":
                                // ES and SYI take their parameters through a Bundle; the SYI
                                // bundle keys the machine as "mfg" rather than "mfg_no".
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("mfg_no", mfg_no);
                                bundle1.putString("node", "3");
                                bundle1.putString("tag","MPUG");
                                bundle1.putString("tag1","0");
                                EsParamApi.collectBase(context,bundle1);
                                break;
                            case "ENT":
                                new Addr09API(context).collectBase("3",0);
                                break;
                            case "SYI":
                                Bundle bundle2 = new Bundle();
                                bundle2.putString("mfg", mfg_no);
                                bundle2.putString("node", "3");
                                SyiModel syiModel = new SyiModel(context);
                                syiModel.taskReadBase(bundle2, progress);
                                break;
                        }
                    }
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
    }
}
