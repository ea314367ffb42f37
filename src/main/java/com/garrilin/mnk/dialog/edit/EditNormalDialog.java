/*
 * Dialog for editing a numeric variable: it shows the current value in an EditText, the factory
 * value, the unit and an allowed range, and checks each edit against that range and the variable's
 * precision before writing. setVariable fills the views and then resolves the range, either
 * straight from the variable's min and max strings or, when a bound is marked as bound, by reading
 * one register per bound over the debug connection, min first and then max in the min read's
 * onFinal. minRange and maxRange are shared by the validator, the range label and these callbacks,
 * and both hold 0.0 until first assigned.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.NormalUtils;
import com.garrilin.mnk.tools.TaskUtils;

import zaltafen.yt.R;

public class EditNormalDialog extends EditBaseDialog {
    private TextView normalFacValue, normalRange;
    private EditText normalSetValue;
    private TextView normalUnit;
    private double minRange, maxRange;
    /**
     * Rechecks the text after every edit so the error hint follows it, then moves the cursor to
     * the end of the text.
     */
    private final TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkRange(s.toString());
            normalSetValue.setSelection(s.toString().length());
        }
    };

    public EditNormalDialog(Context context) {
        this(context, 0);
    }

    public EditNormalDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_normal;
    }

    @Override
    public void initView() {
        normalFacValue = findViewById(R.id.edit_normal_fac_value);
        normalRange = findViewById(R.id.edit_normal_range);
        normalSetValue = findViewById(R.id.edit_normal_set_value);
        normalUnit = findViewById(R.id.edit_normal_unit);
    }

    /**
     * The factory-value path writes the raw default without validation; the other path returns
     * without writing when checkRange fails.
     */
    @Override
    public void writeData(boolean isFacValue) {
        // 校验完成后写入
        int readyValue;
        if (isFacValue) {
            readyValue = variable.getRawDefaultValue();
        } else {
            if (!checkRange(normalSetValue.getText().toString())) {
                return;
            }
            // Converts the trimmed decimal text to the integer raw value using the variable's
            // precision.
            readyValue = NormalUtils.convertToRawValue(normalSetValue.getText().toString().trim(),
                    variable.getPrecision());
        }
        write(readyValue);
    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        normalSetValue.setEnabled(variable.isWriteable());
        normalSetValue.addTextChangedListener(editTextWatcher);
        // This fires the watcher before setRange runs below; on the first call both bounds are
        // still 0.0, so checkRange returns false there without showing an error.
        normalSetValue.setText(variable.getPrecisionRawValue());
        normalFacValue.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                variable.getPrecisionRawDefaultValue()+getUnit()));
        normalUnit.setText(getUnit());
        setRange();
        // Read-only variables skip the keyboard; the focus request and soft-keyboard call are
        // posted 100 ms later instead of run at once.
        if (!variable.isWriteable()) return;
        normalSetValue.postDelayed(new Runnable() {
            @Override
            public void run() {
                normalSetValue.requestFocus();
                final InputMethodManager inputManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(normalSetValue, 0);
            }
        }, 100);
    }

    @Override
    public void readOnlyRefresh() {
        normalSetValue.setText(variable.getPrecisionRawValue());
    }

    /**
     * Returns true at once for read-only variables and false when min equals max, in both cases
     * leaving the error untouched; otherwise it checks emptiness, then range, then precision, and
     * sets the first failing message. Example: with range 0 to 100, "150" fails the range check,
     * while "50" passes it and goes on to the precision check.
     */
    private boolean checkRange(String s) {
        if (!variable.isWriteable()) return true;
        s = s.trim();
        if (minRange == maxRange) return false;
        if (TextUtils.isEmpty(s)) {
            normalSetValue.setError(getContext().getString(R.string.please_enter));
            return false;
        }
        double value = NormalUtils.parseDouble(s);
        if (minRange > value || maxRange < value) {
            normalSetValue.setError(getContext().getString(R.string.please_enter_in_range));
            return false;
        }
        if (!NormalUtils.checkPrecision(s, variable.getPrecision())) {
            normalSetValue.setError(getContext().getString(R.string.please_enter_in_precision));
            return false;
        }
        normalSetValue.setError(null);
        return true;
    }

    /**
     * When either bound is tied to a register, preparing() runs before the asynchronous chain and
     * setting() runs at its end inside setMaxRange; the unbound path only shows the range.
     */
    private void setRange() {
        if (variable.getIsMinBinded() || variable.getIsMaxBinded()) {
            preparing();
            setMinRange();
        } else {
            minRange = NormalUtils.parseDouble(variable.getMinimumValue());
            maxRange = NormalUtils.parseDouble(variable.getMaximumValue());
            showRange();
        }
    }

    private void setMinRange() {
        if (!variable.getIsMinBinded()) {
            minRange = NormalUtils.parseDouble(variable.getMinimumValue());
            setMaxRange();
        } else {
            // Here the minimum string holds a register address; one register is read and its value
            // scaled by the precision.
            Adu regOne = Adu.read(NormalUtils.parseInt(variable.getMinimumValue()),
                    1);
            DebugContext.assertConn().send(regOne.pack(), new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                    minRange = NormalUtils.getMultiply(AduParser.singleReadValue(adu), variable.getPrecision());
                }

                @Override
                public void onError(int error) {

                }

                @Override
                public void onAduTimeout() {

                }

                // Moves on to the max bound even after an error or timeout, in which case minRange
                // keeps its previous value.
                @Override
                public void onFinal() {
                    setMaxRange();
                }
            });
        }
    }

    private void setMaxRange() {
        if (!variable.getIsMaxBinded()) {
            maxRange = NormalUtils.parseDouble(variable.getMaximumValue());
            // This branch can be reached from the min read's onFinal callback, so the label update
            // and setting() are posted to the main thread.
            TaskUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showRange();
                    setting();
                }
            });
        } else {
            Adu regOne_MaxValue = Adu.read(
                    NormalUtils.parseInt(variable.getMaximumValue()),
                    1);
            DebugContext.assertConn().send(regOne_MaxValue.pack(), new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                    maxRange = NormalUtils.getMultiply(AduParser.singleReadValue(adu), variable.getPrecision());
                }

                @Override
                public void onError(int error) {

                }

                @Override
                public void onAduTimeout() {

                }

                @Override
                public void onFinal() {
                    TaskUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showRange();
                            setting();
                        }
                    });
                }
            });
        }
    }

    /**
     * Formats both bounds with the variable's precision and appends the unit to each, as "min unit
     * - max unit" inside the range string resource.
     */
    private void showRange() {
        String rangeTxt = getContext().getString(R.string.edit_normal_range,
                String.format("%s%s - %s%s",
                        NormalUtils.formatByPrecision(minRange,
                                variable.getPrecision()), getUnit(),
                        NormalUtils.formatByPrecision(maxRange,
                                variable.getPrecision()), getUnit()));
        normalRange.setText(rangeTxt);
    }

}
