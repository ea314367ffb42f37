/*
 * Looks up UI text by key in the "ytpmdr" resource bundle, choosing English when the stored
 * language flag is 2 and Chinese for any other value.
 */
package zaltafen.yt.ytpmdr;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.sp.SharedFlag;

public class Messages {
    static Locale locale_ch = new Locale("zh", "CN");
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("ytpmdr", locale_ch);

    static Locale locale_us = new Locale("en", "US");
    private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("ytpmdr", locale_us);

    public static String getString(String key) {
        try {
            int lang = new SharedFlag().getLang();
            switch (lang) {
                case 1: return RESOURCE_BUNDLE.getString(key);
                case 2: return RESOURCE_EN.getString(key);
                default: return RESOURCE_BUNDLE.getString(key);
            }
        } catch (MissingResourceException e) {
            // A missing key comes back wrapped in exclamation marks, e.g. "!FormPara.0!", instead
            // of throwing.
            return "!" + key + "!";
        }
    }
}
