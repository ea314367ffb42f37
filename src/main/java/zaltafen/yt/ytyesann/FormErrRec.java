/*
 * Shows a device's fault-history records, ten per page, refreshing them by polling from a Timer
 * thread. Every three seconds the task reads the record count, works out the page count, reads the
 * current page's records and posts them to a main-looper Handler, which fills the labels and list
 * adapter. The page buttons only move SelectIndex, so the next poll loads the new page. Clearing
 * pauses polling through ifrun, saves the history through EsMPUG, writes a clear command to the
 * device on a worker thread, then resumes polling.
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyProgressDialog;
import zaltafen.yt.ytlibs.YTSpeAdapter;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class FormErrRec extends BaseEsActivity {
	private TextView RedCnt;
	private TextView reccntnow;
	private Button btclear;
	private ImageButton btfore;
	private ImageButton btback;

	private ListView lsv;

	private boolean isNewVersion;

	ProgressDialog mProgress;

	private Timer timer = new Timer();
	/**
	 * Gate for each timer tick: false while paused, while the clear dialog or clear is in
	 * progress, and after any polling or Handler error.
	 */
	private boolean ifrun = true;

	private final int cntPage = 10;
	/**
	 * Pages and RecLast come from the record count: 23 records give Pages 3 and RecLast 3; 20
	 * records give Pages 2 and RecLast 0, meaning the last page is full.
	 */
	private int Pages = 0;
	private int RecLast = 0;
	/**
	 * Zero-based page index, changed by the page buttons and reset to 0 after a clear.
	 */
	private int SelectIndex = 0;

	/**
	 * Hex string from the count read; RECCNT holds the decimal count and RECCNRNOW the range
	 * label, both written on the timer thread and shown by the Handler.
	 */
	String BData1 = "";
	String RECCNT = "";
	String RECCNRNOW = "";

	/**
	 * Row maps for the list: a header row first, then up to ten record rows.
	 */
	ArrayList<HashMap<String, Object>> listItem1;

	@Override
	protected int getContentViewId() {
		return R.layout.es_errrec;
	}

	@Override
	protected void initViews() {
		super.initViews();

		try {
			RedCnt = (TextView) findViewById(R.id.errreccnt);
			reccntnow = (TextView) findViewById(R.id.reccntnow);

			btclear = (Button) findViewById(R.id.recclear);
			btclear.setOnClickListener(new BT_CLICK());

			btfore = (ImageButton) findViewById(R.id.recfor);
			btfore.setOnClickListener(new ImageClick());
			btback = (ImageButton) findViewById(R.id.recback);
			btback.setOnClickListener(new ImageClick());

			lsv = (ListView) findViewById(R.id.listerrrec);

			setTitle("故障履历", handler);
			// 1000毫秒后 开始执行 循环3000毫秒
			timer.schedule(task, 1000, 3000);

			mProgress = new MyProgressDialog(this).creatDialog(0, false,
					false, "故障履历清除中", "提示");
			mProgress.setCanceledOnTouchOutside(false);
		} catch (Exception err) {

			// Message 90 only shows a toast, so a setup failure leaves the activity open.
			handler.sendMessage(handler.obtainMessage(90, err));
		}
	}
	
	/**
	 * Sends the current history through EsMPUG.saveFault with device number, version name, user
	 * and page "82"; a null version name becomes the text "null" through the string concatenation.
	 */
	private void saveErrRec(final Context context) throws Exception {
		String ver = (String) EsMPUG.getMPUVersion().get("name");
		LogModel.i("**FormErrRec", "ver:" + ver);
		String user = new SharedUser(context).getUser();
		String es_id = EsMPUG.getNumES();

		Bundle bundle = new Bundle();
		bundle.putString("mfg", es_id);
		bundle.putString("version_code", ver + "");
		bundle.putString("user", user);
		bundle.putString("page", "82");

		EsMPUG.saveFault(context, bundle);
	}

	/**
	 * Runs on the Timer thread, never the UI thread, so all screen updates go through handler
	 * messages.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			try {
				if (ifrun == true) {
					BData1 = YTESRW.ReadMPU("0221", 1, 60, 0);
					// Characters 6 to 10 of the reply are the count in hex, e.g. "0017" gives 23.
					int reccnt = Integer.valueOf(BData1.substring(6, 10), 16);
					if (reccnt % 10 == 0) {
						Pages = reccnt / 10;
						RecLast = 0;
					} else {
						Pages = reccnt / 10 + 1;
						RecLast = reccnt % 10;
					}

					RECCNT = String.valueOf(reccnt);
					
					try {
						String ver = (String) EsMPUG.getMPUVersion().get("name");
						LogModel.i("**FormErrRec", "ver:" + ver);
						// A non-empty version name selects the newer status byte and getStatus
						// decoding in FunErrRecFresh.
						isNewVersion = (TextUtils.isEmpty(ver))? false : true;
					} catch (Exception e) {
						LogModel.printEx("**FormErrRec", e);
						isNewVersion = false;
					}
					FunErrRecFresh();
				}
			} catch (Exception e) {
				LogModel.printEx("**FormErrRec", e);
				// Stops further polling and reports the error with message 9, which the Handler
				// turns into a closing alert.
				ifrun = false;
				handler.sendMessage(handler.obtainMessage(9, e.toString()));
			}
		}
	};

	/**
	 * Main-looper Handler, so the timer and clear threads can update views; messages arriving
	 * after finish() are dropped.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (FormErrRec.this.isFinishing()) {
				return;
			}
			try {
				switch (msg.what) {
				// Count and range labels plus a new adapter over listItem1.
				case 0:
					RedCnt.setText("履历总数：" + RECCNT);
					reccntnow.setText(RECCNRNOW);
					FunRecFresh();
					break;

				// Creates a fresh progress dialog each time a clear starts rather than reusing the
				// one from initViews.
				case 1:
					mProgress = new MyProgressDialog(FormErrRec.this)
							.creatDialog(0, false, false, "故障履历清除中", "提示");
					mProgress.setCanceledOnTouchOutside(false);
					mProgress.show();
					break;
				case 2:
					if (mProgress != null) {
						mProgress.cancel();
					}
					break;
				// Zero-record state: labels reset and the list is hidden.
				case 3:
					RedCnt.setText("履历总数：0");
					reccntnow.setText("当前0笔");
					lsv.setVisibility(View.GONE);
					break;

				case 90:
					Toast.makeText(FormErrRec.this, "" + YTModel.getMsg(msg),
							Toast.LENGTH_SHORT).show();
					break;

				// Message 9 and any unknown code land here; obj must be a String, and the thrown
				// text becomes the alert message.
				default:
					String ee = (String) msg.obj;
					throw new Exception(ee);
				}
			} catch (Exception err) {
				// Both alert buttons close the activity, and polling stays off until then.
				ifrun = false;
				new AlertDialog.Builder(FormErrRec.this)
						.setTitle("信息提示")
						.setMessage(err.getMessage())
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								}).show();
			}

		}
	};

	/**
	 * Builds listItem1 for page SelectIndex and posts message 0, or posts message 3 when the count
	 * is 0; any read or parse failure propagates to the timer task's catch.
	 */
	private void FunErrRecFresh() throws Exception {
		if ("0".equals(RECCNT)) {
			handler.sendMessage(handler.obtainMessage(3));
		} else {
			listItem1 = new ArrayList<HashMap<String, Object>>();
			String BData2 = "";
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("seq", "序号");
			map.put("tcdcode", "TCD");
			map.put("runmode", "运行模式");
			map.put("runstatus", "运行状态");
			map.put("time", "发生时间");

			listItem1.add(map);
			// Only a partial last page reads RecLast records; every other page reads ten.
			if (SelectIndex == Pages - 1 && RecLast != 0) {
				for (int i = 0; i < RecLast; i++) {
					// Each record is 8 units starting at 768, ten records per page: page 2, record
					// 3 gives 2*80+768+3*8 = 952, formatted as "03B8".
					String stadr = String.format("%04X", SelectIndex * 80 + 768
							+ i * 8);
					BData2 = YTESRW.ReadMPU(stadr, 8, 80, 0);
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					// One-based sequence across pages, e.g. page 1, record 0 is 11.
					map1.put("seq", String.valueOf(SelectIndex * 10 + i + 1));
					map1.put("tcdcode", BData2.substring(8, 10));
					map1.put("runmode",
							YTESINFO.GetRunMode(Integer.valueOf(BData2.substring(
									12, 14), 16)));
					// The newer version decodes chars 20 to 22 with getStatus; the older reads
					// chars 16 to 18 through YTESINFO.GetStates.
					if( isNewVersion ){
						map1.put("runstatus", getStatus(Integer.valueOf(BData2.substring(20,
                                22), 16)));
					} else {
						map1.put("runstatus",
								YTESINFO.GetStates(Integer.valueOf(BData2.substring(16,
										18), 16)));
					}
					// Six hex byte pairs at chars 26 to 38 become a "20"-prefixed year, month,
					// day, hour, minute and second, each padded to two digits, e.g. "0A" becomes
					// "10".
					String acctime = "20"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(26, 28), 16)), 2, "0")
							+ "-"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(28, 30), 16)), 2, "0")
							+ "-"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(30, 32), 16)), 2, "0")
							+ " "
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(32, 34), 16)), 2, "0")
							+ ":"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(34, 36), 16)), 2, "0")
							+ ":"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(36, 38), 16)), 2, "0");
					map1.put("time", acctime);
					listItem1.add(map1);
				}
				// For 23 records on page 2 this reads records 21 to 23.
				RECCNRNOW = "当前第:"
						+ String.valueOf(SelectIndex * 10 + 1)
						+ "-"
						+ String.valueOf(RecLast
								+ SelectIndex * 10) + "笔";
			} else {
				for (int i = 0; i < 10; i++) {
					String stadr = String.format("%04X", SelectIndex * 80 + 768
							+ i * 8);
					BData2 = YTESRW.ReadMPU(stadr, 8, 80, 0);
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("seq", String.valueOf(SelectIndex * 10 + i + 1));
					map1.put("tcdcode", BData2.substring(8, 10));
					map1.put("runmode",
							YTESINFO.GetRunMode(Integer.valueOf(BData2.substring(
									12, 14), 16)));
					if( isNewVersion ){
						map1.put("runstatus", getStatus(Integer.valueOf(BData2.substring(20,
                                22), 16)));
					} else {
						map1.put("runstatus",
								YTESINFO.GetStates(Integer.valueOf(BData2.substring(16,
										18), 16)));
					}
					String acctime = "20"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(26, 28), 16)), 2, "0")
							+ "-"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(28, 30), 16)), 2, "0")
							+ "-"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(30, 32), 16)), 2, "0")
							+ " "
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(32, 34), 16)), 2, "0")
							+ ":"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(34, 36), 16)), 2, "0")
							+ ":"
							+ EsModel.PadLeft(String.valueOf(Integer.valueOf(
									BData2.substring(36, 38), 16)), 2, "0");
					map1.put("time", acctime);
					listItem1.add(map1);
				}

				RECCNRNOW = "当前第:" + String.valueOf(SelectIndex * 10 + 1)
						+ "-" + String.valueOf(SelectIndex * 10 + 10) + "笔";
			}
			// Hands the rebuilt list and labels to the UI thread.
			Message msg = handler.obtainMessage(0, "flush");
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * Each branch needs a specific isBitV1 result for bits 0, 1, 2, 4 and 5, with bit 2 false in
	 * all six; any other combination, such as bits 0 and 1 both true, falls through to an empty
	 * string.
	 */
	private String getStatus(int s) {
		// bit0: 正常, bit1: 检修, bit4: 上行, bit5: 下行
		if( !Y15Model.isBitV1(s, 0) && !Y15Model.isBitV1(s, 1) && !Y15Model.isBitV1(s, 2) && !Y15Model.isBitV1(s, 4) && !Y15Model.isBitV1(s, 5) ){
			return "正常停止";
		}
		
		if( Y15Model.isBitV1(s, 0) && !Y15Model.isBitV1(s, 1) && !Y15Model.isBitV1(s, 2) && Y15Model.isBitV1(s, 4) && !Y15Model.isBitV1(s, 5) ){
			return "正常上行";
		} 
		
		if( Y15Model.isBitV1(s, 0) && !Y15Model.isBitV1(s, 1) && !Y15Model.isBitV1(s, 2) && !Y15Model.isBitV1(s, 4) && Y15Model.isBitV1(s, 5) ){
			return "正常下行";
		} 
		
		if( !Y15Model.isBitV1(s, 0) && Y15Model.isBitV1(s, 1) && !Y15Model.isBitV1(s, 2) && !Y15Model.isBitV1(s, 4) && !Y15Model.isBitV1(s, 5) ){
			return "检修停止";
		} 
		
		if( !Y15Model.isBitV1(s, 0) && Y15Model.isBitV1(s, 1) && !Y15Model.isBitV1(s, 2) && Y15Model.isBitV1(s, 4) && !Y15Model.isBitV1(s, 5) ){
			return "检修上行";
		} 
		
		if( !Y15Model.isBitV1(s, 0) && Y15Model.isBitV1(s, 1) && !Y15Model.isBitV1(s, 2) && !Y15Model.isBitV1(s, 4) && Y15Model.isBitV1(s, 5) ){
			return "检修下行";
		} 
		
		
		return "";
	}

	/**
	 * Replaces the adapter on every refresh; the header map is just the first row, mapped to the
	 * same five line views.
	 */
	private void FunRecFresh() {
		YTSpeAdapter listItemAdapter2 = new YTSpeAdapter(this, listItem1,
				R.layout.es_errrecline, new String[] { "seq", "tcdcode",
						"runmode", "runstatus", "time" }, new int[] {
						R.id.errrecseq, R.id.errrectcd, R.id.errrecrunmode,
						R.id.errrecstate, R.id.errrectime });
		lsv.setAdapter(listItemAdapter2);
	}

	class ImageClick implements View.OnClickListener {
		public void onClick(View v) {
			// Moves only the index and never rereads; a count of 0 gives Pages 0, so forward shows
			// the last-page toast.
			if (v == FormErrRec.this.btfore) {

				if (SelectIndex < Pages - 1) {
					SelectIndex = SelectIndex + 1;
				} else {
					Toast.makeText(FormErrRec.this, "已到最后页!",
							Toast.LENGTH_SHORT).show();
				}

			} else if (v == FormErrRec.this.btback) {
				if (SelectIndex > 0) {
					SelectIndex = SelectIndex - 1;
				} else {
					Toast.makeText(FormErrRec.this, "已到最前页!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming allows polling again even if a clear dialog had stopped it.
		ifrun = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		ifrun = false;
	}

	@Override
	protected void onDestroy() {
		// A cancelled Timer cannot be rescheduled, so polling ends for good with the activity.
		if (timer != null) timer.cancel();
		super.onDestroy();
		ifrun = false;
	}

	class BT_CLICK implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// Stops polling while the confirm dialog is up, so a tick cannot read records
				// during the clear; every way out of the dialog sets it back.
				ifrun = false;
				AlertDialog al = new AlertDialog.Builder(FormErrRec.this)
						.setTitle("信息提示")
						.setMessage("您确认要清除故障履历吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Device I/O runs off the UI thread; the progress dialog
										// is shown and hidden through messages 1 and 2.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {

													Message msg = handler
															.obtainMessage(1,
																	"");
													handler.sendMessage(msg);
													
													// Saving comes before the clear write, so if saving
													// throws, the device history is not cleared.
													saveErrRec(FormErrRec.this);
													YTESRW.WriteMPU("2000",
															"0003", 60);

													// Returns to the first page, since the cleared count
													// may no longer cover the old index.
													SelectIndex = 0;

												} catch (Exception e) {
													handler.sendMessage(handler
															.obtainMessage(
																	9,
																	"故障履历清除失败，请重试!"
																			+ e.toString()));
												} finally {
													// Runs after success or failure, so the progress
													// dialog always closes and polling always restarts.
													handler.sendMessage(handler
															.obtainMessage(2,
																	""));

													ifrun = true;
												}
											}
										}).start();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										ifrun = true;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										ifrun = true;
									}
								}).create();
				al.show();
			} catch (Exception e) {
				Message msg = handler.obtainMessage(9, e.toString());
				handler.sendMessage(msg);
			}
		}
	}

}
