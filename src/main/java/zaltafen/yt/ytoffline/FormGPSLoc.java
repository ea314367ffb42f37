/*
 * Lists every row of the gps_loc table from the MTDBHelper database, in _id order. The cursor
 * feeds the list through a SimpleCursorAdapter. The cursor and the database link stay open while
 * the activity lives and are released in onDestroy. When the table is empty they are released at
 * once and a toast is shown.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyToast;

public class FormGPSLoc extends Activity {

    /**
     * Cursor owned by the list adapter. Non-null means the link is still open and onDestroy must
     * close both.
     */
    private Cursor listCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MyApplication.getInstance().addActivity(this);
            setContentView(R.layout.ofl_formgps);
            // _id is selected because SimpleCursorAdapter needs a column with that name. The six
            // returned columns map in order to the six view ids gpsa to gpsf.
            String sql = "select _id,lat,long,radius,sdate,code from gps_loc order by _id asc";
            Cursor cr = null;
            SQLiteDatabase upDb = null;

            try {
                upDb = MTDBHelper.getDBHelper(this).openLink();
                cr = upDb.rawQuery(sql, new String[] {});
                int cnt = cr.getCount();
                String[] clms = cr.getColumnNames();
                if (cnt > 0) {
                    SimpleCursorAdapter ca = new SimpleCursorAdapter(this,
                            R.layout.ofl_gpsitem, cr, clms, new int[] { R.id.gpsa,
                            R.id.gpsb, R.id.gpsc, R.id.gpsd, R.id.gpse, R.id.gpsf });
                    ((ListView) findViewById(R.id.listgps)).setAdapter(ca);
                    listCursor = cr;
                    // Nulling cr hands the cursor over to listCursor, so the finally block does
                    // not close the cursor the list is still reading.
                    cr = null;
                } else
                    new MyToast(FormGPSLoc.this, Messages.getString("FormGPSLoc.1"), //$NON-NLS-1$
                            Toast.LENGTH_SHORT).NewToast().show();
            } finally {
                if (cr != null)
                    cr.close();
                // The link is kept open while the adapter holds the cursor and closed here only
                // when no cursor was handed over.
                if (listCursor == null)
                    MTDBHelper.getDBHelper(this).closeLink();
            }
        } catch (Exception err) {
            new MyToast(FormGPSLoc.this, err.toString(), Toast.LENGTH_SHORT)
                    .NewToast().show();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is closed before the link it reads from, and the field is cleared so the
        // close happens once.
        if (listCursor != null) {
            listCursor.close();
            listCursor = null;
            MTDBHelper.getDBHelper(this).closeLink();
        }
        MyApplication.getInstance().removeActivity(this);
    }

}
