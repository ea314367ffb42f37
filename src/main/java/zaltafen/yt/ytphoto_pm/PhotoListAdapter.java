package zaltafen.yt.ytphoto_pm;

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
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.zaltafen.MySettings;

public class PhotoListAdapter extends ArrayAdapter<File> {

	public AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			File file = (File) fileItems.get(position);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				Bitmap img = BitmapFactory.decodeStream(fis, null, null);

				View StartAppDlg = LayoutInflater.from(mContext).inflate(
						R.layout.ofl_formimport_view, null);
				ImageView im = (ImageView) StartAppDlg
						.findViewById(R.id.import_view);
				im.setImageBitmap(img);
				AlertDialog al = new AlertDialog.Builder(mContext).setView(StartAppDlg).create();
				al.show();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	private List fileItems;
	private FormPhoto mContext;

	public PhotoListAdapter(FormPhoto context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		this.fileItems = objects;
	}

	public void setList(List list) {
		this.fileItems = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.ofl_photo_rowfile, null);
		}
		File file = (File) fileItems.get(position);
		if (file != null) {
			TextView filename = (TextView) v.findViewById(R.id.file_name);
			TextView filepath = (TextView) v.findViewById(R.id.file_path);
			TextView filemac = (TextView) v.findViewById(R.id.file_time);
			ImageView fileicon = (ImageView)v.findViewById(R.id.fileicon);
			String strfile;
			// names without ".jpg" are stored DES-encrypted
			if (file.getName().indexOf(".jpg")==-1){
				strfile = MyStrDes.decoderByDES(file.getName(), MySettings.DESKey);
			}else {
				strfile = file.getName();
			}
			if (filename != null) {
				filename.setText(strfile);
			}
			if (filepath != null) {
				filepath.setText(file.getPath());
			}
			if (filemac != null) {
				String date = "yyyy-MM-dd hh:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(date);
				filemac.setText(sdf.format(new Date(file.lastModified())));
			}
			if (fileicon != null){
				fileicon.setImageResource(R.drawable.pic);
			}
		}
		return v;
	}

}
