/*
 * Feeds a ListView whose rows each show a MotUtil's type and chip plus a nested list of its mot
 * strings. getView builds the nested list on every bind and wires its item clicks to the Handler
 * given to the constructor, posting what=11 with the tapped text. getItem returns null and
 * getItemId 0 for every position, so callers can work only by position.
 */
package zaltafen.yt.fdt;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.widget.UserListView;

public class MotList1Adapter extends BaseAdapter {
	private Context context;
	private List<MotUtil> list;
	private Handler handler;

	public MotList1Adapter(Context context, List<MotUtil> list, Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 1 布局转化成View
		ViewHolder viewHodler;
		// The row layout is inflated and its views looked up only when no recycled view is passed;
		// otherwise the holder stored as the view's tag is reused.
		if (convertView == null) {
			viewHodler = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.mot_item, null);
			// 2 findViewById找到相应的控件
			viewHodler.tv_type = convertView.findViewById(R.id.tv_type);
			viewHodler.tv_chip = convertView.findViewById(R.id.tv_chip);
			viewHodler.lv_mot = convertView.findViewById(R.id.lv_mot);
			viewHodler.ll_count = convertView.findViewById(R.id.ll_count);
			// 3 viewHolder存储view
			convertView.setTag(viewHodler);
		} else {
			// 4 获取viewHolder对象
			viewHodler = (ViewHolder) convertView.getTag();
		}
		// 5 给view赋值
		viewHodler.tv_type.setText(list.get(position).getType());
		viewHodler.tv_chip.setText(list.get(position).getChip());
		List<String> lv = list.get(position).getMot();
		List<Map<String, String>> arrayLists1=new ArrayList<>();
		for (int j = 0; j < lv.size(); j++) {
			Map<String,String> item1 = new HashMap<>();
			item1.put("mot", lv.get(j).toString());
			arrayLists1.add(item1);
		}
		// A new SimpleAdapter mapping each mot string to tv_mot is built on every bind, so a
		// recycled row always shows the strings of its current position.
		SimpleAdapter adapter = new SimpleAdapter(context, arrayLists1,
				R.layout.list_item_mot,
				new String[] { "mot"},
				new int[] { R.id.tv_mot });
		viewHodler.lv_mot.setAdapter(adapter);
		viewHodler.lv_mot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				TextView tv_burn = view.findViewById(R.id.tv_mot);
				String mot = tv_burn.getText().toString().trim();
				// The check uses the outer row position, not the nested index i: taps in row 0's
				// nested list post nothing, while any other row posts what=11 with the tapped
				// text.
				if (position>0) {
					handler.sendMessage(handler.obtainMessage(11, mot));
				}
			}
		});

		// Both branches set a color so a recycled row never keeps its old one: even positions are
		// green, odd ones yellow.
		if (position % 2 == 0) {
			viewHodler.ll_count.setBackgroundColor(Color.GREEN);
		} else {
			viewHodler.ll_count.setBackgroundColor(Color.YELLOW);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tv_type,  tv_chip;
		LinearLayout ll_count;
		UserListView lv_mot;
	}

}
