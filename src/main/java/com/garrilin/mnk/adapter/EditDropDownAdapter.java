package com.garrilin.mnk.adapter;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Option;

import java.util.List;

import zaltafen.yt.R;

/**
 * Single-choice list of options (EditDropDownDialog, and EditPortDialog with isPort = true). For a
 * port the row also shows the value that will be written: value while the terminal is kept open,
 * value2 while kept closed.
 */
public class EditDropDownAdapter extends BaseQuickAdapter<EditSelectItem, BaseViewHolder> {

    private final boolean isPort;
    private boolean open = true;

    public EditDropDownAdapter(boolean isPort, @Nullable List<EditSelectItem> data) {
        super(R.layout.item_drop_down, data);
        this.isPort = isPort;
    }

    @Override
    protected void convert(BaseViewHolder helper, EditSelectItem item) {
        Option option = item.getOption();
        String desc = option == null || option.getDesc() == null ? "" : option.getDesc();
        helper.setText(R.id.item_content, desc);
        if (isPort && option != null) {
            helper.setText(R.id.item_part, String.valueOf(open ? option.getValue() : option.getValue2()));
            helper.setGone(R.id.item_part, true);
        } else {
            helper.setGone(R.id.item_part, false);
        }
        helper.setChecked(R.id.item_select, item.isSelected());
    }

    /**
     * Selects the row at position and clears every other row.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setSelection(int position) {
        List<EditSelectItem> data = getData();
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * The option of the first selected row, or null when none is selected.
     */
    public Option getSelectedOption() {
        for (EditSelectItem item : getData()) {
            if (item.isSelected()) {
                return item.getOption();
            }
        }
        return null;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void keepOpen(boolean open) {
        this.open = open;
        notifyDataSetChanged();
    }
}
