/*
 * Dialog for a port variable that pairs an open/closed switch with a single-selection option list,
 * and writes one of two values from the chosen option depending on the switch. setVariable derives
 * the switch state from the raw value, copies it into the adapter's keepOpen flag and loads the
 * list items; writeData reads the selection and the switch together.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrilin.mnk.adapter.EditDropDownAdapter;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.view.LabelSwitch;

import zaltafen.yt.R;

public class EditPortDialog extends EditBaseDialog {
    private LabelSwitch portState;
    private EditDropDownAdapter portAdapter;
    private TextView portFacval;

    public EditPortDialog(Context context) {
        this(context, 0);
    }

    public EditPortDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_port;
    }

    @Override
    public void initView() {
        portState = findViewById(R.id.port_state);
        portState.setText(getContext().getString(R.string.keep_open),
                getContext().getString(R.string.keep_close));
        // Toggling the switch also passes the new state to the adapter, so the list and switch
        // stay in step.
        portState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portState.setOpen(!portState.isOpen());
                portAdapter.keepOpen(portState.isOpen());
            }
        });
        RecyclerView portList = findViewById(R.id.port_list);
        portFacval = findViewById(R.id.port_facval);
        portList.setLayoutManager(new LinearLayoutManager(getContext()));
        portAdapter = new EditDropDownAdapter(true, null);
        portAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                portAdapter.setSelection(position);
            }
        });
        portList.setAdapter(portAdapter);
    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        if (headTitle != null) {
            headTitle.setText(variable.getName());
        }
        // The initial switch state comes from the current raw value via isPortOpen, set without
        // going through the click handler.
        portState.setOpenImmediately(isPortOpen(variable.getRawValue()));
        portAdapter.keepOpen(portState.isOpen());
        portAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
        // The factory value is shown as the plain decimal raw default, with no unit or precision
        // applied.
        portFacval.setText(getContext().getString(R.string.edit_normal_fac_value,
                String.valueOf(variable.getRawDefaultValue())));
    }

    @Override
    public void readOnlyRefresh() {
        portAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    /**
     * With the switch open the selected option's getValue is written, otherwise its getValue2; the
     * factory path ignores both and writes the raw default.
     */
    @Override
    protected void writeData(boolean isFacValue) {
        int readyValue = variable.getRawDefaultValue();
        if (!isFacValue) {
            Option option = portAdapter.getSelectedOption();
            if (portState.isOpen()) {
                readyValue = option.getValue();
            } else {
                readyValue = option.getValue2();
            }
        }
        write(readyValue);
    }

    /**
     * Open means the raw value lies in 0x01 to 0x20 or 0x41 to 0x60; for example 0x15 counts as
     * open, while 0x30 and 0 count as closed.
     */
    private boolean isPortOpen(int portValue) {
        return (portValue >= 0x01 && portValue <= 0x20)
                || (portValue >= 0x41 && portValue <= 0x60);
    }
}
