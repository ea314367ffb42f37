/*
 * Shows live readings of two AVI sensors on meter charts and tells the user, in text, whether each
 * reading is in the accepted range for the mode picked with four buttons. At start a background
 * HandlerThread runs prepare once. prepare loads the MFG value and the version flag and sets the
 * title. A Timer polls two values every 500 ms after a one second delay; its thread stores the
 * parsed values in sAV1 and sAV2 and posts message 1 to the main-thread handler, which draws them
 * into the charts of the active mode. The isStop flag pauses polling while prepare runs and while
 * the activity is paused, and errors reach the user through handler messages 80 (dialog) and 90
 * (toast).
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.MeterChart;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;
import zaltafen.yt.ytpmdr.model.SharedDr;

public class DrSensorUpActivity extends LocalDrActivity implements View.OnClickListener {
    private MeterChart mc_av1, mc_av2, mc_av21, mc_av22;
    private TextView tv_av1, tv_av2, tv_av21, tv_av22;
    private Button bt_0, bt_100, bt_110, bt_125;
    private LinearLayout ll_mc1, ll_mc2;
    private DialogList dialogList;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * isNew selects how raw readings are parsed, isStop makes the timer task skip its reads, and
     * isPa0 tells the main handler which chart pair to fill: true for the bt_0 mode and false for
     * the other three buttons.
     */
    private boolean isNew, isStop, isPa0;
    private String mfg;
    private Timer timer;
    /**
     * These are the last parsed readings. They are written on the Timer thread and read on the
     * main thread when message 1 arrives, and they keep their previous values when a poll throws
     * before reaching them.
     */
    private float sAV1, sAV2;

    /**
     * Receives the result of ProtectActivity started from the more menu. On RESULT_OK it goes on
     * to DrPTCActivity and closes this screen, and whatever the result it dismisses the menu
     * dialog if one exists.
     */
    private final ActivityResultLauncher launcherProtect =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i("YT**DrSensorUpActivity", "launcherProtect");
                    if (result.getResultCode() == RESULT_OK) {
                        Intent it = new Intent(mContext, DrPTCActivity.class);
                        startActivity(it);
                        finish();
                    }
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                }
            });

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrSensorUpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_up_sensor;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initTitle();
        initSwipe();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The thread must be started before the message is sent, because childHandler is built on
        // its Looper; message 1 makes the worker run prepare off the main thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
        // The first poll comes after 1000 ms and then every 500 ms, and the task does nothing
        // while isStop is true.
        timer = new Timer();
        timer.schedule(task, 1000, 500);
    }

    /**
     * Runs on the worker thread. isStop is held true while the MFG and version are loaded so the
     * timer task skips its reads meanwhile, and finally clears it so polling resumes even after a
     * failure. An empty MFG or one containing an asterisk counts as unusable: the exception text
     * is sent as message 80 and shown in a dialog, and the title and isNew are left unset.
     */
    private void prepare() {
        try {
            isStop = true;
            mfg = DrModel.getMFG();
            if (mfg.length() == 0 || mfg.contains("*")) {
                throw new Exception("当前功能暂不可用--无作番," + mfg);
            }
            setTitle(mfg, handler);
            isNew = new SharedDr(mContext).getVer();
        } catch (Exception e) {
            LogModel.printEx("YT**DrSensorUpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * The pull-to-refresh gesture loads nothing; it only hides the spinner again 100 ms later
     * through the main handler.
     */
    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                new Thread() {
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    /**
     * Hardware back returns to DrToolActivity and closes this screen, the same as the title bar
     * back button, instead of the default back behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrToolActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        initTitle(getString(R.string.up_sensor_set));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(mContext);
                finish();
            }
        });
        // Each tap dismisses any earlier menu dialog before building a new one from the items
        // FunctionModel selects for this MFG, so taps do not stack dialogs.
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                if (dialogList != null) {
                    dialogList.cancel();
                }
                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.xdr)).setList(drPage.getListItem(6, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // The PTC overheating entry opens DrPTCActivity directly only
                                    // when the stored key time equals
                                    // TimeModel.getCurrentTime(10); otherwise ProtectActivity is
                                    // opened with flag 2 and launcherProtect decides what follows.
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if (dialogList != null) {
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            Intent intent = new Intent(mContext, ProtectActivity.class);
                                            intent.putExtra("flag", 2);
                                            launcherProtect.launch(intent);
                                        }
                                    } else {
                                        // Every other entry is routed by DrPage, and then this
                                        // screen closes.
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
                    // Any failure while building or showing the list is shown as a long toast
                    // through message 90.
                    LogModel.printEx("YT**DrSensorUpActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    private void initView() {
        mc_av1 = findViewById(R.id.mc_av1);
        tv_av1 = findViewById(R.id.tv_av1);
        mc_av2 = findViewById(R.id.mc_av2);
        tv_av2 = findViewById(R.id.tv_av2);
        mc_av21 = findViewById(R.id.mc_av21);
        tv_av21 = findViewById(R.id.tv_av21);
        mc_av22 = findViewById(R.id.mc_av22);
        tv_av22 = findViewById(R.id.tv_av22);
        bt_0 = findViewById(R.id.bt_0);
        bt_100 = findViewById(R.id.bt_100);
        bt_110 = findViewById(R.id.bt_110);
        bt_125 = findViewById(R.id.bt_125);
        ll_mc1 = findViewById(R.id.ll_mc1);
        ll_mc2 = findViewById(R.id.ll_mc2);

        // setBt hides both panels and resets all buttons, so bt_0 is then highlighted and the
        // first panel shown as the starting mode.
        setBt();
        StyleUtils.changeButton(bt_0, 11);
        ll_mc1.setVisibility(View.VISIBLE);
        initListener();
    }

    private void initListener() {
        bt_0.setOnClickListener(this);
        bt_100.setOnClickListener(this);
        bt_110.setOnClickListener(this);
        bt_125.setOnClickListener(this);
    }

    /**
     * Resets every mode button to style 10, hides both chart panels and sets isPa0 to true. Each
     * caller then highlights one button with style 11 and shows one panel.
     */
    private void setBt() {
        StyleUtils.changeButton(bt_0, 10);
        StyleUtils.changeButton(bt_100, 10);
        StyleUtils.changeButton(bt_110, 10);
        StyleUtils.changeButton(bt_125, 10);
        ll_mc1.setVisibility(View.GONE);
        ll_mc2.setVisibility(View.GONE);
        isPa0 = true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // bt_0 uses the first panel and the 3.81 to 3.91 band. bt_100, bt_110 and bt_125 share the
        // second panel and the same lower limit of 1, and differ only in which button is
        // highlighted.
        switch (view.getId()) {
            case R.id.bt_0:
                setBt();
                StyleUtils.changeButton(bt_0, 11);
                ll_mc1.setVisibility(View.VISIBLE);
                isPa0 = true;
                break;
            case R.id.bt_100:
                setBt();
                LogModel.i("YT**DrSensorUpActivity", "100");
                StyleUtils.changeButton(bt_100, 11);
                ll_mc2.setVisibility(View.VISIBLE);
                isPa0 = false;
                break;
            case R.id.bt_110:
                setBt();
                StyleUtils.changeButton(bt_110, 11);
                ll_mc2.setVisibility(View.VISIBLE);
                isPa0 = false;
                break;
            case R.id.bt_125:
                setBt();
                StyleUtils.changeButton(bt_125, 11);
                ll_mc2.setVisibility(View.VISIBLE);
                isPa0 = false;
                break;
        }
    }

    /**
     * The worker thread handles only message 1, by running prepare, and it is quit in onDestroy.
     * Messages that arrive once the activity is finishing are ignored.
     */
    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                switch (msg.what) {
                    case 1:
                        prepare();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * All view updates in this class run on this main-thread handler, because the timer and worker
     * threads post here instead of touching views.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    LogModel.i("YT**DrSensorUpActivity", "1," + isPa0);
                    // Worked example in this mode: a reading of 3.95 is above 3.91 and gets the
                    // first hint, 3.80 is below 3.81 and gets the second, and 3.85 gets the
                    // passing text.
                    if (isPa0) {
                        LogModel.i("YT**DrSensorUpActivity", sAV1 + "," + sAV2);
                        mc_av1.setData(sAV1);
                        mc_av2.setData(sAV2);
                        if (sAV1 > 3.91) {
                            tv_av1.setText("请微调AVI 1传感器，使传感器与磁钢的距离变小");
                        } else if (sAV1 < 3.81) {
                            tv_av1.setText("请微调AVI 1传感器，使传感器与磁钢的距离变大");
                        } else {
                            tv_av1.setText("AVI 1合格");
                        }
                        if (sAV2 > 3.91) {
                            tv_av2.setText("请微调AVI 2传感器，使传感器与磁钢的距离变小");
                        } else if (sAV2 < 3.81) {
                            tv_av2.setText("请微调AVI 2传感器，使传感器与磁钢的距离变大");
                        } else {
                            tv_av2.setText("AVI 2合格");
                        }
                    } else {
                        // In the other three modes only a lower limit applies: 0.5 gets the hint
                        // text, while 1.0 or any higher value passes.
                        LogModel.i("YT**DrSensorUpActivity", "2," + sAV1 + "," + sAV2);
                        mc_av21.setData(sAV1);
                        mc_av22.setData(sAV2);
                        if (sAV1 < 1) {
                            tv_av21.setText("请微调AVI 1传感器，使传感器与磁钢的距离变大");
                        } else {
                            tv_av21.setText("AVI 1合格");
                        }
                        if (sAV2 < 1) {
                            tv_av22.setText("请微调AVI 2传感器，使传感器与磁钢的距离变大");
                        } else {
                            tv_av22.setText("AVI 2合格");
                        }
                    }
                    break;
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };
    /**
     * Runs on the Timer thread. It reads the two values, parses each through
     * NumberUtils.getDecimal with arguments 2, 2 when isNew and 1, 1 otherwise, stores them and
     * asks the main handler to redraw. If a read or parse throws, the exception is only logged and
     * no redraw is posted. A failure on the second value leaves sAV1 new and sAV2 old.
     */
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    String av1 = DrRwModel.read1("2116", 1);
                    if (isNew) {
                        sAV1 = Float.parseFloat(NumberUtils.getDecimal(av1, 2, 2));
                    } else {
                        sAV1 = Float.parseFloat(NumberUtils.getDecimal(av1, 1, 1));
                    }
                    String av2 = DrRwModel.read1("2117", 1);
                    if (isNew) {
                        sAV2 = Float.parseFloat(NumberUtils.getDecimal(av2, 2, 2));
                    } else {
                        sAV2 = Float.parseFloat(NumberUtils.getDecimal(av2, 1, 1));
                    }
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx("YT**DrSensorUpActivity", e);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so a resume after a pause makes a new one that
     * runs the same poll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (timer == null) {
            // onPause left isStop true, so it is cleared before polling restarts. The wrapper
            // delegates to the shared task because a TimerTask that has been scheduled once cannot
            // be scheduled again.
            isStop = false;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, 1000, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting isStop first makes a poll that is already running skip its reads. Cancelling and
        // clearing timer lets onResume see null and start a new one.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
