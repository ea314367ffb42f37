package zaltafen.yt.ytoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Host;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.MyBTSocket;

/**
 * What the offline job tests share: the host's stand-ins installed on a fresh phone (no link left open
 * by an earlier test, database helpers bound to this run's context), and the screens' and tables' helpers.
 */
abstract class OfflineTestSupport {

    @Before
    public void setUpOffline() throws Exception {
        Host.install();
        // the splash screen has run: screens opened later are not sent back to the guide
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        MyApplication.getInstance().setSerialPort(null);
        MyBTSocket.mmscoket = null;
        MyBTSocket.fsin = null;
        MyBTSocket.fsout = null;
        MyBTSocket.ConnectOk = false;
        reset(com.fenvoto.model.db.DnHelper2.class, MTDBHelper.class, MyDBHelper.class);
        // nor has the camera's FileProvider the folders of an earlier run
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** Drops the singletons of these database helpers, so the next use binds to this run's context. */
    static void reset(Class<?>... helpers) throws IllegalAccessException {
        for (Class<?> k : helpers) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == k) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** ANDMTDB lives at a path fixed once per JVM (OFLDownLoad.DB_DIR): a fresh phone has none. */
    static void noMtDb() {
        for (String n : new String[]{"ANDMTDB", "ANDMTDB-journal"}) new java.io.File(zaltafen.yt.ythttps.OFLDownLoad.DB_DIR, n).delete();
    }

    /** Runs the main looper (and real time, for the program's threads) until done holds or ms pass. */
    static boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** A user's tap: only on a view that is shown. */
    static void tap(View v) {
        assertTrue(v + " is shown", v != null && v.isShown());
        v.performClick();
    }

    /** The user taps a photo button: the form opens the camera for it. */
    static void takesPhoto(Activity a, View photo) {
        tap(photo);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertTrue("the camera opens, " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), cam != null);
        assertTrue(cam.intent.getAction(), android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(cam.intent.getAction()));
    }

    /** Every shown text of the latest dialog (empty when none shows). */
    static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** A lift's MFGSPEC row, as the sync downloads it (the per-lift gate). */
    static void liftSpec(String mfg, String spec1, String tag) {
        dn2("insert into MFGSPEC (MFG_NO, SPEC, SPEC1, TAG, IF_ONLINE, DJ_MARK) values (?,?,?,?,?,?)", mfg, spec1 + "-1", spec1, tag, "Y", "N");
    }

    /** A Y15 board: its lift number, authorised, clock now, H8 name and PCB number. */
    static RegisterMap y15Board(String mfg, String pcb) {
        return y15Board(new RegisterMap(), mfg, pcb);
    }

    /** The same board on the given memory. */
    static RegisterMap y15Board(RegisterMap board, String mfg, String pcb) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyMMdd'01'HHmmss");
        return board
                .bytes(0x407B00L, mfg.getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0x407A63L, new byte[]{(byte) 0x81, 0, 0, 0, 0})
                .bytes(0x407132L, host.Hex.decode(f.format(new java.util.Date()) + "00"))
                .bytes(0x4076E0L, "MPBSF0101".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0x4077A0L, host.Hex.decode(pcb));
    }

    /** ReadActivity (as ConnectMenu opens it): types the lift number, taps Connect and picks the adapter. */
    static ActivityController<zaltafen.yt.ytoffline.read.ReadActivity> connect(String typed) throws Exception {
        ActivityController<zaltafen.yt.ytoffline.read.ReadActivity> c = Robolectric.buildActivity(
                zaltafen.yt.ytoffline.read.ReadActivity.class, new Intent()).setup().visible();
        zaltafen.yt.ytoffline.read.ReadActivity a = c.get();
        ((android.widget.EditText) a.findViewById(R.id.et_mfg)).setText(typed);
        tap(a.findViewById(R.id.bt_blue));
        assertTrue("the picker opens", waitFor(30000, () -> {
            Intent n = shadowOf(a).peekNextStartedActivityForResult() == null ? null : shadowOf(a).peekNextStartedActivityForResult().intent;
            return n != null && n.getComponent().getClassName().endsWith("DeviceListActivity");
        }));
        pickAdapter(a, () -> { });
        assertTrue("connected", waitFor(30000, () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(a, "isConnect")));
        return c;
    }

    /**
     * In the picker a opened, taps the first paired adapter once it is listed and waits for the picker to
     * close; then runs closed and hands the picker's answer back to a.
     */
    static void pickAdapter(Activity a, Runnable closed) throws InterruptedException {
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> p = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().visible();
        ListView lv = p.get().findViewById(R.id.lv_paired);
        assertTrue(waitFor(30000, () -> lv.getAdapter().getCount() > 0 && String.valueOf(lv.getAdapter().getItem(0)).contains("\n")));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(waitFor(30_000, p.get()::isFinishing));
        closed.run();
        shadowOf(a).receiveResult(pick, shadowOf(p.get()).getResultCode(), shadowOf(p.get()).getResultIntent());
    }

    static String one(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs sql on db, then close (the helper's closeLink). */
    static void exec(SQLiteDatabase db, Runnable close, String sql, Object... args) {
        try {
            db.execSQL(sql, args);
        } finally {
            close.run();
        }
    }

    /** The first column of sql's first row on db (null when none), then close (the helper's closeLink). */
    static String query(SQLiteDatabase db, Runnable close, String sql, String... args) {
        try {
            return one(db, sql, args);
        } finally {
            close.run();
        }
    }

    /** The user's downloaded tables. */
    static void dn2(String sql, Object... args) {
        com.fenvoto.model.db.DnHelper2 h = com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication());
        exec(h.openLink(), h::closeLink, sql, args);
    }

    static void andDb(String sql, Object... args) {
        MyDBHelper h = MyDBHelper.getDBHelper(RuntimeEnvironment.getApplication());
        exec(h.openLink(), h::closeLink, sql, args);
    }

    static String mt(String sql, String... args) {
        MTDBHelper h = MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication());
        return query(h.openLink(), h::closeLink, sql, args);
    }
}
