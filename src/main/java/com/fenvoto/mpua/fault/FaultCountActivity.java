/*
 * Shows a list of fault counts read for the current unit, with a button that clears the history
 * and a button that opens the detail screen. initEvents starts one background HandlerThread and
 * queues message 0, which shows or hides the list and buttons, and then message 1, which reads the
 * history. The blocking reads run on that thread and report back to the main-thread handler by
 * message code: 61 shows progress, 62 hides it, 1 draws the list, 80 shows an error dialog and 90
 * shows a toast. countUtils and mfg_no are written on the worker thread and read on the main
 * thread once message 1 arrives.
 */
package com.fenvoto.mpua.fault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.MFCInfo;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountAdapter;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytoffline.FaultDetailActivity;

/**
 * 历史故障代码.
 */
public class FaultCountActivity extends LocalY15Activity implements View.OnClickListener {
	private Button bt_deal;
	private ListView lv_count;
	private Button bt_detail;
	private TextView tv_warn;

	/**
	 * Set true only by showContent, after a read has drawn the list, and never reset; it decides
	 * whether the detail button may open the detail screen.
	 */
	private boolean flag1 = false;
	/**
	 * Written by each read on the worker thread and passed to FaultDetailActivity as the "mfg_no"
	 * extra.
	 */
	private String mfg_no;

	private List itemList;
	private List itemList3;
	/**
	 * Replaced by each successful read; showContent wraps whatever list it holds at that moment.
	 */
	private List countUtils = new ArrayList<>();
	private DialogList dialogList;
	
	private HandlerThread handlerThread;
	private Handler childHandler;

	/**
	 * Main-thread side of the worker protocol; every UI change asked for by the background reads
	 * goes through these message codes.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after finish() has been called are dropped, so no dialog or
			// progress view is shown on a closing screen.
			if (isFinishing()) {
				return;
			}
			try {
				switch (msg.what) {
					case 1:
						showContent();
						break;
					case 61:
						showProgressDialog(getString(R.string.please_wait));
						break;
					case 62:
						hideProgressDialog();
						break;
					case 80:
						// The whole Message is passed, and its obj holds the exception text from
						// the failed read.
						DialogUtils.showDialog(mContext, msg);
						break;
					case 90:
						ToastUtils.showLong(mContext, msg);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				LogModel.printEx("YT**FaultCountActivity", e);
			}
		}
	};

	public static void jump(Context context) {
		Intent intent = new Intent(context, FaultCountActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_fault_count;
	}

	@Override
	protected void initViews() {
		super.initViews();
		try {
			initView();
			initListener();
			initSwipe();
		} catch (Exception e) {
			LogModel.printEx("YT**FaultCountActivity", e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView() {
		bt_deal = (Button) findViewById(R.id.bt_deal);
		lv_count = (ListView) findViewById(R.id.lv_count);
		tv_warn = (TextView) findViewById(R.id.tv_warn);

		bt_detail = (Button) findViewById(R.id.bt_detail);
	}

	private void initListener() {
		bt_deal.setOnClickListener(this);
		bt_detail.setOnClickListener(this);

		lv_count.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 never opens a description; only rows from index 1 onward react to a click.
				if (position > 0) {
					try {
						// Language flag 1 shows the description dialog and 2 shows a toast; any
						// other value does nothing.
						int flag = new SharedFlag(FaultCountActivity.this).getLang();
						TextView tv_code = view.findViewById(R.id.tv_code);
						String mfc = tv_code.getText().toString();

						RecordLog.record(mContext, new RecordLog("FaultCountA", mfc, LOG_TAG));

						switch (flag) {
							case 1:
								MFCInfo mfcInfo = new MFCInfo(FaultCountActivity.this);

								List<String> list1 = mfcInfo.getContent(mfc);
								StringBuilder str = new StringBuilder();
								// Numbers each description line, so entries "A" and "B" become
								// "1、A\n2、B\n" under the dialog heading.
								for (int i = 0; i < list1.size(); i++) {
									str.append(i + 1);
									str.append("、");
									str.append(list1.get(i));
									str.append("\n");
								}
								CustomDialog.showAlertDialog(mContext, getString(R.string.fault_description) + "\n" + str.toString(),
										getString(R.string.back), null, new CustomDialog.CustomClickListener() {
											@Override
											public void clickPositive() {
											}

											@Override
											public void clickNegative() {
											}
										});
								break;
							case 2:
								Toast.makeText(FaultCountActivity.this, R.string.refer_1446, Toast.LENGTH_SHORT).show();
								break;
							default:
								break;
						}
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(2, e.toString()));
					}
				}
			}
		});
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			    case R.id.bt_deal:
			    	RecordLog.record(mContext, new RecordLog("FaultCountA", bt_deal.getText().toString(),
							LOG_TAG));

			    	// The clear work runs on the worker looper, so it queues behind any read that
			    	// is still pending and never runs at the same time as one.
			    	childHandler.sendMessage(childHandler.obtainMessage(2));
					break;
			    case R.id.bt_detail:
			    	RecordLog.record(mContext, new RecordLog("FaultCountA", bt_detail.getText().toString(),
							LOG_TAG));

			    	// Until a read has drawn the list, the detail screen is not opened and the
			    	// retry toast is shown instead.
			    	if (flag1) {
						Intent intent = new Intent(this, FaultDetailActivity.class);
						intent.putExtra("mfg_no", mfg_no);
						startActivity(intent);
					} else {
			    		Toast.makeText(this, R.string.retry_read_error, Toast.LENGTH_SHORT).show();
					}
			    	break;
			    default:
			    	break;
			}
		} catch (Exception e) {
			LogModel.printEx("YT**FaultCountActivity", e);
		}
	}

	@Override
	protected void initEvents() {
		super.initEvents();

		initBack(new TCallback() {
			@Override
			public void click(View v) {
				FaultCurrentActivity.jump(mContext);
				finish();
			}
		});
		// The title menu builds its dialog from a separate item list, and that list is loaded each
		// time the menu is opened.
		initMore(new TCallback() {
			@Override
			public void click(View v) {
				disposeMore();
			}
		});
		initTitle(getString(R.string.fault_history));
		setTitle(null, handler);

		// Must run before the two sends below, because childHandler is null until initThread
		// creates it. The single looper then handles message 0 before message 1.
		initThread();
		childHandler.sendMessage(childHandler.obtainMessage(0));
		childHandler.sendMessage(childHandler.obtainMessage(1));
	}

	/** 下拉菜单 */
	private void disposeMore() {
		try {
			// Loaded on the calling thread; only building and showing the dialog is posted to the
			// main handler.
			itemList3 = FunctionModel.selectItem3(mContext);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Cancels any dialog left from an earlier tap, so only one menu dialog is open
					// at a time.
					if(dialogList != null){
						dialogList.cancel();
					}
					final Y15Dialog y15Dialog = new Y15Dialog(mContext);
					dialogList = new DialogList.Builder(mContext)
							.setMessage(getString(R.string.fault_clear))
							.setList(y15Dialog.getItemF(0,itemList3))
							.setOnClickCallBack(new DialogList.ItemClick() {
								@Override
								public void click(String name) {

									RecordLog.record(mContext, new RecordLog("FaultCountA",
											name, LOG_TAG));

									y15Dialog.jumpF(name);
									if (dialogList != null) {
										dialogList.cancel();
									}
									// The screen closes after jumpF handles the chosen item.
									finish();
								}
							})
							.create();

					dialogList.show();
					dialogList.setSize(mContext);
				}
			});
		} catch (Exception e) {
			LogModel.printEx("YT**FaultCountActivity", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does the same as the title back button: opens FaultCurrentActivity and finishes, and
		// returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FaultCurrentActivity.jump(mContext);
			finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	private void initThread() {
		handlerThread = new HandlerThread("feedback");
		handlerThread.start();
		
		childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Once the screen is finishing, queued work is skipped, so no read or clear
				// starts.
				if (isFinishing()) {
					return false;
				}

				try {
					switch (msg.what) {
		                case 0:
		                	// itemList is loaded on the worker thread, but the views are changed
		                	// only inside the posted runnable. Each of the three codes shows one
		                	// control, and a missing code leaves that control as the layout sets
		                	// it.
		                	itemList = FunctionModel.selectItem4(mContext);

		                	handler.post(new Runnable() {
								@Override
								public void run() {
									if (itemList.contains("E_2_2_1")) {
										lv_count.setVisibility(View.VISIBLE);
									}
									if (itemList.contains("E_2_2_2")) {
										bt_deal.setVisibility(View.VISIBLE);
									}
									if (itemList.contains("E_2_2_3")) {
										bt_detail.setVisibility(View.VISIBLE);
									}
								}
							});
		                	break;
		                case 1:
		                	// Progress is shown before the read starts; readHistory hides it again
		                	// in its finally block, whether the read succeeds or fails.
		                	handler.sendMessage(handler.obtainMessage(61));
		                    readHistory();
		                	break;
		                case 2:
		                	handler.sendMessage(handler.obtainMessage(61));
	                        disposeHistory();
		                	break;
	                	default:
	                		break;
					}
				} catch (Exception e) {
					LogModel.printEx("YT**FaultCountActivity", e);
					// An exception that escapes a case is reported as a long toast, not as the
					// dialog the read methods use.
					handler.sendMessage(handler.obtainMessage(90, e.toString()));
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (handlerThread != null) {
			// quit() throws away messages that have not run yet, and sends made through
			// childHandler after this point are not delivered.
			handlerThread.quit();
		}
	}

	private void initSwipe() {
		final SwipeRefreshLayout srl = findViewById(R.id.srl);
		srl.setColorSchemeResources(R.color.colorAccent);
		srl.setSize(SwipeRefreshLayout.LARGE);
		srl.setProgressViewEndTarget(true, 400);
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh reads on the child looper, after any request queued there.
				childHandler.post(new Runnable() {
					@Override
					public void run() {
						readHistory();
						// Runs only after readHistory returns, because that call blocks the worker
						// thread; the spinner is then stopped on the main thread 100 ms later.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								srl.setRefreshing(false);
							}
						}, 100);
					}
				});
			}
		});
	}

	private void readHistory() {
		try {
			startRead(handler);
			mfg_no = Y15Model.getNumY15();
			String olmGroup = new SharedUser(mContext).getGroup();

			String delivery;
			// The delivery code is chosen by Y15Model.isDeliver(): "00" when it is true and "81"
			// when it is false.
			if (Y15Model.isDeliver()) {
				delivery = "00";
			} else {
				delivery = "81";
			}

			Bundle bundle = new Bundle();
			bundle.putString("mfg_no", mfg_no);
			bundle.putString("plan_no", "");
			bundle.putString("olmGroup", olmGroup);
			// With isSave false the call only reads the counts; disposeHistory passes true for its
			// first call.
			bundle.putBoolean("isSave", false);
			bundle.putString("delivery", delivery);
			bundle.putString("page", "83");

			countUtils = Y15FaultModel.getCountY15(this, bundle);

			// After the short pause, message 1 makes showContent draw the list on the main thread.
			Thread.sleep(100);
			handler.sendMessage(handler.obtainMessage(1, "show"));
		} catch (Exception e)  {
			LogModel.printEx("YT**FaultCountActivity", e);
			handler.sendMessage(handler.obtainMessage(80, e.toString()));
		} finally {
			handler.sendMessage(handler.obtainMessage(62));
		}
	}

	private void disposeHistory() {
		try {
			// Steps in order: a read with isSave true, saving the detail, clearing faults and
			// records, a wait that depends on the unit type, and a final read with isSave false
			// whose result is drawn.
			Thread.sleep(100);

			startRead(handler);
			mfg_no = Y15Model.getNumY15();
			String olmGroup = new SharedUser(mContext).getGroup();

			String delivery;
			if (Y15Model.isDeliver()) {
				delivery = "00";
			} else {
				delivery = "81";
			}

			Bundle bundle = new Bundle();
			bundle.putString("mfg_no", mfg_no);
			bundle.putString("plan_no", "");
			bundle.putString("olmGroup", olmGroup);
			bundle.putBoolean("isSave", true);
			bundle.putString("deliver", delivery);
			bundle.putString("page", "83");
			Y15FaultModel.getCountY15(this, bundle);

	        Y15FaultModel.saveY15Detail(this, bundle);

	        Y15FaultModel.clearFault();
	        Y15FaultModel.clearRecord();
	        
	        int type = Y15Model.getType(this);
	        // Type 15 waits 0.1 s and any other type waits 7 s. The wait blocks only the worker
	        // thread, but every message queued behind it waits as well.
	        if (15 == type) {
	        	Thread.sleep(100);
			} else {
				Thread.sleep(7000);
			}

			// The same bundle is reused and only isSave is switched off, so the final call reads
			// the counts again and keeps the result.
			bundle.putBoolean("isSave", false);
			countUtils = Y15FaultModel.getCountY15(this, bundle);
			Thread.sleep(100);
			handler.sendMessage(handler.obtainMessage(1, "show"));
		} catch (Exception e) {
			LogModel.printEx("YT**FaultCountActivity", e);
			handler.sendMessage(handler.obtainMessage(80, e.toString()));
		} finally {
			handler.sendMessage(handler.obtainMessage(62));
		}
	}

	private void showContent() {
		// A new adapter is built on each call, so the list shows only the result of the latest
		// read.
		CountAdapter adapter = new CountAdapter(this, countUtils);
		lv_count.setAdapter(adapter);

		tv_warn.setText(R.string.note_often_warn);
		// From here on, the detail button opens the detail screen for the mfg_no read last.
		flag1 = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
