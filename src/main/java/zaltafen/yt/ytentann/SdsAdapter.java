package zaltafen.yt.ytentann;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * SDS correction table of EntStateActivity: one row per switch (SDS1U, SDS2U, SDS2D, SDS1D) with
 * the theoretical value, the actual value and the correction advice; the first row is the header.
 * Every list item must be an SDSUtil.
 */
public class SdsAdapter extends BaseAdapter {

    private final List list;
    private final LayoutInflater inflater;

    public SdsAdapter(Context context, List list) {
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
            convertView = inflater.inflate(R.layout.list_item_sds, null);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
            holder.tv_2 = (TextView) convertView.findViewById(R.id.tv_2);
            holder.tv_3 = (TextView) convertView.findViewById(R.id.tv_3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SDSUtil util = (SDSUtil) list.get(position);
        holder.tv_name.setText(text(util.getName()));
        holder.tv_1.setText(text(util.getValue_t()));
        holder.tv_2.setText(text(util.getValue_a()));
        holder.tv_3.setText(text(util.getValue_c()));
        return convertView;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public static class ViewHolder {
        TextView tv_name;
        TextView tv_1;
        TextView tv_2;
        TextView tv_3;
    }
}
