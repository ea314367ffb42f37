package com.garrilin.step.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.WorkStatueContainsTitleBean;

import java.util.List;

/**
 * One section per group: the group title above a grid of its part states (StatueAdapter). The
 * section rows are built in code, so no extra layout is needed.
 */
public class WorkStatueAdapter extends RecyclerView.Adapter<WorkStatueAdapter.GroupHolder> {

    private final List<WorkStatueContainsTitleBean> datas;
    private final Context context;
    private final int protocol;

    public WorkStatueAdapter(List<WorkStatueContainsTitleBean> datas, Context context, int protocol) {
        this.datas = datas;
        this.context = context;
        this.protocol = protocol;
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad / 2);
        layout.addView(title);
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, 2));
        grid.setNestedScrollingEnabled(false);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GroupHolder(layout, title, grid);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
        WorkStatueContainsTitleBean bean = datas.get(position);
        holder.title.setText(bean.getTitle());
        holder.grid.setAdapter(new StatueAdapter(bean.getDatas(), context, protocol));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final RecyclerView grid;

        GroupHolder(@NonNull LinearLayout itemView, TextView title, RecyclerView grid) {
            super(itemView);
            this.title = title;
            this.grid = grid;
        }
    }
}
