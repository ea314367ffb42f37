/*
 * Loads the "authorisation" resource bundle twice when the class is initialized, once for Chinese
 * (China) and once for English (US), and keeps each copy in a private static field.
 */
package zaltafen.yt.authorisation;

import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {
  static Locale locale_ch = new Locale("zh", "CN");
  private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle("authorisation", locale_ch);
  static Locale locale_us = new Locale("en", "US");
  private static final ResourceBundle RESOURCE_EN =
      ResourceBundle.getBundle("authorisation", locale_us);

}
