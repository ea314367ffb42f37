/*
 * Connects to a group control board over a serial port, reads its version and base data, settles
 * which mfg number applies, and then shows a grid of entry buttons. Button taps and result
 * callbacks post numbered messages to childHandler, whose background thread runs connectPCB,
 * readBase and disposeBase. Those methods post numbered messages back to handler on the main
 * thread, which changes the spinner, shows dialogs or toasts, or builds the grid. The fields ver,
 * mfg and rData are written by earlier background steps and read by later ones, so disposeBase
 * relies on readBase having run first, and isConnect gates every grid entry.
 */
package zaltafen.yt.group.activity;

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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.MotCheckActivity;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.group.LocalFt3Activity;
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

public class Ft3MainActivity extends LocalFt3Activity implements View.OnClickListener {
    private Spinner sp_mfg;
    /**
     * Set true by connectPCB or by the device-list result in launcher, and checked on every grid
     * tap before a sub-screen opens; nothing in this class sets it back to false.
     */
    private boolean isConnect;

    /**
     * Version code from Ft3xSend.getVersion; readBase and disposeBase branch on "00", "01" and
     * "02".
     */
    private String ver;
    /**
     * Set only from the spinner selection; readBase works with its own local mfg and does not
     * write this field.
     */
    private String mfg;
    /**
     * Base data returned by Ft3Model.readBase, kept so disposeBase can save or export it after the
     * user picks an mfg number.
     */
    private String rData;

    /**
     * Main-thread side of the message protocol: 11 shows the mfg spinner, 12 hides it and asks
     * about the older board, 13 hides it and builds the grid, 80 shows msg as a dialog and 90
     * shows it as a long toast; any other code is ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 11://选择作番
                        LogModel.i("YT**Ft3MainActivity", "11");
                        sp_mfg.setVisibility(View.VISIBLE);
                        break;
                    case 12:
                        sp_mfg.setVisibility(View.GONE);
                        LogModel.i("YT**Ft3MainActivity", "12," + mfg);
                        // Confirm opens MotCheckActivity with the chosen mfg and closes this
                        // screen; cancel only dismisses, and the grid still appears from the 13
                        // message that disposeBase sends after this 12.
                        CustomDialog.showAlertDialog(mContext, YTConstants.PLEASE_CONTACT +
                                        "\n群控版本较低，请维护群控板升级后继续",
                                getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        Intent intent = new Intent(mContext, MotCheckActivity.class);
                                        intent.putExtra("mfg",mfg);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    case 13://显示入口
                        LogModel.i("YT**Ft3MainActivity", "13");
                        sp_mfg.setVisibility(View.GONE);
                        initGV();
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(Ft3MainActivity.this, LogModel.getMsg(msg), getString(R.string.confirm),
                                getString(R.string.cancel), new CustomDialog.CustomClickListener() {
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
                LogModel.printEx("YT**Ft3MainActivity",e);
                // A failure while handling a message is reported as a toast through this same
                // handler.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Receives the DeviceListActivity result started from connectPCB; on RESULT_OK it marks the
     * board connected and queues message 2, so readBase runs on the background thread and not
     * inside this main-thread callback.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**Ft3MainActivity", "launcher");
                        isConnect = true;
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            }
    );
    /**
     * On RESULT_OK opens Ft3RWActivity; any other result does nothing.
     */
    private final ActivityResultLauncher launcher1 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**Ft3MainActivity", "launcher1");
                        Intent intent = new Intent(Ft3MainActivity.this, Ft3RWActivity.class);
                        startActivity(intent);
                    }
                }
            }
    );

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3MainActivity.class);
        context.startActivity(intent);
    }

    private Handler childHandler;
    private HandlerThread handlerThread;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_main;
    }

    /**
     * initView fills the spinner from the database before initThread creates childHandler; the
     * listeners set in between only fire on user action, by which time the handler exists.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initTitle();
        initThread();
    }

    private void initView() {
        Button bt_pcb = findViewById(R.id.bt_pcb);
        bt_pcb.setOnClickListener(this);

        sp_mfg = findViewById(R.id.sp_mfg);
        initSp();
    }

    private void initListener() {
        sp_mfg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Position 0 is the prompt entry added by getSpinner, so position n maps to
                // mapList entry n-1; for example, position 3 reads mapList.get(2).
                if (position > 0) {
                    try {
                        mfg = mapList.get(position - 1).get("mfg_no");
                        LogModel.i("YT**Ft3MainActivity", "mfg:" + mfg);
                        // Only a seven-character mfg number goes on to message 3; any other
                        // length, or a null mfg_no value, which throws on length(), is reported as
                        // a toast instead.
                        if (mfg.length() != 7) throw new Exception("作番异常，请重新选择 " + mfg);

                        childHandler.sendMessage(childHandler.obtainMessage(3));
                    } catch (Exception e) {
                        LogModel.printEx("YT**Ft3MainActivity",e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
    }

    /**
     * Builds the grid from the function codes returned by FunctionModel.selectItem2, in the fixed
     * order I_2, I_3, I_1; a code absent from the list leaves its entry out, and an empty list
     * gives an empty grid.
     */
    private void initGV() {
        try {
            List<GvEntity> entityList = new ArrayList<>();

            List<String> list = FunctionModel.selectItem2(this, null);
            if (list.contains("I_2")) {
                GvEntity entity = new GvEntity();
                entity.setName(getString(R.string.addr_rw));
                entityList.add(entity);
            }
            if (list.contains("I_3")) {
                GvEntity entity = new GvEntity();
                entity.setName(getString(R.string.quality_connect));
                entityList.add(entity);
            }
            if (list.contains("I_1")) {
                GvEntity entity = new GvEntity();
                entity.setName(getString(R.string.ft3_param));
                entityList.add(entity);
            }

            GridView gv_show = findViewById(R.id.gv_show);
            GvAdapter adapter = new GvAdapter(this, entityList);
            gv_show.setAdapter(adapter);
            gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // A tap is matched by the tapped cell's label text against the same string
                    // resources used to build the entries, so the labels in GvAdapter's tv view
                    // must match those strings exactly.
                    TextView tv = view.findViewById(R.id.tv);
                    String name = tv.getText().toString();
                    if (!name.isEmpty()) {
                        if (name.equals(getString(R.string.addr_rw))) {//参数读写
                            // Each entry requires isConnect; without a connection a dialog
                            // (message 80) asks the user to connect first.
                            if (isConnect) {
                                Ft3RWActivity.jump(mContext);
                            } else
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                        } else if (name.equals(getString(R.string.ft3_param))) {
                            if (isConnect) {
                                Ft3ParamActivity.jump(mContext);
                            } else
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                        } else if (name.equals(getString(R.string.quality_connect))) {
                            if (isConnect) {
                                Ft3QualitySetActivity.jump(mContext);
                            } else
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                        }
                    }
                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**Ft3MainActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initTitle() {
        initTitle(getString(R.string.ft_3x));
    }

    /**
     * Background steps run one at a time in message order: 1 connectPCB, 2 readBase, 3
     * disposeBase. Errors escaping them are shown as a dialog (80). Returning false lets Handler
     * fall through to its own handleMessage, which does nothing here.
     */
    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (isFinishing()) return false;

                try {
                    switch (message.what) {
                        case 1:
                            connectPCB();
                            break;
                        case 2:
                            readBase();
                            break;
                        case 3://处理基本信息
                            disposeBase();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Ft3MainActivity",e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handlerThread != null) {
            // HandlerThread.quit drops messages still queued, so a pending connect, read or
            // dispose step is discarded when the screen closes.
            handlerThread.quit();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_pcb:
                    boolean isLocation = PermitUtils.checkBTPermission(this);
                    LogModel.i("YT**Ft3MainActivity", "isLocation:" + isLocation);
                    // The connection attempt is queued even when the permission check fails; the
                    // toast only warns.
                    if (!isLocation)
                        Toast.makeText(this, getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3MainActivity",e);
        }
    }

    /**
     * If the application already holds a connected port, it calls change(15) on it, marks it
     * connected and reads at once. Otherwise findSerialPort(15, false, handler) looks for one; a
     * UsbSerialPort found that way is used directly, while any other result opens
     * DeviceListActivity on the main thread, and its result comes back through launcher. On an
     * exception the shared port is cleared, so the next attempt goes through the search path
     * again.
     */
    private void connectPCB() {
        try {
            SerialModel serialModel = new SerialModel(this);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(15);
                isConnect = true;
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.connect_successfully)));
                readBase();
            } else {
                serialModel.findSerialPort(15, false, handler);

                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    isConnect = true;
                    readBase();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 15);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            MyApplication.getInstance().setSerialPort(null);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The version is read up to three times, and the loop repeats only while the reply is "00":
     * replies "00","00","02" end with ver "02", and three "00" replies leave ver as "00". A ver of
     * "00" or "01" makes the user pick the mfg number (message 11). A ver of "02" takes it from
     * the base data. Any other version posts nothing.
     */
    private void readBase() {
        boolean isSelect = false;
        try {
            int retry = 0;
            do {
                ver = Ft3xSend.getVersion();
            } while ("00".equals(ver) && ++retry < 3);
            LogModel.i("YT**Ft3MainActivity", "ver," + ver);
            rData = Ft3Model.readBase(mContext, ver);

            if ("00".equals(ver) || "01".equals(ver)) {//查询作番
                isSelect = true;
            } else if ("02".equals(ver)) {
                // Characters 2000 to 2013 of rData (14 characters) are converted by
                // YTModel.getASCII; this local shadows the mfg field, which stays unchanged.
                String mfg = YTModel.getASCII(rData.substring(2000, 2014));
                setTitle(mfg, handler);
                LogModel.i("YT**Ft3MainActivity", "mfg," + mfg);
                // A number containing '*' is not usable, so the spinner is shown as for older
                // versions.
                if (mfg.contains("*")) {//本体作番为预测时，返回选择作番
                    isSelect = true;
                } else {
                    // Base data are saved only when no parameters are stored for this mfg yet;
                    // either way the grid is shown (message 13).
                    String p = Ft3Model.selectParam(mContext, mfg);
                    if (p == null || p.isEmpty()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("mfg", mfg);
                        bundle.putString("ver", ver);
                        bundle.putString("rData", rData);
                        Ft3Model.saveBaseOld(mContext, bundle);
                    }
                    handler.sendMessage(handler.obtainMessage(13));
                }
            }

            if (isSelect) {
                handler.sendMessage(handler.obtainMessage(11));
            }

        } catch (Exception e) {
            LogModel.printEx("YT**Ft3MainActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs after a spinner pick. For "02" nothing is saved here, and the method goes straight to
     * export; this case is reached when the board's own number held '*'. For "00" and "01" the
     * base data are saved under the picked mfg and message 12 raises the older-board dialog.
     * Export then prefers stored parameters for that mfg and falls back to rData, and message 13
     * shows the grid.
     */
    private void disposeBase() {
        try {
            // If readBase never completed, ver is null, so this switch throws and the catch
            // reports the error as message 80.
            switch (ver) {
                case "02":
                    break;
                case "00":
                case "01"://勾选作番
                    LogModel.i("YT**Ft3MainActivity", "mfg," + mfg);
                    setTitle(mfg, handler);

                    Bundle bundle = new Bundle();
                    bundle.putString("mfg", mfg);
                    bundle.putString("ver", ver);
                    bundle.putString("rData", rData);
                    Ft3Model.saveBaseOld(mContext, bundle);

                    handler.sendMessage(handler.obtainMessage(12, mfg));
                    break;
                default:
                    // Other versions return without exporting or showing the grid.
                    return;
            }

            String p = Ft3Model.selectParam(mContext, mfg);
            if (p != null && !p.isEmpty()) {
                Ft3Model.exportBase(mContext, mfg, p);
            } else {
                Ft3Model.exportBase(mContext, mfg, rData);
            }

            handler.sendMessage(handler.obtainMessage(13));
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3MainActivity",e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * One map per group_control row with keys "txt" and "mfg_no", filled once by initSp and
     * indexed by spinner position minus one.
     */
    List<Map<String, String>> mapList = new ArrayList<>();

    //初始化Spinner
    private void initSp() {
        handler.sendMessage(handler.obtainMessage(61, ""));
        try {
            // The inner finally closes the cursor and releases the database link even when the
            // query throws.
            SQLiteDatabase sql = MyDBHelper.getDBHelper(mContext).openLink();
            Cursor cursor = null;
            try {
                String sel = "select * from  group_control";
                cursor = sql.rawQuery(sel, new String[]{});

                int index_text = cursor.getColumnIndex("text");
                int index_mfg_no = cursor.getColumnIndex("mfg_no");

                while (cursor.moveToNext()) {
                    // If a column is missing, getColumnIndex gives -1 and getString throws; the
                    // outer catch then reports the error as message 80.
                    String txt = cursor.getString(index_text);
                    String mfg_no = cursor.getString(index_mfg_no);

                    Map<String, String> map = new HashMap<>();
                    map.put("txt", txt);
                    map.put("mfg_no", mfg_no);
                    mapList.add(map);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                MyDBHelper.getDBHelper(mContext).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3MainActivity",e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62, ""));
        }

        // The adapter is set even after a failed query, and then holds only the prompt entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, getSpinner());
        sp_mfg.setAdapter(adapter);
    }

    /**
     * Puts the prompt first, then each mfg_no in mapList order, which keeps spinner position equal
     * to mapList index plus one; the "txt" values are not shown.
     */
    private List getSpinner() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.select_mfg));
        for (int i = 0; i < mapList.size(); i++) {
            list.add(mapList.get(i).get("mfg_no"));
        }
        return list;
    }
}
