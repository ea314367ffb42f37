/*
 * Dialog that shows the board number read from the device once a second while it is open, and lets
 * the user write a new one. onCreateContent builds the shared header, inflates the value and input
 * body, turns off cancelling, then starts the polling thread. The Set button runs write, which
 * checks the input, sends it on its own thread through the service's protocol and shows a toast
 * with the outcome. Polling ends when BaseDialog's dismiss listener clears mThreadRun.
 */
package com.garrilin.step.ttoperator.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.activity.TTOperateActivity;

import zaltafen.yt.R;

public class ElevatorNoDialog extends BaseDialog {

    private TextView tvValue;
    private EditText editValue;

    public ElevatorNoDialog(BaseActivity activity) {
        super(activity);
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        // The return value is dropped because the base method has already added the header view to
        // parent.
        super.onCreateContent(dialog, parent, context);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.board_no_view, parent, false);
        tvValue = dialogView.findViewById(R.id.tv_content);
        editValue = dialogView.findViewById(R.id.edit_value);
        dialogView.findViewById(R.id.tv_set).setOnClickListener(v -> write());
        // With back and outside-touch cancelling off, the header's close icon is the way to
        // dismiss, and dismissing also stops polling.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        read();
        return dialogView;
    }

    private synchronized void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The flag is checked only at the top of each pass, so a read already in progress
                // finishes and may post one more update after dismissal.
                while (mThreadRun) {
                    activity.runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    // Blocking read on this worker thread. The cast requires the host activity to
                    // be a TTOperateActivity, otherwise the thread ends with a ClassCastException.
                    String boardNo = new InitUtil((TTOperateActivity)activity).readBordNo();
                    activity.runOnUiThread(() -> {
                        tvValue.setText(boardNo);
                        loadingView.setVisibility(View.GONE);
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private synchronized void write() {
        QMUIKeyboardHelper.hideKeyboard(editValue);
        String inputStr = editValue.getText().toString().trim();
        if (TextUtils.isEmpty(inputStr)) {
            ToastUtils.showToast(activity, "电梯编号不能为空");
            return;
        }
        // Only a minimum length is checked: "1234567" is rejected, while "123456789" is sent
        // unchanged.
        if (inputStr.length() < 8) {
            ToastUtils.showToast(activity, "电梯编号必须为8位");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The frame is the prefix F1 followed by the input, so 12345678 is sent as
                // F112345678.
                activity.getBtService().ttProtocol.write("F1" + inputStr, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        try {
                            // Success is judged from the single byte at index 5 of the reply. A
                            // reply shorter than six bytes throws, the exception is caught here
                            // and no toast is shown.
                            final byte[] result = {read[5]};
                            final String res = new String(result);
                            activity.runOnUiThread(() -> {
                            if("F".equals(res)) {
                                ToastUtils.showToast(activity, activity.getString(R.string.action_success));
                            } else {
                                    ToastUtils.showToast(activity, activity.getString(R.string.action_failure));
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
                        activity.runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }

}
