package com.fenvoto.mpua;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.RegisterMap;
import host.Y15Controller;
import zaltafen.yt.R;

/**
 * What the Y15 job tests after Y15JobsTest share: a fresh process (the program's singletons reset),
 * Y15JobsTest's fixture (user, lift, device memory, connect helper) and its device memory, the
 * sub-menu permissions they grant, and the helpers that walk the "more" lists and grids.
 */
abstract class Y15TestSupport {
    /** Singletons a fresh process would not have: the HTTP client (bound to an earlier test's server) and the DB helpers. */
    static final String[] SINGLETONS = {"zaltafen.yt.ythttps.OkHttpModel", "com.fenvoto.model.db.DnHelper",
            "com.fenvoto.model.db.DnHelper2", "com.fenvoto.model.db.UpHelper", "com.fenvoto.model.db.LocalHelper",
            "zaltafen.yt.ytdatabase.MTDBHelper"};

    /** The core test's fixture: user, lift, device memory and the connect helper. */
    final Y15JobsTest base = new Y15JobsTest();
    RegisterMap regs;

    @Before
    public void setUpY15() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        base.setUp();
        regs = base.regs;
    }

    @After
    public void tearDownY15() {
        base.tearDown();
    }

    /** USERPERMISSION rows (tag ZB, module E), one per code: "FUNCTION_CODE" or "FUNCTION_CODE SUBFUNCTION_CODE". */
    void grant(String... codes) {
        SQLiteDatabase db = DnHelper2.getDBHelper(base.app).openLink();
        try {
            for (String code : codes) {
                String[] c = code.split(" ");
                ContentValues cv = new ContentValues();
                cv.put("TAG", "ZB");
                cv.put("MODULE_CODE", "E");
                cv.put("SUBMODULE_CODE", c[0].substring(0, 3));
                cv.put("FUNCTION_CODE", c[0]);
                if (c.length > 1) cv.put("SUBFUNCTION_CODE", c[1]);
                db.insert("USERPERMISSION", null, cv);
            }
        } finally {
            DnHelper2.getDBHelper(base.app).closeLink();
        }
    }

    /** The sub-menu entries (FUNCTION_CODE, Y15Dialog), the first three carrying the screen items (SUBFUNCTION_CODE). */
    void grantMore() {
        grant("E_1_1 E_2_2_1", "E_1_2 E_2_2_2", "E_1_3 E_2_2_3", "E_1_4", "E_1_5", "E_1_6", "E_1_7", "E_2_1", "E_2_2",
                "E_3_1", "E_3_2", "E_3_3", "E_4_1", "E_4_2", "E_4_3", "E_6_1", "E_6_2",
                "E_7_1", "E_7_2", "E_7_3", "E_7_4", "E_8_1", "E_9_1");
    }

    /** grantMore and the adjustment, acceptance-test and temporary-cancel codes. */
    void grantAdjust() {
        grantMore();
        grant("E_8_7", "E_8_12", "E_9_4", "E_9_3 E_9_3_2");
    }

    // ------------------------------------------------------------ helpers

    static void idle() {
        Y15JobsTest.idle();
    }

    static void waitFor(String what, long ms, java.util.function.BooleanSupplier ok) throws InterruptedException {
        Y15JobsTest.waitFor(what, ms, ok);
    }

    static String text(Activity a, int id) {
        return Y15JobsTest.text(a, id);
    }

    /** The text of the dialog on top, or "". */
    static String dialogText() {
        return Y15JobsTest.dialogText();
    }

    /** Asserts that the user sees the view: it and its parents visible, on a window. */
    static void shown(View v) {
        assertTrue(v + " is not shown", v != null && v.isShown());
    }

    /** Taps a view after asserting that it is shown. */
    static void tap(View v) {
        shown(v);
        v.performClick();
    }

    boolean wrote(String w) {
        return regs.writes().contains(w);
    }

    /** Taps the screen's "more" icon and, in the list it shows, the entry named nameId; builds the next screen. */
    <T extends Activity> T more(Activity a, int nameId) throws Exception {
        a.findViewById(R.id.iv_base_more).performClick();
        String name = a.getString(nameId);
        ListView[] lv = new ListView[1];
        waitFor("more list", 30000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            lv[0] = d == null || !d.isShowing() ? null : d.findViewById(R.id.lv_item);
            return lv[0] != null && lv[0].getAdapter() != null;
        });
        ListAdapter ad = lv[0].getAdapter();
        int pos = -1;
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) {
            all.append(ad.getItem(i)).append(',');
            if (name.equals(ad.getItem(i))) pos = i;
        }
        assertTrue(all.toString(), pos >= 0);
        lv[0].performItemClick(ad.getView(pos, null, lv[0]), pos, pos);
        idle();
        return base.follow();
    }

    /** The adjustment screen (调整 tile, floor-height learning). */
    Activity adjust() throws Exception {
        return base.openTile(base.connect(), R.string.adjustment_y15);
    }

    /** Taps the entry named nameId in the screen's grid gv_show and builds the screen it starts. */
    <T extends Activity> T tapGrid(Activity a, int nameId) throws Exception {
        AdapterView<?> gv = a.findViewById(R.id.gv_show);
        waitFor("grid", 30000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() > 0);
        List<String> names = Y15JobsTest.gridNames(gv);
        int pos = names.indexOf(a.getString(nameId));
        assertTrue(names.toString(), pos >= 0);
        View row = ((ListAdapter) gv.getAdapter()).getView(pos, null, (ViewGroup) gv);
        gv.performItemClick(row, pos, pos);
        idle();
        return base.follow();
    }

    /** A type-32 board: the handshake reports board 02, and the lift's data sit where Y15RW maps them. */
    void type32() {
        regs.bytes(Y15Controller.BOARD, new byte[]{2});
        long[][] seeds = {{0x407B00L, 7}, {0x407A63L, 1}, {0x407920L, 2}, {0x40713FL, 1}, {0x401BB8L, 8},
                {0x4076E0L, 12}, {0x4077A0L, 5}};
        for (long[] sd : seeds) {
            long a = sd[0];
            long to = (a & 0xFFFFF000L) == 0x407000L ? 0x2001C000L | (a & 0xFFF) : 0x20020000L | (a & 0xFFFF);
            regs.bytes(to, regs.bytes(a, (int) sd[1]));
        }
    }
}
