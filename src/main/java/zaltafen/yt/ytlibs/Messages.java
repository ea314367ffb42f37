/*
 * Returns a localized string for a key from the ytlibs bundle: en_US when SharedFlag's language is
 * 2, and zh_CN for 1 or any other value. A missing key comes back wrapped as !key!. Both bundles
 * load when the class initializes, so a missing bundle makes class loading fail.
 */
package zaltafen.yt.ytlibs;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	
	static Locale locale_ch = new Locale( "zh","CN"); 
	private static  final ResourceBundle RESOURCE_BUNDLE =
						ResourceBundle.getBundle("ytlibs",locale_ch); //$NON-NLS-1$
	static Locale locale_us = new Locale( "en","US"); 
	private static final ResourceBundle RESOURCE_EN =
		ResourceBundle.getBundle("ytlibs",locale_us); //$NON-NLS-1$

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
		return '!' + key + '!';
		}
	}
}
