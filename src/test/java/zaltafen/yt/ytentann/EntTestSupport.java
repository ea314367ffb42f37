package zaltafen.yt.ytentann;

import static org.robolectric.Shadows.shadowOf;
import static zaltafen.yt.ytentann.EntJobsTest.idle;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import host.Device;
import host.Host;
import host.RegisterMap;
import host.Server;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.SerialModel;

/**
 * What the ENT job tests after the connect share: a fresh process (the program's singletons reset), the
 * server replacement, the ENT device stand-in on the paired bridge BT, user E1001 of group 1 with
 * lift MFG's MFGSPEC row and its D/B permissions, and the screens they open (closed after each test).
 */
abstract class EntTestSupport {
    static final String MFG = EntJobsTest.MFG;
    static final String BT = EntJobsTest.BT;

    /** Singletons a fresh process would not have (as StartJobsTest resets them). */
    private static final String[] SINGLETONS = {"zaltafen.yt.ythttps.OkHttpModel", "com.fenvoto.model.db.DnHelper",
            "com.fenvoto.model.db.DnHelper2", "com.fenvoto.model.db.UpHelper", "com.fenvoto.model.db.LocalHelper",
            "com.fenvoto.model.db.LogHelper", "zaltafen.yt.ytdatabase.MTDBHelper", "zaltafen.yt.ytdatabase.YTDBHelper",
            "zaltafen.yt.ytdatabase.MyDBHelper"};

    Application app;
    Server server;
    Device device;
    final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUpEnt() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("ent.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = Host.install();
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        device = Host.bond(new Device("YTBT-ENT", BT, EntJobsTest.ent(new RegisterMap())));
        new SharedUser(app).setGroup("1");
        new SharedUser(app).setUser("E1001");
        mfgSpec(MFG, "ENT");
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            for (String sub : new String[]{"D_1", "D_2", "D_3", "B_1", "B_3_1", "B_3_2", "B_3_3"}) {
                ContentValues p = new ContentValues();
                p.put("MODULE_CODE", sub.startsWith("B") ? "B" : "D");
                p.put("SUBMODULE_CODE", sub);
                p.put("TAG", "ZB");
                db.insert("USERPERMISSION", null, p);
            }
            for (String fn : new String[]{"D_1_1", "D_1_2"}) {   // the panel's mode row and brake check
                ContentValues p = new ContentValues();
                p.put("MODULE_CODE", "D");
                p.put("SUBMODULE_CODE", "D_1");
                p.put("FUNCTION_CODE", fn);
                p.put("TAG", "ZB");
                db.insert("USERPERMISSION", null, p);
            }
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    @After
    public void tearDownEnt() {
        for (ActivityController<?> c : open) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // gone already
            }
        }
        Host.shutdown();
    }

    /** The MFGSPEC row of a lift of controller type spec1 (ENT, Y15, SYI), tag ZB. */
    void mfgSpec(String mfg, String spec1) {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("MFG_NO", mfg);
            cv.put("SPEC", spec1);
            cv.put("SPEC1", spec1);
            cv.put("TAG", "ZB");
            db.insert("MFGSPEC", null, cv);
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    /** The phone is on Wi-Fi. */
    void online() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities nc = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** The link to the paired bridge at code 9, as the connect leaves it. */
    void link() throws Exception {
        link(BT, 9);
    }

    /** The link to the paired bridge at address, switched to serial code. */
    void link(String address, int code) throws Exception {
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", address).commit();
        new SerialModel(app).change(code);
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent it) throws ClassNotFoundException {
        return start((Class<? extends Activity>) Class.forName(it.getComponent().getClassName()), it);
    }

    <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    <T extends Activity> T start(Class<T> cls, Intent it) {
        ActivityController<T> c = it == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, it);
        open.add(c);
        c.setup();
        idle();
        return c.get();
    }

    /** The view, asserted shown to the user. */
    static <V extends android.view.View> V shown(V v) {
        org.junit.Assert.assertTrue(v + " is not shown", v.isShown());
        return v;
    }

    /** Taps a view after asserting that it is shown. */
    static void tap(android.view.View v) {
        shown(v).performClick();
        idle();
    }

    static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * A little more than a second passes on the wall clock: the screens' double-tap guards compare
     * System.currentTimeMillis() (the real clock, not Robolectric's) with the last tap's, and drop
     * a tap that comes within 1000 ms, as a user's second tap would be.
     */
    static void pass() throws InterruptedException {
        long end = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
