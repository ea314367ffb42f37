/*
 * Shows FloorBean rows with the real floor text and the display text. A tap sends the row position
 * to an optional OnItemClick listener. ButterKnife fills the two text views through the
 * FloorHolder binding, and the root view is stored separately for the click listener.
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

import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.view.activity.BaseActivity;

import java.util.List;

import zaltafen.yt.R;

public class FloorAdapter extends RecyclerView.Adapter<FloorAdapter.FloorHolder> {

    /**
     * Uses the caller's list directly, so the caller must notify after changing it.
     */
    private List<FloorBean>  dates;
    private OnItemClick itemClick;
    private BaseActivity activity;

    public FloorAdapter(List<FloorBean> dates, BaseActivity activity) {
        this.dates = dates;
        this.activity = activity;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public FloorHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.floor_item, viewGroup, false);
        return new FloorHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FloorHolder holder, int i) {
        FloorBean bean = dates.get(i);
        holder.tvRealFloor.setText(bean.getNumStr());
        holder.tvDisplay.setText(bean.getDisplay());
        // The position is captured when the row is bound, and there is no callback when the
        // listener is null.
        holder.view.setOnClickListener(view -> {
            if(itemClick != null){
                itemClick.onItemClick(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public class FloorHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_real_floor)
        TextView tvRealFloor;
        @BindView(R.id.tv_display)
        TextView tvDisplay;
        View view;

        public FloorHolder(@NonNull View itemView) {
            super(itemView);
            // The text views must be bound before onBindViewHolder uses them. The root view has no
            // annotation, so it is assigned by hand.
            ButterKnife.bind(this, itemView);
            view = itemView;
        }
    }

    public interface OnItemClick{

        void onItemClick(int pos);
    }
}
