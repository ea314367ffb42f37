/*
 * Shows and records a fault-survey checklist for one unit (mfg_no) in one mode (mugio), taking
 * settings from the PlanInfo bundle and intent extras. UpdateList builds itemArray, one map per
 * row, from two databases. It reads the template rows from pda_tcd_oper through MyDBHelper and
 * merges in earlier answers from pda_tcd_oper_rep through MTDBHelper, matched by seq. Before
 * opening the camera for a row, startTakePhoto writes the file name, row index and all of
 * itemArray to log files. onActivityResult reads them back from those files instead of trusting
 * fields. save checks every row first, then rewrites each row's answer and flags the unit in
 * tcd_often.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class ReportOftenActivity extends Activity {

	/**
	 * One HashMap<String,String> per checklist row, in query order. Photo, save and adapter code
	 * all address rows by this index. getLogFileName may replace the whole list with the copy
	 * stored in report.json.
	 */
	ArrayList itemArray = new ArrayList();
	TextView title;
	Button  report_save;
	EditText trouble;
	ListView listitems;
	String mfg_no = "";
	String iscurrent = "";
	String filename = "";
	/**
	 * The camera writes tempimage.jpg into this directory. onActivityResult reads it from there
	 * and deleteTempFile removes it.
	 */
	String filetemppath = Environment.getExternalStorageDirectory() + "/ZaltaFen/";
	String current_user = "";
	String[] planinfo = null;
	String ServerDate = "";
	String plan_no = "";
	String mugio = "";
	String due_date = "";
	String mfc = "";
	String mfc1 = "";
	String type1 = "";
	FormReportTCDClass reportClass;

	/**
	 * Index of the row that the current photo belongs to. It stays -1 until takePhoto,
	 * startTakePhoto or getLogFileName sets it.
	 */
	int Posi = -1;
	String ele_type = "";// 获取故障设备的类型
	boolean isUpload = false;// 是否已经提交过故障结果


	/**
	 * Creates two fixed storage directories if they are absent. Any exception is only logged, so
	 * onCreate continues.
	 */
	private void mkdirs() {
		try {
			File mtFile = new File("/storage/emulated/0/MtPicDir/");
			if (!mtFile.exists()) {
				mtFile.mkdirs();
			}
			File ytFile = new File("/storage/emulated/0/YTMaintain/");
			if (!ytFile.exists()) {
				ytFile.mkdirs();
			}
		} catch (Exception e) {
			LogModel.printEx("YT**ReportOftenActivity", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ofl_report_tcd);
		mkdirs();

		Bundle bundle = this.getIntent().getExtras();
		title = findViewById(R.id.report_title);
		if (bundle != null) {
			// The code reads PlanInfo indexes 1 to 5, so the array needs at least six entries.
			// Index 1 is mfg_no, 2 the mode code, 3 the due date, 4 the plan number and 5 the
			// server date. Empty values fall back to MyTime.TimeSys(1) or "K1".
			planinfo = bundle.getStringArray("PlanInfo");
			if (planinfo != null) {
				mfg_no = planinfo[1];
				plan_no = planinfo[4];
				if (!TextUtils.isEmpty(planinfo[5])) {
					ServerDate = planinfo[5];
				} else {
					ServerDate = MyTime.TimeSys(1);
				}

				if (!TextUtils.isEmpty(planinfo[2])) {
					mugio = planinfo[2];
				} else {
					mugio = "K1";
				}

				if (!TextUtils.isEmpty(planinfo[3])) {
					due_date = planinfo[3];
				} else {
					due_date = MyTime.TimeSys(1);
				}
			}
		}

		Intent intent = this.getIntent();

		if (intent != null) {
			// 判断是否存在
			if (mfc == null || mfc == "") {
				mfc = intent.getStringExtra("CODE");
			}
			if (mfg_no == null || mfg_no.length() == 0) {
				mfg_no = intent.getStringExtra("MFG");
			}
			type1 = intent.getStringExtra("TYPE");
			ele_type = type1;
			if (iscurrent == null || iscurrent.length() == 0) {
				iscurrent = intent.getStringExtra("iscurrent");
			}

			// Without PlanInfo, plan "00", mode "K1" and the current time for both dates are used.
			if (planinfo == null) {
				plan_no = "00";
				ServerDate = MyTime.TimeSys(1);
				mugio = "K1";
				due_date = MyTime.TimeSys(1);
			}

			Log.i("****", "code" + mfc);
			Log.i("****", "mfg" + mfg_no);
			Log.i("****", "type" + type1);
		}

		// If there is no CODE extra, "19" is used.
		if (mfc == null) {
			mfc = "19";
		}

		if (iscurrent == null || iscurrent.length() == 0) {
			iscurrent = "N";
		}

		// Every path above leaves mugio with at least one character, so substring(0, 1) has a
		// character to take. The title shows only the mode letter.
		title.setText(mfg_no + Messages.getString("FormReportTCD.34") + mugio.substring(0, 1));

		if (ele_type == null || ele_type.length() == 0) {
			// With no TYPE extra, the element type is looked up from mfg_no.
			reportClass = new FormReportTCDClass(this);
			ele_type = reportClass.getEleType(mfg_no);
		}

		// Only "Y15" keeps its value and uses the "MFC" prefix. Any other type becomes a fixed
		// message string and uses "TCD". For example, mfc "19" gives mfc1 "MFC19" for Y15 and
		// "TCD19" otherwise.
		if (!"Y15".equals(ele_type)) {
			ele_type = Messages.getString("FormReportTCD.37");
			mfc1 = "TCD" + mfc;
		} else {
			mfc1 = "MFC" + mfc;
		}

		ToastUtils.showLong(this, "type," + ele_type);

		trouble = findViewById(R.id.trouble);
		listitems = findViewById(R.id.listreport);
		report_save = findViewById(R.id.report_save);

		report_save.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// save returns false after a toast about the first invalid row. Only a full
					// save closes the screen.
					if (save()) {
						ToastUtils.showShort(ReportOftenActivity.this, mugio + "故障调查表单项目已确认保存！");
						finish();
					}
				} catch (Exception err) {
					ToastUtils.showShort(ReportOftenActivity.this, LogModel.getMsg(err.toString()));
				}
			}
		});

		try {
			File mDirs = new File(MyPhotoConfig.filepath);
			if (!mDirs.exists()) {
				mDirs.mkdirs();
			}
		} catch (Exception e) {

		}

		// UpdateList sets isUpload while reading saved answers, so the check below has to come
		// after it.
		UpdateList();

		if (isUpload) {
			report_save.setEnabled(false);
		}

	}

	/**
	 * Loads saved answers first, keyed by seq, then the template rows, and merges the two into
	 * itemArray before building the adapter. In K mode it draws photo_item from 0 to 2. Only the
	 * template row at that position, counted among rows with a non-empty photo column, keeps its
	 * photo value. No row keeps it if any saved answer already has a photo name.
	 */
	private void UpdateList() {
		int photo_item = -1;
		boolean photoed = false;
		// K 模式下随机抽取一个需拍照的项目
		if (mugio.substring(0, 1).equals("K")) {
			Random random = new Random();
			photo_item = random.nextInt(3);
		}
		ArrayList<String> seqList = new ArrayList<String>();
		ArrayList<HashMap<String, String>> doneList = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
		Cursor cr1 = null;
		try {
			String sql_done = "select seq,result,photo_name,para,empl,remark"
					+ " from pda_tcd_oper_rep where iopcd=? and mfg_no=? and due_date=?";
			cr1 = upDb.rawQuery(sql_done, new String[]{mugio, String.valueOf(mfg_no), String.valueOf(due_date)});
			if (cr1 != null) {
				if (cr1.getCount() > 0) {
					while (cr1.moveToNext()) {
						seqList.add(cr1.getString(0));
						HashMap<String, String> mapd = new HashMap<String, String>();
						mapd.put("seq", cr1.getString(0));
						mapd.put("result", cr1.getString(1));
						mapd.put("photo_name", cr1.getString(2));
						if(!cr1.getString(2).isEmpty()){photoed = true;}
						if(!cr1.getString(3).isEmpty()){
							// The saved para is split on "|". Only the first two parts are
							// used, and a single part leaves para2 empty.
							String[] paras = cr1.getString(3).split("\\|");
							mapd.put("para1", paras[0]);
							if(paras.length == 2){
								mapd.put("para2", paras[1]);
							}else{
								mapd.put("para2", "");
							}
						}else{
							mapd.put("para1", "");
							mapd.put("para2", "");
						}
						String remark = "";
						// A non-null empl column is stored under "remark" and marks the survey as
						// already submitted. That later disables saving and the trouble field.
						if (cr1.getString(4) != null) {
							remark = cr1.getString(4);
							if (!isUpload) {
								isUpload = true;
							}
						}
						mapd.put("remark", remark);
						doneList.add(mapd);
						// The real remark column fills the trouble field. When several rows have
						// one, the last one read wins.
						if(cr1.getString(5)!=null&&!cr1.getString(5).isEmpty()){
							setremark(cr1.getString(5));
						}
					}
				}
			}
		} finally {
			if (cr1 != null) {
				cr1.close();
			}
			MTDBHelper.getDBHelper(this).closeLink();
		}

		String sql = "select pda_tcd_seq,tcd,check_content,tcd_seq1,tcd_seq2,"
				+ "pda_ele_type,if_rule ,photo ,para,pda_ele_request  "
				+ " from pda_tcd_oper where pda_ele_type=? and "
				+ "pda_ele_mode=? "
				+ " and  tcd=?";

		Cursor cr = null;
		try {
			SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
			cr = dnDb.rawQuery(sql, new String[]{String.valueOf(ele_type), mugio.substring(0, 1), mfc1});
			if (cr != null) {
				if (cr.getCount() > 0) {
					// Starts at -1 so the first photo-capable row counts as 0. For example, with
					// photo_item 1, only the second row with a non-empty photo column keeps it.
					// All other rows get "".
					int photo_item_index = -1;
					while (cr.moveToNext()) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("no", cr.getString(3)+"-"+cr.getString(4));
						map.put("part", cr.getString(1));
						map.put("content", cr.getString(2));
						map.put("request", cr.getString(9));
						map.put("seq", cr.getString(0));
						map.put("type", cr.getString(5));
						map.put("rule", cr.getString(6));
						if(!cr.getString(7).isEmpty()){
							photo_item_index = photo_item_index+1;
						}
						if(!photoed && photo_item_index == photo_item && photo_item >= 0){//exist photo_item
							map.put("photo", cr.getString(7));
						}else{
							map.put("photo", "");
						}
						map.put("para", cr.getString(8));
						map.put("tcd", cr.getString(1));
						map.put("tcd_seq1", cr.getString(3));
						map.put("tcd_seq2", cr.getString(4));
						// A row with no saved answer defaults to result "√" and empty texts. A
						// saved row copies its fields from the first doneList entry with the same
						// seq.
						if (!seqList.contains(cr.getString(0))) {
							map.put("result", "√");
							map.put("photo_name", "");
							map.put("para_text1", "");
							map.put("para_text2", "");
							map.put("remark", "");
						} else {
							HashMap<String, String> map_content = doneList.get(seqList.indexOf(cr.getString(0)));
							map.put("result", map_content.get("result").toString());
							map.put("photo_name", map_content.get("photo_name").toString());
							map.put("para_text1", map_content.get("para1").toString());
							map.put("para_text2", map_content.get("para2").toString());
							map.put("remark", map_content.get("remark").toString());
						}
						itemArray.add(map);
					}
				}
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
			MyDBHelper.getDBHelper(this).closeLink();
		}
		YTReportTCDAdapter listItemAdapter = new YTReportTCDAdapter(this, itemArray);
		listitems.setAdapter(listItemAdapter);
	}

	/**
	 * Fills the trouble field and locks it once the survey counts as submitted.
	 */
	private void setremark(String text) {
		trouble.setText(text);
		if(isUpload){
			trouble.setEnabled(false);
		}
	}

	/**
	 * If the row already has a photo name, the user must confirm in a dialog before it is
	 * replaced. Otherwise the camera opens at once.
	 */
	public void takePhoto(int position) {
		// 拍照
		Posi = position;
		if (!((HashMap<String, String>) itemArray.get(position)).get("photo_name")
				.toString().equals("")) {
			AlertDialog d = new AlertDialog.Builder(this).setTitle(Messages.getString("FormReportTCD.107"))
					.setMessage(Messages.getString("FormReportTCD.108"))
					.setPositiveButton(Messages.getString("FormReportTCD.109"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startTakePhoto(Posi);
						}
					}).setNegativeButton(Messages.getString("FormReportTCD.110"), null).create();
			d.show();
		} else {
			startTakePhoto(Posi);
		}

	}

	public void startTakePhoto(final int position) {

		try {
			Posi = position;
			Intent intent;

			filename = "";

			// getFileName returns "" on any problem, and the camera is then not opened.
			filename = getFileName(position);

			if (!filename.isEmpty()) {

				// These writes let onActivityResult restore filename, Posi and itemArray.
				// getLogFileName expects "key|value" in the two text files.
				MyLog.TxtOutput("photo.txt", "name", filename, false);
				MyLog.TxtOutput("photoindex.txt", "index", String.valueOf(position), false);

				Gson gson = new Gson();
				MyLog.TxtOutput("report.json", gson.toJson(itemArray));

				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				File file = new File(filetemppath + "tempimage.jpg");

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The authority string has to match the FileProvider declared for the app, or
				// getUriForFile throws.
				picFile = FileProvider.getUriForFile(this, "zaltafen.yt.FileProvider", file);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, picFile);
				startActivityForResult(intent, MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
			}
		} catch (Exception err) {
			AlertDialog al = new AlertDialog.Builder(this).setTitle(Messages.getString("FormReportTCD.117"))
					.setMessage(err.toString())
					.setNegativeButton(Messages.getString("FormReportTCD.118"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}

							}).create();

			al.show();
		}

	}

	Uri picFile;

	/**
	 * Builds "<user>_01_<seq>_<mfg_no>_00_<TimeSys(4)>000000.jpg" from the current user and the
	 * row's seq. For example, user "E1", seq "5" and mfg "M9" give "E1_01_5_M9_00_" followed by
	 * the time and "000000.jpg".
	 */
	private String getFileName(int position) {
		String current_user = new SharedUser(this).getUser();
		if (position >= itemArray.size() && position != 8) {
			Toast.makeText(this, "程式错误，请退出重新进入！", Toast.LENGTH_SHORT).show();
			return "";
		}
		String index_code = ((HashMap<String, String>) itemArray.get(position)).get("seq")
				.toString();

		String quarter_code = "00";

		String fileStr = current_user + "_" + "01" + "_" + index_code + "_" + mfg_no + "_"
				+ quarter_code + "_" + MyTime.TimeSys(4) + "000000" + ".jpg";
		// An empty user gives a leading "_", and a null one a leading "null_". Both return "",
		// which stops the camera launch.
		if (fileStr.startsWith("null_") || fileStr.substring(0, 1).equals("_")) {
			Toast.makeText(this, "无法取到员工号，请重新登录软件！", Toast.LENGTH_SHORT).show();
			return "";
		} else {
			return fileStr;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens a confirm dialog and returns true to consume the key. The screen closes only
		// from the positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog al = new AlertDialog.Builder(this).setTitle(Messages.getString("FormReportTCD.136"))
					.setMessage(Messages.getString("FormReportTCD.137"))
					.setNegativeButton(Messages.getString("FormReportTCD.138"), null)
					.setPositiveButton(Messages.getString("FormReportTCD.139"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}

							}).create();

			al.show();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Restores filename from photo.txt, Posi from photoindex.txt and itemArray from report.json.
	 * Each is restored only when its file reads as non-null with the expected key. A non-numeric
	 * index makes parseInt throw. The method always returns null.
	 */
	private String getLogFileName() throws IOException {

		String logFileName = MyLog.readLog("photo.txt");
		String index = MyLog.readLog("photoindex.txt");

		if (logFileName != null) {

			String[] fileInfo = logFileName.split("\\|");
			if (fileInfo[0].equals("name")) {
				filename = fileInfo[1];
			}
		}

		if (index != null) {
			String[] indexInfo = index.split("\\|");
			if (indexInfo[0].equals("index")) {
				Posi = Integer.parseInt(indexInfo[1]);
			}
		}

		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {

		}.getType();
		String report_txt = MyLog.readLog("report.json");
		if (report_txt != null) {
			itemArray = gson.fromJson(report_txt, type);
		}

		return null;
	}

	/**
	 * Replaces a single key in the row map at position. The other keys are kept.
	 */
	public void setArrayVal(int position, String key, String val) {
		HashMap<String, String> map = (HashMap<String, String>) itemArray.get(position);
		map.remove(key);
		map.put(key, val);
		itemArray.set(position, map);
	}

	/**
	 * Handles only RESULT_OK. It converts the temp image, stores it under an encoded name and
	 * records the plain name on the row. It then deletes the temp file and refreshes the adapter.
	 * Any exception is shown in a dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			try {
				// 当系统应用程序为拍照片后，系统就调用该方法
				// 此时，我们选取存储的照片文件
				filename = null;
				if (filename == null) {
					getLogFileName();
				}

				if (filename.isEmpty()) {
					getLogFileName();
				}

				if (filename == null) {
					throw new Exception(Messages.getString("FormReportTCD.147"));
				}

				ImageHelper imgHpr = new ImageHelper(filename);

				Bitmap bitmap = imgHpr.getImage(filetemppath + "tempimage.jpg");

				// The file on disk is named by passing filename through MyStrDes.encoderByDES with
				// MySettings.DESKey. The row keeps the plain name.
				String file_des = MyStrDes.encoderByDES(filename, MySettings.DESKey);

				File file = new File(MyPhotoConfig.filepath + file_des);
				// A photo already saved under the same name is deleted and replaced.
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream out = new FileOutputStream(file);
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {

					out.flush();
					out.close();
				}

				setArrayVal(Posi, "photo_name", filename);

				deleteTempFile();

				// Both itemArray and the adapter get the new name, because itemArray may have been
				// replaced from report.json.
				YTReportTCDAdapter adapter = (YTReportTCDAdapter) listitems.getAdapter();
				adapter.setItem(Posi, "photo_name", filename);
				adapter.notifyDataSetChanged();

				new MyToast(this, Messages.getString("FormReportTCD.151") + (Posi+1) + Messages.getString("FormReportTCD.152") + filename + Messages.getString("FormReportTCD.153"), 0).NewToast().show();
			} catch (Exception ee) {
				AlertDialog al = new AlertDialog.Builder(this).setTitle(Messages.getString("FormReportTCD.154"))
						.setMessage(ee.toString())
						.setNegativeButton(Messages.getString("FormReportTCD.155"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}

								})
						.create();

				al.show();
			}
		}
	}

	@Override
	public void onResume()

	{
		super.onResume();
	}

	private void deleteTempFile() {
		File tempfile = new File(filetemppath + "tempimage.jpg");
		if (tempfile.exists()) {
			tempfile.delete();
		}
	}

	/**
	 * Checks every row before it writes anything, so one invalid row leaves the database
	 * untouched. A row needs a result or a para. A photo value of "Y" needs photo_name. A
	 * non-empty para needs para_text1, and also para_text2 when para splits into two comma parts.
	 * Returns true once the writes finish.
	 */
	private boolean save() {

		boolean isSaved = false;
		HashMap<String, String> map;

		for (int i = 0; i < itemArray.size(); i++) {

			map = (HashMap<String, String>) itemArray.get(i);
			if (map.get("result").toString().isEmpty()&&map.get("para").toString().isEmpty()) {
				new MyToast(this, map.get("part").toString() + map.get("no").toString() + Messages.getString("FormReportTCD.161"), 0).NewToast().show();
				return isSaved;
			}
			if (map.get("photo").toString().equals("Y")&&map.get("photo_name").toString().isEmpty()) {
				new MyToast(this, map.get("part").toString() + map.get("no").toString() + Messages.getString("FormReportTCD.167"), 0).NewToast().show();
				return isSaved;
			}

			if(!map.get("para").toString().isEmpty()){
				// For example, para "A,B" needs two values, which are saved as "x|y". Para "A"
				// needs one value.
				String[] paras = map.get("para").toString().split(",");
				if(map.get("para_text1").toString().isEmpty()){
					new MyToast(this, map.get("part").toString() + map.get("no").toString() + Messages.getString("FormReportTCD.174"), 0).NewToast().show();
					return isSaved;
				}else{
					if(paras.length == 2){
						if(map.get("para_text2").toString().isEmpty()){
							new MyToast(this, map.get("part").toString() + map.get("no").toString() + Messages.getString("FormReportTCD.178"), 0).NewToast().show();
							return isSaved;
						}
					}
				}
			}
		}

		String wdate = MyTime.TimeSys(0);

		SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
		try {
			for (int j = 0; j < itemArray.size(); j++) {
				map = (HashMap<String, String>) itemArray.get(j);
				String paras = "";
				String result = map.get("result").toString();
				if(!map.get("para").toString().isEmpty()){
					// Rows that take parameter values store an empty result.
					result = "";
					if(map.get("para").toString().split(",").length == 2){
						paras = map.get("para_text1").toString()+"|"+map.get("para_text2").toString();
					}else{
						paras = map.get("para_text1").toString();
					}
				}
				String remark = "";
				// The trouble text is stored on the first row only. UpdateList reads the remark
				// back from whichever row holds one.
				if (j == 0) {
					remark = trouble.getText().toString();
				}

				ContentValues cv = new ContentValues();
				cv.put("mfg_no", mfg_no);
				cv.put("iopcd", mugio);
				cv.put("due_date", due_date);
				cv.put("no", plan_no);
				cv.put("result", result);
				cv.put("tcd", map.get("tcd"));
				cv.put("tcd_seq1", map.get("tcd_seq1"));
				cv.put("tcd_seq2", map.get("tcd_seq2"));
				cv.put("mode", mugio.substring(0, 1));
				cv.put("seq", map.get("seq"));
				cv.put("type", map.get("type"));
				cv.put("ifrule", map.get("rule"));
				cv.put("photo_name", map.get("photo_name"));
				cv.put("para", paras);
				cv.put("remark", remark);
				cv.put("wdate", wdate);

				cv.put("iscurrent", iscurrent);

				// Deleting by mode, unit, due date and seq before inserting makes a repeat save
				// replace a row instead of adding a second one.
				upDb.delete("pda_tcd_oper_rep", "iopcd=? and mfg_no=? and due_date=? and seq=?",
						new String[]{mugio, String.valueOf(mfg_no), String.valueOf(due_date), String.valueOf(map.get("seq"))});
				upDb.insert("pda_tcd_oper_rep", null, cv);
			}
		} finally {
			MTDBHelper.getDBHelper(this).closeLink();
		}

		try {
			SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
			// Marks the unit and raw mfc (not mfc1) as done in tcd_often, stamped with
			// MyTime.TimeSys(1).
			String sql = "update tcd_often set flag1 = 'Y',update_date=?  where mfg_no=? and tcd=?";
			dnDb.execSQL(sql, new String[]{MyTime.TimeSys(1), mfg_no,mfc});

		} finally {
			MyDBHelper.getDBHelper(this).closeLink();
		}

		return true;
	}

}
