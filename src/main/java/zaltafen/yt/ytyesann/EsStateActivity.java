/*
 * Shows a live status screen with two tabs: a running-status grid plus a warning-lamp list, and an
 * I/O lamp grid, each filled by polling EsModel.readMPUG. A Timer runs the task every 200 ms. The
 * task reads the field page to decide which reader to call, and page is set by the tab clicks,
 * error dialogs and lifecycle callbacks. Each reader parses the returned hex string on the timer
 * thread, then posts the finished adapters to the main-thread handler. The same handler also shows
 * and cancels the wait dialog, the retry dialogs and toasts.
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.widget.UserListView;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.adapter.IOAdapter;
import zaltafen.yt.ytyesann.adapter.IOEntity;
import zaltafen.yt.ytyesann.adapter.LampAdapter;
import zaltafen.yt.ytyesann.adapter.StateAdapter;
import zaltafen.yt.ytyesann.adapter.StateEntity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class EsStateActivity extends BaseEsActivity implements
        View.OnClickListener {

    private static final String TAG = "**EsStateActivity";

    /**
     * Selects the work of each timer tick: 2 polls running status, 3 polls I/O, and any other
     * value (0 after an error, pause or destroy) makes the tick do nothing.
     */
    private int page;
    /**
     * Holds the page that was active when onPause zeroed page, so onResume can restore it. A value
     * of 0 means there is nothing to restore.
     */
    private int pausedPage;
    /**
     * When true, the next tick's message 1 opens the wait dialog. It is set by tab selection and
     * startup, and cleared in each tick's finally block, so the dialog is meant for the first poll
     * after a switch.
     */
    private boolean isTip;

    private Timer timer;
    private UserGridView gv_current, gv_io;
    private UserListView lv_warn;
    private TextView tv_two, tv_three;
    private LinearLayout ll_realtime, ll_io;

    private AlertDialog dialog;

    /**
     * A TimerTask instance can be scheduled only once, so initData must not run twice on the same
     * activity.
     */
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            switch (page) {
                case 2:
                    try {
                        // Message 1 is sent before the blocking read so the wait dialog can appear
                        // while setCurrent runs. The finally block's message 2 closes it whether
                        // or not the read succeeds.
                        handler.sendMessage(handler.obtainMessage(1));
                        setCurrent();
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        // Zeroing page stops further polling until the user taps retry in the
                        // dialog from message 71, which sets page back to 2.
                        page = 0;
                        handler.sendMessage(handler.obtainMessage(71, e.toString()));
                    } finally {
                        isTip = false;
                        handler.sendMessage(handler.obtainMessage(2));
                    }
                    break;
                case 3:
                    try {
                        handler.sendMessage(handler.obtainMessage(1));
                        setIOGrid();
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        // Polling stops here in the same way, and message 72's retry resumes the
                        // I/O page by setting page to 3.
                        page = 0;
                        handler.sendMessage(handler.obtainMessage(72, e.toString()));
                    } finally {
                        isTip = false;
                        handler.sendMessage(handler.obtainMessage(2));
                    }
                    break;
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Messages queued by the timer thread can arrive after finish(). Skipping them avoids
            // showing dialogs on a closing activity.
            if (isFinishing())
                return;
            try {
                switch (msg.what) {
                    case 1:
                        if (isTip)
                            dialog = MyProgressDialog.showAlertDialog(EsStateActivity.this,
                                    getString(R.string.please_wait),
                                    new MyProgressDialog.CustomClickListener() {
                                        @Override
                                        public void clickNegative() {
                                            // dialog refers to the progress dialog that
                                            // showAlertDialog has already returned by the time the
                                            // negative button can be clicked.
                                            dialog.cancel();
                                        }
                                    });
                        break;
                    case 2:
                        if (dialog != null)
                            dialog.cancel();
                        break;
                    case 71:
                        CustomDialog.showAlertDialog(EsStateActivity.this,
                                LogModel.getMsg(msg), getString(R.string.retry),
                                getString(R.string.back),
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        page = 2;
                                    }

                                    @Override
                                    public void clickNegative() {
                                        finish();
                                    }
                                });
                        break;
                    case 72:
                        CustomDialog.showAlertDialog(EsStateActivity.this,
                                LogModel.getMsg(msg), getString(R.string.retry),
                                getString(R.string.back),
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        page = 3;
                                    }

                                    @Override
                                    public void clickNegative() {
                                        finish();
                                    }
                                });
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(EsStateActivity.this,
                                LogModel.getMsg(msg), getString(R.string.confirm),
                                null, new CustomDialog.CustomClickListener() {

                                    @Override
                                    public void clickPositive() {

                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    case 90:
                        Toast.makeText(EsStateActivity.this, LogModel.getMsg(msg),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_es_state;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initTitle();
            initData();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            // A startup failure is shown only as a short toast carrying the exception text. In
            // that case the timer may never have been scheduled.
            handler.sendMessage(handler.obtainMessage(90,
                    e.toString()));
        }
    }

    private void initTitle() {
        setTitle("状态监控", handler);
    }

    private void initView() {
        gv_current = (UserGridView) findViewById(R.id.gv_current);
        gv_io = (UserGridView) findViewById(R.id.gv_io);
        lv_warn = (UserListView) findViewById(R.id.lv_warn);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_three = (TextView) findViewById(R.id.tv_three);

        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        ll_realtime = (LinearLayout) findViewById(R.id.ll_realtime);
        ll_io = (LinearLayout) findViewById(R.id.ll_io);

        // initState first clears both tabs to blue and hidden, so only the realtime tab ends up
        // red and visible. Setting page to 2 makes the first tick poll status.
        initState();
        tv_two.setTextColor(Color.RED);
        ll_realtime.setVisibility(LinearLayout.VISIBLE);
        page = 2;
    }

    private void initData() {
        timer = new Timer();
        isTip = true;
        // The first tick runs after 1000 ms, then ticks repeat every 200 ms on the Timer's own
        // thread, not the UI thread.
        timer.schedule(task, 1000L, 200L);
    }

    /**
     * Runs on the timer thread. data is a hex string with two characters per byte, and each field
     * is cut at fixed character offsets, so data shorter than 62 characters throws. The task's
     * catch then stops polling and offers retry.
     */
    private synchronized void setCurrent() throws Exception {
        List<StateEntity> entityList = new ArrayList<StateEntity>();
        StateEntity entity;
        String data = EsModel.readMPUG("2100", 16);
        // 运行状态
        entity = new StateEntity();
        entity.setName("运行状态：");
        // Four hex characters are parsed as an unsigned 16-bit value. For example, "0012" gives
        // 18, which is passed to YTESINFO.GetStates for the display text.
        int temp1 = Integer.parseInt(data.substring(10, 14), 16);
        entity.setInfo(YTESINFO.GetStates(temp1));
        entityList.add(entity);
        // 扶梯速度
        entity = new StateEntity();
        entity.setName("扶梯速度：");
        String tempA = NumberUtils.getDecimal(data.substring(46, 50), 3, 3);
        entity.setInfo(tempA + " m/s");
        entityList.add(entity);
        // 左扶手带速度
        entity = new StateEntity();
        entity.setName("左扶手带速度：");
        String tempB = NumberUtils.getDecimal(data.substring(50, 54), 3, 3);
        entity.setInfo(tempB + " m/s");
        entityList.add(entity);
        // 右扶手带速度
        entity = new StateEntity();
        entity.setName("右扶手带速度：");
        String tempC = NumberUtils.getDecimal(data.substring(54, 58), 3, 3);
        entity.setInfo(tempC + " m/s");
        entityList.add(entity);

        // 最高级故障
        entity = new StateEntity();
        entity.setName("最高级故障：");
        String temp4 = data.substring(24, 26);
        // A code of "00" means no fault. Any other two-character code is looked up through
        // EsMPUG.getTCD and shown with its title.
        if (TextUtils.isEmpty(temp4) || "00".equals(temp4)) {
            entity.setInfo("无");
        } else {
            MFCUtil util = EsMPUG.getTCD(EsStateActivity.this, temp4);
            entity.setInfo(temp4 + " " + util.getTitle());
        }
        entityList.add(entity);
        // 走行时间
        entity = new StateEntity();
        entity.setName("走行时间：");
        // Eight hex characters can exceed Integer.MAX_VALUE. For example, "FFFFFFFF" is
        // 4294967295, so Long.parseLong is used where Integer.parseInt would throw.
        long temp7 = Long.parseLong(data.substring(34, 42), 16);
        entity.setInfo(temp7 + "");
        entityList.add(entity);
        // 走行次数
        entity = new StateEntity();
        entity.setName("走行次数：");
        long temp5 = Long.parseLong(data.substring(26, 34), 16);
        entity.setInfo(temp5 + "");
        entityList.add(entity);
        // 制停距离
        entity = new StateEntity();
        entity.setName("制停距离：");
        int tempD = Integer.parseInt(data.substring(58, 62), 16);
        // A zero reading is shown as N/A rather than 0 mm.
        if (tempD == 0) {
            entity.setInfo("N/A");
        } else {
            entity.setInfo(tempD + " mm");
        }
        entityList.add(entity);

        entity = new StateEntity();
        entity.setName("非正常运行剩余时间：");
        String temp9 = NumberUtils.getDecimal(data.substring(42, 46), 1, 1);
        entity.setInfo(temp9 + " h");
        entityList.add(entity);

        List<IOEntity> ioentityList = new ArrayList<IOEntity>();
        IOEntity ioentity = new IOEntity();
        // One 16-bit word holds the warning flags. Bits 0 to 5 each drive one lamp, in the order
        // they are added to ioentityList.
        int temp3 = Integer.parseInt(data.substring(18, 22), 16);
        LogModel.i(TAG, "3:" + temp3);
        ioentity.setName("功能安全PCB通信故障");
        boolean temp00 = EsModel.isBitV1(temp3, 0);
        ioentity.setLamp(temp00);
        ioentityList.add(ioentity);

        ioentity = new IOEntity();
        ioentity.setName("远端扩展PCB通信故障");
        ioentity.setLamp(EsModel.isBitV1(temp3, 1));
        ioentityList.add(ioentity);
        ioentity = new IOEntity();
        ioentity.setName("油壶缺油");
        ioentity.setLamp(EsModel.isBitV1(temp3, 2));
        ioentityList.add(ioentity);
        ioentity = new IOEntity();
        ioentity.setName("上部入口光电管异常");
        ioentity.setLamp(EsModel.isBitV1(temp3, 3));
        ioentityList.add(ioentity);
        ioentity = new IOEntity();
        ioentity.setName("下部入口光电管异常");
        ioentity.setLamp(EsModel.isBitV1(temp3, 4));
        ioentityList.add(ioentity);
        ioentity = new IOEntity();
        ioentity.setName("功能安全板和MPU状态不一致");
        ioentity.setLamp(EsModel.isBitV1(temp3, 5));
        ioentityList.add(ioentity);
        try {
            final StateAdapter adapter = new StateAdapter(this, entityList);
            final LampAdapter adapter1 = new LampAdapter(this, ioentityList);
            // Adapters are built on the timer thread, but setAdapter touches views. The post moves
            // that step onto the main looper, as Android requires for view changes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_current.setAdapter(adapter);
                    lv_warn.setAdapter(adapter1);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Reads the I/O block and turns four bytes into 32 lamps, one name from names per bit.
     */
    private synchronized void setIOGrid() throws Exception {
        String data = EsModel.readMPUG("2110", 2);
        List<IOEntity> entityList = new ArrayList<IOEntity>();
        for (int i = 0; i < 4; i++) {
            String[] strings = names[i].split(",");
            // Byte i is read from characters i*2+6 to i*2+8. So i=0 reads characters 6 to 8 and
            // i=3 reads 12 to 14.
            int temp = Integer.parseInt(data.substring(i * 2 + 6, i * 2 + 8),
                    16);
            for (int n = 0; n < 8; n++) {
                IOEntity entity = new IOEntity();
                // n=0 tests bit 7, so each names row lists its labels from the most significant
                // bit down. For a byte of 0x81, the first label (bit 7) and the last label (bit 0)
                // are the two set bits.
                entity.setLamp(EsModel.isBitV1(temp, 7 - n));
                entity.setName(strings[n]);
                entityList.add(entity);
            }
        }
        try {
            final IOAdapter adapter = new IOAdapter(this, entityList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_io.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Each of the four rows must split into exactly eight comma-separated labels, one per bit. A
     * row with fewer labels throws ArrayIndexOutOfBoundsException in setIOGrid. Embedded newlines
     * split a label over two lines.
     */
    String names[] = {"MAIN,NORM,RSV4,RSV3,RSV2,RSV1,UB,ABS",
            "MGS,DRS,URS,SLSB,SLST,HRS\nPDR,HRS\nPDL,SPD",
            "RMGSS\nWERR,RWBK\nERR,预留,ESAO\n1/2,ESABK\n1/2,WSP\nDZ,WFU\nCACT,WSF\nLT",
            "预留,预留,UVR\nES,RAO\n1/2,RABK\n1/2,RUN,DN,UP"};

    /**
     * Resets both tabs to the unselected look. Callers then mark one tab red and show its panel.
     */
    private void initState() {
        tv_two.setTextColor(Color.BLUE);
        tv_three.setTextColor(Color.BLUE);

        ll_realtime.setVisibility(LinearLayout.GONE);
        ll_io.setVisibility(LinearLayout.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_two:
                // Setting isTip shows the wait dialog on the first poll of the newly chosen page.
                // Changing page takes effect at the next timer tick.
                isTip = true;
                page = 2;
                initState();
                tv_two.setTextColor(Color.RED);
                ll_realtime.setVisibility(LinearLayout.VISIBLE);
                break;
            case R.id.tv_three:
                isTip = true;
                page = 3;
                initState();
                tv_three.setTextColor(Color.RED);
                ll_io.setVisibility(LinearLayout.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Zeroing page first makes any tick already running or pending do nothing. timer.cancel
        // then stops the schedule.
        page = 0;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting page to 0 makes timer ticks do nothing while paused; the timer itself keeps
        // running, and onResume puts the page back.
        pausedPage = page;
        page = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first onResume after creation pausedPage is still 0, so the startup page is kept.
        // A page zeroed by an error before the pause is also left at 0, so the retry dialog stays
        // in control.
        if (pausedPage != 0) {
            page = pausedPage;
            pausedPage = 0;
        }
    }
}
