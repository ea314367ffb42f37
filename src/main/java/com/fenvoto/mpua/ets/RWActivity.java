/*
 * Reads or writes a four-character value at a four-character address through Y15RW, polling from a
 * background Timer. Clicks on the UI thread set the shared fields address, write, flag and stop.
 * Each second, while stop is false, the timer task calls read or write by flag. Each sends a
 * request, polls replies until one echoes the address, and posts the result or an error to the
 * main-thread handler. Writing needs an unlock, either a RESULT_OK from ProtectActivity or a
 * matching password in the message-2 dialog.
 */
package com.fenvoto.mpua.ets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.models.Y15RW;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.zaltafen.activity.ProtectActivity;

public class RWActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Created with the field; onStop and onDestroy cancel and null it, and onStart replaces it
	 * only when it is null.
	 */
	private Timer timer = new Timer();
	private ImageView iv_back;
	private EditText tv_content;
	private EditText et_addr;
	private EditText et_write;
    private Button bt_read;
    private Button bt_write;
    private Button bt_enter;
	/**
	 * Gates polling: while true the timer task skips its work and read and write return at once.
	 * Shared by the UI thread and the timer thread.
	 */
	private boolean stop = true;
	private Entity entity;
	/**
	 * Selects the timer's action: 1 polls read, 2 repeats write.
	 */
	private int flag = 1;
	private String address;
	private String write;
    /**
     * Mode chosen by the read and write buttons; bt_enter acts on it.
     */
    private int state = 1;
    private LinearLayout ll_write;
    /**
     * Set true only by an unexpected exception in read or write, which stops the result from being
     * posted.
     */
    private boolean exception = true;
    /**
     * Write unlock, set only by a matching password or a RESULT_OK from ProtectActivity and never
     * cleared here.
     */
    boolean isGoon = false;
    
	/**
	 * Runs on the main looper so the timer thread can hand over results and errors: what 1 shows a
	 * value, 0 a toast, 2 the write unlock, 10 a closing dialog.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 接收数据
				entity = (Entity) msg.obj;
				tv_content.setText(entity.getConn());
				break;
			case 0:// 解析收发信息错误提示
				// Strips the exception prefix, e.g. "java.lang.Exception: timeout" shows as
				// "timeout".
				Toast.makeText(RWActivity.this,
						msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(),
						Toast.LENGTH_SHORT).show();
				break; 
			case 2:
				// Already unlocked opens the write panel directly; otherwise the password dialog
				// comes first.
				if(isGoon){
					ll_write.setVisibility(View.VISIBLE);
				} else {
					LayoutInflater inflater = LayoutInflater.from(RWActivity.this);
					View view = inflater.inflate(R.layout.dialog_layout, null);
					final TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
					tv_msg.setText(Messages.getString("RWActivity.7")); //$NON-NLS-1$
					final EditText editText = (EditText) view
							.findViewById(R.id.ed_password);
					AlertDialog.Builder builder = new AlertDialog.Builder(RWActivity.this);
					builder.setTitle(Messages.getString("RWActivity.8")); //$NON-NLS-1$
					builder.setView(view);
					builder.setPositiveButton(Messages.getString("RWActivity.9"), //$NON-NLS-1$
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									try {
										String str = YTModel.getPassword();
										// Only the entry is upper-cased before comparing; a
										// mismatch is reported through message 0.
										if(editText.getText().toString().toUpperCase().equals(str)){
											isGoon = true;
											ll_write.setVisibility(View.VISIBLE);
										} else {
											handler.sendMessage(handler.obtainMessage(0, Messages.getString("RWActivity.10"))); //$NON-NLS-1$
										}
									} catch (Exception e) {
										handler.sendMessage(handler.obtainMessage(0, e.toString()));
									}
								}
							});
					builder.setNegativeButton(Messages.getString("RWActivity.11"), //$NON-NLS-1$
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					// Showing a dialog on a finishing activity would fail, so it is skipped then.
					if (!isFinishing()) {
						builder.show();
					}
				}
				break;
			case 10:
				// Halts polling before the dialog, whose only button closes every activity through
				// ActivityCollector.
				stop = true;
				new AlertDialog.Builder(RWActivity.this)
				.setTitle(Messages.getString("RWActivity.2")) //$NON-NLS-1$
				.setMessage(Messages.getString("RWActivity.3")
						+ msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
				.setNegativeButton(Messages.getString("RWActivity.6"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ActivityCollector.finishAll();
							}
						}).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_read);
	}

	@Override
	public void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_content = (EditText) findViewById(R.id.tv_content);
		et_addr = (EditText) findViewById(R.id.et_addr);
		et_write = (EditText) findViewById(R.id.et_write);
		bt_read = (Button) findViewById(R.id.bt_read);
		bt_write = (Button) findViewById(R.id.bt_write);
		bt_enter = (Button) findViewById(R.id.bt_enter);
		ll_write = (LinearLayout) findViewById(R.id.ll_write);
	}

	@Override
	public void initListeners() {
		iv_back.setOnClickListener(this);
		bt_enter.setOnClickListener(this);
		bt_read.setOnClickListener(this);
		bt_write.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// First tick after 500 ms, then every 1000 ms; ticks do nothing until bt_enter clears
		// stop.
		timer.schedule(timerTask, 500, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			stop = true;
			finish();
			break;
		case R.id.bt_read:
			bt_read.setBackgroundResource(R.drawable.btn_shape_open);
			bt_write.setBackgroundResource(R.drawable.btn_shape_close);
		    state = 1;
		    // Read mode hides the write panel but keeps isGoon, so unlocking is not undone.
		    ll_write.setVisibility(View.GONE);
			break;
		case R.id.bt_write:
			bt_read.setBackgroundResource(R.drawable.btn_shape_close);
			bt_write.setBackgroundResource(R.drawable.btn_shape_open);
		    state = 2;
			// Launched on every write click; the panel opens only when onActivityResult sees
			// request 11004 with RESULT_OK.
			Intent intent1 = new Intent(this, ProtectActivity.class);
			intent1.putExtra("flag", 0);
			startActivityForResult(intent1, 11004);
			break;
		case R.id.bt_enter:
           switch (state) {
		    case 1:
		    	// Polling stops before validation, so a rejected address leaves nothing running.
		    	stop = true;
				tv_content.setText(""); //$NON-NLS-1$
				// Exactly four characters are required, e.g. "1a2b" is stored as "1A2B"; anything
				// else is cleared with a toast.
				if(et_addr.getText().toString() != null && et_addr.getText().toString().length() == 4){
				    address = et_addr.getText().toString().toUpperCase();
				    stop = false;
				    flag = 1;
				} else {
					Toast.makeText(this, Messages.getString("RWActivity.13"), Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
					et_addr.setText(""); //$NON-NLS-1$
				}
				break;
			case 2:
				// Without the unlock, Enter in write mode does nothing.
				if(isGoon){
					stop = true;
					tv_content.setText(""); //$NON-NLS-1$
					if(et_addr.getText().toString() != null && et_addr.getText().toString().length() == 4){
						if(et_write.getText().toString() != null && et_write.getText().toString().length() == 4){
							address = et_addr.getText().toString().toUpperCase();
							write = et_write.getText().toString().toUpperCase();
						    stop = false;
						    flag = 2;
						} else {
							// A valid address with a bad value falls back to reading that address,
							// so the field still shows its contents.
							address = et_addr.getText().toString().toUpperCase();
						    stop = false;
						    flag = 1;
						    Toast.makeText(this, Messages.getString("RWActivity.16"), Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
							et_write.setText(""); //$NON-NLS-1$
						}
					} else {
						Toast.makeText(this, Messages.getString("RWActivity.18"), Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
						et_addr.setText(""); //$NON-NLS-1$
					}
				}
				break;
			default:
				break;
		   }
		default:
			break;
		}
	}

	/**
	 * Runs on the Timer thread, so the sleeps in read and write never block the UI. Flag and stop
	 * stay set after success, so the same read or write repeats each second until stop is set.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			if (!stop) {
				switch (flag) {
				case 1:
					read(address);
					break;
				case 2:
					write(address, write);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Sends the read request, then checks up to five replies 160 ms apart for one echoing the
	 * address; characters 10 to 13 of that reply are the value. Example: for "1A2B", a reply with
	 * "1A2B" at 6 to 9 and "00FF" at 10 to 13 yields "00FF".
	 */
	private void read(String address) {
		if (stop)
			return;
		exception = false;
		stop = false;
		String content = "";
		String address_new = "";
		String read = null;
		boolean isTrue = false;
		int i = 0;
		entity = new Entity();
		try {
			Y15RW.writeAddr(4226064, 4, "8000" + address);
			while (i < 5) {
				Thread.sleep(160);
				read = Y15RW.readAddr(4226048, 4);
				// address_new is cleared after each miss, so each attempt compares only its own
				// reply's slice. A reply too short for either substring throws into the generic
				// catch.
				address_new += read.substring(6, 10);
				if (address.equals(address_new)) {
					isTrue = true;
					break;
				} else {
					// An echoed "FFFF" ends polling at once with an error instead of retrying.
					if("FFFF".equals(address_new)) {
						throw new ETSException(Messages.getString("RWActivity.24")); //$NON-NLS-1$
					}
					address_new = "";
					isTrue = false;
					i++;
				}
			}
			if(!isTrue) {
				throw new ETSException(Messages.getString("RWActivity.26")); //$NON-NLS-1$
			}
			content += read.substring(10, 14);
		} 
	    catch (ETSException e) {
			stop = true;
			handler.sendMessage(handler.obtainMessage(0, e.toString()));
		}catch (Exception e) {
			stop = true;
			exception = true;
			handler.sendMessage(handler.obtainMessage(10, e.toString()));
		} 
		if(!exception){
		    entity.setConn(content);
		    handler.sendMessage(handler.obtainMessage(1, entity));
		}
	}

	/**
	 * Sends two fixed six-byte commands 320 ms apart, then the command carrying address and value,
	 * and checks the echo as read does. The value shown comes from the reply, not from
	 * content_new.
	 */
	private void write(String address, String content_new) {
		if (stop)
			return;
		exception = false;
		stop = false;
		String content = "";
		String address_new = "";
		String read = null;
		boolean isTrue = false;
		int i = 0;
		entity = new Entity();
		try {
			Y15RW.writeAddr(4226064, 6, "80012A008460");
			Thread.sleep(320);
			Y15RW.writeAddr(4226064, 6, "80012A007DFB");
			Thread.sleep(320);
			Y15RW.writeAddr(4226064, 6, "8001" + address + content_new);
			while (i < 5) {
				Thread.sleep(160);
				read = Y15RW.readAddr(4226048, 4);
				address_new += read.substring(6, 10);
				if (address.equals(address_new)) {
					isTrue = true;
					break;
				} else {
					if("FFFF".equals(address_new)) {
						throw new ETSException(Messages.getString("RWActivity.35")); //$NON-NLS-1$
					}
					address_new = "";
					isTrue = false;
					i++;
				}
			}
			if(!isTrue) {
				throw new ETSException(Messages.getString("RWActivity.37")); //$NON-NLS-1$
			}
			content += read.substring(10, 14);
		}
		catch (ETSException e) {
			stop = true;
			handler.sendMessage(handler.obtainMessage(0, e.toString()));
		}catch (Exception e) {
			stop = true;
			exception = true;
			handler.sendMessage(handler.obtainMessage(10, e.toString()));
		}
        if(!exception){
    	    entity.setConn(content);
    	    handler.sendMessage(handler.obtainMessage(1, entity));
		}
	}

	/**
	 * Carries one result string from the timer thread to the handler in message 1.
	 */
	private class Entity {
		private String conn;

		String getConn() {
			return conn;
		}

		void setConn(String conn) {
			this.conn = conn;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A TimerTask that has been scheduled cannot be scheduled again, so the new timer wraps
		// timerTask in a fresh task. On first start the field's timer is still set and this is
		// skipped.
		if(timer == null){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTask.run();
				}
			}, 500, 1000);
		}
	}

	@Override
	protected void onStop() {
		// Polling stays off after a restart, since onStart does not clear stop; Enter must be
		// pressed again.
		stop = true;
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		stop = true;
		// The null check skips the cancel when onStop already cleared the timer.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed check leaves state at 2 but still locked.
		if(requestCode == 11004 && resultCode == Activity.RESULT_OK) {
			isGoon = true;
			ll_write.setVisibility(View.VISIBLE);
		}
	}

}
