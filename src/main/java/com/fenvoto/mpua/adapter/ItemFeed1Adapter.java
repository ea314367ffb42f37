package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvoto.mpua.entity.FeedInfoEntity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Grid adapter for feedback info, with a name and a value in each cell. The value can be updated
 * without rebinding the whole grid.
 */
public class ItemFeed1Adapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;

	public ItemFeed1Adapter(Context context, List list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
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
			convertView = inflater.inflate(R.layout.list_item_feed_1, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FeedInfoEntity entity = (FeedInfoEntity) list.get(position);
		// The name is parsed as HTML like ItemFeed2Adapter's cells.
		holder.tv_name.setText(Html.fromHtml(entity.getName() == null ? "" : entity.getName()));
		holder.tv_info.setText(entity.getInfo());
		return convertView;
	}

	/**
	 * 局部刷新value值
	 *
	 * @param listView
	 * @param position
	 * @param value
	 */
	public void notifyContent(GridView listView, int position, String value) {
		// 1.得到第一个可见的item条目的位置
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		// 2.得到想要更新的item的view对象
		int index = position - firstVisiblePosition;
		if (index < 0) {
			return;
		}
		View view = listView.getChildAt(index);
		if (view == null || !(view.getTag() instanceof ViewHolder)) {
			return;
		}
		// Only the view changes (the entity is immutable), as in ItemFeed2Adapter.notifySystem.
		((ViewHolder) view.getTag()).tv_info.setText(value);
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_info;
	}

}
