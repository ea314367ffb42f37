/*
 * Lists the photo files in the configured photo directory and uploads them on a background thread
 * while showing per-file progress. The upload button starts an UploadFileRunnable with the current
 * file array and this activity's handler. The runnable reports back through the handler: 90 shows
 * a toast, 100 updates one row's rate, 101 marks completion and 102 marks failure. The isUpload
 * flag blocks a second start and makes the back key ask for confirmation while an upload runs.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytlibs.MyNetwork;
import zaltafen.yt.ytphoto_mt.FileListAdapter;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;
import zaltafen.yt.ytphoto_mt.UploadFileRunnable;

/**
 * 重点关注点图片上传
 * 
 */
public class FormImportantUpload extends Activity {
	Button import_upload;
	ArrayList itemArray = new ArrayList();
	File[] files = null;
	String[] rates = null;
	String[] create_time = null;
	ListView listitems;
	boolean isUpload = false;
	int total_size = 0;
	/**
	 * Bound to the main looper so messages sent from the upload thread can safely update views.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 90:
					ToastUtils.showLong(FormImportantUpload.this, msg);
					break;
				case 100:
					// obj is "index,rate"
					String[] message = ((String) msg.obj).split(",");
					// For example, obj "3,45" sets rates[3] to "45", rebuilds the list and scrolls
					// to row 3; the index refers to the files array handed to the runnable.
					rates[Integer.parseInt(message[0])] = message[1];
					updateListView();
					listitems.setSelection(Integer.parseInt(message[0]));
					break;
				case 101:
					// Clearing the flag and rescanning the directory lets the list show whatever
					// files remain after the upload.
					isUpload = false;
					import_upload.setVisibility(Button.INVISIBLE);
					ToastUtils.showShort(FormImportantUpload.this, Messages.getString("FormImportantUpload.12"));//$NON-NLS-1$
					updateList();
					break;
				case 102: {
					// Only the flag is cleared here, so the button stays visible and the user can
					// tap it again to retry.
					isUpload = false;
					String temp = LogModel.getMsg(msg);
					LogCollect.collect(FormImportantUpload.this, "2000", "fileUpload", "upload," + temp);
					DialogUtils.showDialog(FormImportantUpload.this, "文件上传失败，请重试\n" + temp);
					break;
				}
				}
			} catch (Exception e) {
				LogModel.printEx("YT**FormImportantUpload", e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ofl_formimport_upload);
		listitems = (ListView) findViewById(R.id.listphoto);
		import_upload = (Button) findViewById(R.id.import_upload);
		import_upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is read and set on the main thread, so taps during an upload are
				// ignored; without a network the tap does nothing.
				if (!isUpload && new MyNetwork(FormImportantUpload.this).isNetworkAvailable()) {
					isUpload = true;
					new Thread(new UploadFileRunnable(files, handler)).start();
				}
			}
		});
		updateList();
	}

	private void updateList() {
		total_size = 0;
		File mDirs = getFilesDir();
		if (!mDirs.exists()) {
			mDirs.mkdirs();
		}
		files = mDirs.listFiles();
		mDirs = new File(MyPhotoConfig.filepath);
		if (!mDirs.exists()) {
			mDirs.mkdirs();
		}
		files = mDirs.listFiles();
		// listFiles returns null for an unreadable directory, which is treated like an empty one.
		if (files == null || files.length == 0) {
			import_upload.setVisibility(Button.INVISIBLE);
			listitems.setVisibility(ListView.GONE);
		} else {
			listitems.setVisibility(ListView.VISIBLE);
			rates = new String[files.length];
			create_time = new String[files.length];
			Calendar cd = Calendar.getInstance();
			SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < files.length; i++) {
				total_size += files[i].length();
				// Every row starts with a progress of "0" until a type-100 message arrives.
				rates[i] = "0";
				long filetime = files[i].lastModified();
				cd.setTimeInMillis(filetime);
				LogModel.i("YT**FormImportantUpload", "t," + dateFm.format(cd.getTime()));
				create_time[i] = Messages.getString("FormImportantUpload.6") + dateFm.format(cd.getTime());
			}
			updateListView();
		}
	}

	private void updateListView() {
		// A new adapter is built on each call, including every progress message, so rows always
		// reflect the current arrays.
		FileListAdapter listItemAdapter = new FileListAdapter(this, R.layout.ofl_listitem, files, rates, create_time);
		listitems.setAdapter(listItemAdapter);
		listitems.setOnItemClickListener(listItemAdapter.itemClick);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isUpload) {
				new AlertDialog.Builder(this).setTitle(getString(R.string.info_tip))//$NON-NLS-1$
						.setMessage(Messages.getString("FormImportantUpload.8"))//$NON-NLS-1$
						.setNegativeButton(getString(R.string.cancel), null)//$NON-NLS-1$
								.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {//$NON-NLS-1$
							public void onClick(DialogInterface dialog, int which) {
									// Only closes the activity; nothing here stops the upload
									// thread.
									finish();
								}
						}).show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
