/*
 * Looks up text for a key in the y15 bundle: English when SharedFlag().getLang() returns 2,
 * Chinese otherwise. A missing key yields the key wrapped in exclamation marks.
 */
package com.fenvoto.mpua;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	/**
	 * Must stay above RESOURCE_BUNDLE, since static fields are initialised in textual order.
	 */
	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE =  ResourceBundle.getBundle("y15", locale_ch);
	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN =  ResourceBundle.getBundle("y15", locale_us);

	public static String getString(String key) {
		try {
			int nLang = new SharedFlag().getLang();
			switch (nLang){
				case 1:
					return RESOURCE_BUNDLE.getString(key);
				case 2:
					return RESOURCE_EN.getString(key);
				default:
					return RESOURCE_BUNDLE.getString(key);
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
			return '!' + key + '!';
		}
	}
	
}
