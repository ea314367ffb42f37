/*
 * Looks up UI strings in the ytsignature resource bundle, choosing the zh_CN or en_US bundle on
 * every call from the language flag stored in SharedFlag, so a changed flag takes effect on the
 * next lookup.
 */
package zaltafen.yt.ytsignature;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("ytsignature",locale_ch);

	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("ytsignature",locale_us);
	
	public static String getString(String key) {
		try {
			int _lang = new SharedFlag().getLang();
			// Flag 2 selects English; 1 and any other value fall back to the Chinese bundle.
			switch (_lang) {
				case 1:  //中国车
				return RESOURCE_BUNDLE.getString(key);
				case 2://美国版
				return RESOURCE_EN.getString(key);
				default:
				return RESOURCE_BUNDLE.getString(key);
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
			// A missing key returns the key wrapped in exclamation marks, e.g. WritePadDialog.5
			// gives !WritePadDialog.5!, instead of throwing.
			return '!' + key + '!';
		}
	}
}
