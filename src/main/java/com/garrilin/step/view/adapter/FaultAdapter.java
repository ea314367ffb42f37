/*
 * Shows each FaultInfo as six text lines: fault code, sub code, floor, speed, load and fault time.
 * Each line is a string-resource label, a colon and the value from the bean. There is no click
 * handling. The list is used as given, so the caller must notify after changing it.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.model.bean.FaultInfo;

import java.util.List;

import zaltafen.yt.R;

public class FaultAdapter extends RecyclerView.Adapter<FaultAdapter.FaultHolder> {

    private Context context;
    private List<FaultInfo> datas;

    public FaultAdapter(List<FaultInfo> datas, Context context) {
        this.datas = datas;
        this.context = context;
    }

    @NonNull
    @Override
    public FaultHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fault_info_item, viewGroup, false);
        return new FaultHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FaultHolder holder, int i) {
        FaultInfo faultInfo = datas.get(i);
        // Labels are read from resources on every bind, so they follow the current locale. String
        // concatenation turns each value, of any type, into text.
        String codeStr = context.getResources().getString(R.string.fault_code) + ":" + faultInfo.getFaultCode();
        holder.tvCode.setText(codeStr);

        String subCodeStr = context.getResources().getString(R.string.fault_sub_code) + ":" + faultInfo.getSubCode();
        holder.tvSubCode.setText(subCodeStr);

        String floorStr = context.getResources().getString(R.string.fault_floor) + ":" + faultInfo.getNowFlr();
        holder.tvFloor.setText(floorStr);

        String speedStr = context.getResources().getString(R.string.speed) + ":" + faultInfo.getSpeed();
        holder.tvSpeed.setText(speedStr);

        String loadStr = context.getResources().getString(R.string.load) + ":" + faultInfo.getLoad();
        holder.tvLoad.setText(loadStr);

        String faultDate = context.getResources().getString(R.string.fault_time) + ":" + faultInfo.getFaultDate();
        holder.tvFaultdate.setText(faultDate);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Looks up all six text views once per holder. Recycled rows then reuse them and only have
     * their text replaced.
     */
    public class FaultHolder extends RecyclerView.ViewHolder {

        TextView tvCode;
        TextView tvSubCode;
        TextView tvFloor;
        TextView tvSpeed;
        TextView tvLoad;
        TextView tvFaultdate;

        public FaultHolder(@NonNull View itemView) {
            super(itemView);
            tvCode = itemView.findViewById(R.id.tv_code);
            tvSubCode = itemView.findViewById(R.id.tv_subCode);
            tvFloor = itemView.findViewById(R.id.tv_floor);
            tvSpeed = itemView.findViewById(R.id.speed);
            tvLoad = itemView.findViewById(R.id.load);
            // The ids speed, load and fault_date must exist in fault_info_item, because
            // findViewById returns null for an id that is not in the view.
            tvFaultdate = itemView.findViewById(R.id.fault_date);
        }
    }

}
