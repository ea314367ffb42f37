/*
 * Asks for a group password in a dialog that an outside touch can dismiss. On confirm it reads the
 * field and ignores the tap while the field is empty. Otherwise it dismisses the dialog and hands
 * the text, converted to an int by NormalUtils.parseInt, to the caller's PasswordCallback. show
 * also focuses the field and opens the soft keyboard shortly after the dialog appears.
 */
package com.garrilin.mnk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garrilin.mnk.tools.NormalUtils;

import zaltafen.yt.R;

/**
 * 开启密码组的输入对话框
 *
 */
public class GroupPasswordDialog extends BaseDialog {

    private EditText etPassword;
    private View confirmBtn;

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_group_password;
    }

    public GroupPasswordDialog(Context context) {
        this(context, 0);
    }

    public GroupPasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Passing true installs the content-root listener from BaseDialog, so tapping outside the
        // card dismisses the dialog.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        etPassword = (EditText) findViewById(R.id.etPassword);
        confirmBtn = findViewById(R.id.btnConfirm);
    }

    public interface PasswordCallback {
        void onPassword(int password);
    }

    public void setConfirmListener(final PasswordCallback onClickListener) {
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = etPassword.getText().toString();
                // An empty field leaves the dialog open and does nothing, so the callback is never
                // called for an empty entry.
                if (TextUtils.isEmpty(pwd)) {
                    return;
                }
                dismiss();
                if (onClickListener != null) {
                    int password = NormalUtils.parseInt(pwd);
                    onClickListener.onPassword(password);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The focus and keyboard request is posted 100 ms after super.show, so it runs once the
        // window is showing rather than during the show call itself.
        etPassword.postDelayed(new Runnable() {
            @Override
            public void run() {
                etPassword.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(etPassword, 0);
            }
        }, 100);
    }
}
