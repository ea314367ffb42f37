/*
 * Caches two device flags in a private SharedPreferences file named after the class. initDr reads
 * the device and stores both flags; the getters return the cached values, which default to false
 * until set. Writes use apply, so they are stored asynchronously.
 */
package zaltafen.yt.ytpmdr.model;

import android.content.Context;
import android.content.SharedPreferences;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.ytlibs.MyApplication;

public class SharedDr {
	private final String spName = SharedDr.class.getSimpleName();
	private final Context context;
	private final SharedPreferences preferences ;
	
	
	public SharedDr(Context context) {
		this.context = context;
		this.preferences = this.context.getSharedPreferences(spName, Context.MODE_PRIVATE);
	}

	/**
	 * Uses the application context from MyApplication.
	 */
	public SharedDr() {
		this.context = MyApplication.getContext();
		this.preferences = this.context.getSharedPreferences(spName, Context.MODE_PRIVATE);
	}

	public static void initDr(Context context) {
		SharedDr sharedDr = new SharedDr(context);
		// setSdr rethrows failures, so if it throws, setVer is not reached.
		sharedDr.setSdr();
		sharedDr.setVer();
	}

	public void setVer() {
		SharedPreferences.Editor editor = preferences.edit();
		int i = 0;
		// A failed read leaves i at 0, and the flag is still written from that value.
		try {
			 i = Integer.parseInt(DrRwModel.read1("221C", 1), 16);
		} catch (Exception e) {
			LogModel.printEx("YT**SharedDr", e);
		}
		boolean isBit1 = NumberUtils.isBitV1(i, 0);
		editor.putBoolean("VER", isBit1);
		editor.apply();
	}
	
	public boolean getVer() {
		return preferences.getBoolean("VER", false);
	}
	
	
	public void setSdr() {
		SharedPreferences.Editor editor = preferences.edit();
		String ver = "";
		// Outside the XDR case ver stays empty, so SDR is stored as false; failures here propagate
		// as RuntimeException rather than being logged.
		try {
			if(DrModel.isXDR()){
				ver = DrModel.getVersionName();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		editor.putBoolean("SDR", ver.startsWith("SD"));
		editor.apply();
	}
	
	public boolean getSdr() {
		return preferences.getBoolean("SDR", false);
	}

}
