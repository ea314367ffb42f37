/*
 * Returns localized strings from the "ytreceiver" bundles for zh-CN and en-US, choosing on each
 * call by the language stored in SharedFlag: 2 gives English, while 1 or any other value gives
 * Chinese.
 */
package zaltafen.yt.ytreceiver;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {

  /**
   * Both bundles load once, during class initialization.
   */
  static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE =
			ResourceBundle.getBundle("ytreceiver", locale_ch);

	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN =
			ResourceBundle.getBundle("ytreceiver", locale_us);
	
	public static String getString(String key) {
		try {
			int lang = new SharedFlag().getLang();
			switch (lang){
				case 1:
					return RESOURCE_BUNDLE.getString(key);
				case 2:
					return RESOURCE_EN.getString(key);
				default:
					return RESOURCE_BUNDLE.getString(key);
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
			// A missing key returns the key wrapped in exclamation marks, such as
			// "!AlarmReceiver.2!", instead of throwing.
			return '!' + key + '!';
		}
	}
}
