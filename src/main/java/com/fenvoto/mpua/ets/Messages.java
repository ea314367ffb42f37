/*
 * Looks up display strings in two resource bundles named ets, one for zh_CN and one for en_US,
 * both loaded once when the class initialises. The language stored in the app's FLAG preferences
 * chooses which bundle answers each call.
 */
package com.fenvoto.mpua.ets;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zaltafen.yt.ytlibs.MyApplication;

public class Messages {
    static Locale locale_ch = new Locale("zh", "CN");

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("ets", locale_ch);

    static Locale locale_us = new Locale("en", "US");
    private static final ResourceBundle RESOURCE_EN = ResourceBundle.getBundle("ets", locale_us);

    public static String getString(String key) {
        try {
            int lang;
            SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences
                    ("FLAG", Context.MODE_PRIVATE);
            // A stored value of 2 selects English; 1, the default when unset, or any other value
            // selects Chinese. A missing key returns the key wrapped in exclamation marks.
            lang = sharedPreferences.getInt("CH_EN", 1);
            switch (lang) {
                case 1:
                    return RESOURCE_BUNDLE.getString(key);
                case 2:
                    return RESOURCE_EN.getString(key);
                default:
                    return RESOURCE_BUNDLE.getString(key);
            }
        } catch (MissingResourceException e) {
            e.printStackTrace();
            return '!' + key + '!';
        }
    }
}
