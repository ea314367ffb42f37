/*
 * Loads the "ytdatabase" resource bundle for zh_CN and en_US into private static fields when the
 * class initializes.
 */
package zaltafen.yt.ytdatabase;

import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {

	static Locale locale_ch = new Locale("zh", "CN");
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("ytdatabase", locale_ch);

	static Locale locale_us = new Locale("en", "US");
	private static final ResourceBundle RESOURCE_EN = ResourceBundle
			.getBundle("ytdatabase", locale_us);

	public Messages() {
	}
}
