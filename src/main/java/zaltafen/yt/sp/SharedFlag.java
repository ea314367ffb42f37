/*
 * Reads and writes app flags in the private preferences file "FlagShared": the login remember flag
 * and password, the language index, a GPS interval, a server time string, a key timestamp, and two
 * boolean states. Each setter opens an editor, puts one key and calls apply. Each getter reads the
 * same key with a fixed default. Both constructors open the same file, so every instance sees the
 * same values.
 */
package zaltafen.yt.sp;

import android.content.Context;
import android.content.SharedPreferences;

import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytlibs.MyApplication;

public class SharedFlag {

    private final Context context;
    private final SharedPreferences preferences;

    public SharedFlag(Context context) {
        this.context = context;
        String spName = "FlagShared";
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /**
     * This constructor takes the context from MyApplication.getContext(), so it needs that
     * application context to be available already.
     */
    public SharedFlag() {
        this.context = MyApplication.getContext();
        String spName = "FlagShared";
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public void setFLS(int account) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("FLS", account);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after sees the new value.
        editor.apply();

    }

    public void setKeyTime() {

        SharedPreferences.Editor editor = preferences.edit();
        // The timestamp format comes from TimeModel.getCurrentTime with format code 10, and
        // getKeyTime returns it as stored.
        String time = TimeModel.getCurrentTime(10);
        editor.putString("KeyTime", time);
        editor.apply();

    }

    public String getKeyTime() {

        return preferences.getString("KeyTime", "");

    }

    public void setLang(int value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LANG", value);
        editor.apply();

    }

    public int getLang() {

        // Returns 0 when no language has been saved.
        return preferences.getInt("LANG", 0);

    }

    public void setServerTime(String server) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SERVER_TIME", server);
        editor.apply();

    }

    public String getServerTime() {

        return preferences.getString("SERVER_TIME", "");

    }

    public void setRemember(boolean remember) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("REMEMBER", remember);
        editor.apply();

    }

    public boolean getRemember() {

        return preferences.getBoolean("REMEMBER", false);

    }

    public void setPwd(String pwd) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PWD", pwd);
        editor.apply();

    }

    public String getPwd() {

        return preferences.getString("PWD", "");

    }

    public void setGpsSpan(long span) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("SPAN", span);
        editor.apply();

    }

    public long getGpsSpan() {

        // Falls back to YTConstants.GPS_SPAN until setGpsSpan has stored a value.
        return preferences.getLong("SPAN", YTConstants.GPS_SPAN);

    }

    public void setTimeChange(boolean isChange){

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TimeChange", isChange);
        editor.apply();

    }

    public boolean getTimeChange(){

        boolean isChange = preferences.getBoolean("TimeChange", false);
        // Every read of this flag is logged along with its value.
        LogModel.i("YT**SharedFlag", "isChange," + isChange);
        return isChange;

    }

    /**
     * The parameter is named isChange, but it is stored under the "PlanState" key that
     * getPlanState reads.
     */
    public void setPlanState(boolean isChange){

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PlanState", isChange);
        editor.apply();

    }

    public boolean getPlanState(){
        boolean isChange = preferences.getBoolean("PlanState", false);
        LogModel.i("YT**SharedFlag", "isPlan," + isChange);
        return isChange;
    }
}
