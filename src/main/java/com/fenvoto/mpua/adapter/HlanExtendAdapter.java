package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.mpua.entity.HlanEntity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Car cells of the HLAN extension screen: car name and marker (SDS1D, Fire1, ...). The cells of
 * marked cars blink through notifyBg: tag 1 highlighted (yellow), tag 0 normal (white).
 */
public class HlanExtendAdapter extends BaseAdapter {

	private final List<HlanEntity> list;
	private final LayoutInflater inflater;

	public HlanExtendAdapter(Context context, List<HlanEntity> list) {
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
			convertView = inflater.inflate(R.layout.item_hlan_extend, null);
			holder = new ViewHolder();
			holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HlanEntity entity = list.get(position);
		holder.tv_name.setText(entity.getName());
		holder.tv_info.setText(entity.getInfo());
		setBg(holder, entity.getTag());
		return convertView;
	}

	/**
	 * 局部刷新背景
	 *
	 * @param gridView
	 * @param position 0-based cell
	 * @param tag      1 highlighted, 0 normal
	 */
	public void notifyBg(AbsListView gridView, int position, int tag) {
		if (position < 0 || position >= list.size()) {
			return;
		}
		// Stored in the entity too, so a rebind keeps the current blink state.
		list.get(position).setTag(tag);
		int index = position - gridView.getFirstVisiblePosition();
		if (index < 0) {
			return;
		}
		View view = gridView.getChildAt(index);
		if (view == null || !(view.getTag() instanceof ViewHolder)) {
			return;
		}
		setBg((ViewHolder) view.getTag(), tag);
	}

	private static void setBg(ViewHolder holder, int tag) {
		holder.ll_item.setBackgroundResource(tag == 1 ? R.color.yellow : R.color.white);
	}

	public static class ViewHolder {
		LinearLayout ll_item;
		TextView tv_name;
		TextView tv_info;
	}

}
