/*
 * Adapter that shows each string of a list as one row of a RecyclerView, inflating the same row
 * layout for every item. The list is kept by reference, so the row count and texts follow the list
 * as it is when the view asks for them, and each holder keeps the row's message view so binding
 * only sets its text.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import zaltafen.yt.R;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.RecordHolder> {

    private List<String> datas;
    private Context context;

    public TestAdapter(List<String> datas, Context context) {
        this.datas = datas;
        this.context = context;
    }

    @NonNull
    @Override
    public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.test_tv, parent, false);
        return new RecordHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
        // Position indexes straight into the list; the list must not shrink without notifying the
        // adapter, or this lookup goes out of range.
        holder.textView.setText(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }


    public class RecordHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public RecordHolder(@NonNull View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.message);
        }

    }
}
