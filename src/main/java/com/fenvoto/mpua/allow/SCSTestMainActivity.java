/*
 * Shows a grid of five safety-gear linkage tests and opens the chosen test screen, while worker
 * threads prepare the device link. initViews builds the grid from gridTitle, attaches the click
 * listener and sets up pull-to-refresh. initEvents then sets the title, back and more actions,
 * starts a HandlerThread and queues message 0 so that prepare runs off the main thread. Each
 * pull-to-refresh also runs prepare on a new thread. Worker code reaches the UI only through the
 * main-looper handler, whose message codes choose status text, a dialog or a toast.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;

/**
 * <p>
 * 描述：安全钳联动试验
 * GridView使用自己的适配器
 * <p>
 */
@SuppressLint({"NonConstantResourceId", "HandlerLeak"})
public class SCSTestMainActivity extends LocalY15Activity {

    // Status line that handler code 1 fills and that each accepted grid click clears.
    private TextView tv_info;
    private GridView gv_show;

    // Holds the currently shown "more" dialog so that a repeated tap can cancel it before a new
    // one is built.
    private DialogList dialogList;
    // Raw list from FunctionModel.selectItem3, which Y15Dialog.getListItemA turns into the
    // dialog's entries.
    private List itemList3;

    // Time in milliseconds of the last grid click that passed the 1000 ms debounce check.
    private long mLastClickTime;

    private long currentTime = 0L;


    // Registered in a field initializer because registerForActivityResult must be called before
    // the activity reaches STARTED. On RESULT_OK with the ucmFlag extra set to true, it posts code
    // 1 to the main handler.
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {

                        LogModel.i("YT**Y15OtherActivity", "launcher");

                        Intent mIntent = result.getData();
                        // A RESULT_OK result that carries no data intent stops with AssertionError
                        // instead of reading extras.
                        if (mIntent == null) {
                            throw new AssertionError();
                        }

                        // 获取Intent标志
                        boolean getUCMFlag = mIntent.getBooleanExtra("ucmFlag", false);
                        if (getUCMFlag) {
                            handler.sendMessage(handler.obtainMessage(1));
                        }
                    }
                }
            });


    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_allow;
    }


    @Override
    protected void initViews() {
        super.initViews();

        // A failure while finding views or attaching listeners is logged and shown as a dialog
        // through code 80, so the activity does not crash.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception ex) {
            LogModel.printEx("YT**Y15OtherActivity", ex);
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }


    /*
     * 下拉刷新控件初始化
     */
    private void initSwipe() {

        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        // 设置刷新时动画的颜色，可以设置4个
        srl.setColorSchemeResources(R.color.colorAccent);
        // 设置刷新旋钮为大尺寸
        srl.setSize(SwipeRefreshLayout.LARGE);
        // 设置圆形进度条不要缩回
        srl.setProgressViewEndTarget(true, 400);

        // 下拉刷新监听
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The refresh callback arrives on the main thread, so prepare runs on a new
                // thread. The spinner is stopped through the main handler 100 ms after prepare
                // returns, because SwipeRefreshLayout must be changed on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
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


    /*
     * 数据准备
     */
    private void prepare() {
        // Called only from the child HandlerThread (message 0) and from refresh threads.
        // Exceptions therefore cannot reach the UI directly and are forwarded as code 90, a long
        // toast. The steps run in a fixed order: startRead with the handler, then initPDA, then
        // writeAddr.
        try {
            startRead(handler);

            Y15RW.initPDA();
            Y15RW.writeAddr(4223648L, 4, "CCCC8105");
        } catch (Exception ex) {
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        }
    }


    @Override
    protected void initEvents() {
        super.initEvents();

        // 标题
        initTitle("安全钳联动试验");
        setTitle(null, handler);

        // 返回
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // The title-bar back action and the hardware back key both return to
                // Y15AllowActivity and finish this activity, so it does not stay on the back
                // stack.
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });

        // 更多设置
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });

        // 初始化启动线程
        initThread();

        // 线程启动，准备
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }


    /// 更多
    private void disposeMore() {
        try {
            // selectItem3 runs on the thread of the caller. Only building and showing the dialog
            // is posted to the main handler.
            itemList3 = FunctionModel.selectItem3(mContext);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels any earlier dialog so that repeated taps never stack several
                    // dialogs.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }

                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // After jumpA handles the chosen name, the dialog is cancelled
                                    // and this activity finishes.
                                    y15Dialog.jumpA(name);

                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }

                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception ex) {
            LogModel.printEx("YT**Y15OtherActivity", ex);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // Starts this screen with no extras or flags.
    public static void jump(Context context) {
        Intent intent = new Intent(context, SCSTestMainActivity.class);
        context.startActivity(intent);
    }


    // Main-looper handler that all worker code shares for UI updates. Code 1 sets tv_info from
    // msg.obj, codes 9 and 80 show a dialog, and code 90 shows a long toast. Any other code is
    // ignored.
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Drops messages that arrive after finish(), such as those from a refresh thread still
            // running, so no dialog or toast appears on a closing activity.
            if (isFinishing()) {
                return;
            }

            // Exceptions from any branch are logged and swallowed, so the handler keeps processing
            // later messages.
            try {
                switch (msg.what) {
                    case 1:
                        tv_info.setText(msg.obj.toString() + "");
                        break;

                    case 9:
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**Y15OtherActivity", ex);
            }
        }
    };


    // 线程自定义类
    private HandlerThread handlerThread;

    // 线程的处理类
    private Handler childHandler;

    // 初始化启动线程
    private void initThread() {
        // Must run before anything is sent to childHandler. initEvents calls it just before
        // queueing message 0.
        handlerThread = new HandlerThread("thread");
        handlerThread.start();

        // Handles only code 0. The callback returns false, so Handler.handleMessage is also
        // called, but it is not overridden here.
        childHandler = new Handler(handlerThread.getLooper(),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        try {
                            switch (message.what) {
                                case 0:
                                    // 准备
                                    prepare();
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            // Worker errors reach the user only as a long toast through the main
                            // handler.
                            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
                        }
                        return false;
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 关闭线程
        if (handlerThread != null) {
            // quit discards pending messages, so a queued prepare that has not started will not
            // run. A prepare already running is not interrupted.
            handlerThread.quit();
        }
    }


    // The order fixes grid positions 0 to 4. initListener matches these exact strings, so renaming
    // one here without changing the listener leaves its tile doing nothing.
    private String[] gridTitle = {"轿厢安全钳高速试验",
            "轿厢安全钳低速试验",
            "对重安全钳高速试验",
            "对重安全钳低速试验",
            "电气安全装置"};


    // Must run before initListener, which uses gv_show. initViews calls them in that order.
    private void initView() {
        gv_show = (GridView) findViewById(R.id.gv_show);
        tv_info = (TextView) findViewById(R.id.tv_info);

        initGv();
    }


    private void initListener() {
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The test is chosen from the tile's displayed text, not from position, so
                // dispatch depends on the adapter showing each name unchanged.
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();

                if (!name.isEmpty()) {
                    tv_info.setText("");

                    long nowTime = System.currentTimeMillis();
                    // Example: the last accepted click was at 10000 ms and a new click comes at
                    // 10600 ms. The gap of 600 is under 1000, so a toast shows and the method
                    // returns without updating mLastClickTime. A click at 11000 ms then passes.
                    if (nowTime - mLastClickTime < 1000L) {
                        Toast.makeText(SCSTestMainActivity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        //保存日志
                        RecordLog.record(mContext, new RecordLog("Y15OtherA", name, LOG_TAG));

                        // Each branch opens its test screen and finishes this one. A name that
                        // matches no branch still restarts the debounce window.
                        if (name.equals("轿厢安全钳高速试验")) {
                            SCSTestCageHighSpdGDActivity.jump(SCSTestMainActivity.this);
                            finish();
                        } else if (name.equals("轿厢安全钳低速试验")) {
                            SCSTestCageLowSpdGDActivity.jump(SCSTestMainActivity.this);
                            finish();
                        } else if (name.equals("对重安全钳高速试验")) {
                            SCSTestWeightHighSpdGDActivity.jump(SCSTestMainActivity.this);
                            finish();
                        } else if (name.equals("对重安全钳低速试验")) {
                            SCSTestWeightLowSpdGDActivity.jump(SCSTestMainActivity.this);
                            finish();
                        } else if (name.equals("电气安全装置")) {
                            SCSTestEleDeviceGDActivity.jump(SCSTestMainActivity.this);
                            finish();
                        }
                    } catch (Exception ex) {
                        handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                    } finally {
                        // Set in finally so that the debounce window starts even when a jump
                        // throws.
                        mLastClickTime = nowTime;
                    }
                }
            }
        });
    }


    private void initGv() {
        // Builds one GvEntity per title, in gridTitle order, so tile positions follow that array.
        List<GvEntity> entityList = new ArrayList<>();
        for (String title : gridTitle) {
            GvEntity entity = new GvEntity();
            entity.setName(title);
            entityList.add(entity);
        }
        GvAdapter adapter = new GvAdapter(this, entityList);
        gv_show.setAdapter(adapter);
    }
}
