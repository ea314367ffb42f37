/*
 * Hosts a WebView form page and connects it to the device: it posts the user and phone identifiers
 * to the configured online URL, then handles the page's navigation, alerts, file chooser,
 * downloads and calls through the "stub" bridge. Bridge calls and coded alerts show or hide a
 * progress dialog, start location lookups, open the photo form, check recorded photos in the file
 * database or update schedule assignment flags. Results go back to the page as javascript: URLs
 * through the main-thread handler. File chooser results travel from onShowFileChooser through the
 * static callbacks to onActivityResult, which answers each pending callback once and then clears
 * it.
 */
package zaltafen.yt.ytonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.FileDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyProgressDialog;
import zaltafen.yt.ytlibs.PhoneManage;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_pm.FormPhoto;
import zaltafen.yt.ytphoto_pm.MyPhotoConfig;
import zaltafen.yt.ytphoto_pm.MyPhotoUtil;

public class FormWEB_PM extends Activity {
    WebView wb1;
    /**
     * progressBar covers the first page load until onPageFinished; loadBar is created by the
     * bridge and shown or dismissed through the handler.
     */
    ProgressDialog progressBar,loadBar; 
    ValueCallback mUploadMessage = null;  
    ValueCallback mUploadMessage1 = null; 
    /**
     * Built up by RecordCheck while one "Z" bridge call is handled; empty means every checked
     * photo part was found.
     */
    String recordMessage = ""; 
    
    /**
     * Content Uri of the photo file from takePhoto, used as the result when the camera returns no
     * data.
     */
    Uri imageUri = null;

	@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try{
	        // Window features must be requested before setContentView, so this comes first; a
	        // failure is only logged.
	        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		}
		catch(Exception e){
			LogModel.printEx("YT##FormWEB_PM", e);
		}
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ofl_formweb);
        progressBar = new MyProgressDialog(this)
    			.creatDialog(
    					0,
    					false,
    					true,
    					Messages.getString("FormWEB_PM.1"),
    					null);
    	progressBar.show();
    	
    	wb1 = (WebView) findViewById(R.id.web1);
        String[] PhoneID = null;
		try {
			PhoneID = new PhoneManage(this).getPhoneManage();
		} catch (Exception e1) {
			e1.printStackTrace();
			// Three empty strings keep the indexes below valid when the phone identifiers can't be
			// read.
			PhoneID = new String[]{"", "", ""};
		}
		
		SharedUser sharedUser = new SharedUser(this);
		String user = sharedUser.getUser();
		// PhoneID[1] goes out as sim, [0] as imei and [2] as imsi, all in one form body for
		// postUrl.
		String postData = "&empl="+user +"&sim="+ PhoneID[1] +
		"&imei=" +PhoneID[0] +"&imsi=" +PhoneID[2];  
    	
        String url = MySettings.onlineUrl_pm;
        
        WebSettings websetting = wb1.getSettings();
        
        websetting.setJavaScriptEnabled(true);
        websetting.setAllowFileAccess(true);
        websetting.setBuiltInZoomControls(false);
        websetting.setJavaScriptCanOpenWindowsAutomatically(true);  
        // 支持通过JS打开新窗口
        websetting.setDomStorageEnabled(true);  // 开启DOM storage API 功能

        //设置宽屏全屏显示
        websetting.setUseWideViewPort(true);
        websetting.setLoadWithOverviewMode(true);
        //支持屏幕缩放
        websetting.setSupportZoom(true);
        
        try{
        	wb1.postUrl(url, postData.getBytes());
		}
		catch(Exception e){
			e.printStackTrace();
		}
        
        wb1.setWebViewClient(new WebViewClient(){        
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url){
        		// tel: links are consumed with nothing done; links on the same host as
        		// onlineUrl_pm stay in the WebView and links to any other host go to an outside
        		// viewer. Returning true means the WebView never loads a URL on its own.
        		if(url.indexOf("tel:")<0){
        			if(Uri.parse(MySettings.onlineUrl_pm).getHost().equalsIgnoreCase(Uri.parse(url).getHost())){
        				view.loadUrl(url);
        			}else{
        				try{
        					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
        				}catch(Exception e){
        					LogModel.printEx("YT##FormWEB_PM", e);
        				}
        			}
        		}
        		return true;
        	}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the load dialog shown in onCreate; later page loads call dismiss again.
				progressBar.dismiss();
			}
			

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}		

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
		        Toast ts = Toast.makeText(FormWEB_PM.this, 
		        		description,
				        Toast.LENGTH_SHORT);
				ts.setGravity(Gravity.CENTER, 0, 0);
				ts.show();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops loading any page whose certificate has an error.
				handler.cancel();
			}

        });
        
        wb1.setWebChromeClient(new WebChromeClient(){  

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				// The alert texts "A" and "B" are control codes: they show or hide loadBar via the
				// handler and confirm at once, so no dialog appears and the page's alert call
				// returns straight away.
				if(message.equals("A")){
					handler.sendMessage(
							handler.obtainMessage(0));
					result.confirm();						
				}
				else if(message.equals("B")){
					handler.sendMessage(
							handler.obtainMessage(1));
					result.confirm();
				}
				else{
					// Other alert texts get a modal dialog; the page stays blocked until ok
					// confirms the result.
					AlertDialog.Builder b = 
							new AlertDialog.Builder(FormWEB_PM.this)
						.setTitle(Messages.getString("FormWEB_PM.13"))
						.setMessage(message)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});
					b.setCancelable(false);  
		            b.create();  
		            b.show(); 
				}
				return true;
			}
			
			
			// For Android	  5.0
			@Override  
			public boolean onShowFileChooser(WebView webView,  
					ValueCallback filePathCallback, FileChooserParams fileChooserParams) {  
				// Kept in the static field so onActivityResult can answer the WebView after the
				// picker or camera returns.
				valueCallbacks = filePathCallback;  
				String[] acceptTypes = fileChooserParams.getAcceptTypes();
				String strs = null;
				for(int i=0;i < acceptTypes.length; i++){
					strs= strs + "," + acceptTypes[i];
				}
				LogModel.i("YT##FormWEB_PM", strs);
				for (String string : acceptTypes) {
					LogModel.i("YT##FormWEB_PM", "acceptTypes,"+string);
				}

				if(strs.contains("image/*")){
					takePhoto();
				}else if(strs.contains("video/*")){
					recordVideo();
				}else{
					startActivityForResult(createDefaultOpenableIntent(),FILECHOOSER_RESULTCODE);  
				}
				return true;  
			} 
        }); 
        
        wb1.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				// Downloads are not saved here; the URL is handed to whatever app can view it.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try{
					startActivity(intent);
				}catch(Exception e){
					LogModel.printEx("YT##FormWEB_PM", e);
				}
			}
		});
        
        // The page reaches JsToJava as window.stub.jsMethod(...).
        wb1.addJavascriptInterface(new JsToJava(), "stub");
    }
    
	private void takePhoto() {  
    	//调用相机拍照  
    	String filePath = Environment.getExternalStorageDirectory() + "/" + "ZaltaFen" + "/";  
    	// Builds a name like IMG_<date>_<time>.jpg under the ZaltaFen folder of external storage.
    	String filename = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)).toString();
    	filename = "IMG_" + filename + ".jpg";
		imageUri = Uri.fromFile(new File(filePath+filename));
		File fileUri = new File(filePath+filename);
		// 兼容Android 7.0及以上版本
		imageUri = FileProvider.getUriForFile(this,"zaltafen.yt.FileProvider",fileUri);

		// Request code 100 is the one onActivityResult sends to onActivityResultAboveL.
		PhotoUtils.takePicture(this,imageUri,100);
	}  
  
	private void recordVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);    // 0低质量，1高质量
		// Recording stops after 10 seconds; request code 120 selects the video branch of
		// onActivityResult.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		startActivityForResult(intent, 120);
	}

	private Intent createDefaultOpenableIntent() {  
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
		i.addCategory(Intent.CATEGORY_OPENABLE);  
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
		return i;  
	} 

	final static int FILECHOOSER_RESULTCODE = 16;
	/**
	 * Both callbacks are static, so they are shared by every instance of this activity.
	 */
	public static ValueCallback uriValueCallback;  
	public static ValueCallback valueCallbacks;

	/**
	 * Passes the whole array to valueCallbacks and only its first element to uriValueCallback. A
	 * callback is cleared after use, and nothing is sent when uris[0] is null.
	 */
	public static void update(Uri[] uris) {
		if (valueCallbacks != null) {
			if (uris[0] != null) {
				valueCallbacks.onReceiveValue(uris);
				valueCallbacks = null;
			}
		}
		if (uriValueCallback != null) {
			if (uris[0] != null) {
				uriValueCallback.onReceiveValue(uris[0]);
				uriValueCallback = null;
			}
		}
	}
	/**
	 * Sends null to each pending callback so the WebView treats the chooser as cancelled, then
	 * clears both.
	 */
	public static void update11() {
		if (valueCallbacks != null) {
			valueCallbacks.onReceiveValue(null);
			valueCallbacks = null;
		}
		if (uriValueCallback != null) {
			uriValueCallback.onReceiveValue(null);
			uriValueCallback = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A cancelled or empty pick for code 16 falls through to update11, so the page still gets
		// its cancel.
		if (requestCode == FILECHOOSER_RESULTCODE && intent != null && resultCode == RESULT_OK) {
			Uri[] uris = {intent.getData()};
			update(uris);
		} else if (requestCode == 100 && valueCallbacks != null) {
			onActivityResultAboveL(requestCode, resultCode, intent);
		} else if (requestCode == 120 && valueCallbacks != null) {  // 录视频
			// With RESULT_OK a one-element array is sent, holding null when the intent had no
			// data; any other result sends an empty array.
			Uri videoUri = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
			if (valueCallbacks != null) {
				if(resultCode==RESULT_OK) {
					valueCallbacks.onReceiveValue(new Uri[]{videoUri});
					valueCallbacks = null;
				}
				else {
					valueCallbacks.onReceiveValue(new Uri[]{});
					valueCallbacks = null;
				}
			}
			else if (mUploadMessage != null) {
				if(resultCode==RESULT_OK) {
					mUploadMessage.onReceiveValue(videoUri);
					mUploadMessage = null;
				}
				else {
					mUploadMessage.onReceiveValue(Uri.EMPTY);
					mUploadMessage = null;
				}
			}
		} else {
			// Also reached for codes 100 and 120 when no valueCallbacks is pending.
			update11();      // 相机取消或失败回调
		}
	}

	private void onActivityResultAboveL(int requestCode, int resultCode,
										Intent data) {
		if (requestCode == 100 && valueCallbacks != null) {
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote straight into imageUri, so a missing data Uri and missing clip
				// data mean that file is the result.
				if (data == null || data.getDataString() == null && data.getClipData() == null) {
					results = new Uri[]{imageUri};
				} else {
					String dataString = data.getDataString();
					ClipData clipData = data.getClipData();
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
					// When both a data string and clip data are present, the data string wins: a
					// clip of three items plus a data string gives an array of one Uri.
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			}
			// results stays null when the result is not RESULT_OK, which the WebView reads as a
			// cancel.
			valueCallbacks.onReceiveValue(results);
			valueCallbacks = null;
		}
	}
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back first walks the WebView history; only on the first page does it ask to close, and
		// the first dialog button finishes the activity while the second just closes the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK){
		    LogModel.i("YT##FormWEB_PM", "KeyBack" + wb1.canGoBack());
			if (wb1.canGoBack()) {
				wb1.goBack();
			}
			else{
				AlertDialog alback = new MyAlertDialog(this)
				.creatDialog(Messages.getString("FormWEB_PM.24"),
		  				Messages.getString("FormWEB_PM.25"),
		  				new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								 finish();
							}			  				
		  				},new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
		  				});
				alback.show();
			}
			// Returning true consumes back, so the activity never closes without the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 
	@Override  
	public void onResume() { 
	    super.onResume();
	    
	}
	/**
	 * Each call is dispatched on its content: exact "A" or "C", or the first character "D", "Z" or
	 * "Y"; the prefix checks need a non-empty string.
	 */
	private class JsToJava {
		 
		 @JavascriptInterface
		 public void jsMethod(
				 String paramFromJS) {
				// The page calls this on its bridge thread: dialogs are built and shown on the UI thread.
				if(paramFromJS.equals("A")){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadBar = new MyProgressDialog(FormWEB_PM.this)
								.creatDialog(
										0,
										false,
										true,
										Messages.getString("FormWEB_PM.44"),
										null);
							loadBar.show();
						}
					});
				}
				else if(paramFromJS.equals("C")){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadBar = new MyProgressDialog(FormWEB_PM.this)
								.creatDialog(
										0,
										false,
										true,
										Messages.getString("FormWEB_PM.46"),
										null);
							loadBar.show();
						}
					});
					// Passes the handler along; its LOC_JAVA case expects a HashMap with lat,
					// long, radius, address and type.
					new GPSLocation(
							FormWEB_PM.this
							,"web"
							,handler);
				}
				else if(paramFromJS.substring(0, 1).equals("D")){

					// The whole comma-split string, prefix included, goes to FormPhoto as
					// RecordInfo.
					String[] rec_info 
					= paramFromJS.split(",");
					
					Intent it;

					it = new Intent(FormWEB_PM.this,FormPhoto.class);
					it.putExtra("RecordInfo", rec_info);
					FormWEB_PM.this.startActivity(it);  	
				}
				else if(paramFromJS.substring(0, 1).equals("Z")){

					// Drops the first two characters, as in
					// "Z,<due>,<mfg>,<event>#<due>,<mfg>,<event>"; each '#' part becomes one
					// RecordCheck call.
					String temp_str=paramFromJS.substring(2);

					String[] recInfo = temp_str.split("#");
					
					// Reset so messages from an earlier call don't carry over.
					recordMessage = "";
					int isRecorded = 0;
					for(String recinfo :recInfo){
						if(!recinfo.isEmpty()){
							String[] info = recinfo.split(",");
							RecordCheck(info);
						}
					}
					if(!recordMessage.isEmpty()){
						recordMessage = recordMessage + Messages.getString("FormWEB_PM.54");
						isRecorded = 1;
						final String shownMessage = recordMessage;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder b = 
										new AlertDialog.Builder(FormWEB_PM.this)
									.setTitle(Messages.getString("FormWEB_PM.55"))
									.setMessage(shownMessage)
									.setPositiveButton("ok",
											new DialogInterface.OnClickListener() {
			
												public void onClick(DialogInterface dialog,
														int which) {
												}
											});
								b.show();
							}
						});
					}
					// The page's recordCheck gets "1" when some part was missing and "0" when all
					// were found.
					handler.sendMessage(
							handler.obtainMessage(LOC_JAVA_RECORD,String.valueOf(isRecorded)));
				}
				else if(paramFromJS.substring(0, 1).equals("Y")){

					// updateAssign reads index 1 as customer and index 2 as the status code.
					String[] schInfo = paramFromJS.split(",");
					
					updateAssign(schInfo);
				}
				
			}
		 
	 }
	
	final static int LOC_JAVA=10;
	final static int LOC_JAVA_RECORD=11;
	private boolean updateAssign(String[] schInfo){
		boolean assign = false;
		String cust = schInfo[1];
		// A "0" status sets flag 1 and any other value sets flag 2.
		String assign_status = 
				(schInfo[2].equals("0"))? "1":"2";
		try{
			String update = "update pm_schedule " +
					"set assign_flag=? where customer=? and assign_flag!=2";
			
			SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
			dnDb.execSQL(update, new Object[]{assign_status, cust});
		}
		finally{
			// Runs even when execSQL throws, so the link is always released.
			MyDBHelper.getDBHelper(this).closeLink();
		}
		return assign;
	}
	
	/**
	 * Bound to the main looper, so messages sent from the bridge thread still touch dialogs and
	 * the WebView on the UI thread.
	 */
	Handler handler=new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					loadBar.show();
					break;
				case 1:
					if (loadBar != null && loadBar.isShowing())
						  loadBar.dismiss();  
					break;
				case 2:
					if (loadBar != null)
						  loadBar.show();
					break;
				case 9:
					{
						if (loadBar != null && loadBar.isShowing())
							  loadBar.dismiss();		
						// Code 9 shows the message text carried in msg.obj in an ok dialog.
						AlertDialog.Builder b = new AlertDialog.Builder(
								FormWEB_PM.this)
								.setTitle(Messages.getString("FormWEB_PM.41"))
								.setMessage((String)msg.obj)
								.setPositiveButton(
										"ok",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												
											}
										});
						b.show();						
					}
					break;
					
				case 90:
					ToastUtils.showLong(FormWEB_PM.this, msg);
					break;	
				case LOC_JAVA:
					if (loadBar != null && loadBar.isShowing())
						  loadBar.dismiss();	
					
					HashMap<String,Object> locInfo = 
					(HashMap<String,Object>)msg.obj;
					
					// Joined as lat#long#radius#address#type and passed as one string to the
					// page's upload_loc function.
					String info = 
							locInfo.get("lat").toString() + "#"
							+ locInfo.get("long").toString()+ "#"
							+ locInfo.get("radius").toString()+ "#"
							+ locInfo.get("address") + "#"
							+ locInfo.get("type");
					
           		 wb1.loadUrl("javascript:upload_loc('"+ info +"')" );
					break;
				case LOC_JAVA_RECORD:
					if (loadBar != null && loadBar.isShowing())
						  loadBar.dismiss();	
					String reccheck = (String)msg.obj;
           		 wb1.loadUrl("javascript:recordCheck('"+ reccheck +"')" );
					break;
			}
		}
	};
	/**
	 * sign_info holds the due date, manufacturing number and event name; for each required part of
	 * the event, a missing photo adds a line to recordMessage.
	 */
	private void RecordCheck(String[] sign_info){
		String[] events = MyPhotoUtil.getArray(
				FormWEB_PM.this,sign_info[2]);
		String oper_event = 
				String.valueOf(MyPhotoUtil.getEventCode(sign_info[2]));
		String mfg = sign_info[1];

		// Dashes are removed, so a date like 2000-01-02 becomes 20000102, which is used both in
		// the file-name prefix and as wdate.
		String due = sign_info[0].replaceAll("-", "");
		
		FileDBHelper mHelper =  new FileDBHelper(this);
		mHelper.open();
			
		if(events.length > 1){
			// Two entries check only index 1; with n entries, n above 2, indexes 1 to n-2 are
			// checked, so four entries check indexes 1 and 2. Index 0 is never checked, and for
			// more than two entries the last one is skipped too.
			int round = (events.length == 2) ? 2 : (events.length -1);
			for(int i = 1;i < round ;i++){
				String user = new SharedUser(FormWEB_PM.this).getUser();
				String part = MyPhotoUtil.getPart(events[i]);
				// The prefix ends in the due date plus "000000", and the LIKE '%' matches any rest
				// of the name.
				String filename =user + "_"
						+ MyPhotoConfig.Depart_Code + "_"
						+ oper_event + "_"
						+ mfg + "_"
						+ part + "_"
						+ due + "000000";
				String sql = "select * from rec_file where " +
						"filename like " + DatabaseUtils.sqlEscapeString(filename + "%") + " and " +
						"wdate=" + DatabaseUtils.sqlEscapeString(due);
				Cursor c = mHelper.Select(sql);
				// Only an empty result set marks the part as missing; a null cursor adds nothing.
				if(c!=null && c.getCount()==0){
					recordMessage = recordMessage + sign_info[2] + 
							Messages.getString("FormWEB_PM.76") + events[i] +
							Messages.getString("FormWEB_PM.77");							
				}
			}
		}
		mHelper.close();
	}
}
