/*
 * Exports the board's parameter values into a local upload table in two calls. startExport rejects
 * any board whose factory code is not 373 and reads elevNo. It then fetches the base parameter
 * list on a new thread, keeps its version and elevNo in cv, and hands back the addresses grouped
 * into read ranges. startImport takes those ranges, runs the handshake and authOne verification,
 * and reads each range into the string buffers. It then restores authority and inserts one
 * upload_factory row. Because cv is shared, startImport's final insert relies on startExport
 * having loaded it first.
 */
package com.garrilin.mnk.controller.parameterPackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.fenvoto.model.db.UpHelper;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.constants.MainBoardError;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.ConnectionController;
import com.garrilin.mnk.mnk.ParamSyiApi;
import com.garrilin.mnk.model.ExportParamElement;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class ExportController extends ConnectionController{

    private final BluetoothConnection connection;
    private final User user;
    private final Context context;
    /**
     * Upload row under construction: load puts mfg and ver, and the end of exportInternal adds
     * factory, node and data. It stays null until load runs.
     */
    private ContentValues cv;
    /**
     * Reset by startImport. sb collects "ADDR-VALU," pairs that become the row's data, and sb1
     * gets the same pairs as "ADDR,VALU" lines.
     */
    private StringBuilder sb;
    private StringBuilder sb1;

    public ExportController(Context context, BluetoothConnection connection, User user){
        super(connection);
        this.connection =connection;
        this.user = user;
        this.context=context;
    }

    /**
     * Reports 0 first; the buffers are reset and reading starts at group 0 only after both
     * verification steps succeed. list must hold ExportParamElement ranges such as those delivered
     * by onPackage.
     */
    public void startImport(final List list,final ExportCallback callback){
        callback.onProgress(0);
        shakeHandAndAuth(new VerityCallback() {
            @Override
            public void onVerity() {
                sb = new StringBuilder();
                sb1 = new StringBuilder();
                exportInternal(list,0,callback);
            }

            @Override
            public void onError(int error) {
                callback.onError("权限交互响应错误码：" + error);
            }

            @Override
            public void onTimeout() {
                callback.onError("权限交互超时");
            }
        });
    }

    public void startExport(ExportParamCallback callback){
        readBasicData(callback);
    }

    /**
     * The feature and version values are ignored; only the factory code decides whether elevNo is
     * read.
     */
    private void readBasicData(final  ExportParamCallback callback) {
        startBasicData(new BasicCallback() {
            @Override
            public void onBasic( int feature, int factoryCode, String softVersion) {
                if (factoryCode != 373) {
                    callback.onError(PackageErrors.UnsupportedBoard, ActivityUtils.getString(R.string.unsupported_device));
                    return;
                }
                readElevNo(callback);
            }

            @Override
            public void onError(int error) {
                callback.onError(PackageErrors.ReadBasic, ActivityUtils.getString(R.string.get_factory_basic_failed));
            }

            @Override
            public void onTimeout() {
                callback.onError(PackageErrors.ReadBasic, ActivityUtils.getString(R.string.get_factory_basic_timeout));
            }
        });
    }

    private void readElevNo(final ExportParamCallback callback) {
        startReadElevNo(new ElevNoCallback() {
            @Override
            public void onElevNo(String elevNo) {
                LogModel.i("YT**ExportController", "elevNo:"+elevNo);
                loadPackage(elevNo, callback);
            }

            @Override
            public void onError(int error) {
                callback.onError(PackageErrors.ElevNo, ActivityUtils.getString(R.string.get_factory_basic_failed));
            }

            @Override
            public void onTimeout() {
                callback.onError(PackageErrors.ElevNo, ActivityUtils.getString(R.string.get_factory_basic_timeout));
            }
        });
    }

    private void loadPackage(String elevNo, final ExportParamCallback callback){
        load(context,user,elevNo,callback);
    }

    /**
     * Runs on a new thread, so onPackage and throwError arrive off the calling thread. Any failure
     * while fetching or parsing, such as a missing addrs array, goes to throwError.
     */
    private void load(final Context context, final User user, final String elevNo, final ExportParamCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json= new ParamSyiApi(context).getBase();

                    JSONObject jo = JSON.parseObject(json);
                    final String ver=jo.getString("ver");

                    cv =new ContentValues();
                    cv.put("mfg",elevNo);
                    cv.put("ver",ver);
                    JSONArray addrs=jo.getJSONArray("addrs");
                    List<ExportParamElement> list=getAddress(addrs);
                    callback.onPackage(list);
                }
                catch (Exception e){
                    LogModel.printEx("YT**ExportController",e);
                    callback.throwError(e);
                }
            }
        }).start();
    }

    // 将连续的地址合并为每组最多20个寄存器的读取段，并按地址排序
    private List getAddress(JSONArray addrs) {
        // For example, ["1000","1001","1002","2000"] gives (0x1000, 3) and (0x2000, 1). Only
        // addresses adjacent in input order merge, because sorting happens afterwards, and a 21st
        // consecutive address starts a new group. An empty array still yields one group (0, 1).
        List<ExportParamElement> list=new ArrayList<>();
        int addr=0;
        long addr_old=0;
        int len=1;
        long addr_new=0;
        for (int i=0;i<addrs.size();i++){
            addr_new=Long.parseLong(addrs.getString(i).trim(),16);
            // addr_old holds the previous parsed address; the i > 0 check keeps the first entry
            // from being compared with the initial 0.
            if(i > 0 && addr_new-1==addr_old) {
                if (len < 20) {
                    len++;
                }else{
                    list.add(new ExportParamElement(addr, len));
                    addr = Integer.parseInt(addrs.getString(i).trim(),16);
                    len = 1;
                }
            }
            else
            {
                // A break in the run closes the previous group, except on the first entry, where
                // no group exists yet.
                if(i > 0)
                list.add(new ExportParamElement(addr, len));
                addr = Integer.parseInt(addrs.getString(i).trim(),16);
                len = 1;
            }
            addr_old=addr_new;
        }
        // Closes the last open group.
        list.add(new ExportParamElement(addr, len));

        Collections.sort(list, new Comparator<ExportParamElement>() {
            @Override
            public int compare(ExportParamElement o1, ExportParamElement o2) {
                return o1.address - o2.address;
            }
        });
        return list;
    }

    /**
     * Reads group index and recurses from the response callback, so groups are read strictly one
     * at a time. A failed or timed-out group is logged and skipped, which leaves its registers out
     * of the data. Past the last group it restores authority and writes the row in onFinal.
     */
    private void exportInternal(final List<ExportParamElement> groups, final int index, final ExportCallback callback) {
        final int groupCount=groups.size();
        if (index >= groups.size()) {
            recoveryAuthority(new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                }

                @Override
                public void onError(int error) {
                    callback.onError(StringUtils.format("恢复[%d]级权限错误码：%d",1, error));
                }

                @Override
                public void onAduTimeout() {
                    callback.onError(StringUtils.format("恢复[%d]级权限响应超时", 1));
                }

                @Override
                public void onFinal() {
                    callback.onProgress(100);
                    try {
                        String temp=sb.toString();
                        // The row takes mfg and ver from load, fixed factory and node values, and
                        // the joined pairs. The link is closed in finally, and onComplete is
                        // called even after throwError.
                        SQLiteDatabase sql= UpHelper.getDBHelper(context).openLink();
                        cv.put("factory", "INOVANCE");
                        cv.put("node", "3");
                        cv.put("data", temp);
                        sql.insert("upload_factory", null, cv);
                    }
                    catch (Exception e){
                        callback.throwError(e);
                    }finally {
                        UpHelper.getDBHelper(context).closeLink();
                    }
                    callback.onComplete();
                }
            });
            return;
        }

        final int startAddress = groups.get(index).address;
        final int length = groups.get(index).length;
        Adu command = Adu.read(startAddress, length);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] data = AduParser.multiReadValue(adu);
                for (int m = 0; m < length; m ++) {
                    try{
                        // For example, address 0x1000 holding 5 appends "1000-0005," to sb and
                        // "1000,0005\n" to sb1. A per-register exception goes to throwError and
                        // the loop continues.
                        String temp=String.format("%04X", startAddress + m);
                        int value=CommonUtils.getRegisterValue(data, m);
                        LogModel.i("YT**ExportController**", temp+","+value);
                        sb.append(temp).append("-").append(String.format("%04X", value)).append(",");
                        sb1.append(temp).append(",").append(String.format("%04X", value)).append("\n");
                    }
                    catch (Exception e){
                        LogModel.printEx("YT**ExportController",e);
                        callback.throwError(e);
                    }
                }

                // Progress uses the finished group's index, so with 4 groups the reports are 0,
                // 25, 50 and 75, then 100 at the end.
                int progress = index * 100 / groupCount;
                callback.onProgress(progress);
                exportInternal(groups, index + 1, callback);
            }

            @Override
            public void onError(int error) {
                LogModel.i("YT**ExportController","error code:"+error+ MainBoardError.name(context,error)+"--" + String.format("%04X", startAddress) + ":" + length);
                exportInternal(groups, index + 1, callback);
            }

            @Override
            public void onAduTimeout() {
                LogModel.i("YT**ExportController","error AduTimeout--" + String.format("%04X", startAddress) + ":" + length);
                exportInternal(groups, index + 1, callback);
            }
        });
    }

    /**
     * The authOne step runs only after shakeHand succeeds; a shakeHand error or timeout is passed
     * straight to the caller.
     */
    private void shakeHandAndAuth(final VerityCallback callback) {
        verify(AuthType.shakeHand, new VerityCallback() {
            @Override
            public void onVerity() {
                 verify(AuthType.authOne, callback);
            }

            @Override
            public void onError(int error) {
                callback.onError(error);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

}
