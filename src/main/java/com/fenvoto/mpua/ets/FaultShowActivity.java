/*
 * Polls a device through ETSData once a second on a Timer thread and shows its fault codes. First
 * the fifteen stored codes fill the spinner; once an entry is picked, the details read for that
 * entry fill the list. The timer task reads according to flag and posts results to the handler,
 * which runs on the thread that built the activity and makes every view update. Fields such as
 * stop, flag, pos and the read values are shared between both threads. onStop and onDestroy cancel
 * the timer, onResume restarts it, and setting stop makes a running read sequence return between
 * steps.
 */
package com.fenvoto.mpua.ets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;

@SuppressLint("HandlerLeak")
public class FaultShowActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Busy indicator: made visible while a read is pending and hidden by every handler message.
	 */
	private View show;
	private ImageView iv_back;
	private ListView lv_fault;
	private Spinner sp_fault;
	
	private List list;//spinner中的内容（故障代码导出的信息）
	private List mapList;//ListView中的内容
	
	/**
	 * Fifteen decimal code strings filled by readTit; index i matches spinner position i. Slots
	 * never read stay null.
	 */
	String[] strings = new String[15];//故障代码
	/**
	 * Decimal form of the low byte read for the selected entry; compared with strings to decide
	 * when the detail list is ready.
	 */
	private String code;//故障代码
	/**
	 * The speed and state fields hold the raw four-character hex reply, unconverted; a failed read
	 * keeps the previous value.
	 */
	private String speed_a1; //a目标速度
	private String speed_b1;//b目标速度
	private String state_a1;//a工作状态
	private String state_b1;//b工作状态
	
	/**
	 * record holds a low byte as raw hex; record_1 to record_4 take the byte pairs of two further
	 * reads, also raw hex.
	 */
	private String record;//历史记录/最新故障代码
	private String record_1;//历史记录/故障代码1
	private String record_2;//历史记录/故障代码2
	private String record_3;//历史记录/故障代码3
	private String record_4;//历史记录/故障代码4
	
	/**
	 * One hex digit for spinner position plus one, spliced into the detail keys: position 9 gives
	 * 10, so pos is "A".
	 */
	private String pos="1";//spinner 中选中项的序号（十六进制）
	private Timer timer;
	/**
	 * Set when leaving or on a fatal error; while it is true the timer task skips work and the
	 * read methods return between steps.
	 */
	private boolean stop = false;
	/**
	 * True once a code-list read is under way or has succeeded; spinner selections are ignored
	 * until then.
	 */
	private boolean isStart = false;
	/**
	 * 1 reads the full code list each tick, 2 reads the details for pos; it changes only when a
	 * selection arrives after isStart is set.
	 */
	private int flag = 1;
	private ETSData etsData = new ETSData();

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_fault_show);
	}

	@Override
	public void initViews() {
		show = findViewById(R.id.show);
		iv_back = (ImageView)findViewById(R.id.iv_back);
		lv_fault = (ListView) findViewById(R.id.lv_fault);
		sp_fault = (Spinner) findViewById(R.id.sp_fault);
	}

	@Override
	public void initListeners() {
		iv_back.setOnClickListener(this);
		
		sp_fault.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (isStart) {
					flag = 2;
					// Example: position 0 gives D2H("1") = "1", so readCon reads keys starting
					// with "281".
					pos=D2H(String.valueOf(position + 1));
					show.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void initData() {
		show.setVisibility(View.VISIBLE);
		timer = new Timer();
		// First tick after one second, then every second; this first schedule uses timerTask
		// itself.
		timer.schedule(timerTask, 1000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:// 返回
			// Set before finish so a tick already running stops after its current read.
			stop=true;
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		stop=false;
		// timer is null only after onStop or onDestroy cleared it, or before initData has run, so
		// only then is a new one built.
		if (timer == null) {
			timer = new Timer();
			// timerTask is wrapped in a fresh TimerTask because a java.util.TimerTask that has
			// been scheduled once cannot be scheduled again, even on a new Timer.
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
		// stop is set before cancelling because cancel does not interrupt a run already in
		// progress; that run returns at its next stop check.
		stop=true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		stop=true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	TimerTask timerTask = new TimerTask() {
		
		@Override
		public void run() {
			// Runs on the Timer thread; views are only touched through handler messages.
			if (!stop) {
				switch (flag) {
				case 1:
					isStart = true;
					try {
						readTit();
					} catch (ETSException e) {
						// Cleared on any failure, leaving flag at 1 so the next tick retries the
						// whole list.
						isStart = false;
						// what 0: device error, shown as a short toast; polling continues.
						handler.sendMessage(handler.obtainMessage(0, e.toString()));
					} catch (Exception e) {
						isStart = false;
						// what 10: any other exception; the handler stops polling and offers to
						// close every activity.
						handler.sendMessage(handler.obtainMessage(10, e.toString()));
					}
					if (isStart) {
						// Only on success is the spinner rebuilt; since flag stays 1, this repeats
						// every tick until an entry is selected.
						handler.sendMessage(handler.obtainMessage(1));
					}
					break;
				case 2:
					try {
						// Failures are reported, but the tick still goes on to the match test
						// below with whatever values remain.
						readCon();
					} catch (ETSException e) {
						handler.sendMessage(handler.obtainMessage(0, e.toString()));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(10, e.toString()));
					}
					// The detail list is published only when the freshly read code equals the
					// spinner entry for pos: pos "A" parses to 10, so code is compared with
					// strings[9]. Without a match the indicator stays visible and the next tick
					// reads again.
					if (code != null && code.equals(strings[Integer.parseInt(pos, 16) -1])) {
						handler.sendMessage(handler.obtainMessage(2));
					} 
					break;
				}
			}
		}
	};
	
	final Handler handler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
            case 0:
            	// Hides the indicator and shows the message with any "java.lang.Exception:" prefix
            	// removed.
            	show.setVisibility(View.GONE);
            	Toast.makeText(FaultShowActivity.this,
					msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
                break;
            case 1:
            	show.setVisibility(View.GONE);
            	// getSpinner rebuilds the labels from strings, so adapter slot i is the spinner
            	// position later turned into pos.
            	ArrayAdapter adapter = new ArrayAdapter(FaultShowActivity.this, android.R.layout.simple_list_item_1, getSpinner());
        		sp_fault.setAdapter(adapter);
        		
        		break;
            case 2:
            	show.setVisibility(View.GONE);
            	// The keys name and content map in order to tv_i1 and tv_i2 in each row.
            	SimpleAdapter adapter1 = new SimpleAdapter(FaultShowActivity.this, getList(),
        				R.layout.list_item_simp, new String[]{"name", "content"},
        				new int[] {R.id.tv_i1, R.id.tv_i2});
        		lv_fault.setAdapter(adapter1);
            	break;
            case 10:
            	show.setVisibility(View.GONE);
            	// Stops polling before the dialog appears; the flag also makes any tick still
            	// queued do nothing.
            	stop = true;
                if (timer!= null)
                    timer.cancel();
                new AlertDialog.Builder(FaultShowActivity.this)
        		.setTitle(Messages.getString("FaultShowActivity.3"))
        		.setMessage(Messages.getString("FaultShowActivity.4") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
        		.setNegativeButton(Messages.getString("FaultShowActivity.7"), new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// Closing the dialog finishes every activity tracked by ActivityCollector.
        				ActivityCollector.finishAll();
        			}
        		}).show();
                break;
            }
        }
    };

	/**
	 * 读取所有故障代码
	 * @throws Exception
	 */
	private void readTit() throws Exception {
		// Each read is preceded by a stop check, so leaving the screen abandons the rest of the
		// sequence; entries already read keep their new values.
		if (stop) {
			return;
		}

		//0.a1故障代码1
		String result = etsData.getString("2800", stop);
		// A reply must be exactly four hex characters, two bytes, each becoming one decimal code:
		// "1A05" gives "26" and "5". Any other reply leaves both slots unchanged.
		if (result != null && result.length() == 4) {
			strings[0] = H2D(result.substring(0, 2));
			strings[1] = H2D(result.substring(2, 4));
		}
		if (stop) {
			return;
		}

		//1.a1故障代码2
	    result =  etsData.getString("2802", stop);
		if(result!=null&&result.length()==4){
			strings[2] =H2D(result.substring(0,2));
			strings[3] = H2D(result.substring(2,4));
		}
		if (stop) {
			return;
		}

		//2.a1故障代码3
	    result =  etsData.getString("2804", stop);
		if(result!=null&&result.length()==4){
			strings[4] =H2D(result.substring(0,2));
			strings[5] = H2D(result.substring(2,4));
		}
		if (stop) {
			return;
		}

		//3.a1故障代码4
		result =  etsData.getString("2806", stop);
		if(result!=null&&result.length()==4){
			strings[6] =H2D(result.substring(0,2));
			strings[7] = H2D(result.substring(2,4));
		}
		if (stop) {
			return;
		}

		//4.b1故障代码1
	    result =  etsData.getString("2808", stop);
		if(result!=null&&result.length()==4){
			strings[8] =H2D(result.substring(0,2));
			strings[9] = H2D(result.substring(2,4));
		}
		if (stop) {
			return;
		}

		//5.b1故障代码2
	    result =  etsData.getString("280A", stop);
		if(result!=null&&result.length()==4){
			strings[10] =H2D(result.substring(0,2));
			strings[11] =  H2D(result.substring(2,4));
		}
		if (stop) {
			return;
		}

		//6.b1故障代码3
	    result =  etsData.getString("280C", stop);
		if(result!=null&&result.length()==4){
			strings[12] =H2D(result.substring(0,2));
			strings[13] = H2D(result.substring(2,4));
		}
		if (stop) {
			return;
		}

		//7.b1故障代码4
	    result =  etsData.getString("280E", stop);
		if(result!=null&&result.length()==4){
			//仅包含最后一个代码，因此只有两位
			strings[14] =H2D(result.substring(0,2));
		}
	}

	/**
	 * 读取某个特定故障代码
	 * @throws Exception
	 */
	private void readCon() throws Exception {
		//0.选择的级别下的故障代码
		if (stop) {
			return;
		}
		// Keys are "28" + pos + an even hex digit, eight reads per entry: for pos "3" they run
		// from "2830" to "283E". Here only the low byte is kept, as a decimal code for the match
		// test in the timer task.
		String result = etsData.getString("28" + pos + "0", stop);
		if(result != null && result.length() == 4){
			code = H2D(result.substring(2, 4));
		}
		
		//1.选择级别下的a目标速度
		if (stop) {
			return;
		}
		result = etsData.getString("28" + pos + "2", stop);
		if(result!=null && result.length()==4){
			// Kept as the raw four-character reply, not converted.
			speed_a1=result;
		}
		
		//2.选择级别下的b目标速度
		if (stop) {
			return;
		}
		result= etsData.getString("28" + pos + "4", stop);
		if(result!=null && result.length()==4){
			speed_b1=result;
		}
		
		//3.选择级别下的a工作状态
		if (stop) {
			return;
		}
		result = etsData.getString("28" + pos + "6", stop);
		if(result!=null && result.length()==4){
			state_a1=result;
		}
		
		//4.选择级别下的b工作状态
		if (stop) {
			return;
		}
		result = etsData.getString("28" + pos + "8", stop);
		if(result!=null && result.length()==4){
			state_b1=result;
		}
		
		//5.选择级别下的最新故障代码
		if (stop) {
			return;
		}
		result = etsData.getString("28" + pos + "A", stop);
		if(result!=null && result.length()==4){
			// Only the low byte is kept, still as hex.
			record=result.substring(2, 4);
		}
		
		//6.选择级别下的历史故障代码1
		if (stop) {
			return;
		}
		result = etsData.getString("28" + pos + "C", stop);
		if(result != null && result.length() == 4){
			// Both bytes are kept as two-character hex, unlike code, which is decimal.
			record_1=result.substring(0, 2);
			record_2=result.substring(2, 4);
		}
		
		//7.选择级别下的历史故障代码2
		if (stop) {
			return;
		}
		result = etsData.getString("28" + pos + "E", stop);
		if(result != null && result.length() == 4){
			record_3=result.substring(0,2);
			record_4=result.substring(2, 4);
		}
	}

	/**
	 * ListView的Constents
	 */
	private List getList() {

		// Rebuilt on every call with ten rows in fixed order; null values left by failed reads are
		// put in as they are.
		mapList = new ArrayList();
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.50"));
		map.put("content", code);//故障代码
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.53"));
		map.put("content", speed_a1);//a目标速度
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.56"));
		map.put("content", speed_b1);//b目标速度
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.59"));
		map.put("content", state_a1);//a工作状态
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.62"));
		map.put("content", state_b1);//b工作状态
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.65"));
		map.put("content", record);//最新故障代码
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.68"));
		map.put("content", record_1);//历史故障代码1
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.71"));
		map.put("content", record_2);//历史故障代码2
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.74"));
		map.put("content", record_3);//历史故障代码3
		mapList.add(map);
		
		map = new HashMap<String, String>();
		map.put("name", Messages.getString("FaultShowActivity.77"));
		map.put("content", record_4);//历史故障代码4
		mapList.add(map);

		return mapList;
	}
	
	/**
	 * @return Spinner的Constents
	 */
	private List getSpinner(){
		// Fifteen labels, entry i being a prefix plus strings[i]; a slot never filled shows as the
		// text null, since string concatenation prints null that way.
		list = new ArrayList();
		list.add(Messages.getString("FaultShowActivity.34") + strings[0]);
		list.add(Messages.getString("FaultShowActivity.35") + strings[1]);
		list.add(Messages.getString("FaultShowActivity.36") + strings[2]);
		list.add(Messages.getString("FaultShowActivity.37") + strings[3]);
		list.add(Messages.getString("FaultShowActivity.38") + strings[4]);
		list.add(Messages.getString("FaultShowActivity.39") + strings[5]);
		list.add(Messages.getString("FaultShowActivity.40") + strings[6]);
		list.add(Messages.getString("FaultShowActivity.41") + strings[7]);
		list.add(Messages.getString("FaultShowActivity.42") + strings[8]);
		list.add(Messages.getString("FaultShowActivity.43") + strings[9]);
		list.add(Messages.getString("FaultShowActivity.44") + strings[10]);
		list.add(Messages.getString("FaultShowActivity.45") + strings[11]);
		list.add(Messages.getString("FaultShowActivity.46") + strings[12]);
		list.add(Messages.getString("FaultShowActivity.47") + strings[13]);
		list.add(Messages.getString("FaultShowActivity.48") + strings[14]);
		return list;
	}

	/**
	 * Decimal text to hex, keeping only the low eight bits, upper-cased: "10" gives "A", "255"
	 * gives "FF". Empty or null gives "1", the first entry's digit.
	 */
	public String D2H(String data) {
		if (data == null || data.equals("")) {
			return "1";
		}
		String BD = String.valueOf(Integer.toHexString(Integer.parseInt(data,
				10) & 0xFF));
		return BD.toUpperCase();
	}

	/**
	 * Hex text to decimal text: "1A" gives "26". Empty or null gives "0"; non-hex input throws
	 * NumberFormatException, which the timer task reports as what 10.
	 */
	private String H2D(String data) {
		if (data == null || data.equals("")) {
			return "0";
		}
		return String.valueOf(Integer.parseInt(data, 16));
	}
}
