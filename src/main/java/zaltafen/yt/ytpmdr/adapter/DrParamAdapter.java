/*
 * Shows a list of DrValueEntity rows in a ListView, rendering each row's name, set value, current
 * value and unit as HTML in a recycled row layout and shading rows whose tag is "0". notifySystem
 * and notifyCurrent change only the on-screen text of one visible row through its ViewHolder; they
 * do not touch the backing entity or call notifyDataSetChanged, so a later getView for that
 * position redraws it from the entity. Clicks received by the adapter are passed on to a Callback.
 */
package zaltafen.yt.ytpmdr.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.entity.DrValueEntity;

public class DrParamAdapter extends BaseAdapter implements
		View.OnClickListener {
	private final LayoutInflater inflater;
	private final List list;


	public DrParamAdapter(Context context, List list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
			// With a null parent, the layout params of the row root are not applied from the
			// ListView.
			convertView = inflater.inflate(R.layout.list_dr_param, null);
			holder = new ViewHolder();
			holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
			// The background is saved when the row is created so that a recycled row that was
			// grayed for an earlier position can be given its own default background again.
			holder.defaultBackground = holder.ll_item.getBackground();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_system = (TextView) convertView.findViewById(R.id.tv_system);
			holder.tv_current = (TextView) convertView.findViewById(R.id.tv_current);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			// The holder is stored on the row view so that recycling and the notify methods can
			// reach its TextViews without calling findViewById again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		DrValueEntity entity = (DrValueEntity) list.get(position);
		holder.tv_name.setText(Html.fromHtml(entity.getName()));
		holder.tv_system.setText(Html.fromHtml(entity.getSystem()));
		holder.tv_current.setText(Html.fromHtml(entity.getCurrent()));
		holder.tv_unit.setText(Html.fromHtml(entity.getUnit()));
		// Only a tag exactly equal to "0" turns the row gray; a null or any other tag restores the
		// saved background, and that else branch is needed because recycled views keep their last
		// background.
		if (entity.getTag() != null && "0".equals(entity.getTag())) {
			holder.ll_item.setBackgroundResource(R.color.gray_item);
		} else {
			holder.ll_item.setBackgroundDrawable(holder.defaultBackground);
		}
		return convertView;
	}

	/**
	 * 通知各项设置值更新的时候更新各项设置值
	 * @param itemView listView
	 * @param itemNum item的编号
	 * @param systemData 设置值
	 */
	public void notifySystem(ListView itemView, int itemNum, String systemData) {
		int firstItem = itemView.getFirstVisiblePosition();
		
		// itemNum is an adapter position, and the child index is that position minus the first
		// visible one. For example, with first visible 5 and itemNum 7, child 2 is used. Rows
		// above the screen return here, and rows below the last visible child make getChildAt
		// return null.
		if (itemNum - firstItem < 0) {
			return;
		}
		View v = itemView.getChildAt(itemNum - firstItem);
		if (v == null) {
			return;
		} else {
			ViewHolder holder = (ViewHolder) v.getTag();
			// This sets plain text, unlike getView, which passes the value through Html.fromHtml.
			holder.tv_system.setText(systemData);
		}
	}

	/**
	 * 通知各项当前值更新的时候更新各项当前值
	 * @param itemView listView
	 * @param itemNum item的编号
	 * @param currentData 当前值
	 */
	public void notifyCurrent(ListView itemView, int itemNum,String currentData) {
		int firstItem = itemView.getFirstVisiblePosition();
		
		if (itemNum - firstItem < 0) {
			return;
		}
		View v = itemView.getChildAt(itemNum - firstItem);
		if (v == null) {
			return;
		} else {
			ViewHolder holder = (ViewHolder) v.getTag();
			// Like notifySystem, this changes only the visible view, so the change is lost when
			// the row is rebound.
			holder.tv_current.setText(currentData);
		}
	}

	private Callback mCallback;
	
	@Override
	public void onClick(View v) {
		mCallback.click(v);		
	}
	
	public interface Callback {
		public void click(View v);
	}
	
	public static class ViewHolder {
		LinearLayout ll_item;
		Drawable defaultBackground;
		TextView tv_name;
		TextView tv_system;
		TextView tv_current;
		TextView tv_unit;
	}
}
