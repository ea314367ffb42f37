package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytyesann.adapter.StateEntity;

/**
 * Per-floor HLAN cells (HlanStateActivity): floor name and its state ("有"/"无"). Floors whose
 * bit is set (OK) are shown in green, the others in grey.
 */
public class HlanAdapter extends BaseAdapter {

	private final List<StateEntity> list;
	private final Context context;
	private final LayoutInflater inflater;

	public HlanAdapter(Context context, List<StateEntity> list) {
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
			convertView = inflater.inflate(R.layout.list_item_hlan, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StateEntity entity = list.get(position);
		holder.tv_name.setText(entity.getName());
		holder.tv_info.setText(entity.getInfo());
		holder.tv_info.setTextColor(context.getResources().getColor(entity.isOK() ? R.color.green : R.color.gray));
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_info;
	}

}
