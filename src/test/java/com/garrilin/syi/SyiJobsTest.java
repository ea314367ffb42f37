package com.garrilin.syi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.HostRunner;
import host.MnkCodec;
import host.ModbusEngine;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.zaltafen.MyBTSocket;

/**
 * The SYI tool's jobs, driven through its screens:
 * SyiMain → the Bluetooth picker at code 384 → the lift number; the MCB (station 01) and BCB/brake
 * board (station 02) word screens; the offline read of an SYI lift (ReadActivity → ReadSyiFragment).
 * The far end is the device stand-in: the shared Modbus engine with a register map per station and
 * the MNK codec (handshake check, the board's error frame).
 */
@RunWith(HostRunner.class)
public class SyiJobsTest {
    private RegisterMap mcb;
    private RegisterMap bcb;
    private MnkCodec codec;
    private Device board;
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install();
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        MyApplication.getInstance().setSerialPort(null);
        MyBTSocket.mmscoket = null;
        MyBTSocket.fsin = null;
        MyBTSocket.fsout = null;
        MyBTSocket.ConnectOk = false;
        mcb = new RegisterMap()
                .word(0x9AD5, 102).word(0x9AD6, 37304).word(0x9AD7, 5)      // V01.02-F373.04-L00.05
                .word(0xFA06, 203).word(0xFA09, 7)                          // DSP V02.03-L00.07
                .word(0x9A80, 0x1234).word(0x9A81, 0x5678).word(0x9A82, 0x9ABC).word(0x9A83, 0xDEF0)
                .word(0xF001, 1750);
        liftNo(mcb, "SYI0001");
        bcb = new RegisterMap().word(0x0010, 0x55);
        codec = new MnkCodec();
        board = Host.bond(new Device("YTBT-0384", "00:15:83:00:03:84", mcb)
                .codec(new ModbusEngine().station(2, bcb))
                .codec(codec));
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
        Host.shutdown();
    }

    /** The lift number as the board keeps it at 9A01 ×4: text + "0", bytes swapped per word. */
    private static void liftNo(RegisterMap regs, String no) {
        byte[] b = (no + "0").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) regs.word(0x9A01 + i, ((b[2 * i + 1] & 0xFF) << 8) | (b[2 * i] & 0xFF));
    }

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
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private <T extends Activity> T start(Class<T> k, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(k, i).setup().visible();
        open.add(c);
        return c.get();
    }

    /** Answers the picker a screen launched for its result: picks the bonded adapter, hands the result back. */
    private void pick(Activity a) throws InterruptedException {
        assertTrue("the picker opens", waitFor(5000, () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult n = shadowOf(a).peekNextStartedActivityForResult();
            // the system's permission request (no component) goes first when a permission is missing
            while (n != null && n.intent.getComponent() == null) {
                shadowOf(a).getNextStartedActivityForResult();
                n = shadowOf(a).peekNextStartedActivityForResult();
            }
            return n != null && n.intent.getComponent().getClassName().endsWith("DeviceListActivity");
        }));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(384, pick.getIntExtra("type", 0));
        DeviceListActivity p = start(DeviceListActivity.class, pick);
        ListView lv = p.findViewById(R.id.lv_paired);
        assertTrue(waitFor(30000, () -> lv.getAdapter().getCount() > 0 && String.valueOf(lv.getAdapter().getItem(0)).contains("\n")));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(waitFor(30_000, p::isFinishing));
        shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** SyiMain as HelpActivity opens it, connected through the picker: the lift number shows. */
    private SyiMainActivity connect() throws InterruptedException {
        SyiMainActivity main = start(SyiMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), SyiMainActivity.class));
        tap(main.findViewById(R.id.bt_blue));
        pick(main);
        TextView info = main.findViewById(R.id.tv_info);
        assertTrue(String.valueOf(info.getText()), waitFor(30_000, () -> "作番：SYI0001".contentEquals(info.getText())));
        return main;
    }

    /** Opens the screen the click on button id of a started for. */
    private <T extends Activity> T next(Activity from, int button, Class<T> k) {
        tap(from.findViewById(button));
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(k.getName(), i.getComponent().getClassName());
        return start(k, i);
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    // ------------------------------------------------------------------ jobs

    /** Connect at code 384 through the picker, the handshake passes and the lift number shows. */
    @Test
    public void connectShowsTheLiftNumber() throws Exception {
        connect();
        assertTrue(!ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.open_permission)));
        assertEquals("384,1,0", board.lineSetting());
        // the handshake (type 1) was accepted and stored by the board
        assertEquals(1, mcb.word(0x9A91));
    }

    /** The MCB screen shows the version; a word is read, written (fn06) and read back. */
    @Test
    public void readAndWriteAnMcbWord() throws Exception {
        SyiMainActivity main = connect();
        RwMcbActivity rw = next(main, R.id.bt_mcb, RwMcbActivity.class);
        assertTrue(waitFor(30000, () -> "V01.02-F373.04-L00.05".equals(text(rw, R.id.tv_show))));
        assertEquals("SYI0001", text(rw, R.id.tv_base_mfg));
        EditText value = rw.findViewById(R.id.et_value);
        ((EditText) rw.findViewById(R.id.et_address)).setText("f001");
        tap(rw.findViewById(R.id.bt_read));
        assertTrue(waitFor(30000, () -> "06D6".equals(value.getText().toString())));
        // the next address with +
        tap(rw.findViewById(R.id.bt_plus));
        assertEquals("F002", text(rw, R.id.et_address));
        assertTrue(waitFor(30000, () -> "0000".equals(value.getText().toString())));
        // write mode: a new value, confirmed, is written and the board's value read back
        ((android.widget.RadioButton) rw.findViewById(R.id.rb_write)).setChecked(true);
        assertEquals(View.VISIBLE, rw.findViewById(R.id.ll_new).getVisibility());
        ((EditText) rw.findViewById(R.id.et_new)).setText("1f4");
        tap(rw.findViewById(R.id.bt_confirm));
        assertTrue(waitFor(30000, () -> "01F4".equals(value.getText().toString())));
        assertEquals(500, mcb.word(0xF002));
        assertEquals(0, bcb.word(0xF002));
    }

    /** BCB screen: the DSP version, a station-02 word read and written; the brake-board screen shows the DSP version. */
    @Test
    public void readAndWriteABcbWord() throws Exception {
        SyiMainActivity main = connect();
        RwBcbActivity rw = next(main, R.id.bt_bcb, RwBcbActivity.class);
        assertTrue(waitFor(30000, () -> "V02.03-L00.07".equals(text(rw, R.id.tv_show))));
        EditText value = rw.findViewById(R.id.et_value);
        ((EditText) rw.findViewById(R.id.et_address)).setText("10");
        tap(rw.findViewById(R.id.bt_read));
        assertTrue(waitFor(30000, () -> "0055".equals(value.getText().toString())));
        ((android.widget.RadioButton) rw.findViewById(R.id.rb_write)).setChecked(true);
        ((EditText) rw.findViewById(R.id.et_new)).setText("AA");
        tap(rw.findViewById(R.id.bt_confirm));
        assertTrue(waitFor(30000, () -> "00AA".equals(value.getText().toString())));
        assertEquals(0xAA, bcb.word(0x0010));
        assertEquals(0, mcb.word(0x0010));

        SyiBrakeActivity brake = next(main, R.id.bt_brake_board, SyiBrakeActivity.class);
        assertTrue(waitFor(30000, () -> "V02.03-L00.07".equals(text(brake, R.id.tv_show))));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** The word screens need a connected port: without one SyiMain only says to connect first. */
    @Test
    public void wordScreensNeedTheLink() throws Exception {
        SyiMainActivity main = start(SyiMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), SyiMainActivity.class));
        String hint = main.getString(R.string.click_con_button);
        for (int id : new int[]{R.id.bt_mcb, R.id.bt_bcb, R.id.bt_brake_board}) {
            ShadowToast.reset();
            tap(main.findViewById(id));
            assertTrue(toast(), waitFor(30000, () -> toast().contains(hint)));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** Input mistakes on the word screens: empty address → retry dialog; minus at 0 → out of range, nothing sent. */
    @Test
    public void wordScreensCheckTheAddress() throws Exception {
        SyiMainActivity main = connect();
        RwBcbActivity rw = next(main, R.id.bt_bcb, RwBcbActivity.class);
        assertTrue(waitFor(30000, () -> "V02.03-L00.07".equals(text(rw, R.id.tv_show))));
        tap(rw.findViewById(R.id.bt_read));
        String empty = rw.getString(R.string.address_input_error);
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(empty)));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) rw.findViewById(R.id.et_address)).setText("0");
        int sent = board.log().size();
        tap(rw.findViewById(R.id.bt_minus));
        String range = rw.getString(R.string.address_out_range);
        assertTrue(toast(), waitFor(30000, () -> toast().contains(range)));
        assertEquals("0", text(rw, R.id.et_address));
        // only the title poll (9AD2 on station 01) may have gone out meanwhile, nothing to station 02
        for (String l : board.log().subList(sent, board.log().size())) assertTrue(l, !l.startsWith("> 02"));
    }

    /** The word screen's poll (9AD2 on station 01) stops while the screen is paused and runs again once it is back. */
    @Test
    public void thePollRunsAgainAfterAPause() throws Exception {
        SyiMainActivity main = connect();
        tap(main.findViewById(R.id.bt_mcb));
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(RwMcbActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<RwMcbActivity> c = Robolectric.buildActivity(RwMcbActivity.class, i).setup().visible();
        open.add(c);
        RwMcbActivity rw = c.get();
        assertTrue(waitFor(30000, () -> "V01.02-F373.04-L00.05".equals(text(rw, R.id.tv_show))));
        c.pause();
        Thread.sleep(2000);                                  // a poll already under way ends meanwhile
        c.resume();
        int sent = board.log().size();
        assertTrue(board.log().subList(sent, board.log().size()).toString(), waitFor(5000,
                () -> board.log().subList(sent, board.log().size()).stream().anyMatch(l -> l.startsWith("> 01039AD20001"))));
    }

    /** The board refuses an address it lacks (error frame st 03 80): the read fails into the retry dialog; Retry reads the field again. */
    @Test
    public void aRefusedAddressOpensTheRetryDialog() throws Exception {
        codec.refuse(0xF00A);
        SyiMainActivity main = connect();
        RwMcbActivity rw = next(main, R.id.bt_mcb, RwMcbActivity.class);
        assertTrue(waitFor(30000, () -> text(rw, R.id.tv_show).startsWith("V01.02")));
        ((EditText) rw.findViewById(R.id.et_address)).setText("F00A");
        tap(rw.findViewById(R.id.bt_read));
        String err = rw.getString(R.string.comm_error);
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(err) && dialogText().contains("010380")));
        assertEquals("", text(rw, R.id.et_value));
        // Retry takes the field again: a corrected address is read
        mcb.word(0xF00B, 9);
        ((EditText) rw.findViewById(R.id.et_address)).setText("F00B");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        assertTrue(waitFor(30000, () -> "0009".equals(text(rw, R.id.et_value))));
    }

    /**
     * Without the Bluetooth permissions Connect only says so and goes on; a board that refuses the
     * handshake (its error frame) gives the communication error, and no number shows.
     */
    @Test
    public void aFailedHandshakeShowsNoNumber() throws Exception {
        codec.refuse(0x9A91);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        SyiMainActivity main = start(SyiMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), SyiMainActivity.class));
        tap(main.findViewById(R.id.bt_blue));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.open_permission)));
        // the user grants them at the system's request; the picker opens all the same
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        pick(main);
        String err = main.getString(R.string.comm_error);
        assertTrue(toast(), waitFor(30000, () -> toast().contains(err)));
        assertEquals("", text(main, R.id.tv_info));
    }

    /** A lift's MFGSPEC row, as the sync downloads it (the per-lift gate of the offline read). */
    private static void liftSpec(String mfg, String spec1, String tag) {
        android.database.sqlite.SQLiteDatabase db = com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.execSQL("insert into MFGSPEC (MFG_NO, SPEC, SPEC1, TAG, IF_ONLINE, DJ_MARK) values (?,?,?,?,?,?)",
                    new Object[]{mfg, spec1 + "-1", spec1, tag, "Y", "N"});
        } finally {
            com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    private static int count(android.database.sqlite.SQLiteDatabase db, String sql, String... args) {
        try (android.database.Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }


    /** ReadActivity (as ConnectMenu opens it): the typed lift number, Connect, the picker at 384. */
    private zaltafen.yt.ytoffline.read.ReadActivity readScreen(String typed) throws InterruptedException {
        zaltafen.yt.ytoffline.read.ReadActivity a = start(zaltafen.yt.ytoffline.read.ReadActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.et_mfg)).setText(typed);
        tap(a.findViewById(R.id.bt_blue));
        pick(a);
        assertTrue(waitFor(30000, () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(a, "isConnect")));
        assertEquals("384,1,0", board.lineSetting());
        return a;
    }

    /** The offline read's check: the board holds another lift's number → mfg_error, and nothing is written to the board. */
    @Test
    public void offlineReadRefusesAnotherLiftsBoard() throws Exception {
        liftSpec("SYI0002", "SYI", "ZB");
        mcb.word(0x9A11, 3);
        zaltafen.yt.ytoffline.read.ReadActivity a = readScreen("SYI0002");
        tap(a.findViewById(R.id.bt_read));
        String err = a.getString(R.string.mfg_error);
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(err)));
        assertEquals(3, mcb.word(0x9A11));
        assertEquals(0, mcb.word(0x9A10));
        assertEquals(0, mcb.word(0x6000));
    }

    /**
     * The offline read of an SYI lift (and its DialogInfo). ReadActivity connects at 384 through the
     * picker; ReadSyiFragment checks the number, reads the survey words, versions, run data, fault
     * records and counters, writes the lift's task words, clears the counters, resets, and on the
     * first read asks whether the lift runs normally; "yes" reads the base parameters into
     * upload_factory and ends with the saved dialog.
     */
    @Test
    public void offlineReadOfAnSyiLift() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        liftSpec("SYI0001", "SYI", "ZB");
        mcb.word(0xF909, 120).word(0xF90B, 12).word(0xF90C, 345).word(0xA102, 1).word(0xA103, 2)
                .word(0xE000, 530).word(0xE001, 2).word(0xE002, 1214).word(0xE003, 930)
                .word(0x9A11 + 10, 3).word(0x9A11 + 20, 4).word(0x1000, 0x77).word(0x2000, 0x31).word(0x2001, 0x32);
        // the lift's survey words and its task write, as the sync leaves them
        android.database.sqlite.SQLiteDatabase dn = zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(app).openLink();
        dn.execSQL("insert into survey_para (pda_ele_type, address, readlength, mfg_no) values (?,?,?,?)",
                new Object[]{"SYI", "1000", "1", "SYI0001"});
        zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(app).closeLink();
        android.database.sqlite.SQLiteDatabase tw = com.garrilin.mnk.mnk.M_DnHelper.getDBHelper(app).openLink();
        tw.execSQL("insert into tbl_taskwrite (Mfg_no, Address, Data) values (?,?,?)", new Object[]{"SYI0001", "F100", "00050006"});
        com.garrilin.mnk.mnk.M_DnHelper.getDBHelper(app).closeLink();
        // the base address list (dn_param, type SYI) from the server replacement
        Host.server().reply("defineMnk", "{\"status\":0,\"message\":\"ok\",\"data\":\"{\\\"ver\\\":\\\"7\\\",\\\"addrs\\\":[\\\"2000\\\",\\\"2001\\\"]}\"}");
        android.database.sqlite.SQLiteDatabase yt = zaltafen.yt.ytdatabase.YTDBHelper.getDBHelper(app).openLink();
        try {
            new com.garrilin.mnk.mnk.ParamSyiApi(app).downloadAddress(yt);
        } finally {
            zaltafen.yt.ytdatabase.YTDBHelper.getDBHelper(app).closeLink();
        }

        zaltafen.yt.ytoffline.read.ReadActivity a = readScreen("syi0001");
        tap(a.findViewById(R.id.bt_read));
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains("电梯是否正常运行？")));
        TextView runt = a.findViewById(R.id.tv_runt);
        TextView runc = a.findViewById(R.id.tv_runc);
        assertTrue(String.valueOf(runt.getText()).endsWith(" : 120"));
        assertTrue(String.valueOf(runc.getText()).endsWith(" : 12345"));
        // task words written (fn06) in order, counters cleared, reset sent
        assertEquals(5, mcb.word(0xF100));
        assertEquals(6, mcb.word(0xF101));
        assertEquals(0, mcb.word(0x9A11 + 20));
        assertEquals(1, mcb.word(0x9A10));
        assertEquals(1, mcb.word(0x6000));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive));
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains(saved)));

        android.database.sqlite.SQLiteDatabase mt = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(mt, "select * from surveypara where mfg_no=? and address=? and data1=?", "SYI0001", "1000", "0077"));
            assertEquals(1, count(mt, "select * from gtime where mfg_no=? and run_times=? and run_distance=?", "SYI0001", "12345", "65538"));
            assertEquals(1, count(mt, "select * from info where mfg_no=? and tcd=? and str1=?", "SYI0001", "30", "5"));
            // one row per counter, each under its own code (the 2nd block of 20 no longer reuses the 1st's codes)
            assertEquals(2, count(mt, "select distinct tcd from tcd where mfg_no=?", "SYI0001"));
            assertEquals(1, count(mt, "select * from tcd where mfg_no=? and tcd=? and err_times=?", "SYI0001", "0A", "0003"));
            assertEquals(1, count(mt, "select * from tcd where mfg_no=? and tcd=? and err_times=?", "SYI0001", "14", "0004"));
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
        }
        android.database.sqlite.SQLiteDatabase up = com.fenvoto.model.db.UpHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(up, "select * from upload_factory where mfg=? and factory=? and data=?",
                    "SYI0001", "INOVANCE", "2000-0031,2001-0032,"));
        } finally {
            com.fenvoto.model.db.UpHelper.getDBHelper(app).closeLink();
        }
    }

    /** The offline read keeps a fault record's slot number as two hex digits (slot 1 as "01"). */
    @Test
    public void offlineReadKeepsTheFaultSlotNumber() throws Exception {
        liftSpec("SYI0001", "SYI", "ZB");
        mcb.word(0xE100, 1207).word(0xE102, 1214).word(0xE103, 930);
        zaltafen.yt.ytoffline.read.ReadActivity a = readScreen("SYI0001");
        tap(a.findViewById(R.id.bt_read));
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains("电梯是否正常运行？")));
        android.database.sqlite.SQLiteDatabase mt = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            assertEquals(1, count(mt, "select * from info where mfg_no=? and tcd=? and str1=? and str21=?", "SYI0001", "7", "12", "01"));
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    /** LocalActivity: before the app status is set up, a screen built on it goes to the guide and closes. */
    @Test
    public void baseScreenSendsToTheGuideBeforeStart() throws Exception {
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(-1);
        SyiMainActivity main = start(SyiMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), SyiMainActivity.class));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(zaltafen.yt.zaltafen.AnimGuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Asserts the view is shown (it and every parent visible), then clicks it. */
    private static void tap(android.view.View v) {
        for (Object p = v; p instanceof android.view.View; p = ((android.view.View) p).getParent()) {
            org.junit.Assert.assertEquals("not shown: " + p, android.view.View.VISIBLE, ((android.view.View) p).getVisibility());
        }
        v.performClick();
    }
}
