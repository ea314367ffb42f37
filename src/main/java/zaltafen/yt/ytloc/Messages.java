/*
 * Looks up texts by key in the "ytloc" resource bundle, choosing Chinese or English from the
 * language saved in SharedFlag.
 */
package zaltafen.yt.ytloc;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
    static Locale locale_ch = new Locale("zh", "CN");
    /**
     * Both bundles load once, when the class initialises; if the base bundle is missing, getBundle
     * throws there, before any lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("ytloc", locale_ch);

    static Locale locale_us = new Locale("en", "US");
    private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("ytloc", locale_us);

    public static String getString(String key) {
        try {
            String value = null;
            // Language 2 selects English; 1 and every other value fall back to Chinese.
            int lang = new SharedFlag().getLang();
            switch (lang) {
                case 1:
                    value = RESOURCE_BUNDLE.getString(key);
                    break;

                case 2:
                    value = RESOURCE_EN.getString(key);
                    break;

                default:
                    value = RESOURCE_BUNDLE.getString(key);
                    break;
            }
            return value;
        } catch (MissingResourceException e) {
            e.printStackTrace();
            // A missing key yields the key wrapped in exclamation marks, for example "!title!",
            // instead of an exception.
            return '!' + key + '!';
        }
    }
}
