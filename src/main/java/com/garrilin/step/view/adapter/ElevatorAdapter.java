/*
 * Lists elevator records, one row each showing the name, elevator number and DTU id, each after a
 * fixed label. A tap sends the row position to an optional OnItemClick listener. The adapter keeps
 * the caller's list as given, so the caller must notify after changing it.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.RecordItem;

import java.util.List;

import zaltafen.yt.R;

public class ElevatorAdapter extends RecyclerView.Adapter<ElevatorAdapter.ElevatorHolder> {

    private List<RecordItem> records;
    private Context context;
    private OnItemClick itemClick;

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public ElevatorAdapter(List<RecordItem> records, Context context) {
        this.records = records;
        this.context = context;
    }

    @NonNull
    @Override
    public ElevatorHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.elevator_item, viewGroup, false);
        return new ElevatorHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ElevatorHolder holder, int i) {
        RecordItem item = records.get(i);
        // The labels are string literals in the code, not string resources, so they do not follow
        // the device language.
        holder.eleName.setText("电梯名称：" + item.getName());
        holder.eleNo.setText("电梯编号：" + item.getLiftId());
        holder.eleDtu.setText("电梯DTU号：" + item.getDtuId());
        // Sends the position from bind time, and does nothing when no listener is set.
        holder.view.setOnClickListener(view -> {
            if (itemClick != null) {
                itemClick.onItemClick(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Caches the three text views and the root view. The root view receives the row's click
     * listener.
     */
    public class ElevatorHolder extends RecyclerView.ViewHolder {

        private TextView eleName;
        private TextView eleNo;
        private TextView eleDtu;
        private View view;

        public ElevatorHolder(@NonNull View itemView) {
            super(itemView);
            eleName = itemView.findViewById(R.id.ele_name);
            eleNo = itemView.findViewById(R.id.ele_no);
            eleDtu = itemView.findViewById(R.id.ele_dtu);
            view = itemView;
        }
    }

    public interface OnItemClick {

        void onItemClick(int pos);

    }

}
