/*
 * Shows six spacing readings from the device in a list, each beside a stored reference value.
 * initData loads the references from the "space" SharedPreferences and starts a Timer whose
 * timerTask calls read() once a second. read() fetches six registers through ETSData and converts
 * each from hex to decimal with H2D. handler then rebuilds the list from getList() on the main
 * thread. An ETSException shows a toast; any other exception stops polling and opens a dialog.
 */
package com.fenvoto.mpua.ets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;

public class ChkSpaceActivity extends BaseActivity implements View.OnClickListener {
	private View show;
	private ImageView iv_back;
	private ListView lv_space;
	/**
	 * Replaced by a new list on every getList call.
	 */
	private List mapList;
	
	/**
	 * Latest decimal readings; each stays null until its register is first read and is kept when a
	 * reply is not four characters.
	 */
	private String top;
	private String bottom;
	private String d1_d2;
	private String d2_d3;
	private String u1_u2;
	private String u2_u3;
	
	/**
	 * Reference values from SharedPreferences, defaulting to "0".
	 */
	private String top_s;
	private String bottom_s;
	private String d1_d2_s;
	private String d2_d3_s;
	private String u1_u2_s;
	private String u2_u3_s;
	
	private boolean stop = false;  //是否停止线程
	private Timer timer;  //循环线程
	/**
	 * One ETSData instance, reused for every tick.
	 */
	private ETSData etsDate; //数据获取
	
	
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_chk_space);
	}

	@Override
	public void initViews() {
		show = findViewById(R.id.show);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		lv_space = (ListView) findViewById(R.id.lv_space);
	}

	@Override
	public void initListeners() {
		iv_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		etsDate = new ETSData();
		show.setVisibility(View.VISIBLE);
		
		SharedPreferences pref = getSharedPreferences("space", MODE_PRIVATE);
		top_s = pref.getString("top_s", "0");
		bottom_s = pref.getString("bottom_s", "0");
		// The d and u pairs share stored keys, so d1_d2 and u1_u2 show the same reference, as do
		// d2_d3 and u2_u3.
		d1_d2_s = u1_u2_s = pref.getString("d1_d2_s", "0");
		d2_d3_s = u2_u3_s = pref.getString("d2_d3_s", "0");
		
		timer = new Timer();  //创建循环线程
		// One-second rate after a one-second delay; onResume schedules again only after onStop has
		// set the timer to null.
		timer.schedule(timerTask, 1000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back: //返回键
			stop = true;
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		stop=false;
		// A fresh wrapper TimerTask is needed because java.util.Timer rejects a task that has
		// already been scheduled.
		if(timer == null){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTask.run();
				}
			}, 1000, 1000);
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Stopping here keeps register reads from running while the screen is not visible.
		stop=true;
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		stop=true;
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	TimerTask timerTask = new TimerTask() {
		@Override  
		public void run() {
			if(!stop){
				try {
					read();
				} catch (ETSException e) {
					handler.sendMessage(handler.obtainMessage(0, e.toString()));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(10, e.toString()));
				}
				// Posted even after an error message, so the list redraws with whatever values are
				// stored.
				handler.sendMessage(handler.obtainMessage(1));
			}
		}
	};
	
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				show.setVisibility(View.GONE);
				Toast.makeText(ChkSpaceActivity.this, 
						msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
				break;
				
			case 1:
				show.setVisibility(View.GONE);
				// A new adapter every second; the keys name, cont and txt fill tv_i1, tv_i2 and
				// tv_i3 of each row.
				SimpleAdapter adapter = new SimpleAdapter(
						ChkSpaceActivity.this,
						getList(),
						R.layout.list_item_three, 
						new String[] { "name", "cont", "txt" }, 
						new int[] { R.id.tv_i1, R.id.tv_i2, R.id.tv_i3 });
				lv_space.setAdapter(adapter);
				break;
				
			case 10:
				show.setVisibility(View.GONE);
				// Stops polling and cancels the timer; the dialog button closes all activities
				// through ActivityCollector.
				stop = true;
				if(timer != null){
					timer.cancel();
				}
				
				new AlertDialog.Builder(ChkSpaceActivity.this)
				.setTitle(Messages.getString("ChkSpaceActivity.2"))
				.setMessage(Messages.getString("ChkSpaceActivity.3") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
				.setNegativeButton(Messages.getString("ChkSpaceActivity.6"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCollector.finishAll();
					}
				}
				).show();
				break;
			}
		}
	};
	
	private void read() throws Exception{
        String result;
		// Stop is checked before each of the six requests, so a back press or onStop cuts the tick
		// short; readings already fetched in that tick are kept.
		if(stop){ return;}
        //发送指令
        result = etsDate.getString("2960", stop);
		if(result != null && result.length() == 4){
            top = H2D(result);
        }
		
		if(stop){ return;}
        //发送指令
        result = etsDate.getString("2962", stop);
		if(result != null && result.length() == 4){
            bottom = H2D(result);
        }
		
		if(stop){ return;}
        //发送指令
        result = etsDate.getString("2970", stop);
		if(result != null && result.length() == 4){
            d1_d2 = H2D(result);
        }
		
		if(stop){ return;}
        //发送指令
        result = etsDate.getString("2972", stop);
		if(result != null && result.length() == 4){
            d2_d3 = H2D(result);
        }
		
		if(stop){ return;}
        //发送指令
        result = etsDate.getString("2974", stop);
		if(result != null && result.length() == 4){
            u1_u2 = H2D(result);
        }
		
		if(stop){ return;}
        //发送指令
        result = etsDate.getString("2976", stop);
		if(result != null && result.length() == 4){
            u2_u3 = H2D(result);
        }
	}
	
	/**
	 * Seven rows in fixed order: a header row, then top, bottom and the four spacings, each with
	 * its live reading and its reference.
	 */
	private List getList() {
		mapList = new ArrayList<Map<String, String>>();
		Map<String, String> map0 = new HashMap<String, String>();
		map0.put("name", "E T S");
		map0.put("cont", Messages.getString("ChkSpaceActivity.39"));
		map0.put("txt", Messages.getString("ChkSpaceActivity.41"));
		mapList.add(map0);
		
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("name", Messages.getString("ChkSpaceActivity.43"));
		map2.put("cont", top);
		map2.put("txt", top_s);
		mapList.add(map2);
		
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("name", Messages.getString("ChkSpaceActivity.47"));
		map3.put("cont", bottom);
		map3.put("txt", bottom_s);
		mapList.add(map3);
		
		Map<String, String> map5 = new HashMap<String, String>();
		map5.put("name", Messages.getString("ChkSpaceActivity.51"));
		map5.put("cont", d1_d2);
		map5.put("txt", d1_d2_s);
		mapList.add(map5);
		
		Map<String, String> map6 = new HashMap<String, String>();
		map6.put("name", Messages.getString("ChkSpaceActivity.55"));
		map6.put("cont", d2_d3);
		map6.put("txt", d2_d3_s);
		mapList.add(map6);
		
		Map<String, String> map7 = new HashMap<String, String>();
		map7.put("name", Messages.getString("ChkSpaceActivity.59"));
		map7.put("cont", u1_u2);
		map7.put("txt", u1_u2_s);
		mapList.add(map7);
		
		Map<String, String> map8 = new HashMap<String, String>();
		map8.put("name", Messages.getString("ChkSpaceActivity.63"));
		map8.put("cont", u2_u3);
		map8.put("txt", u2_u3_s);
		mapList.add(map8);
		
		return mapList;
	}
	
	/**
	 * Hex to decimal text, so "00FF" gives "255"; null or empty gives "0". Non-hex text throws
	 * NumberFormatException, which timerTask sends to branch 10.
	 */
	private String H2D(String data) {
		if(data == null || data.equals("")){
			return "0";
		}else {
			return String.valueOf(Integer.parseInt(data, 16));
		}
	}
}
