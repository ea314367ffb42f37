package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.mpua.entity.Info11Entity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Inverter fault-detail grid (FaultInvActivity): same row as InvInfo11Adapter, but the name takes
 * 3 parts of the width and the content 2.
 */
public class InvInfo32Adapter extends BaseAdapter {

	private final List<Info11Entity> list;
	private final LayoutInflater inflater;

	public InvInfo32Adapter(Context context, List<Info11Entity> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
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
			convertView = inflater.inflate(R.layout.list_item_inv_info1, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			setWeight(holder.tv_name, 3);
			setWeight(holder.tv_content, 2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Info11Entity entity = list.get(position);
		// Names may carry markup such as I<font><small>N_INV</small></font>.
		holder.tv_name.setText(Html.fromHtml(entity.getName() == null ? "" : entity.getName()));
		holder.tv_content.setText(entity.getContent());
		return convertView;
	}

	/**
	 * Only weights of a LinearLayout row are changed; other parents keep the layout as it is.
	 */
	private static void setWeight(View view, float weight) {
		if (view != null && view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			lp.weight = weight;
			view.setLayoutParams(lp);
		}
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_content;
	}

}
