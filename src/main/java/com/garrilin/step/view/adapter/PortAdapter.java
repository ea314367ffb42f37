/*
 * Lists PortBean rows, each with a description, a value and four buttons: add, minus, read and
 * write. The access level is read from SPTool under "Authlevel" on every bind, defaulting to 3. At
 * level 3 the write button is hidden and add, minus and write taps are ignored, while read always
 * works. Add and minus call changeValue with isAdd true or false. Read and write call readNewValue
 * with true or false.
 */
package com.garrilin.step.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.BasePortActivity;
import com.garrilin.step.ttoperator.bean.PortBean;

import java.util.List;

import zaltafen.yt.R;

public class PortAdapter extends RecyclerView.Adapter<PortAdapter.PortHolder> {

    private List<PortBean> dates;
    private BasePortActivity activity;
    private OnItemClick itemClick;

    public PortAdapter(BasePortActivity activity, List<PortBean> dates) {
        this.activity = activity;
        this.dates = dates;

    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public PortHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.port_item, viewGroup, false);
        return new PortHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PortHolder holder, int i) {
        PortBean portBean = dates.get(i);
        holder.tvDesc.setText(portBean.getDesc());
        holder.tvValue.setText(String.valueOf(portBean.getPortValue()));
        //根据权限判断是否展开写值按钮
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        // Each lambda keeps the level and position from bind time.
        holder.tvAdd.setOnClickListener(view -> {
            if (itemClick != null && level != 3) {
                itemClick.changeValue(i, true);
            }
        });
        holder.tvMinus.setOnClickListener(view -> {
            if (itemClick != null && level != 3) {
                itemClick.changeValue(i, false);
            }
        });
        // Read has no level check, so it works at every level.
        holder.tvRed.setOnClickListener(view -> {
            if (itemClick != null) {
                itemClick.readNewValue(i, true);
            }
        });
        holder.tvWrite.setOnClickListener(view -> {
            if (itemClick != null && level != 3) {
                itemClick.readNewValue(i, false);
            }
        });

        // Visibility is set on every bind in both cases, so a recycled row does not keep the
        // previous row's state.
        holder.tvWrite.setVisibility(level == 3? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public class PortHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.desc)
        TextView tvDesc;
        @BindView(R.id.value)
        TextView tvValue;
        @BindView(R.id.minus)
        TextView tvMinus;
        @BindView(R.id.add)
        TextView tvAdd;
        @BindView(R.id.tv_red)
        TextView tvRed;
        @BindView(R.id.tv_write)
        TextView tvWrite;

        public PortHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface OnItemClick {

        void changeValue(int pos, boolean isAdd);

        void readNewValue(int pos, boolean isRed);
    }
}
