package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.entity.Info11Entity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Name/content grid with equal widths (1:1). Single cells can be refreshed with notifyContent.
 */
public class Info11Adapter extends BaseAdapter {

	private final List<? extends Info11Entity> list;
	private final LayoutInflater inflater;
	private final int layout;

	public Info11Adapter(Context context, List<Info11Entity> list) {
		this(context, list, R.layout.list_item_info11);
	}

	/** The same grid with another row layout (Info23Adapter: widths 2:3). */
	protected Info11Adapter(Context context, List<? extends Info11Entity> list, int layout) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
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
			convertView = inflater.inflate(layout, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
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
	 * 局部刷新内容
	 *
	 * @param listView
	 * @param position
	 * @param value
	 */
	public void notifyContent(AbsListView listView, int position, String value) {
		// The entity keeps the value too, so a later rebind shows the same text.
		if (position >= 0 && position < list.size()) {
			list.get(position).setContent(value);
		}
		// 1.得到第一个可见的item条目的位置
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		// 2.得到想要更新的item的view对象
		int index = position - firstVisiblePosition;
		if (index < 0) {
			return;
		}
		View view = listView.getChildAt(index);
		// Cells not laid out (yet) are skipped; getView shows the stored value later.
		if (view == null || !(view.getTag() instanceof ViewHolder)) {
			return;
		}
		// 3.更新view
		((ViewHolder) view.getTag()).tv_content.setText(value);
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_content;
	}

}
