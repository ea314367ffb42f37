/*
 * Stores app settings in the private SharedPreferences file named by FILE_NAME: a generic put and
 * get chosen by value type, plus typed accessors for login, Wi-Fi, server and lift values. put
 * picks the editor method from the runtime type of the value, and get picks the reader from the
 * type of the default, so a key must be read with a default of the same type it was written with.
 * All writes go through SharedPreferencesCompat, which applies asynchronously when it can and
 * commits otherwise. The convenience accessors use MyApplication's application context, and the
 * server getters replace missing values with built-in defaults.
 */
package com.garrilin.step.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrilin.step.ttoperator.util.ByteUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zaltafen.yt.ytlibs.MyApplication;

public class SPTool {

    /**
     * Every method here opens the preferences file with this name; changing it loses access to
     * values already saved.
     */
    public static final String FILE_NAME = "internet";
    public static final String TOKEN = "TOKEN";
    public static final String ID = "ID";
    public static final String Name = "Name";
    public static final String MonitorHost = "MonitorHost";
    public static final String MonitorPort = "MonitorPort";
    public static final String CompanyCode = "CompanyCode";
    public static final String UserId = "UserId";
    public static final String HostUrl = "HostUrl";

    /**
     * Keys for the saved Wi-Fi network name, password and encryption type.
     */
    public static final String wifiSSD = "wifi_SSID";
    public static final String wifiPwd = "wifi_psw";
    public static final String wifiEncrypt = "wifi_type";

    public static final String liftId = "liftId";
    public static final String pswLevel = "login_time";
    public static final String authority = "authority";
    public static final String userLevel = "Authlevel";

    public static final String errorMsg = "ErrorMsg";
    public static final String isMaintWorker = "isMaintWorker";
    public static final String serialNo = "serialNo";

    /**
     * Types other than String, Integer, Boolean, Float and Long are saved as their toString()
     * text, so they can be read back only through get with a String default. A null object throws
     * NullPointerException at that fallback.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        SharedPreferencesCompat.apply(editor);
    }
    /**
     * Performs the same check as contains below.
     */
    public static boolean containKey(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }


    /**
     * Returns null when defaultObject is null or is not one of the five handled types. A stored
     * value of a different type than the default makes SharedPreferences throw ClassCastException;
     * for example, get(ctx, ID, 0L) after putID stored an int.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else {
            if (defaultObject instanceof Long) {
                return sp.getLong(key, (Long) defaultObject);
            }
        }
        return null;
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Removes every key in this file, including token, server and Wi-Fi settings, not just one
     * caller's values.
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * Returns the map that SharedPreferences itself provides; callers must not modify it.
     */
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * 通过反射调用apply，找不到时使用commit
     **/
    private static class SharedPreferencesCompat {
        /**
         * The method is looked up once, when the nested class is first used, and stays null if
         * Editor has no apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Method findApplyMethod() {
            try {
                Class clz = SharedPreferences.Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

            editor.commit();
        }
    }


    /**
     * Unboxes the stored int; the result is 0 when the key was never saved.
     */
    public static int getID() {
        return (int) get(MyApplication.getInstance().getApplicationContext(), ID, 0);
    }

    public static void putID(int ID) {
        put(MyApplication.getInstance().getApplicationContext(), SPTool.ID, ID);
    }

    /**
     * The key BordVersion has no constant, so the getter and setter must keep the same spelling.
     */
    public static String getBordVersionName() {
        return (String) get(MyApplication.getInstance().getApplicationContext(), "BordVersion", "");
    }

    public static void putBordVersionName(String name) {
        put(MyApplication.getInstance().getApplicationContext(), "BordVersion", name);
    }

    /**
     * Reads the same key as the Name constant and trims surrounding spaces.
     */
    public static String getUserName() {
        String name = (String) get(MyApplication.getInstance().getApplicationContext(), "Name", "");
        return  name == null ? null : name.trim();
    }

    public static String getToken() {
        return (String) get(MyApplication.getInstance().getApplicationContext(), TOKEN, "");
    }

    public static void putWifiSSD(String ssd) {
        put(MyApplication.getInstance().getApplicationContext(), wifiSSD, ssd);
    }
    public static String getWifiSSD() {
        return (String) get(MyApplication.getInstance().getApplicationContext(), wifiSSD, "");
    }

    public static void putWifiPsw(String psw) {
        put(MyApplication.getInstance().getApplicationContext(), wifiPwd, psw);
    }
    public static String getWifiPwd() {
        return (String) get(MyApplication.getInstance().getApplicationContext(), wifiPwd, "");
    }

    public static void putWifiEncrypt(String encrypt){
        put(MyApplication.getInstance().getApplicationContext(),wifiEncrypt , encrypt);
    }
    public static String getWifiEncrypt() {
        return (String) get(MyApplication.getInstance().getApplicationContext(), wifiEncrypt, "");
    }

    public static String getHostUrl() {
        String url = (String) get(MyApplication.getInstance().getApplicationContext(), HostUrl, "");
        if (TextUtils.isEmpty(url)) {
            url = "http://www.maint-portal.example/";
        } else {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            if (!url.endsWith("/")) {
                url = url + "/";
            }
        }
        return url;
    }

    /**
     * An empty or missing host falls back to the built-in monitor host name.
     */
    public static String getMpnitorIp() {
        String ip = (String) get(MyApplication.getInstance().getApplicationContext(), MonitorHost, "");
        if (TextUtils.isEmpty(ip)) {
            ip = "ws.maint-portal.example";
        }
        return ip;
    }

    /**
     * -1 marks an unset key, so both a missing key and a stored -1 give the default port 9080.
     */
    public static int getMonitorPort() {
        int monitorPort = (int) get(MyApplication.getInstance().getApplicationContext(), MonitorPort, -1);
        if (monitorPort == -1) {
            monitorPort = 9080;
        }
        return monitorPort;
    }

    /**
     * Derives a code from CompanyCode and UserId. The decimal digits of UserId are summed and
     * CompanyCode is divided by that sum; for example, UserId 123 gives 6, so CompanyCode 600
     * becomes 100, which is hex "64". That hex text goes to ByteUtil.hexToAscii: a result made
     * only of digits is parsed and returned, and any other result returns the quotient itself.
     */
    public static int getTTCode() {
        try {
            Context appContext = MyApplication.getInstance().getApplicationContext();
            int userId = (int) get(appContext, UserId, 0);
            int ttCode =  (int) get(appContext, CompanyCode, 0);
            // A CompanyCode of 0, whether saved or the default for an unset key, returns -1 at
            // once.
            if (ttCode == 0) return -1;
            String userStr = String.valueOf(userId);
            int divisor = 0;
            // A negative UserId makes parseInt fail on the minus sign, and the catch then returns
            // -1.
            for (int i = 0; i < userStr.length(); i++) {
                divisor += Integer.parseInt(userStr.substring(i, i + 1));
            }
            // A UserId of 0 sums to 0; using 1 as the divisor instead avoids an
            // ArithmeticException.
            if (divisor == 0) divisor = 1;
            ttCode /= divisor;
            String hexToAscii = ByteUtil.hexToAscii(Integer.toHexString(ttCode));
            if (isNumber(hexToAscii)) {
                return Integer.parseInt(hexToAscii);
            }
            return ttCode;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * The pattern [0-9]* accepts only strings made of ASCII digits.
     */
    private static boolean isNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }
    /**
     * When no lift has been saved, the default returned is eight zeros.
     */
    public static String getLiftId() {
        return (String)get(MyApplication.getInstance().getApplicationContext(),liftId,"00000000");
    }
}
