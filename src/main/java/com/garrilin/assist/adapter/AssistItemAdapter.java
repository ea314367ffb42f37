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
 * Lifts waiting for remote assist (AssistListActivity): lift number and id code per row. The
 * activity opens a row through the list's item click and reads the code from tv_id_code, so no
 * view inside the row is made clickable (that would swallow the item click). The callback is kept
 * for row actions; AssistListActivity passes an empty one.
 */
public class AssistItemAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<AssistItemUtil> list;
    private final Callback mCallback;

    public AssistItemAdapter(Context context, List<AssistItemUtil> list, Callback callback) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.mCallback = callback;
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
            convertView = inflater.inflate(R.layout.list_item_assist, parent, false);
            holder = new ViewHolder();
            holder.tv_mfg = convertView.findViewById(R.id.tv_mfg);
            holder.tv_id_code = convertView.findViewById(R.id.tv_id_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AssistItemUtil util = list.get(position);
        holder.tv_mfg.setText(util.getMfg());
        holder.tv_id_code.setText(util.getIdCode());
        return convertView;
    }

    public interface Callback {
        void click(View v);
    }

    static class ViewHolder {
        TextView tv_mfg;
        TextView tv_id_code;
    }
}
