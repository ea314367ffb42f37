package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.mpua.entity.Light0Entity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Inverter status lamps (FaultInvActivity, register 0C11): 1 shows the green lamp, 0 the grey one,
 * -1 hides the lamp, the same drawables as the lamp lists on the other Y15 screens.
 */
public class InvLightAdapter extends BaseAdapter {

	private final List<Light0Entity> list;
	private final LayoutInflater inflater;

	public InvLightAdapter(Context context, List<Light0Entity> list) {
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
			convertView = inflater.inflate(R.layout.list_item_light, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Light0Entity entity = list.get(position);
		holder.tv.setText(entity.getName());
		switch (entity.getIvResource()) {
			case -1:
				holder.iv.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.iv.setVisibility(View.VISIBLE);
				holder.iv.setImageResource(R.drawable.green);
				break;
			default:
				holder.iv.setVisibility(View.VISIBLE);
				holder.iv.setImageResource(R.drawable.grey);
				break;
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView tv;
		ImageView iv;
	}

}
