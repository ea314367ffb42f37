/*
 * Shows each string of a fixed array as one row inflated from prompt_item and reports the tapped
 * string to a single OnItemClick callback. The array is kept as given, so its length sets the row
 * count and its order sets the row order.
 */
package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import zaltafen.yt.R;

public class FloorPromptAdapter extends RecyclerView.Adapter<FloorPromptAdapter.FloorPromptHolder>{

    private Context context;
    private String[] prompts;
    /**
     * Must be set through setItemClick before any row is tapped, since the click handler calls it
     * without a check.
     */
    private OnItemClick itemClick;

    public interface OnItemClick {
        void onItemClick(String floor);
    }

    public FloorPromptAdapter(String[] prompts, Context context) {
        this.prompts = prompts;
        this.context = context;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public FloorPromptHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View holder = LayoutInflater.from(context).inflate(R.layout.prompt_item, parent, false);
        return new FloorPromptHolder(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull FloorPromptHolder holder, int position) {
        String floor = prompts[position];
        holder.floorText.setText(floor);
        // The lambda captures this row's string, so a holder that is bound again reports the text
        // it currently shows.
        holder.floorText.setOnClickListener(v -> {
            itemClick.onItemClick(floor);
        });
    }

    @Override
    public int getItemCount() {
        // prompts must not be null; an empty array gives an empty list.
        return prompts.length;
    }

    public class FloorPromptHolder extends RecyclerView.ViewHolder {

        TextView floorText;

        public FloorPromptHolder(View itemView) {
            super(itemView);
            floorText = itemView.findViewById(R.id.floor_item);
        }
    }
}
