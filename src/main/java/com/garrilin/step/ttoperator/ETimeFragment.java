/*
 * Lets the user read and change a board's enable-date window and its on/off switch through the
 * host activity's Bluetooth service. setEnableBoard stores the presenter and calls read, which
 * sends "AE1" synchronously to set the switch and then "AE0" asynchronously to fill the start and
 * end date views. Tapping a date view opens a date picker that is built once; the picked date goes
 * to writeETime, which pairs it with the other view's current text into an "FE0" frame. Tapping
 * the toggle label sends "FE1" with "1" or "0". Each write runs read again after success so the
 * views show what the board holds, and activity.login(true) is called before every send.
 */
package com.garrilin.step.ttoperator;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

@SuppressWarnings("all")
public class ETimeFragment extends Fragment {
    private final static String TAG = "YT**ETimeFragment";
    /**
     * ButterKnife binds these three views in onCreateView; they are unusable before that and after
     * onDestroyView unbinds them.
     */
    @BindView(R.id.enable_start)
    @Nullable
    TextView tvStartDate;
    @BindView(R.id.enable_end)
    TextView tvEndDate;
    @BindView(R.id.ck_open)
    Switch aSwitch;
    /**
     * Used for every background-thread hop to the UI, every Bluetooth call and the auth-level
     * lookup, so it must be set before any click or read.
     */
    private TTOperateActivity activity;
    /**
     * Built on the first date click by initPickTime and reused for later clicks.
     */
    private TimePickerView pvTime;
    private Unbinder unbinder;
    /**
     * The date view tapped last; writeETime checks its id to decide whether the picked date is the
     * start or the end half of the frame.
     */
    private TextView showView;
    /**
     * Null until setEnableBoard runs; read and the write callbacks call showDialog and
     * dismissDialog on it.
     */
    private BasePresenter presenter;

    /**
     * The activity is held in a plain field, not in arguments, and every method dereferences it.
     * After the system recreates the fragment it is taken from the host activity instead.
     */
    public static ETimeFragment newInstance(TTOperateActivity activity) {
        ETimeFragment enableTimeFragment = new ETimeFragment();
        enableTimeFragment.activity = activity;
        return enableTimeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.board_enable, container, false);
        // Views must be bound before any click or read touches them; the Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        // Covers a fragment recreated by the system, where newInstance was not called and the
        // field is still null.
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        return view;
    }

    @OnClick({R.id.enable_start, R.id.enable_end, R.id.tv_board_enable})
    public void onViewClick(View view) {
        // Every click, including the toggle, is ignored when the stored auth level is 3.
        if (onDenied()) return;
        switch (view.getId()) {
            case R.id.enable_start:
            case R.id.enable_end:
                if (pvTime == null) {
                    initPickTime();
                }
                pvTime.show();
                // Recorded so the picker's confirm callback, which fires later, knows which end of
                // the window was edited.
                showView = (TextView) view;
                break;
            case R.id.tv_board_enable:
                // Requests the opposite of the switch's current state; the switch itself changes
                // only after the board confirms in setBoardOpen.
                setBoardOpen(!aSwitch.isChecked());
                break;
        }
    }

    /**
     * 询问權限
     *
     * @return 权限等级为 3 时拒绝，默认拒绝
     */
    private boolean onDenied() {
        // The default 3 means that with no "Authlevel" stored every click is refused; the cast
        // assumes the stored value is an Integer.
        Object o = SPTool.get(activity, "Authlevel", 3);
        LogModel.i(TAG, "level:" + o);
        return (int) o == 3;
    }

    /**
     * 读取使能时间
     */

    public void setEnableBoard(BasePresenter presenter) {
        this.presenter = presenter;
        read();
    }

    /**
     * Runs on its own thread because writeSync blocks waiting for the reply; the "AE1" state query
     * is sent first, then the "AE0" date query.
     */
    private void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(() -> presenter.showDialog(""));
                try {
                    String s = Protocol.packageFrame("AE1");
                    activity.login(true);
                    // Frame text is encoded as ISO-8859-1 so each character becomes one byte; the
                    // reply's byte 6 equal to '1' checks the switch.
                    byte[] bytes = activity.getBtService().writeSync(s.getBytes(StandardCharsets.ISO_8859_1), 500);
                    // A reply shorter than 7 bytes throws here, the catch leaves the switch
                    // unchanged, and the "AE0" request below still goes out.
                    boolean isOpen = bytes[6] == '1';
                    activity.runOnUiThread(() -> aSwitch.setChecked(isOpen));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.login(true);
                activity.getBtService().ttProtocol.write("AE0", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            String s = new String(bytes);
                            // The reply's characters 6 to 11 are the start date and 12 to 17 the
                            // end date, each yyMMdd; "240101241231" there gives "2024-01-01" and
                            // "2024-12-31".
                            String start = s.substring(6, 12);
                            String end = s.substring(12, 18);
                            activity.runOnUiThread(() -> {
                                tvStartDate.setText(constructStr(start));
                                tvEndDate.setText(constructStr(end));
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
                    }
                });
                // Posted once both requests have been issued, whether or not the first one failed.
                activity.runOnUiThread(() -> presenter.dismissDialog());
            }
        }.start();
    }

    /**
     * 主板是否工作
     */
    private void setBoardOpen(boolean isOpen) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.login(true);
                activity.getBtService().ttProtocol.write("FE1" + (isOpen ? "1" : "0"), new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            activity.runOnUiThread(() -> {
                                // A reply whose byte 5 is 'F' counts as success: the switch is set
                                // and read refreshes both switch and dates; otherwise a failure
                                // toast is shown and login is repeated.
                                if (bytes[5] == 'F') {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                    aSwitch.setChecked(isOpen);
                                    read();
                                } else {
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    activity.login(true);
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
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }
                });
            }
        }.start();
    }

    /**
     * 构建日期时间字符串
     */
    private String constructStr(String time) {
        // Turns a yyMMdd string into a dated string by prefixing "20": "240315" gives
        // "2024-03-15", and a 12-character "240315083000" adds " 08:30:00". Short input throws
        // inside the try and the partial text is returned, so "2403" gives "2024-03-".
        StringBuilder builder = new StringBuilder("20");
        try {
            builder.append(time.substring(0, 2));
            builder.append("-");
            builder.append(time.substring(2, 4));
            builder.append("-");
            builder.append(time.substring(4, 6));
            if (time.length() > 6) {
                builder.append(" ");
                builder.append(time.substring(6, 8));
                builder.append(":");
                builder.append(time.substring(8, 10));
                builder.append(":");
                builder.append(time.substring(10, 12));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * 发送并设置时间
     */
    private void writeETime(String date) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Frame layout is "FE0" + start yyMMdd + end yyMMdd; if parseTimeStr turns the
                // picked date and "2024-12-31" into "240315" and "241231", editing the start sends
                // "FE0240315241231".
                StringBuilder builder = new StringBuilder("FE0");
                if (showView.getId() == R.id.enable_start) {
                    builder.append(ToastUtils.parseTimeStr(date, "yyMMdd"));
                    String end = tvEndDate.getText().toString();
                    end = ToastUtils.parseTimeStr(end, "yyMMdd");
                    builder.append(end);
                } else {
                    String start = tvStartDate.getText().toString();
                    builder.append(ToastUtils.parseTimeStr(start, "yyMMdd"));
                    builder.append(ToastUtils.parseTimeStr(date, "yyMMdd"));
                }
                activity.login(true);
                activity.getBtService().ttProtocol.write(builder.toString(), new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            activity.runOnUiThread(() -> {
                                // Same success test as setBoardOpen; on success only read runs,
                                // which reloads the dates shown from the board's reply.
                                if (bytes[5] == 'F') {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                    read();
                                } else {
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    activity.login(true);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        activity.runOnUiThread(() -> ToastUtil.showToast(getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> presenter.dismissDialog());
                    }
                });
            }
        }.start();
    }

    public void initPickTime() {
        // The picker opens preset to the current time.
        Calendar calendar = Calendar.getInstance();
        /*当前时间*/

        Calendar startDate = Calendar.getInstance();
        startDate.set(2000, 1, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2050, 12, 31);
        //选择器
        pvTime = new TimePickerBuilder(activity, (date, v) -> {//选中事件回调
            long time = date.getTime();
            String times = ToastUtils.parseTime(time);
            writeETime(times);
        })
                .setType(new boolean[]{true, true, true, false, false, false})//只显示年月日
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setTitleSize(16)//标题文字大小
                .setSubCalSize(14)//确定和取消文字大小
                .setTitleText("选择日期")//标题文字
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(false)//是否循环滚动
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setDividerColor(Color.GRAY)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setDate(calendar)
                .setRangDate(startDate, endDate)
                .isCenterLabel(true)
                .isDialog(false)//是否显示为对话框样式
                .setOutSideCancelable(true)
                .build();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView.
        unbinder.unbind();
    }
}
