/*
 * Screen that reads registration-sheet data and an info list off the main thread and shows the
 * list in a grid. initData starts a HandlerThread whose handler runs setView on message 1, and
 * initEvents sends that message, so initViews must already have run or childHandler would still be
 * null. setView reports to the main-looper handler with codes 61 (show the wait dialog), 62 (close
 * it) and 90 (toast), and it posts the grid update to that handler. Pull-to-refresh runs setView
 * again on a plain thread. The header's more menu lists pages, and the PTC overheating entry goes
 * through ProtectActivity unless the stored key time matches the current time value.
 */
package zaltafen.yt.ytpmdr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.view.dialog.DialogList;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.adapter.DrInfoAdapter;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.PMDRModel;

public class DrBaseActivity extends LocalDrActivity {

    //Handler线程
    private Handler childHandler;
    /**
     * Background thread that owns childHandler's looper; it is started in initData and quit in
     * onDestroy.
     */
    private HandlerThread handlerThread;

    //变量定义
    private AlertDialog dialog;
    /**
     * Last registration sheet read in setView; the more menu passes it to
     * FunctionModel.selectItem3, and it is null until a read succeeds.
     */
    private String mfg;
    //网格控件
    private UserGridView gv_info;

    //自定义对话框
    private DialogList dialogList;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_base;
    }

    //跳转方法
    public static void jump(Context context) {
        Intent intent = new Intent(context, DrBaseActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // gv_info is found here, before any setView call can post an adapter to it. initData only
        // creates the worker, and loading starts when initEvents sends message 1.
        initView();
        initData();
        initSwipe();
        initTitle();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    //刷新控件初始化
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // true makes the indicator scale, and 400 is the distance in pixels at which it comes to
        // rest.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh loads on a new thread instead of going through childHandler, while
                // setView still sends its UI work through the main handler.
                new Thread() {
                    @Override
                    public void run() {
                        setView();
                        // setView is synchronous, so the spinner stops 100 ms after loading
                        // returns, on the main thread because srl is a view.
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

    //点击物理返回键监听器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens DrToolActivity instead of returning to the previous screen. Returning true
        // consumes the key, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrToolActivity.jump(this);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //标头初始化
    private void initTitle() {
        //标题
        initTitle(getString(R.string.dr_base_info));
        //返回键点击执行函数
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // Same behaviour as the hardware back key.
                DrToolActivity.jump(mContext);
                finish();
            }
        });
        //点击更多按钮弹出对话框
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // Any menu still open is cancelled before a new one is built, so dialogList holds
                // only one.
                if (dialogList != null) {
                    dialogList.cancel();
                }
                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    final DrPage drPage = new DrPage(mContext);
                    // The menu is rebuilt on every tap, so its items follow the mfg value at that
                    // moment.
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.xdr))
                            .setList(drPage.getListItem(4, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        // If the current time value equals the key time stored in
                                        // SharedFlag, DrPTCActivity opens directly and this screen
                                        // closes. Otherwise ProtectActivity is launched with flag
                                        // 2 and launcherProtect acts on its result.
                                        String time = TimeModel.getCurrentTime(10);
                                        SharedFlag sharedFlag = new SharedFlag(mContext);
                                        String getTime = sharedFlag.getKeyTime();
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if (dialogList != null) {
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            Intent intent1 = new Intent(mContext, ProtectActivity.class);
                                            intent1.putExtra("flag", 2);
                                            // The menu stays open while ProtectActivity runs;
                                            // launcherProtect cancels it when the result arrives.
                                            launcherProtect.launch(intent1);
                                        }
                                    } else {
                                        // Any other entry is handed to DrPage.jump by its label,
                                        // then the menu is closed and this screen finishes.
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
                    LogModel.printEx("YT**DrBaseActivity", e);
                    // Failures while building the menu are logged and also shown as a toast
                    // through message 90.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    //释放页面
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quit stops the looper and discards queued messages, so a pending load never runs
            // after destroy; a load already running is not interrupted.
            handlerThread.quit();
        }
    }

    //加载数据前的准备工作
    private void initData() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            setView();
                            break;
                    }
                } catch (Exception e) {
                    // Exceptions become toast text on the main handler, so the worker thread keeps
                    // its looper running.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    //控件加载数据
    private void setView() {
        try {
            // 61 shows the wait dialog. The finally block always sends 62 to close it, even when
            // loading throws.
            handler.sendMessage(handler.obtainMessage(61));
            // A failed read is only logged, so mfg keeps its value from the previous load and
            // loading goes on.
            try {
                //获取注册单
                mfg = DrModel.getMFG();
            } catch (Exception e) {
                LogModel.printEx("YT**DrBaseActivity", e);
            }
            // Example: "A1" is passed to setTitle as the header sheet, while "**", an empty string
            // or null is skipped.
            if (mfg != null && mfg.length() != 0 && !mfg.contains("*")) {
                //创建标头
                setTitle(mfg, handler);
                LogModel.i("YT**DrBaseActivity", "mfg:" + mfg);
            }
            //获取集合
            final List<DrInfoEntity> list = PMDRModel.getInfoList(this);
            //通过UI线程刷新界面
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //创建网格适配器并给网格控件加载数据
                    DrInfoAdapter adapter = new DrInfoAdapter(DrBaseActivity.this, list);
                    // Every load sets a new adapter, which replaces the previous grid contents.
                    gv_info.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    //控件初始化
    private void initView() {
        gv_info = findViewById(R.id.gv_info);
    }

    //隔离过热登录页面
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

        @Override
        public void onActivityResult(ActivityResult result) {
            // It is registered as a field initializer, so it exists before the activity starts, as
            // the Activity Result API requires.
            LogModel.i("YT**DrBaseActivity", "launcherProtect");
            //登录成功
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Only RESULT_OK opens DrPTCActivity and closes this screen. Any other result just
                // closes the menu below and leaves the user here.
                Intent it = new Intent(mContext, DrPTCActivity.class);
                startActivity(it);
                finish();
            }
            if (dialogList != null) {
                dialogList.cancel();
            }
        }
    });

    //消息框
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the activity is finishing are dropped, so no dialog or
            // toast appears on a closing window.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61: {
                    // The negative button lets the user dismiss the wait while loading carries on
                    // in the background.
                    dialog = MyProgressDialog.showAlertDialog(DrBaseActivity.this, getString(R.string.please_wait),
                            new MyProgressDialog.CustomClickListener() {
                                @Override
                                public void clickNegative() {
                                    dialog.cancel();
                                }
                            });
                }
                break;
                case 62:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 90:
                    // The toast text is taken from the message by LogModel.getMsg; every sender of
                    // 90 here puts the exception text in obj.
                    ToastUtils.showLong(DrBaseActivity.this, LogModel.getMsg(msg));
                    break;
                default:
                    break;
            }
        }
    };
}
