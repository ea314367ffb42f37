package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.bean.FloorBean;

import java.util.List;

import zaltafen.yt.R;

/**
 * Lists floors with their level fine-adjust value. A click reports the row position.
 */
public class MicroAdapter extends RecyclerView.Adapter<MicroAdapter.MicroHolder> {

    private final List<FloorBean> dates;
    private final Context context;
    private OnItemClick itemClick;

    public MicroAdapter(List<FloorBean> dates, Context context) {
        this.dates = dates;
        this.context = context;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public MicroHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.micro_item, parent, false);
        return new MicroHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MicroHolder holder, int position) {
        FloorBean bean = dates.get(position);
        holder.tvFloor.setText(bean.getNumStr());
        holder.tvValue.setText(String.valueOf(bean.getMicroValue()));
        holder.itemView.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public static class MicroHolder extends RecyclerView.ViewHolder {
        TextView tvFloor;
        TextView tvValue;

        public MicroHolder(@NonNull View itemView) {
            super(itemView);
            tvFloor = itemView.findViewById(R.id.tv_real_floor);
            tvValue = itemView.findViewById(R.id.tv_value);
        }
    }

    public interface OnItemClick {
        void onItemClick(int position);
    }
}
