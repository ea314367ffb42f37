/*
 * Screen that repeatedly reads device registers over the shared serial port and shows them as
 * status text and as a twenty-row table. A worker thread started in onCreate loops every 20 ms
 * until onDestroy, calling dispose only while isStop is false. The start button clears isStop once
 * the port reports connected; the stop button, onPause and the back key set it again. dispose
 * reads registers 0x071D, 0x0709 and twenty words from 0x2130, scales them so 0x7FFF maps to 360,
 * and posts results to handler, which owns all view updates. Message 1 shows an error dialog, 2
 * binds list to the table, and 3 sets the status text.
 */
package zaltafen.yt.ytpmdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public class PMDRSurvey extends Activity {

	private ListView lv_show;
	private TextView tv_show;
	private ArrayList list;
	/**
	 * Starts true so nothing is polled until start is pressed; written on the UI thread and read
	 * by the worker.
	 */
	private boolean isStop=true;// 线程标志位
	/**
	 * True from a start press until the first table is built; only while it is true are dispose
	 * exceptions shown to the user, otherwise they are just logged.
	 */
	private boolean isFirst;
	/**
	 * Keeps dispose from being entered while a run is still in progress.
	 */
	private volatile boolean isRun = false;
	private volatile boolean isDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.pm_survey);
			MyApplication.getInstance().addActivity(this);

			// 初始化View控件
			initView();
			initData();
		} catch (Exception e) {
			// handler is a field set up when the activity is constructed, so a setup failure here
			// can still be reported as a dialog.
			handler.sendMessage(handler.obtainMessage(1,e.toString()));
		}
	}

	private void initView(){
		tv_show = (TextView) findViewById(R.id.tv_show);
		lv_show = (ListView) findViewById(R.id.lv_show);

		Button bt_start = (Button) findViewById(R.id.bt_start);
		bt_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//测试串口是否连接
				ISerialPort mISerialPort=MyApplication.getInstance().getSerialPort();
				// Polling starts only when a port exists and reports connected; otherwise the
				// flags stay unchanged and message 1 shows an error dialog.
				if(mISerialPort!=null && mISerialPort.getConnectionStatus()){
					isFirst=true;
					isStop = false;
				}else{
					handler.sendMessage(handler.obtainMessage(1,Messages.getString("PMDRSurvey.36")));
				}
			}
		});

		Button bt_stop = (Button) findViewById(R.id.bt_stop);
		bt_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isFirst=false;
				isStop = true;
				// Clearing isFirst as well means an exception from a read already under way is
				// logged but not shown.
				handler.sendMessage(handler.obtainMessage(3,PMDRSurvey.this.getString(R.string.finish)));
			}
		});
	}

	public void initData() {
		// The loop runs until onDestroy. isStop only keeps it from polling.
		new Thread(mRunnable).start();
	}

	private void dispose(){

		if(isRun)
			return;

		isRun=true;

		try{
			// The reply string is cut at characters 6 to 10, one four-digit hex word; only "5555"
			// lets the table be read, and any other value is shown in the status text instead.
			String d_071D = PMDRRW.ReadSingle("071D", 1, 40).substring(6, 10);

			if ("5555".equals(d_071D)) {
                String data_z = PMDRRW.ReadSingle("0709", 1, 40).substring(6, 10);
                // For example, 0x4000 gives 16384/32767*360 = 180.005 after rounding to three
                // places.
                double temp_z = (Double.valueOf(Integer.valueOf(data_z, 16)) / Double.valueOf(Integer.valueOf("7FFF",
                        16)))
                        * Double.valueOf((double) 360);
                BigDecimal bd_z = new BigDecimal(temp_z);
                String d = String.valueOf(bd_z.setScale(3, BigDecimal.ROUND_HALF_UP));

                handler.sendMessage(handler.obtainMessage(3, Messages.getString("PMDRSurvey.5") + data_z + Messages.getString("PMDRSurvey.6")
                        + d));

				// 读取线谱数组
                String data = PMDRRW.ReadSingle("2130", 20, 240).substring(6, 86);
				list = new ArrayList();

				// list 第一行
				HashMap<String, String> map = new HashMap<String, String>();
                map.put("hex", Messages.getString("PMDRSurvey.9"));
                map.put("temp", Messages.getString("PMDRSurvey.11"));
                map.put("hex_n", Messages.getString("PMDRSurvey.13"));
                map.put("temp_n", Messages.getString("PMDRSurvey.15"));
				list.add(map);

				for (int i = 0; i < 20; i++) {
					map = new HashMap<String, String>();
					// Words are taken from the end backwards, so row 1 shows characters 76 to 80
					// (the last register) and row 20 shows characters 0 to 4.
					String data1 = data.substring((80 - 4) - i * 4,80 - i * 4);
					map.put("hex", data1);
					Double temp = (Double.valueOf(Integer.valueOf(data1, 16)))
							/ Double.valueOf(Integer.valueOf("7FFF", 16))
							* Double.valueOf((double) 360);
					BigDecimal bd = new BigDecimal(temp);
					String data2 = String.valueOf(bd.setScale(3,BigDecimal.ROUND_HALF_UP));//double保留三位小数
					map.put("temp", data2);
                    // hex_n is the absolute difference from the 0x0709 word, unpadded; for
                    // example, 0x0100 against 0x0080 gives "80", which is then scaled the same way
                    // as temp.
                    String data3 = Integer.toHexString(Math.abs(Integer.valueOf(data1, 16)
                            - Integer.valueOf(data_z, 16)));
					map.put("hex_n", data3.toUpperCase());
                    Double temp2 = (Double.valueOf(java.lang.Integer.valueOf(data3, 16)))
							/ Double.valueOf(Integer.valueOf("7FFF", 16))
							* Double.valueOf((double) 360);
					BigDecimal bd2 = new BigDecimal(temp2);
					String data4 = String.valueOf(bd2.setScale(3,BigDecimal.ROUND_HALF_UP));//double保留三位小数
					map.put("temp_n", data4);
					list.add(map);
				}
				isFirst=false;
				handler.sendMessage(handler.obtainMessage(2,""));
			}else{
				handler.sendMessage(handler.obtainMessage(3, Messages.getString("PMDRSurvey.23") + d_071D));
			}
		}catch(Exception e) {
			LogModel.printEx("YT**PMDRSurvey", e);
			// A failure reaches the status text only before the first table is built; isRun is
			// reset in finally as well, so the next 20 ms tick retries.
			if(isFirst){
				isRun=false;
				handler.sendMessage(handler.obtainMessage(3,String.valueOf(e.getMessage())));
			}
		}finally{
			isRun=false;
		}
	}

	Runnable mRunnable=new Runnable(){
		@Override
		public void run() {
			// Each pass sleeps 20 ms whether or not it polled; an interrupt is only printed and
			// does not end the loop.
			while (!isDestroyed) {
				if (!isStop) { // 未停止时读取数据
					dispose();
				}
				try {
                    Thread.sleep(20);// 线程暂停20ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}	
	};
	
	/**
	 * Created on the main thread during construction, so its messages are handled there and every
	 * view update below runs off the worker.
	 */
	final Handler handler=new Handler(){
		@Override
          public void handleMessage(Message msg) {
			// Once the activity is finishing, messages fall through to Handler's default, which
			// does nothing, so no view or dialog is touched.
			if(PMDRSurvey.this.isFinishing()){
				super.handleMessage(msg);
			}else{
					switch (msg.what) {
					case 1:
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								PMDRSurvey.this);
                        dialog.setTitle(Messages.getString("PMDRSurvey.27"));
						// msg.obj may be an exception string; the "java.lang.Exception:" prefix is
						// stripped before display.
						dialog.setMessage(msg.obj.toString()
								.replaceAll("java.lang.Exception:", "").trim());
                        dialog.setPositiveButton(Messages.getString("PMDRSurvey.30"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						if(!PMDRSurvey.this.isFinishing()){
							dialog.show();
						}
						break;
					case 2:
						// The worker replaces list before sending message 2, so the newest table
						// is bound; key order matches the four text views.
						SimpleAdapter adapter = new SimpleAdapter(
								PMDRSurvey.this, list, R.layout.list_item_four,
								new String[] { 
										"hex", 
										"temp",
										"hex_n", 
										"temp_n" }, new int[] {
										R.id.tv_i1,
										R.id.tv_i2, 
										R.id.tv_i3,
										R.id.tv_i4 });
						lv_show.setAdapter(adapter);
						break;
					case 3:
						tv_show.setText("" + msg.obj.toString());
						break;
					}
			}
		}
	};



	@Override
    protected void onPause() {
        super.onPause();
        // Polling stops when the screen is left and does not resume on return until start is
        // pressed again.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Ends the worker loop at its next check; a dispose call already running finishes first.
        isDestroyed = true;
        MyApplication.getInstance().removeActivity(this);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops polling before finishing so no new reads start while the activity closes.
            isStop = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
