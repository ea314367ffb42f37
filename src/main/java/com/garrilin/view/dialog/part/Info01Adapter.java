package com.garrilin.view.dialog.part;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Name/value grid. Single cells can be refreshed with notifyContent without rebinding the grid.
 */
public class Info01Adapter extends BaseAdapter {

    private final List<Info01Entity> list;
    private final LayoutInflater inflater;

    public Info01Adapter(Context context, List<Info01Entity> list) {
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
            convertView = inflater.inflate(R.layout.item_info_01, null);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_content = convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Info01Entity entity = list.get(position);
        // Names may carry markup such as I<small>N</small>.
        holder.tv_name.setText(Html.fromHtml(entity.getName() == null ? "" : entity.getName()));
        holder.tv_content.setText(entity.getContent());
        return convertView;
    }

    /**
     * 局部刷新内容：stores value in the entity and, when the cell is on screen, shows it at once.
     */
    public void notifyContent(AbsListView listView, int position, String value) {
        if (position >= 0 && position < list.size()) {
            list.get(position).setContent(value);
        }
        int index = position - listView.getFirstVisiblePosition();
        if (index < 0) {
            return;
        }
        View view = listView.getChildAt(index);
        if (view == null || !(view.getTag() instanceof ViewHolder)) {
            return;
        }
        ((ViewHolder) view.getTag()).tv_content.setText(value);
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_content;
    }
}
