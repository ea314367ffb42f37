package com.garrilin.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Rows of the technical file list: each item's text (a file name) in tv_name, with an arrow.
 */
public class ArrowListAdapter extends BaseAdapter {

    private final List list;
    private final LayoutInflater inflater;

    public ArrowListAdapter(Context context, List list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_arrow, parent, false);
        }
        TextView tv_name = convertView.findViewById(R.id.tv_name);
        Object item = list.get(position);
        tv_name.setText(item == null ? "" : item.toString());
        return convertView;
    }
}
