package com.garrilin.assist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Message log of the remote-assist session: time and text per row, in the caller's order.
 */
public class AssistInfoAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List list;

    public AssistInfoAdapter(Context context, List list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_info_assist, parent, false);
            holder = new ViewHolder();
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_info = convertView.findViewById(R.id.tv_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AssistInfoUtil util = (AssistInfoUtil) list.get(position);
        holder.tv_time.setText(util.getTime());
        holder.tv_info.setText(util.getInfo());
        return convertView;
    }

    static class ViewHolder {
        TextView tv_time;
        TextView tv_info;
    }
}
