package zaltafen.yt.ytentann;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyProgressDialog;

/*
 * 运转通信更改
 * 
 */
public class FormTCC extends Activity{
	private Button bt1,bt2;
	    ProgressDialog mProgress;
	    String runc,runt;
	    private static String RUNCC,RUNTT;
	    private EditText runco,runcn,runto,runtn;//读过来的老编号显示
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
		    	super.onCreate(savedInstanceState);
			    setContentView(R.layout.mt_formruntc);
				setTitle(getString(R.string.app_name));
				Intent it=getIntent();
				Bundle bd=it.getExtras();
				RUNCC=bd.getString("runc");
				RUNTT=bd.getString("runt");
				runto=(EditText)findViewById(R.id.runtold);
				runto.setText(RUNTT);
				runtn=(EditText)findViewById(R.id.runtnew);
				runco=(EditText)findViewById(R.id.runcold);
				runco.setText(RUNCC);
				runcn=(EditText)findViewById(R.id.runcnew);
				bt1=(Button)findViewById(R.id.pwdbt1);
				bt1.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						RUNTCSET();
					}});
				bt2=(Button) findViewById(R.id.pwdbt2);
				bt2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						finish();
					}});
		 }
	    private void RUNTCSET(){
			try{
				if(runtn.getText().toString().length()==0||runtn.getText().toString().length()>6)	throw new Exception(Messages.getString("FormTCC.2"));//运转时间
				if(runcn.getText().toString().length()==0||runcn.getText().toString().length()>6)	throw new Exception(Messages.getString("FormTCC.3"));//运转循环 
				runt=runtn.getText().toString().toUpperCase();
				runc=runcn.getText().toString().toUpperCase();
				while(runt.length()<6)	runt="0"+runt;//6位
				while(runc.length()<6)	runc="0"+runc;//6位
				mProgress = new MyProgressDialog(this).creatDialog(0, false, false, Messages.getString("FormTCC.6"), Messages.getString("FormTCC.7"));
				mProgress.setCanceledOnTouchOutside(false);
				mProgress.show();
				new Thread(new Runnable() {
					public void run() {
						try {
							YTMPUCheck.mfg_no_read();
								try {
									String bygstate = KeyModel.refreshEnt(FormTCC.this);
									if(!"OK".equals(bygstate)) {
										throw new Exception(getString(R.string.retry_later1)+"YT**（K011）\n"+bygstate);
									}
								}catch(Exception e) {
									handler.sendMessage(handler.obtainMessage(80, e.toString()));
								}
							YTANNSet.MODE("24");
							YTANNSet.Enter();
							YTANNSet.ValueSet(runt, RUNTT);
							YTANNSet.Enter();
							Thread.sleep(100);
							YTANNSet.MODE("26");
							YTANNSet.Enter();
							YTANNSet.ValueSet(runc, RUNCC);
							YTANNSet.Enter();
							YTANNSet.MODE2();
							YTANNSet.Esc();
							handler.sendMessage(handler.obtainMessage(1, ""));
						} catch (Exception err) {
							handler.sendMessage(handler.obtainMessage(9, err.toString()));
						}
					}
				}).start();
			}catch(Exception err ){
				handler.sendMessage(handler.obtainMessage(9, err.toString()));
			}		
	    }
		 Handler handler=new Handler(){
				public void handleMessage(Message msg){
					switch(msg.what){
					case 1:
						if(mProgress!=null)	mProgress.cancel();
						Toast toast=Toast.makeText(FormTCC.this, Messages.getString("FormTCC.18"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER,0,0);toast.show();
						finish();
					break;
					case 9://AlertDialog的点按钮消息给UI
						if(mProgress!=null) mProgress.cancel();
						new MyAlertDialog(FormTCC.this).creatDialog(msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), 
							Messages.getString("FormTCC.17"), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}}, null).show();
		 			break;
					case 80:
						String show = msg.obj.toString().replaceAll("java.lang.Exception:", "").trim();
						new AlertDialog.Builder(FormTCC.this).setTitle(Messages.getString("FormTCC.13")).setMessage(show)
						.setPositiveButton(Messages.getString("FormTCC.14"), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which) {} }).show();break;
					
					}
				}
			};
}
