/*
 * Drives the FT3.x group-control board screen: it connects to the board, reads its version and
 * base parameters, settles on a job number (mfg) and then shows the function grid. The connect
 * button queues message 1 on the worker thread, which runs connectPCB. That method uses an already
 * connected serial port, a USB port, or the Bluetooth picker whose OK result queues message 2.
 * Either way readBase runs, and it either sends 13 to build the grid or 11 to show the spinner;
 * choosing a spinner entry queues 3 for disposeBase. The fields ver, rData, mfg and isConnect are
 * written on the worker thread and read by the main-thread handler and the click listeners.
 */
package zaltafen.yt.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.FdtCheckActivity;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * @description: 群控FT3.x
 */
public class Ft3MainActivity extends BaseFt3Activity implements View.OnClickListener {

    /**
     * Version code from Ft3xSend.getVersion, set by readBase; disposeBase switches on it, so
     * disposeBase relies on readBase having run first.
     */
    private String ver;
    /**
     * Base parameter data read in readBase; disposeBase later saves or exports it.
     */
    private String rData;
    private Spinner sp_mfg;
    /**
     * Job number taken from the spinner selection; disposeBase and the upgrade dialog in case 12
     * both use it.
     */
    private String mfg;
    /**
     * Created in initThread, which initViews calls last; the connect, read and dispose messages
     * all go through it.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Set true once a serial or Bluetooth link is up; the grid items check it before opening a
     * sub-screen.
     */
    private boolean isConnect;

    /**
     * Main-thread handler for UI work posted from the worker thread: 11 shows the job spinner, 12
     * hides it and offers the board upgrade, 13 hides it and builds the grid, 80 shows a dialog
     * with the message text and 90 shows a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after the activity starts finishing, so no view or dialog
            // of a closing screen is touched.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 11:
                        LogModel.i("YT**Ft3MainActivity", "11");
                        sp_mfg.setVisibility(View.VISIBLE);
                        break;
                    case 12:
                        sp_mfg.setVisibility(View.GONE);
                        LogModel.i("YT**Ft3MainActivity", "12," + mfg);
                        // Confirming opens FdtCheckActivity with the current mfg and closes this
                        // screen; cancelling only closes the dialog.
                        CustomDialog.showAlertDialog(mContext, YTConstants.PLEASE_CONTACT + "\n群控版本较低，请维护群控板升级后继续", getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent(mContext, FdtCheckActivity.class);
                                intent.putExtra("mfg", mfg);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 13:
                        LogModel.i("YT**Ft3MainActivity", "13");
                        sp_mfg.setVisibility(View.GONE);
                        initGV();
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(Ft3MainActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {

                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**Ft3MainActivity", e);
                // A failure while handling a message is shown as a toast by re-sending it as code
                // 90.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /* 取得藍芽連接結果 */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The device list returns RESULT_OK once the Bluetooth link is made; the
                        // base read is then queued as message 2 so it runs on the worker thread,
                        // not here on the main thread.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            LogModel.i("YT**Ft3MainActivity", "launcher");
                            isConnect = true;
                            childHandler.sendMessage(childHandler.obtainMessage(2));
                        }
                    });

    private final ActivityResultLauncher<Intent> launcher1 =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            LogModel.i("YT**Ft3MainActivity", "launcher1");
                            Intent intent = new Intent(Ft3MainActivity.this, Ft3RWActivity.class);
                            startActivity(intent);
                        }
                    });

    /**
     * One map per group_control row with keys txt and mfg_no; index i matches spinner position i +
     * 1, because position 0 holds the placeholder.
     */
    List<Map<String, String>> mapList = new ArrayList<>();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_main;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // Order matters: initListener uses sp_mfg, which initView assigns, and childHandler only
        // exists once initThread has run.
        super.initViews();
        initView();
        initListener();
        initTitle();
        initThread();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        Button bt_pcb = findViewById(R.id.bt_pcb);
        bt_pcb.setOnClickListener(this);
        sp_mfg = findViewById(R.id.sp_mfg);
        // 作番
        initSp();
    }

    private void initListener() {
        sp_mfg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder "select" entry, so it is ignored; for example,
                // position 2 reads mapList index 1.
                if (position > 0) {
                    try {
                        mfg = mapList.get(position - 1).get("mfg_no");
                        LogModel.i("YT**Ft3MainActivity", "mfg:" + mfg);
                        // Only a 7-character job number is accepted; anything else, including a
                        // null value that throws here, ends in a toast and no message 3.
                        if (mfg.length() != 7) {
                            throw new Exception("作番异常，请重新选择 " + mfg);
                        }
                        // Queues disposeBase on the worker thread, because it saves data and sends
                        // to the board.
                        childHandler.sendMessage(childHandler.obtainMessage(3));
                    } catch (Exception e) {
                        LogModel.printLog("YT**Ft3MainActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initGV() {
        try {
            List<GvEntity> entityList = new ArrayList<>();
            // The grid shows only the functions whose codes are in the returned list, always in
            // this order: I_2 (address read/write), I_3 (quality), I_1 (parameters).
            List<String> mFunctionModel = FunctionModel.selectItem2(this, null);
            if (mFunctionModel.contains("I_2")) {
                GvEntity gvEntity = new GvEntity();
                gvEntity.setName(getString(R.string.addr_rw));
                entityList.add(gvEntity);
            }

            if (mFunctionModel.contains("I_3")) {
                GvEntity gvEntity = new GvEntity();
                gvEntity.setName(getString(R.string.quality_connect));
                entityList.add(gvEntity);
            }

            if (mFunctionModel.contains("I_1")) {
                GvEntity gvEntity = new GvEntity();
                gvEntity.setName(getString(R.string.ft3_param));
                entityList.add(gvEntity);
            }

            GridView gv_show = findViewById(R.id.gv_show);
            GvAdapter gvAdapter = new GvAdapter(this, entityList);
            gv_show.setAdapter(gvAdapter);

            //添加事件
            gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Clicks are matched by the label shown, not by position, because the grid's
                    // entries and their positions depend on which function codes are present.
                    TextView tv = v.findViewById(R.id.tv);
                    String name = tv.getText().toString();
                    if (!name.isEmpty()) {
                        if (name.equals(getString(R.string.addr_rw))) {
                            // Each target screen opens only after a link is made; otherwise a
                            // dialog asks the user to press the connect button first.
                            if (isConnect) {
                                Ft3RWActivity.jump(mContext);
                            } else {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                            }
                        } else if (name.equals(getString(R.string.ft3_param))) {
                            if (isConnect) {
                                Ft3ParamActivity.jump(mContext);
                            } else {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                            }
                        } else if (name.equals(getString(R.string.quality_connect))) {
                            if (isConnect) {
                                Ft3QualitySetActivity.jump(mContext);
                            } else {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3MainActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initTitle() {
        setTitle(getString(R.string.ft_3x), handler);
    }

    private void initThread() {
        // One looper thread runs messages 1, 2 and 3 one after another, so connecting, reading and
        // disposing never overlap.
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                if (isFinishing()) return false;
                try {
                    switch (message.what) {
                        case 2:
                            readBase();
                            break;
                        case 1:
                            connectPCB();
                            break;
                        case 3:
                            disposeBase();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**Ft3MainActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper stops the worker thread; messages still queued on it are not
        // handled.
        if (handlerThread != null) handlerThread.quit();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_pcb:
                    // A missing Bluetooth permission only produces a warning toast; the connect
                    // attempt below is still queued.
                    boolean isLocation = PermitUtils.checkBTPermission(this);
                    LogModel.i("YT**Ft3MainActivity", "isLocation:" + isLocation);
                    if (!isLocation) {
                        Toast.makeText(this, getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                    }
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3MainActivity", e);
        }
    }


    private void connectPCB() {
        try {
            SerialModel serialModel = new SerialModel(this);
            //判断串口状态
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            // If the application already holds a connected port, it is switched with change(15)
            // and the base is read at once on this worker thread.
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(15);
                isConnect = true;
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.connect_successfully)));
                readBase();
            } else {
                // Otherwise a port is searched for and the stored port fetched again: a USB port
                // is read directly, and anything else leads to the Bluetooth device list. That
                // list is posted to the main thread, and its result comes back through launcher.
                serialModel.findSerialPort(15, false, handler);
                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    isConnect = true;
                    readBase();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //藍芽
                            Intent intent = new Intent(Ft3MainActivity.this, DeviceListActivity.class);
                            intent.putExtra("eltype", 15);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // On any failure the application's stored port is set to null before the error dialog
            // is shown.
            MyApplication.getInstance().setSerialPort(null);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void readBase() {
        boolean isSelect = false;
        try {
            int version = 0;
            // Asks for the version up to three times while the board answers "00": reads 1 and 2
            // of "00" bring the counter to 1 and 2 and retry, and read 3 brings it to 3 and stops.
            do {
                ver = Ft3xSend.getVersion();
            } while ("00".equals(ver) && ++version < 3);
            LogModel.i("YT**Ft3MainActivity", "ver," + ver);
            // 读基本参数
            rData = Ft3Model.readBase(mContext, ver);
            // Versions "00" and "01" always need a manual job choice (message 11). For "02" the
            // job number is taken from the data. Any other version sends no message.
            if (!"00".equals(ver) && !"01".equals(ver)) {
                if ("02".equals(ver)) {
                    // Takes the 14 characters at offsets 2000 to 2013 of the base data. This local
                    // mfg hides the field, so the field still holds only the spinner's choice.
                    String mfg = YTModel.getASCII(rData.substring(2000, 2014));
                    LogModel.i("YT**Ft3MainActivity", "mfg," + mfg);
                    // A '*' in the extracted job number falls back to the manual spinner choice.
                    if (!mfg.contains("*")) {
                        String param = Ft3Model.selectParam(mContext, mfg);
                        // Base data is saved only when nothing is stored yet for this job number;
                        // the grid is shown in both cases.
                        if (param == null || param.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("mfg", mfg);
                            bundle.putString("ver", ver);
                            bundle.putString("rData", rData);
                            Ft3Model.saveBaseOld(mContext, bundle);
                        }
                        handler.sendMessage(handler.obtainMessage(13));
                    } else {
                        isSelect = true;
                    }
                }
            } else {
                isSelect = true;
            }
            if (isSelect) handler.sendMessage(handler.obtainMessage(11));
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3MainActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void disposeBase() {
        try {
            // "00" and "01" save the base in the old format and send 12. With no break they then
            // fall into the "02" case, so the export runs and 13 is sent as well.
            switch (ver) {
                case "00":
                case "01":
                    LogModel.i("YT**Ft3MainActivity", "mfg," + mfg);
                    Bundle bundle = new Bundle();
                    bundle.putString("mfg", mfg);
                    bundle.putString("ver", ver);
                    bundle.putString("rData", rData);
                    Ft3Model.saveBaseOld(mContext, bundle);
                    handler.sendMessage(handler.obtainMessage(12, mfg));
                case "02":
                    // Parameters already stored for the job take precedence over the freshly read
                    // rData when exporting.
                    String param = Ft3Model.selectParam(mContext, mfg);
                    if (param != null && !param.isEmpty()) {
                        Ft3Model.exportBase(mContext, mfg, param);
                    } else {
                        Ft3Model.exportBase(mContext, mfg, rData);
                    }
                    handler.sendMessage(handler.obtainMessage(13));
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3MainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Loads every group_control row into mapList on the main thread during setup, then fills the
     * spinner from it.
     */
    private void initSp() {
        handler.sendMessage(handler.obtainMessage(61, ""));
        try {
            SQLiteDatabase sql = MyDBHelper.getDBHelper(mContext).openLink();
            Cursor cursor = null;
            try {
                String sel = "select * from  group_control";
                cursor = sql.rawQuery(sel, new String[]{});
                int index_text = cursor.getColumnIndex("text");
                int index_mfg_no = cursor.getColumnIndex("mfg_no");
                String txt;
                while (cursor.moveToNext()) {
                    txt = cursor.getString(index_text);
                    String mfg_no = cursor.getString(index_mfg_no);
                    Map<String, String> map = new HashMap<>();
                    map.put("txt", txt);
                    map.put("mfg_no", mfg_no);
                    mapList.add(map);
                }
            } finally {
                // The cursor and the database link are closed even when the query throws.
                if (cursor != null) cursor.close();
                MyDBHelper.getDBHelper(mContext).closeLink();
            }
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3MainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62, ""));
        }
        // Set after all error handling, so the spinner always gets at least the placeholder entry,
        // even if the query failed.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, getSpinner());
        sp_mfg.setAdapter(adapter);
    }

    /**
     * 给下拉列表赋值<br>
     */
    private List<String> getSpinner() {
        // The placeholder goes first and the job numbers follow in mapList order; this keeps the
        // position − 1 lookup in the selection listener aligned.
        List<String> item = new ArrayList<>();
        item.add(getString(R.string.select_mfg));
        for (int i = 0; i < mapList.size(); i++) {
            item.add(mapList.get(i).get("mfg_no"));
        }
        return item;
    }

}
