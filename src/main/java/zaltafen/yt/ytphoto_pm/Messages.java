/*
 * Looks up UI text by key in the "ytphoto" resource bundles, choosing Chinese or English by the
 * SharedFlag language on each call; both bundles are loaded once, when the class is initialised.
 */
package zaltafen.yt.ytphoto_pm;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
            "ytphoto", locale_ch);
	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle(
            "ytphoto", locale_us);
	
	public static String getString(String key) {
		try {
			int lang = new SharedFlag().getLang();
			// 1 selects zh_CN, 2 selects en_US, and any other value falls back to zh_CN.
			switch (lang) {
			case 1:
				return RESOURCE_BUNDLE.getString(key);
			case 2:
				return RESOURCE_EN.getString(key);
			default:
				return RESOURCE_BUNDLE.getString(key);
			}
        } catch (MissingResourceException e) {
            e.printStackTrace();
            // A missing key comes back wrapped in exclamation marks, e.g. "!FormPhoto.39!".
            return '!' + key + '!';
        }
    }
}
