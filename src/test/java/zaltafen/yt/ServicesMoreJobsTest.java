package zaltafen.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import zaltafen.yt.ytdatabase.MTDBHelper;

/** More of the services part's jobs (barcode records, location, wiring pictures), through their screens. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesMoreJobsTest extends ServicesTestSupport {

    /** The phone's satellite position, as Android's location service reports it. */
    static void gpsAt(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    static String[] row(String sql, String... args) {
        SQLiteDatabase db = MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            String[] r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
            return r;
        } finally {
            MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    // ---------------------------------------------------------------- 8: PCB barcodes for a lift

    @Test
    public void barcodeRecordKeepsScannedBoardsWithTheFix() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        Activity a = Robolectric.buildActivity(zaltafen.yt.ytbarcode.BarcodeRecord.class, new Intent()).setup().visible().get();
        gpsAt(31.2304, 121.4737);
        assertTrue("the fix is kept", waitFor(30000, () -> {
            try {
                return zaltafen.yt.ytlibs.MyLog.readLog("barcode_loc.json").contains("loc_lat");
            } catch (java.io.IOException e) {
                return false;
            }
        }));

        // a lift number shorter than 7: no scanner
        EditText mfg = a.findViewById(R.id.barcode_mfg);
        mfg.setText("a1234");
        tap(a.findViewById(R.id.barcode));
        assertEquals("The lift number must be 7 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

        mfg.setText("a123456");
        tap(a.findViewById(R.id.barcode));
        zaltafen.yt.ytoffline.OfflineMoreJobsTest.scan(a, "YT123456789");
        ListView list = a.findViewById(R.id.listbarcodepcb);
        assertEquals(2, list.getAdapter().getCount());   // header and the scanned board
        assertEquals("A123456", row("select mfg_no from barcode_input where pcb_no=?", "YT123456789")[0]);

        tap(a.findViewById(R.id.barcodesave));
        assertEquals("Barcode records saved", ShadowToast.getTextOfLatestToast());
        String[] saved = row("select empl, wdate, gps_lat, gps_long from barcode_input where pcb_no=?", "YT123456789");
        assertEquals("E0001", saved[0]);
        assertNotNull(saved[1]);
        assertTrue(saved[2], saved[2].startsWith("31.2"));
        assertTrue(saved[3], saved[3].startsWith("121.4"));
    }

    // ---------------------------------------------------------------- 9: location check

    @Test
    public void locationScreenListsTheFixesItGets() throws Exception {
        Activity a = Robolectric.buildActivity(zaltafen.yt.ytloc.location.LocationActivity.class, new Intent()).setup().visible().get();
        tap(a.findViewById(R.id.bt_foreground));
        assertEquals(a.getString(R.string.stop_foreground), ((TextView) a.findViewById(R.id.bt_foreground)).getText().toString());
        // a fix in Paris: outside China the position comes back as the satellites gave it
        gpsAt(48.8566, 2.3522);
        ListView lv = a.findViewById(R.id.lv_info);
        assertTrue(waitFor(30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 1));
        String shown = ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_info)).getText().toString();
        assertTrue(shown, shown.contains("-48.8566-2.3522"));
        // stop: the button offers to start again
        tap(a.findViewById(R.id.bt_foreground));
        assertEquals(a.getString(R.string.start_foreground), ((TextView) a.findViewById(R.id.bt_foreground)).getText().toString());
    }

    // ---------------------------------------------------------------- 6: a wiring picture

    @Test
    public void wiringPictureShowsItsTitleAndText() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), zaltafen.yt.zaltafen.activity.PhotoActivity.class)
                .putExtra("imageResource", R.drawable.icon).putExtra("title", "安全回路").putExtra("info", "X1-X2 接线");
        Activity a = Robolectric.buildActivity(zaltafen.yt.zaltafen.activity.PhotoActivity.class, i).setup().visible().get();
        assertEquals("安全回路", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("X1-X2 接线", ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
        tap(a.findViewById(R.id.bt_back));
        assertTrue(a.isFinishing());
    }
}
