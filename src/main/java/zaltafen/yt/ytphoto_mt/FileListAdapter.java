/*
 * List adapter that shows files in rows with a name, a time and a progress bar. The rows are
 * filled from three parallel arrays indexed by row position. getView reuses rows and fills them
 * from fileItems, mRates and create_times. Names without ".jpg" are decoded with the shared DES
 * key. itemClick, for item clicks, decodes the tapped file and shows it in a dialog.
 */
package zaltafen.yt.ytphoto_mt;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.zaltafen.MySettings;

public class FileListAdapter extends ArrayAdapter<File> {

	Context mContext;

	private File[] fileItems;

	/**
	 * mRates and create_times must be at least as long as fileItems, since getView indexes all
	 * three with the same position.
	 */
	private String[] mRates;
	private String[] create_times;

	public FileListAdapter(Context context, int textViewResourceId,
			File[] objects, String[] rates, String[] create_time) {
		super(context, textViewResourceId, objects);
		mContext = context;
		fileItems = objects;
		mRates = rates;
		create_times = create_time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// A new row is inflated only when the list offers none to reuse; a reused row has its
		// views overwritten below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.ofl_import_row_file, null);

		}

		File file = fileItems[position];
		String rate = mRates[position];
		String ctime = create_times[position];

		// With a null file, no view in the row is updated.
		if (file != null) {

			TextView top = (TextView) v.findViewById(R.id.file_name);
			TextView time = (TextView) v.findViewById(R.id.file_time);
			ProgressBar process = (ProgressBar) v
					.findViewById(R.id.import_filerate);

			if (top != null) {
				// Names without ".jpg" are DES-encoded on disk, matching the encoding
				// WatermarkCompressListener uses when saving, so they are decoded for display.
				if (file.getName().indexOf(".jpg") == -1) {
				top.setText(MyStrDes.decoderByDES(file.getName(),
						MySettings.DESKey));
				}
				else{
					top.setText(file.getName());
				}
			}

			// Rate "0" hides the bar but keeps its space (INVISIBLE). Any other value must parse
			// as an int, e.g. "45" sets progress to 45.
			if(!rate.equals("0")){
				process.setVisibility(View.VISIBLE);
				process.setProgress(Integer.parseInt(rate));
            }else {
                process.setVisibility(View.INVISIBLE);
            }

			if (time != null) {
				time.setText(ctime);
			}
		}

		return v;
	}

	public AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			// position indexes fileItems directly, so it must match the adapter's order.
			File file = fileItems[position];

			try {
				// decodeStream returns null for data it cannot decode, and setImageBitmap(null)
				// then leaves the ImageView empty.
				Bitmap bitmap = BitmapFactory.decodeStream(
						new FileInputStream(file), null, null);

				final View DialogView = LayoutInflater.from(mContext).inflate(
						R.layout.ofl_formimport_view, null);

				ImageView im = (ImageView) DialogView
						.findViewById(R.id.import_view);

				im.setImageBitmap(bitmap);

				AlertDialog al = new AlertDialog.Builder(mContext).setView(
						DialogView).create();
				al.show();

			} catch (FileNotFoundException e) {
				// Only a missing file is caught: it is printed and no dialog appears.
				e.printStackTrace();
			}

		}

	};
}
