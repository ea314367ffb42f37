/*
 * Returns localized strings from the "ytbarcode" resource bundle, checking SharedFlag().getLang()
 * on every call. Language 2 gives en_US, while 1 or any other value gives zh_CN. A missing key
 * returns the key wrapped in "!", for example "!BarcodeMain.0!".
 */
package zaltafen.yt.ytbarcode;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {

	static Locale locale_ch = new Locale("zh", "CN");
	/**
	 * Both bundles load once, when the class initializes.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("ytbarcode", locale_ch);

	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle
			.getBundle("ytbarcode", locale_us);

	public static String getString(String key) {
		try {
			int lang = new SharedFlag().getLang();
			switch (lang) {
			case 1:
				return RESOURCE_BUNDLE.getString(key);
			case 2:
				return RESOURCE_EN.getString(key);
			default: {
				return RESOURCE_BUNDLE.getString(key);
			}
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
			return '!' + key + '!';
		}
	}
}
