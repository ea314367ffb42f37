/*
 * Scans a barcode, shows the code and a bitmap, then looks the code up on a server and shows the
 * returned part details. The button checks camera permission and starts CaptureActivity with
 * request code 1. onActivityResult handles that result: it shows a progress dialog and starts a
 * worker thread that posts the code and parses the JSON reply. The worker reports back only
 * through handler: message 1 carries the formatted details and message 9 an error text. Both the
 * worker and the handler use the shared loadPrograss field.
 */
package zaltafen.yt.ytbarcode;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.util.HashMap;

import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.ythttps.MyHTTPSCon;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyNetwork;
import zaltafen.yt.ytlibs.MyProgressDialog;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.zxing.BitmapModel;
import zaltafen.yt.zxing.CaptureActivity;

public class BarcodeActivity extends Activity {

	private TextView mTextView;

	private TextView pcbinfo_result;

	private ImageView mImageView;

	ProgressDialog loadPrograss;

	/**
	 * Created during construction on the main thread, so it runs its messages there. Message 1
	 * fills the result view and then re-sends the same text as message 9, so the details also
	 * appear in an alert.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for both success and error, so the progress dialog closes whichever way the
			// lookup ends. The null check covers messages that arrive when no lookup dialog was
			// created.
			if ((loadPrograss != null) && loadPrograss.isShowing())
				loadPrograss.cancel();
			switch (msg.what) {
			case 1:
				pcbinfo_result.setText((String) msg.obj);
				handler.sendMessage(handler.obtainMessage(9, msg.obj));
				break;
			case 9:
				// Exception.toString() on a plain Exception gives "java.lang.Exception: msg", so
				// the replace leaves only "msg". Other exception types keep their class name.
				new MyAlertDialog(BarcodeActivity.this).creatDialog(
						msg.obj.toString()
								.replaceAll("java.lang.Exception:", "").trim(),
						Messages.getString("BarcodeActivity.52"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}, null).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_main);

		mTextView = (TextView) findViewById(R.id.barcode_result);
		pcbinfo_result = (TextView) findViewById(R.id.pcbinfo_result);
		mImageView = (ImageView) findViewById(R.id.barcode_bitmap);

		/**
		 * 条码扫描
		 */
		Button mButton = (Button) findViewById(R.id.barcode);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without camera permission this only requests it, with code 11003. This class
				// does not override onRequestPermissionsResult, so the user taps again after
				// granting.
				if (ContextCompat.checkSelfPermission(BarcodeActivity.this,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// 申请CAMERA权限
					ActivityCompat.requestPermissions(BarcodeActivity.this,
							new String[]{Manifest.permission.CAMERA},
							11003);
				} else {
					Intent intent = new Intent();
					intent.setClass(BarcodeActivity.this, CaptureActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 1 is the only case onActivityResult handles.
					startActivityForResult(intent, 1);
				}
			}
		});

	}

	public void onDestroy() {
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// A cancelled scan is ignored.
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					mTextView.setText(bundle.getString("result"));
					Bitmap bitmap = BitmapModel.fileToBitmap();
					mImageView.setImageBitmap(bitmap);
					// When offline, a toast is shown and no lookup starts.
					if (new MyNetwork(this).isNetworkAvailable()) {
						loadPrograss = new MyProgressDialog(BarcodeActivity.this)
								.creatDialog(
										0,
										false,
										false,
										Messages
												.getString("BarcodeActivity.2"),
										Messages
								.getString("BarcodeActivity.3"));
						loadPrograss.setCanceledOnTouchOutside(false);
						loadPrograss.show();
						// The network call runs off the main thread. All its results go back
						// through handler.
						new Thread(new Runnable() {
							public void run() {
								try {
									// The POST body has two fields: type "barcode" and part_no,
									// the scanned text.
									HashMap<String, Object> mapData = new HashMap<String, Object>();
									mapData.put("type", "barcode");
									mapData.put("part_no", mTextView.getText()
											.toString());
									MyHTTPSCon https = new MyHTTPSCon(
											MySettings.getDataInterface);
									BufferedReader partinfo = https
											.DownLoadPost(mapData);
									// Only the first line of the reply is parsed. An empty reply
									// becomes an error shown through message 9.
									String readLine = partinfo.readLine();
									if (readLine == null) {
										throw new Exception(
												Messages.getString("BarcodeActivity.7"));
									}
									JSONObject jsonObj = new JSONObject(readLine);
									// getString throws JSONException when a key is absent, which
									// the catch below turns into an error dialog.
									String errcode = jsonObj
											.getString("errcode");
									if (errcode.equals("success")) {
										String mainmfg = jsonObj
												.getString("mainmfg");
										// getString returns a JSON null as the text "null", so
										// each field is checked against it and replaced by a
										// localized placeholder. main_code is also replaced when
										// it is empty.
										if (mainmfg.equals("null"))
											mainmfg = Messages
													.getString("BarcodeActivity.13");
										String stkmfg = jsonObj
												.getString("stkmfg");
										if (stkmfg.equals("null"))
											stkmfg = Messages
													.getString("BarcodeActivity.16");
										String main_no = jsonObj
												.getString("main_no");
										if (main_no.equals("null"))
											main_no = Messages
													.getString("BarcodeActivity.19");
										String main_code = jsonObj
												.getString("main_code");
										if (main_code.equals("null")
												|| main_code.equals(""))
											main_code = Messages
													.getString("BarcodeActivity.23");
										String part_no = jsonObj
												.getString("part_no");
										if (part_no.equals("null"))
											part_no = Messages
													.getString("BarcodeActivity.26");
										String part_name = jsonObj
												.getString("part_name");
										if (part_name.equals("null"))
											part_name = Messages
													.getString("BarcodeActivity.29");
										String sheet_no = jsonObj
												.getString("sheet_no");
										if (sheet_no.equals("null"))
											sheet_no = Messages
													.getString("BarcodeActivity.32");
										// Builds one label-plus-value line per field, in fixed
										// order, separated by CRLF.
										String pcbinfo = Messages
												.getString("BarcodeActivity.33")
												+ mTextView.getText().toString()
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.35")
												+ main_no
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.37")
												+ mainmfg
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.39")
												+ stkmfg
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.41")
												+ main_code
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.43")
												+ part_no
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.45")
												+ part_name
												+ "\r\n"
												+ Messages
														.getString("BarcodeActivity.47")
												+ sheet_no;
										handler.sendMessage(handler
												.obtainMessage(1, pcbinfo));
									} else {
										// Any errcode other than "success" is reported as an
										// error.
										throw new Exception(Messages
												.getString("BarcodeActivity.48"));
									}

								} catch (Exception err) {
									// Every failure, whether I/O, JSON or server error, ends here
									// and reaches the UI as message 9.
									handler.sendMessage(handler.obtainMessage(9,
											err.toString()));
								}
							}
						}).start();
					} else {
						new MyToast(
								this,
								Messages
										.getString("BarcodeActivity.49"),
								Toast.LENGTH_SHORT).NewToast().show();
					}
				}
				break;
		}
	}
}
