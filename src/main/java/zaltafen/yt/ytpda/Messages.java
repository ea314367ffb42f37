/*
 * Resolves text keys from the ytpda bundle, picking the zh_CN or en_US copy by the language flag
 * in SharedFlag, read again on every call.
 */
package zaltafen.yt.ytpda;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("ytpda", locale_ch);

	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle
			.getBundle("ytpda", locale_us);

	public static String getString(String key) {

		try {
			int mLanguage = new SharedFlag().getLang();

			// Flag 2 selects English, while 1 and any other value use Chinese.
			switch (mLanguage) {
			case 1:
				return RESOURCE_BUNDLE.getString(key);
			case 2:
				return RESOURCE_EN.getString(key);
			default:
				// 同代码本身语言
				return RESOURCE_BUNDLE.getString(key);
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
			// A missing key comes back between exclamation marks, e.g. "!MTDBSave.25!".
			return '!' + key + '!';
		}
	}
}
