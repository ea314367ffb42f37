/*
 * Reports connectivity through the ConnectivityManager that the constructor fetches once: one
 * check for any connected network, and one for Wi-Fi alone.
 */
package zaltafen.yt.ytlibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyNetwork {

	Context mcontext;
	ConnectivityManager connectivity;

	public MyNetwork(Context context) {
		mcontext = context;
		connectivity = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isNetworkAvailable() {
		boolean state = false;
		if (connectivity == null) {
			return false;
		} else {
			try {
				// With no active network this call throws and the empty catch leaves state false;
				// the loop below can still set it true.
				state = connectivity.getActiveNetworkInfo().isAvailable();
			} catch (Exception e) {
			}
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						state = true;
					}
				}
			}
			return state;
		}
	}

	public boolean isWIFIAvailable() {
		boolean s = false;
		NetworkInfo.State mWiFiNetworkInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (mWiFiNetworkInfo == NetworkInfo.State.CONNECTED)
			s = true;
		return s;
	}

}
