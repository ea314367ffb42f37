/*
 * Reads a door controller's fault records over DrRwModel register calls and shows them either as a
 * history list or as fault and warning grids. initViews builds the views, then starts a worker
 * HandlerThread whose message 1 runs readRecord and message 21 runs clearHistory; all register I/O
 * and sleeps happen there. Results are handed back to the main thread through handler.post
 * runnables and through messages 61/62 (progress dialog), 80 (dialog) and 90 (toast). Register
 * 221B decides the layout: with its low word's bit 0 set, records are paged through registers
 * 2300/2301, otherwise the fixed fault and warning registers 2122 and 2121 are shown. The feature
 * codes in itemList4 gate which views appear and which actions work.
 */
package zaltafen.yt.ytpmdr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.garrilin.view.dialog.DialogList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.StatusModel;
import zaltafen.yt.ytpmdr.adapter.DrHistoryAdapter;
import zaltafen.yt.ytpmdr.adapter.DrInfo13Adapter;
import zaltafen.yt.ytpmdr.adapter.DrWarnAdapter;
import zaltafen.yt.ytpmdr.entity.DrHistoryEntity;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.entity.DrLightEntity;
import zaltafen.yt.ytpmdr.model.DRInfo;
import zaltafen.yt.ytpmdr.model.DrFaultModel;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;

/*
* 故障列表、历史记录界面
* */
public class DrRecordActivity extends LocalDrActivity {

    private static final String TAG = "YT**DrRecordActivity";

    /**
     * The two grids are filled only on the branch of read() that uses registers 2122 and 2121,
     * inside the ll_old container.
     */
    private UserGridView gv_error, gv_warn;
    private ListView lv_history;
    private LinearLayout ll_old, ll_new;
    private TextView tv_info;
    private Button bt_clear;
    /**
     * The worker thread and its handler run every register read and write, so the sleeps in
     * clearHistory and read never block the UI.
     */
    private HandlerThread handlerThread;
    private DialogList dialogList;
    private Handler childHandler;
    /**
     * list holds the DrHistoryEntity records built on the worker thread; the same list feeds
     * DrHistoryAdapter, so a tapped row index maps directly to an element. itemList4 holds the
     * feature codes G_1_4_1 (show records), G_1_4_2 (open a record) and G_1_4_3 (show the clear
     * button).
     */
    private List list, itemList4;
    private String mfg;
    /**
     * Taken from register 0000 on the paged-record branch; parseInfo passes it to
     * DrModel.getDirection, and it is also sent to DrRecordItemActivity.
     */
    private int version;

    /**
     * Main-thread handler driven by the worker thread: 61 shows the progress dialog, 62 hides it,
     * 80 shows a dialog with msg, 90 shows msg as a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };


    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_record;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrRecordActivity.class);
        context.startActivity(intent);
    }

    /**
     * initData must run before initListener, because the clear button's listener sends to
     * childHandler, which initData creates. Any setup exception is shown as a toast rather than
     * crashing the activity.
     */
    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initData();
            initTitle();
            initListener();
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to DrToolActivity and closes this screen instead of popping the task stack;
        // the title back button does the same.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrToolActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        initTitle(getString(R.string.dr_fault_history));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // Cancelling any earlier dialog keeps repeated taps on the menu from stacking
                // several dialogs.
                if (dialogList != null)
                    dialogList.cancel();
                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext).
                            setMessage(getString(R.string.xdr)).
                            setList(drPage.getListItem(3, itemList3)).
                            setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        // A stored key time equal to the current time string
                                        // (format 10) opens DrPTCActivity directly; any other
                                        // value first routes through ProtectActivity via
                                        // launcherProtect.
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if (dialogList != null) {
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            Intent intent1 = new Intent(mContext, ProtectActivity.class);
                                            intent1.putExtra("flag", 2);
                                            launcherProtect.launch(intent1);
                                        }

                                    } else {
                                        // Every other entry is resolved by DrPage.jump; this
                                        // screen then closes.
                                        drPage.jump(name);
                                        if (dialogList != null) {
                                            dialogList.cancel();
                                        }
                                        finish();
                                    }
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    /**
     * 初始化view
     */
    private void initView() {
        gv_error = findViewById(R.id.gv_error);
        gv_warn = findViewById(R.id.gv_warn);
        lv_history = findViewById(R.id.lv_history);
        ll_old = findViewById(R.id.ll_old);
        ll_new = findViewById(R.id.ll_new);
        tv_info = findViewById(R.id.tv_info);
        bt_clear = findViewById(R.id.bt_clear);

    }

    /*
    按钮点击事件监听
     */
    private void initListener() {
        bt_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear runs on the worker thread because clearHistory sleeps and talks to the
                // device.
                childHandler.sendMessage(childHandler.obtainMessage(21));    //清空
            }
        });

        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // Without feature G_1_4_2, tapping a row does nothing.
                if (itemList4.contains("G_1_4_2")) {
                    try {
                        DrHistoryEntity entity = (DrHistoryEntity) list.get(i);
                        Intent intent = new Intent(mContext, DrRecordItemActivity.class);
                        intent.putExtra("data", entity.getData());
                        intent.putExtra("mfg", mfg);
                        intent.putExtra("version", version);
                        LogModel.i(TAG, "mfg," + mfg);
                        startActivity(intent);
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * 初始化data
     */
    private void initData() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Message 1 is queued right away, so records start loading as soon as the thread is ready.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        readRecord();
                        break;
                    case 21:    //清空历史记录
                        clearHistory();
                        break;
                }
                return false;
            }

        });
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /*
    清空失败历史记录
     */
    private void clearHistory() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            // The one-second pauses around the status read and the clear command give the
            // controller time between register accesses.
            Thread.sleep(1000);
            String d01 = DrRwModel.read1("2101", 1);
            int i01 = Integer.parseInt(d01, 16);
            // i01 is the whole status word and i4 is its lowest hex digit; for example, d01 "1A0C"
            // gives i4 = 12, which blocks the clear.
            int i4 = Integer.parseInt(d01.substring(3, 4), 16);
            if (!NumberUtils.isBitV1(i01, 7) && i4 != 12) {
                // Writing 0007 to register 2000 issues the clear; read() then reloads the records
                // so the screen shows the cleared state.
                DrRwModel.write1("2000", "0007");
                Thread.sleep(1000);
                read();
            } else {
                handler.sendMessage(handler.obtainMessage(80, "不可操作，门机处于警告或故障状态"));
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // The progress dialog is hidden in finally so it closes on success, on rejection and
            // on exceptions.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void readRecord() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            try {
                // A failed manufacturer read is only logged; mfg keeps its earlier value and
                // loading continues.
                mfg = DrModel.getMFG();
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
            if (mfg != null) {
                // An empty manufacturer string, or one containing "*", leaves the title unchanged.
                if (!mfg.isEmpty() && !mfg.contains("*")) {
                    setTitle(mfg, handler);
                    LogModel.i(TAG, "mfg:" + mfg);
                }
            }
            // itemList4 has to be set before read(), because the runnables that read() posts
            // consult it.
            itemList4 = FunctionModel.selectItem4(mContext, mfg);
            LogModel.i(TAG, "p," + lv_history.getFirstVisiblePosition());
            read();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void read() throws Exception {
        // Two registers come back as eight hex digits: chars 0-4 are the first word and chars 4-8
        // are the second.
        String d1b = DrRwModel.read1("221B", 2);
        int i1c = Integer.parseInt(d1b.substring(4, 8), 16);
        LogModel.i(TAG, "d1b," + d1b);
        LogModel.i(TAG, "i03," + i1c);
        // Bit 0 of the second word selects the paged-record branch; otherwise the fixed fault and
        // warning registers are read.
        if (NumberUtils.isBitV1(i1c, 0)) {
            String d00 = DrRwModel.read1("0000", 1);
            version = Integer.parseInt(d00, 16);
            //新协议
            String d2300 = DrRwModel.read1("2300", 1);
            LogModel.i(TAG, "d2300," + d2300);
            // H2B turns the first word of 2300 into 16 binary digits, e.g. "8500" becomes
            // "1000010100000000".
            String t2300 = H2B(d2300.substring(0, 4));
            LogModel.i(TAG, "t2300," + t2300);
            // From that example, value1 = binary 0000101 = 5 (count from bits 1-7) and value2 = 1
            // (top bit).
            int value1 = Integer.parseInt(t2300.substring(1, 8), 2);
            int value2 = Integer.parseInt(t2300.substring(0, 1), 2);
            // value3 is the low byte and value4 is the high byte of 221B's first word; for
            // example, d1b "0C03..." gives value3 = 3 and value4 = 12.
            int value3 = Integer.parseInt(d1b.substring(2, 4), 16);
            int value4 = Integer.parseInt(d1b.substring(0, 2), 16);
            LogModel.i(TAG, value1 + "," + value2 + "," + value3 + "," + value4);

            // A count of zero means there are no stored records, so an empty-state text is shown
            // instead of the list.
            if (value1 == 0) {
                // 无数据
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ll_old.setVisibility(View.GONE);
                        if (itemList4.contains("G_1_4_1")) {
                            lv_history.setVisibility(View.GONE);
                            tv_info.setVisibility(View.VISIBLE);
                            tv_info.setText(getString(R.string.null_error));
                        }
                        if (itemList4.contains("G_1_4_3")) {
                            bt_clear.setVisibility(View.VISIBLE);
                        } else {
                            bt_clear.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // A new list is built on every read, so records from an earlier read never mix
                // into the adapter.
                list = new ArrayList<Object>();
                //总共有几条故障记录读取几次
                if (value2 == 0) {//新记录从头读取
                    for (int i = 0; i < value1; i++) {
                        //写入新的偏移值
                        DrRwModel.write1("2300", String.format("%04X", i));
                        String d2301 = DrRwModel.read1("2301", value4 - 1);
                        LogModel.i(TAG, "d2301," + d2301);
                        DrHistoryEntity entity = parseInfo(d2301);
                        entity.setRecord_data(d2301);
                        entity.setRecord_cnt(i + "");
                        // The timestamp stored with the record is the phone's current time; the
                        // record's own time is parsed separately in parseInfo.
                        String time = TimeModel.getCurrentTime(20);
                        entity.setRecord_time(time);
                        list.add(entity);
                    }
                } else {
                    //从最后读取
                    for (int i = 0; i < value3; i++) {
                        //写入新的偏移值
                        DrRwModel.write1("2300", String.format("%04X", i));
                        String d2301 = DrRwModel.read1("2301", value4 - 1);
                        LogModel.i(TAG, "d2301," + d2301);
                        DrHistoryEntity entity = parseInfo(d2301);
                        entity.setRecord_data(d2301);
                        entity.setRecord_cnt(i + "");
                        String time = TimeModel.getCurrentTime(20);
                        entity.setRecord_time(time);
                        list.add(entity);
                    }
                }
                // The records are saved only if some were read.
                if (!list.isEmpty()) {
                    DrFaultModel.saveRecord(mContext, list);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ll_old.setVisibility(View.GONE);
                        if (itemList4.contains("G_1_4_3")) {
                            bt_clear.setVisibility(View.VISIBLE);
                        } else {
                            bt_clear.setVisibility(View.GONE);
                        }
                        if (itemList4.contains("G_1_4_1")) {
                            lv_history.setVisibility(View.VISIBLE);
                            tv_info.setVisibility(View.GONE);
                            DrHistoryAdapter adapter = new DrHistoryAdapter(mContext, list);
                            lv_history.setAdapter(adapter);
                        }
                    }
                });
            }
        } else {
            // Eight fault registers are read; the first row of the grid is a fixed header.
            String data = DrRwModel.read1("2122", 8);
            LogModel.i(TAG, "2122--" + data);
            final List<DrInfoEntity> entityList = new ArrayList<DrInfoEntity>();
            DrInfoEntity entity1 = new DrInfoEntity();
            entity1.setName("故障");
            entity1.setInfo("说明");
            entityList.add(entity1);
            for (int i = 0; i < 8; i++) {
                // Each register is four hex digits, and only its low byte is used; for i = 1,
                // chars 6-8 are taken.
                String temp = data.substring(4 * i + 2, 4 * i + 4);
                Thread.sleep(100);
                LogModel.i(TAG, i + "error:" + temp);
                entity1 = new DrInfoEntity();
                entity1.setName(temp);
                entity1.setInfo(DRInfo.getDrInfo(mContext, temp));
                entityList.add(entity1);
            }
            // Register 2121 is converted into warning lights by StatusModel.getWarn.
            String data1 = DrRwModel.read1("2121", 1);
            final List<DrLightEntity> warnList = StatusModel.getWarn(mContext, data1);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    bt_clear.setVisibility(View.GONE);
                    lv_history.setVisibility(View.GONE);
                    tv_info.setVisibility(View.GONE);
                    if (itemList4.contains("G_1_4_1")) {
                        ll_old.setVisibility(View.VISIBLE);
                        DrInfo13Adapter drInfoAdapter = new DrInfo13Adapter(mContext, entityList);
                        gv_error.setAdapter(drInfoAdapter);
                        DrWarnAdapter warnAdapter = new DrWarnAdapter(mContext, warnList);
                        gv_warn.setAdapter(warnAdapter);
                    }
                }
            });
        }
    }

    /**
     * rData is a hex string with fixed character offsets: 2-4 error code, 6 state, 7 mode, 8-12
     * I/O status, 12-16 position, 44-56 time. Any failure is wrapped and rethrown, so one bad
     * record aborts the whole read() before the list is shown.
     */
    private DrHistoryEntity parseInfo(String rData) throws Exception {
        DrHistoryEntity entity = new DrHistoryEntity();
        entity.setData(rData);
        try {
            String time = rData.substring(44, 56);

            //1.通过data，获取时间
            if (time.startsWith("000000")) {
                entity.setTime("--");
            } else {
                Date date = null;
                SimpleDateFormat sdf1 = null, sdf2 = null;
                try {
                    // The twelve digits are read as yyMMddHHmmss and reformatted with separators.
                    // The default lenient parsing accepts out-of-range fields by rolling them
                    // over.
                    sdf1 = new SimpleDateFormat("yyMMddHHmmss");     //定义解析日期格式
                    date = sdf1.parse(time);                    //解析日期字符串
                    sdf2 = new SimpleDateFormat("yy-MM-dd HH:mm:ss");  //定义格式化日期格式
                } catch (ParseException e) {
                    LogModel.printEx(TAG, e);
                }
                // If parsing failed, the raw twelve digits are shown instead.
                if (date != null) {
                    entity.setTime(sdf2.format(date));      //格式化日期
                } else {
                    entity.setTime(time);
                }
            }

            //2.通过data，获取故障码
            String err_code = rData.substring(2, 4);
            int codeBits = Integer.parseInt(err_code, 16);
            // This is a string comparison, so "E0" through "FF" count as fault codes, while e.g.
            // "9F" or "0A" follow the warning path.
            if (err_code.compareToIgnoreCase("E0") >= 0) {
                entity.setCode_name("故障码");
                entity.setCode(err_code);
            } else {
                entity.setCode_name("警告码");
                // When NumberUtils.getCount of the code byte exceeds 1, a generic
                // multiple-warnings label replaces a single warning code.
                if (NumberUtils.getCount(codeBits) > 1) {
                    entity.setCode("多警告");
                } else {
                    entity.setCode(DrModel.getWarnCode(codeBits));
                }
            }

            //3.通过data，获取当前位置
            String dr_pos = rData.substring(12, 16);
            entity.setPosition(NumberUtils.getSign(dr_pos));

            //4.通过data，获取运行方向
            String io_status = rData.substring(8, 12);
            // Binary digits 9-10 of the 16-bit I/O word carry the run direction, which is decoded
            // by firmware version.
            String temp_d = NumberUtils.hexWord2Binary(io_status).substring(9, 11);
            entity.setDirection(DrModel.getDirection(version, temp_d));

            //5.通过data，获取模式
            String mode = rData.substring(7, 8);
            // A single hex digit selects the mode; the word "模式" is stripped from its label.
            entity.setMode(DrModel.getMode(Integer.parseInt(mode, 16)).replace("模式", ""));

            //6.通过data，获取开关门状态
            String state = rData.substring(6, 7);
            entity.setState(DrModel.getState(Integer.parseInt(state, 16)));

        } catch (Exception e) {
            throw new Exception(e);
        }
        return entity;
    }

    /**
     * The launcher is registered during field initialisation, which satisfies the androidx
     * requirement that it be registered before the activity starts.
     */
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcherProtect");
                    if (result.getResultCode() == RESULT_OK) {
                        Intent it = new Intent(mContext, DrPTCActivity.class);
                        startActivity(it);
                        finish();
                    }
                    // The menu dialog is cancelled whether or not the protection screen returned
                    // RESULT_OK.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                }
            });

    /**
     * Converts a hex string to zero-padded binary digits, four per input character, e.g. "0085"
     * becomes "0000000010000101".
     */
    public String H2B(String data) {
        if (data != null && !data.isEmpty()) {
            // The value is masked to its low 16 bits, so for longer inputs the padding fills zeros
            // ahead of those 16 bits.
            StringBuilder BD = new StringBuilder(Integer.toBinaryString(0xFFFF & Integer.parseInt(data, 16)));
            while (BD.length() < data.length() * 4) {
                BD.insert(0, "0");
            }
            return BD.toString().toUpperCase();
        } else {
            // Null or empty input yields sixteen zeros, which read() turns into a record count of
            // zero.
            return "0000000000000000";
        }
    }
}
