package com.garrilin.mnk.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrilin.mnk.model.parameter.Group;

import java.util.List;

import zaltafen.yt.R;

/**
 * Rows of the parameter groups (ParamGroupFragment): one row per group, showing its name.
 */
public class ParamGroupListAdapter extends BaseQuickAdapter<Group, BaseViewHolder> {

    public ParamGroupListAdapter(@Nullable List<Group> data) {
        super(R.layout.item_params_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Group item) {
        helper.setText(R.id.name_tv, item.getName() == null ? "" : item.getName());
    }
}
