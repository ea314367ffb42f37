/*
 * Lets the user read and write two leveling offsets, up and down, for one floor of a device
 * reached through the host activity's Bluetooth service. setAdjustFloor supplies the floor label
 * and a presenter, waits 500 ms, parses the floor number into the shared floor field and then
 * calls readMicroValue. The read and write buttons route through onViewClick to readMicroValue and
 * writeMicroValue, which send their commands on new threads and post results back with
 * runOnUiThread. A value on screen is the device value minus 20, and writing adds the 20 back.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import java.nio.charset.StandardCharsets;

import zaltafen.yt.R;

public class AdjustFragment extends Fragment {

    /**
     * activity is set here and is used by every read and write. After the system recreates the
     * fragment it is taken from the host activity instead.
     */
    public static AdjustFragment newInstance(TTOperateActivity activity) {
        AdjustFragment fragment = new AdjustFragment();
        fragment.activity = activity;
        return fragment;
    }

    @BindView(R.id.adust_floor)
    TextView tvAdjustFloor;
    @BindView(R.id.adjust_value)
    EditText adDownValue;
    @BindView(R.id.ad_up)
    EditText adUpValue;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;
    @BindView(R.id.btn_write)
    TextView tvWrite;

    private Unbinder unbinder;
    private TTOperateActivity activity;
    private BasePresenter presenter;
    /**
     * Floor number parsed in setAdjustFloor, or -1 when parsing fails; both read and write send
     * floor - 1.
     */
    int floor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ButterKnife must bind before tvWrite is used below, or the view fields are still null.
        View view = inflater.inflate(R.layout.adjust_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        if (activity == null) {
            activity = (TTOperateActivity) getActivity();
        }
        //非法不显示写入按钮
        tvWrite.setVisibility(onDenied() ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Keeps only the first presenter passed in, because later calls find this.presenter already
     * set; the presenter is then used to show and hide the progress dialog around reads.
     */
    public void setAdjustFloor(String floor, BasePresenter presenter) {
        if (this.presenter == null) {
            this.presenter = presenter;
        }
        // Runs 500 ms later on the main thread and touches emptyView and tvAdjustFloor; if the
        // view is gone by then, nothing is shown or read.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            this.floor = -1;
            // 即使强转失败也不影响 因为floor值没变
            try {
                // Drops the first character and parses the rest, so "A12" gives 12; a
                // one-character or null label throws inside the try and floor stays -1.
                this.floor = Integer.parseInt(floor.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getView() == null) {
                return;
            }
            // Zero, negative and the -1 left by a failed parse all count as no usable floor, so
            // the empty view is shown and no read is sent.
            if (this.floor <= 0) {
                emptyView.show("", "无法获取平层微调楼层编号");
            } else {
                emptyView.hide();
                tvAdjustFloor.setText(floor);
                readMicroValue();
            }
        }, 500);

    }

    @OnClick({R.id.btn_read, R.id.btn_write})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
                readMicroValue();
                break;
            case R.id.btn_write:
                writeMicroValue();
                break;
            default:
                break;
        }
    }

    //判断权限
    private boolean onDenied() {
        // Defaults to 3 when no level is stored; level 3 may read but not write, as in
        // BTimeFragment.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        if (level == 3) {
            return true;
        }
        return false;
    }

    /**
     * Sends the read on a new thread; the returned values reach the EditTexts only through
     * runOnUiThread.
     */
    private void readMicroValue() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Floor 3 is sent as the value 2, formatted to two characters by
                // Protocol.decimalToAscii.
                String floor = Protocol.decimalToAscii(AdjustFragment.this.floor - 1, 2);
                String command = "AN" + floor;
                activity.login(true);
                activity.getBtService().ttProtocol.write(command, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> {
                            if (presenter != null) {
                                presenter.showDialog("");
                            }
                        });
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            byte[] floorByte = new byte[2];
                            // Reply bytes 7 to 10 hold the up value and 11 to 14 the down value,
                            // each four ASCII characters.
                            System.arraycopy(data, 5, floorByte, 0, 2);
                            int floor = Integer.parseInt(new String(floorByte), 16);

                            byte[] upValueByte = new byte[4];
                            byte[] downValueByte = new byte[4];
                            System.arraycopy(data, 7, upValueByte, 0, upValueByte.length);
                            System.arraycopy(data, 11, downValueByte, 0, downValueByte.length);
                            // Each shown value is the decoded number minus 20: a raw 25 shows as 5
                            // and a raw 12 as -8.
                            int upValue = Protocol.asciiToDecimal(new String(upValueByte));
                            int downValue = Protocol.asciiToDecimal(new String(downValueByte));
                            activity.runOnUiThread(() -> {
                                adUpValue.setText(String.valueOf(upValue - 20));
                                adDownValue.setText(String.valueOf(downValue - 20));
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
                        activity.runOnUiThread(() -> {
                            if (presenter != null) {
                                presenter.dismissDialog();
                            }
                        });
                    }
                });
            }
        }.start();

    }

    /**
     * Both fields are parsed on the UI thread before any thread starts; blank or non-numeric input
     * shows a toast and nothing is sent. Entering -3 sends 17.
     */
    private void writeMicroValue() {
        int uValue;
        int dValue;
        try {
            uValue = Integer.parseInt(adUpValue.getText().toString().trim()) + 20;
            dValue = Integer.parseInt(adDownValue.getText().toString().trim()) + 20;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(activity, "输入值不合法");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                String command = "FN";
                // The up value goes in a command starting "FN0" and the down value in one starting
                // "FN1", each followed by floor - 1 in two characters and the value in four, then
                // wrapped by Protocol.packageFrame.
                command += "0" + Protocol.decimalToAscii(floor - 1, 2);
                command += Protocol.decimalToAscii(uValue, 4);
                final String finalCommand = Protocol.packageFrame(command);
                activity.login(true);
                // writeSync blocks this thread for its reply, so the down command goes out only
                // after the up command has returned.
                byte[] readU = activity.getBtService().writeSync(finalCommand.getBytes(StandardCharsets.ISO_8859_1), 500);

                command = "FN1";
                command += Protocol.decimalToAscii(floor - 1, 2);
                command += Protocol.decimalToAscii(dValue, 4);
                final String dValueCommand = Protocol.packageFrame(command);
                activity.login(true);
                byte[] readD = activity.getBtService().writeSync(dValueCommand.getBytes(StandardCharsets.ISO_8859_1), 500);

                activity.runOnUiThread(() -> {
                    //判断是否返回正确
                    try {
                        // Success needs byte 5 of both replies to be ASCII 'F'; a null or short
                        // reply throws and lands in the catch as a failure. On success the values
                        // are read back to refresh the fields.
                        if (readU[5] == 0x46 && readD[5] == 0x46) {
                            ToastUtil.showToast(getString(R.string.action_success));
                            readMicroValue();
                        } else {
                            ToastUtil.showToast(getString(R.string.action_failure));
                            activity.login(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(getString(R.string.action_failure));
                    }
                });
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
