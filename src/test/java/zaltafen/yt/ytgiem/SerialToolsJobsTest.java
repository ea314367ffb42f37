package zaltafen.yt.ytgiem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import host.Hex;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * The serial tools' jobs: GIEM, WME and the transducer, driven
 * through their screens. Without a USB serial device SerialUtil falls back to the Bluetooth
 * picker, which reaches the device stand-in.
 */
@RunWith(HostRunner.class)
public class SerialToolsJobsTest {
    static final String ADDR = "00:15:83:00:00:31";

    Application app;
    final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    @After
    public void tearDown() {
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        MyApplication.getInstance().setSerialPort(null);
        zaltafen.yt.zaltafen.MyBTSocket.ConnectOk = false;
        zaltafen.yt.zaltafen.MyBTSocket.fsin = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsout = null;
        zaltafen.yt.zaltafen.MyBTSocket.mmscoket = null;
        try {
            Thread.sleep(400);
        } catch (InterruptedException ignored) {
            // over anyway
        }
        Host.shutdown();
    }

    // ------------------------------------------------------------------ helpers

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

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        open.add(c);
        c.setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Follows the picker a screen opened (no USB device) and taps the bonded adapter. */
    void pickAdapter(Activity from) throws Exception {
        assertTrue("the picker opens", waitFor(30_000, () -> {
            Intent n = shadowOf(from).peekNextStartedActivity();
            return n != null && n.getComponent().getClassName().endsWith("DeviceListActivity");
        }));
        Intent pick = shadowOf(from).getNextStartedActivity();
        tapUntilConnected(start(DeviceListActivity.class, pick));
    }

    /**
     * Taps the bonded adapter's row until the picker connects. The picker connects on its own thread
     * (3 s pause, then AT+CONNECT, taking only an answer that is there within about 300 ms); on a
     * loaded machine the bridge's answer can miss that window, and the picker then says so and
     * enables its list again (message 9), as a user would see it, so the test taps again. Each try
     * is waited for on its end: the picker finishing or its list enabled again.
     */
    static void tapUntilConnected(DeviceListActivity p) throws InterruptedException {
        ListView lv = p.findViewById(R.id.lv_paired);
        assertTrue("the paired row", waitFor(30_000, () -> lv.getAdapter().getCount() > 0 && String.valueOf(lv.getAdapter().getItem(0)).contains("\n")));
        for (int tries = 0; tries < 3 && !p.isFinishing(); tries++) {
            lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
            waitFor(30_000, () -> p.isFinishing() || lv.isEnabled());
        }
        assertTrue("connected", p.isFinishing());
    }


    /** The view, asserted shown to the user. */
    static <V extends View> V shown(V v) {
        assertTrue(v + " is not shown", v.isShown());
        return v;
    }

    /** Taps a view after asserting that it is shown. */
    static void tap(View v) {
        shown(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean wrote(RegisterMap regs, String w) {
        return regs.writes().contains(w);
    }

    /** Every shown text of the latest dialog (empty when none shows). */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A GIEM controller: Mode00 0x407120 (42 bytes) and Mode03 0x407270 (8 bytes). */
    static RegisterMap giemBoard(int floor, int target, int speedMms, boolean rearDoor) {
        byte[] m0 = new byte[42];
        m0[1] = 1;                       // direction up
        m0[3] = (byte) floor;
        m0[5] = (byte) target;
        m0[8] = (byte) (speedMms >> 8);
        m0[9] = (byte) speedMms;
        m0[28] = (byte) (rearDoor ? 2 : 0);
        m0[32] = 0x02; m0[33] = 0x26;    // DC bus 55.0 V
        return new RegisterMap()
                .bytes(0x407120L, m0)
                .bytes(0x407270L, new byte[8])
                .bytes(0x401448L, new byte[]{0x00, 0x20});
    }

    MainForm connectGiem(Device dev) throws Exception {
        Host.bond(dev);
        MainForm mf = start(MainForm.class, new Intent());
        tap(mf.findViewById(R.id.btconnect));
        pickAdapter(mf);
        assertEquals("576,1,2", dev.lineSetting());
        return mf;
    }

    // ------------------------------------------------------------------ GIEM: watch the lift state

    @Test
    public void giemStateShowsTheLiftAndResumesAfterASubScreen() throws Exception {
        RegisterMap regs = giemBoard(3, 7, 1500, false);
        Device dev = new Device("YTBT-GIEM", ADDR, regs);
        MainForm mf = connectGiem(dev);
        tap(mf.findViewById(R.id.mainstart));
        Intent next = shadowOf(mf).getNextStartedActivity();
        assertEquals(FormState.class.getName(), next.getComponent().getClassName());
        ActivityController<FormState> c = Robolectric.buildActivity(FormState.class, next);
        open.add(c);
        FormState fs = c.setup().visible().get();
        assertTrue(waitFor(30_000, () -> "3".equals(text(fs, R.id.current_floor))));
        assertEquals("7", text(fs, R.id.aim_floor));
        assertEquals("1.500m/s", text(fs, R.id.statespeed));
        assertEquals("55.0V", text(fs, R.id.statebus));
        // away to a sub-screen and back: polling goes on
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        regs.bytes(0x407123L, new byte[]{5});
        c.resume();
        assertTrue(text(fs, R.id.current_floor), waitFor(30_000, () -> "5".equals(text(fs, R.id.current_floor))));
    }

    @Test
    public void giemStartWithoutAPortSaysConnectFirst() throws Exception {
        MainForm mf = start(MainForm.class, new Intent());
        tap(mf.findViewById(R.id.mainstart));
        assertEquals(Messages.getString("MainForm.1"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(mf).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ GIEM: read and clear faults

    @Test
    public void giemFaultRecordsAreListedAndClearedAfterConfirm() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        byte[] rec = new byte[36];
        rec[0] = 0x03; rec[1] = (byte) 0xE8;   // 1.000 m/s
        rec[2] = 2;                            // direction
        rec[3] = 4; rec[4] = 9;                // floors 4 -> 9
        rec[6] = 0x21; rec[7] = 0x5A;          // run code, fault code
        regs.bytes(0x201000L + 36, rec);
        Device dev = new Device("YTBT-GIEM", ADDR, regs);
        connectGiem(dev);
        FormMFCRcd f = start(FormMFCRcd.class, new Intent());
        ListView lv = f.findViewById(R.id.listmfcrcd);
        assertTrue(dialogText() + dev.log(), waitFor(30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10));
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> second = (java.util.Map<String, Object>) lv.getAdapter().getItem(1);
        assertEquals("5A", second.get("errcode"));
        assertEquals("21", second.get("runcode"));
        assertEquals("4", second.get("currentf"));
        assertEquals("9", second.get("targef"));
        assertEquals("1.000", second.get("speed"));
        tap(f.findViewById(R.id.mfclistclear));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing written before the confirm", regs.writes().isEmpty());
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@0040730A=8001")));
    }

    // ------------------------------------------------------------------ GIEM: raw memory read/write

    @Test
    public void giemMemoryShowsOldValuesAndWritesRomAndInverterAfterConfirm() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        regs.bytes(0x401234L, new byte[]{0x12, 0x34});
        regs.bytes(host.GiemCodec.INV + 0x0511, new byte[]{0x00, 0x07});
        connectGiem(new Device("YTBT-GIEM", ADDR, regs).codec(new host.GiemCodec()));
        FormPara f = start(FormPara.class, new Intent());
        android.widget.EditText adr = f.findViewById(R.id.adrrom), neu = f.findViewById(R.id.datanewrom);
        android.widget.EditText adrInv = f.findViewById(R.id.adrinv), neuInv = f.findViewById(R.id.datanewinv);
        adr.setText("401234");
        adrInv.setText("0511");
        assertTrue(waitFor(30_000, () -> "1234".equals(text(f, R.id.datarom)) && "0007".equals(text(f, R.id.datainv))));
        neu.setText("abcd");
        tap(f.findViewById(R.id.btwrom));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@00407574=80010040123" + "4ABCD")));
        assertEquals("", text(f, R.id.datanewrom));
        neuInv.setText("0009");
        tap(f.findViewById(R.id.btwinv));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@6D0000511=0009")));
        assertEquals("", text(f, R.id.datanewinv));
    }

    @Test
    public void giemMemoryRefusesWrongLengthsWithoutWriting() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs).codec(new host.GiemCodec()));
        FormPara f = start(FormPara.class, new Intent());
        ((android.widget.EditText) f.findViewById(R.id.adrrom)).setText("4012");
        ((android.widget.EditText) f.findViewById(R.id.datanewrom)).setText("ABCD");
        tap(f.findViewById(R.id.btwrom));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Messages.getString("FormPara.19"), text(f, R.id.errmessepprom));
        assertEquals(null, ShadowDialog.getLatestDialog());
        ((android.widget.EditText) f.findViewById(R.id.adrinv)).setText("05");
        tap(f.findViewById(R.id.btwinv));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Messages.getString("FormPara.24"), text(f, R.id.errmessinv));
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(regs.writes().toString(), regs.writes().isEmpty());
    }

    // ------------------------------------------------------------------ the WME GPRS module

    /** A WME module: its ID and its version text at 0x0021. */
    static RegisterMap wmeModule(String id, String version) {
        return new RegisterMap()
                .bytes(host.WmeCodec.ID, id.getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0x0021L, version.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** A screen with no port opens the picker for a result (code 9); picks the adapter and hands the result back. */
    void pickForResult(Activity from) throws Exception {
        assertTrue("the picker opens", waitFor(30_000, () -> {
            Intent n = shadowOf(from).peekNextStartedActivityForResult() == null ? null : shadowOf(from).peekNextStartedActivityForResult().intent;
            return n != null && n.getComponent().getClassName().endsWith("DeviceListActivity");
        }));
        Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
        DeviceListActivity p = start(DeviceListActivity.class, pick);
        tapUntilConnected(p);
        shadowOf(from).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    static void wme30(String id, String flag, String text) {
        android.database.sqlite.SQLiteDatabase db = zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.execSQL("insert into wme30 (gprsid, flag, text) values (?,?,?)", new Object[]{id, flag, text});
        } finally {
            zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    @Test
    public void wmeReadsTheModuleIdAndOpensTheBurnScreenWithIt() throws Exception {
        Device dev = Host.bond(new Device("YTBT-WME", ADDR, wmeModule("G0012345", "WMESA2R0")).codec(new host.WmeCodec()));
        zaltafen.yt.wme.ReadIDActivity a = start(zaltafen.yt.wme.ReadIDActivity.class, new Intent());
        tap(a.findViewById(R.id.bt_read));
        pickForResult(a);
        assertEquals("96,1,0", dev.lineSetting());
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains("读取ID成功")));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        Intent burn = shadowOf(a).getNextStartedActivity();
        assertEquals(zaltafen.yt.wme.BurnDataActivity.class.getName(), burn.getComponent().getClassName());
        assertEquals("G0012345", burn.getStringExtra("GPRS_ID"));
    }

    @Test
    public void wmeBurnsTheLiftRecordAndVerifiesIt() throws Exception {
        RegisterMap regs = wmeModule("G0012345", "WMESA2R0");
        Host.bond(new Device("YTBT-WME", ADDR, regs).codec(new host.WmeCodec()));
        wme30("G0012345", "20", "31323334353637240100000411223344");
        wme30("G0012345", "30", "313233343536372401000006A1A2A3A4A5A6");
        zaltafen.yt.wme.BurnDataActivity b = start(zaltafen.yt.wme.BurnDataActivity.class,
                new Intent().putExtra("GPRS_ID", "G0012345"));
        tap(b.findViewById(R.id.bt_burn));
        pickForResult(b);
        String ok = b.getString(R.string.successfully);
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(ok)));
        assertEquals("[@00000100=A1A2A3A4A5A6]", regs.writes().toString());
    }

    @Test
    public void wmeBurnStopsWhenTheLiftHasNoRecordForTheId() throws Exception {
        Device dev = Host.bond(new Device("YTBT-WME", ADDR, wmeModule("G0012345", "WMESA2R0")).codec(new host.WmeCodec()));
        wme30("G0099999", "30", "313233343536372401000006A1A2A3A4A5A6");
        zaltafen.yt.wme.BurnDataActivity b = start(zaltafen.yt.wme.BurnDataActivity.class,
                new Intent().putExtra("GPRS_ID", "G0012345"));
        tap(b.findViewById(R.id.bt_burn));
        pickForResult(b);
        String warn = b.getString(R.string.wme_id_warn) + "G0012345";
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(warn)));
        waitFor(300, () -> false);
        assertTrue(dev.log().toString(), dev.log().stream().noneMatch(l -> l.startsWith("> 3132333435363723")));
        assertTrue(dev.regs.writes().isEmpty());
    }

    // ------------------------------------------------------------------ transducer: inverter correction

    @Test
    public void transducerCorrectionWritesParameter0511OnceAndStops() throws Exception {
        RegisterMap regs = new RegisterMap()
                .bytes(host.EntCodec.PARAM + 4L * 0x0511, "0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Device dev = Host.bond(new Device("YTBT-TR", ADDR, regs));
        zaltafen.yt.ytTransducer.ytTransducer t = start(zaltafen.yt.ytTransducer.ytTransducer.class, new Intent());
        tap(t.findViewById(R.id.btstate));
        pickAdapter(t);
        assertEquals("96,1,0", dev.lineSetting());
        tap(t.findViewById(R.id.correct));
        String done = zaltafen.yt.ytTransducer.Messages.getString("ytTransducer.15");
        assertTrue(text(t, R.id.information), waitFor(30_000, () -> done.equals(text(t, R.id.information))));
        assertEquals(zaltafen.yt.ytTransducer.Messages.getString("ytTransducer.14"), ShadowToast.getTextOfLatestToast());
        waitFor(1500, () -> false);
        List<String> params = new ArrayList<>();
        for (String w : regs.writes()) if (w.startsWith("@00011544=")) params.add(w);
        assertEquals("[@00011544=30303031]", params.toString());
    }

    @Test
    public void transducerCorrectionNeedsAnOpenPort() throws Exception {
        zaltafen.yt.ytTransducer.ytTransducer t = start(zaltafen.yt.ytTransducer.ytTransducer.class, new Intent());
        tap(t.findViewById(R.id.correct));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zaltafen.yt.ytTransducer.Messages.getString("ytTransducer.18"), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ GIEM: DRC and overload switches

    @Test
    public void giemDrcAndOverloadSwitchesWriteTheOppositeOfTheShownState() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        regs.bytes(0x407290L, new byte[]{(byte) 0xFF, (byte) 0xFF});   // overload check on
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormDrc f = start(FormDrc.class, new Intent());
        assertTrue(waitFor(30_000, () -> Messages.getString("FormDrc.24").equals(text(f, R.id.overloadcancel))));
        assertEquals(Messages.getString("FormDrc.28"), text(f, R.id.drc));
        tap(f.findViewById(R.id.drc));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@00407280=8000FFFF")));
        tap(f.findViewById(R.id.overloadcancel));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004072A0=80000000")));
    }

    // ------------------------------------------------------------------ GIEM: motor self-learning and brake

    /**
     * The lift state screen as Start opens it, shown until its first reading (which tells the
     * drive type the tabs use), then left for the tabs (paused, as a sub-screen leaves it).
     */
    void watchState(RegisterMap regs) throws Exception {
        MainForm mf = connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        tap(mf.findViewById(R.id.mainstart));
        ActivityController<FormState> c = Robolectric.buildActivity(FormState.class, shadowOf(mf).getNextStartedActivity());
        open.add(c);
        FormState fs = c.setup().visible().get();
        String floor = String.valueOf(regs.bytes(0x407123L, 1)[0]);
        assertTrue(waitFor(30_000, () -> floor.equals(text(fs, R.id.current_floor))));
        c.pause();
    }

    /** A GIEM board whose drive (Mode00 d31) is a PM motor. */
    static RegisterMap pmBoard() {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        regs.bytes(0x407120L + 31, new byte[]{1});
        return regs;
    }

    @Test
    public void giemSelfLearningStartsThePickedLearningAfterTheStateCheck() throws Exception {
        RegisterMap regs = pmBoard();
        watchState(regs);
        FormSelfR f = start(FormSelfR.class, new Intent());
        assertTrue("a PM drive offers no IM learning", !f.findViewById(R.id.imcj).isShown());
        tap(f.findViewById(R.id.pmcj));
        tap(f.findViewById(R.id.selfrstart));
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@00407574=800100401434FFFF")));
    }

    @Test
    public void giemSelfLearningRefusesNoOptionAndBrakeRefusesARunningLift() throws Exception {
        RegisterMap regs = pmBoard();
        regs.bytes(0x401448L, new byte[]{0x00, 0x21});   // running
        watchState(regs);
        FormSelfR f = start(FormSelfR.class, new Intent());
        tap(f.findViewById(R.id.bkstate));
        confirm();
        String running = Messages.getString("MyCommRW.130");
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(running)));
        FormSelfR g = start(FormSelfR.class, new Intent());
        tap(g.findViewById(R.id.pmcj));
        tap(g.findViewById(R.id.pmcj));                     // ticked and unticked again: no option left
        tap(g.findViewById(R.id.selfrstart));
        confirm();
        String pick = Messages.getString("FormSelfR.23");
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(pick)));
        assertTrue(regs.writes().toString(), regs.writes().isEmpty());
    }

    // ------------------------------------------------------------------ GIEM: floor levelling

    @Test
    public void giemLevellingShowsTheGroupsAndWritesThePickedOne() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        regs.bytes(0x407310L, new byte[]{0x00, 0x0A, (byte) 0xFF, (byte) 0xFE, 0, 0, 0, 0});
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormLevel f = start(FormLevel.class, new Intent());
        assertTrue(waitFor(30_000, () -> "10".equals(text(f, R.id.etrb1))));
        assertEquals("-2", text(f, R.id.etrb2));
        tap(f.findViewById(R.id.pcset));
        tap(f.findViewById(R.id.lsdn));
        ((android.widget.EditText) f.findViewById(R.id.etrb2)).setText("300");
        tap(f.findViewById(R.id.pcconfirm));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@00407320=8001012C")));
    }

    @Test
    public void giemLevellingWithoutAGroupShowsAnErrorAndWritesNothing() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormLevel f = start(FormLevel.class, new Intent());
        tap(f.findViewById(R.id.pcset));
        tap(f.findViewById(R.id.pcconfirm));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // the error dialog shows why nothing was written (no group picked, no value typed)
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains("Exception")));
        assertTrue(regs.writes().toString(), regs.writes().isEmpty());
    }

    // ------------------------------------------------------------------ GIEM: the lift clock

    @Test
    public void giemClockWritesTheTypedTimeWithItsWeekday() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormTime f = start(FormTime.class, new Intent());
        assertTrue(waitFor(30_000, () -> text(f, R.id.timeyear).startsWith("20")));
        tap(f.findViewById(R.id.timeset));
        String[] typed = {"2024", "3", "5", "14", "7", "9"};
        String[] hints = {"Year", "Month", "Day", "Hour", "Minute", "Second"};
        int[] ids = {R.id.timeyear, R.id.timemonth, R.id.timeday, R.id.timehour, R.id.timemin, R.id.timesec};
        for (int i = 0; i < ids.length; i++) {
            // each box says which part of the date it holds
            android.widget.EditText box = f.findViewById(ids[i]);
            assertEquals(hints[i], String.valueOf(box.getHint()));
            box.setText(typed[i]);
        }
        tap(f.findViewById(R.id.timeconform));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // 2024-03-05 is a Tuesday (02)
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@00407540=80002403050214070900")));
    }

    /** A date that does not exist (month 13, day 40) is refused with the date toast; nothing is written. */
    @Test
    public void giemClockRefusesADateThatDoesNotExist() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormTime f = start(FormTime.class, new Intent());
        assertTrue(waitFor(30_000, () -> text(f, R.id.timeyear).startsWith("20")));
        tap(f.findViewById(R.id.timeset));
        String[] typed = {"2025", "13", "40", "12", "35", "58"};
        int[] ids = {R.id.timeyear, R.id.timemonth, R.id.timeday, R.id.timehour, R.id.timemin, R.id.timesec};
        for (int i = 0; i < ids.length; i++) ((android.widget.EditText) f.findViewById(ids[i])).setText(typed[i]);
        tap(f.findViewById(R.id.timeconform));
        assertEquals(Messages.getString("FormTime.24"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
        waitFor(500, () -> false);
        assertTrue(regs.writes().toString(), regs.writes().stream().noneMatch(w -> w.startsWith("@00407540")));
    }

    // ------------------------------------------------------------------ transducer: load-compensation parameters

    @Test
    public void transducerCompensationSetsThePickedParameterThroughThePanel() throws Exception {
        RegisterMap regs = new RegisterMap()
                .bytes(host.EntCodec.PARAM + 4L * 0x072B, "0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Host.bond(new Device("YTBT-TR", ADDR, regs));
        zaltafen.yt.ytTransducer.ytTransducer t = start(zaltafen.yt.ytTransducer.ytTransducer.class, new Intent());
        tap(t.findViewById(R.id.btstate));
        pickAdapter(t);
        tap(t.findViewById(R.id.compensation));
        Intent next = shadowOf(t).getNextStartedActivity();
        assertEquals(zaltafen.yt.ytTransducer.ytFormFeedback.class.getName(), next.getComponent().getClassName());
        zaltafen.yt.ytTransducer.ytFormFeedback fb = start(zaltafen.yt.ytTransducer.ytFormFeedback.class, next);
        tap(fb.findViewById(R.id.ytloadpartset));
        tap(fb.findViewById(R.id.ytnlup));
        ((android.widget.EditText) fb.findViewById(R.id.ytetnlup)).setText("12");
        tap(fb.findViewById(R.id.ytloadpartconfirm));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        String ok = zaltafen.yt.ytTransducer.Messages.getString("ytFormFeedback.26");
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(ok)));
        assertTrue(regs.writes().toString(), wrote(regs, "@00011DAC=30303132"));
    }

    // ------------------------------------------------------------------ GIEM: car calls and simultaneous stop

    @Test
    public void giemCarCallWritesTheTappedFloorAndTheModeSwitchWritesTheFloorMap() throws Exception {
        RegisterMap regs = giemBoard(2, 2, 0, false);
        regs.bytes(0x407120L + 39, new byte[]{8});          // 8 floors
        Device dev = new Device("YTBT-GIEM", ADDR, regs);
        MainForm mf = connectGiem(dev);
        tap(mf.findViewById(R.id.mainstart));
        ActivityController<FormState> c = Robolectric.buildActivity(FormState.class, shadowOf(mf).getNextStartedActivity());
        open.add(c);
        FormState fs = c.setup().visible().get();
        assertTrue(waitFor(30_000, () -> "2".equals(text(fs, R.id.current_floor))));
        c.pause();                                          // away to the test tabs
        FormRun f = start(FormRun.class, new Intent());
        assertTrue(waitFor(30_000, () -> "2".equals(text(f, R.id.runcfloor))));
        android.view.ViewGroup rows = f.findViewById(R.id.lnbuttons);
        List<android.widget.Button> floors = new ArrayList<>();
        collectButtons(rows, floors);
        assertEquals(8, floors.size());
        tap(floors.get(2));
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@00407230=80000003")));
        tap(f.findViewById(R.id.modechange));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000,
                () -> wrote(regs, "@00407230=8001FFFF" + "00000000000000000000000000000000")));
    }

    @Test
    public void giemSimultaneousStopWritesTheFloorsPickedInSetMode() throws Exception {
        RegisterMap regs = giemBoard(2, 2, 0, false);
        regs.bytes(0x407120L + 39, new byte[]{8});          // 8 floors
        watchState(regs);
        FormRun f = start(FormRun.class, new Intent());
        assertTrue(waitFor(30_000, () -> "2".equals(text(f, R.id.runcfloor))));
        List<android.widget.Button> floors = new ArrayList<>();
        collectButtons(f.findViewById(R.id.lnbuttons), floors);
        tap(f.findViewById(R.id.set));
        tap(floors.get(2));                                 // floors 3 and 5
        tap(floors.get(4));
        tap(f.findViewById(R.id.set));
        tap(f.findViewById(R.id.modechange));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000,
                () -> wrote(regs, "@00407230=8001FFFF" + "000000000000000000000000000000" + "14")));
    }

    static void collectButtons(View v, List<android.widget.Button> out) {
        if (v instanceof android.widget.Button) out.add((android.widget.Button) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectButtons(g.getChildAt(i), out);
        }
    }

    // ------------------------------------------------------------------ GIEM: inspection run

    static void touch(View v, int action) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void giemInspectionOpensAfterConfirmAndRunsUpWhileHeld() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        byte[] st = new byte[18];
        st[7] = 4;                                          // floor 4
        regs.bytes(0x4071B0L, st);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormOverhaul f = start(FormOverhaul.class, new Intent());
        View up = f.findViewById(R.id.overhualup);
        assertTrue(waitFor(30_000, () -> "4".equals(text(f, R.id.crtfl))));
        assertTrue("up stays off while inspection is off", !up.isEnabled());
        tap(f.findViewById(R.id.overhaulopen));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004071D0=8000FFFF")));
        regs.bytes(0x4071B0L, new byte[]{(byte) 0xFF, (byte) 0xFF});   // the controller: inspection on
        assertTrue("polling goes on after the dialog", waitFor(30_000, up::isEnabled));
        touch(up, android.view.MotionEvent.ACTION_DOWN);
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004071D0=8001FFFF")));
        touch(up, android.view.MotionEvent.ACTION_UP);
        int n = regs.writes().size();
        assertTrue(waitFor(30_000, () -> {
            List<String> w = regs.writes();
            return w.size() > n && "@004071D0=00000000".equals(w.get(w.size() - 1));
        }));
    }

    @Test
    public void giemInspectionStopsWhenTheHeldRunIsCancelled() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        regs.bytes(0x4071B0L, new byte[18]);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormOverhaul f = start(FormOverhaul.class, new Intent());
        View dn = f.findViewById(R.id.overhualdn);
        tap(f.findViewById(R.id.overhaulopen));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004071D0=8000FFFF")));
        regs.bytes(0x4071B0L, new byte[]{(byte) 0xFF, (byte) 0xFF});   // the controller: inspection on
        assertTrue(waitFor(30_000, dn::isEnabled));
        touch(dn, android.view.MotionEvent.ACTION_DOWN);
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004071D0=8002FFFF")));
        touch(dn, android.view.MotionEvent.ACTION_CANCEL);  // the system takes the gesture away
        int n = regs.writes().size();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> {
            List<String> w = regs.writes();
            return w.size() > n && "@004071D0=00000000".equals(w.get(w.size() - 1));
        }));
    }

    // ------------------------------------------------------------------ GIEM: load weighing

    @Test
    public void giemLoadShowsTheReadingsAndWritesEmptyAndOverloadAfterConfirm() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        regs.bytes(0x4072B0L, new byte[]{0x00, 0x32, 0x03, (byte) 0xE8, 0x04, (byte) 0xB0});
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormLoad f = start(FormLoad.class, new Intent());
        assertTrue(waitFor(30_000, () -> "50".equals(text(f, R.id.load))));
        assertEquals("1000", text(f, R.id.loadkg));
        assertEquals("1200", text(f, R.id.overloade));
        tap(f.findViewById(R.id.loadnull));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004072C0=8000")));
        tap(f.findViewById(R.id.overloadset));
        ((android.widget.EditText) f.findViewById(R.id.overloade)).setText("1300");
        tap(f.findViewById(R.id.overloadconfirm));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004072C0=80020514")));
    }

    @Test
    public void giemLoadRefusesANonNumericOverloadAndClosesTheScreen() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormLoad f = start(FormLoad.class, new Intent());
        tap(f.findViewById(R.id.overloadset));
        ((android.widget.EditText) f.findViewById(R.id.overloade)).setText("12a");
        tap(f.findViewById(R.id.overloadconfirm));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // the error dialog (the reader thread, stopped by it, may put a second one on top)
        android.app.AlertDialog[] error = new android.app.AlertDialog[1];
        assertTrue(dialogText(), waitFor(30_000, () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                StringBuilder sb = new StringBuilder();
                if (d.isShowing() && d.getWindow() != null) texts(d.getWindow().getDecorView(), sb);
                if (sb.toString().contains("12a")) error[0] = (android.app.AlertDialog) d;
            }
            return error[0] != null;
        }));
        error[0].getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.isFinishing());
        assertTrue(regs.writes().toString(), regs.writes().stream().noneMatch(w -> w.startsWith("@004072C0")));
    }

    // ------------------------------------------------------------------ GIEM: shaft learning

    @Test
    public void giemShaftLearningShowsThePositionAndTogglesModeAndStart() throws Exception {
        RegisterMap regs = giemBoard(1, 1, 0, false);
        byte[] hei = new byte[16];
        hei[1] = 0x0D;                                      // ACD 0D: learning may start
        hei[7] = 2;                                         // floor 2
        hei[8] = 0x00; hei[9] = 0x01; hei[10] = 0x23; hei[11] = 0x45;
        regs.bytes(0x4072D0L, hei);
        connectGiem(new Device("YTBT-GIEM", ADDR, regs));
        FormHigh f = start(FormHigh.class, new Intent());
        assertTrue(waitFor(30_000, () -> "2".equals(text(f, R.id.jgcurfloor))));
        assertEquals("00012345", text(f, R.id.jgcurloc));
        assertTrue(f.findViewById(R.id.btjgstart).isEnabled());
        tap(f.findViewById(R.id.btjgmode));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004072E0=8000FFFF")));
        tap(f.findViewById(R.id.btjgstart));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@004072E0=8001FFFF")));
    }

    // ------------------------------------------------------------------ transducer: automatic compensation

    /**
     * The full no-load run (about 30-40 s of the program's own pauses and key walks): door closed,
     * no pressure, 071C set to 2 through mode 44, mode 03's opening and closing moves at speed, then
     * mode 22 and the read-back of 071C, which the controller has set to 0001 when the run ends.
     */
    @Test
    public void transducerEmptyCompensationRunsThroughAndReadsBack071C() throws Exception {
        java.nio.charset.Charset ascii = java.nio.charset.StandardCharsets.US_ASCII;
        RegisterMap regs = new RegisterMap()
                .bytes(0xC51CL, new byte[]{(byte) 0x81})    // door closed
                .bytes(0xCD3DL, new byte[]{0x10})           // pressure below 40
                .bytes(0xCA02L, new byte[]{0x00})           // stopped
                .bytes(0xCD32L, new byte[]{0x20})           // speed while the keys move it
                .bytes(host.EntCodec.PARAM + 4L * 0x071C, "0000".getBytes(ascii))
                .bytes(host.EntCodec.RUN + 4L * 0x071C, "0001".getBytes(ascii));
        Device dev = Host.bond(new Device("YTBT-TR", ADDR, regs));
        zaltafen.yt.ytTransducer.ytTransducer t = start(zaltafen.yt.ytTransducer.ytTransducer.class, new Intent());
        tap(t.findViewById(R.id.btstate));
        pickAdapter(t);
        tap(t.findViewById(R.id.compensation));
        zaltafen.yt.ytTransducer.ytFormFeedback fb = start(zaltafen.yt.ytTransducer.ytFormFeedback.class,
                shadowOf(t).getNextStartedActivity());
        tap(fb.findViewById(R.id.emptycompensation));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("the progress shows", progress != null && progress.isShowing());
        String ok = zaltafen.yt.ytTransducer.Messages.getString("ytFormFeedback.10") + "|";
        assertTrue(dialogText() + regs.writes() + dev.log() + Host.crashes, waitFor(60_000, () -> dialogText().contains(ok)));
        assertTrue("the progress is gone", !progress.isShowing());
        String failed = zaltafen.yt.ytTransducer.Messages.getString("ytFormFeedback.14") + "|";
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            StringBuilder sb = new StringBuilder();
            if (d.isShowing() && d.getWindow() != null) texts(d.getWindow().getDecorView(), sb);
            assertTrue(sb.toString(), !sb.toString().contains(failed));
        }
        // 071C was set to 2 through the panel before the run (the pseudo address of parameter 071C)
        assertTrue(regs.writes().toString(), wrote(regs, "@00011D70=30303032"));
        assertEquals("0001", new String(regs.bytes(host.EntCodec.PARAM + 4L * 0x071C, 4), ascii));
        // the run's end leaves the panel in mode 22 (MODE, UP UP, RIGHT) and presses ESC, each key released
        List<String> mode22Esc = new ArrayList<>();
        for (String k : new String[]{"F7", "FD", "FD", "BF", "FE"}) {
            mode22Esc.add("@0000D7EC=" + k);
            mode22Esc.add("@0000D7EC=FF");
        }
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> {
            List<String> w = regs.writes();
            return w.subList(w.size() - mode22Esc.size(), w.size()).equals(mode22Esc);
        }));
    }

    /** The feedback screen as the transducer's compensation button opens it, on a controller of these registers. */
    zaltafen.yt.ytTransducer.ytFormFeedback feedback(RegisterMap regs) throws Exception {
        Host.bond(new Device("YTBT-TR", ADDR, regs));
        zaltafen.yt.ytTransducer.ytTransducer t = start(zaltafen.yt.ytTransducer.ytTransducer.class, new Intent());
        tap(t.findViewById(R.id.btstate));
        pickAdapter(t);
        tap(t.findViewById(R.id.compensation));
        return start(zaltafen.yt.ytTransducer.ytFormFeedback.class, shadowOf(t).getNextStartedActivity());
    }

    /**
     * A failed pressure check ends each run with its one failure dialog: no-load (CD3D at 40 or
     * more) and load (CD3D at 60 or less) write no mode 05 and no 071C.
     */
    @Test
    public void transducerCompensationRunsStopAtAFailedPressureCheck() throws Exception {
        java.nio.charset.Charset ascii = java.nio.charset.StandardCharsets.US_ASCII;
        RegisterMap regs = new RegisterMap()
                .bytes(0xC51CL, new byte[]{(byte) 0x81})    // door closed
                .bytes(0xCD3DL, new byte[]{0x50})           // pressure: too high for no-load, too low for load
                .bytes(0xCA02L, new byte[]{0x00})
                .bytes(0xCD32L, new byte[]{0x20})
                .bytes(host.EntCodec.PARAM + 4L * 0x071C, "0000".getBytes(ascii));
        zaltafen.yt.ytTransducer.ytFormFeedback fb = feedback(regs);
        int[] buttons = {R.id.emptycompensation, R.id.loadcompensation};
        String[] failures = {"ytFormFeedback.44", "ytFormFeedback.62"};
        for (int r = 0; r < 2; r++) {
            int before = ShadowDialog.getShownDialogs().size();
            int from = regs.writes().size();
            java.util.function.Supplier<List<String>> runWrites = () -> { List<String> w = regs.writes(); return w.subList(from, w.size()); };
            tap(fb.findViewById(buttons[r]));
            String refused = zaltafen.yt.ytTransducer.Messages.getString(failures[r]);
            assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(refused)));
            // the run's end leaves the panel in mode 22 and presses ESC, and nothing else follows
            assertTrue(regs.writes().toString(), waitFor(30_000, () -> runWrites.get().contains("@0000D7EC=FE")));
            waitFor(1500, () -> false);
            assertTrue(dialogText(), dialogText().contains(refused));
            assertEquals(before + 2, ShadowDialog.getShownDialogs().size()); // the progress and the failure
            // neither mode 05's ENTER (7F) nor 071C's parameter write came
            assertTrue(runWrites.get().toString(), runWrites.get().stream().noneMatch(w -> w.startsWith("@00011D70") || w.equals("@0000D7EC=7F")));
            dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An opening move that shows no speed ends the no-load run with its one failure dialog: no
     * closing move follows and no success is reported afterwards.
     */
    @Test
    public void transducerEmptyCompensationStopsWhenTheOpeningMoveShowsNoSpeed() throws Exception {
        java.nio.charset.Charset ascii = java.nio.charset.StandardCharsets.US_ASCII;
        RegisterMap regs = new RegisterMap()
                .bytes(0xC51CL, new byte[]{(byte) 0x81})    // door closed
                .bytes(0xCD3DL, new byte[]{0x10})           // pressure below 40
                .bytes(0xCA02L, new byte[]{0x00})           // stopped
                .bytes(0xCD32L, new byte[]{0x00})           // no speed while the keys are pressed
                .bytes(host.EntCodec.PARAM + 4L * 0x071C, "0000".getBytes(ascii))
                .bytes(host.EntCodec.RUN + 4L * 0x071C, "0001".getBytes(ascii));
        zaltafen.yt.ytTransducer.ytFormFeedback fb = feedback(regs);
        int before = ShadowDialog.getShownDialogs().size();
        tap(fb.findViewById(R.id.emptycompensation));
        String refused = zaltafen.yt.ytTransducer.Messages.getString("ytFormFeedback.51");
        assertTrue(dialogText(), waitFor(60_000, () -> dialogText().contains(refused)));
        // the run's end leaves the panel in mode 22 and presses ESC, and nothing else follows
        List<String> mode22Esc = new ArrayList<>();
        for (String k : new String[]{"F7", "FD", "FD", "BF", "FE"}) {
            mode22Esc.add("@0000D7EC=" + k);
            mode22Esc.add("@0000D7EC=FF");
        }
        assertTrue(regs.writes().toString(), waitFor(60_000, () -> {
            List<String> w = regs.writes();
            return w.size() >= mode22Esc.size() && w.subList(w.size() - mode22Esc.size(), w.size()).equals(mode22Esc);
        }));
        waitFor(3000, () -> false);
        assertTrue(dialogText(), dialogText().contains(refused));
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size()); // the progress and the failure
    }

    @Test
    public void transducerEmptyCompensationStopsWhenTheDoorIsNotClosed() throws Exception {
        RegisterMap regs = new RegisterMap()
                .bytes(0xC51CL, new byte[]{0x01})           // door not closed (81 = closed)
                .bytes(host.EntCodec.PARAM + 4L * 0x071C, "0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Host.bond(new Device("YTBT-TR", ADDR, regs));
        zaltafen.yt.ytTransducer.ytTransducer t = start(zaltafen.yt.ytTransducer.ytTransducer.class, new Intent());
        tap(t.findViewById(R.id.btstate));
        pickAdapter(t);
        tap(t.findViewById(R.id.compensation));
        zaltafen.yt.ytTransducer.ytFormFeedback fb = start(zaltafen.yt.ytTransducer.ytFormFeedback.class,
                shadowOf(t).getNextStartedActivity());
        tap(fb.findViewById(R.id.emptycompensation));
        shadowOf(Looper.getMainLooper()).idle();
        String refused = zaltafen.yt.ytTransducer.Messages.getString("ytFormFeedback.60");
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(refused)));
        // the run's end leaves the panel in mode 22 and presses ESC
        assertTrue(regs.writes().toString(), waitFor(30_000, () -> wrote(regs, "@0000D7EC=FE")));
        assertTrue(regs.writes().toString(), regs.writes().stream().noneMatch(w -> w.startsWith("@00011D70")));
    }
}
