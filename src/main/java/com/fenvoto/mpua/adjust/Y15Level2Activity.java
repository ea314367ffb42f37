/*
 * Shows two values that a timer reads each second from the controller and lets the user set new
 * ones by entering an offset and a direction for each. The one-second TimerTask reads a 4-byte
 * block into bDate and posts message 0 so the main-thread handler writes both values into the
 * TextViews. prepare and setLevel run on worker threads, set isStop so the timer skips its read
 * while they use the controller, and report back only through handler messages. onPause stops the
 * timer and onResume starts a new one, so polling runs only while the screen is in the foreground.
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;

public class Y15Level2Activity extends LocalY15Activity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Created in initEvents and again in onResume; null whenever onPause has cancelled it.
     */
    private Timer timer;
    /**
     * Shared by the worker threads, the timer thread and the lifecycle methods; while true the
     * timer task skips its read, and a failed read sets it so polling stops until prepare,
     * setLevel or onResume clears it.
     */
    private boolean isStop;
    /**
     * Hex string last read by the timer task; characters 6 to 14 hold the two 4-digit values that
     * message 0 parses.
     */
    private String bDate;

    private Button bt_set;
    private EditText et_up, et_dn;
    private RadioGroup rg_up, rg_dn;
    private TextView tv_up, tv_dn;

    private DialogList dialogList;
    /**
     * Kept so the dialog's item list is built from the latest selection read in disposeMore.
     */
    private List itemList3;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_level2;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Any exception while finding or wiring views is only logged, so the screen can stay open
        // with controls that do not respond.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Level2Activity", e);
        }
    }

    /**
     * Pull-to-refresh runs prepare on a new thread, because prepare calls the controller and must
     * stay off the main thread.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        //设置转圈颜色
        srl.setSize(SwipeRefreshLayout.LARGE);
        //设置转圈的大小
        srl.setProgressViewEndTarget(true, 400);
        //设置转圈距离顶部的距离
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        // Runs after prepare returns, so the spinner stays up for the whole read
                        // and then for another 100 ms.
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
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.level_adjust1));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });

        // Initial read on a worker thread; its progress dialog and errors come back through the
        // handler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                prepare();
            }
        }.start();

        // The first poll runs after one second. The timer is created here, onPause cancels it,
        // and onResume creates it again.
        timer = new Timer();
        //定時讀取狀態
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Reads the item selection on the calling thread, then posts the dialog to the main thread. An
     * earlier dialog is cancelled first so only one is on screen. Choosing an item opens that
     * target with jumpA and closes this activity.
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    y15Dialog.jumpA(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Level2Activity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes this screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15Level2Activity.class);
        context.startActivity(intent);
    }

    private void initView() {
        bt_set = findViewById(R.id.bt_set);
        et_up = findViewById(R.id.et_up);
        et_dn = findViewById(R.id.et_dn);
        rg_up = findViewById(R.id.rg_up);
        rg_dn = findViewById(R.id.rg_dn);
        tv_up = findViewById(R.id.tv_up);
        tv_dn = findViewById(R.id.tv_dn);
    }

    private void initListener() {
        bt_set.setOnClickListener(this);
        rg_up.setOnCheckedChangeListener(this);
        rg_dn.setOnCheckedChangeListener(this);
    }

    /**
     * Direction codes set by the radio groups: 1 for the high button and 2 for the low one. Both
     * start at 1, so setLevel always takes one of its two branches.
     */
    private int up1 = 1, dn1 = 1;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves both groups; the checked id alone tells which value to change, since
        // the ids are distinct across the groups.
        switch (checkedId) {
            case R.id.rb_high_up:// 高
                up1 = 1;
                break;
            case R.id.rb_low_up:// 低
                up1 = 2;
                break;
            case R.id.rb_high_dn:// 高
                dn1 = 1;
                break;
            case R.id.rb_low_dn:// 低
                dn1 = 2;
                break;
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // The cast holds only because bt_set is the one view given this listener.
        Button bt = (Button) view;
        RecordLog.record(mContext, new RecordLog("Y15Level2A", bt.getText().toString(), LOG_TAG));
        switch (view.getId()) {
            case R.id.bt_set:
                // Hides the keyboard before the dialog appears; the controller write happens only
                // after the positive button calls setLevel.
                SoftKeyboardUtils.hideSoftKeyboard((Activity) mContext);
                DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                    .setMessage(getString(R.string.want_to_continue))
                    .setPositive(getString(R.string.confirm))
                    .setNegative(null)
                    .addClick(new DialogInfo.ClickListener() {
                        @Override
                        public void clickPositive(View view) {
                            setLevel();
                        }

                        @Override
                        public void clickNegative(View view) {
                        }
                    })
                    .create();
                dialogInfo.show();
                dialogInfo.setSize(mContext);
                break;
        }
    }

    /**
     * Sets isStop before the read so the timer cannot use the controller at the same time. Reads
     * one byte at 0x407148, where characters 6 to 8 of the reply are its hex value, and logs when
     * bit 0 is set. An error becomes a toast (90), and the finally block always restarts polling
     * and hides the progress dialog.
     */
    private void prepare() {
        try {
            isStop = true;
            handler.sendMessage(handler.obtainMessage(61));
            startRead(handler);
            int temp48 = Integer.parseInt(Y15RW.readAddr(0x407148, 1).substring(6, 8), 16);
            LogModel.i("YT**Y15Level2Activity", "48:" + temp48);
            if (Y15Model.isBitV1(temp48, 0)) {
                LogModel.i("YT**Y15Level2Activity", "APS");
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Level2Activity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Runs on a new thread. It first requires both checks on Y15Model to pass, then reads the
     * reference value r. For each non-empty entry it computes a target, rejects it outside [r - 5,
     * r + 5], and writes it. Any failure, including a non-numeric entry, stops the remaining steps
     * and shows the message in dialog 80.
     */
    private void setLevel() {
        new Thread() {
            @Override
            public void run() {
                try {
                    LogModel.i("YT**Y15Level2Activity", "up1," + up1);
                    LogModel.i("YT**Y15Level2Activity", "dn1," + dn1);
                    handler.sendMessage(handler.obtainMessage(61));
                    isStop = true;
                    startRead(handler);
                    if (!Y15Model.isEStop()) throw new Exception(getString(R.string.estop_confirm));
                    if (!Y15Model.isSW1()) throw new Exception(getString(R.string.dip_sw1_on));
                    // Four hex digits halved with integer division; for example "00C9" is 201,
                    // giving r = 100 and an allowed range of 95 to 105.
                    int r = Integer.parseInt(Y15RW.readAddr(0x801100, 2).substring(6, 10), 16) / 2;
                    handler.sendMessage(handler.obtainMessage(90, "v," + r));
                    // 範圍 [R - 5, R + 5]
                    int i = 0;
                    String ss1 = et_up.getText().toString().trim();
                    String ss2 = tv_up.getText().toString().trim();
                    String ss3 = tv_dn.getText().toString().trim();
                    if (ss1.length() != 0) {
                        int value = Integer.parseInt(ss1);
                        if (up1 == 1) {
                            // For up, 1 subtracts the offset from the shown value and 2 adds it.
                            // Example: shown 100, offset 3, up1 = 1 gives i = 97; with r = 98 that
                            // passes and writes "8000" followed by "0061".
                            i = Integer.parseInt(ss2) - value;
                        } else if (up1 == 2) {
                            i = Integer.parseInt(ss2) + value;
                        }
                        if (i > r + 5 || i < r - 5) throw new Exception(getString(R.string.upward)
                                + " " + getString(R.string.out_range));
                        // Prefix 8000 selects the up value; the target is padded to four hex
                        // digits.
                        Y15RW.writeAddr(0x407320, 4, "8000" + String.format("%04X", i));
                    }
                    ss1 = et_dn.getText().toString().trim();
                    if (ss1.length() != 0) {
                        int value = Integer.parseInt(ss1);
                        if (dn1 == 1) {
                            // For down the signs are reversed: 1 adds the offset and 2 subtracts
                            // it.
                            i = Integer.parseInt(ss3) + value;
                        } else if (dn1 == 2) {
                            i = Integer.parseInt(ss3) - value;
                        }
                        // A down failure happens after any up write has already been sent, so only
                        // the up value may have changed.
                        if (i > r + 5 || i < r - 5) throw new Exception(getString(R.string.downward)
                                + " " + getString(R.string.out_range));
                        Y15RW.writeAddr(0x407320, 4, "8001" + String.format("%04X", i));
                    }
                    // Waits one second before reporting success and resuming polling.
                    Thread.sleep(1000);
                    handler.sendMessage(handler.obtainMessage(81, getString(R.string.successfully)));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    isStop = false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
            }
        }.start();
    }

    /**
     * Runs on the Timer thread, so it only stores bDate and posts message 0; the TextViews are
     * changed on the main thread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    bDate = Y15RW.readAddr(0x407310, 4);
                    LogModel.i("YT**Y15Level2Activity", "10," + bDate.substring(6, 14));
                    handler.sendMessage(handler.obtainMessage(0));
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15Level2Activity", e);
                    // Stops further reads after the first failure until isStop is cleared again.
                    isStop = true;
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages once the activity is finishing, so no dialog or view update runs
            // against a closing screen.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 0://auto refresh bDate
                        // An empty bDate leaves the TextViews unchanged. Example: characters 6 to
                        // 14 of "…0064005A" show 100 for up and 90 for down.
                        if (!bDate.isEmpty()) {
                            LogModel.i("YT**Y15Level2Activity", isStop + "," + bDate);
                            tv_up.setText(Integer.parseInt(bDate.substring(6, 10), 16) + "");
                            tv_dn.setText(Integer.parseInt(bDate.substring(10, 14), 16) + "");
                        }
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80://show dialog
                        final DialogInfo dialogInfo1 = new DialogInfo.Builder(mContext)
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
                        dialogInfo1.show();
                        dialogInfo1.setSize(mContext);
                        break;
                    // Clears the shown values so the next poll fills them in fresh, and empties
                    // both inputs so a second press of set cannot resend the same offsets.
                    case 81://show dialog and clear Et
                        tv_up.setText("");
                        tv_dn.setText("");
                        et_up.getText().clear();
                        et_dn.getText().clear();
                        final DialogInfo dialogInfo2 = new DialogInfo.Builder(mContext)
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
                        dialogInfo2.show();
                        dialogInfo2.setSize(mContext);
                        break;
                    case 90://toast
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15Level2Activity", e);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        // A new Timer is made only when onPause has cleared the old one, so an existing timer is
        // never doubled.
        if (timer == null) {
            timer = new Timer();
            // A new wrapper task is scheduled because a TimerTask that was already scheduled
            // cannot be scheduled again; the wrapper delegates to the same task.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, 1000, 1000);
        }
    }

    @Override
    public void onPause() {
        // Setting isStop before the cancel means a run that starts before the timer stops skips
        // its read.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }
}
