/*
 * Looks up UI text in the ytgiem bundle, choosing Chinese or English by the language flag read on
 * each call.
 */
package zaltafen.yt.ytgiem;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	
	static Locale locale_ch  =  new Locale("zh","CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("ytgiem",locale_ch);//$NON-NLS-1$
	static Locale locale_us  =  new Locale("en","US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle
			.getBundle("ytgiem",locale_us);//$NON-NLS-1$

	public static String getString(String key) {
		try {
			// Language 2 selects English; 1 and any other value fall back to Chinese.
			int lang = new SharedFlag().getLang();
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
			// A missing key returns the key between exclamation marks instead of throwing.
			return '!' + key + '!';
		}
	}
	
	

}
