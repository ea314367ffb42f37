/*
 * Records a parameter change: it stamps the given values with a read_date from TimeModel and
 * inserts them as one row in the modify_param table through UpHelper.
 */
package zaltafen.yt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.UpHelper;

public class ParamModel {
    public static void saveParamModify(Context context, ContentValues cv) {
        SQLiteDatabase sql;
        try {
            sql = UpHelper.getDBHelper(context).openLink();
            // put changes the caller's ContentValues, so the read_date key stays in it after the
            // call.
            cv.put("read_date", TimeModel.getCurrentTime(20));
            sql.insert("modify_param", null, cv);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }
}
