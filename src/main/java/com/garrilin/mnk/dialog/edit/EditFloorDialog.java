/*
 * Edits a floor value through an expression typed on a custom keyboard, with FloorHelper
 * converting between the raw integer and text. setVariable shows the factory value, the current
 * value and a readable form of it, starts live validation of the entry field, and opens the custom
 * keyboard only for writable variables. writeData validates the text again before parsing it and
 * passing the result to write. The back key and hiddenKeyboard both close the custom keyboard, and
 * back closes the dialog only when that keyboard is already shut.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.CustomerKeyboardWrapper;

import zaltafen.yt.R;

/**
 * 楼层编辑对话框
 *
 * */
public class EditFloorDialog extends EditBaseDialog {

    private EditText floorExpValue;

    private TextView floorFacValue;
    private TextView floorValue;
    private TextView floorShow;
    private CustomerKeyboardWrapper keyboardWrapper;

    public EditFloorDialog(@NonNull Context context) {
        this(context, 0);
    }

    public EditFloorDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_floor;
    }

    @Override
    public void initView() {
        floorFacValue = findViewById(R.id.edit_floor_fac_value);
        floorValue = findViewById(R.id.edit_floor_value);
        floorShow = findViewById(R.id.edit_floor_show);
        floorExpValue =findViewById(R.id.edit_floor_expshow);
        // The custom keyboard is bound to the entry field here, so setVariable, hiddenKeyboard and
        // onBackPressed all work with the same wrapper.
        keyboardWrapper = FloorHelper.setKeyboard(getContext(),getWindow(),floorExpValue);
    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        if (headTitle!=null){
            headTitle.setText(variable.getName());
        }
        floorFacValue.setText(getContext().getString(R.string.edit_normal_fac_value
                ,FloorHelper.format(variable.getRawDefaultValue())));
        floorValue.setText(getContext().getString(R.string.edit_value
                ,FloorHelper.format(variable.getRawValue())));
        floorShow.setText(getContext().getString(R.string.edit_show
                ,FloorHelper.human(variable.getRawValue())));
        // From here on, each edit is checked as it is typed. setVariable puts no text of its own
        // into the field.
        floorExpValue.addTextChangedListener(textWatcher);
        if (!variable.isWriteable()){
            return;
        }
        keyboardWrapper.showKeyboard();
    }

    @Override
    protected void writeData(boolean isFacValue) {
        int value;
        if (isFacValue){
            value = variable.getRawDefaultValue();
        }else {
            String input = floorExpValue.getText().toString();
            // checkInput puts the error on the field, so a bad entry returns without calling
            // write.
            if (!checkInput(input)){
                return;
            }
            // parse returns an Integer. The check above has already ensured it is not null, so
            // unboxing it into value cannot fail.
            value = FloorHelper.parse(input);
        }
        write(value);
    }

    @Override
    protected void hiddenKeyboard() {
        super.hiddenKeyboard();
        if (keyboardWrapper.isKeyboardOpen()){
            keyboardWrapper.hideKeyboard();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the custom keyboard; a second one reaches the dialog's
        // normal back handling.
        if (keyboardWrapper.isKeyboardOpen()){
            keyboardWrapper.hideKeyboard();
            return;
        }
        super.onBackPressed();
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkInput(s.toString());
        }
    };

    private boolean checkInput(String input){
        Integer value = FloorHelper.parse(input);
        // A null result from FloorHelper.parse means the text could not be read, and both the live
        // watcher and writeData treat that as invalid.
        if (value==null){
            floorExpValue.setError(getContext().getString(R.string.unsupported_chars));
            return false;
        }
        return true;
    }

}
