/*
 * Stores one page log entry per call in the log_record table of the database opened through
 * LogHelper. A RecordLog carries page, data and tag. record adds the current time as "yyyy-MM-dd
 * HH:mm:ss", logs the row, inserts it and logs the returned row id, which is -1 when SQLite
 * rejects the insert. Errors are only logged, and the link is closed in finally even when opening
 * fails.
 */
package zaltafen.yt.ytapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvoto.model.db.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import zaltafen.yt.util.LogModel;

public class RecordLog {

    private String page;
    private String data;
    private String tag;

    private String data1;
    private String data2;

    public RecordLog(String page, String data, String tag) {
        this.page = page;
        this.data = data;
        this.tag = tag;
    }

    public static void record(Context context, RecordLog logRecord) {
        try {
            SQLiteDatabase oneDB = LogHelper.getDBHelper(context).openLink();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String read_date = formatter.format(new Date());

            ContentValues cv = new ContentValues();

            LogModel.i("YT**RecordLog",logRecord.page + "," + logRecord.data + "," + logRecord.tag + "," + logRecord.data1 + "," + logRecord.data2);
            cv.put("page", logRecord.page);
            cv.put("data", logRecord.data);
            cv.put("tag", logRecord.tag);
            cv.put("read_date", read_date);
            // data1 and data2 are put only when not null, so otherwise those columns get the
            // table's defaults.
            if (logRecord.data1 != null)
                cv.put("data1", logRecord.data1);
            if (logRecord.data2 != null)
                cv.put("data2", logRecord.data2);
            long i = oneDB.insert("log_record", null, cv);
            Log.i("YT**RecordLog",String.valueOf(i));
        }catch (Exception e){
            LogModel.printEx("YT**RecordLog",e);
        }finally {
            LogHelper.getDBHelper(context).closeLink();
        }
    }
}
