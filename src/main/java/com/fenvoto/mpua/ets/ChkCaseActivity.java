/*
 * Shows alarm lamps for two modules, A and B, refreshed once a second from device registers. A
 * Timer thread runs timerTask, which calls read() to fetch two four-hex-digit words for the
 * selected module through ETSData, then posts to handler. On the main thread, handler turns each
 * word into sixteen bit characters with H2B and sets the lamps through setState1 and setState2.
 * The flag field, set by the A/B buttons, chooses both which registers are read and which stored
 * words are drawn. The stop flag and the timer are shared by both threads and are reset in
 * onResume, onStop and onDestroy.
 */
package com.fenvoto.mpua.ets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.ytlibs.MyApplication;

public class ChkCaseActivity extends BaseActivity implements View.OnClickListener {
    private ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort(); //获取串口类；
	/**
	 * Loading overlay, shown while a read is pending and hidden by every handler branch.
	 */
	private View show;
	private Button bt_a_state;
	private Button bt_b_state;
	private ImageView iv_back;
	
	/**
	 * Six lamps set by setState1 from the first word: the u row from bit characters 13, 12 and 11,
	 * and the d row from 5, 4 and 3.
	 */
	private ImageView iv_1u;
	private ImageView iv_2u;
	private ImageView iv_3u;
	private ImageView iv_1d;
	private ImageView iv_2d;
	private ImageView iv_3d;
	
	/**
	 * Twelve lamps set by setState2 from the second word; iv_1 takes bit character 15 and iv_12
	 * takes character 0.
	 */
	private ImageView iv_1;
	private ImageView iv_2;
	private ImageView iv_3;
	private ImageView iv_4;
	private ImageView iv_5;
	private ImageView iv_6;
	private ImageView iv_7;
	private ImageView iv_8;
	private ImageView iv_9;
	private ImageView iv_10;
	private ImageView iv_11;
	private ImageView iv_12;
	
	private TextView tv_1u;
	private TextView tv_2u;
	private TextView tv_3u;
	private TextView tv_1d;
	private TextView tv_2d;
	private TextView tv_3d;
	
	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;
	private TextView tv_5;
	private TextView tv_6;
	private TextView tv_7;
	private TextView tv_8;
	private TextView tv_9;
	private TextView tv_10;
	private TextView tv_11;
	private TextView tv_12;
	
	/**
	 * 1 selects module A and 2 module B; it is written by onClick on the main thread and read by
	 * read() on the Timer thread and by handler.
	 */
	private int flag = 1;
	/**
	 * Last four-character words read per module; they stay null until the first good read, and H2B
	 * draws null as all lamps off.
	 */
	private String check_a_1;
	private String check_a_2;
	private String check_b_1;
	private String check_b_2;
	
	/**
	 * Written from both threads; read() checks it before each register request so a stop ends the
	 * current tick early.
	 */
	private boolean stop = false;  //是否停止线程
	/**
	 * Set to null after onStop so that onResume knows to build a fresh one.
	 */
	private Timer timer;  //循环线程
	
	
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_chk_case);
	}

	@Override
	public void initViews() {
		show = findViewById(R.id.show);
		bt_a_state = (Button) findViewById(R.id.bt_a_state);
		bt_b_state = (Button) findViewById(R.id.bt_b_state);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		
		tv_3d = (TextView) findViewById(R.id.tv_3d);
		tv_2d = (TextView) findViewById(R.id.tv_2d);
		tv_1d = (TextView) findViewById(R.id.tv_1d);
		tv_3u = (TextView) findViewById(R.id.tv_3u);
		tv_2u = (TextView) findViewById(R.id.tv_2u);
		tv_1u = (TextView) findViewById(R.id.tv_1u);
		
		tv_1 = (TextView) findViewById(R.id.tv_1);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_4 = (TextView) findViewById(R.id.tv_4);
		tv_5 = (TextView) findViewById(R.id.tv_5);
		tv_6 = (TextView) findViewById(R.id.tv_6);
		tv_7 = (TextView) findViewById(R.id.tv_7);
		tv_8 = (TextView) findViewById(R.id.tv_8);
		tv_9 = (TextView) findViewById(R.id.tv_9);
		tv_10 = (TextView) findViewById(R.id.tv_10);
		tv_11 = (TextView) findViewById(R.id.tv_11);
		tv_12 = (TextView) findViewById(R.id.tv_12);
		
		iv_3d = (ImageView) findViewById(R.id.iv_3d);
		iv_2d = (ImageView) findViewById(R.id.iv_2d);
		iv_1d = (ImageView) findViewById(R.id.iv_1d);
		iv_3u = (ImageView) findViewById(R.id.iv_3u);
		iv_2u = (ImageView) findViewById(R.id.iv_2u);
		iv_1u = (ImageView) findViewById(R.id.iv_1u);
		
		iv_1 = (ImageView) findViewById(R.id.iv_1);
		iv_2 = (ImageView) findViewById(R.id.iv_2);
		iv_3 = (ImageView) findViewById(R.id.iv_3);
		iv_4 = (ImageView) findViewById(R.id.iv_4);
		iv_5 = (ImageView) findViewById(R.id.iv_5);
		iv_6 = (ImageView) findViewById(R.id.iv_6);
		iv_7 = (ImageView) findViewById(R.id.iv_7);
		iv_8 = (ImageView) findViewById(R.id.iv_8);
		iv_9 = (ImageView) findViewById(R.id.iv_9);
		iv_10 = (ImageView) findViewById(R.id.iv_10);
		iv_11 = (ImageView) findViewById(R.id.iv_11);
		iv_12 = (ImageView) findViewById(R.id.iv_12);
	}

	@Override
	public void initListeners() {
		bt_a_state.setOnClickListener(this);
		bt_b_state.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// The timer's one background thread runs timerTask every second after a one-second delay;
		// on first start onResume finds this timer non-null and does not schedule a second one.
		timer = new Timer();  //创建循环线程
		show.setVisibility(View.VISIBLE);
		timer.schedule(timerTask, 1000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_a_state:   //模块A状态
				bt_a_state.setBackgroundResource(R.drawable.btn_shape_open);
				bt_b_state.setBackgroundResource(R.drawable.btn_shape_close);
				show.setVisibility(View.VISIBLE);
				// Takes effect on the next tick; the overlay stays up until that tick's refresh
				// message hides it.
				flag = 1;
				break;
	
			case R.id.bt_b_state:  //模块B状态
				bt_a_state.setBackgroundResource(R.drawable.btn_shape_close);
				bt_b_state.setBackgroundResource(R.drawable.btn_shape_open);
				show.setVisibility(View.VISIBLE);
				flag = 2;
				break;
	
			case R.id.iv_back: //返回键
				// Set before finish so that a tick already in progress stops at its next stop
				// check.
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
		// A TimerTask can be scheduled only once, so after onStop a new wrapper task is scheduled
		// that delegates to the same timerTask body.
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
		// Cancelling and nulling the timer here lets onResume restart polling when the screen
		// comes back.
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
			// Message 1 is posted after every attempted read, even after an error message, so the
			// lamps redraw from whatever words are stored.
			if(!stop){
				try {
					read();
				} catch (ETSException e) {
					// An ETSException is shown as a toast and polling goes on; any other exception
					// goes to branch 10, which stops polling.
					handler.sendMessage(handler.obtainMessage(0, e.toString()));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(10, e.toString()));
				}
				handler.sendMessage(handler.obtainMessage(1));
			}
		}
	};
	
	/**
	 * Created on the main thread while the activity is constructed, so it binds to the main looper
	 * and all view updates run there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					show.setVisibility(View.GONE);
					Toast.makeText(ChkCaseActivity.this, 
							msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
					break;
					
				case 1:
					switch (flag) {
							case 1:
								// Example: check_a_1 "0005" gives "0000000000000101", so
								// characters 15 and 13 are '1' and setState1 lights iv_1u.
								char[] aBits1 = H2B(check_a_1).toCharArray();
								setState1(aBits1);
								char[] aBits2 = H2B(check_a_2).toCharArray();
								setState2(aBits2);
								show.setVisibility(View.GONE);
								break;
								
							case 2:
								char[] bBits1 = H2B(check_b_1).toCharArray();
								setState1(bBits1);
								char[] bBits2 = H2B(check_b_2).toCharArray();
								setState2(bBits2);
								show.setVisibility(View.GONE);
								break;
					}
					break;
					
				case 10:
					show.setVisibility(View.GONE);
					// Stops polling and cancels the timer; the dialog's only button closes every
					// activity tracked by ActivityCollector.
					stop = true;
					if(timer != null){
						timer.cancel();
					}
					
					new AlertDialog.Builder(ChkCaseActivity.this)
					.setTitle(Messages.getString("ChkCaseActivity.2"))
					.setMessage(Messages.getString("ChkCaseActivity.3") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
					.setNegativeButton(Messages.getString("ChkCaseActivity.6"), new DialogInterface.OnClickListener() {
						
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
		ETSData etsData = new ETSData();
        String result;
		// Each module has two registers, and stop is checked again before each request so a back
		// press or onStop skips the rest of the tick.
		switch (flag) {
		case 1:
			if(stop){ return;}
            //发送指令
            result = etsData.getString("2912", stop);
			// Only replies of exactly four characters are kept; otherwise the previous word stays
			// and is drawn again. getString returns null only when stop was already set.
			if(result != null && result.length() == 4){
                check_a_1 = result;
            }
			
			if(stop){ return;}
            //发送指令
            result = etsData.getString("2910", stop);
			if(result != null && result.length() == 4){
                check_a_2 = result;
            }
			break;
			
		case 2:
			if(stop){ return;}
            //发送指令
            result = etsData.getString("2916", stop);
			if(result != null && result.length() == 4){
                check_b_1 = result;
            }
			
			if(stop){ return;}
            //发送指令
            result = etsData.getString("2914", stop);
			if(result != null && result.length() == 4){
                check_b_2 = result;
            }
			break;
		}
	}
	
	/**
	 * Needs the 16-character output of H2B, where index 0 is the most significant bit, so index 13
	 * is bit 2 of the word.
	 */
	private void setState1(char[] bits) {
		if(bits != null && bits.length == 16){
			if(bits[13] == '0'){
				iv_1u.setImageResource(R.drawable.warnoff);
			}else if(bits[13] == '1'){
				iv_1u.setImageResource(R.drawable.warnon);
			}
			if(bits[12] == '0'){
				iv_2u.setImageResource(R.drawable.warnoff);
			}else if(bits[12] == '1'){
				iv_2u.setImageResource(R.drawable.warnon);
			}
			if(bits[11] == '0'){
				iv_3u.setImageResource(R.drawable.warnoff);
			}else if(bits[11] == '1'){
				iv_3u.setImageResource(R.drawable.warnon);
			}
			if(bits[5] == '0'){
				iv_1d.setImageResource(R.drawable.warnoff);
			}else if(bits[5] == '1'){
				iv_1d.setImageResource(R.drawable.warnon);
			}
			if(bits[4] == '0'){
				iv_2d.setImageResource(R.drawable.warnoff);
			}else if(bits[4] == '1'){
				iv_2d.setImageResource(R.drawable.warnon);
			}
			if(bits[3] == '0'){
				iv_3d.setImageResource(R.drawable.warnoff);
			}else if(bits[3] == '1'){
				iv_3d.setImageResource(R.drawable.warnon);
			}
		}
	}
	
	/**
	 * Index 15 is the least significant bit, so iv_1 follows bit 0 and iv_12 follows bit 15;
	 * indices 13, 12, 5 and 4 (bits 2, 3, 10 and 11) drive no lamp.
	 */
	private void setState2(char[] bits) {
		if(bits != null && bits.length == 16){
			if(bits[15] == '0'){
				iv_1.setImageResource(R.drawable.warnoff);
			}else if(bits[15] == '1'){
				iv_1.setImageResource(R.drawable.warnon);
			}
			if(bits[14] == '0'){
				iv_2.setImageResource(R.drawable.warnoff);
			}else if(bits[14] == '1'){
				iv_2.setImageResource(R.drawable.warnon);
			}
			if(bits[11] == '0'){
				iv_3.setImageResource(R.drawable.warnoff);
			}else if(bits[11] == '1'){
				iv_3.setImageResource(R.drawable.warnon);
			}
			if(bits[10] == '0'){
				iv_4.setImageResource(R.drawable.warnoff);
			}else if(bits[10] == '1'){
				iv_4.setImageResource(R.drawable.warnon);
			}
			if(bits[9] == '0'){
				iv_5.setImageResource(R.drawable.warnoff);
			}else if(bits[9] == '1'){
				iv_5.setImageResource(R.drawable.warnon);
			}
			if(bits[8] == '0'){
				iv_6.setImageResource(R.drawable.warnoff);
			}else if(bits[8] == '1'){
				iv_6.setImageResource(R.drawable.warnon);
			}
			if(bits[7] == '0'){
				iv_7.setImageResource(R.drawable.warnoff);
			}else if(bits[7] == '1'){
				iv_7.setImageResource(R.drawable.warnon);
			}
			if(bits[6] == '0'){
				iv_8.setImageResource(R.drawable.warnoff);
			}else if(bits[6] == '1'){
				iv_8.setImageResource(R.drawable.warnon);
			}
			if(bits[3] == '0'){
				iv_9.setImageResource(R.drawable.warnoff);
			}else if(bits[3] == '1'){
				iv_9.setImageResource(R.drawable.warnon);
			}
			if(bits[2] == '0'){
				iv_10.setImageResource(R.drawable.warnoff);
			}else if(bits[2] == '1'){
				iv_10.setImageResource(R.drawable.warnon);
			}
			if(bits[1] == '0'){
				iv_11.setImageResource(R.drawable.warnoff);
			}else if(bits[1] == '1'){
				iv_11.setImageResource(R.drawable.warnon);
			}
			if(bits[0] == '0'){
				iv_12.setImageResource(R.drawable.warnoff);
			}else if(bits[0] == '1'){
				iv_12.setImageResource(R.drawable.warnon);
			}
		}
	}
	
	/**
	 * Converts hex to binary text with four characters per hex digit, keeping only the low 16
	 * bits. Example: "00A3" is 163, which is "10100011", padded to "0000000010100011". Null or
	 * empty input gives sixteen zeros, and non-hex text throws NumberFormatException.
	 */
	public String H2B(String data) {
		if(data == null || data.equals("")){
			return "0000000000000000";
		}
		int hex = Integer.parseInt(data, 16);
		String Binary = Integer.toBinaryString(hex & 0xFFFF);
		while(Binary.length() < (data.length() * 4)){
			Binary = "0" + Binary;
		}
		return Binary.toUpperCase();
	}
}
