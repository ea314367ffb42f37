/*
 * Static helpers that write connection, parameter read and write, machine total and fault records
 * as rows in the local dataUpload.db through DBHelper, plus a reader for the stored user account.
 * Most rows are tagged with the user name from SPTool and with the serial number that
 * saveConnectRecord caches under the preference key serialNo. Until a connection is saved, those
 * rows carry an empty Mfg_no. getUserInfo works the other way and copies the first account row
 * into preferences. Some helpers catch and log every exception, while others let it reach the
 * caller.
 */
package com.garrilin.step.ttoperator.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.garrilin.step.step.S_DnHelper;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.view.activity.BaseActivity;

import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.LogModel;

public class DBUtil {
    private final static String TAG = "YT**DBUtil";

    /**
     * 保存连接记录
     *
     * @param context   上下文
     * @param serialNum 生产号
     */
    public static void saveConnectRecord(Context context, String serialNum) {
        // Failures are printed and swallowed. Because the preference is written first, the serial
        // number stays cached even when the insert fails.
        try {
            SPTool.put(context, "serialNo", serialNum);
            // A new DBHelper is created on each call, and the other helpers do the same.
            DBHelper db = new DBHelper(context, "dataUpload.db");
            ContentValues data = new ContentValues();
            // 获取用户名
            String user = SPTool.getUserName();
            data.put("User", user);
            data.put("Mfg_no", serialNum);
            data.put("connectDate", ToastUtils.parseTime(System.currentTimeMillis()));
            data.put("Type", "1");
            data.put("readData", ToastUtils.parseTime(System.currentTimeMillis()));
            db.insertData("tbl_connect_log", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入读取参数的数据
     *
     * @param context 上下文
     * @param rdata   读取的参数
     * @param addr    读取参数的地址
     */
    public static void insertReadParameter(Context context, String rdata, String addr) {
        // There is no try block here, so a database failure reaches the caller.
        String user = SPTool.getUserName();
        ContentValues data = new ContentValues();
        data.put("User", user);
        // Falls back to an empty string when no connection has been recorded.
        String serialNo = (String) SPTool.get(context, "serialNo", "");
        data.put("Mfg_no", serialNo);
        data.put("Address", addr);
        // Length is stored as 4 whatever the size of rdata.
        data.put("Length", 4);
        data.put("readData", rdata);
        data.put("dealDate", ToastUtils.parseTime(System.currentTimeMillis()));
        DBHelper db = new DBHelper(context, "dataUpload.db");
        db.insertData("tbl_taskread_log", data);
    }

    /**
     * 插入修改参数数据
     *
     * @param context 上下文
     * @param addr    修改参数的地址
     */
    public static void insertWriteParameter(Context context, String addr) {
        String user = SPTool.getUserName();
        ContentValues data = new ContentValues();
        data.put("User", user);
        String serialNo = (String) SPTool.get(context, "serialNo", "");
        data.put("Mfg_no", serialNo);
        data.put("Address", addr);
        data.put("dealDate", ToastUtils.parseTime(System.currentTimeMillis()));
        DBHelper db = new DBHelper(context, "dataUpload.db");
        db.insertData("tbl_taskwrite_log", data);
    }

    /**
     * 保存修改参数记录
     *
     * @param context 上下文
     * @param addr    修改的参数地址
     * @param Odata   修改之前的数据
     * @param Ndata   修改之后的数据
     */
    public static void saveParameterModifyRecord(Context context, int addr, String Odata, String Ndata) {
        String user = SPTool.getUserName();
        ContentValues data = new ContentValues();
        data.put("User", user);
        String serialNo = (String) SPTool.get(context, "serialNo", "");
        data.put("Mfg_no", serialNo);
        // Unlike the read and write logs, this log stores the address as an int.
        data.put("Address", addr);
        data.put("Odata", Odata);
        data.put("Ndata", Ndata);
        data.put("dealDate", ToastUtils.parseTime(System.currentTimeMillis()));
        DBHelper db = new DBHelper(context, "dataUpload.db");
        db.insertData("tbl_para_log", data);
    }

    /**
     * 保存电梯信息
     *
     * @param context      上下文
     * @param mRuntime     运行时间
     * @param mRuncount    运行次数
     * @param mRopeBend    钢绳弯折次数
     * @param mDooropen    开关门次数
     * @param mSoftVersion 软件版本
     * @param mEID         电梯编号
     */
    public static void saveElevatorInfo(BaseActivity context, String mRuntime, String mRuncount, String mRopeBend, String mDooropen, String mSoftVersion, String mEID) {
        // The table insert and the version save sit in separate try blocks, so a failed insert
        // still lets the version data be saved.
        try {
            String user = SPTool.getUserName();
            String serialNo = (String) SPTool.get(context, "serialNo", "");
            String readDate = ToastUtils.parseTime(System.currentTimeMillis());
            ContentValues data = new ContentValues();
            data.put("User", user);
            data.put("Mfg_no", serialNo);
            data.put("Runtime", mRuntime);
            data.put("Runcount", mRuncount);
            data.put("Ropebend", mRopeBend);
            data.put("Dooropen", mDooropen);
            // Distance is always stored as an empty string.
            data.put("Distance", "");
            data.put("Softversion", mSoftVersion);
            data.put("Eid", mEID);
            data.put("readDate", readDate);
            DBHelper db = new DBHelper(context, "dataUpload.db");
            db.insertData("tbl_total", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //智能升级
        try {
            Bundle mBundle = new Bundle();
            // The version record saves the elevator id as mfg, not the cached serial number,
            // together with a fixed chip name.
            mBundle.putString("mfg", mEID);
            mBundle.putString("version_code", mSoftVersion);
            mBundle.putString("chip_name", "SYS/MPU");
            VersionModel.saveVersionData(context, mBundle);
        } catch (Exception ex) {
            LogModel.printEx(TAG, ex);
        }
    }

    //故障代码保存报文
    public static void saveFaultProtocol(String protocol, BaseActivity context) {
        // Stores only the raw frame and the read time, with no user or serial number.
        String readDate = ToastUtils.parseTime(System.currentTimeMillis());
        DBHelper db = new DBHelper(context, "dataUpload.db");
        ContentValues data = new ContentValues();
        data.put("protocol", protocol);
        data.put("readDate", readDate);
        db.insertData("tbl_fault_protocol", data);
    }

    //故障代码保存次数
    public static void saveFaultCnt(String faultCode, BaseActivity context) {
        String user = SPTool.getUserName();
        String serialNo = (String) SPTool.get(context, "serialNo", "");
        String readDate = ToastUtils.parseTime(System.currentTimeMillis());
        DBHelper db = new DBHelper(context, "dataUpload.db");
        ContentValues data = new ContentValues();
        data.put("User", user);
        data.put("Mfg_no", serialNo);
        data.put("faultCode", faultCode);
        // Each call inserts a new row with a count of one instead of updating an existing count.
        data.put("Faultcnt", "1");
        data.put("readDate", readDate);
        db.insertData("tbl_faultcnt", data);
    }

    //故障代码保存信息
    public static void saveFaultInfo(String faultCode, String faultSubCode, String nowFloor, String nowSpeed, String load, String faultTime, BaseActivity context) {
        String user = SPTool.getUserName();
        String serialNo = (String) SPTool.get(context, "serialNo", "");
        String readDate = ToastUtils.parseTime(System.currentTimeMillis());
        DBHelper db = new DBHelper(context, "dataUpload.db");
        ContentValues data = new ContentValues();
        data.put("User", user);
        data.put("Mfg_no", serialNo);
        data.put("faultCode", faultCode);
        data.put("faultsubCode", faultSubCode);
        data.put("Nowflr", nowFloor);
        data.put("Speed", nowSpeed);
        data.put("Load", load);
        // faultDate is the time the caller passes in, while readDate is the phone's current time.
        data.put("faultDate", faultTime);
        data.put("readDate", readDate);
        db.insertData("tbl_faultinfo", data);
    }

    /**
     * 获取用户信息
     *
     * @param activity 上下文
     * @return 用户信息，账号，密码，deviceId、组别、创建时间、注册次数
     */
    public static UserInfo getUserInfo(BaseActivity activity) {
        // Stays null when the table is empty or any step throws.
        UserInfo info = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = S_DnHelper.getDBHelper(activity).openLink();
            // Group is quoted because GROUP is an SQL keyword. The getString indexes below follow
            // this column order, from 0 for User to 6 for Authlevel.
            String sql = "select User, Password, deviceId, \"Group\", sdate, Cnt, Authlevel from tbl_mob_ctl";
            cursor = db.rawQuery(sql, new String[]{});
            int count = cursor.getCount();
            if (count > 0) {
                // Only the first row is read, even if the table holds several.
                cursor.moveToFirst();
                String user = cursor.getString(0);
                // 保存用户名
                SPTool.put(activity, "Name", user);
                String cnt = cursor.getString(5);
                // 保存设备注册次数
                SPTool.put(activity, "Cnt", cnt);
                //保存用户权限
                String Authlevel = cursor.getString(6);
                LogModel.i(TAG, "level:" + Authlevel);
                // A null or non-numeric level throws here. The catch logs it and the method
                // returns null, but Name and Cnt have already been saved.
                SPTool.put(activity, "Authlevel", Integer.parseInt(Authlevel));
                info = new UserInfo(user, cursor.getString(1), cursor.getString(2)
                        , cursor.getString(3), cursor.getString(4), cnt, Authlevel);
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs on success and on failure, so the cursor and the link are always released.
            S_DnHelper.getDBHelper(activity).closeLink();
        }
        return info;
    }
}
