package zaltafen.yt.ytpmdr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;

/**
 * Name/value rows with a wider name column (name 2 : value 3), e.g. the link and stage rows of a history record.
 * Every list item must be a DrInfoEntity, because getView casts each one.
 */
public class DrInfo23Adapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;

	public DrInfo23Adapter(Context context, List list) {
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
			convertView = inflater.inflate(R.layout.list_item_info23, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrInfoEntity entity = (DrInfoEntity) list.get(position);
		// A null field shows as an empty cell rather than "null".
		holder.tv_name.setText(entity.getName() == null ? "" : entity.getName());
		holder.tv_info.setText(entity.getInfo() == null ? "" : entity.getInfo());
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_info;
	}
}
