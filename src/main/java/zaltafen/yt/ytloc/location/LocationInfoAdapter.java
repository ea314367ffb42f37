package zaltafen.yt.ytloc.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Rows of the location test list: the time in tv_name, the result in tv_info. Every item must be a
 * LocationInfoUtil.
 */
public class LocationInfoAdapter extends BaseAdapter {

    private final List list;
    private final LayoutInflater inflater;

    public LocationInfoAdapter(Context context, List list) {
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
            convertView = inflater.inflate(R.layout.list_item_info, parent, false);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_info = convertView.findViewById(R.id.tv_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LocationInfoUtil util = (LocationInfoUtil) list.get(position);
        holder.tv_name.setText(util.getTime() == null ? "" : util.getTime());
        holder.tv_info.setText(util.getInfo() == null ? "" : util.getInfo());
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_info;
    }
}
