package zaltafen.yt.ytpmdr.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.entity.DrLightEntity;

/**
 * IO lamp grid (MPU signals, LED of a history record). Same cell as DrLightAdapter, but the sizes
 * come from the bundle for the whole grid: "iv" is the lamp size in dp and "tv" the text size in
 * sp; a missing or 0 value keeps the layout's size. Every list item must be a DrLightEntity.
 */
public class DrIoAdapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;
	private final int ivSize;
	private final int tvSize;
	private final Context context;

	public DrIoAdapter(Context context, List list, Bundle bundle) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.ivSize = bundle == null ? 0 : bundle.getInt("iv", 0);
		this.tvSize = bundle == null ? 0 : bundle.getInt("tv", 0);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
		DrLightAdapter.ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_bit, null);
			holder = new DrLightAdapter.ViewHolder();
			holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
			holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
			if (tvSize > 0) {
				holder.tv_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, tvSize);
			}
			if (ivSize > 0) {
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ivSize,
						context.getResources().getDisplayMetrics());
				ViewGroup.LayoutParams lp = holder.iv_1.getLayoutParams();
				if (lp != null) {
					lp.width = px;
					lp.height = px;
					holder.iv_1.setLayoutParams(lp);
				}
			}
			convertView.setTag(holder);
		} else {
			holder = (DrLightAdapter.ViewHolder) convertView.getTag();
		}
		DrLightEntity entity = (DrLightEntity) list.get(position);
		holder.tv_1.setText(entity.getName());
		DrLightAdapter.setLamp(holder.iv_1, entity.getIvResource());
		return convertView;
	}
}
