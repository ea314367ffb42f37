package com.garrilin.mnk.mnk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Program list of ProgramActivity: name and version per row. The activity reads the version back
 * from the row's tv_version when a row is tapped.
 */
public class ProgramAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<ProgramEntity> list;

    public ProgramAdapter(Context context, List<ProgramEntity> list) {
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
            convertView = inflater.inflate(R.layout.program_item, parent, false);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_version = convertView.findViewById(R.id.tv_version);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ProgramEntity entity = list.get(position);
        holder.tv_name.setText(entity.getName());
        holder.tv_version.setText(entity.getVersion());
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_version;
    }
}
