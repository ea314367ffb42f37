/*
 * Shows the current assignment of one controller input (X) or output (Y) port, chosen by a filter
 * such as "X12". setPortXValue splits the filter into a type and a number, then on a background
 * thread sends "AH" for X ports or "AI" otherwise through the Bluetooth service's TTProtocol; the
 * presenter's dialog is shown from onStart to onComplete. decodePort scans the reply for the group
 * whose port number matches, and getDesc turns that group's value into a label from DESCX or
 * DESCY. View changes are posted with runOnUiThread, and the views exist only between onCreateView
 * and onDestroyView.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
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
import butterknife.Unbinder;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import zaltafen.yt.R;

public class PortXFragment extends Fragment {

    /**
     * Labels for X-port values, indexed by value; its 30 entries cover values 0 to 29.
     */
    private static final String[] DESCX = {"应急平层", "地震", "后备电源", "超载", "满载", "轻载", "消防员", "锁梯", "自学习", "封星检测", "门锁继电器", "消防返回1", "上行减速3", "下行减速3", "上行减速4", "下行减速4", "上限位", "下限位", "上行减速2", "下行减速2", "备用", "备用", "备用", "备用", "AFE故障", "消防返回2", "抱闸检测2", "电机过热", "抱闸故障检测", "底坑进水"};
    @BindView(R.id.port_desc)
    TextView tvPortDesc;
    @BindView(R.id.port_value)
    EditText editPortValue;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    private Unbinder unbinder;
    private String portType;
    private int portNo;
    private BasePresenter presenter;
    private TTOperateActivity activity;

    public PortXFragment() {

    }

    /**
     * Stores the activity directly; setPortXValue falls back to getActivity() when this field is
     * null, as when the fragment was built by the no-argument constructor.
     */
    public static PortXFragment newInstance(TTOperateActivity activity) {
        PortXFragment fragment = new PortXFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.io_port_view, container, false);
        // Fills tvPortDesc, editPortValue and emptyView; the Unbinder is kept so onDestroyView can
        // clear them.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * The view must already exist, since emptyView is used at once.
     */
    public void setPortXValue(String filter, BasePresenter presenter) {
        if (activity == null && getActivity() instanceof TTOperateActivity) {
            activity = (TTOperateActivity) getActivity();
        }
        // Only the first presenter passed in is kept; presenters passed in later calls are
        // ignored.
        if (this.presenter == null) {
            this.presenter = presenter;
        }

        // "X12" gives type "X" and number 12. A null or empty filter, or one with no number after
        // the type such as "X", throws here, and the empty view shows the error text instead of
        // reading.
        try {
            portType = filter.substring(0, 1);
            portNo = Integer.parseInt(filter.substring(1));
        } catch (Exception e) {
            e.printStackTrace();
            emptyView.show("", "无法获取端口号");
            return;
        }
        emptyView.hide();
        // Any type other than "X", including a lower-case "x", is read with the "AI" command.
        if ("X".equals(portType)) {
            readPortX();
        } else {
            readPortY();
        }
    }

    private void readPortY() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                activity.getBtService().ttProtocol.write("AI", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        try {
                            // The body drops the first five and last three bytes of the reply, so
                            // a 20-byte reply gives a 12-byte body copied from indexes 5 through
                            // 16. A reply shorter than eight bytes makes the array size negative;
                            // the exception is logged and nothing is shown.
                            byte[] body = new byte[read.length - 8];
                            System.arraycopy(read, 5, body, 0, body.length);
                            decodePort(body);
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

    private void readPortX() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.getBtService().ttProtocol.write("AH", new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> presenter.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        try {
                            byte[] body = new byte[read.length - 8];
                            System.arraycopy(read, 5, body, 0, body.length);
                            decodePort(body);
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

    private void decodePort(byte[] body) {
        boolean hasPort = false;
        // After two leading bytes, the body is read as four-character ASCII hex groups: two
        // characters of port number, then two of value. The group "0A1C" gives port 10 with value
        // 28.
        for (int i = 2; i < body.length; i += 4) {
            byte[] portNo = new byte[2];
            byte[] portValue = new byte[2];
            System.arraycopy(body, i, portNo, 0, 2);
            System.arraycopy(body, i + 2, portValue, 0, 2);

            int no = Integer.parseInt(new String(portNo), 16);

            // The byte array named portNo shadows the field, so the field is reached through this.
            if (no != this.portNo) continue;
            int value = Integer.parseInt(new String(portValue), 16);
            String desc = getDesc(value, no);
            hasPort = true;

            activity.runOnUiThread(() -> {
                tvPortDesc.setText(desc);
                editPortValue.setText(String.valueOf(value));
            });
            // Only the first group for the port is used.
            break;
        }
        // Copied into an effectively final local so the lambda can read it. This post comes after
        // the one that sets the texts, so the empty view is hidden only after they are filled.
        final boolean found = hasPort;
        activity.runOnUiThread(() -> {
            if (!found) {
                emptyView.show(portType + portNo + "不可重定义", "");
            } else {
                emptyView.hide();
            }
        });
    }

    /**
     * Values from 99 up get the no-redefinition suffix, values from the table length up to 98 get
     * the spare suffix, and smaller values index the table. With type "X" and port 3, value 5
     * gives "X3-" plus DESCX[5], while value 40 gives "X3-备用".
     */
    protected String getDesc(int value, int no) {
        String desc = portType + no;
        // Unlike setPortXValue, this comparison ignores case.
        if ("X".equalsIgnoreCase(portType)) {
            if (value >= 99) {
                desc = desc + "-无重定义";
            } else if (value >= DESCX.length) {
                desc = desc + "-备用";
            } else {
                desc = desc + "-" + DESCX[value];
            }
        } else {
            if (value >= 99) {
                desc = desc + "-无重定义";
            } else if (value >= DESCY.length) {
                desc = desc + "-备用";
            } else {
                desc = desc + "-" + DESCY[value];
            }
        }
        return desc;
    }

    /**
     * Labels for Y-port values; with 28 entries, values 28 to 98 count as spare.
     */
    private final String[] DESCY = {"低速输出", "风扇输出", "上行", "下行", "门锁", "门区", "前门开门", "前门关门", "后门开门", "后门关门", "非门区停车", "故障", "运行", "应急平层", "应急平层完成", "消防运转完成", "电磁门刀", "备用", "封星接触器", "电动松闸", "第二抱闸", "备用", "备用", "备用", "报警过滤允许", "喷淋允许", "速度指示", "消防运转中"};

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the three bound view fields, so they are null from here on.
        unbinder.unbind();
    }
}
