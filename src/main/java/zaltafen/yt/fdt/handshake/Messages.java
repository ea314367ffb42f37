/*
 * Looks up handshake message text by key in one of two resource bundles named handshake, Chinese
 * or English. The bundle is chosen on every call from the int CH_EN stored in the FLAG shared
 * preferences, so a language change takes effect without restarting.
 */
package zaltafen.yt.fdt.handshake;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.ytlibs.MyApplication;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("handshake", locale_ch);

	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("handshake", locale_us);

	public static String getString(String key) {
		try {
			SharedPreferences flagPre = MyApplication.getInstance().getSharedPreferences("FLAG", Context.MODE_PRIVATE);
			int flag = 1;
			// Defaults to 1 when unset. A value of 1 picks Chinese, 2 picks English, and any other
			// value falls back to Chinese.
			flag = flagPre.getInt("CH_EN", flag);

			switch (flag) {
				case 1:
					return RESOURCE_BUNDLE.getString(key);
				case 2:
					return RESOURCE_EN.getString(key);
			}

			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			e.printStackTrace();
			// A missing key returns the key wrapped in exclamation marks instead of throwing, e.g.
			// "!HandShake_SH.0!".
			return '!' + key + '!';
		}
	}
}
