/*
 * Extends SimpleAdapter, which fills each row from its map. On top of that it gives rows
 * alternating background colours and three buttons that call FormMugn with the row position. The
 * activity passed in must be a FormMugn, because every callback and getDJStatus cast it to that
 * type. The DJ button shows only for rows whose iopcd text is K1 and whose DJ status is not 1.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import zaltafen.yt.R;

public class YTMugnAdapter extends SimpleAdapter {
	private int[] colors = new int[] { 0x30FF0000, 0x300000FF };//演示效果自行换颜色=0=
	Activity mContext;
	public YTMugnAdapter(Activity context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// With two colours, odd positions get colors[0] and even ones colors[1]: position 3 gives
		// 3 % 2 = 1, and position 0 gives 0.
		if (position % colors.length == 1) {
			view.setBackgroundColor(colors[0]);
		} else {
			view.setBackgroundColor(colors[1]);
		}

		//单击事件
		final Button bt = (Button) view.findViewById(R.id.button_dj);

		//单击事件
		bt.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FormMugn)mContext).StartDJ(position);
			}
		});
		//单击事件
		final Button bt1 = (Button) view.findViewById(R.id.dtread);

		//单击事件
		bt1.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FormMugn)mContext).StartDTRead(position);
			}
		});

		//单击事件
		final Button bt2 = (Button) view.findViewById(R.id.checkitem);

		//单击事件
		bt2.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FormMugn)mContext).StartReport(position);
			}
		});

		final TextView tv = (TextView) view.findViewById(R.id.iopcd);

		final TextView tv1 = (TextView) view.findViewById(R.id.mfg_mugn);

		final int djfinish = ((FormMugn)mContext).getDJStatus(position);

		    // tv holds whatever super.getView left in iopcd. The check is made on every bind
		    // because a recycled view may carry the previous row's visibility, and INVISIBLE keeps
		    // the button's space.
		    if(tv.getText().toString().equals("K1") && djfinish != 1){
			bt.setVisibility(View.VISIBLE);
		}
		else{
			bt.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
