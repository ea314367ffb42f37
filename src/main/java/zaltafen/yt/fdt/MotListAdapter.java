package zaltafen.yt.fdt;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Firmware list of a lift: one row per chip with type, chip name and version (tv_type, tv_chip,
 * tv_mot). Row 0 is the column header built by the caller. The list holds MotUtil
 * (MotCheckActivity) or Mot2Util (FdtCheckActivity) rows; the click listeners read the chip and
 * version back from tv_chip and tv_mot.
 */
public class MotListAdapter extends BaseAdapter {
	private final Context context;
	private final List<?> list;

	public MotListAdapter(Context context, List<?> list) {
		this.context = context;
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.mot_item1, parent, false);
			viewHolder.tv_type = convertView.findViewById(R.id.tv_type);
			viewHolder.tv_chip = convertView.findViewById(R.id.tv_chip);
			viewHolder.tv_mot = convertView.findViewById(R.id.tv_mot);
			viewHolder.ll_count = convertView.findViewById(R.id.ll_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Object item = list.get(position);
		String type = "", chip = "", mot = "";
		if (item instanceof MotUtil) {
			MotUtil m = (MotUtil) item;
			type = m.getType();
			chip = m.getChip();
			mot = TextUtils.join(",", m.getMot());
		} else if (item instanceof Mot2Util) {
			Mot2Util m = (Mot2Util) item;
			type = m.getType();
			chip = m.getChip();
			mot = m.getMot();
		}
		viewHolder.tv_type.setText(type);
		viewHolder.tv_chip.setText(chip);
		viewHolder.tv_mot.setText(mot);
		// header row grey, data rows alternate green and yellow
		if (viewHolder.ll_count != null) {
			if (position == 0) {
				viewHolder.ll_count.setBackgroundColor(Color.LTGRAY);
			} else if (position % 2 == 0) {
				viewHolder.ll_count.setBackgroundColor(Color.GREEN);
			} else {
				viewHolder.ll_count.setBackgroundColor(Color.YELLOW);
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_type, tv_chip, tv_mot;
		LinearLayout ll_count;
	}
}
