/*
 * Reacts to connectivity-change broadcasts. When no network is available it always shows a long
 * toast, and inside the job or overtime window it also raises a vibration notification. Both texts
 * come from Messages, so they follow the stored language setting.
 */
package zaltafen.yt.ytreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytalarm.MyTimeSpan;
import zaltafen.yt.ytlibs.MyNetwork;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytlibs.MyVib;

public class NetChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			final MyNetwork myn = new MyNetwork(context);
			if (myn.isNetworkAvailable()) {
				try {
					new Thread(new Runnable() {

						@Override
						public void run() {
						}
					}).start();

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			} else {
				MyToast mt = new MyToast(context,Messages.getString("NetChangeBroadcastReceiver.0"), Toast.LENGTH_LONG);
				mt.NewToast().show();

				// The toast above appears on every loss of network; the vibration is limited to
				// these windows.
				if (MyTimeSpan.JobTime() || MyTimeSpan.OverTime()) {
					try {
						MyVib mv = new MyVib(context, 0);
						String notifyText = Messages.getString("NetChangeBroadcastReceiver.1");
						mv.VibStart(notifyText, false);
					} catch (Exception e) {
						// A vibration failure is logged and does not affect the toast that was
						// already shown.
						LogModel.printEx("YT**NetChangeBroadcastReceiver", e);
					}
				}
			}

		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
