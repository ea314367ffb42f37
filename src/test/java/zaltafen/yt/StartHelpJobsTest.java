package zaltafen.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Hex;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Y15Controller;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytloc.location.LocationActivity;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.zaltafen.HelpActivity;
import zaltafen.yt.zaltafen.MainClearActivity;
import zaltafen.yt.zaltafen.activity.ProtectActivity;

/** The start part's Help jobs carried to their end: the phone's location and the fault clear on a controller. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHelpJobsTest {
    static final String EMPL = "E1001";
    Application app;
    final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        new java.io.File(zaltafen.yt.ythttps.OFLDownLoad.DB_DIR).mkdirs();
        StatusManager.getInstance().setAppStatus(1);
        zaltafen.yt.ytlibs.MyApplication.getInstance().setSerialPort(null);
        zaltafen.yt.zaltafen.MyBTSocket.ConnectOk = false;
        zaltafen.yt.zaltafen.MyBTSocket.mmscoket = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsin = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsout = null;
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
        Host.shutdown();
    }

    <T extends Activity> T build(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup().visible();
        open.add(c);
        return c.get();
    }

    static void waitFor(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        if (!ServicesJobsTest.waitFor(ms, ok)) throw new AssertionError("timed out waiting for " + what + "; toast " + ShadowToast.getTextOfLatestToast());
    }

    /** Taps the Help grid tile showing label. */
    static void tap(AdapterView<?> grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (label.equals(((TextView) v.findViewById(R.id.tv)).getText().toString())) {
                grid.performItemClick(v, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    // ------------------------------------------------------------------ the phone's location

    @Test
    public void helpLocationListsThePhonesFixes() throws Exception {
        Activity help = build(HelpActivity.class, new Intent());
        tap(help.findViewById(R.id.gv_show), "定位");
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        Activity loc = build(LocationActivity.class, next);
        ServicesTestSupport.tap(loc.findViewById(R.id.bt_foreground));

        // Android's location service reports where the phone is
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(22.5431);
        l.setLongitude(114.0579);
        l.setAccuracy(8f);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        ListView lv = loc.findViewById(R.id.lv_info);
        waitFor("a fix listed", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 1);
        StringBuilder shown = new StringBuilder();
        collect(lv.getAdapter().getView(0, null, lv), shown);
        assertTrue(shown.toString(), shown.toString().contains("22.54"));
    }

    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    // ------------------------------------------------------------------ the fault clear on a controller

    /** The user's MOB row of the last sync, a link made earlier from the picker (MainClear offers none), then Help → the password gate → the clear screen. */
    Activity clearScreen(int linkType) throws Exception {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("EMPLOYEE_NO", EMPL);
            cv.put("OLM_GROUP", "4");
            db.insert("MOB", null, cv);
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
        DeviceListActivity d = build(DeviceListActivity.class, DeviceListActivity.initIntent(app, linkType));
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 30000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor("link", 30000, d::isFinishing);

        Activity help = build(HelpActivity.class, new Intent());
        tap(help.findViewById(R.id.gv_show), "故障处理");
        Intent gate = shadowOf(help).getNextStartedActivity();
        Activity protect = build(ProtectActivity.class, gate);
        ((EditText) protect.findViewById(R.id.et_password)).setText("6666");
        ServicesTestSupport.tap(protect.findViewById(R.id.bt_check));
        assertEquals(Activity.RESULT_OK, shadowOf(protect).getResultCode());
        shadowOf(help).receiveResult(gate, Activity.RESULT_OK, new Intent());
        Intent clear = shadowOf(help).getNextStartedActivity();
        assertEquals(MainClearActivity.class.getName(), clear.getComponent().getClassName());
        assertEquals(EMPL, clear.getStringExtra("userName"));
        return build(MainClearActivity.class, clear);
    }

    /** Picks the controller kind, connects on the existing link and clears; waits for the done toast. */
    static void connectAndClear(Activity mc, int kind) throws Exception {
        ServicesTestSupport.tap(mc.findViewById(kind));
        ServicesTestSupport.tap(mc.findViewById(R.id.bt_connect));
        waitFor("connected", 30000, () -> mc.getString(R.string.mpu_ok).equals(ShadowToast.getTextOfLatestToast()));
        ServicesTestSupport.tap(mc.findViewById(R.id.bt_clear));
        String done = zaltafen.yt.zaltafen.Messages.getString("MainClearActivity.22");
        waitFor("cleared", 30000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.crashes.toString(), Host.crashes.isEmpty());
    }

    @Test
    public void faultsOfAY15ControllerAreClearedFromHelp() throws Exception {
        // the controller: lift number, a current fault (code 10) in the bitmap and as the single code
        RegisterMap regs = new RegisterMap();
        regs.bytes(0x407B00L, "1234567".getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0x403402L, Hex.decode("0001"));
        regs.bytes(0x4072F0L, Hex.decode("000A00"));
        Host.bond(new Device("YTBT-Y15", "00:15:83:00:15:01", regs).codec(new Y15Controller()));
        Activity mc = clearScreen(15);

        // connect with no type chosen: refused
        ServicesTestSupport.tap(mc.findViewById(R.id.bt_connect));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zaltafen.yt.zaltafen.Messages.getString("MainClearActivity.17"), ShadowToast.getTextOfLatestToast());

        connectAndClear(mc, R.id.rb_y15);
        assertEquals("0000", Hex.encode(regs.bytes(0x403402L, 2)));
        assertEquals("000000", Hex.encode(regs.bytes(0x4072F0L, 3)));
    }

    @Test
    public void entFaultCountsAreKeptThenCleared() throws Exception {
        // an older ENT MPU (board A1, not authorised): fault 10 counted 3 times, fault 99 once, in D100
        RegisterMap regs = new RegisterMap();
        regs.bytes(0x2709, "7654321".getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0xFFBC, "A1".getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0xE152, new byte[]{0x00});
        regs.bytes(0xD100, new byte[]{0x03});
        regs.bytes(0xD100 + 89, new byte[]{0x01});
        Host.bond(new Device("YTBT-ENT", "00:15:83:00:09:01", regs));
        new zaltafen.yt.sp.SharedUser(app).setGroup("4");
        Activity mc = clearScreen(9);
        connectAndClear(mc, R.id.rb_ent);

        SQLiteDatabase mt = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
        List<String> kept = new ArrayList<>();
        try (android.database.Cursor c = mt.rawQuery("select tcd, err_times, empl, TYPE2 from tcd where mfg_no=? order by tcd", new String[]{"7654321"})) {
            while (c.moveToNext()) kept.add(c.getString(0) + "x" + c.getString(1) + "," + c.getString(2) + "," + c.getString(3));
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
        }
        assertEquals("[10x03,E1001,N, 99x01,E1001,N]", kept.toString());
        assertEquals(Hex.encode(new byte[90]), Hex.encode(regs.bytes(0xD100, 90)));
    }
}
