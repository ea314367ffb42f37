/*
 * Stores device and account details in the private preferences file "HttpShared". The phone id,
 * SIM serial and subscriber id are encrypted with MyDES, keyed by MySettings.DESKey, before they
 * are saved, and their getters return the stored ciphertext unchanged. The model and SDK values
 * come from Build. User, version and group are plain strings passed in by the caller. On Android
 * versions below Q, setSIM and setIMSI read telephony values and write nothing unless
 * READ_PHONE_STATE is granted.
 */
package zaltafen.yt.sp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.fenvoto.model.base.PhoneModel;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyDES;
import zaltafen.yt.zaltafen.MySettings;

public class SharedUser {

    /**
     * getSDK, getIMEI, getSIM and getIMSI reopen the file by the literal "HttpShared" instead of
     * using this field, so renaming it here alone would split reads from writes.
     */
    private final String spName = "HttpShared";
    private final Context context;
    private final SharedPreferences preferences;
    private final MyDES des;
    /**
     * The telephony manager is used only by setSIM and setIMSI, below Android Q.
     */
    private final TelephonyManager manager;

    public SharedUser() {
        this.context = MyApplication.getContext();
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        des = new MyDES(MySettings.DESKey);
        manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public SharedUser(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        des = new MyDES(MySettings.DESKey);
        manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void setModel() {

        SharedPreferences.Editor editor = preferences.edit();
        // The model and the brand are joined by one space; model X with brand Y is stored as "X
        // Y".
        String model = Build.MODEL + " " + Build.BRAND;
        editor.putString("MODEL", model);
        editor.apply();

    }

    public String getModel() {

        return preferences.getString("MODEL", "");

    }

    public void setSDK() {

        SharedPreferences.Editor editor = preferences.edit();
        // The API level is stored as text, so level 29 is saved as "29".
        String content = String.valueOf(Build.VERSION.SDK_INT);
        editor.putString("SDK", content);
        editor.apply();

    }

    public String getSDK() {

        SharedPreferences preferences1 = context.getSharedPreferences("HttpShared", Context.MODE_PRIVATE);
        return preferences1.getString("SDK", "");

    }

    public void setIMEI(){

            SharedPreferences.Editor editor = preferences.edit();

            // The id comes from PhoneModel.getPhoneId, and its encrypted form is what gets stored.
            String id = PhoneModel.getPhoneId(context);

            // A null or empty id writes nothing, so any earlier stored IMEI value stays.
            if (!TextUtils.isEmpty(id)) {

                String content = des.encrypt(id);
                editor.putString("IMEI", content);
                editor.apply();

            }

    }

    public String getIMEI() {

        SharedPreferences preferences1 = context.getSharedPreferences("HttpShared", Context.MODE_PRIVATE);
        return preferences1.getString("IMEI", "");

    }

    @SuppressLint("HardwareIds")
    public void setSIM() {

        SharedPreferences.Editor editor = preferences.edit();
        // The encrypted default is prepared first and is the value stored on Android Q and later,
        // or when the SIM serial is null.
        String content = des.encrypt("1234567890");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // Without the permission the method returns before putString, so the earlier stored
            // value, if any, is left as it was.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                //动态权限
                return;
            } else {
                // getSimSerialNumber is called twice: once for the null check and once for the
                // value that gets encrypted.
                if (manager.getSimSerialNumber() != null) {
                    content = des.encrypt(manager.getSimSerialNumber());
                }
            }
        }
        editor.putString("SIM", content);
        editor.apply();

    }

    public String getSIM() {

        SharedPreferences preferences1 = context.getSharedPreferences("HttpShared", Context.MODE_PRIVATE);
        return preferences1.getString("SIM", "");

    }

    @SuppressLint("HardwareIds")
    public void setIMSI() {

        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor edit = preferences.edit();
        // The same flow as setSIM: an encrypted default, replaced by the encrypted subscriber id
        // when the permission is granted and the id is not null.
        String content = des.encrypt("0987654321");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                //动态权限
                return;
            } else {
                if (manager.getSubscriberId() != null) {
                    content = des.encrypt(manager.getSubscriberId());
                }
            }
        }
        edit.putString("IMSI", content);
        edit.apply();

    }

    public String getIMSI() {

        SharedPreferences preferences1 = context.getSharedPreferences("HttpShared", Context.MODE_PRIVATE);
        return preferences1.getString("IMSI", "");

    }

    public void setUser(String user) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("USER", user);
        editor.apply();

    }

    public String getUser() {

        return preferences.getString("USER", "");

    }

    public void setVer(String ver) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("VER", ver);
        editor.apply();

    }

    public String getVer() {

        // Returns "2023" until setVer has stored a version.
        return preferences.getString("VER", "2023");

    }

    public void setGroup(String group) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("GROUP", group);
        editor.apply();

    }

    public String getGroup() {

        String account = preferences.getString("GROUP", "");
        // Every read of the group is logged.
        LogModel.i("**SharedUser", "GROUP:" + account);
        return account;

    }

}
