/*
 * Looks up localized strings from the "fdt" resource bundle, choosing Chinese or English from the
 * saved "CH_EN" setting. Both bundles are loaded once, when the class is first used.
 */
package zaltafen.yt.fdt;

import android.content.Context;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.ytlibs.MyApplication;

public class Messages
{
	static Locale locale_ch = new Locale("zh","CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("fdt", locale_ch);
	static Locale locale_us = new Locale("en","US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle
			.getBundle("fdt", locale_us);

	/**
	 * 获取语言资源
	 * @param key 资源键
     * @return key 对应的语言资源
     */
	public static String getString(String key)
	{
		try
		{
			// A value of 2 selects English; 1, a missing setting, or any other value selects
			// Chinese. A missing key returns the key wrapped in '!', so "title" becomes "!title!".
			int lang  = MyApplication.getInstance().getSharedPreferences( "FLAG", Context.MODE_PRIVATE ).getInt("CH_EN", 1 );	
	        switch(lang) {  // 读取区域或语言
	        case 1:
	            return RESOURCE_BUNDLE.getString(key);
			case 2:
	            return RESOURCE_EN.getString(key);
	        default:
				return RESOURCE_BUNDLE.getString(key);
	        }
		}
		catch (MissingResourceException e)
		{
			e.printStackTrace();
			return '!' + key + '!';
		}
	}

}
