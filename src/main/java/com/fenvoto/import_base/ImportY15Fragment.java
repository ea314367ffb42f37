/*
 * Writes a downloaded Y15 base image to a controller board over a serial link, reads it back to
 * compare, then records the result and restarts the board. A button click or the confirm dialog
 * posts message 1 to a background HandlerThread, which finds or reuses a port and then calls burn.
 * When a device has to be picked, the picker result posts message 2, which calls burn directly.
 * burn runs init, clear, write, verify and finish in that order, and these steps share the
 * dataBase, dataClear, key, count, runTime and runCount fields. Progress, titles, toasts and
 * dialogs are sent back to the main thread through handler.
 */
package com.fenvoto.import_base;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.base.LazyFragment;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytcallback.ProgressCallBack1;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class ImportY15Fragment extends LazyFragment implements View.OnClickListener {

    private static final String TAG = "YT**BaseY15Fragment";

    private TextView tv_info;
    private Button bt_burn;
    private Spinner sp_base;
    private LinearLayout pb_ll;
    private TextView pb_name;
    private TextView pb_value;
    private ProgressBar pb_bar;
    
    /**
     * childHandler runs on this thread, so the download and every serial read and write happen off
     * the main thread, one message at a time.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * One of "3", "2" or "1", set from the spinner label; it is sent in the download request and
     * saved in the import record.
     */
    private String node;
    
    // 主线程消息处理
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment is detached or its activity is finishing are
            // dropped, so views are not touched after teardown.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            try {
                // 51/52 disable and enable the button, 71/72 drive the progress row, 80 shows a
                // dialog, 90 shows a toast, and 11 asks for confirmation before burning.
                switch (msg.what) {
                    case 51: // 禁用按钮
                        bt_burn.setEnabled(false);
                        StyleUtils.changeButton(bt_burn, 10);
                        break;
                    case 52: // 启用按钮
                        bt_burn.setEnabled(true);
                        // burn sends 52 from its finally block, so the progress row is hidden
                        // after both success and failure.
                        pb_ll.setVisibility(View.GONE);
                        StyleUtils.changeButton(bt_burn, 11);
                        break;
                    case 80: // 弹窗提示
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90: // 提示信息
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                    case 71: // 设置标题+进度显示
                        pb_ll.setVisibility(View.VISIBLE);
                        pb_name.setText(LogModel.getMsg(msg));
                        // The bar is always reset to a 0–100 range, which matches the percentages
                        // computed in the burn loops.
                        pb_bar.setMax(100);
                        pb_bar.setProgress(0);
                        pb_value.setText("0" + " %");
                        break;
                    case 72: // 进度值
                        // obj is the Integer boxed by callBack.onProgress; any other type throws
                        // here and is reported by the catch below.
                        int vTran = (int) msg.obj;
                        pb_bar.setProgress(vTran);
                        pb_value.setText(vTran + " %");
                        break;
                    case 11: // 确认后开始烧录
                        CustomDialog.showAlertDialog(mContext,
                                LogModel.getMsg(msg), getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        // Confirming posts the same message 1 as a button click,
                                        // so the burn still starts on the background thread.
                                        childHandler.sendMessage(
                                                childHandler.obtainMessage(1));
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                // Errors from any case are shown as a toast instead of escaping the main-thread
                // handler.
                handler.sendMessage(handler.obtainMessage(
                        90, e.toString()));
            }
        }
    };

    /**
     * The board number expected by the server record; burnInit stops unless the connected board
     * reports the same value.
     */
    private String mpu_no;
    /**
     * Only copied into the import record in finishBurn.
     */
    private String sheet_no;
    /**
     * Sent as mfg_no in the download request; finishBurn records the serial number read from the
     * board through a local variable of the same name.
     */
    private String mfg;
    
    @Override
    protected int getContentViewId() {
        return R.layout.fragment_base_y15;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        tv_info = view.findViewById(R.id.tv_info);
        bt_burn = view.findViewById(R.id.bt_burn);
        bt_burn.setOnClickListener(this);

        sp_base = view.findViewById(R.id.sp_base);

        pb_ll = view.findViewById(R.id.pb_ll);
        pb_name = view.findViewById(R.id.pb_name);
        pb_value = view.findViewById(R.id.pb_value);
        pb_bar = view.findViewById(R.id.pb_bar);
        // Maps the visible label back to the node code: 当前档 to "3", 交车档 to "2", 出厂档 to "1".
        sp_base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = view.findViewById(R.id.tv_key);
                String type = textView.getText().toString();
                LogModel.i(TAG, "type:" + type);
                // A label outside these three leaves node at its previous value.
                switch (type) {
                    case "当前档":
                        node = "3";
                        break;
                    case "交车档":
                        node = "2";
                        break;
                    case "出厂档":
                        node = "1";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        tv_info.setText("Y15 base");

        // 获取参数
        Bundle bundle = getArguments();
        // Starts empty; StringUtils.insert builds the spinner labels from the node array in the
        // arguments.
        String[] base_type = {};
        // Without arguments the spinner stays empty and node stays null, but the worker thread is
        // still started.
        if (bundle != null) {
            mfg = bundle.getString("mfg");
            String getJson = bundle.getString("getJson");
            JSONObject object = JSON.parseObject(getJson);
            sheet_no = object.getString("sheet_no");
            mpu_no = object.getString("mpu_no");
            JSONArray array = object.getJSONArray("node");
            // Checks run in the order 3, 2, 1, so the first entry, which is selected below, is the
            // highest node the server offers.
            if (array.contains("3")) { // 当前档
                base_type = StringUtils.insert(base_type, "当前档");
            }
            if (array.contains("2")) { // 交车档
                base_type = StringUtils.insert(base_type, "交车档");
            }
            if (array.contains("1")) { // 出厂档
                base_type = StringUtils.insert(base_type, "出厂档");
            }
            if (base_type != null && base_type.length > 0) {
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(mContext,
                        R.layout.list_item_sp1,
                        R.id.tv_key, base_type);
                sp_base.setAdapter(adapter1);
                // node is filled in by onItemSelected once the spinner reports this selection.
                sp_base.setSelection(0, true);
            }
        }
        initThread();
    }
    
    /**
     * After downData each holds 16384 hex characters (8192 bytes); dataClear is written first to
     * blank the area, and dataBase is written and then used as the reference in burnVerify.
     */
    private String dataBase;
    private String dataClear;
    
    /**
     * Fetches a token, requests the images for the given map, and rejects either image unless it
     * is exactly 16384 characters and passes through crcCheck without an exception.
     */
    private void downData(Context context, HashMap map) throws Exception {
        String get = HttpApi.getToken(context);
        String getJson = HttpImportApi.getBurnData(context, get, map);
        JSONObject object = JSON.parseObject(getJson);
        // 空数据
        dataClear = object.getString("blank");
        // 数据
        dataBase = object.getString("burn");
        // gtime is optional. If it is missing or not an object, the error is only logged and
        // runTime/runCount stay "0".
        runTime = "0";
        runCount = "0";
        try {
            JSONObject gtime = object.getJSONObject("gtime");
            LogModel.i(TAG, "time," + gtime.toJSONString());
            runTime = gtime.getString("run_hours");
            runCount = gtime.getString("run_times");
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        // 16384 hex characters equal 64 blocks of 128 bytes, the exact amount the write loops
        // take.
        if (dataClear.length() != 16384) {
            throw new Exception(getString(R.string.clear_error_info) + "\n" +
                    dataClear.length() + "\n" + YTConstants.PLEASE_CONTACT);
        }
        try {
            // The string crcCheck returns is not kept here; only an exception it throws turns into
            // the clear-data error.
            crcCheck(dataClear);
        } catch (Exception e) {
            throw new Exception(getString(R.string.clear_error_info) + "\n" +
                    LogModel.getMsg(e.toString()) + "\n" + YTConstants.PLEASE_CONTACT);
        }
        if (dataBase.length() != 16384) {
            throw new Exception(getString(R.string.base_error_info) + "\n" +
                    dataBase.length() + "\n" + YTConstants.PLEASE_CONTACT);
        }
        try {
            crcCheck(dataBase);
        } catch (Exception e) {
            throw new Exception(getString(R.string.base_error_info) + "\n" +
                    LogModel.getMsg(e.toString()) + "\n" + YTConstants.PLEASE_CONTACT);
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the worker looper; messages posted to childHandler after this are not run.
        handlerThread.quit();
    }
    
    private void initThread() {
        handlerThread = new HandlerThread("base");
        handlerThread.start();
        // The callback returns false, so the handler's own handleMessage still runs after it.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Skips hardware work once the host activity is gone.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:// 点击-烧录
                            disposeBT();
                            break;
                        case 2:// 连接成功会回调该函数
                            burn();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(
                            90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_burn) {
            try {
                LogModel.i(TAG, "bt_burn");
                // Only queues work; a click that arrives while a burn is running is handled after
                // that burn returns.
                childHandler.sendMessage(childHandler.obtainMessage(1));
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(
                        90, e.toString()));
            }
        }
    }

    /**
     * Uses the application's connected port if there is one; otherwise searches for a port and, if
     * no USB port results, asks the user to pick a device.
     */
    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                // The open connection is reused after change(15); 15 is the same value passed to
                // findSerialPort and the device list.
                serialModel.change(15);
                burn();
            } else {
                // findSerialPort runs on this worker thread; its outcome is then read back from
                // the application's port.
                serialModel.findSerialPort(15, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    burn();
                } else {
                    // The picker is launched from the main thread, and its result returns through
                    // launcherBt.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 15);
                            launcherBt.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(
                    90, e.toString()));
        }
    }
    
    /**
     * Two hex characters read in burnInit; burnBase parses them as a number for the native
     * transfer on new-version boards.
     */
    private String key;
    
    /**
     * Any step that throws skips the remaining steps, so a failed verify never reaches finishBurn.
     */
    private void burn() {
        try {
            handler.sendMessage(handler.obtainMessage(51));
            burnInit();
            burnClearData();
            burnBase();
            burnVerify();
            finishBurn();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(
                    80, e.toString()));
        } finally {
            // Sent in finally, so the button is re-enabled after both success and failure.
            handler.sendMessage(handler.obtainMessage(52));
        }
    }

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is created. RESULT_OK posts message 2, which calls burn without disposeBT's
     * port checks.
     */
    private final ActivityResultLauncher launcherBt = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcherBt");
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });
    
    /**
     * Turns step titles into message 71 and percentages into message 72, so the hardware steps
     * never touch views themselves.
     */
    ProgressCallBack1 callBack = new ProgressCallBack1() {
        @Override
        public void onProgress(int progress) { // 百分比
            handler.sendMessage(handler.obtainMessage(
                    72, progress));
        }

        @Override
        public void onInfo(String info) { // 显示标题
            handler.sendMessage(handler.obtainMessage(
                    71, info));
        }
    };

    /**
     * Prepares the Y15 access layer, reads the key byte, checks the board number against the
     * record, then downloads both images.
     */
    private void burnInit() throws Exception {
        callBack.onInfo("1");
        Y15RW.initContent(false);
        Y15RW.initPDA();
        Y15INFO.H8Ver = Y15Model.getU8(false);
        Y15INFO.SetAll();
        callBack.onProgress(10);
        Y15RW.writeProtectAddr();
        // Writes the two bytes 80 00 at 0x407840; the same address later takes 8002 after the base
        // write, and 8000 plus the date stamp at finish.
        Y15RW.writeAddr(0x407840L,2,"8000");
        callBack.onProgress(20);
        Thread.sleep(200);
        // The reply is hex text with 6 characters before the data, the same prefix burnVerify
        // strips, so characters 6–7 are the single byte read.
        key = Y15RW.readAddr(0x40783fL,1).substring(6,8);
        LogModel.i(TAG, "key," + key);
        String mpu_gb = Y15Model.getPcbNo();
        callBack.onProgress(30);
        LogModel.i(TAG, "板号," + mpu_gb);
        // A different board number ends the burn before anything is downloaded or written.
        if (!mpu_gb.equals(mpu_no)) {
            throw new Exception(getString(R.string.import_error_01) + "\n" + getString(R.string.current_pcb_no) + mpu_gb + "\n" + getString(R.string.record_pcb_no) + mpu_no);
        }
        // 下载数据
        Context context = getActivity();
        // getActivity can be null if the fragment was detached while this worker was running.
        if(context == null) {
            throw new IllegalStateException("Fragment not attached");
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("mfg_no", mfg);
        map.put("node", node);
        map.put("empl", new SharedUser(context).getUser());
        map.put("mpu_no", mpu_gb);
        downData(context, map);
        callBack.onProgress(98);
    }

    /**
     * Loop bound shared by the burn steps; each step resets it before its own loop.
     */
    private int count = 0;
    
    /**
     * Writes the blank image over the 8192 bytes starting at 0x408000, then polls the status
     * block.
     */
    private void burnClearData() throws Exception {
        callBack.onInfo("2");
        Y15RW.writeProtectAddr();
        // The CRC is recomputed before writing; the length check in downData makes 64 × 256
        // characters cover the string exactly.
        String clearData = crcCheck(dataClear);
        count = 0x40;
        int a = 0;
        callBack.onInfo("C1");
        for (int i = 0; i < count; i++) {
            // Block i goes to 0x408000 + i·128 from characters i·256 to i·256+255; for example i =
            // 1 writes 0x408080 from characters 256–511.
            Y15RW.writeAddr(0x408000L + i * 128L, 128, clearData.substring(0 + i * 256, 256 + i * 256));
            TimeUnit.MILLISECONDS.sleep(20);
            // a runs from 0 to 63, so the last value shown is 98 (63 / 64 × 100 = 98.4).
            int progress = (int) (a * 1.0f / count * 100);
            callBack.onProgress(progress);
            a++;
        }
        // 读
        callBack.onInfo("C2");
        count = 0x40;
        a = 0;
        for (int i = 0; i < count; i++) {
            // These 64 reads of the 14-byte block at 0x407830 are not inspected; they space out
            // the steps while progress is shown.
            Y15RW.readAddr(0x407830L,14);
            int progress = (int) (a * 1.0f / count * 100);
            callBack.onProgress(progress);
            a++;
        }
        String mpu_gb = Y15Model.getPcbNo();
        LogModel.i(TAG, "板号," + mpu_gb);
    }
    
    /**
     * Stamps the current date into a copy of dataBase, recomputes its CRC, optionally converts it,
     * writes it to 0x408000, then sends 8002 and waits.
     */
    private void burnBase() throws Exception {
        callBack.onInfo("3");
        // 更新下载日期
        Date date = new Date();
        String dt = TimeModel.formatDate(date, 11);
        String week = TimeModel.getWeek(date);
        // The stamp is dt's first 6 characters, then the week, then dt's characters 6–11, so dt
        // must have at least 12 characters.
        String dateStamp = dt.substring(0, 6) + week + dt.substring(6, 12);
        // Bytes 0x11E8 to 0x11EE of the image (hex characters 9168 to 9181) are replaced by the
        // date stamp. dateStamp must be exactly 14 hex characters, so week has to give 2 characters, or
        // every later byte shifts.
        String head = dataBase.substring(0,9168);
        String tail = dataBase.substring(9182,16384);
        String base = head + dateStamp + tail;
        // 重新计算 CRC
        base = crcCheck(base);
        // convert
        if (32 == MyApplication.getInstance().getChipType()) {
            base = ConvertModel.convertBase(mContext, base);
        }
        if (Y15INFO.isNewVer) {
            // key is hex text; for example "3A" gives 58.
            int b = Integer.parseInt(key,16);
            base = NativeHandler.TransferBaseString(getActivity(), b, base, Y15RW.VER);
        }
        // The loop below writes only the first 16384 characters, so a longer result is accepted
        // and a shorter one is rejected.
        int temp = base.length();
        if (temp < 16384) {
            throw new Exception("文档解析错误，l = " + temp);
        }
        // 写入
        count = 0x40;
        int a = 0;
        callBack.onInfo("B1");
        for (int i = 0; i < count; i++) {
            Y15RW.writeAddr(0x408000L + i * 128L, 128,
                    base.substring(0 + i * 256, 256 + i * 256));
            TimeUnit.MILLISECONDS.sleep(20);
            int progress = (int) (a * 1.0f / count * 100);
            callBack.onProgress(progress);
            a++;
        }
        // 8002 marks the end of the base write; a 500 ms wait and 128 status polls follow before
        // verifying.
        Y15RW.writeAddr(0x407840L,2,"8002");
        Thread.sleep(500);
        // 读
        callBack.onInfo("B2");
        count = 0x80;
        a = 0;
        for (int i = 0; i < count; i++) {
            Y15RW.readAddr(0x407830L,14);
            int progress = (int) (a * 1.0f / count * 100);
            callBack.onProgress(progress);
            a++;
        }
    }
    
    /**
     * Reads 8192 bytes back from 0x800000 and compares each byte with the downloaded image,
     * skipping a fixed address list.
     */
    private void burnVerify() throws Exception {
        callBack.onInfo("4");
        StringBuilder sb = new StringBuilder();
        count = 0x40;
        int p = 0;
        callBack.onInfo("V1");
        String rData;
        for (int x = 0; x < count; x++) {
            // Block x comes from 0x800000 + x·128, in the same 64-block layout the writes used.
            rData = Y15RW.readAddr(0x800000L + x * 128L, 128);
            TimeUnit.MILLISECONDS.sleep(20);
            // A one-byte read at 0x800000 follows every block read; its reply is not kept.
            Y15RW.readAddr(0x800000L,1);
            TimeUnit.MILLISECONDS.sleep(20);
            int progress = (int) (p * 1.0f / count * 100);
            callBack.onProgress(progress);
            p++;
            // Drops the 6-character prefix and keeps the 256 data characters, so sb ends up 16384
            // characters long.
            sb.append(rData.substring(6, 262));
        }
        // 不参与比对的地址
        String[] ignoreParams = {
                "801FFF",
                "801FFE",
                "8011E8",
                "8011E9",
                "8011EA",
                "8011EB",
                "8011EC",
                "8011ED",
                "8011EF",
                "8011EE",
                "8011E0",
                "8011E1",
                "8011E2",
                "8011E3",
                "8011E4",
                "8011FC",
                "8011FD",
                "8011FE",
                "8011FF"
        };
        // The skipped addresses include 0x1FFE–0x1FFF, where crcCheck puts the CRC, and
        // 0x11E8–0x11EF around the date stamp; burnBase changed both areas before writing.
        // 0x11E0–0x11E4 and 0x11FC–0x11FF are skipped as well.
        String aTemp,a,b,r_temp;
        // 读取的BASE数据
        r_temp = sb.toString();
        MyApplication.getInstance().getChipType();
        // The comparison uses dataBase as downloaded, not the stamped, recomputed and possibly
        // converted string that burnBase wrote.
        String baseData;
        // 引用原档
        baseData = dataBase;
        // 【比较】 -----------------------------------------------------------
        callBack.onInfo("V2");
        // One step per byte, 8192 for a valid image; byte index i is labelled 0x800000 + i, so
        // index 0x11E8 becomes "8011E8".
        count = baseData.length() / 2;
        p = 0;
        for (int i = 0; i < count; i++) {
            aTemp = String.format("%06X", 0x800000 + i);
            int progress = (int) (p * 1.0f / count * 100);
            callBack.onProgress(progress);
            p++;
            if (!Arrays.asList(ignoreParams).contains(aTemp)) {
                a = baseData.substring(i * 2, i * 2 + 2);
                b = r_temp.substring(i * 2, i * 2 + 2);
                // Case is ignored, and the first differing byte stops the burn with its address
                // and both values.
                if (a.compareToIgnoreCase(b) != 0) {
                    throw new Exception("比对失败！\n" + aTemp + " 原档值："
                            + a + " 读取值：" + b);
                }
            }
        }
    }

    /**
     * Come from gtime in downData and fall back to "0" when it is missing.
     */
    private String runTime = "0";
    private String runCount = "0";
    
    /**
     * Writes the date stamp and run counters, reads back the serial and board numbers, saves the
     * record, restarts the board and reports success.
     */
    private void finishBurn() throws Exception {
        callBack.onInfo("5");
        Date date = new Date();
        String dt = TimeModel.formatDate(date, 11);
        String week = TimeModel.getWeek(date);
        // Written below as 8000 + 14-character stamp + 00, which is 20 hex characters, the 0xa
        // bytes given as the length.
        String dateStamp = dt.substring(0, 6) + week + dt.substring(6, 12);
        // 【写入】
        Y15RW.writeAddr(0x407840L,0xa,"8000"+dateStamp+"00");
        // 运行时间和次数
        Thread.sleep(200);
        LogModel.i(TAG, "" + runTime + "," + runCount);
        // 8003A55A plus three 8-digit hex fields make 32 characters, 0x10 bytes; for example
        // runCount "300" gives 0000012C. On chip type 32 only the count goes through
        // convertBig2Little. A non-numeric value throws inside this try and is only logged, so the
        // burn still finishes.
        try {
            if (MyApplication.getInstance().getChipType() == 32) {
                Y15RW.writeAddr(0x407840L,0x10,"8003A55A"+ConvertModel.convertBig2Little(
                        String.format("%08X", Integer.parseInt(runCount)))+String.format("%08X", Integer.parseInt(runTime)) + "00000000");
            } else {
                Y15RW.writeAddr(0x407840L,0x10,"8003A55A"+String.format("%08X", Integer.parseInt(runCount))+String.format("%08X", Integer.parseInt(runTime)) + "00000000");
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        // 获取序列号
        String mfg = Y15Model.getNumY15();
        LogModel.i(TAG, "mfg:" + mfg);
        // 获取板号
        String pcb_no = Y15Model.getPcbNo();
        LogModel.i(TAG, "pcb_no:" + pcb_no);

        // 记录
        ContentValues cv = new ContentValues();
        cv.put("mfg", mfg);
        cv.put("mpu_no", pcb_no);
        cv.put("sheet_no", sheet_no);
        cv.put("node", node);
        cv.put("date", TimeModel.getCurrentTime(20));
        // The record is saved before the restart, so it exists even if the final dialog is never
        // shown.
        ImportModel.saveImport(mContext, cv);
        // 重启主板
        handler.sendMessage(handler.obtainMessage(90,
                "电梯重启中"));
        // Chip type 32 uses the V1 restart, matching the chip-type branches in burnBase and above.
        if (MyApplication.getInstance().getChipType() == 32) {
            Y15Model.restartMpuV1();
        } else {
            Y15Model.restartMpu();
        }
        TimeUnit.MILLISECONDS.sleep(100);
        // The success text is the button label followed by the success string.
        handler.sendMessage(handler.obtainMessage(80,
                bt_burn.getText().toString() + getString(R.string.successfully)));
    }
    
    /**
     * Replaces the last 2 bytes of a hex image with a CRC-16 computed the Modbus way (start
     * 0xFFFF, reflected polynomial 0xA001), and returns a string of the same length.
     */
    private String crcCheck(String strSource) {
        int reg_crc, temp_crc;
        String strCRC;
        // Drops the last 4 hex characters, the CRC slot.
        String temp = strSource.substring(0, strSource.length() - 4);
        byte[] bytes = StringUtils.StringToByteArray(temp);
        if(bytes == null) {
            throw new AssertionError();
        }
        // The CRC also leaves out the last 2 bytes of temp; for a 16384-character image temp holds
        // 8190 bytes and bytes 0–8187 are summed.
        int len = bytes.length - 2;
        reg_crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            temp_crc = 0x00FF & ((int) bytes[i]);
            reg_crc = reg_crc ^ temp_crc;
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x01) == 1) // LSB(b0)=1
                    reg_crc = (reg_crc >> 1) ^ 0xA001;
                else
                    reg_crc = reg_crc >> 1;
            }
        }
        strCRC = String.format("%04X", reg_crc);
        LogModel.i(TAG, "strCRC:" + strCRC);
        // The CRC is stored low byte first; for example 0x1234 is appended as "3412".
        return temp + strCRC.substring(2, 4) + strCRC.substring(0, 2);
    }
}
