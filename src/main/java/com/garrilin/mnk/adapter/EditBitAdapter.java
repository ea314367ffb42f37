package com.garrilin.mnk.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrilin.mnk.constants.ShowType;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.view.LabelSwitch;

import java.util.List;

import zaltafen.yt.R;

/**
 * Bits of a bit-type variable (EditBitDialog): one row per bit with its description and a switch
 * showing whether the bit is set. The switch labels follow the variable's show type
 * (ON/OFF, NO/NC or 1/0). Taps are handled by the dialog through OnItemClickListener.
 */
public class EditBitAdapter extends BaseQuickAdapter<EditSelectItem, BaseViewHolder> {

    private ShowType showType = ShowType.decimal;

    public EditBitAdapter(@Nullable List<EditSelectItem> data) {
        super(R.layout.item_function, data);
    }

    public void setShowType(ShowType showType) {
        this.showType = showType == null ? ShowType.decimal : showType;
    }

    @Override
    protected void convert(BaseViewHolder helper, EditSelectItem item) {
        String desc = item.getOption() == null ? "" : item.getOption().getDesc();
        helper.setText(R.id.item_content, desc == null ? "" : desc);
        LabelSwitch labelSwitch = helper.getView(R.id.item_select);
        switch (showType) {
            case onOff:
                labelSwitch.setText("ON", "OFF");
                break;
            case noNc:
                labelSwitch.setText("NO", "NC");
                break;
            default:
                labelSwitch.setText("1", "0");
                break;
        }
        labelSwitch.setOpenImmediately(item.isSelected());
    }
}
