package zaltafen.yt.ytpmdr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.entity.DrLightEntity;

/**
 * Warning lamps of the old-format history (register 2121, StatusModel.getWarn): a lamp and the
 * warning text. IvResource 1 (warning active) shows warnon, anything else warnoff. Every list item
 * must be a DrLightEntity.
 */
public class DrWarnAdapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;

	public DrWarnAdapter(Context context, List list) {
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
			convertView = inflater.inflate(R.layout.list_dr_warn, null);
			holder = new ViewHolder();
			holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrLightEntity entity = (DrLightEntity) list.get(position);
		holder.tv_name.setText(entity.getName());
		if (entity.getIvResource() == 1) {
			holder.iv_1.setImageResource(R.drawable.warnon);
		} else {
			holder.iv_1.setImageResource(R.drawable.warnoff);
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView iv_1;
		TextView tv_name;
	}
}
