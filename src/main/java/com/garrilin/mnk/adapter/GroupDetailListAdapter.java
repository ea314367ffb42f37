package com.garrilin.mnk.adapter;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrilin.mnk.controller.variable.VariableFormatter;
import com.garrilin.mnk.model.parameter.Variable;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

/**
 * Variables of one group (DebugDetailActivity): code and name on the left, the live value on the
 * right. The values are refreshed through notifyChanged after each read; while a finger is down
 * the refresh is skipped so the row being tapped is not rebound under it.
 */
public class GroupDetailListAdapter extends BaseQuickAdapter<Variable, BaseViewHolder> {

    private boolean touching = false;

    public GroupDetailListAdapter(@Nullable List<Variable> data) {
        super(R.layout.item_group_detail, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Variable item) {
        String code = item.getCode() == null ? "" : item.getCode();
        String name = item.getName() == null ? "" : item.getName();
        helper.setText(R.id.parameter_desc, code + "  " + name);
        helper.setText(R.id.parameter_value, VariableFormatter.human(item));
    }

    /**
     * The rows from start to end inclusive, clamped to the list, as a new list (for one read run).
     */
    public List<Variable> getSubList(int start, int end) {
        List<Variable> data = getData();
        int from = Math.max(0, start);
        int to = Math.min(data.size(), end + 1);
        if (from >= to) {
            return new ArrayList<>();
        }
        return new ArrayList<>(data.subList(from, to));
    }

    public void isTouch(boolean touch) {
        this.touching = touch;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyChanged() {
        if (touching) {
            return;
        }
        notifyDataSetChanged();
    }
}
