/*
 * Looks up a key in the ythttps bundle and reads the language from SharedFlag on every call: 2
 * selects en_US, while 1 or any other value selects zh_CN.
 */
package zaltafen.yt.ythttps;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	
	static Locale locale_ch = new Locale( "zh","CN"); 
	private static ResourceBundle RESOURCE_BUNDLE =
	ResourceBundle.getBundle("ythttps",locale_ch); //$NON-NLS-1$
	static Locale locale_us = new Locale( "en","US"); 
	private static ResourceBundle RESOURCE_EN =
	ResourceBundle.getBundle("ythttps",locale_us); //$NON-NLS-1$

public static String getString(String key) {
		try {
			int mlang=(new SharedFlag()).getLang();
			switch(mlang)
			{
				case 2:
					return RESOURCE_EN.getString(key);
				case 1:
				default:
					return RESOURCE_BUNDLE.getString(key);
			}
		} catch (MissingResourceException e) {
			e.printStackTrace();
		// A missing key is logged and returned marked, so "MyURLBuffer.10" would come back as
		// "!MyURLBuffer.10!".
		return '!' + key + '!';
		}
	}
}
