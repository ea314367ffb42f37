package zaltafen.yt.ytyesann.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Oil-pump parameter rows: name and current value; a tap opens ParamSetActivity for the row's address (StateEntity.getParam).
 * Every list item must be a StateEntity.
 */
public class ParamAdapter extends BaseAdapter {

    private final List list;
    private final LayoutInflater inflater;

    public ParamAdapter(Context context, List list) {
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_param, null);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StateEntity entity = (StateEntity) list.get(position);
        holder.tv_name.setText(entity.getName() == null ? "" : entity.getName());
        holder.tv_info.setText(entity.getInfo() == null ? "" : entity.getInfo());
        return convertView;
    }

    public static class ViewHolder {
        TextView tv_name;
        TextView tv_info;
    }
}
