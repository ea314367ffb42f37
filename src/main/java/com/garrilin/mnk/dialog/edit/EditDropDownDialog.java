/*
 * Lets the user pick one option for a variable from a list of choices built from that variable. A
 * tap marks the row as the adapter's selection, and writeData sends either that option's value or
 * the variable's factory default through the base class's write. initView creates the adapter and
 * factory label, so it has to run before setVariable and readOnlyRefresh.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrilin.mnk.adapter.EditDropDownAdapter;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Variable;

import zaltafen.yt.R;

public class EditDropDownDialog extends EditBaseDialog {
    private EditDropDownAdapter dropDownAdapter;
    private TextView dropdownFacVal;

    public EditDropDownDialog(@NonNull Context context) {
        this(context, 0);
    }

    public EditDropDownDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_dropdown;
    }


    @Override
    protected void initView() {
        RecyclerView dropdownList = findViewById(R.id.dropdown_list);
        dropdownFacVal = findViewById(R.id.dropdown_facval);
        dropdownList.setLayoutManager(new LinearLayoutManager(getContext()));
        dropDownAdapter = new EditDropDownAdapter(false,null);
        dropDownAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the adapter's selection changes here; nothing is written until writeData
                // runs.
                dropDownAdapter.setSelection(position);
            }
        });
        dropdownList.setAdapter(dropDownAdapter);
    }
    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        dropdownFacVal.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                variable.getPrecisionRawDefaultValue()));
        dropDownAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    @Override
    public void readOnlyRefresh() {
        // Rebuilds the option rows from the variable in the same way as setVariable, without
        // touching the factory label.
        dropDownAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }


    @Override
    protected void writeData(boolean isFacValue) {
        int setValue;
        if (isFacValue){
            setValue = variable.getRawDefaultValue();
        }else {
            // The written value is the selected option's own value, not its row position.
            setValue = dropDownAdapter.getSelectedOption().getValue();
        }
        write(setValue);
    }
}
