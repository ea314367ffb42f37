/*
 * Shows one screen for choosing a manufacturing number, viewing its details, photographing the
 * item for it and saving the photo's record. onCreate fills the spinner from the spe_mfg_no table
 * in the MyDBHelper database. Each selection refills the detail table, rebuilds itemArray in
 * UpdateList1a and binds it in UpdateList. startTakePhoto writes filename, Posi and itemArray to
 * log files before opening the camera, and onActivityResult reads them back through getLogFileName
 * before storing the image under a DES-encoded name. save writes rows to pda_spe_mfg_no1 in the
 * MTDBHelper database, and QueryList merges both databases into a summary list.
 */
package zaltafen.yt.ytoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class FormSpeDuiCe extends Activity {
	// 属性  
	Spinner mfglist;
	/**
	 * Rows are HashMap<String,String> with index 0 as a header row, which is why save starts its
	 * loops at 1; UpdateList1a and getLogFileName replace the whole list rather than editing it.
	 */
	ArrayList itemArray = new ArrayList();
	TableLayout tblay;
	Button import_save;
	Button query1;
	ListView listitems;
	/**
	 * Set first from the PlanInfo extra, then from the first spinner-query row, then from each
	 * spinner selection; the queries, getFileName and save all read it.
	 */
	String mfg_no ="" ;
	String current_user = "";
	/**
	 * getFileName prefixes it with "0", so "1" becomes the "01" part of the file name.
	 */
	String quarter = "1";
	String due_date = "2016-02-01";
	
	/**
	 * Content URI handed to the camera as EXTRA_OUTPUT so the image lands in the temporary file.
	 */
	Uri picFile;
	String filename = "";
	/**
	 * List row that receives the photo result; stays -1 until startTakePhoto runs, and 99 marks a
	 * photo that updates no row.
	 */
	int Posi = -1;
	/**
	 * Overwritten by the first row of the spinner query and written with every saved row.
	 */
	String spe_no = "20191101";
	/**
	 * Element 1 of the PlanInfo extra becomes mfg_no.
	 */
	String[] planinfo = null;
	
	//临时存储文件的路径
	String filetemppath = Environment.getExternalStorageDirectory() + "/ZaltaFen/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{			
			// Registers with the application's activity list; onDestroy removes it again.
			MyApplication.getInstance().addActivity(this); 
			setContentView(R.layout.ofl_formspeduice);

			String tempmark1 = "";
	        // When extras exist, the spinner query is narrowed to planinfo[1] and tempmark1 "A"
	        // keeps the all-entries item out of the spinner.
	        Bundle bundle = this.getIntent().getExtras();
	        if (bundle !=null) {
	        	planinfo = bundle.getStringArray("PlanInfo");
	        	 
	        	mfg_no = planinfo[1];
	        	tempmark1 = "A";
	        }
			
			tblay = (TableLayout) findViewById(R.id.custtb);
			
	        
			String tempa = "";
			String[] tempargs = new String[] {};
			// The filter clause and its argument are added together, so the placeholder count
			// always matches tempargs, which is empty when there is no filter.
			if (mfg_no!="")
			{
				tempa = " and mfg_no=?";
				tempargs = new String[] {String.valueOf(mfg_no)};
			}
			//查询数据
			Cursor cr = null;
			try
			{
				SQLiteDatabase dnDb = (MyDBHelper.getDBHelper(this)).openLink();
				String sql = "select  _id,mfg_no,spe_no  from spe_mfg_no where  1=1  " + tempa + " order by mfg_no asc";
				cr = dnDb.rawQuery(sql, tempargs);
				int cnt = cr.getCount();
				if (cnt > 0) {  
					ArrayList<String> arr = new ArrayList<String>();
					// The all-entries item is added first only when no extras were passed, so it
					// becomes the first spinner entry.
					if(tempmark1 == "")
					{
						arr.add("全部");
					}
					for (int i = 0; i < cnt; i++){
						cr.moveToNext();  
						// spe_no is taken only from the first row in mfg_no order; for rows A1
						// then B2, spe_no keeps A1's value even after B2 is selected, because the
						// listener does not update it.
						if(i==0){
							mfg_no = cr.getString(1);
							spe_no = cr.getString(2);
						}
						arr.add(cr.getString(1));
					}
					ArrayAdapter<String> ap = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arr);
					ap.setDropDownViewResource(R.layout.ofl_spinneritem);
					mfglist = (Spinner) findViewById(R.id.spinnercust);
					mfglist.setAdapter(ap);
					mfglist.setOnItemSelectedListener(clicklistener); 
				} else {
					new MyToast(this,Messages.getString("FormCust.1"),Toast.LENGTH_SHORT).NewToast().show();
				}
			}
			finally
			{
				// The link is closed only when the query produced a cursor.
				if (cr!= null) {
					cr.close();
					MyDBHelper.getDBHelper(this).closeLink();
				}
			}
			
			listitems = (ListView) findViewById(R.id.listimportant);
			import_save = (Button) findViewById(R.id.import_save);
			// The screen closes only when save returns true; exceptions from save are shown as a
			// toast.
			import_save.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					try {
						if (save()==true) {
							new MyToast(FormSpeDuiCe.this,Messages.getString("FormSpeDuiCe.02"),Toast.LENGTH_SHORT).NewToast().show();	
							FormSpeDuiCe.this.finish();	
						}
					} catch(Exception err) {
						Toast.makeText(FormSpeDuiCe.this,err.toString(), Toast.LENGTH_SHORT).show();	
					}
				}
			});
			query1 = (Button) findViewById(R.id.query1);
			// QueryList swaps in a summary adapter, replacing the photo-item adapter on the same
			// ListView.
			query1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					try {
						QueryList();
						new MyToast(FormSpeDuiCe.this, "查询完成！",Toast.LENGTH_SHORT).NewToast().show();
					} catch(Exception err) {
						Toast.makeText(FormSpeDuiCe.this,err.toString(), Toast.LENGTH_SHORT).show();	
					}
				}
			});
			
		} catch(Exception err) {
			new MyToast(this,err.toString(), Toast.LENGTH_SHORT).NewToast().show();   
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this); 
	}

	private AdapterView.OnItemSelectedListener clicklistener = new AdapterView.OnItemSelectedListener() {  
		public void onItemSelected(AdapterView parent, View view, int position, long id) {  
			try
			{
				// The selected text becomes mfg_no; choosing the all-entries label sets it to that
				// label.
				String mfg = parent.getSelectedItem().toString() ;
				SQLiteDatabase dnDb = (MyDBHelper.getDBHelper(FormSpeDuiCe.this)).openLink(); 			
				Cursor cr = null;

				try
				{ 
					mfg_no = mfg;
					// 查询客户
					String sql = "select sname,machinespec  from spe_mfg_no where mfg_no=?"; 
					cr = dnDb.rawQuery(sql, new String[] {mfg});               	
					// The labels pair by index with the two selected columns, sname and
					// machinespec, and the loop runs to the column count, which is 2.
					final String[] clmnames={Messages.getString("FormCust.4"),Messages.getString("FormSpeDuiCe.2")};
					// Clearing first keeps rows from an earlier selection from piling up.
					tblay.removeAllViews();	

	            	int clms = 0; 
	            	if(cr.getCount() > 0){
	            		cr.moveToFirst();
	            		clms=cr.getColumnCount();
	            		for (int i=0; i<clms;i++){    
	            			TableRow row=new TableRow(FormSpeDuiCe.this);    		
	            			// The row height is 40 pixels.
	            			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,40));    	
	            			row.setGravity(20); 
	            			row.setPadding(1, 0, 1, 0);
	            			TextView tit = new TextView(FormSpeDuiCe.this);
	            			tit.setTextAppearance(FormSpeDuiCe.this,R.style.TextView);
	            			EditText con = new EditText(FormSpeDuiCe.this);
		            		con.setTextAppearance(FormSpeDuiCe.this,R.style.EditText);
	            			// Disabled EditTexts show the values without letting them be edited.
	            			con.setEnabled(false); // 禁用  
	            			tit.setText(clmnames[i]+":");			    
	            			con.setText(cr.getString(i)+"        ");    	
	            			row.addView(tit);
	            			row.addView(con);	    
	            			tblay.addView(row);			
	            		}    
	            	} 	
				}
				finally
				{
					if (cr!=null) {
						cr.close();
					}
					// Runs in finally even when no cursor was opened.
					MyDBHelper.getDBHelper(FormSpeDuiCe.this).closeLink();
				}  
				// itemArray must be rebuilt before UpdateList binds it.
				UpdateList1a();
				UpdateList(); // 更新listview
			} catch(Exception err) {
				new MyToast(FormSpeDuiCe.this, err.toString(),Toast.LENGTH_SHORT).NewToast().show();   
			} 
		}
		public void onNothingSelected(AdapterView parent) {
			// 什么都没选择的时候回调
		}
	};
	
	/*生成当前作番的拍照项目列表*/
	private void UpdateList1a(){

		ArrayList<String> seqList;
		try
		{ 
			// A fresh list each call, so rows from the previous selection are dropped.
			itemArray = new ArrayList();
			seqList = new ArrayList<String>();	
			ArrayList<HashMap<String,String>> doneList = new ArrayList<HashMap<String,String>>();  //转入已做的项目 	
			// 重新查询
			String sql_done = "select file_name,create_date  from pda_spe_mfg_no1  where mfg_no=? ";
			SQLiteDatabase upDb = (MTDBHelper.getDBHelper(this)).openLink();
			Cursor cr1 = null;  
			String tempfilepath = "";
			try
			{	
				// Reads saved photo records from the MTDBHelper database; tempfilepath ends
				// holding the last row's file_name.
				cr1 = upDb.rawQuery(sql_done, new String[] {String.valueOf(mfg_no)});
				if(cr1 != null && cr1.getCount() > 0){
					while(cr1.moveToNext()){
						seqList.add(cr1.getString(0));
						HashMap<String,String> mapd=new HashMap<String,String>();
						mapd.put("result", "Y");
						mapd.put("filepath", cr1.getString(0));
        				mapd.put("time", cr1.getString(1));

        				tempfilepath = cr1.getString(0);
        				 
		                doneList.add(mapd);
					}
				} 
			
			}
			finally
			{
				if (cr1!=null) {
					cr1.close();
				}
				MTDBHelper.getDBHelper(this).closeLink();
			}
			//第一行：表头
			HashMap<String, String> map1=new HashMap<String, String>();			
			// Header row at index 0; its empty result is never checked, because save starts at
			// index 1.
			map1.put("quarter", ""); 
			map1.put("no", "No"); 
			map1.put("items", Messages.getString("FormSpeDuiCe.01")); 
			map1.put("result","");
			map1.put("photo", ""); 
			map1.put("file", ""); 
			map1.put("time", ""); 
			itemArray.add(map1);

            // The single item row is added only for a specific number; the all-entries choice
            // leaves only the header.
            if (!mfglist.getSelectedItem().toString().equals("全部"))
            {
            	//第二行：对策拍照项目
    			HashMap<String, String> map2=new HashMap<String, String>();
    			map2.put("quarter", "04"); 	
    			map2.put("no", "01"); 
    			if( tempfilepath == "")
    			{
    				map2.put("items", "PM主机马达盖对策"); 
        			map2.put("photo_name", ""); 

    			}
    			else
    			{
    				// When a stored file name was read, the item text shows it.
    				map2.put("items", "PM主机马达盖对策A已拍摄"+ tempfilepath); 
        			map2.put("photo_name", tempfilepath); 
    			}
    			// result is preset to "Y" so save's empty-result check passes; file stays empty
    			// until onActivityResult fills it.
    			map2.put("result", "Y"); 
    			map2.put("photo", "Y");
    			map2.put("photo_name", "");
    			map2.put("file","");
    			map2.put("time","");
    			itemArray.add(map2);
            }
   
		}
		catch(Exception err)
		{  
		}
	}
	
	/*显示信息*/
	private void UpdateList(){
       
		// The keys no, items and photo map in order to the three view ids of ofl_formimport_list.
		MyListAdapter_SpeDuiCe listItemAdapter = new MyListAdapter_SpeDuiCe(this,itemArray,
				R.layout.ofl_formimport_list,    
				new String[] {"no", "items","photo"},   
				new int[] {R.id.import_no,R.id.import_items,R.id.import_p}
		);
		 
		listitems.setAdapter(listItemAdapter);       
	}
	
	/*在指定Listview行进行拍照操作*/
	public void startTakePhoto(int position){
		
		try{
			// Posi is stored before the permission check, but the method returns after requesting
			// permission, so the camera opens only on a later call made once the permission is
			// granted.
			Posi = position;
			//判断是否有拍照权限
			if (ContextCompat.checkSelfPermission(FormSpeDuiCe.this,
					Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED){
				
				ActivityCompat.requestPermissions(FormSpeDuiCe.this,
						new String[]{Manifest.permission.CAMERA},
						11003);
				return;
			}
        	//获得文件名
        	filename = "";
        	// An empty name stops here; getFileName has already shown its own toast.
        	filename = getFileName(position);
        	if(!filename.isEmpty()) {
        		//写入日志
    	   		MyLog.TxtOutput("photo.txt", "name", filename, false);	
    	   		MyLog.TxtOutput("photoindex.txt", "index", String.valueOf(position), false);	
    	   		Gson gson = new Gson();
    	   		MyLog.TxtOutput("import.json", gson.toJson(itemArray)); 
        		//打开拍照
        		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            	// The camera always writes to the same tempimage.jpg under filetemppath, so each
            	// new shot replaces the last.
            	File pictureFile = new File(filetemppath, "tempimage.jpg");  
				//设定相机拍出的照片的存放路径
            	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            	// The authority string must match the FileProvider the app declares, or
            	// getUriForFile throws and the error dialog is shown.
            	picFile = FileProvider.getUriForFile(this, "zaltafen.yt.FileProvider", pictureFile);
            	intent.putExtra(MediaStore.EXTRA_OUTPUT, picFile);
            	startActivityForResult(intent, MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
        	}
    	}catch(Exception err){
    		AlertDialog al = new AlertDialog.Builder(this)
					.setTitle(Messages.getString("FormImportant.69"))
					.setMessage(err.toString())
					.setNegativeButton(Messages.getString("FormImportant.70"), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {      
		                }
		            })
		            .create();
		    al.show(); 
    	}
	}
	
	/*更新指定的listitem视图中的某个内容*/
	public void updateResult(int position, String res){
		try{		
			// Replaces only the result entry of the row in place; a position outside the list
			// throws and is ignored by the catch.
			HashMap<String, String> map = (HashMap<String, String>) itemArray.get(position);	
			map.remove("result");
			map.put("result", res);
			itemArray.set(position, map);
		}catch(Exception err){
			//position 不存在时忽略
		}
	}
	
	
	/*获得拍照操作图片的名称*/
	private String getFileName(int position){
		String  index_code = "";
		//获取文件名，编号命名规则是：工号_01_序号_作番_季度_日期.jpg
		SharedUser current_update = new SharedUser(this);
		String current_user = current_update.getUser();
		// Position 99 is accepted beyond the list size; every other position must index into
		// itemArray.
		if (position>= itemArray.size() && position != 99) {
			Toast.makeText(FormSpeDuiCe.this, Messages.getString("FormImportant.74"), Toast.LENGTH_SHORT).show(); 
			return "";
		} else {
			if (position== 99) {
				index_code = String.valueOf(position);
			} else {
				// A "0" is prefixed to the position, so 1 gives "01" while 12 gives "012".
				index_code = "0" + position;
			}			
		} 
		String quarter_code = "0" + quarter;
		// For user E1, position 1, mfg_no M9 and quarter "1", this gives "E1_01_01_M9_01_"
		// followed by MyTime.TimeSys(4) and "000000.jpg".
		String fileStr = current_user + "_"+"01"+"_"
				+ index_code + "_" + mfg_no + "_" + quarter_code + "_" + MyTime.TimeSys(4) + "000000.jpg";
		//工号为空（null 或空串）时不生成文件名
		if(!fileStr.startsWith("null_") && !fileStr.substring(0,1).equals("_")){
			
		} else {
			// Names are rejected when the user is null, which concatenates to "null_", or empty,
			// which leaves a leading underscore.
			Toast.makeText(FormSpeDuiCe.this, Messages.getString("FormImportant.86"), Toast.LENGTH_SHORT).show(); 
			return "";
		}
		return fileStr;
	}	
	
	/**返回事件监听*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key; the screen finishes only through the dialog's
		// positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {  
			AlertDialog al = new AlertDialog.Builder(this)
				.setTitle(Messages.getString("FormImportant.88"))
				.setMessage(Messages.getString("FormSpeDuiCe.03"))
                .setNegativeButton(Messages.getString("FormImportant.90"), null)
                .setPositiveButton(Messages.getString("FormImportant.91"), new DialogInterface.OnClickListener(){   
                    public void onClick(DialogInterface dialog, int which) {      
                    	FormSpeDuiCe.this.finish();         
                    }   
                }) 
                .create();
            al.show();    
			return true;     
		} 
		return super.onKeyDown(keyCode, event);
	}
	

	
	/***
	 * 从日志文件中恢复文件名、拍照位置和列表数据
	 * @return 始终为 null
	 * @throws IOException
	 */
	private String getLogFileName() throws IOException{
	   	// Each log line is split on a pipe and used only when its first field matches the key
	   	// startTakePhoto wrote; for example "index|3" sets Posi to 3.
	   	String logFileName = MyLog.readLog("photo.txt");
	   	String index  = MyLog.readLog("photoindex.txt");
	   	//分割字符串
	   	if(logFileName != null){
	   		String[] fileInfo = logFileName.split("\\|");
	   		if(fileInfo[0].equals("name"))
	   		filename = fileInfo[1];
	   	}
	   	if(index != null){
	   		String[] indexInfo = index.split("\\|");
	   		if(indexInfo[0].equals("index"))
	   			Posi = Integer.parseInt(indexInfo[1]);
	   	}
	   	Gson gson = new Gson();
	   	// The TypeToken carries the generic type so Gson rebuilds a list of string maps, which
	   	// replaces itemArray.
	   	Type type =new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
	   	String import_txt = MyLog.readLog("import.json");
	   	if(import_txt != null)
	   		itemArray = gson.fromJson(import_txt, type);
	   	// Callers depend only on the changes to filename, Posi and itemArray.
	   	return null;
	}
	
	/*拍照返回事件*/
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture is handled; any other result code leaves the temporary image
        // in place.
        if (resultCode == Activity.RESULT_OK)
        {
        	try{
        		//从日志重新读取文件名和相关数据
        		filename = null;
        		if(filename == null){
   				   	getLogFileName();
        		}
        		if(filename.isEmpty()){
        			getLogFileName();
        		}
        		if(filename == null)
        			throw new Exception(Messages.getString("FormImportant.99"));
        		// The image is read back from the temporary file the camera wrote.
        		Bitmap bitmap = (new ImageHelper(filename)).getImage(filetemppath + "tempimage.jpg");
        		// The stored file is named by DES-encoding filename with MySettings.DESKey inside
        		// MyPhotoConfig.filepath, and an existing file of that name is deleted first.
        		String file_des = MyStrDes.encoderByDES(filename, MySettings.DESKey);       		
	            File file = new File(MyPhotoConfig.filepath + file_des);            
	            if(file.exists()) {  
	            	file.delete();  
	            }   
	            FileOutputStream out = new FileOutputStream(file);            	
        		// Compresses the image as JPEG at quality 100.
        		if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {  
        			out.flush();  
        			out.close();  
        		}
        		//更新列表数据
        		if(Posi != 99){
	        		// Records the new file name and capture time on the target row so save can
	        		// write them.
	        		HashMap<String, String> map = (HashMap<String, String>) itemArray.get(Posi);
	    			map.remove("file");
	    			map.remove("time");
	    			map.put("file",filename); 
	    			map.put("time", MyTime.TimeSys(0)); 
	    			itemArray.set(Posi, map);	  
        		}
        		// The temporary image is removed once its copy is written.
        		deleteTempFile();
        		if(Posi == 99)
        		  new MyToast(FormSpeDuiCe.this, Messages.getString("FormImportant.105") + filename + Messages.getString("FormImportant.106"),Toast.LENGTH_SHORT).NewToast().show();         		  
        		else
        		  new MyToast(FormSpeDuiCe.this, Messages.getString("FormImportant.107") + Posi + Messages.getString("FormImportant.108") + filename + Messages.getString("FormImportant.109"),Toast.LENGTH_SHORT).NewToast().show();	
        	}catch(Exception ee){
        		AlertDialog al = new AlertDialog.Builder(this)
				.setTitle(Messages.getString("FormImportant.110"))
				.setMessage(ee.toString())
				.setNegativeButton(Messages.getString("FormImportant.111"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {      
	                }
	            })
	            .create();
	            al.show(); 
        	}
        }
    }	
	
	@Override
	public void onResume() {  
        super.onResume();  
	}	
	

    /*
     * 删除临时文件
     * */
    private void deleteTempFile(){
    	//删除临时文件
		File tempfile = new File(filetemppath, "tempimage.jpg");
		if(tempfile.exists()){
			tempfile.delete();
		}
    }


	//保存信息
	private boolean save(){
		String sql = "";
		boolean isSaved = false;
		// Saving needs one specific number, because the delete and insert statements below use
		// mfg_no.
		if(mfglist.getSelectedItem().toString().equals("全部"))
	    {
			new MyToast(this, "作番不能选择全部！",Toast.LENGTH_SHORT).NewToast().show();

			return isSaved;
	    }
		//逐条验证，验证失败提示
		for(int i=1;i<itemArray.size();i++){
			HashMap<String, String> map = (HashMap<String, String>) itemArray.get(i);
			if(map.get("result").toString().isEmpty()){
				new MyToast(this, Messages.getString("FormImportant.114"),Toast.LENGTH_SHORT).NewToast().show();    
				return isSaved; 
			}
			if(!map.get("photo").toString().isEmpty()){
				if(map.get("file").toString().isEmpty()){
				}
			}
		}

		//逐条插入
		SQLiteDatabase upDb = (MTDBHelper.getDBHelper(this)).openLink(); 	
		try{
			for(int j=1;j<itemArray.size();j++){
				HashMap<String, String> map = (HashMap<String, String>) itemArray.get(j);
				String quarter = map.get("quarter").toString();
				String imp_pic = map.get("file").toString();
				
				// The delete runs before every insert, so the table keeps one row per mfg_no,
				// namely the one from the last item row.
				upDb.execSQL("delete from pda_spe_mfg_no1 where mfg_no=? ", new Object[] {mfg_no});
				String ServerDate = MyTime.TimeSys(1);
				// The date and time parts from MyTime are joined with a space to form create_date.
				String dealtime = ServerDate + " " + MyTime.TimeSys(2);
		     	
				sql="insert into pda_spe_mfg_no1" 
					+ "(mfg_no,spe_no,file_name,memo,creator,create_date)" 
					+ " values" 
					+ "(?,?,?,?,?,?)"; 
				// The memo column stores the item's number from the no key.
				upDb.execSQL(sql, new Object[] {
					mfg_no,
					spe_no,
					map.get("file").toString(),
					map.get("no").toString(),
					current_user,
					dealtime});  
			}
			// Logs the text of the last insert statement.
			Log.e("import_sql",sql);
		} finally {
			MTDBHelper.getDBHelper(this).closeLink();
		}
    	// Reaching this line means every insert ran; a database error throws to the click handler
    	// instead.
    	return true; 
	}
	
	
	private void QueryList(){
		String mfg = "";
    	
		ArrayList<String> seqList ;
		int i = 0;	
		seqList = new ArrayList<String>();	
		ArrayList<HashMap<String,String>> doneList = new ArrayList<HashMap<String,String>>();  //转入已做的项目
		
		String tempa = "";
		String[] tempargs = new String[] {};
		// The same filter clause and argument are reused by both queries below.
		if (!(mfglist.getSelectedItem().toString()).equals("全部") )
		{		
			mfg = mfglist.getSelectedItem().toString();
			tempa = " and mfg_no=?";
			tempargs = new String[] {mfg};
		}	
       	//查询数据
    	String sql_done = "select mfg_no,spe_no,machinespec,sname,'' as file_name,'' as memo,'' as creator,'' as create_date "
    			+ " from spe_mfg_no  where 1=1  " + tempa
         		+ "order by mfg_no asc";            	
    	
        Cursor cr = null; 

            try{
                SQLiteDatabase dnDb = (MyDBHelper.getDBHelper(this)).openLink();
                cr = dnDb.rawQuery(sql_done, tempargs); 
                    
            	if(cr.getCount() > 0){
            		while(cr.moveToNext()){ 
    					seqList.add(cr.getString(0)+"-"+cr.getString(1)+"-"+cr.getString(2));
	                		// The header row is added once, before the first data row, and only
	                		// when the query returns rows.
	                		if(i==0) {	
	                			HashMap<String,String> mapdaa=new HashMap<String,String>();
	                			mapdaa.put("mfg_no", "作番 "); 
	                			mapdaa.put("spe_no", "对策代号");     
	                			mapdaa.put("machinespec", "主机型号");     
	                			mapdaa.put("sname", "客户名称");     
	                			mapdaa.put("file_name", "文件名");     
	                			mapdaa.put("memo", "编号");     
	                			mapdaa.put("creator", "建立者");     
	                			mapdaa.put("create_date", "建立日期");   					                      
			
	                			doneList.add(mapdaa);
	                		}  
        		
	                		HashMap<String,String> mapd=new HashMap<String,String>();
		            		mapd.put("mfg_no", cr.getString(0));
	                		mapd.put("spe_no", cr.getString(1));
	                		mapd.put("machinespec", cr.getString(2));
	                		mapd.put("sname", cr.getString(3));
	                		mapd.put("file_name", cr.getString(4)); 
	                		mapd.put("memo", cr.getString(5)); 
	                		mapd.put("creator", cr.getString(6)); 
	                		mapd.put("create_date", cr.getString(7)); 
	                		doneList.add(mapd);
	      	
	                		i++;
            		}
    			}
            	     
            }finally{
            	if(cr!= null){          		
            		cr.close();
            	}
            	MyDBHelper.getDBHelper(this).closeLink();
            }
        
            //转入已维护
            String sql_done1 = "select mfg_no,spe_no,file_name,memo,creator,create_date  from pda_spe_mfg_no1  where 1=1  "+ tempa 
            		+ "order by mfg_no asc";
        	Cursor cr1 = null; 
        
	        try{
	        	SQLiteDatabase upDb = (MTDBHelper.getDBHelper(this)).openLink();
	        	cr1 = upDb.rawQuery(sql_done1, tempargs);

	            if(cr1 != null && cr1.getCount() > 0){
        			while(cr1.moveToNext()){ 
        				// Each saved record copies its file_name and create_date into every
        				// summary row with the same mfg_no; when a number has several records, the
        				// last one read wins.
        				seqList.add(cr1.getString(0)+"-"+cr1.getString(1)+"-"+cr1.getString(2));
        				for (HashMap<String, String> hashMap : doneList) {
	        				if (hashMap.get("mfg_no").equals(cr1.getString(0)))
	        			    {  
	        					hashMap.put("file_name", cr1.getString(2)); 
	        					hashMap.put("create_date", cr1.getString(5)); 
	        			    }   
        				}
        				i++;
        			}
        		}
			            
			} finally {
				if (cr1!=null) {
					cr1.close();
				}
				MTDBHelper.getDBHelper(this).closeLink();
			} 
	       
	        // Only five of the eight keys are shown, and the header row's labels appear as the
	        // first list entry.
	        SimpleAdapter adapter = new SimpleAdapter(this, doneList,
					R.layout.ofl_speduice_item,
					new String[] { "mfg_no", "sname","machinespec","file_name","create_date" },
					new int[] { R.id.mfg_no,R.id.sname,R.id.machinespec,R.id.file_name,R.id.create_date});
			listitems.setAdapter(adapter);
	}
}
