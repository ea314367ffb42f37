/*
 * Shows feed values from a list of FeedValueEntity items, each row holding a name, a system value,
 * a current value and a unit, all parsed as HTML. Rows are recycled through a static ViewHolder
 * stored as the row tag. Two methods change the system or current text of a single on-screen row
 * in a GridView without rebinding the whole list. They do this by mapping the adapter position to
 * a visible child and updating that child's cached holder.
 */
package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvoto.mpua.entity.FeedValueEntity;

import java.util.List;

import zaltafen.yt.R;

public class ItemFeed2Adapter extends BaseAdapter implements View.OnClickListener{



	private final List list;
	private final LayoutInflater inflater;

	public ItemFeed2Adapter(Context context, List list) {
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
		// A new row is inflated only when nothing can be recycled, and its four text views are
		// cached in the holder at that moment.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_feed_2, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_system = (TextView) convertView
                    .findViewById(R.id.tv_system);
			holder.tv_current = (TextView) convertView
                    .findViewById(R.id.tv_current);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		FeedValueEntity feedValueEntity = (FeedValueEntity) list.get(position);

		// Each field goes through Html.fromHtml, so markup in the entity strings is rendered
		// rather than shown as literal tags.
		holder.tv_name.setText(Html.fromHtml(feedValueEntity.getName()));
        holder.tv_system.setText(Html.fromHtml(feedValueEntity.getSystem()));
        holder.tv_current.setText(Html.fromHtml(feedValueEntity.getCurrent()));
        holder.tv_unit.setText(Html.fromHtml(feedValueEntity.getUnit()));
		return convertView;
	}

    /**
     * 局部刷新setting值
     *
     * @param listView
     * @param position
     * @param value
     */
    public void notifySystem(GridView listView, int position, String value) {
        // 1.得到第一个可见的item条目的位置
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // 2.得到想要更新的item的view对象
        int index = position - firstVisiblePosition;
        // The position becomes an index among the grid's visible children: with position 12 and
        // first visible 10, the child is 2. A negative index means the row is scrolled above the
        // visible area, so there is nothing on screen to update.
        if (index < 0) {
            return;
        }
        // 获取到了当前需要更新的View
        View view = listView.getChildAt(index);
        // Positions past the last visible row have no child and the update is dropped.
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // Only the on-screen text changes, and as plain text, not HTML. The entity in the list
        // keeps its old system value, so a later getView shows that value again.
        holder.tv_system.setText(value);
    }

    /**
     * 局部刷新current值
     *
     * @param listView
     * @param position
     * @param value
     */
    public void notifyCurrent(GridView listView, int position, String value) {
        // 1.得到第一个可见的item条目的位置
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // 2.得到想要更新的item的view对象
        int index = position - firstVisiblePosition;
        // Same visible-child mapping as notifySystem: position 7 with first visible 5 updates
        // child 2, and a row above the visible area is skipped.
        if (index < 0) {
            return;
        }
        // 获取到了当前需要更新的View
        View view = listView.getChildAt(index);
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // Writes the current field as plain text; the list item is untouched, so a rebind restores
        // the entity's own current value.
        holder.tv_current.setText(value);
    }

	/**
	 * Being static, the holder can be read back from a row's tag by the two notify methods without
	 * an adapter instance.
	 */
	public static class ViewHolder {
		 TextView tv_name;
		 TextView tv_system;
		 TextView tv_current;
		 TextView tv_unit;
	}




    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }

    public interface Callback {
        void click(View v);
    }

    private Callback mCallback;
}
