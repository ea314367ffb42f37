/*
 * Edits a value split into two integer fields, each checked against a range derived from the
 * variable's minimum and maximum. setVariable fills the fields from the raw value (the thousands
 * part on the left, the last two digits on the right), attaches watchers that validate each field
 * as it changes, and computes the ranges. writeData recombines the fields as left*1000 + right, or
 * writes the factory default instead. Read-only variables get disabled fields and no soft input;
 * for writable ones the left field gets focus after a short delay.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NormalUtils;

import zaltafen.yt.R;

/**
 * 平层编辑对话框
 *
 */
public class EditLevelingDialog extends EditBaseDialog {
    private TextView levelingFacValue;
    private EditText levelingLeft;
    private EditText levelingRight;

    /**
     * Inclusive bounds for the left and right fields. setVariable sets them, and the watchers and
     * writeData read them.
     */
    private int v1Min;
    private int v1Max;
    private int v2Min;
    private int v2Max;

    private final TextWatcher firstTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkV1Range(s.toString());
        }
    };

    private final TextWatcher secondTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkV2Range(s.toString());
        }
    };

    public EditLevelingDialog(@NonNull Context context) {
        this(context, 0);
    }

    public EditLevelingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_leveling;
    }

    @Override
    public void initView() {
        levelingFacValue = findViewById(R.id.edit_leveling_fac_value);
        levelingLeft = findViewById(R.id.edit_leveling_left);
        levelingRight = findViewById(R.id.edit_leveling_right);
    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        if (headTitle!=null){
            headTitle.setText(variable.getName());
        }
        levelingLeft.setEnabled(variable.isWriteable());
        levelingRight.setEnabled(variable.isWriteable());
        levelingFacValue.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                variable.getPrecisionRawDefaultValue()));
        // For a raw value of 5023, the left field shows 5023/1000 = 5 and the right field shows
        // 5023%100 = 23.
        levelingLeft.setText(String.valueOf(variable.getRawValue()/1000));
        levelingRight.setText(String.valueOf(variable.getRawValue()%100));

        // The fields are filled before the watchers are attached. On the first call, this initial
        // text is therefore not checked against ranges that are only computed below.
        levelingLeft.addTextChangedListener(firstTextWatcher);
        levelingRight.addTextChangedListener(secondTextWatcher);

        int minValue = NormalUtils.parseInt(variable.getMinimumValue());
        int maxValue = NormalUtils.parseInt(variable.getMaximumValue());

        // With a minimum of 1000 and a maximum of 9050, the left range is 1 to 9 and the right
        // range is 0 to 50. The min and max calls keep the right range in order even when the
        // minimum's last two digits are larger than the maximum's.
        v1Min = minValue/1000;
        v1Max = maxValue/1000;
        v2Min = Math.min(minValue%100, maxValue%100);
        v2Max = Math.max(minValue%100, maxValue%100);
        if (!variable.isWriteable()){
            return;
        }
        levelingLeft.postDelayed(new Runnable() {
            @Override
            public void run() {
                levelingLeft.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(levelingLeft,0);
            }
        },100);
    }

    @Override
    public void readOnlyRefresh() {
        // Setting the text here fires both watchers, so the refreshed values are checked against
        // the current ranges.
        levelingLeft.setText(String.valueOf(variable.getRawValue()/1000));
        levelingRight.setText(String.valueOf(variable.getRawValue()%100));
    }

    @Override
    protected void writeData(boolean isFacValue) {
        int value;
        if (isFacValue){
            value = variable.getRawDefaultValue();
        }else {
            String left = levelingLeft.getText().toString();
            String right = levelingRight.getText().toString();

            // Because of short-circuiting, the right field is checked only when the left one
            // passes. Either failure sets that field's error and writes nothing.
            if (!checkV1Range(left) || !checkV2Range(right)){
                return;
            }

            int nLeft = NormalUtils.parseInt(left);
            int nRight = NormalUtils.parseInt(right);
            // A left value of 5 and a right value of 23 give 5*1000 + 23 = 5023, the same raw
            // value that setVariable split.
            value = nLeft*1000 + nRight;
        }
        write(value);
    }

    /**
     * 检查第一个输入框的输入值
     */
    private boolean checkV1Range(String value){
        // Empty text is rejected before parsing, so the range check below only ever sees non-empty
        // input.
        if (TextUtils.isEmpty(value)){
            levelingLeft.setError(getContext().getString(R.string.please_enter));
            return false;
        }

        int valueInt = NormalUtils.parseInt(value);
        if (valueInt<v1Min || valueInt >v1Max){
            levelingLeft.setError(getContext().getString(R.string.please_enter_in_range));
            return false;
        }

        return true;
    }

    /**
     * 检查第二个输入框的输入值
     */
    private boolean checkV2Range(String value){
        if (TextUtils.isEmpty(value)){
            levelingRight.setError(getContext().getString(R.string.please_enter));
            return false;
        }
        int valueInt = NormalUtils.parseInt(value);
        if (valueInt<v2Min || valueInt >v2Max){
            levelingRight.setError(getContext().getString(R.string.please_enter_in_range));
            return false;
        }

        return true;
    }

}
