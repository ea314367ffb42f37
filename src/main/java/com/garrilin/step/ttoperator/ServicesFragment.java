/*
 * Shows and edits the service time window of one floor chosen by the host. setServiceFloor parses
 * a floor code after a short delay, and readServerTime then sends an AC request for that floor
 * through the host's ttProtocol and fills startTime and endTime from the reply. Tapping either
 * time opens an hour-and-minute picker unless the stored Authlevel is 3; confirming builds a
 * payload from both times and writeServerTime sends it as an FC request, then reads the times
 * back. The presenter kept from setServiceFloor shows and dismisses a dialog around each request,
 * so requests rely on it having been set first.
 */
package com.garrilin.step.ttoperator;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import java.util.Calendar;

import zaltafen.yt.R;

public class ServicesFragment extends Fragment {
    @BindView(R.id.btn_empty)
    QMUIEmptyView emptyView;
    @BindView(R.id.edit_floor)
    TextView serviceFloor;
    @BindView(R.id.start_time)
    TextView startTime;
    @BindView(R.id.end_time)
    TextView endTime;
    /**
     * The time view last tapped; the picker callback checks its id to decide which half of the
     * payload the chosen time replaces.
     */
    private TextView tvSelect;
    /**
     * Built on the first tap of a time view and reused for later taps.
     */
    private TimePickerView pvTime;
    /**
     * Floor number parsed by setServiceFloor; -1 marks a code that did not parse. Requests address
     * the device with floor - 1.
     */
    int floor;
    private TTOperateActivity activity;
    private Unbinder unbinder;
    /**
     * Kept from the first setServiceFloor call only; later calls with another presenter leave this
     * one in place.
     */
    private BasePresenter presenter;

    /**
     * newInstance sets activity, and every request and preference lookup goes through it. After
     * the system recreates the fragment it is taken from the host activity instead.
     */
    public static ServicesFragment newInstance(TTOperateActivity activity) {
        ServicesFragment fragment = new ServicesFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.service_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        return view;
    }

    private boolean onDenied() {
        // Authlevel is looked up with 3 as the fallback, and level 3 blocks time editing, e.g.
        // level 1 lets the picker open.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        if (level == 3)
            return true;
        return false;
    }

    public void setServiceFloor(String s, BasePresenter presenter) {
        if (this.presenter == null)
            this.presenter = presenter;
        //楼层号
        new Handler().postDelayed(() -> {
            floor = -1;
            try {
                // Drops the first character and parses the rest, e.g. a code like L12 gives 12; a
                // null or unparsable code leaves floor at -1.
                floor = Integer.parseInt(s.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The view may be gone by the time the delay ends; the bound fields are then cleared,
            // so nothing is shown.
            if (getView() == null) {
                return;
            }
            // Zero or a negative number shows the empty state instead of reading.
            if (floor <= 0) {
                emptyView.show("", "无此楼层");
                return;
            }
            emptyView.hide();
            serviceFloor.setText(s);
            readServerTime();
        }, 300);
    }

    /**
     * 读服务时间
     */
    private void readServerTime() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The device is addressed by floor - 1, e.g. floor 12 is sent as 11.
                String floor = Protocol.decimalToAscii(ServicesFragment.this.floor - 1, 2);
                // login(true) is called before every AC and FC request in this class.
                activity.login(true);
                activity.getBtService().ttProtocol.write("AC" + floor, new TTProtocol.CallBack() {
                    /**
                     * 准备数据
                     */
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    /**
                     * 发送成功
                     */
                    @Override
                    public void onSuccess(byte[] read) {
                        try {
                            byte[] dst = new byte[2];
                            // Same layout as ServerActivity reads: hex pair at 5-6, start HHmm at
                            // 7-10, end HHmm at 11-14. A shorter reply throws and the catch leaves
                            // both text views unchanged.
                            System.arraycopy(read, 5, dst, 0, 2);
                            Integer.parseInt(new String(dst), 16);
                            byte[] startDst = new byte[4];
                            System.arraycopy(read, 7, startDst, 0, 4);
                            String dateStart = ToastUtils.parseTimeStr(getTimeHex(startDst), "HH:mm", "HHmm");
                            byte[] endDst = new byte[4];
                            System.arraycopy(read, 11, endDst, 0, 4);
                            String dateEnd = ToastUtils.parseTimeStr(getTimeHex(endDst), "HH:mm", "HHmm");
                            // Both texts are set together, only after both times have been parsed.
                            activity.runOnUiThread(() -> {
                                startTime.setText(dateStart);
                                endTime.setText(dateEnd);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    /**
                     * 发送失败
                     */
                    @Override
                    public void onError() {

                    }

                    /**
                     * 读取完毕
                     */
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
     * Plain byte-to-text conversion with the platform default charset; the String overload below
     * instead pads outgoing times.
     */
    private String getTimeHex(byte[] reads) {
        return new String(reads);
    }

    private void writeServerTime(String data) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Same floor - 1 addressing as readServerTime, followed by the four-digit start
                // and end times built in the picker callback.
                String floor = Protocol.decimalToAscii(ServicesFragment.this.floor - 1, 2);
                activity.login(true);
                activity.getBtService().ttProtocol.write("FC" + floor + data, new TTProtocol.CallBack() {
                    /**
                     * 准备数据
                     */
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            presenter.showDialog("");
                        });
                    }

                    /**
                     * 发送成功
                     */
                    @Override
                    public void onSuccess(byte[] read) {
                        Log.e("TAGGG", "read====" + ByteUtil.bytesToHexString(read));
                        try {
                            activity.runOnUiThread(() -> {
                                // Byte 5 equal to 0x46 counts as success, and the length check
                                // keeps a short reply from throwing; any other reply also calls
                                // login(true) again. Either way the times are read back so the
                                // views show what the device holds.
                                if (read.length > 5 && read[5] == 0x46) {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                } else {
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    activity.login(true);
                                }
                                readServerTime();
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    /**
                     * 发送失败
                     */
                    @Override
                    public void onError() {
                        activity.runOnUiThread(() -> {
                            // No read-back here, so the views keep the times shown before the
                            // write.
                            ToastUtil.showToast(getString(R.string.action_failure));
                        });
                    }

                    /**
                     * 读取完毕
                     */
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

    @OnClick({R.id.btn_read, R.id.start_time, R.id.end_time})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
                //读取
                readServerTime();
                break;
            case R.id.start_time:
            case R.id.end_time:
                // Level 3 gets no picker at all; reading stays allowed.
                if (onDenied()) return;
                //开始/结束时间按钮
                if (pvTime == null)
                    initPickTime();
                // tvSelect is set after show, which is enough because it is read only when the
                // user confirms a time.
                pvTime.show();
                tvSelect = (TextView) view;
                break;
        }
    }

    public void initPickTime() {
        //时间选择器
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(2000, 1, 1);
        endDate.set(2050, 12, 31);
        // On confirm the chosen time is reformatted to HHmm and joined with the other view's time,
        // start first, e.g. picking 08:30 for start while end shows 17:00 sends 0830 then 1700; an
        // empty other view counts as 00:00.
        pvTime = new TimePickerBuilder(activity, (date, v) -> {
            String s = ToastUtils.parseTime(date.getTime(), "HH:mm");
            StringBuilder sb = new StringBuilder();
            if (tvSelect.getId() == R.id.start_time) {
                //开始时间
                sb.append(getTimeHex(ToastUtils.parseTimeStr(s, "HHmm", "HH:mm")));
                String end = endTime.getText().toString().trim();
                if (TextUtils.isEmpty(end))
                    end = "00:00";
                sb.append(getTimeHex(ToastUtils.parseTimeStr(end, "HHmm", "HH:mm")));
            } else {
                String start = startTime.getText().toString().trim();
                if (TextUtils.isEmpty(start))
                    start = "00:00";
                sb.append(getTimeHex(ToastUtils.parseTimeStr(start, "HHmm", "HH:mm")));
                sb.append(getTimeHex(ToastUtils.parseTimeStr(s, "HHmm", "HH:mm")));
            }

            // Each confirm writes to the device at once; there is no separate save step.
            writeServerTime(sb.toString());
        })
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setTitleSize(16)//标题文字大小
                .setSubCalSize(14)
                .setTitleText("选择日期")//标题文字
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(false)//是否循环滚动
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setDividerColor(Color.GRAY)
                .setSubmitColor(Color.GRAY)//确定按钮文字颜色
                .setCancelColor(Color.GRAY)//取消按钮文字颜色
                .setTitleBgColor(Color.WHITE)//标题背景颜色
                .setBgColor(Color.WHITE)//滚轮背景颜色
                .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .setOutSideCancelable(true)//点击外部dismiss
                .build();
    }

    /**
     * The "HHmm" text is sent as it is, the same plain digits the AC reply carries, padded by
     * addSymbol to 4 characters.
     */
    private String getTimeHex(String time) {
        return Protocol.addSymbol(time, "0", 4);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views are null after this; a delayed setServiceFloor then does nothing.
        unbinder.unbind();
    }
}
