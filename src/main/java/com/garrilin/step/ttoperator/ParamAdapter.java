/*
 * Shows a list of ParameterBean entries in a RecyclerView, each row with its name and parameter
 * number. Rows are inflated from param_menu_item; the holder hides the arrow and puts a fixed-size
 * drawable to the right of the number text. A tap passes the row index to the listener set through
 * setItemClick, if one is set.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.bean.ParameterBean;

import java.util.List;

import zaltafen.yt.R;

/**
 * 参数菜单适配器
 */
public class ParamAdapter extends RecyclerView.Adapter<ParamAdapter.ParameterHolder> {
    private Context context;
    /**
     * Held by reference, so a caller that changes the list must notify the adapter itself.
     */
    private List<ParameterBean> menuItems;
    /**
     * May stay null, and taps are then ignored.
     */
    private OnItemClick itemClick;

    public ParamAdapter(List<ParameterBean> menuItems, Context context) {
        this.menuItems = menuItems;
        this.context = context;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public interface OnItemClick {
        void onItemClick(int position);
    }

    @NonNull
    @Override
    public ParameterHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.param_menu_item, viewGroup, false);
        return new ParameterHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ParameterHolder holder, int i) {
        ParameterBean item = menuItems.get(i);
        holder.tvMenuText.setText(item.getName());
        String text = item.getParameterNo();
        holder.fPosition.setText(text);
        holder.itemView.setOnClickListener(v -> {
            if (itemClick != null) {
                // i is the position at bind time; the listener is set again on every bind, so a
                // reused view reports its current row.
                itemClick.onItemClick(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public class ParameterHolder extends RecyclerView.ViewHolder {
        TextView tvMenuText;
        ImageView tvArrow;
        TextView fPosition;
        /**
         * Same view as the inherited itemView, kept in this holder's own field.
         */
        View itemView;

        public ParameterHolder(@NonNull View itemView) {
            super(itemView);
            tvMenuText = itemView.findViewById(R.id.menu_text);
            tvArrow = itemView.findViewById(R.id.arrow);
            // Hidden once when the holder is created, so no row shows the arrow.
            tvArrow.setVisibility(View.GONE);
            fPosition = itemView.findViewById(R.id.f_position);
            // setCompoundDrawables draws with the drawable's own bounds, so setBounds has to come
            // first; width and height both use the size20 dimension, cast from float pixels to
            // int.
            Drawable drawable = context.getResources().getDrawable(R.drawable.line);
            int size = (int) context.getResources().getDimension(R.dimen.size20);
            drawable.setBounds(0, 0, size, size);
            fPosition.setCompoundDrawables(null, null, drawable, null);
            this.itemView = itemView;
        }
    }
}
