package com.garrilin.step.view.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.bean.FloorBean;

import java.util.List;
import java.util.Locale;

import zaltafen.yt.R;

/**
 * Lists floors with their service time window (HH:mm - HH:mm). Tapping a time opens a time picker;
 * the chosen window goes to the OnServer listener as "HHmmHHmm" (start then end), the same plain
 * HHmm digits the board's AC reply carries.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerHolder> {

    private final Context context;
    private final List<FloorBean> dates;
    private OnServer server;

    public ServerAdapter(Context context, List<FloorBean> dates) {
        this.context = context;
        this.dates = dates;
    }

    public void setServer(OnServer server) {
        this.server = server;
    }

    @NonNull
    @Override
    public ServerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.server_item, parent, false);
        return new ServerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerHolder holder, int position) {
        FloorBean bean = dates.get(position);
        holder.tvFloor.setText(bean.getNumStr());
        holder.tvStart.setText(bean.getStartTime());
        holder.tvEnd.setText(bean.getEndTime());
        holder.tvStart.setOnClickListener(v -> pick(holder.getAdapterPosition(), true));
        holder.tvEnd.setOnClickListener(v -> pick(holder.getAdapterPosition(), false));
    }

    private void pick(int position, boolean isStart) {
        if (position < 0 || position >= dates.size()) {
            return;
        }
        FloorBean bean = dates.get(position);
        String current = isStart ? bean.getStartTime() : bean.getEndTime();
        int hour = 0;
        int minute = 0;
        try {
            if (!TextUtils.isEmpty(current)) {
                String[] hm = current.split(":");
                hour = Integer.parseInt(hm[0].trim());
                minute = Integer.parseInt(hm[1].trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new TimePickerDialog(context, (view, h, m) -> {
            String picked = String.format(Locale.US, "%02d%02d", h, m);
            String start = isStart ? picked : digits(bean.getStartTime());
            String end = isStart ? digits(bean.getEndTime()) : picked;
            if (server != null) {
                server.onServer(position, start + end);
            }
        }, hour, minute, true).show();
    }

    /**
     * "08:30" gives "0830"; an empty time gives "0000".
     */
    private static String digits(String time) {
        String s = time == null ? "" : time.replace(":", "").trim();
        return s.length() == 4 ? s : "0000";
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public static class ServerHolder extends RecyclerView.ViewHolder {
        TextView tvFloor;
        TextView tvStart;
        TextView tvEnd;

        public ServerHolder(@NonNull View itemView) {
            super(itemView);
            tvFloor = itemView.findViewById(R.id.tv_real_floor);
            tvStart = itemView.findViewById(R.id.tv_start);
            tvEnd = itemView.findViewById(R.id.tv_end);
        }
    }

    public interface OnServer {
        /**
         * @param position row of the floor
         * @param value    start and end as "HHmmHHmm"
         */
        void onServer(int position, String value);
    }
}
