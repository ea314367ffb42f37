package zaltafen.yt.ytpmdr.adapter;

import android.content.Context;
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
 * Lamp grid of the door drive (DIP, LED, mode): a name under a lamp. Every list item must be a
 * DrLightEntity. IvResource 1 lights the lamp (circle_02), 0 shows it dark (circle_01) and -1
 * hides it but keeps its space, as in Light0Adapter. TvSize (sp) and IvSize (dp) of the entity are
 * applied when they are above 0.
 */
public class DrLightAdapter extends BaseAdapter {

	private final List list;
	private final LayoutInflater inflater;
	private final Context context;

	public DrLightAdapter(Context context, List list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_bit, null);
			holder = new ViewHolder();
			holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
			holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrLightEntity entity = (DrLightEntity) list.get(position);
		holder.tv_1.setText(entity.getName());
		if (entity.getTvSize() > 0) {
			holder.tv_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, entity.getTvSize());
		}
		if (entity.getIvSize() > 0) {
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, entity.getIvSize(),
					context.getResources().getDisplayMetrics());
			ViewGroup.LayoutParams lp = holder.iv_1.getLayoutParams();
			if (lp != null) {
				lp.width = px;
				lp.height = px;
				holder.iv_1.setLayoutParams(lp);
			}
		}
		setLamp(holder.iv_1, entity.getIvResource());
		return convertView;
	}

	/**
	 * -1 invisible, 0 circle_01 (dark), 1 circle_02 (lit); any other value leaves the image as it is.
	 */
	static void setLamp(ImageView iv, int light) {
		switch (light) {
			case -1:
				iv.setVisibility(View.INVISIBLE);
				break;
			case 0:
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.circle_01);
				break;
			case 1:
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.circle_02);
				break;
			default:
				break;
		}
	}

	public static class ViewHolder {
		TextView tv_1;
		ImageView iv_1;
	}
}
