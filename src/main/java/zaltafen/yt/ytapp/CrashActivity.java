/*
 * Shows a crash report passed in by CrashHandler, records it, then counts down and ends the whole
 * process. onCreate reads the "show" and "data" extras and puts the show text on screen. It stores
 * the data text through LogCollect.collect with flag "0002" and identity "crash", then starts a
 * timer that ticks every second. The timer length comes from the shared YTInstance counter, which
 * this screen lowers by one when it uses it. Back presses are swallowed, so the screen stays until
 * the timer kills the process or the activity is destroyed, which cancels the timer.
 */
package zaltafen.yt.ytapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public class CrashActivity extends LocalActivity {

    private TextView tv_prompt;
    private TextView tv_crash;
    private String show;
    private String data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Started in the process that comes up after the crash (status -1): set the status so
            // LocalActivity shows this screen instead of sending it to the guide.
            StatusManager.getInstance().setAppStatus(1);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_crash);
            // initView and initIntent must run before initData, because initData uses the views
            // and the show and data fields they fill.
            initView();
            initIntent();
            initData();
        }catch (Exception e){
            LogModel.printEx("YT**CrashActivity",e);
        }
    }

    private CountDownTimer countDownTimer;

    private void initData() {
        tv_crash.setText(show);
        try {
            LogCollect.collect(this, "0002", "crash", data);
        }catch (Exception e){
            LogModel.printEx("YT**CrashActivity",e);
        }
        // Default is 2000 ms, and a counter above 2 replaces it. For example, a counter of 6 gives
        // 6000 ms and leaves the counter at 5, while a counter of 0 to 2 keeps 2000 ms and leaves
        // the counter unchanged.
        long wait_time = 2 * 1000;
        try {
            int get = YTInstance.getInstance().atomicInteger.get();
            if (get > 2) {
                wait_time = get * 1000L;
                YTInstance.getInstance().atomicInteger.decrementAndGet();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**CrashActivity", e);
        }
        LogModel.i("YT**CrashActivity","wait_time:"+ wait_time);
        countDownTimer = new CountDownTimer(wait_time, 1 * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Integer division truncates, so 4999 ms left shows as 4.
                Object[] objects = {String.valueOf((int) (millisUntilFinished / 1000))};

                tv_prompt.setText(getString(R.string.retry_later)
                        + String.format(getString(R.string.count_down_s),objects));
            }

            @Override
            public void onFinish() {
                // Calls MyApplication's exit, then kills this process and exits the VM with status
                // 1.
                MyApplication.getInstance().exit();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);

            }
        };
        countDownTimer.start();
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            show = intent.getStringExtra("show");
            data = intent.getStringExtra("data");
            Log.i("YT**CrashActivity","data:"+data);
        }

    }

    private void initView() {
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        tv_crash = (TextView)findViewById(R.id.tv_crash);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish, so a destroyed screen no longer kills the process.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for Back, which consumes it so the crash screen cannot be left; other keys
        // go to the default handling.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
