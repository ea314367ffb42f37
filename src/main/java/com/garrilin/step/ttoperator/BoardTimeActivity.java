/*
 * Screen that reads and edits one of two device settings, chosen by the isBoardTime intent extra:
 * the board clock, or a start and end validity date plus an on/off flag. After binding, initView
 * starts a background loop that keeps querying the device through the service from getBtService
 * and writes the parsed replies into the text views. onPause stops the loop and onResume starts a
 * fresh one, with mPollGen ending any older loop. Tapping a date field opens a shared picker whose
 * selection is sent back to the device as a write command, and tapping the enable label sends the
 * opposite of the switch's state. Reply handling moves to the UI thread before it touches views.
 */
package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.Calendar;

import zaltafen.yt.R;

public class BoardTimeActivity extends BaseActivity {
    /**
     * Cleared in onPause to end polling loops; onResume treats false as the sign that a restart is
     * needed.
     */
    private boolean mThreadRun = true;
    /**
     * Bumped each time a polling loop starts, so a loop from before a pause ends once a new one runs.
     */
    private volatile int mPollGen;
    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.tv_end_time)
    TextView tvEndTime;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.tv_board_enable)
    TextView tvBoardEnable;
    @BindView(R.id.ck_open)
    Switch aSwitch;
    /**
     * Read from the isBoardTime extra and false when absent; true is clock mode, false is validity
     * mode with the end date, enable label and switch visible.
     */
    private boolean isBoardTime;
    /**
     * Built lazily by initPickTime on first use and reused afterwards.
     */
    TimePickerView pvTime;
    /**
     * Tells the picker callback which validity end the chosen date replaces; set by the field
     * tapped just before the picker opens.
     */
    boolean isStartTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.board_time_view);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        isBoardTime = intent.getBooleanExtra("isBoardTime", false);
        topBarLayout.setTitle(intent.getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        // Hiding these in clock mode leaves tvTime as the only editable field there.
        tvEndTime.setVisibility(isBoardTime ? View.GONE : View.VISIBLE);
        tvBoardEnable.setVisibility(isBoardTime ? View.GONE : View.VISIBLE);
        aSwitch.setVisibility(isBoardTime ? View.GONE : View.VISIBLE);
        initView();
    }

    private void initView() {
        // Starts the polling loop for the current mode.
        if (isBoardTime) {
            readBoardTime();
        } else {
            readBoardValidity();
        }

        tvTime.setOnClickListener(v -> {
            isStartTime = true;
            showTime(tvTime);
        });

        tvEndTime.setOnClickListener(v -> {
            isStartTime = false;
            showTime(tvEndTime);
        });
        tvBoardEnable.setOnClickListener(v -> {
            // Sends the inverse of what the switch shows; the switch itself changes only when the
            // next validity poll reads the flag back.
            setBoardOpen(!aSwitch.isChecked());
        });
    }

    private void showTime(TextView textView) {
        // On first use the picker is built, then its date is set from the field before the show
        // call below.
        if (pvTime == null) {
            initPickTime();
            pvTime.show();
        }
        try {
            String trim = textView.getText().toString().trim();
            Calendar instance = Calendar.getInstance();
            // An empty field, or any field in clock mode, seeds the picker with the current time;
            // otherwise the text is parsed as yyyy-MM-dd, so "2024-03-15" opens on that date.
            if (TextUtils.isEmpty(trim) || isBoardTime) {
                instance.setTime(new Date(System.currentTimeMillis()));
            } else {
                instance.setTime(ToastUtils.parseMillions(trim, "yyyy-MM-dd"));
            }
            pvTime.setDate(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pvTime.show();

    }

    private void readBoardTime() {
        // Captured once so this thread compares its own value against the latest one on each pass.
        final int gen = ++mPollGen;
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (mThreadRun && gen == mPollGen) {
                    // Issues the A9 query on each pass, roughly every 500 ms, until paused or
                    // superseded.
                    getBtService().ttProtocol.write("A9", new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                            runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                        }

                        @Override
                        public void onSuccess(byte[] read) {
                            Log.e("TAAAA", "read===" + ByteUtil.bytesToHexString(read));
                            try {
                                byte[] newRead = new byte[12];
                                // The clock is taken as 12 bytes from offset 5 of the reply, so a
                                // reply shorter than 17 bytes throws and is only logged; bytes
                                // spelling "240315123045" show as "2024-03-15 12:30:45".
                                System.arraycopy(read, 5, newRead, 0, newRead.length);
                                String timeStr = new String(newRead);
                                runOnUiThread(() -> tvTime.setText(constructStr(timeStr)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onComplete() {
                            runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                        }
                    });

                    try {
                        // This pause sets how often the displayed clock refreshes.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    //读取广播有效期；
    private void readBoardValidity() {
        final int gen = ++mPollGen;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Each pass makes two queries, the on/off flag and then the two dates, and then
                // waits 2 seconds.
                while (mThreadRun && gen == mPollGen) {
                    runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    try {
                        String packageFrame = Protocol.packageFrame("AE1");
                        // ISO-8859-1 maps each char up to 0xFF to one byte of the same value, so
                        // the frame text reaches writeSync byte for byte.
                        byte[] bytes = packageFrame.getBytes(StandardCharsets.ISO_8859_1);
                        // Waits up to 500 ms for the reply; a seventh byte of 0x31 turns the
                        // switch on and any other value turns it off. A null or short reply
                        // throws, and the switch keeps its state.
                        byte[] finalBytes = getBtService().writeSync(bytes, 500);
                        boolean isOpen = finalBytes[6] == 0x31;
                        runOnUiThread(() -> {
                            aSwitch.setChecked(isOpen);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The loading view shown before the flag query above is hidden in this query's
                    // onComplete.
                    getBtService().ttProtocol.write("AE0", new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(byte[] read) {
                            try {
                                String str = new String(read);
                                // Start and end are six chars each at offsets 6 and 12, so a reply
                                // ending "240101241231" shows 2024-01-01 and 2024-12-31; a reply
                                // under 18 chars throws and is logged.
                                final String leftTime = str.substring(6, 12);
                                final String rightTime = str.substring(12, 18);
                                runOnUiThread(() -> {
                                    tvTime.setText(constructStr(leftTime));
                                    tvEndTime.setText(constructStr(rightTime));
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onComplete() {
                            runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                        }
                    });
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    //打开或者关闭广播
    private void setBoardOpen(boolean open) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The command is FE1 followed by 1 to enable or 0 to disable.
                getBtService().ttProtocol.write("FE1" + (open ? "1" : "0"), new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        Log.e("TAAAA", "read====" + ByteUtil.bytesToHexString(read));
                        try {
                            runOnUiThread(() -> {
                                // Only a reply whose sixth byte is 0x46 counts as success; the
                                // length check keeps shorter replies from throwing.
                                if (read.length > 5 && read[5] == 0x46) {
                                    ToastUtils.showToast(BoardTimeActivity.this,
                                            getString(R.string.action_success));
                                } else {
                                    ToastUtils.showToast(BoardTimeActivity.this,
                                            getString(R.string.action_failure));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loops exit at their next check, after the query and sleep already under way have
        // finished.
        mThreadRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only after a pause; the first onResume after onCreate finds the flag true and
        // leaves the loop from initView running.
        if (!mThreadRun) {
            mThreadRun = true;
            if (isBoardTime) {
                readBoardTime();
            } else {
                readBoardValidity();
            }
        }
    }

    private String constructStr(String str) {
        // Replies carry two-digit years, so "20" is prefixed; the first six chars become yy-MM-dd
        // and, when the input is longer, the next six become HH:mm:ss.
        StringBuilder sb = new StringBuilder("20");
        try {
            sb.append(str.substring(0, 2)).append("-");
            sb.append(str.substring(2, 4)).append("-");
            sb.append(str.substring(4, 6));
            if (str.length() > 6) {
                sb.append(" ");
                sb.append(str.substring(6, 8)).append(":");
                sb.append(str.substring(8, 10)).append(":");
                sb.append(str.substring(10, 12));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private void writeTime(String time) {
        // The picked time is reformatted as yyMMddHHmmss, so 2024-03-15 12:30:45 becomes
        // "240315123045"; a null result sends nothing.
        String s = ToastUtils.parseTimeStr(time, "yyMMddHHmmss");
        if (s == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Sent as F9 followed by those twelve digits.
                getBtService().ttProtocol.write("F9" + s, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        runOnUiThread(() -> {
                            //应答第6字节为'F'表示成功
                            if (read.length > 5 && read[5] == 0x46) {
                                ToastUtils.showToast(BoardTimeActivity.this,
                                        getString(R.string.action_success));
                            } else {
                                ToastUtils.showToast(BoardTimeActivity.this,
                                        getString(R.string.action_failure));
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        ToastUtils.showToast(BoardTimeActivity.this, getString(R.string.action_failure));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();

    }

    private void writeBoardValidity(String time) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The command is FE0, then the start and end dates as yyMMdd, for example
                // FE0240101241231 for 2024-01-01 to 2024-12-31.
                StringBuilder sb = new StringBuilder("FE0");
                String startStr;
                String endStr;
                // Only the end being edited takes the picked value; the other end is read back
                // from its text view, so start and end are always sent together.
                if (isStartTime) {
                    startStr = ToastUtils.parseTimeStr(time, "yyMMdd");
                    String endTime = tvEndTime.getText().toString();
                    endStr = ToastUtils.parseTimeStr(endTime, "yyMMdd");
                } else {
                    String str = tvTime.getText().toString();
                    startStr = ToastUtils.parseTimeStr(str, "yyMMdd");
                    endStr = ToastUtils.parseTimeStr(time, "yyMMdd");
                }
                // If parseTimeStr gives null for either end, nothing is sent and a failure toast
                // appears.
                if (startStr == null || endStr == null) {
                    runOnUiThread(() -> ToastUtils.showToast(BoardTimeActivity.this,
                            getString(R.string.action_failure)));
                    return;
                }
                sb.append(startStr).append(endStr);
                getBtService().ttProtocol.write(sb.toString(), new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        try {
                            runOnUiThread(() -> {
                                //应答第6字节为'F'表示成功
                                if (read.length > 5 && read[5] == 0x46) {
                                    ToastUtils.showToast(BoardTimeActivity.this,
                                            getString(R.string.action_success));
                                } else {
                                    ToastUtils.showToast(BoardTimeActivity.this,
                                            getString(R.string.action_failure));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> ToastUtils.showToast(BoardTimeActivity.this,
                                getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }

    public void initPickTime() {
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // These Calendar.set calls bound the range the picker offers.
        startDate.set(2000, 1, 1);
        endDate.set(2050, 12, 31);
        // setType always shows year, month and day and adds hour, minute and second only in clock
        // mode; a selection writes the clock in that mode and otherwise writes the validity end
        // chosen by isStartTime.
        pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(java.util.Date date, View v) {
                long timeMill = date.getTime();
                String timeStr = ToastUtils.parseTime(timeMill);
                if (isBoardTime) {
                    writeTime(timeStr);
                } else {
                    writeBoardValidity(timeStr);
                }

            }
        }).setType(new boolean[]{true, true, true, isBoardTime, isBoardTime, isBoardTime})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setTitleSize(16)
                .setSubCalSize(14)
                .setTitleText("选择日期")
                .setOutSideCancelable(false)
                .isCyclic(false)
                .setTitleColor(Color.BLACK)
                .setDividerColor(Color.GRAY)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .isCenterLabel(true)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .setOutSideCancelable(true)
                .build();
    }

}
