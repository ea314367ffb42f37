package com.garrilin.mnk.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrilin.mnk.model.FaultDesc;

import java.util.List;

import zaltafen.yt.R;

/**
 * Current faults (FaultFragment): main code as E<nn>, sub code, the fault text of the parameter
 * table's fault section and the solution chosen by the sub code. Parts the table does not have
 * show "--".
 */
public class FaultListAdapter extends BaseQuickAdapter<FaultDesc, BaseViewHolder> {

    public FaultListAdapter(@Nullable List<FaultDesc> data) {
        super(R.layout.item_fault_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FaultDesc item) {
        helper.setText(R.id.tv_code, String.format("E%02d", item.mainCode));
        helper.setText(R.id.tv_sub_code, String.valueOf(item.subCode));
        String name = null;
        String desc = null;
        if (item.info != null) {
            name = item.info.getName();
            desc = item.info.getDesc();
        }
        helper.setText(R.id.tv_name, orDash(name));
        helper.setText(R.id.tv_info, orDash(desc));
        helper.setText(R.id.tv_content, orDash(item.solution == null ? null : item.solution.getDesc()));
    }

    private static String orDash(String s) {
        return s == null || s.isEmpty() ? "--" : s;
    }
}
