/*
 * Reads and writes a device's start-up compensation and load-torque parameters from one screen.
 * Device work runs on a HandlerThread: its childHandler takes code 1 to refresh, 11 to write the
 * six compensation fields, 12 to restore reset values and 13 to write the four torque values. The
 * main-thread handler shows progress (61 and 62), dialogs (80) and toasts (90). System and reset
 * values come from two SQLite tables, loaded into Bundles keyed by address. The isRunning flag
 * keeps the three write jobs from overlapping, and each write job ends with a fixed command, a
 * wait and a reread of its fields.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.adapter.ItemFeed1Adapter;
import com.fenvoto.mpua.entity.FeedInfoEntity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;

public class Y15FeedBackActivity extends LocalY15Activity implements View.OnClickListener {
	private GridView gv_info;
	private Button bt_reset;//复位
	/**
	 * Owns the looper that childHandler runs on; onDestroy quits it.
	 */
	private HandlerThread handlerThread;
	private Handler childHandler;
	private Button bt_set;//写入
	private LinearLayout ll_set;
	private TextView tv_type;
	private TextView tv_2b;
	private TextView tv_2c;
	private TextView tv_2d;
	private TextView tv_2e;
	private EditText et_2b;
	private EditText et_2c;
	private EditText et_2d;
	private EditText et_2e;
	private TextView tv_name1;
	private TextView tv_name2;
	private TextView tv_name3;
	private TextView tv_name4;
	private TextView tv_name5;
	private TextView tv_name6;
	private TextView tv_system1;
	private TextView tv_system2;
	private TextView tv_system3;
	private TextView tv_system4;
	private TextView tv_system5;
	private TextView tv_system6;
	private EditText et_current1;
	private EditText et_current2;
	private EditText et_current3;
	private EditText et_current4;
	private EditText et_current5;
	private EditText et_current6;
	//补偿
	private Button bt_current;//写电流
	private CheckBox cb;
	private LinearLayout ll_show;
	private ImageView iv_refresh;

	/**
	 * Space-separated type tokens. refreshView shows bt_reset only when the type read from the
	 * device equals one of them.
	 */
	private final String t_reset = "QK QL QM R9";
	/**
	 * Type tokens for which refreshView hides bt_set and ll_set; any type not in this list shows
	 * them.
	 */
	private final String t_set = "M5 M6 NC Q1 Q2 Q3 Q4 Q5 Q6 Q7 Q8 Q9 QA QD QE QF QH QI QJ R1 R2 R3 T8 TA TB TC TD V2 W1 W2 W3 W4 W5 W6 W7 WC WD";
	/**
	 * Set by whichever write job starts first and cleared in that job's finally block. A write job
	 * that finds it true returns at once with no message. Refresh (code 1) does not check it.
	 */
	private volatile boolean isRunning = false;
	@Override
	protected int getContentViewId() {
		return R.layout.activity_y15_feed_back;
	}

	@Override
	protected void initViews() {
		super.initViews();
		gv_info=findViewById(R.id.gv_info);
		bt_reset=findViewById(R.id.bt_reset);
		bt_set=findViewById(R.id.bt_set);
		bt_reset.setOnClickListener(this);
		bt_set.setOnClickListener(this);

		bt_current=findViewById(R.id.bt_current);
		bt_current.setOnClickListener(this);
		ll_set=findViewById(R.id.ll_set);

		tv_2b=findViewById(R.id.tv_2b);
		tv_2c=findViewById(R.id.tv_2c);
		tv_2d=findViewById(R.id.tv_2d);
		tv_2e=findViewById(R.id.tv_2e);
		tv_type=findViewById(R.id.tv_type);
		et_2b=findViewById(R.id.et_2b);
		et_2c=findViewById(R.id.et_2c);
		et_2d=findViewById(R.id.et_2d);
		et_2e=findViewById(R.id.et_2e);

		tv_name1=findViewById(R.id.tv_name1);
		tv_name2=findViewById(R.id.tv_name2);
		tv_name3=findViewById(R.id.tv_name3);
		tv_name4=findViewById(R.id.tv_name4);
		tv_name5=findViewById(R.id.tv_name5);
		tv_name6=findViewById(R.id.tv_name6);

		tv_system1=findViewById(R.id.tv_system1);
		tv_system2=findViewById(R.id.tv_system2);
		tv_system3=findViewById(R.id.tv_system3);
		tv_system4=findViewById(R.id.tv_system4);
		tv_system5=findViewById(R.id.tv_system5);
		tv_system6=findViewById(R.id.tv_system6);

		et_current1=findViewById(R.id.et_current1);
		et_current2=findViewById(R.id.et_current2);
		et_current3=findViewById(R.id.et_current3);
		et_current4=findViewById(R.id.et_current4);
		et_current5=findViewById(R.id.et_current5);
		et_current6=findViewById(R.id.et_current6);
		cb=findViewById(R.id.cb);
		ll_show=findViewById(R.id.ll_show);
		// Toggles the detail block ll_show with the checkbox.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					ll_show.setVisibility(View.VISIBLE);
				}else{
					ll_show.setVisibility(View.GONE);
				}
			}
		});
		// The listener is registered before this call, so if the box starts unchecked the change
		// fires it and ll_show is shown.
		cb.setChecked(true);
		iv_refresh=findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(this);
	}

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
			initTitle(getString(R.string.feed_back_set));
			setTitle(null,handler);
		} catch (Exception e) {
			LogModel.printEx("YT**Y15FeedBackActivity",e);
		}
		// Runs startRead once on a plain thread at startup, apart from the queued refresh below,
		// so the two can run at the same time.
		new Thread(){
			@Override
			public void run() {
				super.run();
				startRead(handler);
			}
		}.start();
		// initThread must come before the send below because it creates childHandler. Message 1
		// then does the first full refresh.
		initThread();
		childHandler.sendMessage(childHandler.obtainMessage(1));
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View v) {
		// Every button only queues a code on childHandler. Device work therefore runs on the
		// feedback thread in click order, and the UI thread never blocks on it.
		switch(v.getId()){
			case R.id.bt_reset:
				childHandler.sendMessage(childHandler.obtainMessage(12));
				break;
			case R.id.bt_set:
				childHandler.sendMessage(childHandler.obtainMessage(13));
				break;
			case R.id.bt_current:
				childHandler.sendMessage(childHandler.obtainMessage(11));
				break;
			case R.id.iv_refresh:
				childHandler.sendMessage(childHandler.obtainMessage(1));
				break;
		}
	}

	/**
	 * Restores values from the COMPENSATIONRESET table. For each of twelve addresses whose data is
	 * present and non-empty, it writes "800100" plus the address plus the data to the device. For
	 * example, "800100" with "80156E" and "0001" gives "80010080156E0001". It then mirrors the
	 * value into InvModel under a paired key. Missing or empty rows are skipped. The first
	 * exception stops the remaining writes and shows retry_later with the error.
	 */
	private void disposeReset() {
		if(isRunning){
			return;
		}else{
			isRunning=true;
		}
		handler.sendMessage(handler.obtainMessage(61,getString(R.string.feed_back_reset)));
		try {
			Bundle bundle=getReset(mContext);
			String addr="80156E";
			String temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("071C",temp);
			}
			addr="8015A6";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A0B",temp);
			}
			addr="8015A8";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A0C",temp);
			}
			addr="8015AA";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A0D",temp);
			}
			addr="8015AC";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A0E",temp);
			}

			addr="8015B4";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A12",temp);
			}
			addr="8015B6";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A13",temp);
			}
			addr="8015C2";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A14",temp);
			}
			addr="8015BA";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A17",temp);
			}
			addr="8015BC";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A18",temp);
			}
			addr="8015BE";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0A19",temp);
			}
			addr="801561";
			temp=bundle.getString(addr);
			if(temp!=null&&temp.length()>0) {
				Y15RW.writeAddr(4224353L, 8, "800100" + addr + temp);
				InvModel.writeModel("0704",temp);
			}
			// Closing sequence: pause, write "8004" to a fixed address, wait two seconds, reread
			// the compensation fields, then show the reset_power message.
			Thread.sleep(500);
			Y15RW.writeAddr(4225248L, 2, "8004");
			Thread.sleep(2000);
			refreshView1();
			handler.sendMessage(handler.obtainMessage(80, getString(R.string.reset_power)));
		} catch (Exception e) {
			LogModel.printEx("YT**Y15FeedBackActivity",e);
			handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_later)+"\n" + e.toString()));
		}finally {
			isRunning = false;
			handler.sendMessage(handler.obtainMessage(62));
		}
	}
	@SuppressLint("HandlerLeak")
	private void initThread() {
		handlerThread=new HandlerThread("feedback");
		handlerThread.start();
		childHandler=new Handler(handlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Drops queued jobs once the activity is finishing.
				if(isFinishing()){
					return false;
				}
				switch (msg.what){
					case 1:
						// Shows a progress dialog with an empty label, rereads everything in
						// order, and hides the dialog in finally even if a step throws.
						try {
							handler.sendMessage(handler.obtainMessage(61,""));
							startRead(handler);
							refreshView();
							refreshView1();
							refreshView2();
						} finally {
							handler.sendMessage(handler.obtainMessage(62));
						}
						break;
					case 11:
						writeCurrent();
						break;
					case 12:
						disposeReset();
						break;

					case 13:
						writeValue();
						break;
				}
				return false;
			}
		});

	}
	/**
	 * Reads three device fields. It keeps characters 6 to 9 of the first two replies and 6 to 7 of
	 * the third, then builds the two-row info grid. The code row is the second field in decimal:
	 * "0102" gives "258". All view changes are posted to the main thread.
	 */
	private void refreshView() {
		try {
			startRead(handler);
			String d2E = Y15RW.readAddr(8389678L, 2);
			d2E = d2E.substring(6, 10);
			
			String d02= Y15RW.readAddr(8393986L, 3);
			d02 = d02.substring(6, 10);
			
			String d0A = Y15RW.readAddr(8389642L, 2);
			d0A = d0A.substring(6, 8);
			final String type=StringUtils.hexToAscii(d2E);
			final String code=String.valueOf(Long.parseLong(d02,16));
			List<FeedInfoEntity> list=new ArrayList<>();
			list.add(new FeedInfoEntity("标识",type));
			list.add(new FeedInfoEntity("机种代码",code));
			final ItemFeed1Adapter adapter1=new ItemFeed1Adapter(Y15FeedBackActivity.this,list);
			final String finalD0A = d0A;
			handler.post(new Runnable() {
				@Override
				public void run() {
					gv_info.setAdapter(adapter1);
					// bt_reset appears only for listed types, while t_set works the other way and
					// hides the write controls for its types.
					if(Arrays.asList(t_reset.split(" ")).contains(type)){
						bt_reset.setVisibility(View.VISIBLE);
					}else {
						bt_reset.setVisibility(View.GONE);
					}
					
					if(Arrays.asList(t_set.split(" ")).contains(type)){
						bt_set.setVisibility(View.GONE);
						ll_set.setVisibility(View.GONE);
					}else {
						bt_set.setVisibility(View.VISIBLE);
						ll_set.setVisibility(View.VISIBLE);
					}
					// Only the exact text "81" picks the first label set. Any other value picks
					// the second set, which swaps the up and down wording of the four torque
					// fields.
					if("81".equals(finalD0A)){
						tv_type.setText("左挂");
						tv_2b.setText("电梯0%载荷下行转矩");
						tv_2c.setText("电梯100%载荷下行转矩");
						tv_2d.setText("电梯0%载荷上行转矩");
						tv_2e.setText("电梯100%载荷上行转矩");
					}else{
						tv_type.setText("右挂");
						tv_2b.setText("电梯0%载荷上行转矩");
						tv_2c.setText("电梯100%载荷上行转矩");
						tv_2d.setText("电梯0%载荷下行转矩");
						tv_2e.setText("电梯100%载荷下行转矩");
					}
				}
			});
		} catch (Exception e) {
			LogModel.printEx("YT**Y15FeedBackActivity",e);
			handler.sendMessage(handler.obtainMessage(80, e.toString()));
		}
	}
	/**
	 * For six parameters, shows the current value from InvModel next to the system value from the
	 * COMPENSATION rows for this unit's number. Each row has its own try. A missing table row
	 * makes getString return null, the parse then throws, and only that parameter is toasted while
	 * the others still fill.
	 */
	private void refreshView1() {
		try {
			String mfg= Y15Model.getNumY15();
			final String d1c= InvModel.readModel("071C");
			final String d14= InvModel.readModel("0A14");
			final String d17= InvModel.readModel("0A17");
			final String d04= InvModel.readModel("0704");
			final String d18= InvModel.readModel("0A18");
			final String d19= InvModel.readModel("0A19");

			final Bundle bundle=getSystem(this,mfg);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						tv_name1.setText("起动转矩补偿使能");
						// Plain hex to decimal: "000A" shows 10.
						et_current1.setText(""+Integer.parseInt(d1c,16));
						tv_system1.setText(""+Integer.parseInt(bundle.getString("80156E"),16));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(90,"起动转矩补偿使能,"+e.toString()));
					}
					try {
						tv_name2.setText("转矩观测滤波时间");
						et_current2.setText(""+NumberUtils.getDecimal(d14,3,1));
						tv_system2.setText(""+NumberUtils.getDecimal(bundle.getString("8015C2"),3,1));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(90,"转矩观测滤波时间,"+e.toString()));
					}

					try {
						tv_name3.setText("起动模糊控制参数");
						et_current3.setText(""+Integer.parseInt(d17,16));
						tv_system3.setText(""+Integer.parseInt(bundle.getString("8015BA"),16));
					} catch (Exception e) {
						LogModel.printEx("YT**Y15FeedBackActivity",e);
						handler.sendMessage(handler.obtainMessage(90,"起动模糊控制参数,"+e.toString()));
					}
					try {
						tv_name4.setText("起动时直流制动时间");
						et_current4.setText(""+NumberUtils.getDecimal(d04,3,1));
						tv_system4.setText(""+NumberUtils.getDecimal(bundle.getString("801560"),3,1));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(90,"起动时直流制动时间,"+e.toString()));
					}
					try {
						tv_name5.setText("零速Kp");//*10
						et_current5.setText(""+NumberUtils.getDecimal(d18,1,1));
						tv_system5.setText(""+NumberUtils.getDecimal(bundle.getString("8015BC"),1,1));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(90,"零速Kp,"+e.toString()));
					}
					try {
						tv_name6.setText("零速Ki");//*1000
						et_current6.setText(""+NumberUtils.getDecimal(d19,3,3));
						tv_system6.setText(""+NumberUtils.getDecimal(bundle.getString("8015BE"),3,3));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(90,"零速Ki,"+e.toString()));
					}
				}
			});
		} catch (Exception e) {
			LogModel.printEx("YT**Y15FeedBackActivity",e);
			handler.sendMessage(handler.obtainMessage(80, e.toString()));
		}
	}

	/**
	 * Fills the four torque fields from InvModel keys 072B to 072E via hexToDec, so "FFF6" appears
	 * as -1.0. One unreadable value throws before the post, leaving all four unchanged and showing
	 * the error dialog.
	 */
	private void refreshView2() {
		try {
			final String d2b=hexToDec(InvModel.readModel("072B"));
			final String d2c=hexToDec(InvModel.readModel("072C"));
			final String d2d=hexToDec(InvModel.readModel("072D"));
			final String d2e=hexToDec(InvModel.readModel("072E"));
			LogModel.i("YT**Y15FeedBackActivity","d2b,"+d2b);
			handler.post(new Runnable() {
				@Override
				public void run() {
					et_2b.setText(""+d2b);
					et_2c.setText(""+d2c);
					et_2d.setText(""+d2d);
					et_2e.setText(""+d2e);
				}
			});
		} catch (Exception e) {
			LogModel.printEx("YT**Y15FeedBackActivity",e);
			handler.sendMessage(handler.obtainMessage(80, e.toString()));
		}
	}
	
	/**
	 * Writes the six edited compensation values to the device and to InvModel. It will not start
	 * unless Y15Model.isSW1() is true; otherwise the dip_sw1_on text becomes the error dialog.
	 * Each field is scaled to an integer, formatted as four upper-case hex digits and sent with
	 * the same prefix as disposeReset. A field that fails to parse is only toasted, and the
	 * remaining fields continue.
	 */
	private void writeCurrent() {
		if(isRunning){
			return;
		}else{
			isRunning=true;
		}
		try {
			handler.sendMessage(handler.obtainMessage(61,getString(R.string.feed_back_current)));
			Thread.sleep(100);
			if(!Y15Model.isSW1()) {
				throw new Exception(getString(R.string.dip_sw1_on));
			}
			try {
				String d1=et_current1.getText().toString();
				// Whole numbers only: "1" becomes "0001". A decimal like "1.5" fails parseInt and
				// is reported for this field.
				d1= String.format("%04X",Integer.parseInt(d1));
				if(d1.length()>0) {
					Y15RW.writeAddr(4224353L, 8, "80010080156E" + d1);//起动转矩补偿使能
					InvModel.writeModel("071C",d1);
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90,"起动转矩补偿使能,"+e.toString()));
			}

			try {
				String d2=et_current2.getText().toString();
				// Multiplied by 1000 and truncated toward zero: "0.5" gives 500, formatted "01F4".
				d2=String.format("%04X",(int)(Double.parseDouble(d2)*1000));
				LogModel.i("YT**Y15FeedBackActivity","d2,"+d2);
				if(d2.length()>0) {
					Y15RW.writeAddr(4224353L, 8, "8001008015C2" + d2);//转矩观测滤波时间
					InvModel.writeModel("0A14",d2);
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90,"转矩观测滤波时间,"+e.toString()));
			}

			try {
				String d3=et_current3.getText().toString();
				// Truncated without scaling: "3.9" gives 3, formatted "0003".
				d3= String.format("%04X",(int)Double.parseDouble(d3));
				if(d3.length()>0) {
					Y15RW.writeAddr(4224353L, 8, "8001008015BA" + d3);//起动模糊控制参数
					InvModel.writeModel("0A17",d3);
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90,"起动模糊控制参数,"+e.toString()));
			}
			try {
				String d4=et_current4.getText().toString();
				d4=String.format("%04X",(int)(Double.parseDouble(d4)*1000));
				LogModel.i("YT**Y15FeedBackActivity","d4,"+d4);
				if(d4.length()>0) {
					// Written at 801561 and stored under 0704, the same pair that disposeReset
					// uses.
					Y15RW.writeAddr(4224353L, 8, "800100801561" + d4);//起动时直流制动时间
					InvModel.writeModel("0704",d4);
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90,"起动时直流制动时间,"+e.toString()));
			}
			try {
				String d5=et_current5.getText().toString();
				// Multiplied by 10: "2.5" gives 25, formatted "0019".
				d5=String.format("%04X",(int)(Double.parseDouble(d5)*10));
				if(d5.length()>0) {
					Y15RW.writeAddr(4224353L, 8, "8001008015BC" + d5);//零速Kp
					InvModel.writeModel("0A18",d5);
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90,"Kp,"+e.toString()));
			}
			try {
				String d6=et_current6.getText().toString();
				// Multiplied by 1000: "0.012" gives 12, formatted "000C".
				d6=String.format("%04X",(int)(Double.parseDouble(d6)*1000));
				LogModel.i("YT**Y15FeedBackActivity","d6,"+d6);
				if(d6.length()>0) {
					Y15RW.writeAddr(4224353L, 8, "8001008015BE" + d6);//零速Ki
					InvModel.writeModel("0A19",d6);
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90,"Ki,"+e.toString()));
			}

			// Same closing sequence as disposeReset; afterwards only the six compensation fields
			// are reread.
			Thread.sleep(500);
			Y15RW.writeAddr(4225248L, 2, "8004");
			Thread.sleep(2000);
			refreshView1();
			Thread.sleep(200);
			handler.sendMessage(handler.obtainMessage(80, getString(R.string.reset_power)));
		} catch (Exception e) {
			LogModel.printEx("YT**Y15FeedBackActivity",e);
			handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_later)+"\n" + e.toString()));
		} finally {
			isRunning = false;
			handler.sendMessage(handler.obtainMessage(62));
		}
	}
	/**
	 * Stores the four torque fields only through InvModel under keys 072B to 072E, skipping any
	 * empty field. The same isSW1 check gates it. Fields are handled in the order b, c, d, e, so
	 * earlier ones may already be stored when a later one fails.
	 */
	private void writeValue() {
		if(isRunning){
			return;
		}else{
			isRunning=true;
		}
		try {
			handler.sendMessage(handler.obtainMessage(61,getString(R.string.feed_back_set)));
			if(!Y15Model.isSW1()) {
				throw new Exception(getString(R.string.dip_sw1_on));
			}
			String b=et_2b.getText().toString();
			if(!TextUtils.isEmpty(b)) {
				InvModel.writeModel("072B", decToHex(b));
			}
			String c=et_2c.getText().toString();
			if(!TextUtils.isEmpty(c)) {
				InvModel.writeModel("072C", decToHex(c));
			}
			String d=et_2d.getText().toString();
			if(!TextUtils.isEmpty(d)) {
				InvModel.writeModel("072D", decToHex(d));
			}
			String e=et_2e.getText().toString();
			if(!TextUtils.isEmpty(e)) {
				InvModel.writeModel("072E", decToHex(e));
			}
			Thread.sleep(500);
			Y15RW.writeAddr(4225248L, 2, "8004");
			Thread.sleep(2000);
			// Rereads only the torque fields so they show the values as stored, after hexToDec
			// rounding.
			refreshView2();
			Thread.sleep(200);
			handler.sendMessage(handler.obtainMessage(80, getString(R.string.reset_power)));
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_later)+"\n" + e.toString()));
		} finally {
			isRunning = false;
			handler.sendMessage(handler.obtainMessage(62));
		}
	}
	/**
	 * Main-thread handler, built when the activity object is constructed, so both threads can use
	 * it from the start. Code 61 shows a progress dialog with msg.obj plus the please_wait text;
	 * 62 hides it. Code 80 passes the message to DialogUtils and 90 passes it to ToastUtils.
	 */
	final Handler handler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing()){
				return;
			}
			try {
				switch (msg.what) {
					case 61:
						LogModel.i("YT**Y15FeedBackActivity","msg,"+msg.obj.toString());
						showProgressDialog(msg.obj.toString() +" - "+getString(R.string.please_wait));
						break;
					case 62:
						hideProgressDialog();
						break;
					case 80:
						DialogUtils.showDialog(mContext,msg);
						break;
					case 90:
						ToastUtils.showLong(mContext,msg);
						break;
				}
			} catch (Exception e) {
				// A failure while showing UI is turned into a toast rather than thrown on the main
				// thread.
				handler.sendMessage(handler.obtainMessage(90, e.toString()));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the feedback looper. Queued jobs are dropped, but a job already running continues
		// until it returns.
		handlerThread.quit();
	}
	/**
	 * Loads every COMPENSATION row for the given unit number into a Bundle, mapping ADDR to DATA.
	 * A repeated ADDR keeps the last row read, and no rows give an empty Bundle. The cursor and
	 * the helper's link are closed in finally even when the query throws; the exception still
	 * reaches the caller.
	 */
	private Bundle getSystem(Context context,String mfg){
		Cursor cursor=null;
		Bundle bundle=new Bundle();
		try {
			SQLiteDatabase sql= DnHelper2.getDBHelper(context).openLink();
			String sel="select * from COMPENSATION where MFG_NO=?";
			cursor=sql.rawQuery(sel,new String[]{mfg});
			int column=cursor.getColumnCount();
			LogModel.i("YT**Y15FeedBackActivity",cursor.getCount()+","+column);
			if(cursor.getCount()>0){
				int index_ADDR=cursor.getColumnIndex("ADDR");
				cursor.getColumnIndex("CONTENT");
				int index_DATA=cursor.getColumnIndex("DATA");
				while (cursor.moveToNext()){
					bundle.putString(cursor.getString(index_ADDR),cursor.getString(index_DATA));
				}
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
			DnHelper2.getDBHelper(context).closeLink();
		}
		return bundle;
	}
	/**
	 * Same ADDR-to-DATA mapping over the whole COMPENSATIONRESET table with no filter, used by
	 * disposeReset.
	 */
	private Bundle getReset(Context context){
		Cursor cursor=null;
		Bundle bundle=new Bundle();
		try {
			SQLiteDatabase sql= DnHelper2.getDBHelper(context).openLink();
			String sel="select * from COMPENSATIONRESET";
			cursor=sql.rawQuery(sel,new String[]{});
			int column=cursor.getColumnCount();
			LogModel.i("YT**Y15FeedBackActivity",cursor.getCount()+","+column);
			if(cursor.getCount()>0){
				int index_ADDR=cursor.getColumnIndex("ADDR");
				int index_DATA=cursor.getColumnIndex("DATA");
				while (cursor.moveToNext()){
					bundle.putString(cursor.getString(index_ADDR),cursor.getString(index_DATA));
				}
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
			DnHelper2.getDBHelper(context).closeLink();
		}
		return bundle;
	}

	/**
	 * Reads a 16-bit two's-complement word held in tenths and keeps the tenths. Example: "FFF6" is
	 * 65526, above 32767, so 65526 - 65536 = -10 and the result is "-1.0". "0069" is 105 and gives
	 * "10.5".
	 */
	private String hexToDec(String temp) {
		int i_temp = Integer.valueOf(temp, 16);
		if (i_temp > 32767) {
			return String.valueOf((i_temp - 65536)/10.0);
		}
		return String.valueOf(i_temp/10.0);
	}

	/**
	 * Inverse of hexToDec: the decimal text is multiplied by 10 and rounded to whole tenths, and
	 * negatives are wrapped into 16 bits. Example: "-1" becomes -10, then 65536 - 10 = 65526, which
	 * returns "FFF6"; "10.5" becomes 105 = "0069". The output stays four hex digits only while the
	 * scaled value fits a signed 16-bit range. Text that is not a number throws, which stops
	 * writeValue at that field.
	 */
	private String decToHex(String temp) throws Exception {
		LogModel.i("YT**Y15FeedBackActivity","temp,"+temp);
		int i_temp;
		// A full-width dash typed as a minus sign is mapped to ASCII '-' so the parse accepts it.
		String s=temp.replace("—","-");//中文
		try {
			i_temp = (int) Math.round(Double.parseDouble(s)*10);
		} catch (NumberFormatException e) {
			throw new Exception("输入值异常"+s);
		}
		if (i_temp < 0) {
			return ""+String.format("%04x", 65536 + i_temp).toUpperCase();
		}
		return ""+String.format("%04x", i_temp).toUpperCase();
	}
}
