/*
 * Records scanned PCB barcodes against a 7-character manufacturing number typed by the user. Each
 * scan is inserted into barcode_input with a null wdate. Save stamps those rows with the time, the
 * user and GPS coordinates. onCreate deletes barcode_loc.json and hands handler to GPSLocation.
 * Handler message 10 writes lat/long into that file, and save reads it back. refreshList rebuilds
 * barcode_map from the unsaved rows of the current number. onDestroy deletes all unsaved rows.
 */
package zaltafen.yt.ytbarcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zxing.CaptureActivity;

@SuppressLint("DefaultLocale")
public class BarcodeRecord extends Activity {
	private EditText barcode_mfg;
	private ListView pcblist;
	private MTDBHelper mtDBHelp;

	/**
	 * Set when a save fails. It stops the update loop and suppresses the success toast.
	 */
	boolean isFail = false;

	// Row 0 is the header row; scanned entries start at index 1
	ArrayList barcode_map = new ArrayList();

	/**
	 * Bound to the main looper. Messages are dropped once the activity is finishing, so no dialog
	 * opens on a closing screen.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;
			switch (msg.what) {
			case 9:
				new MyAlertDialog(BarcodeRecord.this).creatDialog(
						msg.obj.toString().replaceAll("java.lang.Exception:",
								"").trim(), Messages
								.getString("BarcodeRecord.42"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}, null).show();
				break;
			case 10:
				// The map must hold "lat" and "long" keys. A missing key throws
				// NullPointerException at toString.
				HashMap<String, Object> gpsLoc = (HashMap<String, Object>) msg.obj;
				JSONObject jsb = new JSONObject();
				try {
					jsb.put("loc_lat", gpsLoc.get("lat").toString());
					jsb.put("loc_long", gpsLoc.get("long").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyLog.TxtOutput("barcode_loc.json", jsb.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
		mtDBHelp = MTDBHelper.getDBHelper(this);

		barcode_mfg = (EditText) findViewById(R.id.barcode_mfg);
		pcblist = (ListView) findViewById(R.id.listbarcodepcb);
		pcblist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				// Position 0 is the header row, so a long press on it does nothing. Only an
				// unsaved row (wdate null) is deleted, by its _id. The list is then rebuilt.
				if ((barcode_map.size() > 0) && (position > 0)) {
					HashMap<String, String> map = (HashMap<String, String>) barcode_map
							.get(position);
					mtDBHelp.open();
					String sql = "delete from barcode_input where wdate is null and _id='"
							+ map.get("_id") + "'";
					mtDBHelp.DoSql(sql);
					refreshList();
				}
				return false;
			}
		});

		Button mButton = (Button) findViewById(R.id.barcode);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Scanning needs exactly 7 characters. For example, "AB12345" passes, while a
				// 6-character entry only shows the BarcodeRecord.3 toast.
				if (barcode_mfg.getText().toString().length() == 7) {
					if (ContextCompat.checkSelfPermission(BarcodeRecord.this,
							Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// 申请CAMERA权限
						ActivityCompat.requestPermissions(BarcodeRecord.this,
								new String[]{Manifest.permission.CAMERA},
								11003);
					} else {
						Intent intent = new Intent();
						intent.setClass(BarcodeRecord.this, CaptureActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 1);
					}
				} else {
					new MyToast(BarcodeRecord.this, Messages.getString("BarcodeRecord.3"), 0)
							.NewToast().show();
				}
			}
		});
		Button saveButton = (Button) findViewById(R.id.barcodesave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A size above 1 means at least one scanned row beyond the header.
				if (barcode_map.size() > 1) {
					isFail = false;
					mtDBHelp.open();
					try {
						// The location file is read and parsed once. If it is absent or not valid
						// JSON, the catch shows an error and no row is stamped.
						String loc_info = MyLog.readLog("barcode_loc.json");
						JSONObject jsb = new JSONObject(loc_info);
						// Starts at 1 to skip the header. Every row gets the same time, user and
						// coordinates. The wdate-null condition keeps already saved rows from
						// being stamped again.
						for (int i = 1; (i < barcode_map.size() && !isFail); i++) {
							HashMap<String, String> map = (HashMap<String, String>) barcode_map
									.get(i);
							String sql = "update barcode_input set wdate='"
									+ MyTime.TimeSys(0)
									+ "',empl='"
									+ new SharedUser(BarcodeRecord.this).getUser()
									+ "',gps_long='"
									+ jsb.getString("loc_long")
									+ "',gps_lat='"
									+ jsb.getString("loc_lat")
									+ "' where wdate is null and _id='"
									+ map.get("_id") + "'";
							mtDBHelp.DoSql(sql);
						}

					} catch (Exception e) {
						isFail = true;
						handler.sendMessage(handler.obtainMessage(9,
								e.toString()));
						return;
					}

					mtDBHelp.close();
					if (!isFail) {
						new MyToast(BarcodeRecord.this, Messages
								.getString("BarcodeRecord.14"), 0).NewToast()
								.show();
					}
				}
			}
		});
		// Removes any earlier location file before tracking starts, so save uses coordinates from
		// this session only. A failure is logged and the screen still opens.
		try {
			MyLog.deleteLog("barcode_loc.json");
			new GPSLocation(this, "web", handler);
		} catch (Exception e) {
			LogModel.printEx("YT**BarcodeRecord", e);
		}

		MyApplication.getInstance().addActivity(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String barcode_result = bundle.getString("result");
				SQLiteDatabase sql = MTDBHelper.getDBHelper(this).openLink();
				try {
					// Bound parameters carry the values. mfg_no is uppercased so it matches the
					// uppercased filter in refreshList. The finally block closes the link even if
					// the insert throws.
					String insert = "insert into barcode_input(mfg_no,pcb_no) values(?,?)";
					sql.execSQL(insert, new Object[] {
							barcode_mfg.getText().toString().toUpperCase(),
							barcode_result });
				} finally {
					MTDBHelper.getDBHelper(this).closeLink();
				}
				refreshList();
			}
			break;
		}
	}

	/**
	 * Reloads the unsaved rows for the current uppercased manufacturing number. Before them it
	 * puts a header map with localized labels at index 0. The adapter shows that header as the
	 * first list row, so a list position equals its barcode_map index, which the long-click delete
	 * relies on.
	 */
	private void refreshList() {
		Cursor cursor = null;
		try {
			SQLiteDatabase sql = MTDBHelper.getDBHelper(this).openLink();
			String select = "select _id,mfg_no,pcb_no from barcode_input where mfg_no=?  and wdate is null";
			cursor = sql.rawQuery(select, new String[] { barcode_mfg.getText()
					.toString().toUpperCase() });
			if (cursor != null) {
				barcode_map.clear();
				HashMap<String, String> map_t = new HashMap<String, String>();
				map_t.put("_id", Messages.getString("BarcodeRecord.23"));
				map_t.put("mfg_no", Messages.getString("BarcodeRecord.25"));
				map_t.put("pcb_no", Messages.getString("BarcodeRecord.27"));
				barcode_map.add(map_t);
				while (cursor.moveToNext()) {

					HashMap<String, String> map = new HashMap<String, String>();

					map.put("_id", cursor.getString(0));
					map.put("mfg_no", cursor.getString(1));
					map.put("pcb_no", cursor.getString(2));
					barcode_map.add(map);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			MTDBHelper.getDBHelper(this).closeLink();
		}
		SimpleAdapter ap = new SimpleAdapter(this, barcode_map,
				R.layout.ofl_barcodeitem, new String[] { "mfg_no", "pcb_no" },
				new int[] { R.id.barcode_mfg, R.id.barcode_pcb });

		pcblist.setAdapter(ap);
	}

	/**
	 * Discards unsaved scans for every manufacturing number, not just the current one, along with
	 * the location file. Errors are only printed.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			MyLog.deleteLog("barcode_loc.json");
			mtDBHelp.open();
			mtDBHelp.DoSql("delete from barcode_input where wdate is null");
			mtDBHelp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyApplication.getInstance().removeActivity(this);
	}

}
