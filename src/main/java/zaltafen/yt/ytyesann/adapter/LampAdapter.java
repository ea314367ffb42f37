package zaltafen.yt.ytyesann.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * List of the MPU fault lamps of the live-state page (2103 bits 0-5): a lamp beside each text.
 * Every list item must be an IOEntity; a lamp that is on shows warnon, off shows warnoff.
 */
public class LampAdapter extends BaseAdapter {

    private final List<IOEntity> list;
    private final LayoutInflater inflater;

    public LampAdapter(Context context, List<IOEntity> list) {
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
            convertView = inflater.inflate(R.layout.list_item_lamp, null);
            holder = new ViewHolder();
            holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
            holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IOEntity entity = list.get(position);
        holder.tv_1.setText(entity.getName());
        holder.iv_1.setImageResource(entity.isLamp() ? R.drawable.warnon : R.drawable.warnoff);
        return convertView;
    }

    public static class ViewHolder {
        ImageView iv_1;
        TextView tv_1;
    }
}
