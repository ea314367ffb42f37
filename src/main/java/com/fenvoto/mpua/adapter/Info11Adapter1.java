package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.entity.Info11Entity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Rows of the address watch list (Y15TestActivity): the name column shows the tag ("0" same as
 * the baseline, "1" changed) and the content column the value read. Changed rows are shown in red.
 */
public class Info11Adapter1 extends BaseAdapter {

	private final List list;
	private final Context context;
	private final LayoutInflater inflater;

	public Info11Adapter1(Context context, List list) {
		this.context = context;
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
			convertView = inflater.inflate(R.layout.list_item_info11_1, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Info11Entity entity = (Info11Entity) list.get(position);
		holder.tv_name.setText(entity.getName());
		holder.tv_content.setText(entity.getContent());
		// Both colours are set every time, so a recycled row never keeps the previous row's red.
		int color = context.getResources().getColor(entity.getTag() == 1 ? R.color.red : R.color.black);
		holder.tv_name.setTextColor(color);
		holder.tv_content.setTextColor(color);
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_content;
	}

}
