/*
 * Shows a grid of base information read from the device (number, model, run mode and two version
 * strings), refreshed once a second by a background timer. Each timer pass posts message 1 to show
 * a wait dialog, runs setBase, then posts message 2 to close it. A failure stops polling and posts
 * message 71, whose retry button resumes it. The flags isStop and isTip are shared by the timer
 * thread, the main-thread handler and the lifecycle methods: isStop pauses polling, and isTip
 * decides whether the wait dialog appears.
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.adapter.StateAdapter;
import zaltafen.yt.ytyesann.adapter.StateEntity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class EsBaseActivity extends BaseEsActivity implements
		View.OnClickListener {
	private UserGridView gv_base;
	private String version_data;
	/**
	 * Time of the last tap on the version item that did not show the toast, used for the 2000 ms
	 * double-tap check.
	 */
	private long mExitTime = 0;
	/**
	 * Runs on the timer thread once a second and does nothing while isStop is true. The finally
	 * block always posts message 2 and clears isTip, so after the first pass later polls run
	 * without the wait dialog.
	 */
	final TimerTask task = new TimerTask() {
		public void run() {
			if (!isStop) {
				try {
					handler.sendMessage(handler.obtainMessage(1));
					setBase();
				} catch (Exception ex) {
					LogModel.printEx("**EsBaseActivity", ex);
					// Halts further polls until the retry button in message 71 clears isStop.
					isStop = true;
					handler.sendMessage(handler.obtainMessage(71,
							ex.toString()));
				} finally {
					isTip = false;
					handler.sendMessage(handler.obtainMessage(2));
				}
			}
		}
	};
	private Timer timer;
	/**
	 * wasPolling records at onPause whether polling was active, so resuming after an error does
	 * not restart it.
	 */
	private boolean isTip, isStop, wasPolling;
	private AlertDialog dialog;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_es_base;
	}

	@Override
	protected void initViews() {
		super.initViews();
		try {
			initView();
			initTitle();
			initData();
		} catch (Exception e) {
			LogModel.printEx("**EsBaseActivity", e);
			handler.sendMessage(handler.obtainMessage(90, e.toString()));
		}
	}

	private void initTitle() {
		setTitle(getString(R.string.base_info), handler);
	}

	private void initView() {
		gv_base = (UserGridView) findViewById(R.id.gv_base);
		gv_base.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// a double tap on the version item shows the raw version data
				if (position == 3) {
					// Example: taps at 10000 ms and 11500 ms differ by 1500, which is under 2000,
					// so the second tap shows the toast. mExitTime is not updated when the toast
					// shows, so a third tap within 2000 ms of the first shows it again.
					if ((System.currentTimeMillis() - mExitTime) < 2000) {
						Toast.makeText(EsBaseActivity.this, "" + version_data,
								Toast.LENGTH_SHORT).show();
					} else {
						mExitTime = System.currentTimeMillis();
					}
				}
			}
		});
	}

	private void initData() {
		timer = new Timer();
		isTip = true;
		// The first pass runs after a one-second delay and then every second; isTip is true, so
		// that first pass shows the wait dialog.
		timer.schedule(task, 1 * 1000, 1 * 1000);
	}

	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages the timer posts after finish() are dropped here, so no dialog opens on a
			// closing activity.
			if (isFinishing())
				return;
			try {
				switch (msg.what) {
				case 1:
					// isTip is true only before the first pass completes and after a retry.
					if (isTip) {
						dialog = MyProgressDialog.showAlertDialog(
								EsBaseActivity.this,
								getString(R.string.please_wait),
								new MyProgressDialog.CustomClickListener() {

									@Override
									public void clickNegative() {
										dialog.cancel();
									}
								});
					}
					break;
				case 2:
					if (dialog != null) {
						dialog.cancel();
					}
					break;
				case 71:
					CustomDialog.showAlertDialog(EsBaseActivity.this,
							LogModel.getMsg(msg), getString(R.string.retry),
							getString(R.string.back), new CustomDialog.CustomClickListener() {

								@Override
								public void clickPositive() {
									// The timer was never cancelled, so clearing isStop resumes
									// polling on its next tick, and isTip brings back the wait
									// dialog.
									isStop = false;
									isTip = true;
								}

								@Override
								public void clickNegative() {
									finish();
								}
							});
					break;
				case 80:
					CustomDialog.showAlertDialog(EsBaseActivity.this,
							LogModel.getMsg(msg), getString(R.string.confirm),
							null, new CustomDialog.CustomClickListener() {

								@Override
								public void clickPositive() {

								}

								@Override
								public void clickNegative() {

								}
							});
					break;
				case 90:
					Toast.makeText(EsBaseActivity.this, LogModel.getMsg(msg),
							Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				LogModel.printEx("**EsBaseActivity", e);
			}
		}
	};

	@Override
	public void onClick(View v) {

	}

	/**
	 * Builds a new list on each call. The number is read outside any try, so its failure reaches
	 * the task's catch and stops polling. Each later read that fails is logged with code "0018"
	 * and its row is left out.
	 */
	private synchronized void setBase() throws Exception {
		final List<StateEntity> list = new ArrayList<StateEntity>();
		StateEntity entity = new StateEntity();
		entity.setName("作番：");
		String esNumber = EsMPUG.getNumES();
		entity.setInfo(esNumber);
		list.add(entity);
		try {
			String data = EsModel.readMPUG("2100", 3);
			entity = new StateEntity();
			entity.setName("机型：");
			// The reply is read as hex text: characters 14 to 17 give the model code and 6 to 9
			// the run mode, so "01A2" parses to 418. A failure here skips whichever of the two
			// rows is not yet added.
			int type = Integer.parseInt(data.substring(14, 18), 16);
			entity.setInfo(YTESINFO.GetType(type));
			list.add(entity);
			entity = new StateEntity();
			entity.setName("运行模式：");
			int runMode = Integer.parseInt(data.substring(6, 10), 16);
			entity.setInfo(YTESINFO.GetRunMode(runMode));
			list.add(entity);
		} catch (Exception ex) {
			String msg = "2100," + ex.toString();
			LogCollect.collect(this, "0018", esNumber, msg);
		}
		try {
			entity = new StateEntity();
			entity.setName("SESMPUG版本：");
			Map<String, String> map = EsMPUG.getMPUVersion();
			// Keeps the raw version data for the double-tap toast.
			version_data = map.get("data");
			entity.setInfo(map.get("name"));
			list.add(entity);
		} catch (Exception ex) {
			String msg = "SESMPUG," + ex.toString();
			LogCollect.collect(this, "0018", esNumber, msg);
		}
		try {
			entity = new StateEntity();
			entity.setName("SEBA版本：");
			String seba = EsMPUG.getSEBA();
			entity.setInfo(seba);
			list.add(entity);
		} catch (Exception ex) {
			String msg = "SEBA," + ex.toString();
			LogCollect.collect(this, "0018", esNumber, msg);
		}
		final StateAdapter adapter = new StateAdapter(EsBaseActivity.this, list);
		// setBase runs on the timer thread, so the adapter is set through the main-thread handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				gv_base.setAdapter(adapter);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPolling = !isStop;
		isStop = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wasPolling) {
			wasPolling = false;
			isStop = false;
		}
	}

	@Override
	protected void onDestroy() {
		if (timer != null) timer.cancel();
		super.onDestroy();
		isStop = true;
	}
}
