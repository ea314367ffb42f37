/*
 * Binds a list of LevelEntity items to editable rows, each with a name, a text field for the value
 * and a high/low radio pair, and writes the user's edits back into the same list. Each row's
 * EditText and RadioGroup carry the adapter position as their tag. The listeners attached once at
 * inflation read that tag on each change, so a recycled row writes to the item it currently shows.
 * notifyPositionChange updates one visible row's text, and through the watcher this also stores
 * the value in the list.
 */
package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/***
 * 文本框基本数据的adapter
 */
public class LevelAdapter extends BaseAdapter {



    private final List list;

	private final Context context;

	public LevelAdapter(Context context, List list) {
		this.list = list;
		this.context = context;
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
		final ViewHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_level, null);
			holder = new ViewHolder();
			// tv
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// radio group
			holder.rg = (RadioGroup) convertView.findViewById(R.id.rg);
			holder.rb_high = (RadioButton) convertView
                    .findViewById(R.id.rb_high);
			holder.rb_low = (RadioButton) convertView.findViewById(R.id.rb_low);
			// The first tags are set at inflation, before the listeners exist, so the first change
			// they see already has a valid position.
			holder.rg.setTag(position);
			// The listener is built once per inflated row, so it cannot hold the position itself;
			// it looks the item up through the group's tag instead. It marks the item changed when
			// the low button is checked.
			holder.rg.setOnCheckedChangeListener(new MyRadioGroupListener(
					holder) {
				@Override
				public void afterChanged(boolean isChanged, ViewHolder holder) {
					int tag = (Integer) holder.rg.getTag();
					LevelEntity entity = (LevelEntity) list.get(tag);
					entity.setChanged(isChanged);
					list.set(tag, entity);
				}
			});
			holder.et_value = (EditText) convertView
                    .findViewById(R.id.et_value);
			holder.et_value.setTag(position);
			// Likewise, the watcher stores every text change as the value of the item whose
			// position is in the field's tag. That includes changes made by setText in code.
			holder.et_value.addTextChangedListener(new MyTextWatcher(holder) {
				@Override
				public void afterTextChanged(Editable s, ViewHolder holder) {
					int tag = (Integer) holder.et_value.getTag();
					LevelEntity entity = (LevelEntity) list.get(tag);
					entity.setValue(s.toString());
					list.set(tag, entity);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Retagging must come before the binding below. setText and setChecked fire the
			// watcher and the radio listener, which have to write into the item now at this
			// position, not the one the row showed before.
			holder.et_value.setTag(position);
			holder.rg.setTag(position);
		}
		try {
			LevelEntity entity = (LevelEntity) list.get(position);
			holder.tv_name.setText(entity.getName());
			LogModel.i("**LevelAdapter", holder.et_value.getText().toString());
			// An empty or null value clears the field, so text left over from a recycled row is
			// not shown.
			if (!TextUtils.isEmpty(entity.getValue())) {
                holder.et_value.setText(entity.getValue());
            } else {
                holder.et_value.setText("");
            }
			// A changed flag of true checks low and false checks high. The listener then writes
			// that same flag back, so the item keeps its state.
			if (entity.isChanged()) {
                holder.rb_low.setChecked(true);
            } else {
                holder.rb_high.setChecked(true);
            }

		} catch (Exception e) {
			LogModel.printEx("**LevelAdapter", e);
		}
		return convertView;
	}


	/**
	 * 局部刷新文本
	 *
	 * @param listView
	 * @param position
	 * @param value
	 */
	public void notifyPositionChange(ListView listView, int position,
                                     String value) {
		// 1.得到第一个可见的item条目的位置
		int firstVisiblePosition = listView.getFirstVisiblePosition();

		// 2.得到想要更新的item的view对象
		int index = position - firstVisiblePosition;
		// The position is mapped to a visible child: position 9 with first visible 6 gives child
		// 3. A negative result means the row is above the visible area and is skipped.
		if (index < 0) {
			return;
		}
		// 获取到了当前需要更新的View
		View view = listView.getChildAt(index);
		// Rows below the last visible one have no child, so nothing is updated.
		if (view == null) {
			return;
		}
		// 3.更新viiew
		ViewHolder holder = (ViewHolder) view.getTag();
		// setText fires this row's watcher, so the new value is also stored in the list item at
		// the row's tagged position.
		holder.et_value.setText(value);
	}

	private abstract class MyRadioGroupListener implements
            RadioGroup.OnCheckedChangeListener {
		private final ViewHolder mHolder;
		MyRadioGroupListener(ViewHolder holder) {
			this.mHolder = holder;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The check uses the group's current selection rather than checkedId. rb_low gives
			// true; anything else, including no selection, gives false.
			if (group.getCheckedRadioButtonId() == R.id.rb_low) {
				afterChanged(true, mHolder);
			} else {
				afterChanged(false, mHolder);
			}
		}

		public abstract void afterChanged(boolean isChanged, ViewHolder holder);
	}

	private abstract class MyTextWatcher implements TextWatcher {
		private final ViewHolder mHolder;

		MyTextWatcher(ViewHolder holder) {
			this.mHolder = holder;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

		}

		/**
		 * Only the after-change event is passed on, together with the holder captured at
		 * construction; the other two callbacks do nothing.
		 */
		@Override
		public void afterTextChanged(Editable s) {
				afterTextChanged(s, mHolder);
		}

		public abstract void afterTextChanged(Editable s, ViewHolder holder);
	}

	public class ViewHolder {
		 TextView tv_name;
		 EditText et_value;
		 RadioGroup rg;
		 RadioButton rb_low;
		 RadioButton rb_high;
	}

}
