/*
 * Shows a list of Light0Entity items as rows of a name and a lamp image, choosing the image from
 * each item's resource code. Rows are recycled through a static ViewHolder kept in the row tag.
 * notifyLight changes the lamp of one visible row in any AbsListView without rebinding, using the
 * same code mapping as getView.
 */
package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.mpua.entity.Light0Entity;

import java.util.List;

import zaltafen.yt.R;

/**
 * 灯灭灯亮状态用ImageView
 */
public class Light0Adapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;

	public Light0Adapter(Context context, List list) {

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
		// The list_item_0_light layout is inflated only when no recycled row is offered, and its
		// two views are cached in the holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_0_light, null);
			holder = new ViewHolder();
			holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
			holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// bind data
		Light0Entity entity = (Light0Entity) list.get(position);
        holder.tv_1.setText(entity.getName());
        // Code -1 hides the image but keeps its space, 0 shows circle_01 and 1 shows circle_02.
        // Any other value changes nothing, so the image keeps whatever state the view already had.
        switch (entity.getIvResource()) {
            case -1:
                holder.iv_1.setVisibility(View.INVISIBLE);
                break;
            case 0:
                holder.iv_1.setVisibility(View.VISIBLE);
                holder.iv_1.setImageResource(R.drawable.circle_01);
                break;
            case 1:
                holder.iv_1.setVisibility(View.VISIBLE);
                holder.iv_1.setImageResource(R.drawable.circle_02);
                break;
            default:
                break;
        }
		return convertView;

	}

	/**
	 * 局部刷新灯状态
	 *
	 * @param listView
	 * @param position
	 * @param light
	 */
	public void notifyLight(AbsListView listView, int position, int light) {
		// 1.得到第一个可见的item条目的位置
		int firstVisiblePosition = listView.getFirstVisiblePosition();

		// 2.得到想要更新的item的view对象
		// 需要更新图片的控件
		int index = position - firstVisiblePosition;
		// The position is mapped to a visible child: position 15 with first visible 12 gives child
		// 3. A negative index means the row is above the visible area.
		if (index < 0) {
			return;
		}
		// 获取到了当前需要更新的View
		View view = listView.getChildAt(index);
		// A position past the last visible row has no child, so the call returns without effect.
		if (view == null) {
			return;
		}
		// 3.更新viiew
        switch (light) {
            // The light codes mirror getView. The row's tag must be this adapter's ViewHolder, so
            // the list must be backed by this adapter. Only the view changes; the entity keeps its
            // old code, so a rebind restores it.
            case -1:
                ((ViewHolder) view.getTag()).iv_1.setVisibility(View.INVISIBLE);
                break;
            case 0:
                ((ViewHolder) view.getTag()).iv_1.setVisibility(View.VISIBLE);
                ((ViewHolder) view.getTag()).iv_1
                        .setImageResource(R.drawable.circle_01);
                break;
            case 1:
                ((ViewHolder) view.getTag()).iv_1.setVisibility(View.VISIBLE);
                ((ViewHolder) view.getTag()).iv_1
                        .setImageResource(R.drawable.circle_02);
                break;
            default:
                break;
        }
	}

	/**
	 * Static so notifyLight can cast a row's tag to it directly.
	 */
	public static class ViewHolder {
		 TextView tv_1;
		 ImageView iv_1;
	}

}
