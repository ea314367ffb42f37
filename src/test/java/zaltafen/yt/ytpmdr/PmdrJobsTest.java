package zaltafen.yt.ytpmdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.HostRunner;
import host.PmdrCodec;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytpmdr.activity.DrMainActivity;

/** The PMDR/XDR door-drive jobs (parts/pmdr.md section 2), driven through the screens. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = NullTextToast.class)
public class PmdrJobsTest {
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

    // ------------------------------------------------------------------ helpers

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

    /** Taps the grid item whose label is name. */
    static void tapGrid(AdapterView<?> grid, String name) {
        ListAdapter a = (ListAdapter) grid.getAdapter();
        assertNotNull("grid has no adapter", a);
        for (int i = 0; i < a.getCount(); i++) {
            View item = a.getView(i, null, grid);
            TextView tv = item.findViewById(R.id.tv);
            if (tv != null && name.equals(tv.getText().toString())) {
                grid.performItemClick(item, i, a.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no grid item " + name);
    }

    static List<String> gridNames(AdapterView<?> grid) {
        List<String> out = new ArrayList<>();
        ListAdapter a = (ListAdapter) grid.getAdapter();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) {
            TextView tv = a.getView(i, null, grid).findViewById(R.id.tv);
            out.add(tv.getText().toString());
        }
        return out;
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

    /** J1: the main screen with a live link; connect reads the board and shows the XDR grid. */
    DrMainActivity connected() throws Exception {
        link();
        DrMainActivity main = start(DrMainActivity.class, new Intent(app, DrMainActivity.class));
        main.findViewById(R.id.bt_mpu).performClick();
        AdapterView<?> grid = main.findViewById(R.id.gv_show);
        waitFor("grid", 8000, () -> gridNames(grid).size() >= 2);
        return main;
    }

    // ------------------------------------------------------------------ jobs

    /** J1: connect through the picker; the board is read and the XDR grid (调整/更多) shows. */
    @Test
    public void j1_connectShowsXdrMenu() throws Exception {
        DrMainActivity main = connected();
        AdapterView<?> grid = main.findViewById(R.id.gv_show);
        assertEquals(app.getString(R.string.adjustment_dr), gridNames(grid).get(0));
        assertEquals(app.getString(R.string.more), gridNames(grid).get(1));
        assertEquals(MFG, ((TextView) main.findViewById(R.id.tv_base_mfg)).getText().toString());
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

    /** J2: 调整 on a board whose number is set (0732=0002): confirm → the C1 remedy check → the door screen. */
    @Test
    public void j2_confirmLiftNumberOpensDoorScreen() throws Exception {
        regs.word(0x0724, 0x0001).word(0x0402, 0x0064).word(0x0408, 0x0140);
        DrMainActivity main = connected();
        shadowOf(app).clearNextStartedActivities();
        tapGrid(main.findViewById(R.id.gv_show), app.getString(R.string.adjustment_dr));
        waitFor("confirm dialog", 5000, () -> dialogText().contains(MFG));
        clickDialog(R.id.positive);
        waitStarted(main, zaltafen.yt.ytpmdr.activity.DrToolActivity.class, 5000);
        // the DDM60 remedy rewrote the three registers the old values called for
        assertTrue(regs.writes().containsAll(java.util.Arrays.asList("0013=0000", "0402=0050", "0408=0190")));
    }

    zaltafen.yt.ytpmdr.activity.DrToolActivity doorScreen() throws Exception {
        link();
        return start(zaltafen.yt.ytpmdr.activity.DrToolActivity.class, new Intent(app, zaltafen.yt.ytpmdr.activity.DrToolActivity.class));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** J5: the door screen polls 2100×16, shows mode/state and the fault from dr.json; jog writes 000E then 0010. */
    @Test
    public void j5_watchAndJogDoor() throws Exception {
        gate(MFG, "ZB", "G_1_1_2", "G_1_1_3", "G_1_1_7");
        regs.word(0x2101, 0x000C).word(0x2120, 0x0200);
        Activity tool = doorScreen();
        try {
            waitFor("fault shown", 6000, () -> text(tool, R.id.tv_dr_fault).contains("E9"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + texts(tool.getWindow().getDecorView()) + device.log().size() + device.log().subList(Math.max(0, device.log().size() - 6), device.log().size()));
        }
        assertTrue(text(tool, R.id.tv_dr_type).contains("正常模式"));
        assertTrue(text(tool, R.id.tv_dr_state).contains("门机故障"));
        assertEquals(MFG, text(tool, R.id.tv_base_mfg));
        // fault gone, door standing: the jog buttons show
        regs.word(0x2101, 0x000B).word(0x2120, 0);
        waitFor("jog buttons", 4000, () -> tool.findViewById(R.id.ll_dr_bt).getVisibility() == View.VISIBLE);
        View open = tool.findViewById(R.id.bt_open);
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor("hold open sent", 4000, () -> regs.writes().contains("2000=000E"));
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("release sent", 4000, () -> regs.writes().contains("2000=0010"));
    }

    /** J7: 清除故障 on the door screen: E9 reset (0008, then back to the main screen), 0006, fault gone. */
    @Test
    public void j7_clearFaults() throws Exception {
        gate(MFG, "ZB", "G_1_1_3", "G_1_1_4");
        regs.word(0x2101, 0x000C).word(0x2120, 0x0200).word(0x2121, 0x0400);
        Activity tool = doorScreen();
        waitFor("fault shown", 6000, () -> text(tool, R.id.tv_dr_fault).contains("E9"));
        waitFor("clear shown", 3000, () -> tool.findViewById(R.id.bt_clear).getVisibility() == View.VISIBLE);
        tool.findViewById(R.id.bt_clear).performClick();
        waitFor("cleared", 8000, () -> regs.writes().contains("2000=0006"));
        assertTrue(regs.writes().indexOf("2000=0008") < regs.writes().indexOf("2000=0006"));
        waitFor("no fault shown", 4000, () -> !text(tool, R.id.tv_dr_fault).contains("E9"));
        waitStarted(tool, DrMainActivity.class, 2000);
    }

    /** Two history records in the new format (221B second word bit0), 14 words each. */
    void seedHistory() {
        regs.word(0x221B, 0x0F02).word(0x221C, 0x0001).word(0x2300, 0x0200);
        for (int i = 0; i < 2; i++) {
            int[] w = {0x0009 + i, 0, 0x1234, 0x0100, 0, 0, 0, 0, 0, 0, 0, 0x2405, 0x0112, 0x3000};
            for (int k = 0; k < w.length; k++) regs.word(PmdrCodec.record(i, k), w[k]);
        }
    }

    /** J9: the fault history is read record by record through 2300/2301, listed, then cleared with 0007. */
    @Test
    public void j9_readAndClearFaultHistory() throws Exception {
        gate(MFG, "ZB", "G_1_4_1", "G_1_4_3");
        seedHistory();
        link();
        Activity rec = start(zaltafen.yt.ytpmdr.activity.DrRecordActivity.class,
                new Intent(app, zaltafen.yt.ytpmdr.activity.DrRecordActivity.class));
        ListView lv = rec.findViewById(R.id.lv_history);
        waitFor("history listed", 8000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertTrue(regs.writes().containsAll(java.util.Arrays.asList("1F2300=0000", "1F2300=0001")));
        waitFor("clear shown", 2000, () -> rec.findViewById(R.id.bt_clear).getVisibility() == View.VISIBLE);
        rec.findViewById(R.id.bt_clear).performClick();
        idle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null) {
            clickDialog(R.id.positive);
        }
        waitFor("history cleared", 8000, () -> regs.writes().contains("2000=0007")
                && rec.findViewById(R.id.tv_info).getVisibility() == View.VISIBLE);
    }

    /** J9 checked mistake: clearing is refused while the drive has a fault (state 12). */
    @Test
    public void j9_clearRefusedDuringFault() throws Exception {
        gate(MFG, "ZB", "G_1_4_1", "G_1_4_3");
        seedHistory();
        regs.word(0x2101, 0x000C);
        link();
        Activity rec = start(zaltafen.yt.ytpmdr.activity.DrRecordActivity.class,
                new Intent(app, zaltafen.yt.ytpmdr.activity.DrRecordActivity.class));
        waitFor("clear shown", 8000, () -> rec.findViewById(R.id.bt_clear).getVisibility() == View.VISIBLE);
        rec.findViewById(R.id.bt_clear).performClick();
        idle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null && !dialogText().contains("不可操作")) {
            clickDialog(R.id.positive);
        }
        waitFor("refusal", 6000, () -> dialogText().contains("不可操作"));
        assertTrue(!regs.writes().contains("2000=0007"));
    }
}
