/*
 * Shows and edits the display text of one floor through the host TTOperateActivity's Bluetooth
 * service. setDisplayNo takes a floor label. Shortly afterwards the fragment parses the floor
 * number, shows the label and reads the floor's display with an AW request into the edit box. The
 * write button sends an FW request with the edited text and then reads the floor back, while the
 * read button repeats the read. The write button is hidden at auth level 3, and the progress
 * dialog is driven through the BasePresenter given to setDisplayNo.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import zaltafen.yt.R;

public class DisplayFragment extends Fragment {
    @BindView(R.id.tv_display)
    TextView tvDisplay;
    @BindView(R.id.btn_write)
    TextView tvWrite;
    @BindView(R.id.edit_display)
    EditText editDisplay;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    private Unbinder unbinder;
    /**
     * Set by newInstance or, failing that, in onCreateView from getActivity(). Every request goes
     * through its login and Bluetooth service.
     */
    private TTOperateActivity activity;
    /**
     * Taken from the first setDisplayNo call that finds it unset; later ones leave it as is. The
     * callbacks use it to show and dismiss the progress dialog.
     */
    private BasePresenter listener;
    /**
     * One-based floor number, -1 until a label parses. Requests use floor - 1 as the code, so
     * floor 1 sends the code for 0.
     */
    int floor = -1;

    public static DisplayFragment newInstance(TTOperateActivity activty) {
        DisplayFragment fragment = new DisplayFragment();
        fragment.activity = activty;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_floor, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Used when newInstance did not set the host.
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        initPermission();
        return view;
    }

    public void setDisplayNo(String no, final BasePresenter listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
        // Posted with a delay of 30 on a Handler tied to the calling thread's looper. If the view
        // is gone by then, nothing happens.
        new Handler().postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            // The auth level is read again each time a floor is chosen.
            initPermission();
            try {
                // The first character of no is dropped and the rest is parsed as a decimal, so
                // "A7" gives 7. If parsing fails, floor keeps its previous value, so a bad label
                // after a good one reuses the last floor.
                floor = Integer.parseInt(no.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A floor that is zero, negative or never parsed shows the empty view and sends no
            // request.
            if (floor <= 0) {
                emptyView.show("", "无此楼层");
                return;
            } else {
                emptyView.hide();
            }
            tvDisplay.setText(no);
            readDisplay();
        }, 30);
    }

    private void initPermission() {
        // The level is read from SPTool under Authlevel and defaults to 3. Only level 3 hides the
        // write button.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        tvWrite.setVisibility(level == 3 ? View.GONE : View.VISIBLE);
    }

    private void readDisplay() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                String floorCode = Protocol.decimalToAscii(floor - 1, 2);
                // login(true) is called before each request.
                activity.login(true);
                activity.getBtService().ttProtocol.write("AW" + floorCode, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> listener.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        Log.e("TAGGG", "read====" + ByteUtil.bytesToHexString(bytes));
                        try {
                            byte[] floor = new byte[2];
                            System.arraycopy(bytes, 5, floor, 0, floor.length);
                            // The result is unused. The parse only rejects a reply whose floor
                            // field isn't hex, which skips setting the edit box; a reply shorter
                            // than ten bytes is skipped the same way.
                            Integer.parseInt(new String(floor), 16);
                            byte[] ascii = new byte[3];
                            System.arraycopy(bytes, 7, ascii, 0, ascii.length);
                            // Trimmed so that padding spaces don't show in the edit box.
                            String display = new String(ascii).trim();
                            activity.runOnUiThread(() -> editDisplay.setText(display));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> listener.dismissDialog());
                    }
                });
            }
        }.start();
    }

    private void writeDisplay() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                // The edit box is read at send time. The trimmed text goes through addSymbol with
                // a space and width 3.
                String inputStr = editDisplay.getText().toString().trim();
                String floorCode = Protocol.decimalToAscii(floor - 1, 2);
                String content = Protocol.addSymbol(inputStr, " ", 3);
                activity.login(true);
                activity.getBtService().ttProtocol.write("FW" + floorCode + content, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> listener.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            activity.runOnUiThread(() -> {
                                if (bytes.length > 5 && bytes[5] == 0x46) {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                } else {
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    // A failed reply also triggers another login(true).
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
                        activity.runOnUiThread(() -> listener.dismissDialog());
                    }
                });

                // Queued after write() returns, so the box is refreshed from the device after each
                // write attempt.
                activity.runOnUiThread(() -> readDisplay());
            }
        }.start();
    }

    @OnClick({R.id.btn_write, R.id.btn_read})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_write:
                writeDisplay();
                break;
            case R.id.btn_read:
                readDisplay();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields bound in onCreateView. activity and listener stay set.
        unbinder.unbind();
    }
}
