/*
 * Looks up UI text in the "ytoffline" resource bundles, loaded once when the class loads. English
 * is chosen when SharedFlag reports language 2; Chinese is used for 1 or any other value.
 */
package zaltafen.yt.ytoffline;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("ytoffline", locale_ch);
	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle
			.getBundle("ytoffline", locale_us);

	public static String getString(String key) {

		try {
			SharedFlag sp = new SharedFlag();
			int lang = sp.getLang();
			String text = null;
			switch (lang) {
			case 1:
				text = RESOURCE_BUNDLE.getString(key);
				break;
			case 2:
				text = RESOURCE_EN.getString(key);
				break;
			default:
				text = RESOURCE_BUNDLE.getString(key);
				break;
			}
			return text;
		} catch (MissingResourceException e) {
			e.printStackTrace();
			// A missing key yields the key wrapped in exclamation marks, e.g. "!abc!", so gaps
			// show on screen instead of crashing.
			return '!' + key + '!';
		}
	}

}
