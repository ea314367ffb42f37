/*
 * Hosts the three-page operating screen (operate, parameters, fault records) for a
 * Bluetooth-connected device and drives its command loop. A single Runnable on the main looper
 * ticks every getSleep() ms. Each tick it takes one queued Cmd and sends the matching protocol
 * frame, or sends a heartbeat when the queue is empty. ConnectStatue events start the loop through
 * startInit and sendInitial(2), and stop it on failure or disconnect; onResume and onPause also
 * start and stop it. Other code feeds the loop through addQueue, and the operate fragment gets
 * progress and activation-code updates back.
 */
package com.garrilin.step.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.model.TMode;
import com.garrilin.step.presenter.TPresenter;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.FaultRecordFragment;
import com.garrilin.step.ttoperator.OperateFragment;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.TTParameterFragment;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Cmd;
import com.garrilin.step.ttoperator.util.Event;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.adapter.VipFragmentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

@SuppressLint("NonConstantResourceId")
public class TTOperateActivity extends BaseActivity implements TPresenter<String> {
    private static final String TAG = "YT**TTOperateActivity";
    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.vip)
    ViewPager viewPager;
    @BindView(R.id.rg_indicator)
    RadioGroup rgIndicator;
    @BindView(R.id.rb_menu)
    RadioButton rbMenu;
    @BindView(R.id.rb_func)
    RadioButton rbFunction;
    @BindView(R.id.rb_fault)
    RadioButton rbFault;
    @BindView(R.id.btn_permission)
    TextView btnPermission;
    /**
     * Pages in fragments map to indexes: 0 is operateFragment (rbFunction), 1 is tFragment
     * (rbMenu), 2 is the fault record page (rbFault).
     */
    private VipFragmentAdapter<Fragment> adapter;
    private List<Fragment> fragments;
    private OperateFragment operateFragment;
    private TTParameterFragment tFragment;
    /**
     * A concurrent queue lets addQueue be called from any thread while the runnable polls it on
     * the main thread.
     */
    private Queue<Cmd> queue = new ConcurrentLinkedQueue<>();
    /**
     * Bound to the main looper, so the runnable and everything it calls on the fragments run on
     * the UI thread, even when posted from sendInitial's worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TMode tMode;
    /**
     * Command pump that reschedules itself at the end of every run, so it keeps going until
     * removeCallbacks is called. Its three fields hold state across ticks only, and they are not
     * reset when the loop is stopped and started again.
     */
    private Runnable runnable = new Runnable() {
        // Time of the last heartbeat; starting at 0 makes the first empty tick send one at once.
        private long startTime = 0;
        // Time at which a write reply with a new parameter number was last sent; it stays 0 until
        // the first such write.
        private long receiverDownTime = 0;
        // Last parameter number seen in a write reply; -1 means none yet.
        private int paramNo = -1;

        @Override
        public void run() {
            Cmd cmd = queue.poll();
            // While receiverDownTime is 0 the difference is huge, so the save below cannot fire
            // before the first write. After that it fires on every tick that falls between 1 and 3
            // seconds after the last new parameter number, not just once.
            long DValue = System.currentTimeMillis() - receiverDownTime;
            if (DValue > 1000 && DValue < 3000) {
                getBtService().ttProtocol.saveParamMap();
                operateFragment.setProgress(0, true);
            }
            if (cmd != null) {
                // The progress bar is shown only for parameter read and write commands and is
                // hidden for all others.
                if ("cmd.read.para".equals(cmd.name) || "cmd.write.para".equals(cmd.name)) {
                    operateFragment.setProgressStatue(View.VISIBLE);
                } else {
                    operateFragment.setProgressStatue(View.GONE);
                }
                // Command names are first turned into a process code. Unknown names keep -1, and
                // "cmd.key" becomes 0; neither of these sends anything.
                int process = -1;
                switch (cmd.name) {
                    case "cmd.write.para": {
                        process = 2;
                        break;
                    }
                    case "cmd.param.prepare": {
                        process = 1;
                        break;
                    }
                    case "cmd.read.para": {
                        process = 3;
                        break;
                    }
                    case "cmd.file.read": {
                        process = 4;
                        break;
                    }
                    case "cmd.write.ttm": {
                        process = 5;
                        break;
                    }
                    case "cmd.read.mtt": {
                        process = 6;
                        break;
                    }
                    case "cmd.key": {
                        process = 0;
                        break;
                    }
                    case "cmd.flash.r": {
                        process = 7;
                        break;
                    }
                }
                switch (process) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        getBtService().ttProtocol.sendParamPrepare(cmd.strPara1, TTProtocol.ttCode);
                        break;
                    }
                    case 6: {
                        getBtService().ttProtocol.sendTTRead(cmd.strPara1, TTProtocol.ttCode);
                        break;
                    }
                    case 7: {
                        getBtService().ttProtocol.sendToolr(cmd.strPara1, TTProtocol.ttCode);
                        break;
                    }
                    case 5: {
                        getBtService().ttProtocol.sendTTWrite(cmd.strPara1, TTProtocol.ttCode);
                        break;
                    }
                    case 3: {
                        getBtService().ttProtocol.sendReadReply(cmd.strPara1, TTProtocol.ttCode);
                        try {
                            String s = cmd.strPara1;
                            // strPara1 starts with a 2-byte little-endian hex number, so its byte
                            // pairs are swapped before parsing. For example "0A01…" becomes
                            // "010A", which is 266. A string shorter than 4 characters or with
                            // non-hex digits throws, and the exception is only printed.
                            String s1 = s.substring(2, 4) + s.substring(0, 2);
                            int no = Integer.parseInt(s1, 16);
                            operateFragment.setProgress(no, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 4: {
                        getBtService().ttProtocol.sendFileRead(cmd.strPara1, TTProtocol.ttCode);
                        break;
                    }
                    case 2: {
                        getBtService().ttProtocol.sendWriteReply(cmd.strPara1, TTProtocol.ttCode);
                        try {
                            String s = cmd.strPara1;
                            String s1 = s.substring(2, 4) + s.substring(0, 2);
                            int no = Integer.parseInt(s1, 16);
                            operateFragment.setProgress(no, false);
                            // receiverDownTime is refreshed only when the number changes, so
                            // repeated replies for the same parameter do not push back the save
                            // window.
                            if (paramNo != no) {
                                paramNo = no;
                                receiverDownTime = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else {
                long endTime = System.currentTimeMillis();
                // With an idle queue, a heartbeat goes out at most once every 500 ms, even though
                // the loop ticks every 50 ms.
                if (endTime - startTime > 500) {
                    getBtService().ttProtocol.sendHeartbeat(TTProtocol.ttCode);
                    startTime = endTime;
                }
            }
            handler.postDelayed(this, getSleep());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ttoperate_view);
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);
        initToolBar();
        readParameterFromDb();
        operateFragment = OperateFragment.newInstance(this);
        tFragment = TTParameterFragment.newInstance(this);
        fragments = new ArrayList<>();
        fragments.add(operateFragment);
        fragments.add(tFragment);
        fragments.add(FaultRecordFragment.newInstance(this));
        adapter = new VipFragmentAdapter<>(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count keeps all three fragments alive while the user swipes,
        // so operateFragment and tFragment stay usable from the loop and dialogs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio indicator in step with swipes; the listener below covers the
                // other direction, taps on a radio button.
                rbFunction.setChecked(position == 0);
                rbMenu.setChecked(position == 1);
                rbFault.setChecked(position == 2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        rgIndicator.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_func: {
                    viewPager.setCurrentItem(0);
                    break;
                }
                case R.id.rb_menu: {
                    viewPager.setCurrentItem(1);
                    break;
                }
                case R.id.rb_fault: {
                    viewPager.setCurrentItem(2);
                    break;
                }
            }
        });
        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS是否打开，如果没有打开，提醒用户开启GPS
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(R.string.open_gps)
                    .addAction(R.string.queding, (dialog, index) -> dialog.dismiss())
                    .create()
                    .show();
        }
        // The stored level defaults to 1 when nothing has been saved.
        int level = (int) SPTool.get(this, "Authlevel", 1);
        LogModel.i(TAG, "level:" + level);
        btnPermission.setText("权限：" + level);
        btnPermission.setOnClickListener(v -> new QMUIDialog.MultiCheckableDialogBuilder(this)
                .setTitle("选择权限值")
                .addItems(new String[]{"1", "2", "3"}, (dialog, which) -> {
                    btnPermission.setText("权限：" + (which + 1));
                    SPTool.put(this, "Authlevel", which + 1);
                    tFragment.initPermission();
                    dialog.dismiss();
                })
                .create().show());
    }

    /**
     * Fills ParamSort.parameterLevelMap from the local parameter table, keyed by upper-cased
     * address with the integer level as value. A row whose level does not parse is skipped by the
     * inner catch, and the other rows still load. Any other failure, including a null cursor, is
     * caught and printed.
     */
    private void readParameterFromDb() {
        DBHelper dbHelper = new DBHelper(this, "dataDownload.db");
        String sql = "select address, param_level from " + dbHelper.tb_param_step;
        Cursor cursor = dbHelper.getDataRow(sql);
        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String mTitleText = cursor.getString(0);
                        Integer mValue2 = Integer.parseInt(cursor.getString(1));
                        ParamSort.parameterLevelMap.put(mTitleText.toUpperCase(), mValue2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the cursor even when reading fails partway.
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initToolBar() {
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        topBarLayout.setTitle(R.string.tt_operate);
        // Shows the disconnected state until a ConnectStatue event changes the subtitle.
        topBarLayout.setSubTitle(R.string.unConnect);
    }

    @OnClick({R.id.search, R.id.tv_close})
    @SuppressLint("NonConstantResourceId")
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.search: {
                Intent intent = new Intent(TTOperateActivity.this, ScanDeviceActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_close: {
                LogModel.i(TAG, "002");
                // Disconnecting is expected to post a ConnectStatue event, which acceptInfo then
                // uses to stop the loop.
                getBtService().disconnect();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop is restarted only when a connection exists and the operate page is visible.
        // onPause removed it, so it would otherwise stay stopped after returning.
        if (getBtService().isConnected() && operateFragment.getUserVisibleHint()) {
            handler.post(runnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptInfo(ConnectStatue statue) {
        int state = statue.getState();
        if (state == BaseBtService.STATE_CONNECTING) {
            LogModel.i(TAG, "STATE_CONNECTING");
            topBarLayout.setSubTitle(R.string.connecting);
        } else if (state == BaseBtService.STATE_CONNECTED) {
            LogModel.i(TAG, "STATE_CONNECTED");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            topBarLayout.setSubTitle(getString(R.string.connected, getBtService().getBtName()));
            startInit();
        } else if (state == BaseBtService.STATE_CONNECT_FAILED) {
            LogModel.i(TAG, "STATE_CONNECT_FAILED");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            topBarLayout.setSubTitle(R.string.disconnect);
            handler.removeCallbacks(runnable);
        } else if (state == BaseBtService.STATE_NONE) {
            LogModel.i(TAG, "STATE_NONE");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            topBarLayout.setSubTitle(R.string.disconnect);
            handler.removeCallbacks(runnable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivation(Event.OnActivation event) {
        String activationCode = event.ActivationCode;
        if (TextUtils.isEmpty(activationCode)) {
            return;
        }
        if (tMode == null) {
            tMode = new TMode();
        }
        tMode.getVCode(activationCode, 0xf6, this);
    }

    @Override
    public void getSuccess(String newVCode) {
        // A false flag marks a successful code; getFailed passes true along with the error text.
        operateFragment.setActionCode(newVCode, false);
    }

    @Override
    public void getFailed(String message) {
        operateFragment.setActionCode("获取失败：" + message, true);
    }

    /**
     * Left empty, so TMode's requests show no progress dialog here.
     */
    @Override
    public void showDialog(String message) {

    }

    @Override
    public void dismissDialog() {

    }

    /**
     * Clears the stored "login_time" and "serialNo" before running InitUtil. When InitUtil calls
     * back, the loop starts only if the operate page is visible; if it is not, onResume or another
     * sendInitial call has to start it.
     */
    private void startInit() {
        SPTool.remove(this, "login_time");
        SPTool.remove(this, "serialNo");
        new InitUtil(this, () -> {
            if (operateFragment.getUserVisibleHint()) {
                sendInitial(2);
            }
        });
    }

    /**
     * Runs on a new thread and does nothing unless connected. threadType 2 only schedules the loop
     * 200 ms later and sends no frame. Type 3 stops the loop and then sends an initial frame that
     * waits for power. Type 0 also sends one that waits for power. Any other type sends one
     * without waiting. The returned frame is logged as hex.
     */
    public void sendInitial(int threadType) {
        new Thread() {
            public void run() {
                super.run();
                BaseBtService btService = getBtService();
                if (!btService.isConnected()) {
                    return;
                }
                if (threadType == 2) {
                    handler.postDelayed(runnable, 200);
                } else if (threadType == 3) {
                    handler.removeCallbacks(runnable);
                }
                if (threadType != 2) {
                    boolean waitPower = threadType == 0 || threadType == 3;
                    String frame = btService.ttProtocol.sendInitial("I", waitPower, 0xf6, 300);
                    if (frame != null) {
                        byte[] bytes = frame.getBytes();
                        Log.e("TAGGG", "bytes=" + ByteUtil.bytesToHexString(bytes));
                    }
                }
            }
        }.start();
    }

    /**
     * Tick period of the command loop in milliseconds. Any value posted here is also the smallest
     * gap between two queued commands.
     */
    public int getSleep() {
        return 50;
    }

    /**
     * Commands run one per tick in FIFO order. Nothing is sent while the loop is stopped, but
     * queued commands stay until onDestroy clears them.
     */
    public void addQueue(Cmd cmd) {
        queue.offer(cmd);
    }

    /**
     * Copies "dataUpload.db" on a background thread, so onDestroy does not wait for the copy.
     */
    private void writeDB() {
        new Thread() {
            public void run() {
                super.run();
                System.currentTimeMillis();
                DBHelper.copyDatabase("dataUpload.db", true);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // onPause has already removed the runnable. Clearing the queue drops commands that were
        // never sent, and unregistering afterwards means ConnectStatue events caused by the
        // disconnect may still reach this activity.
        writeDB();
        queue.clear();
        LogModel.i(TAG, "001");
        getBtService().disconnect();
        EventBus.getDefault().unregister(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
