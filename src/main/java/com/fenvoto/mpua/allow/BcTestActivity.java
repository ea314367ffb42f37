/*
 * Drives a load-balance test on a connected device and computes a balance coefficient from the
 * results. Up and down buttons write a command sequence through Y15RW and then enable a 100 ms
 * timer that polls device registers. The timer hands raw hex to the main-thread handler, which
 * scales it into current, voltage, speed and load-rate text. Save stores the displayed values in
 * balance_message, one row per manufacturing number, load and direction. After a rated load is
 * entered, getValue() combines the up and down rows at the 0% load into a coefficient and writes
 * it to pda_qc_balance. The ifRun flag, shared by the UI, worker and timer threads, gates polling.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.zaltafen.YTModel;

/**
 * 电流平衡系数
 */
public class BcTestActivity extends LocalY15Activity implements View.OnClickListener {// NOSONAR
	/**
	 * Read from Y15Model.getNumY15() in onResume; it is the mfg_no key for every database read and
	 * write and is passed to BcShowActivity.
	 */
	private String mfg;
	private TextView tv_way, tv_load, tv_speed, tv_i, tv_v;
	private Button bt_save, bt_up, bt_down,bt_test,bt_test0;
	private Spinner sp_load;
	/**
	 * way holds the localized upward or downward string, so getValue() can match stored rows only
	 * against the same resources. load_r arrives as raw hex from the timer and is turned into
	 * decimal text by the handler.
	 */
	private String load,load_r,flag,speed,way,bData;
	/**
	 * Volatile, but it is set and cleared within a single onClick call on the main thread, so it
	 * only guards that synchronous part; the spawned worker threads are not covered.
	 */
	private volatile boolean isClick = false;
	// 启停 控制
	private boolean  ifRun;
	// 线程控制者
	private  Timer timer;
	// 额定载荷
	private  long AH1 = 0;

	@Override
	protected void initEvents() {
		super.initEvents();
		initBack(new TCallback() {
			@Override
			public void click(View v) {
                finish();
			}
		});
		try {
			initTitle(getString(R.string.bc_test));
			setTitle(null,handler);
		} catch (Exception e) {
			LogModel.printEx("YT**BcTestActivity", e);
		}
		// Starts polling 1 s after setup, then every 100 ms. Each run only reads when ifRun is
		// true, so the timer idles until a start sequence enables it.
		timer = new Timer();
		timer.schedule(task,1000,100);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1,getSpinner());
		sp_load.setAdapter(adapter);
		// Polling is held off while startRead runs and is re-enabled in finally even if startRead
		// throws.
		new Thread(){
			@Override
			public void run() {
				super.run();
				ifRun = false;
				try {
					startRead(handler);
				} finally {
					ifRun = true;
				}
			}
		}.start();
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_bc_test;
	}

	@Override
	protected void initViews() {
		super.initViews();
		initView();
		initListener();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		bt_save = (Button) findViewById(R.id.bt_save);
		bt_up = (Button) findViewById(R.id.bt_up);
		bt_down = (Button) findViewById(R.id.bt_down);
		bt_test = (Button) findViewById(R.id.bt_test);
		sp_load = (Spinner) findViewById(R.id.sp_load);
		tv_way = (TextView) findViewById(R.id.tv_way);
		tv_load = (TextView) findViewById(R.id.tv_load);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		tv_i = (TextView) findViewById(R.id.tv_i);
		tv_v = (TextView) findViewById(R.id.tv_v);
		bt_test0 = (Button) findViewById(R.id.bt_test0);
	}
	
	private void initListener(){
		bt_save.setOnClickListener(this);
		bt_up.setOnClickListener(this);
		bt_down.setOnClickListener(this);
		bt_test.setOnClickListener(this);
		bt_test0.setOnClickListener(this);
		// The position doubles as flag, so "0%" is saved with flag "0" and "110%" with flag "7".
		sp_load.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				List<String> list = BcTestActivity.this.getSpinner();
				load = list.get(position);
				flag = String.valueOf(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops register reads while the activity is in the background; onResume turns them back
		// on.
		ifRun = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer ends the polling thread; without this the task would keep reading
		// and posting to the handler after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 初始化数值
	 */
	private void init(){
		tv_way.setText("");
		tv_load.setText("");
		tv_speed.setText("");
		tv_i.setText("");
		tv_v.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polling stays off while the displays are cleared and "00" is written; it resumes about
		// 100 ms later on the worker thread.
		ifRun = false;
		init();
		new Thread(){
			@Override
			public void run() {
				try {
					mfg = Y15Model.getNumY15();
					setValue("00");
					Thread.sleep(100);
					ifRun = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View v) {
		if (isClick)
			return;
		isClick = true;
		try {
			switch (v.getId()) {
			case R.id.bt_save://保存
				BcTestActivity.this.save();
				break;
			// Clears the readings, records the direction, writes "00", waits 100 ms, writes the
			// upward command, waits 2 s, then arms the trigger and turns polling on. Any exception
			// turns polling off and shows the error through message 9.
			case R.id.bt_up://向上运行
				BcTestActivity.this.init();
				new Thread(){
					@Override
					public void run() {
						try {
							way = getString(R.string.upward);
							setValue("00");
							Thread.sleep(100);
							Y15RW.writeAddr(0x407230,4,"8004FFFF");
							Thread.sleep(2000);
							Y15RW.writeAddr(0x407A50,2,"8001");
							ifRun = true;
						}catch (Exception e){
							ifRun = false;
							handler.sendMessage(handler.obtainMessage(9,e.toString()));
						}
					}
				}.start();
				break;
			// The same sequence as upward, differing only in the value written to 0x407230 and in
			// the direction text.
			case R.id.bt_down://向下运行
				BcTestActivity.this.init();
				new Thread(){
					@Override
					public void run() {
						try {
							way = getString(R.string.downward);
							setValue("00");
							Thread.sleep(100);
							Y15RW.writeAddr(0x407230,4,"8002FFFF");
							Thread.sleep(2000);
							Y15RW.writeAddr(0x407A50,2,"8001");
							ifRun = true;
						}catch (Exception e){
							ifRun = false;
							handler.sendMessage(handler.obtainMessage(9,e.toString()));
						}
					}
				}.start();
				break;
			case R.id.bt_test://获取系数
				// Polling stops before "81" is written on a background thread. The next screen
				// then opens without waiting for that write.
				ifRun = false;
				new Thread(){
					@Override
					public void run() {
						BcTestActivity.this.setValue("81");
					}
				}.start();
				Intent intent = new Intent(this,BcShowActivity.class);
				intent.putExtra("mfg",mfg);
				startActivity(intent);
				break;
			case R.id.bt_test0:
				intent = new Intent(this,BcTest0Activity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		} finally {
			isClick = false;
		}
	}

	/**
	 * Runs on a worker thread. The delete-then-insert keeps at most one balance_message row per
	 * mfg, load and direction, so a repeat save replaces the earlier reading.
	 */
	private void save() {
		new Thread(){
			@Override
			public void run() {
				try {
					SQLiteDatabase sqLiteDatabase = MTDBHelper
							.getDBHelper(BcTestActivity.this)
							.openLink();
					// Nothing is stored until a load rate has been shown and a direction chosen.
					// "81" is still written either way.
					if (tv_load.getText().toString().length()>0&&way != null) {
						String sql = "delete from balance_message where mfg_no = ? and load = ? and way = ? ";
						sqLiteDatabase.execSQL(sql,
								new String[] { mfg, load,way });
						ContentValues cv = new ContentValues();
						cv.put("mfg_no", mfg);
						cv.put("load", load);
						cv.put("load_r", tv_load.getText().toString());
						cv.put("way", way);
						cv.put("speed", tv_speed.getText().toString());
						cv.put("current", tv_i.getText().toString());
						cv.put("voltage", tv_v.getText().toString());
						cv.put("flag",flag);
						sqLiteDatabase.insert("balance_message", null, cv);
					}
					setValue("81");
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(80,e.toString()));
				} finally {
					// Runs even when the insert throws, so the helper's link is released on every
					// path.
					MTDBHelper.getDBHelper(BcTestActivity.this).closeLink();
				}
			}
		}.start();
	}
	
	/**
	 * 获取系数
	 */
	private void getValue(){
		SQLiteDatabase sqLiteDatabase = MTDBHelper
				.getDBHelper(this)
				.openLink();
		Cursor cursor = null;
		try {
			// Only rows saved at the "0%" spinner entry are used. Ordering by flag then way means
			// a later row of the same direction overwrites the earlier values in the loop.
			String sql = "select * from balance_message where mfg_no = ? and load = ? order by flag , way asc";
			cursor = sqLiteDatabase.rawQuery(sql, new String[]{mfg, "0%"});
			int way = cursor.getColumnIndex("way");
			int speed = cursor.getColumnIndex("speed");
			int current = cursor.getColumnIndex("current");
			int voltage = cursor.getColumnIndex("voltage");
			double I1 = 0.00;
			double M1 = 0.00;
			double O1 = 0.00;
			double S1 = 0.00;
			double K1 = 0.00;
			// K1 (speed) comes only from the upward row. Empty columns keep the default 0.
			while (cursor.moveToNext()) {
				if (getString(R.string.upward).equals(cursor.getString(way))){
					if (!TextUtils.isEmpty(cursor.getString(speed))){
						K1 = Double.valueOf(cursor.getString(speed));
					}
					if (!TextUtils.isEmpty(cursor.getString(current))){
						I1 = Double.valueOf(cursor.getString(current));
					}
					if (!TextUtils.isEmpty(cursor.getString(voltage))){
						M1 = Double.valueOf(cursor.getString(voltage));
					}
				}else if (getString(R.string.downward).equals(cursor.getString(way))){
					if (!TextUtils.isEmpty(cursor.getString(current))){
						O1 = Double.valueOf(cursor.getString(current));
					}
					if (!TextUtils.isEmpty(cursor.getString(voltage))){
						S1 = Double.valueOf(cursor.getString(voltage));
					}
				}
			}
			
			// Both checks stop before dividing by zero. A missing rated load or upward speed is
			// shown as a toast through message 90 and nothing is written.
			if (0 == AH1){
				handler.sendMessage(handler.obtainMessage(90,"error AH1 "));
				return;
			}
			if (0 == K1){
				handler.sendMessage(handler.obtainMessage(90,"error K1 "));
				return;
			}
			// Example: I1=10, M1=380, O1=10, S1=380, AH1=1000, K1=1.0 gives
			// 7600*1.732*0.98*0.88/2/9.8 ≈ 579.19, then /1000/1 ≈ 0.5792, which rounds half-up to
			// "0.579".
			double value =(I1*M1+O1*S1)*1.732*0.98*0.88/2/9.8/AH1/K1;
			BigDecimal bd = new BigDecimal(value);
			String value1 = String.valueOf(bd.setScale(3, BigDecimal.ROUND_HALF_UP));
			
			ContentValues cv = new ContentValues();
			// Replaces any earlier coefficient for this manufacturing number, so pda_qc_balance
			// keeps one row per mfg_no.
			sql = "delete from pda_qc_balance where mfg_no = ? ";
			sqLiteDatabase.execSQL(sql,
					new String[] { mfg });
			Thread.sleep(100);
			
			cv.put("mfg_no", mfg);
			String employeeNo = new SharedUser(mContext).getUser();
			cv.put("employee_no", employeeNo);
			cv.put("balancecoef",value1);
			cv.put("read_date", TimeModel.getCurrentTime(20));
			cv.put("I1", I1);
			cv.put("M1", M1);
			cv.put("O1", O1);
			cv.put("S1", S1);
			// Stored as text with ",1" appended, for example 1000 becomes "1000,1".
			cv.put("AH1", AH1+","+1);
			cv.put("K1", K1);
			sqLiteDatabase.insert("pda_qc_balance", null, cv);
			Thread.sleep(100);
			handler.sendMessage(handler.obtainMessage(80,this.getString(R.string.balance_coefficient) + " ： " + value1));
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(80,e.toString()));
		} finally {
			if (cursor != null){
				cursor.close();
			}
			MTDBHelper.getDBHelper(this).closeLink();
		}
	}
	
	/**
	 * Writes one value to register 0x4084FC. Failures are only printed, so callers go on even if
	 * the write did not happen.
	 */
	private void setValue(String value){
		try {
			Y15RW.writeAddr(0x4084FC,1,value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call builds a fresh list, and the adapter and the selection listener rely on both
	 * having the same order.
	 */
	private List getSpinner(){
		List<String> list = new ArrayList<>();
		list.add("0%");
		list.add("30%");
		list.add("40%");
		list.add("45%");
		list.add("50%");
		list.add("60%");
		list.add("100%");
		list.add("110%");
		return list;
	}
	 /**定时读取数据**/
	  TimerTask task = new TimerTask(){
		  // Reads a 6-unit block, the speed word, the load byte and 0x407A63, whose result is
		  // discarded, then posts message 1. Any read or substring failure turns polling off and
		  // reports through message 9.
		  @Override
		  public void run() {
			  try {
				  if (ifRun){
					  Thread.sleep(100);
					  bData = Y15RW.readAddr(0x407A40, 6);
					  speed = Y15RW.readAddr(0x40712C,3).substring(6,10);//速度
					  load_r = Y15RW.readAddr(0x40713B,2).substring(6,8);
					  Y15RW.readAddr(0x407A63,1);
					  handler.sendMessage(handler.obtainMessage(1));
				  }
			  }catch (Exception e){
			      ifRun = false;
				  Message message = handler.obtainMessage(9, e.toString());
				  handler.sendMessage(message);
			  }
		  }
	  };

	  /**
	   * Bound to the main looper, so every view update and dialog from worker and timer threads
	   * runs on the UI thread.
	   */
	  final Handler handler = new Handler(Looper.getMainLooper()) {
		  public void handleMessage(Message msg) {
			  // 自定义活动处于销毁阶段，直接returning
			  if (BcTestActivity.this.isFinishing())
				  return;
			  String current;
			  long _temp;
			  switch (msg.what) {
					case 1:	//数据接收
					  // An empty block leaves the previous readings on screen. Otherwise load_r is
					  // parsed from hex, so "64" shows as 100.
					  if (bData.length() == 0)
						  break;
					  try{
						  //显示额定载荷率
						  load_r = String.valueOf(Integer.valueOf(load_r,16));
					  		// Current, voltage and speed are only refreshed when the block holds
					  		// "FFFF" at character 6.
					  		tv_load.setText(load_r);
					  //显示方向
						  tv_way.setText(way);
					  //是否有数据
					  if (bData.startsWith("FFFF",6)){
						  //电流数据
						  _temp = Long.parseLong(bData.substring(10,14),16);
						  // Above 32767 the 16-bit word is negative and its magnitude is shown.
						  // For example, FFF6 is 65526, 65536-65526=10, which shows as "0.10".
						  if (_temp>32767){
							  current = getValue(""+(65536-_temp),2);
						  }else{
							  current = getValue(String.valueOf(_temp),2);
						  }
						  tv_i.setText(current);
						  //电压数据
						  _temp = Long.parseLong(bData.substring(14,18),16);
						  // For example, 0FA0 is 4000 and is shown as "400.0". Speed 03E8 is 1000
						  // and shows as "1.000". speed is overwritten with that decimal text.
						  String voltage = getValue(String.valueOf(_temp),1);
						  tv_v.setText(voltage);
						  //速度数据
						  _temp = Long.parseLong(speed,16);
						  speed = getValue(String.valueOf(_temp),3);
						  tv_speed.setText(speed);
						}
				} catch (Exception e){ LogModel.i("YT**",e.toString());}
					  break;
					case 9://显示错误信息
				    // Worker errors (9) and save or coefficient results (80) both show as a dialog
				    // with the message object.
				    case 80:
						DialogUtils.showDialog(mContext,msg);
						break;
					case 90://获取平衡系数中错误的Toast
					  Toast.makeText(mContext, YTModel.getMsg(msg), Toast.LENGTH_LONG).show();
					  break;
					// Asks for the rated load in kg. A positive whole number starts getValue() on
					// a worker thread. Zero, a negative number or unparseable input posts message
					// 2 again, which reopens the dialog.
					case 2:// 输入额定载荷
						Bundle bundle = new Bundle();
						bundle.putString("title", getString(R.string.rated_load));
						bundle.putString("hint", getString(R.string.hint_input_load));
						bundle.putString("unit", "kg");
						bundle.putString("positive", getString(R.string.confirm));
						bundle.putString("negative", getString(R.string.back));
						CustomDialog.showAlertDialogByET1(mContext, bundle,
								new CustomDialog.CustomClickListener1() {
									@Override
									public void clickPositive(String value) {
										try {
											AH1 = Integer.parseInt(value);
											if (AH1 > 0){
												new Thread(){
													@Override
													public void run() {
														getValue();
													}
												}.start();
											}else {
												handler.sendMessage(handler.obtainMessage(2));
											}
										} catch (Exception e) {
											handler.sendMessage(handler.obtainMessage(2));
										}
									}

									@Override
									public void clickNegative(String value) {
									}
								});
						break;
					default:
						break;
					}
			  }
	  };

	/**
	 * 根据返回的读取的数据
	 * @param data  		数据
	 * @param leng			截取位
	 * @return				处理完成的String数据
	 */
	private String getValue(String data,int leng){
		// Scales a decimal string by 10, 100 or 1000 for leng 1, 2 or 3 and rounds half-up to that
		// many places. For example, ("1234", 2) gives "12.34". Any other leng returns "".
		String fl = "";
		switch (leng){
			case 1:
				double _V = Double.valueOf(data);
				_V = _V/10;
				BigDecimal b1 = new BigDecimal(_V);
				fl = String.valueOf(b1.setScale(1,BigDecimal.ROUND_HALF_UP));
				break;
			case 2:
				double _I = Double.valueOf(data);
				_I = _I / 100;
				BigDecimal b2 = new BigDecimal(_I);
				fl = String.valueOf(b2.setScale(2, BigDecimal.ROUND_HALF_UP));
				break;
			case 3:
				double _S = Double.valueOf(data);
				_S = _S / 1000;
				BigDecimal b3 = new BigDecimal(_S);
				fl= String.valueOf(b3.setScale(3, BigDecimal.ROUND_HALF_UP));
				break;
			default:break;
		}
		return fl;
	}

  }
