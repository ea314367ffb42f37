/*
 * Shows the device's board time and lets permitted users set it from a date-time picker. read
 * starts a thread that sends "A9" every 500 ms, formats the 12-character reply with constructStr
 * and puts it in tvTime, looping until the shared mThreadRun flag is false. onResume,
 * onHiddenChanged and setBoardTime each start such a loop, and onPause or hiding clears the flag,
 * which ends every running loop at its next check. Choosing a time in the picker calls writeTime,
 * which sends "F9" followed by the time as yyMMddHHmmss.
 */
package com.garrilin.step.ttoperator;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import java.util.Calendar;

import zaltafen.yt.R;

public class BTimeFragment extends Fragment {

    private TTOperateActivity activity;
    private BasePresenter presenter;
    @BindView(R.id.tv_time)
    TextView tvTime;
    TimePickerView pvTime;
    Unbinder unbinder;
    /**
     * Stop flag shared by every polling thread started by read; clearing it ends all of them.
     */
    private boolean mThreadRun = true;
    /**
     * Last value from onHiddenChanged, so onResume does not restart polling while the fragment is
     * hidden.
     */
    boolean isHidden = false;

    public static BTimeFragment newInstance(TTOperateActivity activity) {
        BTimeFragment fragment = new BTimeFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.board_time, container, false);
        unbinder = ButterKnife.bind(this, view);
        if (activity == null && getActivity() instanceof TTOperateActivity) {
            activity = (TTOperateActivity) getActivity();
        }
        // The presenter comes from the parent fragment when it implements BasePresenter, otherwise
        // from the first setBoardTime call.
        if (presenter == null && getParentFragment() instanceof BasePresenter) {
            presenter = (BasePresenter) getParentFragment();
        }
        return view;
    }

    /**
     * Level 3, which is also the default when nothing is stored, counts as denied.
     */
    private boolean onDenied() {
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        if (level == 3) {
            return true;
        }
        return false;
    }

    @OnClick(R.id.tv_time)
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_time:
                // Denied users get no picker, and the tap is ignored without any message.
                if (onDenied()) {
                    return;
                }
                // The picker is built once and reused, reset to the current time on each show.
                if (pvTime == null) {
                    initPickTime();
                }
                pvTime.setDate(Calendar.getInstance());
                pvTime.show();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a polling loop with read, as onResume does, so two loops may run at once, each
     * sending "A9" every 500 ms.
     */
    public void setBoardTime(BasePresenter presenter) {
        if (this.presenter == null) {
            this.presenter = presenter;
        }
        read();
    }

    private void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The flag is checked once per pass, before the command, so a loop stops within
                // one 500 ms sleep after the flag is cleared.
                while (true) {
                    if (!mThreadRun) {
                        break;
                    }
                    activity.login(true);
                    activity.getBtService().ttProtocol.write("A9", new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                            activity.runOnUiThread(() -> {
                                presenter.showDialog("");
                            });
                        }

                        @Override
                        public void onSuccess(byte[] data) {
                            try {
                                // Reply bytes 5 to 16 are the time as twelve characters,
                                // yyMMddHHmmss; a shorter reply throws and tvTime keeps its old
                                // text.
                                byte[] floor = new byte[12];
                                System.arraycopy(data, 5, floor, 0, floor.length);
                                String time = new String(floor);
                                activity.runOnUiThread(() -> tvTime.setText(constructStr(time)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onComplete() {
                            activity.runOnUiThread(() -> {
                                presenter.dismissDialog();
                            });
                        }
                    });
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    private void writeTime(String time) {
        // Reformats the picker's time string to yyMMddHHmmss; a null result ends the call with no
        // command and no message.
        time = ToastUtils.parseTimeStr(time, "yyMMddHHmmss");
        if (time == null) {
            return;
        }
        final String time1 = time;
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.login(true);
                // The command is "F9" followed by the twelve time characters.
                activity.getBtService().ttProtocol.write("F9" + time1, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        activity.runOnUiThread(() -> {
                            // Success is byte 5 equal to ASCII 'F'. On failure, a short reply
                            // included, the activity logs in again.
                            if (data.length > 5 && data[5] == 0x46) {
                                ToastUtil.showToast(getString(R.string.action_success));
                            } else {
                                ToastUtil.showToast(getString(R.string.action_failure));
                                activity.login(true);
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> {
                            presenter.dismissDialog();
                        });
                    }
                });
            }
        }.start();

    }

    /**
     * Turns "abcdefghijkl" into "20ab-cd-ef gh:ij:kl".
     */
    private String constructStr(String string) {
        StringBuilder result = new StringBuilder("20");
        try {
            result.append(string.substring(0, 2));
            result.append("-");
            result.append(string.substring(2, 4));
            result.append("-");
            result.append(string.substring(4, 6));
            // Six characters give only the date part. Shorter input throws, and the text built
            // before the failure is returned.
            if (string.length() > 6) {
                result.append(" ");
                result.append(string.substring(6, 8));
                result.append(":");
                result.append(string.substring(8, 10));
                result.append(":");
                result.append(string.substring(10, 12));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts only when the fragment is not hidden.
        if (!isHidden) {
            mThreadRun = true;
            read();
        }
        Log.e("TAGGG", "onResume=====");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends every polling loop at its next check, so no "A9" requests are sent while the
        // fragment is paused.
        mThreadRun = false;
        Log.e("TAGGG", "onPause=====");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
        // Hiding stops polling and showing starts a new loop with the flag set again.
        if (hidden) {
            mThreadRun = false;
        } else {
            mThreadRun = true;
            read();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e("TAGGG", "setUserVisibleHint=====" + isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void initPickTime() {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // Calendar months are zero-based
        startDate.set(2000, 0, 1);
        endDate.set(2050, 11, 31);
        // On confirm the chosen Date's milliseconds go through ToastUtils.parseTime and then to
        // writeTime, which sends the new time.
        pvTime = new TimePickerBuilder(activity, (date, v) -> {
            long timeMillions = date.getTime();
            String time = ToastUtils.parseTime(timeMillions);
            writeTime(time);
        })
                .setType(new boolean[]{true, true, true, true, true, true})
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setTitleSize(16)//标题文字大小
                .setSubCalSize(14)//确定和取消文字大小
                .setTitleText("选择日期")//标题文字
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(false)//是否循环滚动
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setDividerColor(Color.GRAY)//分隔线颜色
                .setSubmitColor(Color.BLACK)//确定按钮文字颜色
                .setCancelColor(Color.BLACK)//取消按钮文字颜色
                .setTitleBgColor(Color.WHITE)//标题背景颜色
                .setBgColor(Color.WHITE)//滚轮背景颜色
                .setDate(Calendar.getInstance())// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .setOutSideCancelable(true)
                .build();
    }
}
