/*
 * Edits a value packed as two parts, month and day or hour and minute, as first*100 + second.
 * setVariable labels the two fields by the variable's edit type, fills them from the raw value,
 * attaches watchers that validate each field as it changes, and derives each field's range from
 * the variable's minimum and maximum. writeData checks both fields again, recombines them and
 * writes the result, or writes the factory default instead. No field gets focus or the soft input
 * automatically.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NormalUtils;

import zaltafen.yt.R;

/**
 * 月日或时分编辑对话框
 *
 */
public class EditMonthDayDialog extends EditBaseDialog {
    private EditText mdValue1;
    private EditText mdValue2;
    private TextView mdName1;
    private TextView mdName2;
    private TextView mdFacval;


    /**
     * Inclusive bounds for the first and second fields. setVariable computes them, and the
     * watchers and writeData use them.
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



    public EditMonthDayDialog(@NonNull Context context) {
        this(context, 0);
    }

    public EditMonthDayDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_month_day;
    }

    @Override
    public void initView() {
        mdFacval = findViewById(R.id.md_facval);

        mdValue1 = findViewById(R.id.md_value1);
        mdName1 = findViewById(R.id.md_name1);
        mdValue2 = findViewById(R.id.md_value2);
        mdName2 = findViewById(R.id.md_name2);

    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        int editType = (int) variable.getEditType();
        if (headTitle!=null){
            headTitle.setText(variable.getName());
        }
        mdValue1.setEnabled(variable.isWriteable());
        mdValue2.setEnabled(variable.isWriteable());
        // Edit type 8 labels the fields month and day; every other edit type gets hour and minute.
        mdName1.setText(getContext().getString(editType== 8 ? R.string.edit_month:R.string.edit_hour));
        mdName2.setText(getContext().getString(editType==8 ? R.string.edit_day:R.string.edit_min));
        mdFacval.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                variable.getPrecisionRawDefaultValue()));
        // For a raw value of 1225, the first field shows 12 and the second shows 25.
        mdValue1.setText(String.valueOf(variable.getRawValue()/100));
        mdValue2.setText(String.valueOf(variable.getRawValue()%100));

        // The watchers are attached after the initial text is set, so filling the fields does not
        // trigger validation.
        mdValue1.addTextChangedListener(firstTextWatcher);
        mdValue2.addTextChangedListener(secondTextWatcher);

        int minValue = NormalUtils.parseInt(variable.getMinimumValue());
        int maxValue = NormalUtils.parseInt(variable.getMaximumValue());

        // With a minimum of 101 and a maximum of 1231, the first field accepts 1 to 12 and the
        // second accepts 1 to 31. The second range comes from the last two digits of each bound,
        // so it is the same for every first-field value.
        v1Min = minValue/100;
        v1Max = maxValue/100;
        v2Min = minValue%100;
        v2Max = maxValue%100;


    }

    @Override
    public void readOnlyRefresh() {
        // setText fires both watchers, so the refreshed values are checked against the ranges, and
        // any earlier error is cleared when they pass.
        mdValue1.setText(String.valueOf(variable.getRawValue()/100));
        mdValue2.setText(String.valueOf(variable.getRawValue()%100));
    }


    @Override
    protected void writeData(boolean isFacValue) {

        int value;
        if (isFacValue){
            value = variable.getRawDefaultValue();
        }else {
            String month = mdValue1.getText().toString();
            String day = mdValue2.getText().toString();
            // Because of short-circuiting, the second field is checked only when the first passes.
            // Either failure leaves its error on the field and writes nothing.
            if (!checkV1Range(month) || !checkV2Range(day)){
                return;
            }
            int nMonth = NormalUtils.parseInt(month);
            int nDay = NormalUtils.parseInt(day);
            // A month of 12 and a day of 25 give 12*100 + 25 = 1225, the inverse of the split in
            // setVariable.
            value = nMonth*100+nDay;
        }
        write(value);
    }


    /**
     * 检查第一个输入框的输入值
     */
    private boolean checkV1Range(String value){
        if (TextUtils.isEmpty(value)){
            mdValue1.setError(getContext().getString(R.string.please_enter));
            return false;
        }

        int valueInt = NormalUtils.parseInt(value);
        if (valueInt<v1Min || valueInt >v1Max){
            mdValue1.setError(getContext().getString(R.string.please_enter_in_range));

            return false;
        }
        // Clearing the error on success removes any message left by an earlier bad entry.
        mdValue1.setError(null);
        return true;
    }

    /**
     * 检查第二个输入框的输入值
     */
    private boolean checkV2Range(String value){
        if (TextUtils.isEmpty(value)){
            mdValue2.setError(getContext().getString(R.string.please_enter));
            return false;
        }
        int valueInt = NormalUtils.parseInt(value);
        if (valueInt<v2Min || valueInt >v2Max){
            mdValue2.setError(getContext().getString(R.string.please_enter_in_range));
            return false;
        }
        mdValue2.setError(null);
        return true;
    }


}
