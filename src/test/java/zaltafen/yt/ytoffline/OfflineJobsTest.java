package zaltafen.yt.ytoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.MyBTSocket;

/** The offline part's jobs, driven through its screens with the host's device and server stand-ins. */
@RunWith(HostRunner.class)
public class OfflineJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        // the splash screen has run: screens opened later are not sent back to the guide
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        // a fresh phone: no link left open by an earlier test, database helpers bound to this run's context
        MyApplication.getInstance().setSerialPort(null);
        MyBTSocket.mmscoket = null;
        MyBTSocket.fsin = null;
        MyBTSocket.fsout = null;
        MyBTSocket.ConnectOk = false;
        for (Class<?> k : new Class<?>[]{com.fenvoto.model.db.DnHelper2.class, zaltafen.yt.ytdatabase.MTDBHelper.class,
                zaltafen.yt.ytdatabase.MyDBHelper.class}) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == k) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @After
    public void tearDown() {
        Host.shutdown();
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

    /** Opens the picker as ReadActivity does for a Y15 lift and taps the first paired row once it is listed. */
    static ActivityController<DeviceListActivity> pickFirstPaired(int type) throws InterruptedException {
        Intent i = DeviceListActivity.initIntent(RuntimeEnvironment.getApplication(), type);
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, i).setup().visible();
        ListView lv = c.get().findViewById(R.id.lv_paired);
        assertTrue("the bonded device is listed", waitFor(3000, () -> lv.getAdapter().getCount() > 0
                && String.valueOf(lv.getAdapter().getItem(0)).contains("\n")));
        View row = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(row, 0, 0);
        return c;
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
        android.database.sqlite.SQLiteDatabase db = com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.execSQL("insert into MFGSPEC (MFG_NO, SPEC, SPEC1, TAG, IF_ONLINE, DJ_MARK) values (?,?,?,?,?,?)",
                    new Object[]{mfg, spec1 + "-1", spec1, tag, "Y", "N"});
        } finally {
            com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    /** A Y15 board: its lift number, authorised, clock now, H8 name and PCB number. */
    static RegisterMap y15Board(String mfg, String pcb) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyMMdd'01'HHmmss");
        return new RegisterMap()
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
        a.findViewById(R.id.bt_blue).performClick();
        assertTrue("the picker opens", waitFor(3000, () -> {
            Intent n = shadowOf(a).peekNextStartedActivityForResult() == null ? null : shadowOf(a).peekNextStartedActivityForResult().intent;
            return n != null && n.getComponent().getClassName().endsWith("DeviceListActivity");
        }));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> p = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().visible();
        ListView lv = p.get().findViewById(R.id.lv_paired);
        assertTrue(waitFor(3000, () -> lv.getAdapter().getCount() > 0 && String.valueOf(lv.getAdapter().getItem(0)).contains("\n")));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(waitFor(10_000, p.get()::isFinishing));
        shadowOf(a).receiveResult(pick, shadowOf(p.get()).getResultCode(), shadowOf(p.get()).getResultIntent());
        assertTrue("connected", waitFor(3000, () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(a, "isConnect")));
        return c;
    }

    // ---------------------------------------------------------------- J1: read and save a lift

    @Test
    public void readY15LiftSavesItsData() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("A123456", "0000000001")));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("a123456").get();
        assertEquals("576,1,2", dev.lineSetting());
        a.findViewById(R.id.bt_read).performClick();
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains(saved)));
        // the board's faults and records are cleared once the data is kept
        assertTrue(dev.regs.writes().toString(), dev.regs.writes().containsAll(java.util.Arrays.asList("@00407300=8000", "@00407300=8001")));
    }

    @Test
    public void readRefusesALiftWhoseBoardHoldsAnotherNumber() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("B765432", "0000000001")));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("A123456").get();
        a.findViewById(R.id.bt_read).performClick();
        String err = a.getString(R.string.mfg_error);
        assertTrue(dialogText(), waitFor(10_000, () -> dialogText().contains(err)));
        assertFalse(dev.regs.writes().toString(), dev.regs.writes().toString().contains("00407300"));
    }

    @Test
    public void readScreenChecksTheNumberAndTheLinkFirst() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        zaltafen.yt.ytoffline.read.ReadActivity a = Robolectric.buildActivity(
                zaltafen.yt.ytoffline.read.ReadActivity.class, new Intent()).setup().visible().get();
        // Read before connecting
        a.findViewById(R.id.bt_read).performClick();
        String con = a.getString(R.string.click_con_button);
        assertTrue(dialogText(), waitFor(2000, () -> dialogText().contains(con)));
        // Connect with a number shorter than 7 characters
        ((android.widget.EditText) a.findViewById(R.id.et_mfg)).setText("A12");
        a.findViewById(R.id.bt_blue).performClick();
        String input = a.getString(R.string.please_input_mfg);
        assertTrue(dialogText(), waitFor(2000, () -> dialogText().contains(input)));
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------- J7, J8: base import and export

    @Test
    public void importAsksForAFullLiftNumberBeforeComparing() throws Exception {
        Activity a = Robolectric.buildActivity(com.fenvoto.import_base.ImportBaseActivity.class, new Intent()).setup().visible().get();
        ((android.widget.EditText) a.findViewById(R.id.et_mfg)).setText("A1234");
        a.findViewById(R.id.bt_compare).performClick();
        assertTrue(dialogText(), waitFor(3000, () -> dialogText().contains("请先输入正确作番")));
        assertTrue(Host.server().requests().isEmpty());
    }

    @Test
    public void exportAsksToSelectALiftFirst() throws Exception {
        Activity a = Robolectric.buildActivity(zaltafen.yt.ytoffline.home.BaseExportActivity.class, new Intent()).setup().visible().get();
        a.findViewById(R.id.bt_export).performClick();
        String sel = a.getString(R.string.select_mfg);
        assertTrue(dialogText(), waitFor(2000, () -> dialogText().contains(sel)));
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------- C: the Bluetooth picker

    @Test
    public void pickerConnectsToTheBondedAdapterAtTheLiftsLineSetting() throws Exception {
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", new RegisterMap()));
        ActivityController<DeviceListActivity> c = pickFirstPaired(15);
        DeviceListActivity a = c.get();
        assertTrue("connected and closed", waitFor(10_000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("576,1,2", dev.lineSetting());
        assertTrue(MyBTSocket.ConnectOk);
        assertEquals(15, MyApplication.getInstance().getBaudRate());
        assertTrue(MyApplication.getInstance().getSerialPort() instanceof MyBTSocket);
    }

    @Test
    public void pickerRefusesAnAdapterThatIsNotOurs() throws Exception {
        Host.bond(new Device("HEADSET", "00:15:83:00:00:02", new RegisterMap()));
        ActivityController<DeviceListActivity> c = pickFirstPaired(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.get().getString(R.string.choose_ytbt), ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
    }
}
