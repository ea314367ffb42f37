package zaltafen.yt.ytpmdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.PmdrCodec;
import host.RegisterMap;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;

/**
 * What the PMDR/XDR door-drive job tests share: the server replacement, the XDR board stand-in
 * (lift MFG) on the paired module at ADDR, the user's gate and mspec rows, the Bluetooth link,
 * the screens they open (closed, and the link dropped, after each test) and the looper and dialog helpers.
 */
abstract class PmdrTestSupport {
    static final String ADDR = "00:15:83:00:00:21";
    static final String MFG = "ABCDEFG";

    Application app;
    Device device;
    RegisterMap regs;
    final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("pmdr.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Host.install();
        // the app was started through its launcher (SplashActivity sets this)
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        // the user allows the Bluetooth permissions the picker asks for (Android 12+)
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE);
        regs = xdrBoard();
        device = Host.bond(new Device("YTBT-DR", ADDR, regs)).codec(new PmdrCodec());
        new SharedUser(app).setUser("12345");
        gate(MFG, "ZB", "G_1");
        mspec(MFG, "0003", "0005");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : open) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        MyApplication.getInstance().setSerialPort(null);
        // the link goes away (as when the module is switched off), so a screen's worker thread
        // still in an exchange gives up before the next test opens a new link
        zaltafen.yt.zaltafen.MyBTSocket.ConnectOk = false;
        zaltafen.yt.zaltafen.MyBTSocket.fsin = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsout = null;
        zaltafen.yt.zaltafen.MyBTSocket.mmscoket = null;
        try {
            Thread.sleep(1200);
        } catch (InterruptedException ignored) {
            // over anyway
        }
        Host.shutdown();
    }

    /** An XDR board "XDRSC1R01000" with lift number ABCDEFG, in normal mode, door standing. */
    static RegisterMap xdrBoard() {
        return RegisterMap.parse(""
                + "0015 = 4142 4344 4546 4700\n"
                + "2211 = 5844 5253 4331 5230 3130 3030\n"
                + "0000 = 0001\n0004 = 0008\n0732 = 0002\n0724 = 0002\n"
                + "2100 = 1007 000B 0000 0000\n"
                + "2120 = 0000 0000\n");
    }

    /** The per-lift gate: the lift's MFGSPEC row with its tag, and the USERPERMISSION codes of that tag. */
    void gate(String mfg, String tag, String... codes) {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into MFGSPEC (MFG_NO, SPEC, SPEC1, TAG) values (?,?,?,?)", new Object[]{mfg, "SPEC", "SPEC1", tag});
            for (String c : codes) {
                String[] p = c.split("_");
                String module = p[0];
                String sub = p.length > 1 ? p[0] + "_" + p[1] : c;
                String fn = p.length > 2 ? sub + "_" + p[2] : c;
                db.execSQL("insert into USERPERMISSION (SUBFUNCTION_CODE, FUNCTION_CODE, SUBMODULE_CODE, TAG, MODULE_CODE) values (?,?,?,?,?)",
                        new Object[]{c, fn, sub, tag, module});
            }
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    void mspec(String mfg, String value11, String value19) {
        SQLiteDatabase db = MyDBHelper.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into mspec (MFG_NO, SPEC03, SPEC16, SPEC159, VALUE11, VALUE19) values (?,?,?,?,?,?)",
                    new Object[]{mfg, "900", "CO", "2S", value11, value19});
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        open.add(c);
        c.setup();
        idle();
        return c.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits (bounded) until cond holds. */
    static void waitFor(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " toast=" + toast() + " idle=" + shadowOf(Looper.getMainLooper()).isIdle() + " next=" + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime() + " now=" + android.os.SystemClock.uptimeMillis() + " dialog=" + dialogText());
    }

    /** Holds a door button, then the screen cancels the touch: the stop word is sent and no open follows it. */
    void holdThenCancelStopsDoor(View open) throws InterruptedException {
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor("hold open sent", 30000, () -> regs.writes().contains("2000=000E"));
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
        waitFor("stop sent", 30000, () -> regs.writes().contains("2000=0010"));
        Thread.sleep(1500);
        idle();
        List<String> w = regs.writes();
        org.junit.Assert.assertFalse(w.toString(), w.subList(w.lastIndexOf("2000=0010"), w.size()).contains("2000=000E"));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        return texts(d.getWindow().getDecorView());
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * The Bluetooth link as the program reopens a known module: the address the picker saved
     * ("FLAG" bt_address) and SerialModel.change, which sends AT+CONNECT=96,1,0.
     */
    void link() throws Exception {
        app.getSharedPreferences("FLAG", Context.MODE_PRIVATE).edit().putString("bt_address", ADDR).commit();
        // a fresh app run: no link left from an earlier test (the link statics outlive a test)
        zaltafen.yt.zaltafen.MyBTSocket.fsin = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsout = null;
        zaltafen.yt.zaltafen.MyBTSocket.mmscoket = null;
        MyApplication.getInstance().setSerialPort(null);
        MyApplication.getInstance().setBaudRate(0);
        try {
            new zaltafen.yt.util.SerialModel(app).change(9);
        } catch (Exception e) {
            throw new AssertionError("link: " + e.getMessage() + " log=" + device.log() + " line=" + device.lineSetting());
        }
        assertEquals("96,1,0", device.lineSetting());
    }

    /** Starts the activity the program asked for last (its Intent as the program built it). */
    Activity follow(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    void waitStarted(Activity from, Class<? extends Activity> cls, long ms) throws Exception {
        waitFor(cls.getSimpleName() + " started", ms, () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && cls.getName().equals(i.getComponent().getClassName());
        });
    }

    static void clickDialog(int id) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    /** The view as the user sees it: it and every parent visible. */
    static <V extends View> V shown(V v) {
        assertNotNull("no such view", v);
        org.junit.Assert.assertTrue("not shown: " + v.getResources().getResourceEntryName(v.getId()), v.isShown());
        return v;
    }

    /** Taps a view the user sees. */
    static void tap(View v) {
        shown(v).performClick();
        idle();
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The link, then the screen cls started with a plain Intent. */
    <T extends Activity> T screen(Class<T> cls) throws Exception {
        link();
        return start(cls, new Intent(app, cls));
    }

    /** name+info of every DrInfoEntity an adapter holds. */
    static List<String> infos(Adapter a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) {
            DrInfoEntity e = (DrInfoEntity) a.getItem(i);
            out.add(e.getName() + e.getInfo());
        }
        return out;
    }
}
