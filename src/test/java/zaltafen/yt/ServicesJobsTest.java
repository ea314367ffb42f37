package zaltafen.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytoffline.FormReportMain;

/** The services part's jobs that run under Robolectric, through the program's own screens. */
@RunWith(HostRunner.class)
public class ServicesJobsTest extends ServicesTestSupport {

    static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 70, 0));
    }

    static String signRow(String mfg) {
        SQLiteDatabase db = MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try (Cursor c = db.rawQuery("select name1 from pda_ele_oper_sign where mfg_no=?", new String[]{mfg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    // ---------------------------------------------------------------- 10: sign a report

    @Test
    public void signaturePadKeepsOnlyADrawnSignature() throws Exception {
        String[] plan = {"E", "A123456", "K1", "2026-12-14", "00", ""};
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FormReportMain.class).putExtra("PlanInfo", plan);
        FormReportMain a = Robolectric.buildActivity(FormReportMain.class, i).setup().visible().get();
        ListView items = a.findViewById(R.id.report_items);
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad instanceof zaltafen.yt.ytsignature.WritePadDialog);

        // OK on a blank pad: a prompt, nothing kept
        int toasts = ShadowToast.shownToastCount();
        tap(pad.findViewById(R.id.tablet_ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please sign first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, signRow("A123456"));

        // a stroke, then OK: the JPEG's name goes to the report's first signature
        View drawing = ((ViewGroup) pad.findViewById(R.id.tablet_view)).getChildAt(0);
        stroke(drawing);
        tap(pad.findViewById(R.id.tablet_ok));
        shadowOf(Looper.getMainLooper()).idle();
        String name = signRow("A123456");
        assertTrue(String.valueOf(name), name != null && name.contains("_01_91_A123456_K1_20261214000000.jpg"));
    }
}
