/*
 * Looks up UI strings from the "zaltafen" resource bundle by key, choosing the language on every
 * call. A stored language of 2 selects en-US and any other value selects zh-CN. A missing key
 * returns the key wrapped in exclamation marks instead of throwing.
 */
package zaltafen.yt.zaltafen;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN");//中文
	/**
	 * Both bundles load once when the class is first used; only the language choice is re-read on
	 * each call.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("zaltafen", locale_ch);

	static Locale locale_us = new Locale("en", "US");//英语
	private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("zaltafen", locale_us);

	public static String getString(String key) {
		try {
			int lang = new SharedFlag().getLang();
			switch (lang) {
				case 1:
					return RESOURCE_BUNDLE.getString(key);
				case 2:
					return RESOURCE_EN.getString(key);
				default:
					return RESOURCE_BUNDLE.getString(key);
			}
		}
		catch (MissingResourceException e) {
			e.printStackTrace();
			return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
