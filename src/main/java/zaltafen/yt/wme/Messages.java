/*
 * Loads the wme resource bundle twice when the class initializes, once for zh_CN and once for
 * en_US.
 */
package zaltafen.yt.wme;

import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {
    static Locale locale_ch = new Locale("zh", "CN");

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle("wme", locale_ch);

    static Locale locale_us = new Locale("en", "US");

    private static final ResourceBundle RESOURCE_EN = ResourceBundle
            .getBundle("wme", locale_us);
}
