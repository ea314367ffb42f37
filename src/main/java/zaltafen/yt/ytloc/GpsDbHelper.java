package zaltafen.yt.ytloc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database of the location fixes taken for a lift (its mfg number) when it is read. One row a
 * lift a day in mfg_location_up; UpApi3 uploads the rows and deletes those the server took, and the
 * task screen compares its distance with the latest row.
 */
public class GpsDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "YTGPS.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_MFG_LOCATION = "mfg_location_up";

    private static final String CREATE_MFG_LOCATION = "CREATE TABLE IF NOT EXISTS mfg_location_up ("
            + "_id integer primary key autoincrement, mfg text, sdate text, stime text, lat text, long text,"
            + " radius text, loc_type text, address text, empl text);";

    public GpsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MFG_LOCATION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_MFG_LOCATION);
    }
}
