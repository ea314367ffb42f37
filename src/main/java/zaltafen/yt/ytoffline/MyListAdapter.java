/*
 * Binds rows for a FormImportant screen through SimpleAdapter, then styles them. Rows alternate
 * between two background colours, and the first row is drawn yellow as a header without a spinner.
 * A photo button is shown or hidden based on the import_p text. Tapping it checks camera
 * permission, asking for it with request code 11003 or else calling startTakePhoto, and each
 * spinner choice goes to updateResult with the row position, so the context must be a
 * FormImportant.
 */
package zaltafen.yt.ytoffline;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import zaltafen.yt.R;

public class MyListAdapter extends SimpleAdapter {
	Activity mContext;
	/**
	 * Only the length of this array is used, giving the row colours a period of two.
	 */
	private int[] colors = new int[] { 0x30FF0000, 0x300000FF };

	public MyListAdapter(Activity context, List data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Odd positions are near white and even ones light blue; for example, position 3 gives
		// colorPos 1 and white.
		int colorPos = position % colors.length;
		if (colorPos == 1) {
			view.setBackgroundColor(Color.argb(250, 255, 255, 255));
		} else {
			view.setBackgroundColor(Color.argb(250, 224, 243, 250));
		}
		Button bt = (Button) view.findViewById(R.id.import_photo);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// permission verification
				if (ContextCompat.checkSelfPermission(mContext,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// has no permission
					ActivityCompat.requestPermissions(mContext,
							new String[] { Manifest.permission.CAMERA},
							11003);
				} else {
					((FormImportant) mContext).startTakePhoto(position);
				}
			}
		});
		TextView tv = (TextView) view.findViewById(R.id.import_p);
		// The button's first background is kept in its tag. Recycled rows get it back here before
		// pic_done may be applied, so an earlier "Y" row does not leak its image.
		if (bt.getTag() == null)
			bt.setTag(bt.getBackground());
		else
			bt.setBackgroundDrawable((Drawable) bt.getTag());
		// Text other than empty, the "MyListAdapter.0" message or "Y" leaves the button's
		// visibility as it was on the recycled view.
		if (tv.getText().toString().length() == 0)
			bt.setVisibility(View.INVISIBLE);
		if (tv.getText().toString().equals(Messages.getString("MyListAdapter.0"))|| tv.getText().toString().equals("Y")) {
			bt.setVisibility(View.VISIBLE);
			if (tv.getText().toString().equals("Y"))
				bt.setBackgroundResource(R.drawable.pic_done);
		}

		Spinner sp = (Spinner) view.findViewById(R.id.import_sp);
		// Passes the row and the chosen text to the activity. Android also calls this once when
		// the spinner is first laid out.
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView adapterview, View spinnerview,
					int itemindex, long viewid) {
				((FormImportant) mContext).updateResult(position, adapterview.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView parent) {

			}

		});
		// first row is the header row
		if (position == 0) {
			// Yellow overrides the alternating colour set above.
			view.setBackgroundColor(Color.YELLOW);
			sp.setVisibility(View.INVISIBLE);
		} else {
			sp.setVisibility(View.VISIBLE);
		}
		return view;
	}

}
