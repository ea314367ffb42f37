/*
 * Looks up UI text in the "ytTransducer" resource bundles, picking Chinese or English from the
 * language value that SharedFlag returns.
 */
package zaltafen.yt.ytTransducer;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
	static Locale locale_ch = new Locale("zh", "CN"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final ResourceBundle RESOURCE_BUNDLE = 
			ResourceBundle.getBundle("ytTransducer", locale_ch);//$NON-NLS-1$
	//英文
	static Locale locale_us = new Locale("en", "US"); //$NON-NLS-1$ //$NON-NLS-2$
	private static  final  ResourceBundle RESOURCE_EN =
			ResourceBundle.getBundle("ytTransducer", locale_us);

	
	

	public static String getString(String key) {
		int flagsetting_lang=0;
		try {
			SharedFlag  flagsetting=new SharedFlag();
			flagsetting_lang=flagsetting.getLang();	
		  // Language 2 selects English, and 1 or any other value falls through to Chinese. A
		  // missing key prints the stack trace and returns the key wrapped in '!' marks, e.g.
		  // "!ytTransducer.5!".
		  switch(flagsetting_lang)
			{
			 case 2:
				 return  RESOURCE_EN.getString(key);
			case 1:
			default:
				return RESOURCE_BUNDLE.getString(key);
			}
		}catch(MissingResourceException e){
			e.printStackTrace();
			return '!' + key + '!';
		}
	}

}
