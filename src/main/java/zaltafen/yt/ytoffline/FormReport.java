/*
 * Runs a maintenance checklist screen for one equipment number and work order, loading check items
 * from the main database and merging in any results already saved in the report database. Each
 * item can get a photo from the system camera. Before the camera starts, the file name, item index
 * and whole item list are written to log files, and onActivityResult reads them back before
 * processing the image. The location listener fills locationaddress, which is passed with the file
 * name into the photo processing. Saving validates every item, enforces a time gap for K work
 * orders, rewrites the report rows and inserts or updates one sign row.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.util.UserUtil;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class FormReport extends Activity{
	ListView listitems;
	Button report_save;
	Uri picFile;
	FormReportClass reportClass;
	/**
	 * One HashMap per checklist item, in query order; the list adapter is built on it, and
	 * getLogFileName replaces it with a list read back from report.json.
	 */
	ArrayList itemArray = new ArrayList();
	String mfg_no = "";
	String filename = "";
	/**
	 * The camera always writes to tempimage.jpg under this path; startTakePhoto, onActivityResult
	 * and deleteTempFile must all use the same path.
	 */
	String filetemppath = Environment.getExternalStorageDirectory() +"/ZaltaFen/";


	TextView title;
	EditText trouble;
	private AlertDialog.Builder vdialog;

	/**
	 * Read by index from the intent extras: 1 equipment number, 2 work order, 3 due date, 4 plan
	 * number, 5 server date.
	 */
	String[] planinfo = null;
	String ServerDate = "";
	String plan_no = "";

	String mugio = ""; //工单操作
	String due_date = "";
	/**
	 * Index of the item being photographed; -1 until a photo is started.
	 */
	int Posi = -1;
	
	String ele_type = "";

	String regid = "";
	/**
	 * Set by UpdateList when a saved row has a value in its empl column; it then disables the save
	 * button and the remark field.
	 */
	boolean isUpload = false; //是否保存上传
	
	//百度定位
	public LocationClient mLocationClient = null;
	
	String locationaddress="";
	
	/**
	 * Both directories are created only when missing; a failure is logged and does not stop
	 * onCreate.
	 */
	private void mkdirs() {
		 try {
			 File mtdirs = new File("/storage/emulated/0/MtPicDir/");
			 if(!mtdirs.exists()) mtdirs.mkdirs();
			 File ytdirs = new File("/storage/emulated/0/YTMaintain/");
			 if(!ytdirs.exists()) ytdirs.mkdirs();

		 } catch (Exception e){
			LogModel.printEx("YT**FormReport", e);
		 }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ofl_report);
		mkdirs();
		Bundle bundle = getIntent().getExtras();
		title = findViewById(R.id.report_title);
		if (bundle!=null){
			// The array is read by position, so callers must keep the index order listed on
			// planinfo.
			planinfo = bundle.getStringArray("PlanInfo");
			mfg_no = planinfo[1];
			plan_no = planinfo[4];
			ServerDate = planinfo[5];
			mugio = planinfo[2];
			due_date = planinfo[3] ;
		}
		// The title shows the equipment number followed by the first letter of the work order,
		// which is also the mode used to query items.
		title.setText(mfg_no + Messages.getString("FormReport.10") + mugio.substring(0, 1) );

		//监听百度定位
		getLocation();

		reportClass = new FormReportClass(this);
		// ele_type must be loaded before UpdateList, because the item query filters on it.
		ele_type=reportClass.getEleType(mfg_no);
		trouble =findViewById(R.id.trouble);
		listitems = findViewById(R.id.listreport);
		report_save = findViewById(R.id.report_save);
		report_save.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				try{
					// save shows its own message and returns false when validation fails;
					// exceptions from the database calls end up in the toast below.
					if (save()){
						new MyToast(FormReport.this,mugio + Messages.getString("FormReport.11") + Messages.getString("FormReport.12") ,Toast.LENGTH_SHORT).NewToast().show();
						FormReport.this.finish();
					}
				}catch (Exception err){
					Toast.makeText(FormReport.this,err.toString(),Toast.LENGTH_SHORT).show();
				}
			}

		});

	    //检测照片是否有防篡改密钥文件夹，如果没有，就添加
		try{
			File mDirs=new File(MyPhotoConfig.filepath);
			if(!mDirs.exists()) mDirs.mkdirs();
		}
		catch(Exception e){}
		//填充检查项目列表
		UpdateList();
		// This check must follow UpdateList, which is where isUpload gets set.
		if (isUpload){
			report_save.setEnabled(false);
		}
	}

	/**
	 * 从数据库读出设备所需检查的项目等内容，将结果的已检数据填充进列表，如果有已经保存的，就显示相应数据。如果保存并且上传，就冻结.
	 */
	private void UpdateList(){
		// ls holds the saved seq values in the same order as lsd, so ls.indexOf(seq) gives the
		// index of that seq's saved row in lsd.
		ArrayList<String> ls = new ArrayList<String>();
		ArrayList<HashMap<String,String>> lsd = new ArrayList<HashMap<String,String>>();
		//获取记录
		Cursor cr1=null;
		try{
			SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();

			//根据mfg_no,iopcd,due_date查找
			String sql_done="select seq,result,photo_name,para,empl,remark from pda_ele_oper_rep where iopcd=? and mfg_no=? and due_date=?";
			cr1=upDb.rawQuery(sql_done,new String[] {mugio, mfg_no, due_date});
			if (cr1!=null && cr1.getCount()>0){
				while (cr1.moveToNext()){
					ls.add(cr1.getString(0));
					HashMap<String, String> mapd = new HashMap<String, String>();
					mapd.put("seq", cr1.getString(0));
					mapd.put("result",cr1.getString(1));
					mapd.put("photo_name",cr1.getString(2));
					if (cr1.getString(2).isEmpty()){
					}
					if (!cr1.getString(3).isEmpty()){
						// The saved para value is comma separated: "12.5,3" gives para1 "12.5" and
						// para2 "3", while a single value, or more than two, leaves para2 empty.
						String[] paras = cr1.getString(3).split(",");
						mapd.put("para1", paras[0]);
						if (paras.length==2){
							mapd.put("para2", paras[1]);
						}else{
							mapd.put("para2","");
						}
					}else{
						mapd.put("para1", "");
						mapd.put("para2", "");
					}

					String remark = "";
					// Column 4 is empl; a non-null value marks the report as uploaded and is
					// stored under the item's remark key.
					if (cr1.getString(4) != null){
						remark  = cr1.getString(4);
						if (isUpload == false){
							isUpload = true;
						}
					}
					mapd.put("remark", remark);
					lsd.add(mapd);

					// The saved remark of any row fills the trouble field, and a later row
					// overwrites an earlier one.
					if (cr1.getString(5) !=null){
						if (!cr1.getString(5).isEmpty()){
							//不为空则填入，有也可能是空的，初始化的时候
							setremark(cr1.getString(5));
						}
					}
				}
			}
		}
		finally{
			if (cr1 != null){
				cr1.close();
				cr1=null;
			}
			// The link is closed in finally, so it is released even when the query throws.
			MTDBHelper.getDBHelper(this).closeLink();
		}
		
		//从主数据库中获取各项数据
		Cursor cr=null;
		try{
			SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
				
			String sql=
					"select pda_ele_no,pda_ele_part,pda_ele_content,pda_ele_request" 
							+ ",pda_ele_seq,pda_ele_type,if_rule,photo,para from pda_ele_oper" 
							+ " where pda_ele_mode=? and pda_ele_type=?";

			// Items are chosen by the first letter of the work order and the equipment type; for
			// example, "K123" queries mode "K".
			cr=dnDb.rawQuery(sql,new String[] {mugio.substring(0,1), ele_type});
			if (cr!=null && cr.getCount()>0){
				while (cr.moveToNext()){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("no", cr.getString(0));
					map.put("part",cr.getString(1));
					map.put("content",cr.getString(2));
					map.put("request",cr.getString(3));
					map.put("seq", cr.getString(4));
					map.put("type", cr.getString(5));
					map.put("rule", cr.getString(6));
					map.put("photo", cr.getString(7));
					map.put("para",cr.getString(8));

					//追加填充
					if (ls.contains(cr.getString(4))){
						//已有记录，填入保存过的数据
						HashMap<String,String> map_content = lsd.get(ls.indexOf(cr.getString(4)));
						map.put("result",map_content.get("result").toString());
						map.put("photo_name",map_content.get("photo_name").toString());
						map.put("para_text1",map_content.get("para1").toString());
						map.put("para_text2",map_content.get("para2").toString());
						map.put("remark",map_content.get("remark").toString());
					}else{
						//无对应数据，填入默认值
						map.put("result","√");
						map.put("photo_name","");
						map.put("para_text1","");
						map.put("para_text2","");
						map.put("remark","");
					}
					itemArray.add(map);
					
				}
			}
		}
		finally{
			if (cr != null){
				cr.close();
				cr=null;
			}
			MyDBHelper.getDBHelper(this).closeLink();
		}

		// The adapter receives itemArray itself, so setArrayVal changes are visible to it until
		// itemArray is replaced.
		YTReportAdapter listItemAdapter= new YTReportAdapter(this,itemArray);
		listitems.setAdapter(listItemAdapter);

	}
	
	/**
	 * 设置备注内容，如果已经上传，不能修改
	 * @param text
	 */
	private void setremark(String text) {
		trouble.setText(text);
		if (isUpload){
			trouble.setEnabled(false);
		}
	}
	

	/**
	 * 以下为照相动作
	 * 1.判断如果已经照过相，则确认后可以再照一次
	 * 2.没照相，直接照相
	 * @param position
	 */
	public void takePhoto(int position) {
		// Posi is kept in a field so the retake dialog's callback and the later camera result can
		// use it.
		Posi = position;

		// A non-empty photo_name means the item already has a photo, so retaking needs
		// confirmation.
		if (!((HashMap) itemArray.get(position)).get("photo_name").toString().equals("")){
			//条目已经拍过照
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(Messages.getString("FormReport.71"))
					.setMessage(Messages.getString("FormReport.72"))
					.setPositiveButton(Messages.getString("FormReport.73"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							//重拍，可以进去
							startTakePhoto(Posi);
						}
					})
					.setNegativeButton(Messages.getString("FormReport.74"), null)
					.create();
			d.show();		
		}else{
			startTakePhoto(Posi);
		}
	}	
	
	/**
	 * 照相程序启动，取不到文件名时不照相，否则直接启动
	 */
	//通过系统相机拍照
	public void startTakePhoto(int position){
		try{
			Posi = position;
			filename="";
			// getFileName shows a toast and returns "" when there is no user or the position is
			// rejected; in that case the camera is not opened.
			filename =getFileName(position);
			if (filename.isEmpty()){
				return;
			}
			// Name, index and the serialized item list are logged so onActivityResult can rebuild
			// them even if this activity was recreated while the camera ran.
			MyLog.TxtOutput("photo.txt", "name", filename, false);
			MyLog.TxtOutput("photoindex.txt", "index", String.valueOf(position), false);
			Gson gson = new Gson();
			MyLog.TxtOutput("report.json",gson.toJson(itemArray));
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file=new File(filetemppath+"tempimage.jpg");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        // The camera writes into the fixed temp file through this FileProvider URI, so each
	        // capture overwrites the previous one.
	        picFile = FileProvider.getUriForFile(this, "zaltafen.yt.FileProvider", file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, picFile);
			startActivityForResult(intent, MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
			}
			catch(Exception err){
			// Any failure while preparing the camera is shown in a dialog instead of ending the
			// activity.
			AlertDialog al = new AlertDialog.Builder(this).
					setTitle(Messages.getString("FormReport.81")).
					setMessage(err.toString()).
					setNegativeButton(Messages.getString("FormReport.82"),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						
					}
				}).
			create();
		al.show();	
		}
	}

	/**
	 * 返回文件名称，在文件操作时需要，注意其合法性
	 * @param position
	 * @return
	 */
	private String getFileName(int position) {
		String tempstr="";
		// Builds user_01_seq_mfgno_00_time000000.jpg; for example, user "E01", seq "3" and
		// equipment "M9" give "E01_01_3_M9_00_" + TimeSys(4) + "000000.jpg".
		if (position < itemArray.size() || position==8) {
			//取得员工号码
			String user = new SharedUser(this).getUser();
			if (user == null || user.length() == 0) {
				Toast.makeText(this, Messages.getString("FormReport.98"), Toast.LENGTH_SHORT).show();
				return "";
			}
			String index_code = ((HashMap) itemArray.get(position)).get("seq").toString();
			String quarter_code = "00";//第几季度检查，没有时占为00
			tempstr = user +  "_" + "01"  + "_"
					+ index_code  + "_"
					+ mfg_no +  "_"
					+ quarter_code +  "_" 
					+ MyTime.TimeSys(4) + "000000" + ".jpg";
		}else{
			Toast.makeText(this, Messages.getString("FormReport.86"), Toast.LENGTH_SHORT).show();
			return "";
		}

		return tempstr;
	}


	/**
	 * 重新写过返回动作，退出前先确认，防止没有保存就退出导致的数据丢失
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and the screen closes only on the positive button; every other
		// key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			// 定义一个AlertDialog
			AlertDialog al = new AlertDialog.Builder(this).
					setTitle(Messages.getString("FormReport.100")).
					setMessage(Messages.getString("FormReport.101")).
					setNegativeButton(Messages.getString("FormReport.102"),null).
					setPositiveButton(Messages.getString("FormReport.103"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FormReport.this.finish();
						}
					}).
			create();
			al.show();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 重新获取文件名称，在保存时重新存储一次文件名，解决因中断导致的部分丢失
	 * @return
	 */
	private String getLogFileName() throws IOException{
		// Each log file holds "key|value"; a value is used only when its key matches, otherwise
		// filename and Posi keep their current values.
		String logfilename = MyLog.readLog("photo.txt");
		String index = MyLog.readLog("photoindex.txt");
		
		if (logfilename != null) {
			String[] fileInfo = logfilename.split("\\|");
			if (fileInfo[0].equals("name")) {
				filename = fileInfo[1];
			}
		}
		if (index != null) {
			String[] indexInfo = index.split("\\|");
			if (indexInfo[0].equals("index")){
				Posi = Integer.parseInt(indexInfo[1]);
			}
		}
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList < HashMap < String, String >>>() {
		}.getType();
		String report_txt = MyLog.readLog("report.json");
		if (report_txt != null) {
			// The whole list is replaced from report.json, so map objects held before this call
			// are no longer in itemArray.
			itemArray =  gson.fromJson(report_txt, type);
		}
		// The result is always null; callers use only the fields set above.
		return null;
	}

	/**
	 * 对列表中某一已经照完相的项目进行填充，相应值，相应列
	 * @param position 列表的位置，0开始计数
	 * @param key 关键值
	 * @param val 付值
	 */
	public void setArrayVal(int position, String key, String val){
		// The map is changed in place, so set stores the same object back at its position.
		HashMap<String, String> map = (HashMap) itemArray.get(position);
		map.remove(key);
		map.put(key, val);

		itemArray.set(position, map);
	}


	/**
	 * 处理照相好的照片，转入指定文件夹中，对列表中的文件名进行赋值.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	//系统相机返回拍照图像
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);

		// When the capture is cancelled, the list and the temp file stay untouched.
		if(resultCode==RESULT_OK){
			try{
				//从记录中重新读取文件名、位置和列表数据
				filename = null;
				if (filename==null){
					getLogFileName();
				}
				if (filename.isEmpty()){
					getLogFileName();
				}
				if(filename == null)
					throw new Exception(Messages.getString("FormReport.111"));

				//进入图像处理，并重建一个文件，与照相取得的文件解除关联
				ImageHelper imh = new ImageHelper(filename,locationaddress);
				// The temp photo is loaded through ImageHelper, which is given the file name and
				// the current location text.
				Bitmap bitmap = imh.getImage(filetemppath+"tempimage.jpg");
				//对加水印的照片重新命名
				
				String file_des = MyStrDes.encoderByDES(filename, MySettings.DESKey);
				File file=new File(MyPhotoConfig.filepath + file_des);
				// An earlier file with the same encoded name is deleted before being rewritten.
				if(file.exists()) file.delete();
				FileOutputStream out=new FileOutputStream(file);
				if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)){
					out.flush();
					out.close();
				}
				//更新列表数据
				setArrayVal(Posi, "photo_name", filename);
				//删除临时图片
				deleteTempFile();

				YTReportAdapter adapter = (YTReportAdapter)listitems.getAdapter();
				adapter.setItem(Posi,"photo_name",filename);
				adapter.notifyDataSetChanged();

				// The message shows the item number counted from 1, so Posi 0 appears as item 1.
				ToastUtils.showLong(FormReport.this, Messages.getString("FormReport.115") + (Posi + 1) + Messages.getString("FormReport.116") + filename + Messages.getString("FormReport.117"));

			}catch(Exception ee){
				LogModel.printEx("YT**FormReport", ee);
				AlertDialog al = new AlertDialog.Builder(this).
						setTitle(Messages.getString("FormReport.118")).
						setMessage(ee.toString()).
						setNegativeButton(Messages.getString("FormReport.119"),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which){
								
							}
						}).
					create();
				al.show();	
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//删除拍照的临时文件
	private void deleteTempFile() {
		File tempfile = new File(filetemppath+"tempimage.jpg");
		if(tempfile.exists()) tempfile.delete();		
	}

	private boolean checkLastFormTime() throws ParseException {
		boolean lastTime = true;
		// Minimum gap in minutes between a report for one equipment number and a K report for a
		// different one.
		int min_dif = 30;

		//取出上一张检查报表的时间
		String sql = "select wdate, mfg_no from pda_ele_oper_rep where iopcd like 'K%' order by wdate desc limit 1";
		SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
		Cursor cr2 = upDb.rawQuery(sql,new String[] {});
		try {
		if (cr2!=null && cr2.getCount()>0) {
			cr2.moveToNext();
			String vwdate = cr2.getString(0);
			String vmfg_no = cr2.getString(1);
			// A newer report for the same equipment number passes at once; the gap applies only
			// across equipment numbers.
			if (!vmfg_no.equals(mfg_no)) {
				String nowdate = MyTime.TimeSys(0);
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date vwdate_a = dateformat.parse(vwdate);
				Date nowdate_b = dateformat.parse(nowdate);
				// Whole minutes, truncated: last 10:00:00 and now 10:29:59 give 29, below 30, so
				// the result is false.
				long timdif = (nowdate_b.getTime() - vwdate_a.getTime())/(1000 * 60);
				if (timdif < min_dif) {
					lastTime = false;
				}
			}
		}
		} finally {
			cr2.close();
			MTDBHelper.getDBHelper(this).closeLink();
		}
		return lastTime;
	}

	/**
	 * 功能：保存检查报表的信息，首先保存报表的每项信息，再保存表头信息
	 * @return 保存成功标识
	 */
	private boolean save(){
		boolean issave = false;
		//验证全部项目是否被完全检查
		try{
			//如果不为K类工单，直接不检查时间
			if (mugio.substring(0, 1).equals("K")){
				if (!checkLastFormTime()){
					//离上一笔表单时间小于30分钟
					handler.sendMessage(handler.obtainMessage(80,"上一笔表单维护时间距离现在不到30分钟，请稍后再保存！"));
					return issave;
				}
			}
		}catch(ParseException err){
			//异样什么也不处理
		}

		// Validation stops at the first failing item and names it by part and number.
		for (int i =0;i<itemArray.size();i++){
			HashMap<String,String> map = (HashMap<String, String>) itemArray.get(i);
			//1.为空，重点
			if (map.get("result").toString().isEmpty() && map.get("para").toString().isEmpty()){
				new MyToast(FormReport.this,map.get("part").toString()+map.get("no").toString() + Messages.getString("FormReport.125"),Toast.LENGTH_SHORT).NewToast().show();
				return issave;
			}
			//2.照片，重点。如果需要照片，但没有，不能保存
			if (map.get("photo").toString().equals("Y")){
				if (map.get("photo_name").toString().isEmpty()){
					new MyToast(FormReport.this,map.get("part").toString()+map.get("no").toString() + Messages.getString("FormReport.131"),Toast.LENGTH_SHORT).NewToast().show();
					return issave;
				}
			}
			//3判断其它项目，主要是需要填入的参数。一项或两项
			if (!map.get("para").toString().isEmpty()){
				String[] paras = map.get("para").toString().split(",");
				if (map.get("para_text1").toString().isEmpty()){
					new MyToast(FormReport.this,map.get("part").toString()+map.get("no").toString() + Messages.getString("FormReport.138"),Toast.LENGTH_SHORT).NewToast().show();
					return issave;
				}else{
					//第二项有，则判断第二项
					if (paras.length==2 && map.get("para_text2").toString().isEmpty()){
						new MyToast(FormReport.this,map.get("part").toString()+map.get("no").toString() + Messages.getString("FormReport.142"),Toast.LENGTH_SHORT).NewToast().show();
						return issave;
					}
				}
				
			}
		}
		//表数据,可以先删除，再添加.
		SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
		// Rows for this equipment number, due date, work order and plan number are deleted and
		// then written again, so a second save leaves no duplicate rows.
		upDb.execSQL("delete from pda_ele_oper_rep where mfg_no=? and due_date=? and iopcd=? and no=?",
				new Object[] {mfg_no, due_date, mugio, plan_no});
		Cursor cr_index = null;
		int signed = 0;
		try{
			try {
				String sel = "select count(*) from pda_ele_oper_sign where mfg_no=? and iopcd=? and due_date=?";
				// The count decides below whether the sign row is updated or inserted.
				cr_index = upDb.rawQuery(sel, new String[]{mfg_no, mugio, due_date});
				if (cr_index != null && cr_index.getCount() > 0) {
					cr_index.moveToNext();
					signed = cr_index.getInt(0);
				}
			}finally {
				if (cr_index != null){
					cr_index.close();
					cr_index = null;
				}
			}

			String wdate = MyTime.TimeSys(0);
			for (int j = 0;j<itemArray.size();j++){
				HashMap<String,String> map = (HashMap<String, String>) itemArray.get(j);
				String paras ="";
				String result =map.get("result").toString();
				// For parameter items the result is stored empty and the values are joined with
				// "|", for example "3.1|2.0".
				if (!map.get("para").toString().isEmpty()){
					result = "";
					String[] paras2 = map.get("para").toString().split(",");
					if (paras2.length==2){
						paras = map.get("para_text1").toString() + "|" + map.get("para_text2").toString();
					}else{
						paras = map.get("para_text1").toString();
					}
				}

				String remark ="";
				// The trouble text is written only with the first item's row.
				if (j==0){
					remark = trouble.getText().toString();
				}

				//部件编号，工单类型[K],维保･修理モード（M-保养,K-故障,F-修理,I-安装）,项目序号,检查结果,照片,维修内容
				String sql="insert into pda_ele_oper_rep(mfg_no,iopcd,due_date,no,result,mode,seq,type,ifrule,photo_name,para,remark,wdate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

				upDb.execSQL(sql, new Object[] {
						mfg_no,
						mugio,
						due_date,
						plan_no,
						result,
						mugio.substring(0, 1),
						map.get("seq").toString(),
						map.get("type").toString(),
						map.get("rule").toString(),
						map.get("photo_name").toString(),
						paras,
						remark,
						wdate});
			}
			//表头数据,最后引
			String strsql ="";
			Object[] signArgs;
			//如果存在，就更新
			if (signed > 0) {
				strsql = "update pda_ele_oper_sign set deal_date=? where mfg_no=? and iopcd=? and due_date=?" ;
				signArgs = new Object[] {MyTime.TimeSys(1), mfg_no, mugio, due_date};
			} else {
				strsql = "insert into pda_ele_oper_sign(mfg_no,iopcd,due_date,deal_date,name1,name2) values(?,?,?,?,?,?)";
				signArgs = new Object[] {mfg_no, mugio, due_date, MyTime.TimeSys(1), "", ""};
			}
			if (!strsql.isEmpty()) {
				upDb.execSQL(strsql, signArgs);
			}

			// Reached only if every statement ran; an exception skips this line and propagates to
			// the save button's click handler.
			issave = true;
		}
		finally{
			MTDBHelper.getDBHelper(this).closeLink();
		}

		return issave;
	}

	
	private void getLocation(){
		try{
			//1.监听百度定位
			UserUtil userUtil = UserUtil.selUserInfo(this);
			
			LogModel.i("YT**FormReport", "Photo_loc,"+userUtil.getPhoto_loc());
			
			LocationClientOption option = new LocationClientOption();
			// These options ask for the street address and a location description, which the
			// listener joins into locationaddress.
			option.setIsNeedAddress(true);
			//可选，设置是否需要地址信息
			
			option.setNeedNewVersionRgc(true);
			//可选，设置是否需要最新版本的地址信息
			
			option.setIsNeedLocationDescribe(true);
			//可选，是否需要地址描述
			mLocationClient = new LocationClient(getApplicationContext());
			//声明LocationClient类
			mLocationClient.registerLocationListener(myListener);
			//注册监听函数
			mLocationClient.setLocOption(option);
			// Results arrive in myListener, which restarts or stops this client.
			mLocationClient.start();
			//调用LocationClient的start()方法，便可发起定位请求
		}catch(Exception e){
			MyLog.TxtOutput("ytmainLog.txt", "LocErr", e.toString()+MyTime.TimeSys(0), true);
		}
		
	}
	
	//实现定位回调
	private final BDAbstractLocationListener myListener = new BDAbstractLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			int locTyp = location.getLocType();
			// The three location types below show a failure toast and leave locationaddress
			// unchanged.
			if (locTyp==167){
				Toast.makeText(FormReport.this, "定位失败，没有对应的位置信息", Toast.LENGTH_LONG).show();
			}else if (locTyp==63){
				Toast.makeText(FormReport.this, "网络定位失败，请检查网络是否畅通！", Toast.LENGTH_LONG).show();
			}else if (locTyp==62){
				Toast.makeText(FormReport.this, "无法获取定位，一般为手机原因，可以试试重启手机！", Toast.LENGTH_LONG).show();
			}else{	
				String province = location.getAddrStr();
				String city = location.getCity();
				String county = location.getDistrict();
				String town = location.getStreet();
				String village = location.getStreetNumber();
				String locdes = location.getLocationDescribe();
				
				// Without an address string the request is restarted, so the listener runs again.
				if (province==null){
					//重新定位
					mLocationClient.restart();
				}else{
					// City, district, street, number and description are joined without
					// separators, and longitude and latitude are added on a new line.
					locationaddress=city + county + town + village + locdes;
					locationaddress=locationaddress +"\n经度:" + location.getLongitude() + ",纬度:" + location.getLatitude();
					
					Toast.makeText(FormReport.this, locationaddress, Toast.LENGTH_LONG).show();
					
					//已获取定位，停止定位
					if (mLocationClient!=null) mLocationClient.stop();
				}
			}
		}
	};
	
    Handler handler = new Handler(){
    	public void handleMessage(Message msg){
			// Messages that arrive while the activity is finishing are passed to the default
			// handling, so no dialog opens on a closing screen.
			if (FormReport.this.isFinishing()){
				super.handleMessage(msg);
				return;
			}
			switch (msg.what){
				case 80:
					//提示结果
					vdialog = new AlertDialog.Builder(FormReport.this);
					vdialog.setTitle("信息提示：");
					// A leading "java.lang.Exception:" is removed so the dialog shows only the
					// message text.
					vdialog.setMessage(msg.obj.toString().replaceAll("java.lang.Exception:","").trim());
					vdialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {}
					});
					if (!FormReport.this.isFinishing()) vdialog.show();
				break;
				// Message 100 refreshes the photographed item through showItems.
				case 100:
					showItems();
					break;
				default:break;
			}
    		
    	}
    };

	/**
	 * Applies the current filename to the item at Posi in both the list and the adapter, deletes
	 * the temp file and confirms with a toast, reporting any error in a dialog.
	 */
	private void showItems() {
		//列出填充项数据
		try{
			setArrayVal(Posi, "photo_name", filename);

			deleteTempFile();

			YTReportAdapter adapter = (YTReportAdapter)listitems.getAdapter();
			adapter.setItem(Posi,"photo_name",filename);
			adapter.notifyDataSetChanged();

			ToastUtils.showLong(FormReport.this, Messages.getString("FormReport.115") + (Posi + 1) + Messages.getString("FormReport.116") + filename + Messages.getString("FormReport.117"));

		}catch(Exception ee){
			LogModel.printEx("YT**FormReport", ee);
			AlertDialog al = new AlertDialog.Builder(this).
					setTitle(Messages.getString("FormReport.118")).
					setMessage(ee.toString()).
					setNegativeButton(Messages.getString("FormReport.119"),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							
						}
					}).
					create();
			al.show();
		}
	}
}
