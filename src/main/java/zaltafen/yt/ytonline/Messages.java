/*
 * Returns localized text from the "ytonline" resource bundle. Both the zh_CN and en_US bundles are
 * loaded once, and the language flag in SharedFlag picks between them on each call.
 */
package zaltafen.yt.ytonline;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages{
	static Locale locale_ch=new Locale("zh","CN");
	static Locale locale_us=new Locale("en","US");	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
	.getBundle("ytonline",locale_ch);
    private static final ResourceBundle RESOURCE_EN = ResourceBundle
	.getBundle("ytonline",locale_us);
    
    public static String getString(String key) {
    	try {
    		int lang = new SharedFlag().getLang();
    		switch(lang){
    		// Language 2 selects English; 0, 1 and every other value use the Chinese bundle.
    		case 0:
    			return RESOURCE_BUNDLE.getString(key);
       		case 1:
    			return RESOURCE_BUNDLE.getString(key);
    		case 2:
    			return RESOURCE_EN.getString(key);
    		default:
    			return RESOURCE_BUNDLE.getString(key);
    		
    		}
    	} catch (MissingResourceException e) {
    	 e.printStackTrace();
    	 // A missing key is returned wrapped in exclamation marks, so "FormWEB_PM.1" becomes
    	 // "!FormWEB_PM.1!" and callers get no exception.
    	 return '!' + key + '!';
    	 }
    }
}
