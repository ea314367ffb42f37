package zaltafen.yt.ytoffline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Row adapter of FormPMS (today's pm_schedule). SimpleAdapter fills the mapped fields first; this
 * class then colours the rows: alternating colours for rows that can open the photo screen
 * (status "1"), grey for the others, which FormPMS refuses on click.
 */
public class YTPMSAdapter extends SimpleAdapter {
	private int[] colors = new int[] { 0x30FF0000, 0x300000FF };//演示效果自行换颜色=0=
	private static final int COLOR_CLOSED = 0x30808080;
	private final List<? extends Map<String, ?>> mData;

	public YTPMSAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Object status = mData.get(position).get("status");
		if (!"1".equals(status)) {
			view.setBackgroundColor(COLOR_CLOSED);
		} else if (position % colors.length == 1) {
			view.setBackgroundColor(colors[0]);
		} else {
			view.setBackgroundColor(colors[1]);
		}
		return view;
	}
}
