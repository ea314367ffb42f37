/*
 * Shows MenuBean entries in two layouts. An entry with a null tag is a title that uses menu_title
 * (view type 1), and any other entry uses sort_item (view type 2). One holder class serves both
 * layouts, so both must contain tv_info. Every row, titles included, sends its position to the
 * listener on tap.
 */
package com.garrilin.step.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.view.activity.TTOperateActivity;

import java.util.List;

import zaltafen.yt.R;

public class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortHolder> {

    List<MenuBean> dates;
    private TTOperateActivity activity;
    private OnItemClick itemClick;

    public SortAdapter(List<MenuBean> dates, TTOperateActivity activity) {
        this.dates = dates;
        this.activity = activity;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public SortHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view;
        // The type here comes from getItemViewType below, and type 1 marks a title row.
        if(type ==  1) {
            view = LayoutInflater.from(activity).inflate(R.layout.menu_title, viewGroup, false);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.sort_item, viewGroup, false);
        }
        return new SortHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        MenuBean menuBean = dates.get(position);
        // Only a null tag counts as a title, so any non-null tag gives the item layout.
        if(menuBean.getTag() == null){
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SortHolder holder, int i) {
        MenuBean bean = dates.get(i);
        // The text is the result of calling get() on what getDesc() returns.
        holder.tvInfo.setText(bean.getDesc().get());
        // Title rows get the same listener, so a listener must allow title positions.
        holder.parentView.setOnClickListener(view -> {
            if(itemClick != null){
                itemClick.onItemClick(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public class SortHolder extends RecyclerView.ViewHolder {

        View parentView;
        TextView tvInfo;
        public SortHolder(@NonNull View itemView) {
            super(itemView);
            parentView = itemView;
            tvInfo = itemView.findViewById(R.id.tv_info);
        }
    }

    public interface OnItemClick{
        void onItemClick(int i);
    }
}
