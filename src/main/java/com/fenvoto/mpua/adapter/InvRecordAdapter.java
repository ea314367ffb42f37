package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.entity.InvRecordEntity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Inverter fault log rows (FaultInvActivity): id, code, fault text and how to deal with it.
 * Rows with code "00" have no text and no way.
 */
public class InvRecordAdapter extends BaseAdapter {

	private final List<InvRecordEntity> list;
	private final LayoutInflater inflater;

	public InvRecordAdapter(Context context, List<InvRecordEntity> list) {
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
			convertView = inflater.inflate(R.layout.list_item_inv_record, null);
			holder = new ViewHolder();
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_way = (TextView) convertView.findViewById(R.id.tv_way);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		InvRecordEntity entity = list.get(position);
		holder.tv_id.setText(entity.getId());
		holder.tv_code.setText(entity.getCode());
		// Empty strings instead of null so recycled rows are cleared.
		holder.tv_content.setText(entity.getContent() == null ? "" : entity.getContent());
		holder.tv_way.setText(entity.getWay() == null ? "" : entity.getWay());
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_id;
		TextView tv_code;
		TextView tv_content;
		TextView tv_way;
	}

}
