/*
 * Shows two live sensor readings as meters, each with a hint to adjust it or a pass message. A
 * Timer thread reads both values through DrRwModel.read1, stores them in sAV1 and sAV2, and posts
 * message 1 to the main-thread handler, which draws the meters and picks the hint text. A
 * HandlerThread runs prepare() once at start. prepare() fetches DrModel.getMFG(), sets the title
 * and reads the version flag that decides how readings are formatted. isStop pauses polling while
 * prepare() runs and after onPause. The title bar's back and more buttons and the hardware back
 * key all leave for other activities, and one menu entry is gated by ProtectActivity.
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
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.MeterChart;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;
import zaltafen.yt.ytpmdr.model.SharedDr;

public class DrSensorDnActivity extends LocalDrActivity {
    private MeterChart mc_av1;
    private TextView tv_av1;
    private MeterChart mc_av2;
    private TextView tv_av2;
    /**
     * 临时变量
     */
    private float sAV1;
    /**
     * Written by the timer thread and read by the main handler; both stay 0 until the first
     * successful poll.
     */
    private float sAV2;
    /**
     * Set to null in onPause, and onResume uses null to know it must start a new Timer.
     */
    private Timer timer;
    private String mfg;
    /**
     * Chosen in prepare() from SharedDr.getVer(); it is false until prepare() finishes, so early
     * polls use the (1,1) arguments.
     */
    private boolean isNew;
    /**
     * True while prepare() runs and after onPause; the polling task skips its reads while it is
     * set.
     */
    private boolean isStop;
    /**
     * Kept so a new menu, or leaving this screen, can cancel the dialog that is still open.
     */
    private DialogList dialogList;
    private HandlerThread handlerThread;
    /**
     * Created in initThread(); initEvents sends message 1 to it right after, so initThread must
     * run first.
     */
    private Handler childHandler;

    /**
     * Runs on the main thread; every view update from the timer thread and the background thread
     * arrives here as a message code.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can still arrive after finish(), so they are dropped rather than touching
            // the views of a closing activity.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    mc_av1.setData(sAV1);
                    mc_av2.setData(sAV2);
                    // Values from 2.53 to 3.13 inclusive pass. For example, 3.20 asks to move the
                    // sensor closer to the magnet, 2.40 asks to move it further away, and 2.80 or
                    // exactly 3.13 shows the pass text.
                    if (sAV1 > 3.13) {
                        tv_av1.setText("请微调AVI 1传感器，使传感器与磁钢的距离变小");
                    } else if (sAV1 < 2.53) {
                        tv_av1.setText("请微调AVI 1传感器，使传感器与磁钢的距离变大");
                    } else {
                        tv_av1.setText("AVI 1合格");
                    }
                    if (sAV2 > 3.13) {
                        tv_av2.setText("请微调AVI 2传感器，使传感器与磁钢的距离变小");
                    } else if (sAV2 < 2.53) {
                        tv_av2.setText("请微调AVI 2传感器，使传感器与磁钢的距离变大");
                    } else {
                        tv_av2.setText("AVI 2合格");
                    }
                    break;
                // Codes 61 and 62 show and hide the progress dialog; 80 and 90 hand the message to
                // a dialog or a long toast.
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
     * Runs on the Timer thread. A failed read or parse is only logged, and the next tick retries
     * both readings.
     */
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    // The first reading uses "2116" and the second "2117"; isNew only changes the
                    // arguments passed to NumberUtils.getDecimal before the result is parsed as a
                    // float.
                    String in = DrRwModel.read1("2116", 1);
                    if (isNew) {
                        sAV1 = Float.parseFloat(NumberUtils.getDecimal(in, 2, 2));
                    } else {
                        sAV1 = Float.parseFloat(NumberUtils.getDecimal(in, 1, 1));
                    }
                    String in2 = DrRwModel.read1("2117", 1);
                    if (isNew) {
                        sAV2 = Float.parseFloat(NumberUtils.getDecimal(in2, 2, 2));
                    } else {
                        sAV2 = Float.parseFloat(NumberUtils.getDecimal(in2, 1, 1));
                    }
                    LogModel.i("YT**DrSensorDnActivity", sAV1 + "," + sAV2);
                    // Views cannot be touched from the timer thread, so the meter update is posted
                    // to the main handler.
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx("YT**DrSensorDnActivity", e);
                }
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_dn_sensor;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrSensorDnActivity.class);
        context.startActivity(intent);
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
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
        timer = new Timer();
        // The first poll comes after 1000 ms, then one every 500 ms, which is about two reads per
        // second.
        timer.schedule(task, 1000, 500);
    }

    /**
     * Runs on the background thread. Polling is held off while it runs, and the finally block
     * turns polling back on even when it fails.
     */
    private void prepare() {
        try {
            isStop = true;
            mfg = DrModel.getMFG();
            // An empty value, or one containing '*', is rejected; the exception text, including
            // the value, reaches the user through message 80.
            if (mfg.length() == 0 || mfg.contains("*")) {
                throw new Exception("当前功能暂不可用--无作番," + mfg);
            }
            //设置标题
            setTitle(mfg, handler);
            // Selects the (2,2) or (1,1) format that the polling task uses.
            isNew = new SharedDr(mContext).getVer();
        } catch (Exception e) {
            LogModel.printEx("YT**DrSensorDnActivity", e);
            //弹窗提醒
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * Pull to refresh only shows the spinner and hides it again 100 ms later through the main
     * handler; nothing is reloaded.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to DrToolActivity directly, and returning true skips the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrToolActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        initTitle(getString(R.string.dn_sensor_set));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(mContext);
                finish();
            }
        });
        // The menu is rebuilt on every click, and any dialog still open is cancelled first.
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                if (dialogList != null) {
                    dialogList.cancel();
                }
                try {
                    // The entries come from the current mfg through selectItem3 and getListItem(6,
                    // ...); a failure here appears as a long toast.
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    final DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.xdr)).setList(drPage.
                            getListItem(6, itemList3)).setOnClickCallBack(new DialogList.ItemClick() {
                        @Override
                        public void click(String name) {
                            // This entry is gated. If the stored key time equals
                            // TimeModel.getCurrentTime(10), DrPTCActivity opens directly;
                            // otherwise ProtectActivity is launched with flag 2 and
                            // launcherProtect handles the result.
                            if (name.equals(getString(R.string.ptc_overheating))) {
                                String cTime = TimeModel.getCurrentTime(10);
                                String getTime = new SharedFlag(mContext).getKeyTime();
                                if (cTime.equals(getTime)) {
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
                    LogModel.printEx("YT**DrSensorDnActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i("YT**DrSensorDnActivity", "launcherProtect");
                    // Only RESULT_OK opens DrPTCActivity and finishes this screen; any other
                    // result just closes the menu dialog and stays here.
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


    private void initListener() {
    }

    private void initView() {
        mc_av1 = findViewById(R.id.mc_av1);
        tv_av1 = findViewById(R.id.tv_av1);
        mc_av2 = findViewById(R.id.mc_av2);
        tv_av2 = findViewById(R.id.tv_av2);
        initListener();
    }

    /**
     * The "feedback" thread keeps prepare() off the main thread, and its callback returns false
     * for every message.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() ends the background looper and drops any messages still pending.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // timer.cancel() does not stop a tick already in progress; isStop makes any later tick
        // skip its reads.
        isStop = true;
        if (timer != null) {
            timer.cancel();//结束计时
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onPause() the timer is gone, so polling is started again here.
        if (timer == null) {
            // Clears the flag left set by onPause so that ticks read again.
            isStop = false;
            timer = new Timer();
            // A cancelled TimerTask cannot be scheduled again, so the shared task is wrapped in a
            // fresh TimerTask for each new Timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, 1000, 500);
        }
    }
}
