/*
 * Loads the "analyse" resource bundle for zh-CN and en-US when the class initializes.
 */
package zaltafen.yt.analyse;

import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {
    static Locale locale_ch = new Locale("zh", "CN");
    /**
     * Static fields initialize in textual order, so locale_ch must stay declared above this line
     * or getBundle receives null.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("analyse", locale_ch);
    static Locale locale_us = new Locale("en", "US");
    private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("analyse", locale_us);
}
