package zaltafen.yt.ytpmdr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.entity.DrHistoryEntity;

/**
 * New-format fault history of the XDR board, one row per record in reading order: number, code
 * kind and code, time, position, direction, mode and door state as decoded by
 * DrRecordActivity.parseInfo. Every list item must be a DrHistoryEntity; the same list backs the
 * row click, so a position is also the index into the caller's list.
 */
public class DrHistoryAdapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;

	public DrHistoryAdapter(Context context, List list) {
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
			convertView = inflater.inflate(R.layout.item_fault_history_dr, null);
			holder = new ViewHolder();
			holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
			holder.tv_way = (TextView) convertView.findViewById(R.id.tv_way);
			holder.tv_mode = (TextView) convertView.findViewById(R.id.tv_mode);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrHistoryEntity entity = (DrHistoryEntity) list.get(position);
		holder.tv_1.setText(String.valueOf(position + 1));
		holder.tv_name.setText(text(entity.getCode_name()));
		holder.tv_code.setText(text(entity.getCode()));
		holder.tv_time.setText(text(entity.getTime()));
		holder.tv_position.setText(text(entity.getPosition()));
		holder.tv_way.setText(text(entity.getDirection()));
		holder.tv_mode.setText(text(entity.getMode()));
		holder.tv_state.setText(text(entity.getState()));
		return convertView;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public static class ViewHolder {
		TextView tv_1;
		TextView tv_name;
		TextView tv_code;
		TextView tv_time;
		TextView tv_position;
		TextView tv_way;
		TextView tv_mode;
		TextView tv_state;
	}
}
