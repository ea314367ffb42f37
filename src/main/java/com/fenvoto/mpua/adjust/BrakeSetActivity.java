/*
 * Drives a screen that reads the controller over Y15RW and switches its brake test mode between
 * the two texts shown in tv_set and info. Blocking work runs on a HandlerThread through
 * childHandler: message 0 reads the mode, 1 runs the full flow, 2 only fetches data, and 3 only
 * applies it. The full flow gets a token, fetches msg_content from RemedyModel, checks it and
 * restarts the controller. All UI updates go back through the main-looper handler. The isStop flag
 * is shared with a Timer task so that its periodic read pauses while any of these operations runs.
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;

/**
 * Expects to be started through jump, because initEvents reads the "tag" string from the "bundle"
 * extra and fails with a null bundle.
 */
public class BrakeSetActivity extends LocalY15Activity implements View.OnClickListener {
  private static final String TAG = "YT**BrakeSetActivity";
  /**
   * Each message id must differ from 1 and 3, which the main handler also uses to refresh tv_set
   * and show the info notice.
   */
  private static final int SET_TV_IS_VISIBLE = 11;
  private static final int SET_BT_SET_IS_VISIBLE = 12;
  private static final int SHOW_PROGRESS = 61;
  private static final int HIDE_PROGRESS = 62;
  private static final int SHOW_DIALOG = 80;
  private static final int TOAST_LONG = 90;

  /**
   * info holds the switch text chosen on the last start click, and setParam appends "(10)" or
   * "(11)" to it. msg_content and bundle are written on the worker thread and reused by later sync
   * and set requests.
   */
  private String info, msg_content, rData;
  private Handler childHandler;
  private TextView tv_info, tv_set;
  /**
   * isStop is set while a worker operation runs, or after a pause, destroy or read failure, and
   * the timer task skips its read while it is true. isNetError makes a later successful fetch
   * reveal the set button.
   */
  private boolean isOnly, isStop = false, isNetError;
  private Bundle bundle;
  private DialogInfo dialog;
  private Timer timer;
  private String tag;
  private HandlerThread thread;
  private Button bt_start, bt_sync, bt_set;

  @Override
  protected int getContentViewId() {
    return R.layout.activity_brake_set;
  }

  @Override
  protected void initViews() {
    super.initViews();
    try {
      initView();
      initListener();
      initThread();
      initSwipe();
    } catch (Exception e) {
      LogModel.printEx(TAG, e);
    }
  }

  /**
   * The refresh gesture reruns prepare on the worker looper, so it waits behind any operation
   * already queued. The spinner is hidden 100 ms after prepare returns.
   */
  private void initSwipe() {
    SwipeRefreshLayout srl = findViewById(R.id.srl);
    srl.setColorSchemeResources(R.color.colorAccent);
    srl.setSize(SwipeRefreshLayout.LARGE);
    srl.setProgressViewEndTarget(true, 400);
    srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        childHandler.post(new Runnable() {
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
        });
      }
    });
  }

  @Override
  protected void initEvents() {
    super.initEvents();
    // getBundleExtra returns null when the activity was not started with a "bundle" extra, and
    // this line then throws before the timer is scheduled.
    tag = getIntent().getBundleExtra("bundle").getString("tag");
    LogModel.i(TAG, "tag," + tag);
    try {
      disposeTitle();
      // Message 0 makes the worker call prepare once, so the current mode text fills tv_set on
      // entry.
      childHandler.sendMessage(childHandler.obtainMessage(0));
    } catch (Exception e) {
      LogModel.printEx(TAG, e);
    }
    timer = new Timer();
    // The first read runs 2000 ms after entry, and later reads follow every 1000 ms on the Timer's
    // own thread.
    timer.schedule(task, 2000, 1000);
  }

  /* Periodic read while no other operation is running */
  private final TimerTask task = new TimerTask() {
    @Override
    public void run() {
      if (!isStop) {
        try {
          rData = Y15RW.readAddr(0x407A60L, 16);
        } catch (Exception e) {
          LogModel.printEx(TAG, e);
          // A failed read sets isStop, which keeps the timer idle until a finally block in prepare
          // or in the worker's handler clears it.
          isStop = true;
          handler.sendMessage(handler.obtainMessage(TOAST_LONG, e.toString()));
        }
      }
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The bundle must carry a "tag" string, because initEvents reads it.
   */
  public static void jump(Context context, Bundle bundle) {
    Intent intent = new Intent(context, BrakeSetActivity.class);
    intent.putExtra("bundle", bundle);
    context.startActivity(intent);
  }

  private void initView() {
    tv_info = findViewById(R.id.tv_info);
    bt_start = findViewById(R.id.bt_start);
    bt_sync = findViewById(R.id.bt_sync);
    bt_set = findViewById(R.id.bt_set);
    tv_set = findViewById(R.id.tv_set);
    // bt_start is the only button that gets this listener here.
    bt_start.setOnClickListener(this);
  }

  private void disposeTitle() {
    initBack(new TCallback() {
      @Override
      public void click(View v) {
        finish();
      }
    });
    initTitle(getString(R.string.brake_cancel_y15));
    setTitle(null, handler);
  }

  private void initListener() {
  }

  /**
   * Runs its messages one at a time on one background looper, so a start, sync or set request
   * waits for the one before it. Any exception, including the one dispose throws when the token
   * fails, reaches the user as SHOW_DIALOG. The finally block then clears isStop and hides the
   * progress dialog.
   */
  private void initThread() {
    thread = new HandlerThread("thread");
    thread.start();
    childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        try {
          switch (message.what) {
            case 0:
              prepare();
              break;
            case 1:
              // The letter before the wait text marks which operation is in progress: R for start,
              // G for sync and S for set.
              handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, "R" + getString(R.string.please_wait)));
              isStop = true;
              dispose();
              break;
            case 2:
              handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, "G" + getString(R.string.please_wait)));
              isStop = true;
              getData(bundle);
              break;
            case 3:
              handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, "S" + getString(R.string.please_wait)));
              isStop = true;
              setParam(msg_content);
              break;
          }
        } catch (Exception e) {
          LogModel.printEx(TAG, e);
          handler.sendMessage(handler.obtainMessage(SHOW_DIALOG, e.toString()));
        } finally {
          isStop = false;
          handler.sendMessage(handler.obtainMessage(HIDE_PROGRESS));
        }
        // Returning false still lets the Handler fall through to its default handling, and no
        // message is treated as fully consumed.
        return false;
      }
    });
  }

  /**
   * Runs on the worker, for message 0 and for refresh. It pauses the timer, reads the mode byte
   * and sets isOnly. It then posts what 1 to the main handler, which writes the matching text into
   * tv_set.
   */
  private void prepare() {
    try {
      isStop = true;
      handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, getString(R.string.please_wait)));
      startRead(handler);
      // substring(6, 8) takes two characters of the reply, so a reply shorter than 8 characters
      // throws and is shown as a toast. isOnly is true only when the value is "1B".
      String d = Y15RW.readAddr(0x8004B8L, 2).substring(6, 8);
      isOnly = "1B".equals(d);
      handler.sendMessage(handler.obtainMessage(1));
    } catch (Exception e) {
      LogModel.printEx(TAG, e);
      handler.sendMessage(handler.obtainMessage(TOAST_LONG, e.toString()));
    } finally {
      isStop = false;
      handler.sendMessage(handler.obtainMessage(HIDE_PROGRESS));
    }
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View view) {
    // Every branch only queues work for the worker, so no controller or network call blocks the UI
    // thread.
    switch (view.getId()) {
      case R.id.bt_start:
        bt_set.setVisibility(View.GONE);
        bt_sync.setVisibility(View.GONE);
        if (isOnly) {
          info = "单闸测试=>双闸测试";
        } else {
          info = "双闸测试=>单闸测试";
        }
        dialog = new DialogInfo.Builder(mContext).setMessage(info).setPositive(getString(R.string.confirm)).setNegative(null)
                .addClick(new DialogInfo.ClickListener() {
                  @Override
                  public void clickPositive(View view) {
                    // Only the positive button starts the full flow, and the negative button
                    // leaves everything unchanged.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                  }

                  @Override
                  public void clickNegative(View view) {

                  }
                }).create();
        dialog.show();
        dialog.setSize(mContext);
        break;
      case R.id.bt_sync:
        LogCollect.collectLog(mContext, "0035", LOG_TAG, "作番对策手动同步");
        RecordLog.record(mContext, new RecordLog("BrakeSetA", bt_sync.getText().toString(), LOG_TAG));
        tv_info.setText("");
        // Sync refetches with the bundle built by the last dispose run, so it relies on a start
        // attempt having gone through first.
        childHandler.sendMessage(childHandler.obtainMessage(2));
        break;
      case R.id.bt_set:
        RecordLog.record(mContext, new RecordLog("BrakeSetA", bt_set.getText().toString(), LOG_TAG));
        tv_info.setText("");
        // Set reuses the msg_content stored by the last successful fetch, and setParam rejects it
        // when it is null or empty.
        childHandler.sendMessage(childHandler.obtainMessage(3));
        break;
    }
  }

  /**
   * Builds the request bundle and checks the network before it fetches and applies data. The
   * remark is "00801900" followed by two characters of the reply, so a reply whose characters 6–8
   * read "AB" gives "00801900AB".
   */
  private void dispose() throws Exception {
    String mfg = Y15Model.getNumY15();
    bundle = new Bundle();
    bundle.putString("func", "F003");
    bundle.putString("mfg", mfg);
    String ver = Y15Model.getU8(false).getString("name");
    bundle.putString("mpu_version", ver);
    String d = Y15RW.readAddr(0x801900L, 2).substring(6, 8);
    bundle.putString("remark", "00801900" + d);
    try {
      HttpApi.getToken(mContext);
    } catch (Exception e) {
      // The flag and the visible sync button let the user fetch again later once the network
      // works. The throw stops this run before getData is called.
      isNetError = true;
      String info = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
      handler.sendMessage(handler.obtainMessage(SET_TV_IS_VISIBLE, info));
      throw new Exception(info);
    }
    getData(bundle);
    setParam(msg_content);
  }

  /**
   * A nonzero code becomes an exception that holds the server message and the code. On success
   * msg_content is replaced, and after an earlier network failure the set button and a prompt to
   * press it appear.
   */
  private void getData(Bundle bundle) throws Exception {
    Bundle resultBundle = RemedyModel.getDataFunc(mContext, bundle);
    int code = resultBundle.getInt("code");
    if (code != 0) {
      String message = resultBundle.getString("message");
      throw new Exception(message + getString(R.string.work_error1) + code);
    }
    msg_content = resultBundle.getString("msg_content");
    if (isNetError) {
      String info = "请点击 " + bt_set.getText().toString() + " 按钮";
      handler.sendMessage(handler.obtainMessage(SET_BT_SET_IS_VISIBLE, info));
      handler.sendMessage(handler.obtainMessage(SHOW_DIALOG, info));
    }
  }

  /**
   * Runs only with non-empty content. When checkRemedyFunc accepts it with "03", the controller
   * restarts and the mode byte is read again. A new value of "0B" posts what 3 to the main
   * handler, which shows the notice text.
   */
  private void setParam(String msg_content) throws Exception {
    if (msg_content == null || msg_content.isEmpty()) {
      throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
    }
    startRead(handler);
    if (RemedyModel.checkRemedyFunc(mContext, msg_content, "03")) {
      handler.sendMessage(handler.obtainMessage(TOAST_LONG, "电梯重启中"));
      Y15Model.restartMpu();
      // The mode byte is read again 100 ms after the restart request, and a failed read is only
      // logged, so the collect call and the final dialog still run.
      Thread.sleep(100);
      try {
        String b8 = Y15RW.readAddr(0x8004B8L, 2).substring(6, 8);
        if ("0B".equals(b8)) {
          handler.sendMessage(handler.obtainMessage(3));
        }
      } catch (Exception e) {
        LogModel.printEx(TAG, e);
      }
      new Addr15API(mContext).collectBase("4", 0);
      // The suffix (10) marks the path where the content passed the check and the restart ran,
      // while (11) marks the path where the check failed.
      handler.sendMessage(handler.obtainMessage(SHOW_DIALOG, info + "(10)"));
    } else {
      handler.sendMessage(handler.obtainMessage(SHOW_DIALOG, info + "(11)"));
    }
  }

  /**
   * Every UI change goes through this main-looper handler, because the worker and the Timer cannot
   * touch views.
   */
  final Handler handler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Messages that arrive after finish has started are dropped, which keeps late worker replies
      // from opening dialogs on a closing activity.
      if (isFinishing()) {
        return;
      }
      try {
        switch (msg.what) {
          case TOAST_LONG:
            ToastUtils.showLong(mContext, LogModel.getMsg(msg));
            break;
          case SHOW_PROGRESS:
            showProgressDialog(LogModel.getMsg(msg));
            break;
          case HIDE_PROGRESS:
            hideProgressDialog();
            break;
          case SHOW_DIALOG:
            // Any earlier dialog, including the start confirmation, is cancelled first, so only
            // one DialogInfo is shown at a time.
            if (dialog != null) {
              dialog.cancel();
            }
            dialog = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)).setNegative(null)
                    .addClick(new DialogInfo.ClickListener() {
                      @Override
                      public void clickPositive(View view) {

                      }

                      @Override
                      public void clickNegative(View view) {

                      }
                    }).create();
            dialog.show();
            dialog.setSize(mContext);
            break;
          // what 1 comes from prepare, and what 3 comes from setParam after the restart.
          case 1:
            if (isOnly) {
              tv_set.setText("单闸测试=>双闸测试");
            } else {
              tv_set.setText("双闸测试=>单闸测试");
            }
            break;
          case 3:
            String info = "工事检查或交车时，请复归相关参数";
            tv_info.setText(info);
            DialogUtils.showDialog(mContext, info);
            break;
          case SET_TV_IS_VISIBLE:
            tv_info.setText(LogModel.getMsg(msg));
            bt_sync.setVisibility(View.VISIBLE);
            break;
          case SET_BT_SET_IS_VISIBLE:
            tv_info.setText(LogModel.getMsg(msg));
            bt_set.setVisibility(View.VISIBLE);
            break;
        }
      } catch (Exception e) {
        LogModel.printEx(TAG, e);
      }
    }
  };

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Setting isStop keeps a tick that has not started yet from reading. Quitting the thread drops
    // queued worker messages, and cancelling the timer stops later ticks.
    isStop = true;
    if (thread != null) {
      thread.quit();
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // This only pauses the periodic read. The flag is cleared again by the finally block of the
    // next prepare or worker operation.
    isStop = true;
  }
}
