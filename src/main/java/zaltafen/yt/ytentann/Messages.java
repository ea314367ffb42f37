/*
 * Looks up a text by key in one of two "ytentann" resource bundles, both loaded once when the
 * class initializes. SharedFlag's language 2 selects the en_US bundle, and 1 or any other value
 * selects the zh_CN bundle.
 */
package zaltafen.yt.ytentann;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {

    static Locale locale_ch = new Locale("zh", "CN");
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("ytentann", locale_ch);

    static Locale locale_us = new Locale("en", "US");
    private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("ytentann", locale_us);

    public static String getString(String key) {

        try {
            String ret = "";
            int lang = new SharedFlag().getLang();
            switch (lang) {
                case 1: ret = RESOURCE_BUNDLE.getString(key); break;
                case 2: return RESOURCE_EN.getString(key);
                default: return RESOURCE_BUNDLE.getString(key);
            }

            return ret;

        } catch (MissingResourceException e) {
            e.printStackTrace();
            // A missing key returns the key wrapped in exclamation marks, so "title" becomes
            // "!title!" and the gap shows on screen.
            return '!' + key + '!';
        }

    }

}
