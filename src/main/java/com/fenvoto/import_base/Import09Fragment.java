/*
 * Drives a screen that downloads two hex images from a server and writes them over a serial link
 * into a connected device's memory, with a progress row and dialogs. A tap on the burn button
 * hands work to a background HandlerThread. disposeBT makes sure a port is connected, or opens a
 * device picker whose OK result resumes the job. burn then runs, in a fixed order: init with
 * download and checks, the clear image, the main and secondary images, the counters, and a saved
 * record. Worker steps reach the UI only through coded messages to the main-thread handler: 51/52
 * for the button, 71/72 for progress and 11/80/90 for alerts. Fields carry state between steps:
 * the downloaded strings, the key byte, the saved 0x2709 bytes and the run counters.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytcallback.ProgressCallBack1;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * In the lifecycle, initView binds views and the spinner listener, initData reads arguments and
 * starts the worker thread, and onDestroy stops that thread.
 */
public class Import09Fragment extends LazyFragment implements View.OnClickListener {

    private static final String TAG = "YT**Base09Fragment";

    private Button bt_burn;
    private Spinner sp_base;
    private String mfg;
    private String node;
    private String dataClear;
    private String dataBase;
    /**
     * Byte read from 0xC1E0 in burnInit, so 0 to 255. It is passed to NativeHandler.Transfer09
     * whenever isNewWP holds, so it must be set before either image step runs.
     */
    private int key;
    /**
     * Worker thread and its handler, created by initThread from initData; childHandler exists only
     * after initData has run.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Main-thread handler that owns every view update; worker code posts a code here instead of
     * touching views. Messages that arrive once the activity is gone or finishing are dropped.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) return;
            try {
                switch (msg.what) {
                    case 11:
                        // Both button callbacks are empty, so this alert only informs; when code
                        // 11 is sent, burnInit has already returned false.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {

                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // 52 comes from burn's finally, so the button returns and the progress row
                    // hides after success, failure or an unconfirmed stop alike.
                    case 52:
                        bt_burn.setEnabled(true);
                        pb_ll.setVisibility(View.GONE);
                        StyleUtils.changeButton(bt_burn, 11);
                        break;
                    case 51:
                        bt_burn.setEnabled(false);
                        StyleUtils.changeButton(bt_burn, 10);
                        break;
                    // 71 starts a new stage: it shows the stage label and resets the bar to 0 out
                    // of 100.
                    case 71:
                        pb_ll.setVisibility(View.VISIBLE);
                        String progressInfo = LogModel.getMsg(msg);
                        pb_name.setText(progressInfo);
                        pb_bar.setMax(100);
                        pb_bar.setProgress(0);
                        pb_value.setText("0 %");
                        break;
                    case 72:
                        // msg.obj is the Integer boxed by callBack.onProgress, so the cast unboxes
                        // it.
                        int curProgress = (int) msg.obj;
                        pb_bar.setProgress(curProgress);
                        pb_value.setText(curProgress + " %");
                        break;
                    // 90 reports errors caught outside burn's own catch, as both a toast and a
                    // dialog.
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // An error while showing a message is itself reported as code 90 through this same
                // handler.
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    private ProgressBar pb_bar;
    private TextView pb_value;
    private TextView pb_name;
    private String sheet_no;
    private String mpu_no;
    /**
     * count and len are scratch values shared by the write steps; each step resets them before its
     * loop and uses one block (count 1) of 2048 bytes.
     */
    private int count = 0;
    private int len = 0;
    private LinearLayout pb_ll;
    /**
     * Counters from the server's gtime object, kept as decimal strings and written as BCD in
     * burnVerify.
     */
    private String runCount = "0";
    private String runTime = "0";
    private TextView tv_info;
    /**
     * Registered in a field initializer, so registration happens before the fragment starts, as
     * the Activity Result API requires. Only RESULT_OK from the device picker resumes the job, by
     * sending code 2 so burn runs on the worker thread; a cancel does nothing, and the button was
     * never disabled.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                LogModel.i(TAG, "launcher");
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        }
    });
    /**
     * Bridges EntRW and the burn steps to the UI: each call becomes a message, so it can be called
     * from the worker thread.
     */
    ProgressCallBack1 callBack = new ProgressCallBack1() {
        @Override
        public void onProgress(int curProgress) {
            handler.sendMessage(handler.obtainMessage(72, curProgress));
        }

        @Override
        public void onInfo(String curInfo) {
            handler.sendMessage(handler.obtainMessage(71, curInfo));
        }
    };

    /**
     * Refreshed in burnClearData from the possibly transformed clear image, so a rollback writes
     * back exactly what was burned.
     */
    private String savedClearTail = "4743"; // Clear档2709处的两字节，主档校验失败时写回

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
        // Maps the shown label to the node code sent to the server and saved in the record: 出厂档 to
        // 1, 交车档 to 2, 当前档 to 3. Any other label leaves node unchanged.
        sp_base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = view.findViewById(R.id.tv_key);
                String type = textView.getText().toString();
                LogModel.i(TAG, "type:" + type);
                switch (type) {
                    case "出厂档":
                        node = "1";
                        break;
                    case "交车档":
                        node = "2";
                        break;
                    case "当前档":
                        node = "3";
                        break;
                    default:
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
        tv_info.setText("ent base");
        Bundle bundle = getArguments();
        // Starts empty, so arguments that list no known node leave the spinner without an adapter
        // and node null.
        String[] base_type = {};
        if (bundle != null) {
            mfg = bundle.getString("mfg");
            String getJson = bundle.getString("getJson");
            JSONObject object = JSON.parseObject(getJson);
            sheet_no = object.getString("sheet_no");
            mpu_no = object.getString("mpu_no");
            JSONArray array = object.getJSONArray("node");
            // A label is added only for a node code the server listed; the order they appear in is
            // decided by StringUtils.insert.
            if (array.contains("3")) {
                base_type = StringUtils.insert(base_type, "当前档");
            }
            if (array.contains("2")) {
                base_type = StringUtils.insert(base_type, "交车档");
            }
            if (array.contains("1")) {
                base_type = StringUtils.insert(base_type, "出厂档");
            }
            if (base_type != null && base_type.length > 0) {
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, base_type);
                sp_base.setAdapter(adapter1);
                sp_base.setSelection(0, true);
            }
        }
        // Called whether or not arguments were present, so the worker thread exists once initData
        // finishes.
        initThread();
    }

    /**
     * 下载烧录数据
     */
    private void downData(Context context, HashMap map) throws Exception {
        // Runs on the worker thread from burnInit; these blocking network calls hold up that
        // thread, not the UI.
        String get = HttpApi.getToken(context);
        String getJson = HttpImportApi.getBurnData(context, get, map);
        JSONObject object = JSON.parseObject(getJson);

        dataClear = object.getString("blank");
        dataBase = object.getString("burn");
        // A missing or malformed gtime leaves runTime and runCount at "0".
        runTime = "0";
        runCount = "0";
        try {
            JSONObject gtime = object.getJSONObject("gtime");
            runTime = gtime.getString("run_hours");
            runCount = gtime.getString("run_times");
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        // Sizes are counted in hex characters: 4096 for the clear image (2048 bytes) and 8192 for
        // the base image (4096 bytes). Later steps cut fixed substrings at these offsets.
        if (dataClear.length() != 4096) {
            throw new Exception(getString(R.string.clear_error_info) + "\n" + dataClear.length() + "\n" + YTConstants.PLEASE_CONTACT);
        }
        // checkSum parses every pair with Integer.parseInt(…, 16), so a non-hex character throws
        // here and is reported as a clear-image error.
        try {
            checkSum(dataClear);
        } catch (Exception e) {
            throw new Exception(getString(R.string.clear_error_info) + "\n" + LogModel.getMsg(e.toString()) + "\n" + YTConstants.PLEASE_CONTACT);
        }
        if (dataBase.length() != 8192) {
            throw new Exception(getString(R.string.base_error_info) + "\n" + dataBase.length() + "\n" + YTConstants.PLEASE_CONTACT);
        }
        try {
            checkSum(dataBase);
        } catch (Exception e) {
            throw new Exception(getString(R.string.base_error_info) + "\n" + LogModel.getMsg(e.toString()) + "\n" + YTConstants.PLEASE_CONTACT);
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards pending messages; a message already being handled runs
        // until it returns.
        handlerThread.quit();
    }

    private void initThread() {
        // 新开线程处理
        handlerThread = new HandlerThread("base");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Skips work once the activity is gone; returning false lets Handler fall back to
                // its own empty handleMessage.
                if (getActivity() == null || getActivity().isFinishing()) return false;
                try {
                    switch (msg.what) {
                        // Code 1 comes from the button and checks the connection first; code 2
                        // comes from the device picker result and burns directly.
                        case 1:
                            disposeBT();
                            break;
                        case 2:
                            burn();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_burn) {
            try {
                LogModel.i(TAG, "bt_burn");
                childHandler.sendMessage(childHandler.obtainMessage(1));
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    }

    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            // A port that is already connected is switched with change(9) and used at once.
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(9);
                burn();
            } else {
                // Otherwise findSerialPort is asked for a port, and the application's port is
                // fetched again to see what that produced.
                serialModel.findSerialPort(9, false, handler);
                mISerialPort = MyApplication.getInstance().getSerialPort();
                // A USB port needs no choice, so burn runs at once. Any other result, including
                // null, opens DeviceListActivity, and the job continues from launcher's callback.
                if (mISerialPort instanceof UsbSerialPort) {
                    //有线连接，无需选择
                    burn();
                } else {
                    // Posted to the main handler so the picker is launched from the UI thread
                    // rather than this worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 9);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void burn() {
        try {
            // 51 disables the button for the whole job; the finally sends 52 to undo it, even when
            // burnInit returns false.
            handler.sendMessage(handler.obtainMessage(51));
            if (!burnInit()) {
                return;
            }
            // Order matters. burnInit sets key and the downloaded strings, and burnClearData sets
            // savedClearTail, which burnBaseA writes back on a PCB mismatch. burnVerify and
            // finishBurn run only after every image is written.
            burnClearData();
            burnBaseA();
            burnBaseB();
            burnVerify();
            finishBurn();
        } catch (Exception e) {
            // Any step's exception skips the remaining steps and is shown as a code 80 dialog.
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(52));
        }
    }

    /**
     * Unsigned int8 sum
     */
    private static String checkSum(String HexData) {
        String abi = "";
        int checkSumSize = HexData.length() / 2;
        int tmp = 0;
        // Adds each two-character hex byte and folds the total back into 0..255 after each add;
        // one subtraction is enough because the total before was at most 255. For example, "FF02"
        // gives 255, then 257 − 256 = 1, so "01". An odd trailing character is ignored, and an
        // empty string gives "00".
        for (int i = 0; i < checkSumSize; i++) {
            tmp += Integer.parseInt((HexData.substring(i * 2, i * 2 + 2)), 16);
            if (tmp > 255) {
                tmp = tmp - 256;
            }
        }
        abi = String.format("%02X", tmp);

        return abi;
    }

    /**
     * 初始化操作
     *
     * @return 急停未确认时为false
     */
    private boolean burnInit() throws Exception {
        // Nothing is written unless the emergency-stop check passes; otherwise the alert goes out
        // as code 11 and burn only re-enables the button.
        if (!YTMPUCheck.Estop()) {
            handler.sendMessage(handler.obtainMessage(11, getString(R.string.estop_confirm)));
            return false;
        }
        // Stage label "1" marks the init stage on the progress row.
        callBack.onInfo("1");
        callBack.onProgress(10);
        String mpu_gb = "";
        try {
            // A failed PCB read leaves mpu_gb empty, which skips the match check below; burnBaseA
            // later treats empty as a mismatch.
            mpu_gb = YTMPUCheck.MPU_GB();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        callBack.onProgress(30);
        // A mismatch against the sheet's mpu_no aborts with code (-1) before anything is
        // downloaded or written.
        if (!mpu_gb.isEmpty() && !mpu_gb.equals(mpu_no)) {
            throw new Exception(getString(R.string.import_error_01) + "(-1)\n" + getString(R.string.current_pcb_no) + mpu_gb + "\n" + getString(R.string.record_pcb_no) + mpu_no);
        }
        LogModel.i(TAG, "mpu_gb:" + mpu_gb);
        Thread.sleep(200);

        callBack.onProgress(50);
        String keyAddress = "C1E0";
        // One byte at 0xC1E0 parsed as hex, so "3A" gives a key of 58.
        key = Integer.parseInt(EntRW.read(keyAddress, 1, 100), 16);
        LogModel.i(TAG, "key," + key);
        Context context = getActivity();
        if (context == null) {
            // The fragment is detached; burn's catch handles this and its finally runs.
            throw new Exception("context == null");
        }
        // Request parameters for the burn data; mpu_no carries the PCB number just read, which is
        // empty when that read failed.
        HashMap<String, Object> map = new HashMap<>();
        map.put("mfg_no", mfg);
        map.put("node", node);
        map.put("empl", new SharedUser(context).getUser());
        map.put("mpu_no", mpu_gb);
        downData(context, map);
        callBack.onProgress(100);
        return true;
    }

    /**
     * 烧录Clear档
     *
     * @throws Exception
     */
    private void burnClearData() throws Exception {
        callBack.onInfo("2");
        callBack.onProgress(0);
        // Hex offset 3602 is byte 1801 = 0x709, which lands at 0x2709 once the block is written at
        // 0x2000; the log shows those two bytes before and after the transform.
        LogModel.i(TAG, "2709-1:" + dataClear.substring(3602, 3606));
        // When isNewWP holds, the image is transformed with key before writing; otherwise the raw
        // download is written.
        if (isNewWP()) {
            dataClear = NativeHandler.Transfer09(getActivity(), key, dataClear, 0);
        }
        if (dataClear.length() < 4096) {
            throw new Exception("clear档处理出错！" + dataClear);
        }
        // Taken after the transform, so the rollback in burnBaseA restores the bytes exactly as
        // burned.
        savedClearTail = dataClear.substring(3602, 3606);
        LogModel.i(TAG, "2709-2:" + dataClear.substring(3602, 3606));
        String clearData = dataClear;
        String name = "清";
        callBack.onInfo(name);
        long s = System.currentTimeMillis();
        int type = 40000;
        len = 2048;
        // 烧录Clear档
        count = 1;
        EntRW.writeProtect();
        // With count 1 and len 2048, the loop writes one block: address 0x2000 + 2048 × 0 =
        // "2000", taking data characters 0 to 4095.
        for (int i = 0; i < count; i++) {
            String tempA;
            tempA = String.format("%04X", Long.parseLong("2000", 16) + (long) len * i);
            LogModel.i(TAG, "tempA:" + tempA);
            try {
                EntRW.write20(tempA, len, clearData.substring(len * 2 * i, len * 2 * i + len * 2), type, callBack);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                // An error whose text contains 0x0000 is logged and tolerated; any other write
                // error aborts the burn.
                if (!e.toString().contains("0x0000")) {
                    throw new Exception(e.toString());
                }
            }
        }
        callBack.onProgress(100);
        Thread.sleep(1000);
        LogModel.i(TAG, "clear:" + (System.currentTimeMillis() - s));
    }

    /**
     * base档数据处理 + 主档烧录
     *
     * @throws Exception
     */
    private void burnBaseA() throws Exception {
        long s;
        // Base档处理
        Date date = new Date();
        String dt = TimeModel.formatDate(date, 11);
        int tempLen = dataBase.length();
        if (tempLen < 4096) {
            // base数据问题
            throw new Exception("base档长度异常！" + tempLen);
        }
        // The first 4084 characters (2042 bytes) are kept, and the formatted current date is
        // appended in place of the rest of the first half.
        String head = dataBase.substring(0, 4084);
        String zBase = head + dt;
        // Characters 4058 to 4063 are three bytes read as a yyMMdd shipment date.
        String strShipment = zBase.substring(4058, 4064);
        String dtChipUpdate = "120601";
        LogModel.i(TAG, "4058:" + strShipment);
        // tempData is the same image with bytes 1810 and 1811 (characters 3620 to 3623) set to 81
        // 81.
        String tempData = zBase.substring(0, 3620) + "8181" + zBase.substring(3624);
        // The 8181 copy is used when the shipment date is invalid, or earlier than 120601 by
        // string order. For example, "110315" is patched and "130101" keeps its bytes.
        if (isDataTime(strShipment)) { // 有出货日期
            if (strShipment.compareToIgnoreCase(dtChipUpdate) < 0) {
                zBase = tempData;
            }
        } else { // 未记录出货日期
            zBase = tempData;
        }
        LogModel.i(TAG, "1810:" + zBase.substring(3620, 3624));
        String zData = zBase;
        LogModel.i(TAG, "2709:" + zData.substring(3602, 3616));
        // Same key transform as the clear image, applied only for the newer firmware.
        if (isNewWP()) { // WP新版本
            zData = NativeHandler.Transfer09(getActivity(), key, zData, 0);
        }
        int l = zData.length();
        LogModel.i(TAG, "len:" + l);
        if (l < 2048) {
            throw new Exception("base档处理出错！" + dataClear);
        }
        // 烧录主档
        String name = "主";
        callBack.onInfo(name);
        s = System.currentTimeMillis();
        count = 1;
        len = 2048;
        // 写入Base档
        EntRW.writeProtect();
        // Again one 2048-byte block at 0x2000, so the main image overwrites the clear image
        // written there just before.
        for (int i = 0; i < count; i++) {
            String tempZ;
            tempZ = String.format("%04X", Long.parseLong("2000", 16) + (long) len * i);
            LogModel.i(TAG, "tempZ:" + tempZ);
            try {
                EntRW.write20(tempZ, len, zData.substring(len * 2 * i, len * 2 * i + len * 2), 40000, callBack);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                if (!e.toString().contains("0x0000")) {
                    throw new Exception(e.toString());
                }
            }
        }
        LogModel.i(TAG, name + ":" + (System.currentTimeMillis() - s));
        callBack.onProgress(100);

        String mpu_gb = "";
        try {
            mpu_gb = YTMPUCheck.MPU_GB();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        // Unlike in burnInit, an empty PCB read counts as a mismatch here. The saved two bytes go
        // back to 0x2709, and the job stops with code (-2) before the secondary image is written.
        if (mpu_gb.isEmpty() || !mpu_gb.equals(mpu_no)) {
            // 写回Clear档2709处的值
            EntRW.writeProtect();
            EntRW.write20("2709", 2, savedClearTail, 10);
            TimeUnit.MILLISECONDS.sleep(100);
            throw new Exception(getString(R.string.import_error_01) + "(-2)\n" + getString(R.string.current_pcb_no) + mpu_gb + "\n" + getString(R.string.record_pcb_no) + mpu_no);
        }
        LogModel.i(TAG, "pcb:" + mpu_gb);
    }

    /**
     * base档数据处理 + 从档烧录
     *
     * @throws Exception
     */
    private void burnBaseB() throws Exception {
        long s;
        // Waits one second after the main image before starting the secondary write.
        TimeUnit.SECONDS.sleep(1);
        // 烧录从档
        String name = "从";
        callBack.onInfo(name);
        s = System.currentTimeMillis();
        count = 1;
        // 写入Base档
        len = 2048;
        // Characters 4096 to 8189 are the second half minus its last byte (2047 bytes); the
        // recomputed checksum byte is appended, so the block is 2048 bytes again. This half gets
        // no date patch and no key transform.
        String tempDataBase = dataBase.substring(4096, 8190);
        String sum = checkSum(tempDataBase);
        String cBase = tempDataBase + sum;
        for (int i = 0; i < count; i++) {
            String tempC;
            // A single block at 0x6000, passing 150000 where the other images pass 40000.
            tempC = String.format("%04X", Long.parseLong("6000", 16) + (long) len * i);
            LogModel.i(TAG, "tempC:" + tempC);
            try {
                EntRW.write20(tempC, len, cBase.substring(len * 2 * i, len * 2 * i + len * 2), 150000, callBack);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                if (!e.toString().contains("0x0000")) {
                    throw new Exception(e.toString());
                }
            }
        }
        callBack.onProgress(100);
        LogModel.i(TAG, name + ":" + (System.currentTimeMillis() - s));
    }

    /**
     * 写入周次、运行小时数与运行次数并回读
     */
    private void burnVerify() throws Exception {
        String name = "V";
        callBack.onInfo(name);
        callBack.onProgress(10);
        Date date = new Date();
        String week = TimeModel.getWeek(date);
        // The week byte at 0xFFFC is written only when checkVer accepts the firmware version.
        if (checkVer()) {
            EntRW.writeProtect();
            EntRW.write20("FFFC", 1, week, 4);
        }
        callBack.onProgress(30);
        // 写入运行小时数与运行次数
        String t = StringUtils.IntToBCD(runTime, 6, false);
        EntRW.write20("C0F0", 6, t, 10);
        String c = StringUtils.IntToBCD(runCount, 6, true);
        LogModel.i(TAG, t + "," + c);
        EntRW.write20("C0F8", 6, c, 10);
        LogModel.i(TAG, runTime + "," + runCount);
        callBack.onProgress(50);
        String data1 = EntRW.read("C0F0", 6, 150);
        String run_hours = "" + StringUtils.BCDtoInt(data1, false);
        String data2 = EntRW.read("C0F8", 6, 150);
        String run_times = "" + StringUtils.BCDtoInt(data2, true);
        LogModel.i(TAG, run_hours + "," + run_times);
        callBack.onProgress(80);
    }

    /**
     * 完成后记录
     *
     * @throws Exception
     */
    private void finishBurn() throws Exception {
        TimeUnit.MILLISECONDS.sleep(1000);
        // The number is read back from the device, shadowing the mfg field, so the record holds
        // what the device reports. An MPU_GB failure here is not caught, so it aborts before
        // saving.
        String mfg = EntModel.getNumEnt();
        LogModel.i(TAG, "mfg:" + mfg);
        String pcb_no = YTMPUCheck.MPU_GB();
        ContentValues cv = new ContentValues();
        cv.put("mfg", mfg);
        cv.put("mpu_no", pcb_no);
        cv.put("sheet_no", sheet_no);
        cv.put("node", node);
        cv.put("date", TimeModel.getCurrentTime(20));
        // The record is saved before the success dialog, whose text joins the button label with
        // the success string.
        ImportModel.saveImport(mContext, cv);
        callBack.onProgress(100);
        TimeUnit.MILLISECONDS.sleep(100);
        handler.sendMessage(handler.obtainMessage(80, bt_burn.getText().toString() + getString(R.string.successfully)));
    }

    /**
     * 判断是否为新WP
     */
    private boolean isNewWP() throws Exception {
        // Two bytes at 0xFFBC, each turned into an ASCII character.
        String Rdata = EntRW.read("FFBC", 2, 80);
        String strB = String.valueOf((char) Integer.parseInt(Rdata.substring(0, 2), 16));
        String strN = String.valueOf((char) Integer.parseInt(Rdata.substring(2, 4), 16));
        // True when the first character is 'B' and the second sorts at or after '7'. For example,
        // 42 38 gives "B8", true, while 42 36 gives "B6", false.
        return "B".equals(strB) && "7".compareTo(strN) <= 0;
    }

    /**
     * 验证版本号
     */
    public static boolean checkVer() {
        boolean check = false;// 无效
        try {
            String version;
            // Eight bytes at 0xFFB8 read as ASCII text, such as "MPUSB7R0".
            String data = EntRW.read("FFB8", 8, 200);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 8; j++) {
                sb.append((char) Integer.parseInt(data.substring(j * 2, j * 2 + 2), 16));
            }
            version = sb.toString();
            LogModel.i(TAG, "version:" + version);
            String header = version.substring(0, 5);
            // Versions compare as strings, ignoring case, against a minimum for each family:
            // "MPUSB7R0" passes against MPUSB6R3, "MPUSB6R2" fails. Any other family, and any read
            // or parse error, yields false.
            switch (header) {
                case "MPUSB":
                    check = version.compareToIgnoreCase("MPUSB6R3") >= 0;
                    break;
                case "MPUSC":
                    check = version.compareToIgnoreCase("MPUSC4R0") >= 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        return check;
    }

    /**
     * 是否为有效日期
     */
    private boolean isDataTime(String time) {
        boolean isValidTimeDate;
        SimpleDateFormat sdf;
        // SimpleDateFormat is lenient by default, so out-of-range values such as month 13 still
        // count as a valid date; text that does not parse, such as hex letters, returns false.
        sdf = new SimpleDateFormat("yyMMdd");
        try {
            Date date = sdf.parse(time);
            isValidTimeDate = true;
        } catch (ParseException e) {
            LogModel.printEx(TAG, e);
            isValidTimeDate = false;
        }
        return isValidTimeDate;
    }
}
