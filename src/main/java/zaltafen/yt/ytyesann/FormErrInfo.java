/*
 * Shows the fault list that the MPU reports, and lets the user clear the current fault. A Timer
 * thread polls three register reads through YTESRW every 1.5 s while ifrun is set. FunErrInfo
 * decodes the replies into a fault count, a current code and one list row per set bit. The thread
 * then posts message 0 to a main-looper Handler, which redraws the views and list from those
 * shared fields. Errors go to the same Handler as message 9 (a dialog that closes the screen) or
 * message 90 (a toast).
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;
import zaltafen.yt.ytlibs.YTSpeAdapter;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class FormErrInfo extends BaseEsActivity {
	
	//timmer
	private Timer timer=new Timer(); 

	//Thread flag
	private boolean ifrun = true;
	// 访问属性
	private TextView errcount,errnow;
	private Button btclear;
	private ListView lsv;
	
	//数据变量
	int ErrCnt=0;
	String ErrCode="";
	ArrayList listItem1 = new ArrayList<>();

	@Override
	protected int getContentViewId() {
		return R.layout.es_errinfo;
	}

	@Override
	protected void initViews() {
		super.initViews();

		try {
			// 界面组件
			errcount = (TextView) findViewById(R.id.errcount);
			errnow = (TextView) findViewById(R.id.errnow);

			// //按钮
			btclear = (Button) findViewById(R.id.errclear);
			btclear.setOnClickListener(new BT_CLICK());

			lsv = (ListView) findViewById(R.id.listerrinfo);

			setTitle("故障信息", handler);
			// //计时任务
			timer.schedule(task, 1000, 1500);
		} catch (Exception err) {
			// A setup failure only shows a short toast through message 90, and the activity stays
			// open.
			handler.sendMessage(handler.obtainMessage(90, err.toString()));
		}
	}

	/**
	 * Builds a header row plus one row per set bit. Word i, bit j gives tcd_code 16*i+j, because
	 * the counter advances on every inner step whether or not the bit is set. For example, word 1
	 * = "0005" sets bits 0 and 2, giving codes 16 and 18, shown as "10" and "12". tcd_data must
	 * hold at least 70 characters, or substring throws inside the timer task.
	 */
	private void FunErrInfo(String errcnt,String TCD_NOW,String tcd_data) {
		// Parses the four hex digits at offsets 6–9, so "0012" becomes 18.
		ErrCnt=Integer.valueOf(errcnt.substring(6, 10), 16);
		ErrCode=TCD_NOW.substring(8, 10);
		// Filled locally and assigned to the field only at the end, so the field always points to
		// a finished list.
		ArrayList listItem1 = new ArrayList<>();
		
		int tcd_code=0;
		int rowindex=0;
		HashMap<String, Object> map1 = new HashMap<>();
		map1.put("seq", "序号");
		map1.put("tcd", "TCD");
		map1.put("rank", "RANK");
		map1.put("content", "说明");
		listItem1.add(map1);
		for (int i=0;i<16;i++){		
			int tcd_now=Integer.valueOf(tcd_data.substring(4*i+6, 4*i+10),16);
			for(int j=0;j<16;j++){
				if ((tcd_now & 1)==1){
					rowindex++;
					map1 = new HashMap<>();
					map1.put("seq",rowindex);
					String tcd=EsModel.PadLeft(Long.toString(tcd_code,16).toUpperCase(),2,"0");
					map1.put("tcd",tcd);
					LogModel.i("YT**FormErrInfo","tcd:"+tcd);
					// Code "00" (word 0, bit 0) gets a blank rank and blank content instead of an
					// EsMPUG lookup.
					if (TextUtils.isEmpty(tcd) || "00".equals(tcd)){
						map1.put("rank", "");
						map1.put("content", "");
					}else {
						MFCUtil util=EsMPUG.getTCD(FormErrInfo.this,tcd);
						map1.put("rank", util.getRank());
						map1.put("content", util.getTitle());
					}
					listItem1.add(map1);										
				}
				tcd_code=tcd_code+1;
				// Shifting moves the next bit into position 0; sixteen shifts use up the whole
				// 16-bit word.
				tcd_now=tcd_now>>1;
			}
			
		}
		this.listItem1 = listItem1;
	}	
	
	private void FunErrFresh()
	{		
		errcount.setText("故障总数：" + ErrCnt);
		errnow.setText("当前故障：" + ErrCode);
		
		// A new adapter is built on every refresh from whatever list listItem1 holds at that
		// moment.
		YTSpeAdapter listItemAdapter2 = new YTSpeAdapter(FormErrInfo.this, listItem1,    
	            R.layout.es_errinfoline,    
	            new String[] {"seq", "tcd","rank", "content"},     
	            new int[] {R.id.errinfo1, R.id.errinfo2,R.id.errinfo3, R.id.errinfo4}    
	        );    
	        //添加并且显示    
	        lsv.setAdapter(listItemAdapter2); 
	}

	class BT_CLICK implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			try {
				ifrun = false;

				new AlertDialog.Builder(FormErrInfo.this)
						.setTitle("信息提示")
						.setMessage("您确认要清除当前故障吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// A failed write is reported as message 9, whose
											// dialog closes the activity.
											YTESRW.WriteMPU("2000", "0001", 60);						

										} catch (Exception e) {
											Message msg = handler.obtainMessage(9, e.toString());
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
									}
								}).show();
			} finally {
				ifrun = true;
			}

		}
	}

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			try {
				if (ifrun == true) {

					String errcnt=YTESRW.ReadMPU("0220", 1, 60, 0);		
					String TCD_NOW=YTESRW.ReadMPU("2104", 1, 60, 0);
					String tcd_data=YTESRW.ReadMPU("0200", 16, 210, 0);
					// If any reply is empty, decoding is skipped but the flush below is still
					// sent, so the screen redraws the last decoded values.
					if(errcnt.length()!=0 && TCD_NOW.length()!=0  && tcd_data.length()!=0){
					//处理数据
					FunErrInfo(errcnt,TCD_NOW,tcd_data);
					}
					
					handler.sendMessage(handler.obtainMessage(0, "flush"));
				}
			} catch (Exception e) {
				// Polling stays off until the next onResume.
				ifrun = false;
				LogModel.printEx("YT**FormErrInfo",e);
				
				handler.sendMessage(handler.obtainMessage(9, e.toString()));
			}
		}
	};
	//线程间信息传输
	final Handler handler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			//判断当前地Acitivity是否正在地finish();
			if(isFinishing()){
				super.handleMessage(msg);
				return;
			}
			try {
				switch (msg.what) {
				case 0:
					FunErrFresh();	
					break;
				case 9:
					ifrun = false;
					// Both buttons finish the activity.
					new AlertDialog.Builder(FormErrInfo.this)
							.setTitle("信息提示")
							.setMessage(LogModel.getMsg(msg))
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											FormErrInfo.this.finish();
										}
									})
							.setNegativeButton(
									getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											FormErrInfo.this.finish();
										}
									}).show();
					break;

				case 90:
					Toast.makeText(
							FormErrInfo.this,
							"" + LogModel.getMsg(msg),
							Toast.LENGTH_SHORT).show();
				default:
					break;

				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(90, e.toString()));
			}
		}

	};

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
