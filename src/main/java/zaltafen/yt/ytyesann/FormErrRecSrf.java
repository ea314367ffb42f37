/*
 * Shows the fault records read from the device and refreshes them every three seconds. A Timer
 * thread runs FunErrRecFresh, which reads eight record slots through YTESRW.ReadSRF and builds a
 * new row list and count, then posts message 0. The UI-thread handler then binds those rows to the
 * ListView through YTSpeAdapter. The ifrun flag is shared by the timer, the handler, the lifecycle
 * callbacks and the clear dialog, and it gates polling. A read error clears it and reaches the
 * handler as message 9, which shows a dialog whose buttons both close the screen.
 */
package zaltafen.yt.ytyesann;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.YTSpeAdapter;

// 故障履历显示
public class FormErrRecSrf extends Activity {
	private TextView RedCnt;
	private Button btclear;
	private ListView lsv;
	/**
	 * Runs tsk on its own background thread and is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();

	/**
	 * Polling gate: tsk reads only while it is true. onResume sets it; onPause, onDestroy, any
	 * error and the open clear dialog clear it.
	 */
	private boolean ifrun = true;
	// 变量
	volatile ArrayList<HashMap<String, Object>> listItem1 = new ArrayList<HashMap<String, Object>>();
	/**
	 * Number of non-empty slots found by the last refresh, held as decimal text.
	 */
	String ErrCNT = "";

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.es_errrecsrf);
			// 注册控件
			RedCnt = (TextView) findViewById(R.id.errreccntsrf);
			btclear = (Button) findViewById(R.id.recclearsrf);

			btclear.setOnClickListener(new BT_CLICK());

			lsv = (ListView) findViewById(R.id.listerrrecsrf);
			// 定时器 3秒刷新
			timer.schedule(tsk, 100, 3000);
			// 加入到进程组
			MyApplication.getInstance().addActivity(this);
		} catch (Exception err) {
			AlertDialog al = new AlertDialog.Builder(this).setMessage(
					err.toString()).create();
			al.show();
		}

	}

	/**
	 * Reads on the timer thread, then passes display work to handler, because views may be touched
	 * only on the UI thread.
	 */
	TimerTask tsk = new TimerTask() {
		public void run() {
			try {
				if (ifrun) {
					FunErrRecFresh();
					Message msg = handler.obtainMessage(0, "flush");
					handler.sendMessage(msg);

				}
			} catch (Exception err) {
				// Stops further polling, so one failure gives one dialog rather than one per
				// period.
				ifrun = false;
				Message msg = handler.obtainMessage(9, err.toString());
				handler.sendMessage(msg);
			}

		}// end run
	};// end timer

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (FormErrRecSrf.this.isFinishing()) { // 当前Activity 正在关闭
				super.handleMessage(msg);
				return;
			}
			try {
				switch (msg.what) {
				case 0:
					FunRecFresh();
					break;
				// Any other code carries error text in obj; throwing it sends it into the same
				// dialog as local errors.
				default:
					String ee = (String) msg.obj;
					throw new Exception(ee);
				}
			} catch (Exception err) {
				ifrun = false;
				new AlertDialog.Builder(FormErrRecSrf.this)
						.setTitle("信息提示")
						.setMessage(err.getMessage())
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FormErrRecSrf.this.finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FormErrRecSrf.this.finish();
									}
								}).show();
			}

		}
	};

	// 刷新故障履历
	private void FunErrRecFresh() throws Exception {
		// The header row is added first, so the list is never empty even when no records exist.
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>(); // 新建内容
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("seq", "序号");
		map1.put("tcdcode", "TCD");
		map1.put("runmode", "状态");
		map1.put("runstatus", "说明");
		// 加入表的显示
		items.add(map1);

		String Data = "";
		int seqstart = 0;
		// Reads slot addresses 0x0100–0x0107; %04X turns 0x0103 into "0103" for the request.
		for (int i = 0; i < 8; i++) {
			int stadr = 0x0100 + i;// 故障TCD保存在100到107

			Data = String.format("%04X", stadr);

			// Characters 6–9 of the reply hold the slot's 16-bit word. "0000" marks an empty slot,
			// which is skipped and takes no sequence number.
			String tcd_rec_now = YTESRW.ReadSRF(Data, 1, 100).substring(6, 10);

			if (!tcd_rec_now.equals("0000")) {
				// Only filled slots are numbered: if slots 0 and 5 hold records, they show as 1
				// and 2 and the total is 2.
				seqstart++;
				map1 = new HashMap<String, Object>();
				map1.put("seq", String.valueOf(seqstart));
				map1.put("tcdcode", tcd_rec_now.substring(2, 4));
				// The high byte, parsed as hex, picks the state text. The low byte stays hex text
				// for the TCD column and its description lookup. For example, "1A2F" gives state
				// 26 and TCD "2F".
				map1.put("runmode",
						YTESINFO.GetSrfStates(Integer.valueOf(
								tcd_rec_now.substring(0, 2), 16)));

				map1.put("tcdcontent",
						YTESMFCInfo.GetSRFMFC(tcd_rec_now.substring(2, 4)));
				items.add(map1);

			}
		}
		// 更新总数
		ErrCNT = String.valueOf(seqstart);
		// Assigned only once the list is complete, so the UI thread never binds a half-built list.
		listItem1 = items;
	}

	/**
	 * Runs on the UI thread and builds a new adapter on each refresh, mapping four row keys to
	 * four views.
	 */
	private void FunRecFresh() {
		RedCnt.setText("履历总数：" + ErrCNT);

		YTSpeAdapter listItemAdapter2 = new YTSpeAdapter(this, listItem1,
				R.layout.es_errrecsrfline, // ListItem的XML实现
				new String[] { "seq", "tcdcode", "runmode", "tcdcontent" },

				new int[] { R.id.errrecsrf1, R.id.errrecsrf2, R.id.errrecsrf3,
						R.id.errrecsrf4 });
		// 添加并且显示该列表
		lsv.setAdapter(listItemAdapter2);
	}

	public void onResume() {
		super.onResume();
		ifrun = true;
	}

	public void onPause() {
		super.onPause();
		ifrun = false;
	}

	protected void onDestroy() { // 覆盖系统函数
		// Cancelled before super so that no further runs are scheduled.
		if (timer != null) timer.cancel();
		super.onDestroy();
		ifrun = false; // 停止定时读取
	}

	// 按钮BT
	class BT_CLICK implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Polling stays off while the dialog is up. The positive button turns it back on (in
			// finally), and so do cancel and back.
			ifrun = false;
			AlertDialog al = new AlertDialog.Builder(FormErrRecSrf.this)
					.setTitle("信息提示").setMessage("您确认要清除故障履历吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Writes "0002" to address "2000" in the click callback, then posts
							// message 0. That redraws the list already held; new records appear
							// only after the next timer read.
							try {
								// 清除故障履历码2
								YTESRW.WriteSRF("2000", "0002", 60);

								Message msg = handler.obtainMessage(0, "flush");
								handler.sendMessage(msg);
							} catch (Exception e) {
								// Write errors go to the handler's dialog. Finally sets ifrun back
								// to true before that queued message runs, and the handler then
								// clears it again.
								Message msg = handler.obtainMessage(9,
										e.toString());
								handler.sendMessage(msg);

							} finally {
								ifrun = true;
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ifrun = true;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							ifrun = true;
						}
					}).create();

			al.show();
		}
	}

}
