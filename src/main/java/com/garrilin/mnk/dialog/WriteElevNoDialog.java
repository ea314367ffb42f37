/*
 * Lets the user enter a seven-character alphanumeric elevator number and writes it to the
 * connected device. checkElev runs on every edit and sets or clears the field error. Confirm goes
 * ahead only when the check passes: it dismisses the dialog and sends the number as a multi-write
 * over the global DebugContext connection. The result is shown as a toast and passed to the
 * ActionCallback set through bindCallback, if one was bound before confirming.
 */
package com.garrilin.mnk.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garrilin.mnk.bluetooth.Options;
import com.garrilin.mnk.constants.ActionCallback;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.SimpleCallback;
import com.garrilin.mnk.tools.CommonUtils;
import com.garrilin.mnk.tools.DebugContext;

import java.util.regex.Pattern;

import zaltafen.yt.R;

/**
 * 写电梯编号的Dialog
 */
public class WriteElevNoDialog extends BaseDialog {


    private EditText elevText;

    public WriteElevNoDialog(Context context) {
        this(context, 0);
    }

    public WriteElevNoDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The back key can cancel this dialog, but a touch outside it cannot.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        initView();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_elev_no;
    }

    private ActionCallback actionCallback;

    public void bindCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    private void initView() {
        elevText = (EditText) findViewById(R.id.etElevNo);
        View confirmBtn = findViewById(R.id.confirm);
        // Validation runs on every text change, so the error hint updates while the user types,
        // not only on confirm.
        elevText.addTextChangedListener(editTextWatcher);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkElev()) {
                    return;
                }
                dismiss();
                writeElevNo(getElevNo());
            }
        });
        // This is scheduled from the constructor, so the 100 ms delay counts from creation rather
        // than from show.
        elevText.postDelayed(new Runnable() {
            @Override
            public void run() {
                elevText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(elevText, 0);
            }
        }, 100);
    }

    private void writeElevNo(byte[] data) {
        DebugContext debugContext = DebugContext.getGlobalContext();
        // A null payload, or a missing or closed connection, reports failure to the callback.
        // Nothing is sent and no toast is shown.
        if (data == null || debugContext == null || debugContext.connection == null || debugContext.connection.isClosed()) {
            if (actionCallback != null) {
                actionCallback.onFailed();
            }
            return;
        }
        // By this point checkElev has passed, so the data is always 8 bytes: the 7 checked
        // characters plus the appended character.
        Adu adu = Adu.multiWrite(39425, 4, data);
        Options options = new Options(300L, true, 2);

        // These callbacks run after the dialog has already been dismissed, so the user sees the
        // outcome only as a toast.
        DebugContext.assertConn().sendWithOptions(adu.pack(), options, new SimpleCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getContext(), R.string.write_elev_no_success, Toast.LENGTH_SHORT).show();
                if (actionCallback != null) {
                    actionCallback.onSuccess();
                }
            }

            @Override
            public void onFailed() {
                Toast.makeText(getContext(), R.string.write_elev_no_failed, Toast.LENGTH_SHORT).show();
                if (actionCallback != null) {
                    actionCallback.onFailed();
                }
            }
        });
    }

    private boolean checkElev() {
        String elevNo = elevText.getText().toString();
        // Length is checked first so that a wrong length gets its own message. For example, "AB12"
        // fails here, while "AB12-34" has 7 characters, passes this step and then fails the
        // pattern.
        if (elevNo.length() != 7) {
            elevText.setError(getContext().getString(R.string.input_seven_elev_no));
            return false;
        }
        String pattern = "[0-9a-zA-Z]{7}";
        boolean isMatch = Pattern.matches(pattern, elevNo);
        if (!isMatch) {
            elevText.setError(getContext().getString(R.string.support_english_number));
            return false;
        }
        // Clearing the error once the text is valid removes any hint left from earlier keystrokes.
        elevText.setError(null);
        return true;
    }

    private byte[] getElevNo() {
        String elevNo = elevText.getText().toString();
        elevNo += "0"; // 最后面固定加一个0
        // Input "AB12C34" becomes "AB12C340". Under Android's default UTF-8 charset each of these
        // ASCII characters is one byte, and adjustOrder then reorders that array in place before
        // it is returned.
        byte[] result = elevNo.getBytes();
        CommonUtils.adjustOrder(result);
        return result;
    }

    /**
     * As a field initializer, this runs after the BaseDialog constructor but before the rest of
     * this class's constructor body. It is therefore already set when initView registers it.
     */
    private final TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkElev();
        }
    };
}
