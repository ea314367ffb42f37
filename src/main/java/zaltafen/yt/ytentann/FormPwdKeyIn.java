package zaltafen.yt.ytentann;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyProgressDialog;
import zaltafen.yt.zaltafen.MyBTSocket;

/*
 * 通过返回编号 和通信更改会通信编号一样的密码
 */
public class FormPwdKeyIn extends Activity{
	private Button bt1,bt2;
	    ProgressDialog mProgress;
	    String pwd_str;
	    private EditText pwd;
	    int pwd_ver=-1;
	    int pwd_len=6;
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
		    	super.onCreate(savedInstanceState);
					    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);      //2.x标题与进度条共存---初始化此句（1)
			    setContentView(R.layout.ann_pwdkeyin);
				setTitle(getString(R.string.app_name));
				if(MyBTSocket.mmscoket==null)	return ;
				pwd=(EditText)findViewById(R.id.mpupwd);
				bt1=(Button)findViewById(R.id.mpupwdbt1);
				bt1.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						MPUPWDSET();
					}});
				bt2=(Button) findViewById(R.id.mpupwdbt2);
				bt2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						finish();
					}});
				try {
					pwd_ver = YTMPUCheck.PWD_VER();
					switch(pwd_ver){
					case 1:pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});break;
					case 2:pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});break;
					case 3:pwd_len=12;pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});break;
					default:break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
		}
	    private void MPUPWDSET(){
			try {
				if(pwd.getText().toString().length()!=pwd_len)
					throw new Exception(Messages.getString("FormPwdKeyIn.0"));
				pwd_str = pwd.getText().toString().toUpperCase();
				mProgress = new MyProgressDialog(this).creatDialog(0, false, false, Messages.getString("FormPwdKeyIn.1"), Messages.getString("FormPwdKeyIn.2"));
				mProgress.setCanceledOnTouchOutside(false);
				mProgress.show();
				 new Thread(new Runnable() {
						public void run() {
							try {
								String KeyInFor="",KeyInThis="";
								KeyInFor = EntRW.read("E150", 2, 150);//送锁钥匙
								YTMPUCheck.mfg_no_read();
								try {
									String bygstate = KeyModel.refreshEnt(FormPwdKeyIn.this);
									if(!"OK".equals(bygstate)) {
										throw new Exception(getString(R.string.retry_later1)+"YT**（K011）\n"+bygstate);
									}
								}catch(Exception e) {
									handler.sendMessage(handler.obtainMessage(80, e.toString()));
								}
								EntRW.writeProtect();
								Thread.sleep(100);
								if(pwd_ver==3) {
									YTANNSet.MODE("59");
									YTANNSet.Enter();
									Thread.sleep(500);
									YTANNSet.ValueSet(pwd_str.substring(0, 6), "000000");
									Thread.sleep(500);
									YTANNSet.ValueSet(pwd_str.substring(6, 12), "000000");
									Thread.sleep(500);
									YTANNSet.LEFT();
									YTANNSet.Enter();
								}else if(pwd_ver==1||pwd_ver==2){
									YTANNSet.MODE("59");
									YTANNSet.Enter();
									YTANNSet.ValueSet(pwd_str, "000000");
									YTANNSet.Enter();
								}else{
									return;
								}
								Thread.sleep(100);
								KeyInThis = EntRW.read("E150", 2, 150);//送锁钥匙
								if(KeyInFor.equals(KeyInThis))	throw new Exception(Messages.getString("FormPwdKeyIn.11"));
								handler.sendMessage(handler.obtainMessage(1, ""));
							} catch (Exception err) {
								handler.sendMessage(handler.obtainMessage(9, err.toString()));
							}
						}
					}).start();
			} catch (Exception err) {
				handler.sendMessage(handler.obtainMessage(9, err.toString()));
			}
		}
		 Handler handler=new Handler(){	
				public void handleMessage(Message msg){
					switch(msg.what){
					case 1:
						if(mProgress!=null) mProgress.cancel();
						Toast toast=Toast.makeText(FormPwdKeyIn.this, Messages.getString("FormPwdKeyIn.19"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER,0,0);toast.show();
						finish();
					break;
					case 9://AlertDialog的点按钮消息给UI
						if(mProgress!=null) mProgress.cancel();
						new MyAlertDialog(FormPwdKeyIn.this).creatDialog(msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), 
							Messages.getString("FormPwdKeyIn.18"), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}}, null).show();
		 			break;
					case 80:
						String show = msg.obj.toString().replaceAll("java.lang.Exception:", "").trim();
						new AlertDialog.Builder(FormPwdKeyIn.this).setTitle(Messages.getString("FormPwdKeyIn.14")).setMessage(show)
						.setPositiveButton(Messages.getString("FormPwdKeyIn.15"), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which) {} 
						}).show();break;
					}
				}
			};
}
