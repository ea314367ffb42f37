package zaltafen.yt.zaltafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * 主菜单宫格适配器: one button per GvEntity, its name in the TextView R.id.tv of list_item_gv1.
 * Click listeners read that TextView to find which entry was chosen.
 */
public class GvMainAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<GvEntity> list;

    public GvMainAdapter(Context context, List<GvEntity> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_gv1, parent, false);
            holder = new ViewHolder();
            holder.tv = convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv.setText(list.get(position).getName());
        return convertView;
    }

    static class ViewHolder {
        TextView tv;
    }
}
