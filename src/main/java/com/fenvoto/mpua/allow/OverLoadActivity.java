/*
 * Runs an overload test screen that talks to a device through Y15RW, doing each read and write on
 * a background HandlerThread and reporting back to the UI through the main-thread handler by
 * message code. On start, and on each swipe refresh, prepare() initialises the link and writes a
 * fixed value to address 4223648. The test button asks for confirmation and then runs dispose(),
 * which toggles the overload cancel switch and shows its new state. Message codes 61 and 62 show
 * and hide the progress dialog, 0 and 1 update the info text, and 80 and 90 report errors.
 */
package com.fenvoto.mpua.allow;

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
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;

public class OverLoadActivity extends LocalY15Activity implements View.OnClickListener {

      /**
       * Last 14-unit block read from 4223632 in dispose(); its characters 6 to 9 hold the switch
       * state.
       */
      private String bData;
      /**
       * Set true when prepare() starts and on pause, and cleared in the finally blocks once the
       * background work ends.
       */
      private boolean isStop;

      private TextView tv_info;
      private Button bt_test;
      private DialogInfo dialog;

      /**
       * Posts work to the looper of thread; it is null until initThread() runs.
       */
      private Handler childHandler;
      private HandlerThread thread;

      /**
       * Starts this screen from any Context.
       */
      public static void jump(Context context) {
            Intent intent = new Intent(context, OverLoadActivity.class);
            context.startActivity(intent);
      }

      @Override
      protected int getContentViewId() {
            return R.layout.activity_over_load;
      }

      /**
       * Any exception during setup is only logged, so a missing view leaves the screen partly
       * wired instead of crashing it.
       */
      @Override
      protected void initViews() {
            super.initViews();
            try {
                  // initView() must run first because initListener() and initSwipe() use the views
                  // it looks up.
                  initView();
                  initListener();
                  initSwipe();
            } catch (Exception e) {
                  LogModel.printEx("YT**OverLoadActivity", e);
            }
      }

      /**
       * Pull-to-refresh re-runs prepare() on the background thread and then stops the spinner on
       * the main thread.
       */
      private void initSwipe() {
            final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
            srl.setColorSchemeResources(R.color.colorAccent);
            srl.setSize(SwipeRefreshLayout.LARGE);
            srl.setProgressViewEndTarget(true, 400);
            srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                  @Override
                  public void onRefresh() {
                        // The refresh calls prepare() through childHandler, so it waits for queued
                        // work on the HandlerThread.
                        childHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                    // prepare() is called directly here, not through the handler
                                    // callback, so only prepare's own finally block sends 62.
                                    prepare();
                                    // The spinner is a view, so it is stopped from the main-thread
                                    // handler 100 ms after prepare() returns.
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

      /**
       * initThread() has to run before the sendMessage call, since childHandler is null until
       * then.
       */
      @Override
      protected void initEvents() {
            super.initEvents();
            try {
                  disposeTitle();
                  initThread();
                  // What 0 sends the first prepare() to the background thread as soon as the
                  // screen opens.
                  childHandler.sendMessage(childHandler.obtainMessage(0));
            } catch (Exception e) {
                  LogModel.printEx("YT**OverLoadActivity", e);
            }
      }

      private void initView() {
            tv_info = (TextView) findViewById(R.id.tv_info);
            bt_test = (Button) findViewById(R.id.bt_test);
            TextView tv_hint = (TextView) findViewById(R.id.tv_hint);

            // Tells the user that the switch needs no manual reset, because overload goes back to
            // normal when the door opens again.
            String hint = "该功能手动无需关闭，当门再次打开时超载即恢复正常";
            tv_hint.setText(hint);
      }

      /**
       * The title bar's back action does the same as the hardware back key: it opens
       * Y15AllowActivity and finishes this screen.
       */
      private void disposeTitle() {
            initBack(new TCallback() {
                  @Override
                  public void click(View v) {
                        Y15AllowActivity.jump(mContext);
                        finish();
                  }
            });
            initTitle(getString(R.string.overload_test));
            setTitle(null, handler);
      }

      /**
       * Back opens Y15AllowActivity in place of returning to the previous screen, and returning
       * true consumes the key.
       */
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                  Y15AllowActivity.jump(mContext);
                  finish();
                  return true;
            }
            return super.onKeyDown(keyCode, event);
      }

      private void initListener() {
            bt_test.setOnClickListener(this);
      }

      /**
       * Messages run one at a time in arrival order, so a dispose() queued behind a prepare()
       * waits for it to finish.
       */
      private void initThread() {
            thread = new HandlerThread("thread");
            thread.start();
            childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message message) {
                        try {
                              // What 0 runs prepare() and what 1 runs dispose(); any other code
                              // only triggers the finally block.
                              switch (message.what) {
                                    case 0:
                                          prepare();
                                          break;
                                    case 1:
                                          dispose();
                                          break;
                              }
                        } catch (Exception e) {
                              // An exception that escapes prepare() or dispose() is shown to the
                              // user as a dialog (main-handler code 80).
                              LogModel.printEx("YT**OverLoadActivity", e);
                              handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        } finally {
                              // This runs after the called method's own finally, so after
                              // dispose() the flag ends up false and 62 is sent a second time.
                              isStop = false;
                              handler.sendMessage(handler.obtainMessage(62));
                        }
                        // Returning false lets the Handler go on to its own handleMessage after
                        // this callback.
                        return false;
                  }
            });
      }

      @Override
      protected void onPause() {
            super.onPause();
            // Marks the screen as stopped while it is not in the foreground.
            isStop = true;
      }

      @Override
      protected void onDestroy() {
            super.onDestroy();
            isStop = false;
            // quit() ends the looper, and messages still queued on childHandler are dropped
            // without running.
            if (thread != null) {
                  thread.quit();
                  thread = null;
            }
      }

      /**
       * Shows the progress dialog, calls startRead with the UI handler, initialises the link and
       * writes "CCCC0000" as 4 units at 4223648. A failure is shown as a toast (code 90), and the
       * dialog is always hidden afterwards.
       */
      private void prepare() {
            try {
                  isStop = true;
                  handler.sendMessage(handler.obtainMessage(61));
                  startRead(handler);
                  Y15RW.initPDA();
                  Y15RW.writeAddr(4223648L, 4, "CCCC0000");
            } catch (Exception e) {
                  LogModel.printEx("YT**OverLoadActivity", e);
                  handler.sendMessage(handler.obtainMessage(90, e.toString()));
            } finally {
                  isStop = false;
                  handler.sendMessage(handler.obtainMessage(62));
            }
      }

      @SuppressLint("NonConstantResourceId")
      @Override
      public void onClick(View view) {
            // Only bt_test is handled; its click clears the old result and asks for confirmation
            // before any write.
            switch (view.getId()) {
                  case R.id.bt_test:
                        tv_info.setText("");

                        DialogInfo.Builder builder = new DialogInfo.Builder(mContext);
                        builder.setMessage(getString(R.string.overload_test));
                        builder.setPositive(getString(R.string.test_continue));
                        builder.setNegative(getString(R.string.cancel));
                        builder.addClick(new DialogInfo.ClickListener() {
                              @Override
                              public void clickPositive(View view) {
                                    // Confirming queues dispose() on the background thread;
                                    // cancelling does nothing.
                                    childHandler.sendMessage(childHandler.obtainMessage(1));
                              }

                              @Override
                              public void clickNegative(View view) {

                              }
                        });
                        DialogInfo dialogInfo = builder.create();
                        dialogInfo.show();
                        dialogInfo.setSize(mContext);
                        break;
            }
      }

      /**
       * Reads the switch state, writes the opposite value, waits, then reads again so that the
       * ON/OFF text reflects the device rather than the value just written. Exceptions here are
       * only logged, so the user gets no error message.
       */
      private void dispose() {
            try {
                  handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                  isStop = false;
                  bData = Y15RW.readAddr(4223632L, 14);
                  // toggle the overload cancel switch based on its current state
                  String code = bData.substring(6, 10);
                  // For example, a read whose characters 6 to 9 are "FFFF" means the switch is on,
                  // so "80000000" is written to turn it off; any other value writes "8000FFFF".
                  if ("FFFF".equals(code)) {
                        Y15RW.writeAddr(4223648L, 4, "80000000");
                  } else {
                        Y15RW.writeAddr(4223648L, 4, "8000FFFF");
                  }
                  // The one-second pause gives the device time to apply the write before the
                  // confirming read.
                  Thread.sleep(1000);
                  bData = Y15RW.readAddr(4223632L, 14);
                  String info;
                  // The displayed state comes from this second read, not from which value was
                  // written.
                  if ("FFFF".equals(bData.substring(6, 10))) {
                        info = "超载取消开关: ON";
                  } else {
                        info = "超载取消开关: OFF";
                  }
                  handler.sendMessage(handler.obtainMessage(1, info));
            } catch (Exception e){
                  LogModel.printEx("YT**OverLoadActivity", e);
            } finally {
                  // The handler callback's finally block runs after this one and sets isStop back
                  // to false.
                  isStop = true;
                  handler.sendMessage(handler.obtainMessage(62));
            }
      }

      /**
       * Bound to the main looper, so every view update from the background thread goes through
       * here.
       */
      final Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                  super.handleMessage(msg);
                  // Messages that arrive after finish() are dropped so that no dialog or view
                  // update touches a closing screen.
                  if (isFinishing()) return;
                  try {
                        switch (msg.what) {
                              case 0:
                                    // What 0 carries a hex status string, which refresh() decodes
                                    // into readable lines.
                                    refresh(msg.obj.toString());
                                    break;
                              case 1:
                                    tv_info.setText(msg.obj.toString());
                                    break;
                              case 61:
                                    showProgressDialog(getString(R.string.please_wait));
                                    break;
                              case 62:
                                    hideProgressDialog();
                                    break;
                              case 80:
                                    // Only one error dialog is kept: the previous one is cancelled
                                    // before a new one replaces it.
                                    if (dialog != null) dialog.cancel();
                                    dialog = new DialogInfo.Builder(mContext)
                                            .setMessage(LogModel.getMsg(msg))
                                            .setPositive(getString(R.string.confirm))
                                            .setNegative(null)
                                            .addClick(new DialogInfo.ClickListener() {
                                                  @Override
                                                  public void clickPositive(View view) {

                                                  }

                                                  @Override
                                                  public void clickNegative(View view) {

                                                  }
                                            })
                                            .create();
                                    dialog.show();
                                    dialog.setSize(mContext);
                                    break;
                              case 90:
                                    // Errors from prepare() appear as a long toast rather than a
                                    // dialog.
                                    ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                                    break;
                        }
                  } catch (Exception e) {
                        LogModel.printEx("YT**OverLoadActivity", e);
                  }
            }
      };

      /**
       * Builds one line per status condition from the 16-bit value in characters 14 to 17 and
       * replaces the info text. A null or empty string leaves the text unchanged, and a shorter
       * string throws, which the handler catches and logs.
       */
      private void refresh(String bData) {
            if (bData == null || bData.isEmpty()) return;
            StringBuilder sb = new StringBuilder();
            // For example, characters 14 to 17 of "801F" give 0x801F: bits 0 to 4 are set and bit
            // 15 is set, so the text shows only the line for entering the test mode.
            int status = Integer.parseInt(bData.substring(14, 18), 16);

            // Bits 0 to 4 report a problem when they are cleared; the bits checked after them
            // report a condition when they are set.
            if (!NumberUtils.isBitV1(status, 0)) {
                  sb.append(getString(R.string.super_test_info6)).append("\n");
            }
            if (!NumberUtils.isBitV1(status, 1)) {
                  sb.append(getString(R.string.super_test_info7)).append("\n");
            }
            if (!NumberUtils.isBitV1(status, 2)) {
                  sb.append(getString(R.string.super_test_info8)).append("\n");
            }
            if (!NumberUtils.isBitV1(status, 3)) {
                  sb.append(getString(R.string.super_test_info9)).append("\n");
            }
            if (!NumberUtils.isBitV1(status, 4)) {
                  sb.append(getString(R.string.super_test_info10)).append("\n");
            }

            if (NumberUtils.isBitV1(status, 5)) {
                  sb.append("速度超过限制值").append("\n");
            }
            if (NumberUtils.isBitV1(status, 6)) {
                  sb.append("2min限制时间到").append("\n");
            }
            if (NumberUtils.isBitV1(status, 7)) {
                  sb.append("上超测试中(Bit14=1)时间限制到").append("\n");
            }

            // Bits 13 to 15 are checked from the highest down, so the test-mode lines appear in
            // that order.
            if (NumberUtils.isBitV1(status, 15)) {
                  sb.append("进入上超测试模式").append("\n");
            }
            if (NumberUtils.isBitV1(status, 14)) {
                  sb.append("上超测试中(抱闸开始打开)").append("\n");
            }
            if (NumberUtils.isBitV1(status, 13)) {
                  sb.append("上超测试许可(上超测试开关已持续按压超过5秒)").append("\n");
            }

            tv_info.setText(sb.toString());
      }
}
