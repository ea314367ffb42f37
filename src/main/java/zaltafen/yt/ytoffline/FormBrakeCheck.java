/*
 * Lets the user pick a machine number (mfg_no) from a spinner filled from brake_check_mfg, shows
 * that machine's customer and machine type, and lists the brake-check items from
 * brake_check_remark next to any photos already recorded for it. onItemSelected sets mfg_no and
 * calls UpdateList1a. UpdateList1a rebuilds itemArray, which both the list adapter and the photo
 * and save code read. Tapping an item runs takePhoto, which writes filename, Posi and itemArray to
 * log files before starting the camera, and onActivityResult reads them back from those files
 * rather than from the fields. The result stores an encrypted-name copy of the image and a row in
 * pda_brake_check_mfg_temp, and save() later copies every item into pda_brake_check_mfg.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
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

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class FormBrakeCheck extends Activity {
	TableLayout tblay;
	ListView listitems;
	/**
	 * Holds HashMap<String,String> rows: index 0 is a header row of labels, and each later row is
	 * a checklist item with seq, photo_seq, remark and photo_name. It is serialized to report.json
	 * before the camera starts and replaced by the parsed copy afterwards.
	 */
	ArrayList itemArray = new ArrayList();
	/**
	 * The selected spinner text, which can be the "全部" entry; every query and insert on the pda
	 * tables uses it as the key, so a selection must happen before photos or save.
	 */
	String mfg_no="";
	Button report_save;
	/**
	 * Row index of the item being photographed; it stays -1 until takePhoto runs and is
	 * overwritten from photoindex.txt after the camera returns.
	 */
	int Posi=-1;
	Spinner mfglist;
	/**
	 * filetemppath holds the camera temp file and is the same ZaltaFen directory that mkdirs()
	 * creates.
	 */
	String filename = "",filetemppath = Environment.getExternalStorageDirectory() + "/ZaltaFen/";
	/**
	 * Content URI handed to the camera as the output target for tempimage.jpg.
	 */
	Uri picFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			MyApplication.getInstance().addActivity(this);
			setContentView(R.layout.ofl_formbrakecheck);
			mkdirs();
	        tblay=(TableLayout)findViewById(R.id.custtb);
			
			//将本地的客户资料带入
	        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(FormBrakeCheck.this).openLink();
			Cursor cr =null;
			try
			{
				// The spinner gets "全部" first and then each mfg_no in ascending order, so position
				// 0 never names a real machine.
				String sql="select _id,mfg_no,customer from brake_check_mfg order by mfg_no asc";
				cr = dnDb.rawQuery(sql, new String[]{});
				int cnt = cr.getCount();
				if(cnt>0)
				{
					ArrayList arr = new ArrayList();
					arr.add("全部");
					for(int i=0;i<cnt;i++)
					{
						cr.moveToNext();
						arr.add(cr.getString(1));
					}
					ArrayAdapter ap = new ArrayAdapter(FormBrakeCheck.this,android.R.layout.simple_spinner_item,arr);
					ap.setDropDownViewResource(R.layout.ofl_spinneritem);
					mfglist=(Spinner)findViewById(R.id.spinnercust);
					mfglist.setAdapter(ap);
					// Attaching the adapter makes the spinner report its initial selection, so the
					// list is first built for "全部" and shows only the header row.
					mfglist.setOnItemSelectedListener(clicklistener);
				}
				else{

					// With an empty table the spinner is never set up and mfglist stays null; only
					// a message is shown.
					handler.sendMessage(handler.obtainMessage(90, Messages.getString("FormCust.1")));
				}
			}
			finally
			{
				if (cr != null) {
					cr.close();
				}
				MyDBHelper.getDBHelper(FormBrakeCheck.this).closeLink();
			}

			listitems = (ListView) findViewById(R.id.listimportant);

			report_save=(Button)findViewById(R.id.import_save);
			report_save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					try {
						// save() shows its own toast and returns false when validation fails, so
						// the form closes only after every row has been written.
						if (save()) {
							new MyToast(FormBrakeCheck.this,Messages.getString("FormReport.12"), Toast.LENGTH_SHORT)
									.NewToast().show();

							finish();
						}
					}
					catch (Exception err) {
						Toast.makeText(FormBrakeCheck.this, err.toString(), Toast.LENGTH_SHORT).show();	
					}
				}
			});
				
		} catch (Exception ex) {
			LogModel.printEx("FormBrakeCheck",ex);
			handler.sendMessage(handler.obtainMessage(90, ex.toString()));
		}
	}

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
		} catch (Exception ex) {
			LogModel.printEx("FormBrakeCheck",ex);
		}
	}

	private AdapterView.OnItemSelectedListener clicklistener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			try
			{
				SQLiteDatabase dnDb = MyDBHelper.getDBHelper(FormBrakeCheck.this).openLink();
				Cursor cr =null;
				try
				{
					// For "全部" the query matches no row, so the table below is just cleared.
					String mfg=parent.getSelectedItem().toString();
					mfg_no=mfg;
					String sql="select customer, machine_type from brake_check_mfg  where mfg_no=?";
					cr = dnDb.rawQuery(sql, new String[]{mfg});
					// The labels line up with the two selected columns, so the loop over
					// getColumnCount stays within this array.
					String [] clmnames={Messages.getString("FormCust.4"),Messages.getString("FormSpeDuiCe.2")};
					tblay.removeAllViews();
					if(cr.getCount()>0)
					{
						cr.moveToFirst();
						int clms=cr.getColumnCount();
						for (int i = 0; i < clms; i++) {
							
							TableRow row=new TableRow(FormBrakeCheck.this);
							row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
							row.setGravity(20);
							row.setPadding(1, 0, 1, 0);
							TextView tit = new TextView(FormBrakeCheck.this);
							tit.setTextAppearance(FormBrakeCheck.this, R.style.TextView);
							EditText con = new EditText(FormBrakeCheck.this);
							con.setTextAppearance(FormBrakeCheck.this, R.style.EditText);
							con.setEnabled(false);
							tit.setText(clmnames[i] + ":");
							con.setText(cr.getString(i));
							row.addView(tit);
							row.addView(con);
							tblay.addView(row);

						}

					}
					
				}
				finally
				{
					if (cr != null) {
						cr.close();
					}
					MyDBHelper.getDBHelper(FormBrakeCheck.this).closeLink();
				}
				// Runs after this link is closed because UpdateList1a opens its own connections.
				UpdateList1a();
			}
			catch (Exception err) {
				LogModel.printEx("FormBrakeCheck",err);
				handler.sendMessage(handler.obtainMessage(90, err.toString()));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

			
		}
	};

	/**
	 * Message 90 shows the text carried in the message as a toast; other codes and messages
	 * arriving while finishing are ignored.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing()) {
				return;
			}
			try {
				switch (msg.what) {
				case 90:
					Toast.makeText(FormBrakeCheck.this, YTModel.getMsg(msg),
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			} catch (Exception e) {
				LogModel.printEx("FormBrakeCheck",e);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
	}

	/**
	 * seqList and doneList grow in step, so the index of a seq in seqList is the index of its
	 * photo data in doneList. Any exception here is swallowed and leaves the previous adapter in
	 * place.
	 */
	private void UpdateList1a() {
			try {
			itemArray = new ArrayList();
			
			ArrayList<String> seqList = new ArrayList<String>();
			ArrayList<HashMap<String, String>> doneList = new ArrayList();
			Cursor cursor = null;
			SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
			try
			{
				String sqlmfg = "select seq,photo_name,create_date  from pda_brake_check_mfg  where mfg_no=? ";	
				cursor = upDb.rawQuery(sqlmfg, new String[]{mfg_no});
				boolean signmfg=false;
				if(null!=cursor)
				{
					if(cursor.getCount()>0)
					{
						while(cursor.moveToNext()){
							
							seqList.add(cursor.getString(0));
							HashMap<String, String> mapd = new HashMap<String, String>();
							mapd.put("result", "Y");
							mapd.put("photo_name", cursor.getString(1));
							mapd.put("time", cursor.getString(2));
							doneList.add(mapd);	
						}	
						signmfg=true;
					}
				}
				// Temp rows are read only when no saved row exists, so once save() has written the
				// machine, later temp photos are not shown.
				if(signmfg==false)
				{
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					// 没有正式记录时，读取暂存记录
					String sql_done = "select seq,photo_name,create_date  from pda_brake_check_mfg_temp  where mfg_no=? ";	
					cursor = upDb.rawQuery(sql_done, new String[]{mfg_no});
					if(cursor!=null&&cursor.getCount()>0)
					{
						while(cursor.moveToNext()){
							
							seqList.add(cursor.getString(0));
							HashMap<String, String> mapd = new HashMap<String, String>();
							mapd.put("result", "Y");
							mapd.put("photo_name", cursor.getString(1));
							mapd.put("time", cursor.getString(2));
							doneList.add(mapd);	
						}	
					}
				}
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
				MTDBHelper.getDBHelper(this).closeLink();
			}
			
			// Header row at index 0; save() starts its loops at 1 to skip it.
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("seq", "");
			map1.put("photo_seq", "照片");
			map1.put("remark", "照片说明");
			map1.put("photo_name","拍照");
			itemArray.add(map1);	
		
			// For "全部" only the header row is listed, so no photo can be taken against that entry.
			if (!mfg_no.equals("全部") ){
				Cursor cr =null;
				try {
					
					String sql_request="select seq,photo_seq, remark from brake_check_remark order by seq";

					SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
					cr =dnDb.rawQuery(sql_request, new String[0]);
					if(null!=cr&&cr.getCount()>0)
					{
						while(cr.moveToNext()){
							HashMap<String, String> map  = new HashMap<String, String>();	
							map.put("seq", cr.getString(0));
							map.put("photo_seq", cr.getString(1));
							map.put("remark", cr.getString(2));
							// If a seq was recorded twice, indexOf returns the first. For example,
							// seqList ["1","3"] and remark seq "3" take photo_name from
							// doneList.get(1).
							if(seqList.contains(cr.getString(0))){
								HashMap<String,String> map_content=doneList.get(seqList.indexOf(cr.getString(0)));
								map.put("photo_name", map_content.get("photo_name").toString());
							}else{
								map.put("photo_name", "");
							}
							itemArray.add(map);
						}
					}
				} finally {
					if (cr != null) {
						cr.close();
						MyDBHelper.getDBHelper(this).closeLink();
					}
				}	
			}
			YTBrakeCheckAdapter listItemAdapter = new YTBrakeCheckAdapter(this,itemArray);
			listitems.setAdapter(listItemAdapter);
			} catch (Exception err) {
				
			}
			
		}
	
	/**
	 * A row that already has a photo asks for confirmation before retaking; otherwise the camera
	 * starts at once.
	 */
	public void takePhoto(int position) {
		Posi = position;
		String p_name = ((HashMap<String, String>) itemArray.get(position)).get("photo_name").toString();
		if (!p_name.equals("")) {
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(Messages.getString("FormReport.71"))
					.setMessage(Messages.getString("FormReport.72"))
					.setPositiveButton(Messages.getString("FormReport.73"),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startTakePhoto(Posi);
								}
							})
					.setNegativeButton(Messages.getString("FormReport.74"),null).create();
			d.show();
		} else {
			startTakePhoto(Posi);
		}

	}

	public void startTakePhoto(int position) {
		try {
			Posi = position;
			filename = "";
			
			filename = getFileName(position);
			if(!filename.isEmpty()) {
				
				
				// These files are what onActivityResult reads back, with the saved name, the row
				// index and the full list.
				MyLog.TxtOutput("photo.txt", "name", filename, false);
				MyLog.TxtOutput("photoindex.txt", "index", String.valueOf(position), false);
				Gson gson = new Gson();
				String str = gson.toJson(itemArray);
				MyLog.TxtOutput("report.json", str);
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				/***
				 * 使用照相机拍照获取图片 MediaStore.EXTRA_OUTPUT参数： 这个属性是设置拍照之后图片被保存
				 * 到文件中的位置
				 ***/
				File file = new File(filetemppath + "tempimage.jpg");

				// Lets the camera app read the FileProvider URI; the authority must match the
				// provider declared for the app.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				picFile = FileProvider.getUriForFile(FormBrakeCheck.this, "zaltafen.yt.FileProvider", file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, picFile);

				startActivityForResult(intent,
						MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
			}
		} catch (Exception err) {
			AlertDialog al = new AlertDialog.Builder(FormBrakeCheck.this)
					.setTitle(Messages.getString("FormReport.81"))
					.setMessage(err.toString())
					.setNegativeButton(Messages.getString("FormReport.82"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			al.show();
		}
	}
	
	/**
	 * Builds user_01_BRAKE<seq>_<mfg_no>_00_<time>000000.jpg. For example, user "u1", seq "5" and
	 * mfg_no "A12" give "u1_01_BRAKE5_A12_00_" followed by MyTime.TimeSys(4) and "000000.jpg".
	 * Positions outside the list show a toast and return "".
	 */
	private String getFileName(int position) {

		String index_code = "", current_user = "",quarter_code = "", filename = "";

		current_user = new SharedUser(this).getUser();
		if (position < itemArray.size() || position == 8) {
				index_code = ((HashMap<String, String>) itemArray.get(position)).get("seq").toString();
				quarter_code = "00";
		} else {
			Toast.makeText(FormBrakeCheck.this,Messages.getString("FormReport.86"), Toast.LENGTH_SHORT)
					.show();
			return "";
		}

		filename = current_user + "_" + "01" + "_BRAKE"+index_code+ "_" +mfg_no +"_"+quarter_code 
				+"_"+MyTime.TimeSys(4)+"000000.jpg";
		// A leading "_" means the user name was empty, and a leading "null_" that it was null.
		// Returning "" stops startTakePhoto from launching the camera.
		if (!filename.startsWith("null_")&&!filename.substring(0, 1).equals("_")) {
			return filename;

		} else {
			Toast.makeText(FormBrakeCheck.this,
					Messages.getString("FormReport.98"), Toast.LENGTH_SHORT)
					.show();
			return "";
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			try {
				// 恢复拍照前保存的文件名、位置和列表
				filename = null;
				// Clearing filename forces the value read back from photo.txt, along with Posi and
				// itemArray from their files.
				if ((filename == null) ) {
					getLogFileName();
				}
				if (filename.isEmpty()) {
					getLogFileName();
				}
				if (filename == null ) {
					throw new Exception(Messages.getString("FormReport.111"));
				}
				ImageHelper imageHelper = new ImageHelper(filename);
				// The camera wrote to tempimage.jpg; its decoded bitmap is re-saved under the
				// DES-encoded filename in MyPhotoConfig.filepath, replacing any existing file.
				Bitmap bitmap = imageHelper.getImage(filetemppath+ "tempimage.jpg");
				String file_des = MyStrDes.encoderByDES(filename,MySettings.DESKey);
				File file = new File(MyPhotoConfig.filepath + file_des);
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream out = new FileOutputStream(file);
				// JPEG at quality 100; the stream is flushed and closed only when compress reports
				// success.
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
					out.close();
				}
				
				// Both lists are updated because getLogFileName replaced itemArray with a parsed
				// copy while the adapter still holds the list it was built with.
				setArrayVal(Posi, "photo_name",filename );
				
				deleteTempFile();
				YTBrakeCheckAdapter adapter=(YTBrakeCheckAdapter)listitems.getAdapter();
				adapter.setItem(Posi, "photo_name", filename);
				adapter.notifyDataSetChanged();

				Cursor cr1=null;
				try
				{
					SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
					String sel = "select count(*) from pda_brake_check_mfg_temp where mfg_no=? and seq=?";
					// The update-or-insert keeps a single temp row per mfg_no and checklist seq, so
					// retaking a photo replaces the stored name.
					String rowSeq = ((HashMap<String, String>) itemArray.get(Posi)).get("seq").toString();
					cr1 = upDb.rawQuery(sel, new String[]{mfg_no, rowSeq});
					// Stays 0 when the count query returns no row, which leads to the insert
					// branch.
					int signed=0;
					if (null!=cr1&&cr1.getCount()>0)
					{
						cr1.moveToNext();
						signed=cr1.getInt(0);
					}
					if (signed>0)
					{
						upDb.execSQL("update pda_brake_check_mfg_temp set photo_name=? where mfg_no=? and seq=?",
								new Object[]{filename, mfg_no, rowSeq});
					}
					else {
						String wdate = MyTime.TimeSys(0);
						String sql = "insert into pda_brake_check_mfg_temp(seq,mfg_no,photo_name,create_date) values(?,?,?,?)";
						upDb.execSQL(sql, new Object[]{rowSeq, mfg_no, filename, wdate});
					}
				}
				finally {
					if (cr1!=null) {
						cr1.close();
					}
					MTDBHelper.getDBHelper(this).closeLink();
				}

				// Confirms the row index and stored name to the user.
				new MyToast(this, Messages.getString("FormReport.115")+ Posi+ Messages.getString("FormReport.116")+ filename+ Messages.getString("FormReport.117"), Toast.LENGTH_SHORT).NewToast().show();
			} catch (Exception ee) {
				AlertDialog al = new AlertDialog.Builder(this).setTitle(Messages.getString("FormReport.118"))
						.setMessage(ee.toString())
						.setNegativeButton(Messages.getString("FormReport.119"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				al.show();
			}
		}
	}
	
	/**
	 * Each log file holds "key|value"; the value is taken only when the key matches "name" or
	 * "index". It always returns null, and its results go into filename, Posi and itemArray
	 * instead.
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
				// A value that is not a number throws here and is shown in the error dialog of
				// onActivityResult.
				Posi = Integer.parseInt(indexInfo[1]);
			}
		}
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
		}.getType();
		String report_txt = MyLog.readLog("report.json");
		if (report_txt != null) {
			// The TypeToken makes Gson build HashMap<String,String> rows, so the casts elsewhere
			// keep working after the list is restored.
			itemArray = gson.fromJson(report_txt, type);
		}
		return null;
	}
	
	private void deleteTempFile() {
		// Removed after the encrypted copy is written, so the next capture starts from a new temp
		// file.
		File tempfile = new File(filetemppath + "tempimage.jpg");
		if (tempfile.exists()) {
			tempfile.delete();
		}
	}
	/**
	 * Replaces one key in the row map at the given position; the set call stores the same map
	 * object back.
	 */
	public void setArrayVal(int position, String key, String val) {
		HashMap<String, String> map = (HashMap<String, String>) itemArray
				.get(position);
		map.remove(key);
		map.put(key, val);
		itemArray.set(position, map);
	}
	private boolean save() {

		boolean isSaved = false;

			// The "全部" entry cannot be saved because it names no machine.
			if (mfglist.getSelectedItem().toString().equals("全部")) {
				new MyToast(FormBrakeCheck.this, "作番不能选择全部！", Toast.LENGTH_SHORT).NewToast().show();
				return isSaved;
			}

		// The first item without a photo stops the save, and its photo_seq label is shown in the
		// toast.
		for (int i = 1; i < itemArray.size(); i++) {
			HashMap<String, String> map = (HashMap<String, String>) itemArray.get(i);

			if (map.get("photo_name").toString().isEmpty()) {
				new MyToast(FormBrakeCheck.this,
						map.get("photo_seq").toString() + Messages.getString("FormReport.131"),
						Toast.LENGTH_SHORT).NewToast().show();
				return isSaved;
			}
		}
		SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
		try {
			// Old rows for this machine are deleted and every item row is written again, so saving
			// twice leaves one set of rows; the temp table is left as it is.
			String sql = "delete from pda_brake_check_mfg where mfg_no=?";
			upDb.execSQL(sql, new Object[]{mfg_no});

			// All inserted rows share this one timestamp.
			String wdate = MyTime.TimeSys(0);
			for (int j = 1; j < itemArray.size(); j++) {
				HashMap<String, String> map = (HashMap<String, String>) itemArray.get(j);

				sql = "insert into pda_brake_check_mfg(mfg_no,seq,photo_name,create_date) values(?,?,?,?)";
				upDb.execSQL(sql, new Object[]{mfg_no, map.get("seq"), map.get("photo_name"), wdate});
			}
		} finally {
			MTDBHelper.getDBHelper(this).closeLink();
		}
		// Database exceptions are not caught here; they reach the click handler and appear as a
		// toast.
		return true;
	}
	/**
	 * Adds nothing beyond the base lifecycle call.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	}
}
