/*
 * Edits a variable's raw value bit by bit: each list row shows one bit as a switch, and a tap
 * flips that bit in a local copy of the raw value. setVariable seeds that copy from the variable
 * and fills the list, and writeData passes either the copy or the factory default to the base
 * class's write. initView must run before setVariable, because setVariable uses the adapter and
 * factory label that initView creates.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrilin.mnk.adapter.EditBitAdapter;
import com.garrilin.mnk.constants.ShowType;
import com.garrilin.mnk.model.edit.EditSelectItem;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NormalUtils;
import com.garrilin.mnk.view.LabelSwitch;

import zaltafen.yt.R;

/**
 * 位编辑对话框
 *
 */
public class EditBitDialog extends EditBaseDialog {
    private EditBitAdapter bitAdapter;
    private TextView bitFacval;
    /**
     * Working copy of the raw value that taps edit. Only setVariable resets it from the variable,
     * and writeData sends it for a non-factory write.
     */
    private int rawBinaryValue;

    public EditBitDialog(@NonNull Context context) {
        this(context, 0);
    }

    public EditBitDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_edit_bit;
    }


    @Override
    public void initView() {
        RecyclerView bitList = findViewById(R.id.bit_list);
        bitFacval = findViewById(R.id.bit_facval);
        bitList.setLayoutManager(new LinearLayoutManager(getContext()));
        bitAdapter = new EditBitAdapter(null);
        bitAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps on a read-only variable change neither the row state nor the working copy.
                if (!variable.isWriteable()){
                    return;
                }
                boolean isSelect = bitAdapter.getData().get(position).isSelected();
                bitAdapter.getData().get(position).setSelected(!isSelect);
                // The row position is used directly as the bit index. With a value of 5 (binary
                // 101), tapping row 1 gives 5 ^ 2 = 7 and tapping row 0 gives 5 ^ 1 = 4.
                rawBinaryValue = rawBinaryValue ^ (1 << position);
                // The tapped row's switch is set directly so it matches the flipped model without
                // reloading the list.
                LabelSwitch labelSwitch = view.findViewById(R.id.item_select);
                labelSwitch.setOpen(!isSelect);
                LogUtils.d(NormalUtils.intToBinary16(rawBinaryValue));
            }
        });
        bitList.setAdapter(bitAdapter);
    }

    @Override
    public void setVariable(Variable variable) {
        super.setVariable(variable);
        rawBinaryValue = variable.getRawValue();
        if (headTitle!=null){
            headTitle.setText(variable.getName());
        }


        // The factory default is shown as a 16-bit binary string, the same form that is logged
        // after each tap.
        bitFacval.setText(String.format(getContext().getString(R.string.edit_normal_fac_value),
                NormalUtils.intToBinary16(variable.getRawDefaultValue())));
        bitAdapter.setShowType(ShowType.parse((int)variable.getShowType()));
        bitAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    @Override
    public void readOnlyRefresh() {
        bitAdapter.setNewData(EditSelectItem.getEditSelectItems(variable));
    }

    @Override
    protected void writeData(boolean isFacValue) {
        int setValue;
        if (isFacValue){
            setValue = variable.getRawDefaultValue();
        }else {
            setValue = rawBinaryValue;
        }
        write(setValue);
    }


}
