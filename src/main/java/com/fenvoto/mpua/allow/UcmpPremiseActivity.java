/*
 * Shows the UCMP preconditions screen: five indicator images, each set by Y15Model.setMeet from
 * values read through Y15RW. At start a worker thread runs prepare, which reads one address and
 * then either calls startRead or tells the handler that UCM is not configured. A Timer then calls
 * readData every second after a two-second delay. The Timer thread stores the readings in the
 * pre1..pre5 fields, and the main-looper handler applies them to the images on message 1. The
 * isStop flag, shared by these threads and the lifecycle methods, pauses polling during prepare,
 * after a failed read and while the activity is paused.
 */
package com.fenvoto.mpua.allow;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class UcmpPremiseActivity extends LocalY15Activity {


    private Timer timer;
    private boolean isStop = false;
    /**
     * Written by readData on the Timer thread and read by the handler on the main thread; pre1 and
     * pre5 hold decimal numbers, pre2 to pre4 hold single bit characters.
     */
    private String pre1,pre2,pre3,pre4,pre5;
    private ImageView iv_pre1,iv_pre2,iv_pre3,iv_pre4,iv_pre5;
    Button bt_test;
    TextView tv_hint;

    /**
     * Runs on the Timer thread, so views are only touched through the handler. The first failed
     * read sets isStop, which halts polling until prepare runs again or the screen resumes.
     */
    TimerTask task = new TimerTask() {

        public void run() {
            if (!isStop) {
                try {
                    readData();
                    // Message 1 makes the handler repaint all five indicators from the fields just
                    // written.
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    isStop = true;
                    LogModel.printEx("YT**UcmpPremiseActivity", e);
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                }
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The Timer and worker threads post on their own, so messages can arrive after
            // finish(); they are dropped once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            try {
                switch (msg.what) {
                    case 1:
                        // pre1 counts as met only when its decoded value is zero; the other four
                        // count only when they equal one.
                        Y15Model.setMeet("0".equals(pre1), iv_pre1);
                        Y15Model.setMeet("1".equals(pre2), iv_pre2);
                        Y15Model.setMeet("1".equals(pre3), iv_pre3);
                        Y15Model.setMeet("1".equals(pre4), iv_pre4);
                        Y15Model.setMeet("1".equals(pre5), iv_pre5);
                        break;
                    case 11:
                        tv_hint.setText("本电梯未配置UCM功能");
                        tv_hint.setTextColor(getResources().getColor(R.color.color6));
                        bt_test.setVisibility(View.GONE);
                        // Stops all further readData polling for this screen.
                        timer.cancel();
                        break;
                    case 80:
                    case 81:
                        // Codes 80 and 81 both show their message in a dialog; 81 is what the
                        // TimerTask sends with the exception text.
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**UcmpPremiseActivity", e);
            }
        }
    };



    @Override
    protected int getContentViewId() {
        return R.layout.y15_ucmp_premise;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initSwipe();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        disposeTitle();
        timer = new Timer();
        // The first poll comes two seconds after setup and then one every second, on the Timer's
        // own thread.
        timer.schedule(task, 2000, 1000);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare blocks on a device read, so it runs off the main thread; the spinner is
                // stopped through the handler because only the main thread may touch the view.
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

    private void disposeTitle() {
        initTitle("UCMP " + getString(R.string.premise));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });

        // The first prepare also runs on a worker thread, alongside the Timer; isStop keeps the
        // Timer from reading until prepare finishes.
        new Thread() {
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like the title back button: it goes to Y15AllowActivity and closes
        // this screen instead of using default back navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void prepare() {
        try {
            // Blocks the TimerTask from reading while prepare talks to the device; the finally
            // block clears the flag, so polling resumes even if this read failed or an earlier
            // read had stopped it.
            isStop = true;
            String cir = Y15RW.readAddr(8389858L, 1);
            // Characters 6 and 7 of the reply are the byte compared below.
            String ucmp = cir.substring(6, 8);
            // "00" means the elevator has no UCM function configured
            if (!ucmp.equals("00")) {
                startRead(handler);
            } else {
                handler.sendMessage(handler.obtainMessage(11));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UcmpPremiseActivity", e);
            // A failure here is shown as a toast (code 90) rather than a dialog, and does not stop
            // polling.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    @Override
    protected void onPause() {
        // onResume clears this flag again.
        isStop = true;
        super.onPause();
        LogModel.d("YT**UcmpPremiseActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    public void onDestroy() {
        // Set first so that a TimerTask run already under way skips its read before the timer is
        // cancelled.
        isStop = true;

        if (timer != null) {
            timer.cancel();    //推出循环
            timer = null;
            LogModel.i("YT**UcmpPremiseActivity", "timer");
        }
        if (task != null) {
            task.cancel();
            task = null;
            LogModel.i("YT**UcmpPremiseActivity", "task");
        }
        super.onDestroy();
        LogModel.d("YT**UcmpPremiseActivity", "onDestroy");
    }

    private void initView() {
        iv_pre1 = (ImageView) findViewById(R.id.iv_pre1);
        iv_pre2 = (ImageView) findViewById(R.id.iv_pre2);
        iv_pre3 = (ImageView) findViewById(R.id.iv_pre3);
        iv_pre4 = (ImageView) findViewById(R.id.iv_pre4);
        iv_pre5 = (ImageView) findViewById(R.id.iv_pre5);
        bt_test = (Button)findViewById(R.id.bt_test);
        bt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UcmpTestingActivity.jump(mContext);
                // The result is set before finish, so a caller that started this screen for a
                // result receives ucmFlag=true.
                setResult(RESULT_OK, new Intent().putExtra("ucmFlag", true));
                finish();
            }
        });

        tv_hint = (TextView)findViewById(R.id.tv_hint);
        String hint = "一、测试前准备\n" +
                "电梯正常停靠于次高阶平层位置，层、轿门地坎高度差在10mm以内，人员离开轿厢，电梯关门。";

        tv_hint.setText(hint);
    }

    private void readData() throws Exception {

            // Each reply is cut to characters 6 and 7, one byte as two hex digits; pre1 is stored
            // in decimal, so "0A" becomes "10".
            String pre1str = Y15RW.readAddr(4206223L, 2).substring(6, 8);
            pre1 = String.valueOf(Integer.parseInt(pre1str, 16));
            String pre2str = Y15RW.readAddr(4223637L, 1).substring(6, 8);
            // Bits are taken from the right: for "05" the binary is "00000101", giving pre2 = "1"
            // (bit 0), pre3 = "0" (bit 1) and pre4 = "1" (bit 2).
            String pre2str1 = hexToBinary(pre2str);
            pre2  = pre2str1.substring(7, 8);
            pre3 = pre2str1.substring(6, 7);
            pre4 = pre2str1.substring(5, 6);
            String pre5str = Y15RW.readAddr(4205884L, 2).substring(6, 8);
            pre5 = String.valueOf(Integer.parseInt(pre5str, 16));

    }

    /**
     * Masks the parsed value to its low eight bits and left-pads the binary with zeros to four
     * digits per hex character; null or empty input yields all ones. For "3", 3 becomes "11",
     * padded to "0011".
     */
    private String hexToBinary(String hex) {
        if (hex == null || hex.equals(""))
            return "11111111";
        int temp = Integer.parseInt(hex, 16);
        temp = temp & 255;
        String ret = Integer.toBinaryString(temp);
        while (ret.length() < hex.length() * 4) {
            ret = "0" + ret;
        }
        return ret.toUpperCase();
    }

}
