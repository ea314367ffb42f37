package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvoto.model.db.DnHelper2;
import com.garrilin.mnk.controller.BluetoothActivity;
import com.garrilin.mnk.controller.DebugDetailActivity;
import com.garrilin.mnk.controller.ImportPackageActivity;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.mnk.ExportPackageActivity;
import com.garrilin.mnk.mnk.ParamSyiApi;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.tools.DebugContext;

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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Server;
import zaltafen.yt.R;
import com.fenvoto.model.db.UpHelper;

/**
 * The MNK board tool's jobs, driven through its own screens: MainMnk →
 * Bluetooth picker → LocalDebug (pre-tasks, parameter groups, faults) → DebugDetail; import and
 * export of a parameter package; the elevator number. The far end is the device stand-in (shared
 * Modbus engine + MNK codec), the parameter table and package come from the server replacement.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MnkJobsTest {
    private static final String ADDRESS = "00:15:83:00:00:37";
    /** V 1.02, F 373.04 (factory 373), L 0.00 → the table file "param_V01.02-F373.04-L00.00.json". */
    private static final String SOFT_VERSION = "V01.02-F373.04-L00.00";

    private static final String TABLE = "{\"parameter\":{"
            + "\"variables\":["
            + "{\"id\":\"v1\",\"code\":\"F0-00\",\"name\":\"Control mode\",\"address\":61440,\"editType\":1,"
            + "\"minimumValue\":\"0\",\"maximumValue\":\"2\",\"defaultValue\":\"1\",\"precision\":1,\"isVisible\":true,"
            + "\"privilege\":\"1,2,3,4,5,6,7,8\",\"unit\":\"\"},"
            + "{\"id\":\"v2\",\"code\":\"F0-01\",\"name\":\"Rated speed\",\"address\":61441,\"editType\":1,"
            + "\"minimumValue\":\"0.250\",\"maximumValue\":\"4.000\",\"defaultValue\":\"1.600\",\"precision\":0.001,"
            + "\"isVisible\":true,\"privilege\":\"1,2,3,4,5,6,7,8\",\"unit\":\"m/s\"}],"
            + "\"groups\":[{\"id\":\"g1\",\"name\":\"F0 Basic\",\"pwdAddr\":0,\"isVisible\":true}],"
            + "\"relations\":[{\"groupId\":\"g1\",\"variables\":[\"v1\",\"v2\"]}],"
            + "\"editors\":[],\"varEditorRelations\":[]},"
            + "\"resource\":{\"dict\":[],\"port\":[],\"unit\":[],\"charrepo\":[]},"
            + "\"fault\":{\"address\":[],"
            + "\"infos\":[{\"id\":\"i30\",\"code\":30,\"level\":\"l1\",\"name\":\"Leveling fault\",\"desc\":\"Leveling signal lost\"}],"
            + "\"solutions\":[{\"id\":\"s1\",\"code\":2,\"desc\":\"Check the leveling sensor\"}],"
            + "\"levels\":[{\"id\":\"l1\",\"name\":\"Level 1\"}],"
            + "\"relations\":[{\"id\":\"r1\",\"infoId\":\"i30\",\"solutions\":[\"s1\"]}]}}";

    private Application app;
    private Server server;
    private Device board;
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** A thread's uncaught exception fails the test (the app's crash handler would end the VM). */
    private static volatile Throwable crash;

    @Before
    public void setUp() throws Exception {
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash = e;
        });
        app = RuntimeEnvironment.getApplication();
        // the program's database helpers are process singletons: each test has a fresh data folder
        for (Class<?> c : new Class<?>[]{DnHelper2.class, UpHelper.class, com.garrilin.mnk.mnk.M_DnHelper.class,
                com.garrilin.mnk.mnk.M_UpHelper.class, zaltafen.yt.ytdatabase.YTDBHelper.class, zaltafen.yt.ytdatabase.MTDBHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("helper");
            f.setAccessible(true);
            f.set(null, null);
        }
        // so is the HTTP client, which keeps the proxy of the server it was built under
        java.lang.reflect.Field http = zaltafen.yt.ythttps.OkHttpModel.class.getDeclaredField("okHttpModel");
        http.setAccessible(true);
        http.set(null, null);
        // what utilcodex's own UtilsFileProvider does at start-up on a device (its AAR manifest is not merged here)
        com.blankj.utilcode.util.Utils.init(app);
        server = Host.install();
        // the signed-in user (MOB), as the login leaves it; MainMnk copies it into tbl_mob_ctl
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        db.delete("MOB", null, null);
        ContentValues cv = new ContentValues();
        cv.put("EMPLOYEE_NO", "E1001");
        cv.put("IMEI", "860000000000001");
        cv.put("OLM_GROUP", "MNK");
        cv.put("AUTHLEVEL", "1");
        db.insert("MOB", null, cv);
        DnHelper2.getDBHelper(app).closeLink();
        // the parameter table list and the table for the board's software version
        server.reply("paramList", "{\"code\":0,\"data\":[{\"filename\":\"" + SOFT_VERSION + ".json\",\"md5\":\"m1\","
                + "\"url\":\"https://cloud.example:8443/files/param1.json\"}]}");
        server.file("/files/param1.json", TABLE.getBytes(StandardCharsets.UTF_8));

        RegisterMap regs = new RegisterMap()
                .word(0x9AD5, 102).word(0x9AD6, 37304).word(0x9AD7, 0)
                .word(0x9A80, 0x1234).word(0x9A81, 0x5678).word(0x9A82, 0x9ABC).word(0x9A83, 0xDEF0)
                .word(0xF000, 1).word(0xF001, 1750)
                .word(0x9A11 + 29, 4)                       // E30 seen 4 times
                .word(0xF909, 120).word(0xF90B, 12).word(0xF90C, 345)
                .word(0xA102, 1).word(0xA103, 2)
                .word(0xE000, 530).word(0xE001, 2).word(0xE002, 1214).word(0xE003, 930);
        elevNo(regs, "MNK0001");
        board = Host.bond(new Device("MNK-BOARD", ADDRESS, regs));
        lastBoard = board;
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
        DebugContext.destroy();
        Host.shutdown();
        assertNull("uncaught in a thread: " + crash, crash);
    }

    /** The elevator number as the board keeps it: text + "0", bytes swapped per word. */
    private static void elevNo(RegisterMap regs, String no) {
        byte[] b = (no + "0").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) regs.word(0x9A01 + i, ((b[2 * i + 1] & 0xFF) << 8) | (b[2 * i] & 0xFF));
    }

    // ------------------------------------------------------------------ jobs

    /** Connect through the picker, the pre-tasks run and the parameter groups show. */
    @Test
    public void connectRunsPreTasksAndShowsGroups() throws Exception {
        LocalDebugActivity debug = connectAndDebug();

        assertEquals("384,1,0", board.lineSetting());
        assertEquals(View.GONE, debug.findViewById(R.id.lyTips).getVisibility());
        assertTrue(text(debug, R.id.tv_mfg).endsWith("MNK0001"));
        assertEquals(1, groupList(debug).getAdapter().getItemCount());
        // counters read and stored, then cleared; user authority level 1 → authThree (type 4)
        assertEquals(0, board.regs.word(0x9A11 + 29));
        assertEquals(1, board.regs.word(0x9A10));
        assertEquals(4, board.regs.word(0x9A91));
        SQLiteDatabase up = SQLiteDatabase.openDatabase(app.getDatabasePath("dataUpload.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = up.rawQuery("select * from tbl_faultcnt", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(30, c.getInt(c.getColumnIndex("faultCode")));
            assertEquals(4, c.getInt(c.getColumnIndex("Faultcnt")));
        } finally {
            up.close();
        }
    }

    /** Open a group, live values show; a value is written with fn06; out of range is refused. */
    @Test
    public void browseAndEditAParameter() throws Exception {
        LocalDebugActivity debug = connectAndDebug();
        RecyclerView groups = groupList(debug);
        click(groups, 0);
        DebugDetailActivity detail = next(debug, DebugDetailActivity.class);
        RecyclerView vars = detail.findViewById(R.id.group_detail_list);
        waitFor(() -> (note = rowText(vars, 1) + " | " + rowText(vars, 0)).contains("1.750"));

        click(vars, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText value = dialog.findViewById(R.id.edit_normal_set_value);
        value.setText("5");                                   // above 4.000
        tap(dialog.findViewById(R.id.tail_ensure));
        idle();
        assertEquals(app.getString(R.string.please_enter_in_range), String.valueOf(value.getError()));
        assertEquals(1750, board.regs.word(0xF001));

        value.setText("2.000");
        tap(dialog.findViewById(R.id.tail_ensure));
        waitFor(() -> board.regs.word(0xF001) == 2000);
    }

    /** The current fault shows with its table text; Reset stores the records and resets the board. */
    @Test
    public void currentFaultShowsAndResets() throws Exception {
        board.regs.word(0x8000, 30).word(0x8002, 2);
        LocalDebugActivity debug = connectAndDebug();
        waitFor(() -> debug.findViewById(R.id.red_point).getVisibility() == View.VISIBLE);
        tap(debug.findViewById(R.id.layout_fault));
        idle();
        RecyclerView faults = debug.findViewById(R.id.fault_list);
        waitFor(() -> faults.getAdapter() != null && faults.getAdapter().getItemCount() == 1);
        String row = rowText(faults, 0);
        assertTrue(row, row.contains("E30") && row.contains("Leveling fault") && row.contains("Check the leveling sensor"));

        board.regs.word(0x9A11 + 4, 7);
        board.regs.word(0x9A10, 0);
        tap(debug.findViewById(R.id.fault_reset));
        waitFor(() -> board.regs.word(0x6000) == 1);
        assertEquals(1, board.regs.word(0x9A10));
        assertEquals(0, board.regs.word(0x9A11 + 4));
    }

    /** The package for this lift is fetched from the server and written word by word. */
    @Test
    public void importAPackageFromTheServer() throws Exception {
        server.reply("downloadPackage.do", "{\"F000\":\"0002\",\"F001\":\"07D0\"}");
        MainMnkActivity main = connect();
        runPreTasksOnce(main);
        tap(main.findViewById(R.id.bt_import));
        ImportPackageActivity imp = next(main, ImportPackageActivity.class);
        waitFor(() -> dialogWith(R.id.confirmTv) != null);
        tap(dialogWith(R.id.confirmTv).findViewById(R.id.confirm));
        waitFor(() -> board.regs.word(0xF001) == 2000);
        assertEquals(2, board.regs.word(0xF000));
        String asked = server.received("downloadPackage.do").get(0);
        assertTrue(asked, asked.contains("\"elevNo\":\"MNK0001\"") && asked.contains("\"user\":\"E1001\""));
        waitFor(() -> dialogWith(R.id.alert_text) != null);
        assertEquals(app.getString(R.string.package_import_success), text(dialogWith(R.id.alert_text), R.id.alert_text));
    }

    /** The elevator number (from the import): an empty number asks for one; 7 letters/digits are written at 9A01, others refused. */
    @Test
    public void writeTheElevatorNumber() throws Exception {
        for (int i = 0; i < 4; i++) board.regs.word(0x9A01 + i, 0);
        server.reply("downloadPackage.do", "{\"code\":1,\"msg\":\"no package\"}");
        MainMnkActivity main = connect();
        runPreTasksOnce(main);
        tap(main.findViewById(R.id.bt_import));
        next(main, ImportPackageActivity.class);
        waitFor(() -> dialogWith(R.id.etElevNo) != null);
        Dialog dialog = dialogWith(R.id.etElevNo);
        EditText et = dialog.findViewById(R.id.etElevNo);
        et.setText("AB-1234");
        tap(dialog.findViewById(R.id.confirm));
        assertEquals(app.getString(R.string.support_english_number), String.valueOf(et.getError()));
        et.setText("AB12345");
        tap(dialog.findViewById(R.id.confirm));
        waitFor(() -> board.regs.word(0x9A04) != 0);
        assertEquals(('B' << 8) | 'A', board.regs.word(0x9A01));
        assertEquals(('0' << 8) | '5', board.regs.word(0x9A04));
        // the number now reads back and the package is looked up again: the server has none, which is shown
        waitFor(() -> dialogWith(R.id.alert_text) != null);
    }

    /** The export reads the address list's runs from the board into upload_factory. */
    @Test
    public void exportAPackage() throws Exception {
        server.reply("defineMnk", "{\"status\":0,\"message\":\"ok\",\"data\":\"{\\\"ver\\\":\\\"7\\\",\\\"addrs\\\":[\\\"0000\\\",\\\"0001\\\",\\\"F000\\\",\\\"F001\\\"]}\"}");
        SQLiteDatabase yt = zaltafen.yt.ytdatabase.YTDBHelper.getDBHelper(app).openLink();
        try {
            new ParamSyiApi(app).downloadAddress(yt);
        } finally {
            zaltafen.yt.ytdatabase.YTDBHelper.getDBHelper(app).closeLink();
        }
        board.regs.word(0x0000, 0x11).word(0x0001, 0x22);
        MainMnkActivity main = connect();
        runPreTasksOnce(main);
        tap(main.findViewById(R.id.bt_export));
        next(main, ExportPackageActivity.class);
        waitFor(() -> dialogWith(R.id.confirmTv) != null);
        tap(dialogWith(R.id.confirmTv).findViewById(R.id.confirm));
        waitFor(() -> dialogWith(R.id.alert_text) != null);
        SQLiteDatabase up = UpHelper.getDBHelper(app).openLink();
        try (Cursor c = up.rawQuery("select * from upload_factory", null)) {
            assertTrue(c.moveToLast());
            assertEquals("MNK0001", c.getString(c.getColumnIndex("mfg")));
            // the run at address 0 is kept (ExportController's first run)
            assertEquals("0000-0011,0001-0022,F000-0001,F001-06D6,", c.getString(c.getColumnIndex("data")));
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------------ rules and error paths

    /** A table whose download failed is fetched on the next sync, and its groups then show. */
    @Test
    public void aTableThatFailedToDownloadIsFetchedOnTheNextSync() throws Exception {
        server.reply("paramList", "{\"code\":0,\"data\":[{\"filename\":\"" + SOFT_VERSION + ".json\",\"md5\":\"m2\","
                + "\"url\":\"https://cloud.example:8443/files/param2.json\"}]}");
        // the first sync (MainMnk opening) finds the table missing on the server
        ActivityController<MainMnkActivity> first = Robolectric.buildActivity(MainMnkActivity.class).setup();
        waitForStarted(first.get(), BluetoothActivity.class);
        first.pause().stop().destroy();
        idle();
        // the table is there by the next visit
        server.file("/files/param2.json", TABLE.getBytes(StandardCharsets.UTF_8));
        LocalDebugActivity debug = connectAndDebug();
        assertEquals(1, groupList(debug).getAdapter().getItemCount());
        assertTrue(rowText(groupList(debug), 0).contains("F0 Basic"));
    }

    /** A board with another factory code stops the pre-tasks with UnsupportedBoard (5011). */
    @Test
    public void anotherBoardIsRefused() throws Exception {
        board.regs.word(0x9AD6, 40001);
        MainMnkActivity main = connect();
        LocalDebugActivity debug = next(main, LocalDebugActivity.class);
        waitFor(() -> dialogWith(R.id.alert_text) != null);
        assertTrue(text(dialogWith(R.id.alert_text), R.id.alert_text).startsWith(com.garrilin.mnk.constants.DebugErrors.UnsupportedBoard.getMessage()));
        assertEquals(View.VISIBLE, debug.findViewById(R.id.lyTips).getVisibility());
        assertEquals(0, board.regs.word(0x9A91));       // no handshake was sent
    }

    /** Leaving the picker without pairing connects nothing. */
    @Test
    public void leavingThePickerConnectsNothing() throws Exception {
        ActivityController<MainMnkActivity> mc = track(Robolectric.buildActivity(MainMnkActivity.class).setup());
        MainMnkActivity main = mc.get();
        Intent pick = waitForStarted(main, BluetoothActivity.class);
        ActivityController<BluetoothActivity> bc = track(Robolectric.buildActivity(BluetoothActivity.class, pick).setup());
        tap(bc.get().findViewById(R.id.btnBound));       // nothing selected
        assertFalse(bc.get().isFinishing());
        bc.get().onBackPressed();
        shadowOf(main).receiveResult(pick, shadowOf(bc.get()).getResultCode(), shadowOf(bc.get()).getResultIntent());
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bc.get()).getResultCode());
        assertEquals(app.getString(R.string.disconnect), text(main, R.id.tv_state));
        assertNull(board.lineSetting());
    }

    /** Replies are taken only whole and with a good CRC; the board's 0x80 frame is an error with its code. */
    @Test
    public void replyParserChecksCrcAndErrors() {
        byte[] good = {0x01, 0x03, 0x00, 0x02, 0x12, 0x34, 0, 0};
        seal(good);
        byte[] bad = good.clone();
        bad[7] ^= 0x01;
        assertNull(new AduParser().parse(bad));
        AduParser split = new AduParser();
        assertNull(split.parse(new byte[]{good[0], good[1], good[2], good[3], good[4]}));
        Adu whole = split.parse(new byte[]{good[5], good[6], good[7]});
        assertNotNull(whole);
        assertEquals(0x1234, AduParser.singleReadValue(whole));
        assertTrue(AduParser.match(Adu.read(0xF000, 1), whole));
        assertFalse(AduParser.match(Adu.read(0xF000, 2), whole));   // count must be 2 × regs

        byte[] err = {0x01, 0x06, (byte) 0x80, 0, 0, 0x02, 0, 0};
        seal(err);
        Adu e = new AduParser().parse(err);
        assertTrue(AduParser.isError(e));
        assertEquals(2, AduParser.errorCode(e));
    }

    // ------------------------------------------------------------------ driving helpers

    /** MainMnk → picker → pick the board → connected (AT+CONNECT=384,1,0 answered OK). */
    private MainMnkActivity connect() throws Exception {
        ActivityController<MainMnkActivity> mc = track(Robolectric.buildActivity(MainMnkActivity.class).setup());
        MainMnkActivity main = mc.get();
        Intent pick = waitForStarted(main, BluetoothActivity.class);
        ActivityController<BluetoothActivity> bc = track(Robolectric.buildActivity(BluetoothActivity.class, pick).setup());
        BluetoothActivity picker = bc.get();
        ListView list = picker.findViewById(R.id.listDevice);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        tap(picker.findViewById(R.id.btnBound));
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> app.getString(R.string.connected_bluetooth).equals(text(main, R.id.tv_state)));
        return main;
    }

    private LocalDebugActivity connectAndDebug() throws Exception {
        MainMnkActivity main = connect();
        LocalDebugActivity debug = next(main, LocalDebugActivity.class);
        waitFor(() -> debug.findViewById(R.id.debug_lay).getVisibility() == View.VISIBLE);
        return debug;
    }

    /** Runs the pre-tasks (the screen MainMnk opens on connect), then goes back to MainMnk. */
    private void runPreTasksOnce(MainMnkActivity main) throws Exception {
        LocalDebugActivity debug = next(main, LocalDebugActivity.class);
        // done: the groups show, or (no elevator number) the error dialog
        waitFor(() -> debug.findViewById(R.id.debug_lay).getVisibility() == View.VISIBLE || dialogWith(R.id.alert_text) != null);
        Dialog error = dialogWith(R.id.alert_text);
        if (error != null) error.dismiss();
        debug.onBackPressed();
        idle();
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Intent intent = waitForStarted(from, cls);
        return track(Robolectric.buildActivity(cls, intent).setup()).get();
    }

    private Intent waitForStarted(Activity from, Class<?> cls) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            idle();
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
            if (i != null) seen.add(String.valueOf(i.getComponent()));
            if (i == null) Thread.sleep(10);
        }
        throw new AssertionError(cls.getSimpleName() + " was not started; started " + seen + ", toast "
                + ShadowToast.getTextOfLatestToast() + ", finishing " + from.isFinishing());
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        open.add(c);
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Device lastBoard;
    private static String note = "";

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(10);
        }
        idle();
        List<String> log = lastBoard == null ? new ArrayList<>() : lastBoard.log();
        assertTrue("condition not met in time; " + note + " toast: " + ShadowToast.getTextOfLatestToast() + "; board: "
                + log.subList(Math.max(0, log.size() - 6), log.size()), ok.getAsBoolean());
    }

    private static Dialog dialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    private static RecyclerView groupList(Activity a) {
        return a.findViewById(R.id.param_group_list);
    }

    private static void click(RecyclerView list, int pos) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > pos);
        layout(list);
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(pos);
        assertNotNull(vh);
        vh.itemView.performClick();
        idle();
    }

    private static String rowText(RecyclerView list, int pos) {
        layout(list);
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(pos);
        return vh == null ? "" : allText(vh.itemView);
    }

    private static void layout(View v) {
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(allText(g.getChildAt(i))).append(' ');
        }
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void seal(byte[] f) {
        int crc = com.garrilin.mnk.tools.CRC16.GetCrc16(f, f.length - 2);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
    }

    /** Asserts the view is shown (it and every parent visible), then clicks it. */
    private static void tap(android.view.View v) {
        for (Object p = v; p instanceof android.view.View; p = ((android.view.View) p).getParent()) {
            org.junit.Assert.assertEquals("not shown: " + p, android.view.View.VISIBLE, ((android.view.View) p).getVisibility());
        }
        v.performClick();
    }
}
