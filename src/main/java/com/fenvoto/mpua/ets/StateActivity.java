/*
 * Shows live state for two sides, A and B: speed, code, way and state, read through ETSData on a
 * background thread started in onResume. The thread loops over read, which fills eight string
 * fields, and after each pass posts message 1 so the UI-thread handler copies them into the
 * TextViews. stopThread ends the loop: onStop, onDestroy, the back button and each navigation
 * button set it, and onResume clears it and starts a new thread. readThread lets a newer thread
 * make an older one quit.
 */
package com.fenvoto.mpua.ets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import zaltafen.yt.R;

public class StateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One ETSData instance, created in initData, serves every pass of every read thread.
     */
    private ETSData etsDate;

    private ImageView iv_back;
    private Button bt_check, bt_fault, bt_chkspace;
    private TextView tv_a_state, tv_a_speed, tv_a_way, tv_a_code, tv_b_state, tv_b_speed, tv_b_way, tv_b_code;
    private View show;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_state);
    }

    @Override
    public void initViews() {
        show = findViewById(R.id.show);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        bt_check = (Button) findViewById(R.id.bt_check);
        bt_chkspace = (Button) findViewById(R.id.bt_chkspace);
        bt_fault = (Button) findViewById(R.id.bt_fault);
        tv_a_state = (TextView) findViewById(R.id.tv_a_state);
        tv_a_speed = (TextView) findViewById(R.id.tv_a_speed);
        tv_a_way = (TextView) findViewById(R.id.tv_a_way);
        tv_a_code = (TextView) findViewById(R.id.tv_a_code);
        tv_b_state = (TextView) findViewById(R.id.tv_b_state);
        tv_b_speed = (TextView) findViewById(R.id.tv_b_speed);
        tv_b_way = (TextView) findViewById(R.id.tv_b_way);
        tv_b_code = (TextView) findViewById(R.id.tv_b_code);
    }

    @Override
    public void initListeners() {
        iv_back.setOnClickListener(this);
        bt_check.setOnClickListener(this);
        bt_chkspace.setOnClickListener(this);
        bt_fault.setOnClickListener(this);
    }

    @Override
    public void initData() {
        etsDate = new ETSData();
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
            case R.id.iv_back:
                stopThread = true;
                finish();
                break;
            case R.id.bt_check://检车
                // Stops polling before another screen opens; returning here runs onResume, which
                // starts a fresh thread.
                stopThread = true;
                intent = new Intent(StateActivity.this, ChkCaseActivity.class);
                startActivity(intent);
                break;
            case R.id.bt_chkspace://检间距
                stopThread = true;
                intent = new Intent(StateActivity.this, ChkSpaceActivity.class);
                startActivity(intent);
                break;
            case R.id.bt_fault://故障
                stopThread = true;
                intent = new Intent(StateActivity.this, FaultShowActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * Starts true so nothing is read until onResume clears it. Its current value is also passed to
     * each getString call.
     */
    private boolean stopThread = true;
    /**
     * Display text filled by read and shown by message 1. Each field is null until its read
     * succeeds, and a bad reply leaves the old value.
     */
    private String speed_a, speed_b, code_a, code_b, way_a, way_b, state_a, state_b;
    /**
     * Volatile so the loop sees the replacement thread that onResume assigns on the UI thread.
     */
    private volatile Thread readThread;
    /**
     * Runs with no pause between passes and posts what 1 after every pass, including failed ones.
     * An ETSException keeps the loop going. Any other exception sets stopThread, which ends the
     * loop, and sends what 10.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Delays the first pass by one second. An interrupt only prints its stack trace,
                // and the loop then starts at once.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // One loop at a time: a new loop waits until the old one has finished its pass.
            synchronized (this) {
                // The lock is mRunnable itself, which every thread made from it shares. Once
                // onResume assigns a newer thread, this one fails the identity check at its next
                // test, leaves the loop and releases the lock to the waiting thread.
                while (!stopThread && readThread == Thread.currentThread()) {
                    try {
                        read();
                    } catch (ETSException e) {
                        handler.sendMessage(handler.obtainMessage(0, e.toString()));
                    } catch (Exception e) {
                        stopThread = true;
                        handler.sendMessage(handler.obtainMessage(10, e.toString()));
                    }

                    handler.sendMessage(handler.obtainMessage(1));
                }
            }
        }
    };
    /**
     * Runs on the UI thread, so only this handler writes to the views. Message 10 shows a dialog
     * whose button closes every activity through ActivityCollector.finishAll.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //错误提示
                    show.setVisibility(View.GONE);
                    Toast.makeText(StateActivity.this, msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    show.setVisibility(View.GONE);
                    tv_a_state.setText(state_a);
                    tv_a_speed.setText(speed_a);
                    tv_a_way.setText(way_a);
                    tv_a_code.setText(code_a);
                    tv_b_state.setText(state_b);
                    tv_b_speed.setText(speed_b);
                    tv_b_way.setText(way_b);
                    tv_b_code.setText(code_b);
                    break;
                case 10:
                    show.setVisibility(View.GONE);
                    stopThread = true;
                    new AlertDialog.Builder(StateActivity.this)
                            .setTitle(Messages.getString("StateActivity.2"))
                            .setMessage(Messages.getString("StateActivity.3") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
                            .setNegativeButton(Messages.getString("StateActivity.6"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCollector.finishAll();
                                }
                            }).show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Makes five requests in order, checking stopThread before each one. stopThread is passed by
     * value, so getString sees only its value at call time. A reply is used only if it has exactly
     * four characters.
     */
    private void read() throws Exception {
        if (stopThread) {
            return;
        }
        String result = etsDate.getString("2900", stopThread);
        if (result != null && result.length() == 4) {
            String speed_a_temp = H2D(result);
            // Example: "04D2" parses to 1234, which divided by 1000 gives 1.234, shown as "1.234
            // m/s". new BigDecimal(double) keeps the exact binary value, so setScale(3,
            // ROUND_HALF_UP) is what limits the text to three decimals.
            double speed1 = Double.valueOf(speed_a_temp) / 1000;
            BigDecimal b1 = new BigDecimal(speed1);
            String number1 = String.valueOf(b1.setScale(3, BigDecimal.ROUND_HALF_UP));
            speed_a = number1 + " m/s";
        }
        if (stopThread) {
            return;
        }
        result = etsDate.getString("2902", stopThread);
        if (result != null && result.length() == 4) {
            String speed_b_temp = H2D(result);
            double speed2 = Double.valueOf(speed_b_temp) / 1000;
            BigDecimal b2 = new BigDecimal(speed2);
            String number2 = String.valueOf(b2.setScale(3, BigDecimal.ROUND_HALF_UP));
            speed_b = number2 + " m/s";
        }
        if (stopThread) {
            return;
        }
        result = etsDate.getString("2904", stopThread);
        if (result != null && result.length() == 4) {
            // Each two-character half is parsed on its own: "0A14" gives code_a "10" and code_b
            // "20".
            code_a = H2D(result.substring(0, 2));
            code_b = H2D(result.substring(2, 4));
        }

        if (stopThread) {
            return;
        }
        result = etsDate.getString("2906", stopThread);
        if (result != null && result.length() == 4) {
            String way1 = result.substring(0, 2);
            String way2 = result.substring(2, 4);

            // Only "00", "01" and "02" are mapped; any other byte leaves the previous way text.
            // The state bytes below differ: they fall back to a third message.
            if ("00".equals(way1)) {
                way_a = Messages.getString("StateActivity.14");
            } else if ("01".equals(way1)) {
                way_a = Messages.getString("StateActivity.16");
            } else if ("02".equals(way1)) {
                way_a = Messages.getString("StateActivity.18");
            }
            if ("00".equals(way2)) {
                way_b = Messages.getString("StateActivity.20");
            } else if ("01".equals(way2)) {
                way_b = Messages.getString("StateActivity.22");
            } else if ("02".equals(way2)) {
                way_b = Messages.getString("StateActivity.24");
            }
        }

        if (stopThread) {
            return;
        }
        result = etsDate.getString("29BA", stopThread);
        if (result != null && result.length() == 4) {
            String state1 = result.substring(0, 2);
            String state2 = result.substring(2, 4);
            if ("00".equals(state1)) {
                state_a = Messages.getString("StateActivity.27");
            } else if ("01".equals(state1)) {
                state_a = Messages.getString("StateActivity.29");
            } else {
                state_a = Messages.getString("StateActivity.30");
            }
            if ("00".equals(state2)) {
                state_b = Messages.getString("StateActivity.32");
            } else if ("01".equals(state2)) {
                state_b = Messages.getString("StateActivity.34");
            } else {
                state_b = Messages.getString("StateActivity.35");
            }
        }

    }


    /**
     * Null or empty input gives "0"; otherwise base-16 text is printed in base 10, so "FF" gives
     * "255".
     */
    private String H2D(String data) {
        if (data == null || data.equals("")) {
            return "0";
        }
        int ten = Integer.parseInt(data, 16);// 把16进制转化为10进制
        return String.valueOf(ten);
    }

    @Override
    protected void onResume() {
        super.onResume();
        show.setVisibility(View.VISIBLE);
        // Cleared before the thread starts so its loop condition holds. The new thread becomes
        // readThread, which makes any older loop exit.
        stopThread = false;
        readThread = new Thread(mRunnable);
        readThread.start();
    }

    @Override
    protected void onStop() {
        // The loop ends after its current pass; the thread is neither joined nor interrupted.
        stopThread = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopThread = true;
        super.onDestroy();
    }
}
