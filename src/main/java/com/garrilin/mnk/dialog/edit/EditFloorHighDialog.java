/*
 * Edits a floor value made of two parts: a level typed with the system soft input, and a display
 * code typed on a custom keyboard and read by FloorHelper. The raw value packs them as the level
 * times 100 plus the parsed display code. The header labels show the factory value, the current
 * value and both parts decoded by FloorHelper. Only the display field is validated while typing;
 * the level is checked for emptiness when writeData runs. For writable variables the level field
 * gets focus and the soft input after a short delay, and back first closes the custom keyboard.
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
import com.garrilin.mnk.tools.CustomerKeyboardWrapper;
import com.garrilin.mnk.tools.NormalUtils;

import zaltafen.yt.R;

/**
 * 高级楼层编辑
 */
public class EditFloorHighDialog extends EditBaseDialog {
    private EditText highFloorEt;
    private EditText highFloorHighEt;

    private TextView highFacValue;
    private TextView highValue;
    private TextView highFloor;
    private TextView highHighShow;

    private CustomerKeyboardWrapper keyboardWrapper;

    public EditFloorHighDialog(@NonNull Context context) {
        this(context, 0);
    }

    public EditFloorHighDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_floor_high;
    }

    @Override
    public void initView() {
        highFacValue = findViewById(R.id.edit_high_fac_value);
        highValue =findViewById(R.id.edit_high_value);
        highFloor = findViewById(R.id.edit_high_floor);
        highHighShow = findViewById(R.id.edit_high_highshow);
        highFloorEt = findViewById(R.id.edit_high_floor_et);
        highFloorHighEt = findViewById(R.id.edit_high_floorhigh_et);
        // Only the display field uses the custom keyboard; the level field is left to the system
        // input method.
        keyboardWrapper = FloorHelper.setKeyboard(getContext(),getWindow(),highFloorHighEt);
    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        if (headTitle!=null){
            headTitle.setText(variable.getName());
        }
        highFacValue.setText(getContext().getString(R.string.edit_normal_fac_value
                ,FloorHelper.format(variable.getRawDefaultValue())));
        highValue.setText(getContext().getString(R.string.edit_value
                ,FloorHelper.format(variable.getRawValue())));
        highFloor.setText(getContext().getString(R.string.edit_floor
                ,FloorHelper.highLevel(variable.getRawValue())));
        highHighShow.setText(getContext().getString(R.string.edit_floor_high
                ,FloorHelper.highDisplay(variable.getRawValue())));
        highFloorHighEt.addTextChangedListener(displayWatcher);
        if (!variable.isWriteable()){
            return;
        }
        // Posting with a 100 ms delay runs the focus request and the showSoftInput call after
        // setVariable returns, rather than inside it.
        highFloorEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                highFloorEt.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(highFloorEt,0);
            }
        },100);
    }

    @Override
    protected void writeData(boolean isFacValue) {
        int value;
        if (isFacValue){
            value = variable.getRawDefaultValue();
        }else {
            String level = highFloorEt.getText().toString();
            // An empty level stops the write with a prompt on the level field. Non-empty text goes
            // straight to NormalUtils.parseInt.
            if (TextUtils.isEmpty(level)){
                highFloorEt.setError(getContext().getString(R.string.please_enter));
                return;
            }
            String display = highFloorHighEt.getText().toString();
            // The display code must parse through FloorHelper.highParse; otherwise its error is
            // set and nothing is written.
            if (!checkInput(display)){
                return;
            }
            int nLevel = NormalUtils.parseInt(level);
            int nDisplay =FloorHelper.highParse(display);
            // A level of 12 with a parsed display code of 3 gives 12*100 + 3 = 1203.
            value =  nLevel*100 + nDisplay;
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
        // Back first hides the custom keyboard if it is open, and only otherwise falls through to
        // the dialog's own back handling.
        if (keyboardWrapper.isKeyboardOpen()){
            keyboardWrapper.hideKeyboard();
            return;
        }
        super.onBackPressed();
    }

    private final TextWatcher displayWatcher = new TextWatcher() {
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
        Integer value = FloorHelper.highParse(input);
        if (value==null){
            highFloorHighEt.setError(getContext().getString(R.string.unsupported_chars));
            return false;
        }
        return true;
    }


}
