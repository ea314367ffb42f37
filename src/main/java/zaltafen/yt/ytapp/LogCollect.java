/*
 * Writes one collection row per call into a local SQLite database and never throws: any failure is
 * logged through LogModel. Each row holds the stored user from SharedUser as employee_no, the
 * given identity, data and flag, and the current local time as "yyyy-MM-dd HH:mm:ss". The two
 * Context versions open the database through UpHelper, always close it in finally, and strip curly
 * braces from data. collect writes to pda_commoncollectdata, while collectLog writes to
 * collect_data and is what collect0001 calls with flag "0001". The SQLiteDatabase version uses the
 * caller's open database, leaves closing to the caller and stores data as given.
 */
package zaltafen.yt.ytapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.UpHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;

public class LogCollect {

    public static void collect(Context context, String flag, String identity, String data){

        try {
            // A new formatter is made per call because SimpleDateFormat is not safe to share
            // between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String read_date = formatter.format(new Date());
            SQLiteDatabase sql;
            try {
                sql = UpHelper.getDBHelper(context).openLink();

                ContentValues cv = new ContentValues();

                cv.put("employee_no", new SharedUser(context).getUser());
                cv.put("identity", identity);
                // Braces are removed, so "{id:7}" is stored as "id:7". A null data throws here,
                // and the row is skipped with the error only logged.
                cv.put("data", data.replaceAll("\\{","").replaceAll("\\}",""));
                cv.put("flag", flag);
                cv.put("read_date", read_date);

                sql.insert("pda_commoncollectdata", null, cv);
            } finally {
                // Runs even when openLink or the insert fails, so the helper's link is closed
                // after every attempt.
                UpHelper.getDBHelper(context).closeLink();
            }
        }catch (Exception e){
            LogModel.printEx("YT**CollectLog",e);
        }

    }

    public static void collect0001(Context context, String identity, String data){
        collectLog(context,"0001",identity,data);
    }

    public static void collectLog(Context context, String flag, String identity, String data){

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String read_date = formatter.format(new Date());
            SQLiteDatabase sql;
            try {
                sql = UpHelper.getDBHelper(context).openLink();

                ContentValues cv = new ContentValues();

                cv.put("employee_no", new SharedUser(context).getUser());
                cv.put("identity", identity);
                cv.put("data", data.replaceAll("\\{","").replaceAll("\\}",""));
                cv.put("flag", flag);
                cv.put("read_date", read_date);

                sql.insert("collect_data", null, cv);
            } finally {
                UpHelper.getDBHelper(context).closeLink();
            }
        }catch (Exception e){
            LogModel.printEx("YT**CollectLog",e);
        }

    }

    public static void collect(SQLiteDatabase sql, String flag, String identity, String data){
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String read_date = formatter.format(new Date());
            ContentValues cv = new ContentValues();

            cv.put("employee_no", new SharedUser().getUser());
            cv.put("identity", identity);
            cv.put("data", data);
            cv.put("flag", flag);
            cv.put("read_date", read_date);

            sql.insert("pda_commoncollectdata", null, cv);
        }catch (Exception e){
            LogModel.printEx("YT**CollectLog",e);
        }
    }
}
