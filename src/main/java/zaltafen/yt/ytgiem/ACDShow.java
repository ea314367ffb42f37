/*
 * Shows the current ACD code and its description, refreshed every 500 ms. A background thread
 * posts message 1 to a handler, and the handler rebuilds the text from MyMode.ACD_Code (which
 * FormHigh's polling updates) using MyXMLDataGet.GetACD. The shared cango flag ends the loop.
 */
package zaltafen.yt.ytgiem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import zaltafen.yt.R;

public class ACDShow extends Activity {
	TextView acdcontent;
	volatile boolean cango = true;

	/**
	 * A Handler built without a Looper binds to the thread that creates the activity, so setText
	 * runs there.
	 */
	@SuppressLint("HandlerLeak")
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					acdcontent.setText("ACD " + MyMode.ACD_Code + ":"
							+ MyXMLDataGet.GetACD(MyMode.ACD_Code));
					break;
				}
			} catch (Exception err) {
				// Any error while building the text stops the refresh loop and closes the screen.
				cango = false;
				ACDShow.this.finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gie_acdcontent);
		acdcontent = (TextView) findViewById(R.id.acdshow);

		new Thread(new Runnable() {
			public void run() {
				try {
					while (cango) {
						Message msg = myhandler.obtainMessage(1, "fresh");
						myhandler.sendMessage(msg);
						Thread.sleep(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Stops the loop and drops pending refresh messages, so queued updates are not handled
		// after destruction.
		cango = false;
		myhandler.removeMessages(1);
		super.onDestroy();
	}
}
