/*
 * Shows PartStatueBean entries as a labelled check box plus two lock check boxes. The main box is
 * checked only for authorized items whose statue is 1, and it is marked selected when the item is
 * unauthorized. The lock boxes follow mainLock and selfLock, and they are hidden when the protocol
 * given to the constructor is 1. Every view type uses the same layout.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.PartStatueBean;

import java.util.List;

import zaltafen.yt.R;

public class StatueAdapter extends RecyclerView.Adapter<StatueAdapter.StatueHolder> {

    private List<PartStatueBean> datas;
    private Context context;
    /**
     * Set once in the constructor. A value of 1 hides both lock boxes in every row.
     */
    private int protol;

    public StatueAdapter(List<PartStatueBean> datas, Context context, int protocol) {
        this.datas = datas;
        this.context = context;
        this.protol = protocol;
    }

    @NonNull
    @Override
    public StatueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.work_statue_item, parent, false);
        return new StatueHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull StatueHolder holder, int position) {
        PartStatueBean statueBean = datas.get(position);
        holder.checkBox.setText(statueBean.getText());
        // An authorized item with statue 1 shows checked. An unauthorized item with statue 1 shows
        // unchecked but selected, so its look depends on the selected state.
        holder.checkBox.setChecked(statueBean.isAuthorized() && (statueBean.getStatue() == 1));
        holder.checkBox.setSelected(!statueBean.isAuthorized());
        // Only the value 1 checks a lock box, and any other value leaves it unchecked.
        holder.mainBind.setChecked(statueBean.getMainLock() == 1);
        holder.selfBind.setChecked(statueBean.getSelfLock() == 1);
        if(protol == 1) {
            holder.mainBind.setVisibility(View.GONE);
            holder.selfBind.setVisibility(View.GONE);
        } else {
            holder.mainBind.setVisibility(View.VISIBLE);
            holder.selfBind.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the bean. onCreateViewHolder ignores it and inflates the same
        // layout for every type.
        return datas.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public class StatueHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        CheckBox mainBind;
        CheckBox selfBind;
        public StatueHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            mainBind = itemView.findViewById(R.id.ck_main_bind);
            // selfBind is looked up by the id switch_off, so that id must be in work_statue_item.
            selfBind = itemView.findViewById(R.id.switch_off);
        }
    }
}
