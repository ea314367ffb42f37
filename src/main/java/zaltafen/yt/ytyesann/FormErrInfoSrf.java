/*
 * Polls the SRF unit every 1.5 s on a Timer thread and shows its state, its highest fault and a
 * list of active fault codes. A Clear button writes a clear command. While the confirm dialog is
 * open, the ifrun flag holds polling off. FunErrInfo does all reads and decoding into shared
 * fields. A message-0 post then makes the Handler run FunInfoFSH on the UI thread. Any other
 * message is shown as an error dialog that finishes the activity.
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
import zaltafen.yt.ytyesann.model.EsModel;

public class FormErrInfoSrf extends Activity {
	
	//Thread flag
	private boolean ifrun = true;
	// 访问属性
	private TextView srfstate,errnow;
	private Button btclear;
	private ListView lsv;
	/**
	 * The Timer thread runs tsk until onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	
	//数据变量
	String state="";
	/**
	 * state, ErrNow and listItem1 are written on the timer thread and read in FunInfoFSH on the
	 * main thread.
	 */
	String ErrNow="";
	ArrayList listItem1 = new ArrayList<>();
	
	//计时任务
	TimerTask tsk = new TimerTask() {
		public void run() {
			try {
				// Returning early skips both the reads and the flush message.
				if (!ifrun) {
					return;
				}
				//处理数据
				FunErrInfo();
				
				Message msg = handler.obtainMessage(0, "flush");
				handler.sendMessage(msg);
				
			} catch (Exception err) {
				ifrun = false;
				Message msg = handler.obtainMessage(9, err.toString());
				handler.sendMessage(msg);
			}
		}
	};

	// //消息处理
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//判断当前地Acitivity是否正在地finish();
			if(isFinishing()){
				super.handleMessage(msg);
				return;
			}
			try {
				// Any code other than 0 turns its String obj into an exception, so every error
				// path ends in the dialog below.
				if (!(msg.what == 0)) {
					String ee = (String) msg.obj;
					throw new Exception(ee);
				}
				FunInfoFSH();
			} catch (Exception err) {
				ifrun = false;
				new AlertDialog.Builder(FormErrInfoSrf.this).setTitle("信息提示")
						.setMessage(err.getMessage())
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FormErrInfoSrf.this.finish();
							}
						})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FormErrInfoSrf.this.finish();
									}
								}).show();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The try also covers super.onCreate and setContentView, and any failure shows a plain
		// message dialog.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.es_errsrf);

			srfstate = (TextView) findViewById(R.id.srfstate);
			errnow = (TextView) findViewById(R.id.srferrnow);
			
			// //按钮
			btclear = (Button) findViewById(R.id.srferrclear);
			btclear.setOnClickListener(new BT_CLICK());

			
			lsv = (ListView) findViewById(R.id.srflisterrinfo);

			
			//计时任务
			timer.schedule(tsk, 100, 1500);

			MyApplication.getInstance().addActivity(this);
		} catch (Exception err) {
			AlertDialog al = new AlertDialog.Builder(FormErrInfoSrf.this).setMessage(err.toString())
					.create();
			al.show();
		}
	}
	
	class BT_CLICK implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Polling stays off while the dialog is up; every way out of it sets ifrun back to
			// true.
			ifrun = false;
			AlertDialog al = new AlertDialog.Builder(FormErrInfoSrf.this)
					.setTitle("信息提示")
					.setMessage("您确认要清除当前故障吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										YTESRW.WriteOnly("2000", "0001", 60);										

									} catch (Exception e) {
										Message msg = handler.obtainMessage(
												9, e.toString());
										handler.sendMessage(msg);
									} finally {
										ifrun = true;
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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

		}
	}


	/**
	 * Reads six words at addresses 512+i, formatted as "0200" to "0205", and tests only the low
	 * eight bits of each. So tcd_code equals 8*i+j and runs from 0 to 47. For example, "0201"
	 * holding 0x0003 yields codes 8 and 9, shown as "08" and "09". A reply too short for substring
	 * throws, and the timer task reports it.
	 */
	private void FunErrInfo() throws Exception {
		//读取数据
		//当前状态
		int nstate=Integer.parseInt(YTESRW.ReadSRF("0E14", 1, 100).substring(6, 10), 16);
		state=YTESINFO.GetSrfStates(nstate);
		//当前故障
		ErrNow=YTESRW.ReadSRF("0E15", 1, 100).substring(8, 10);
		ArrayList listItem1 = new ArrayList<>();
		
		int tcd_code=0;
		int rowindex=0;
		//头行
		HashMap<String, Object> map1 = new HashMap<>();
		map1.put("seq", "序号");
		map1.put("tcd", "TCD");
		map1.put("rank", "RANK");
		map1.put("content", "说明");
		listItem1.add(map1);
		for (int i=0;i<6;i++){
			String address= String.format("%04X",(512+i));			
			String tcd_data=YTESRW.ReadSRF(address, 1, 100);
			int tcd_now=Integer.parseInt(tcd_data.substring(6, 10), 16);
			// Only eight shifts run, so bits 8–15 of each word are never examined.
			for(int j=0;j<8;j++){
				if ((tcd_now & 1)==1){
					rowindex++;
					map1 = new HashMap<>();
					map1.put("seq",rowindex);
					String srfmfc=EsModel.PadLeft(Long.toString(tcd_code,16).toUpperCase(),2,"0");
					map1.put("tcd",srfmfc);
					// Rows carry no rank key; the adapter in FunInfoFSH maps only seq, tcd and
					// content. Code "00" is looked up like any other code.
					map1.put("content", YTESMFCInfo.GetSRFMFC(srfmfc));
					listItem1.add(map1);										
				}
				tcd_code=tcd_code+1;
				tcd_now=tcd_now>>1;
			}			
		}
		this.listItem1 = listItem1;
	}	
	
	private void FunInfoFSH() {		
		srfstate.setText("当前状态:" + state);
		errnow.setText("最高级故障:" + ErrNow);
		
		YTSpeAdapter listItemAdapter2 = new YTSpeAdapter(FormErrInfoSrf.this, listItem1,    
	            R.layout.es_errsrfline,    
	            new String[] {"seq", "tcd", "content"},     
	            new int[] {R.id.errsrf1, R.id.errsrf2, R.id.errsrf3}    
	        );    
	        //添加并且显示    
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

	@Override
	protected void onDestroy() {
		// Cancelling stops any further ticks.
		if (timer != null) timer.cancel();
		super.onDestroy();
		ifrun = false;
	}

}
