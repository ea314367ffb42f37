package com.garrilin.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.FaultRecordFragment;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.view.CustomTextView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.view.activity.TTOperateActivity;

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
import java.util.function.BooleanSupplier;

import host.BleGattPeer;
import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.StepCodec;
import zaltafen.yt.R;

/** The STEP tool's jobs, driven through its screens against a STEP board stand-in over BLE. */
@RunWith(HostRunner.class)
public class StepJobsTest {
    static final String SERVICE = "f033fff0-0111-0808-0427-00001016ffff";
    static final String WRITE = "f033fff1-0111-0808-0427-00001016ffff";
    static final String NOTIFY = "f033fff2-0111-0808-0427-00001016ffff";

    Application app;
    RegisterMap regs;
    Device board;
    ActivityController<TTOperateActivity> operate;
    static long lastSearch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        freshPhone(app);
        regs = new RegisterMap();
        regs.bytes(StepCodec.LIFT_NO, "A1234567".getBytes(StandardCharsets.US_ASCII));
        board = Host.bond(new Device("YT-STEP01", "00:15:83:00:00:31", regs).codec(new StepCodec()));
        BleGattPeer.attach(board, SERVICE, WRITE, NOTIFY);
    }

    @After
    public void tearDown() {
        run(500);
        if (operate != null) {
            try {
                operate.pause().stop().destroy();
                // the disconnect finishes on the main looper; a link left open would start the next test's heartbeat
                run(200);
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        Host.shutdown();
    }

    // ---------------------------------------------------------------- jobs

    /** Pick the board in the scan list; it connects over BLE and the connect-time sync reads and clears its faults. */
    @Test
    public void connectSyncsAndClearsTheBoardFaults() {
        regs.bytes(StepCodec.FAULT + 32L * 0x13, "1203250101123000050C80001".getBytes(StandardCharsets.US_ASCII));
        TTOperateActivity a = connected();
        QMUITopBarLayout bar = a.findViewById(R.id.top_bar);
        assertTrue(texts(bar).contains(app.getString(R.string.connected, "YT-STEP01")));
        assertTrue(sent("C13412"));
        assertTrue(sent("AU"));
        // the fault was stored, then the board's log was cleared with FR2
        try (Cursor c = upload().rawQuery("select faultCode, Nowflr, Speed, faultDate, Mfg_no from tbl_faultinfo", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("18", c.getString(0));
            assertEquals("3", c.getString(1));
            assertEquals("0.200 m/s", c.getString(2));
            assertEquals("2025-01-01 12:30:00", c.getString(3));
            assertEquals("A123456", c.getString(4));
        }
        assertTrue(sent("FR2"));
        assertEquals("  ", new String(regs.bytes(StepCodec.FAULT + 32L * 0x13, 2), StandardCharsets.US_ASCII).replace('\0', ' '));
    }

    /** The remote operator panel; a key goes to the board and the board's redrawn LCD shows. */
    @Test
    public void operatorPanelKeyRedrawsTheLcd() {
        regs.bytes(StepCodec.LCD, StepCodec.page("STEP MAIN MENU", "1 Monitor", "2 Parameter", "3 Fault"));
        regs.bytes(StepCodec.LCD + 64, StepCodec.page("Monitor", "Speed 1.00m/s", "Floor 3", ""));
        TTOperateActivity a = connected();
        CustomTextView lcd = a.findViewById(R.id.tv_lcd);
        until(() -> lcd.getTexts().contains("STEP MAIN MENU"), 30000);
        tap(a.findViewById(R.id.btn_down));
        until(() -> lcd.getTexts().contains("Speed 1.00m/s"), 30000);
        assertTrue(regs.writes().contains(String.format("%04X=0002", StepCodec.KEY)));
    }

    /** Search F12, the board's value shows; a new value is written with F5 and read back. */
    @Test
    public void readAndWriteOneParameter() {
        regs.word(12, 25);
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        search(a, "F12");
        View v = StepMoreJobsTest.fragView(a, com.garrilin.step.ttoperator.ParameterFragment.class);
        EditText value = v.findViewById(R.id.parameter_value);
        until(() -> "25".equals(value.getText().toString()), 30000);
        value.setText("30");
        tap(v.findViewById(R.id.btn_write));
        until(() -> regs.word(12) == 30, 30000);
        assertTrue(regs.writes().contains("000C=001E"));
    }

    /** The lift number is read with AU and written with F1. */
    @Test
    public void liftNumber() {
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "No");
        View v = StepMoreJobsTest.fragView(a, com.garrilin.step.ttoperator.LiftNoFragment.class);
        EditText no = v.findViewById(R.id.lift_no);
        until(() -> no.getText().toString().startsWith("A123456"), 30000);
        no.setText("B7654321");
        tap(v.findViewById(R.id.btn_write));
        until(() -> "B7654321".equals(new String(regs.bytes(StepCodec.LIFT_NO, 8), StandardCharsets.US_ASCII)), 30000);
    }

    /** The fault tab lists the faults the sync stored. */
    @Test
    public void faultHistory() {
        regs.bytes(StepCodec.FAULT + 32L * 0x13, "2305250102080000000000002".getBytes(StandardCharsets.US_ASCII));
        TTOperateActivity a = connected();
        ((RadioButton) a.findViewById(R.id.rb_fault)).setChecked(true);
        run(300);
        RecyclerView list = faultList(a);
        until(() -> list.getAdapter().getItemCount() == 1, 30000);
        run(200);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertNotNull(row);
        assertEquals(app.getString(R.string.fault_code) + ":35", ((TextView) row.findViewById(R.id.tv_code)).getText().toString());
    }

    // ---------------------------------------------------------------- rules

    /** An F number past the table and an empty value are refused before anything is sent. */
    @Test
    public void parameterInputChecks() {
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        search(a, "F350");
        run(300);
        QMUIEmptyView empty = a.findViewById(R.id.empty_view);
        assertTrue(texts(empty).contains("无此F参数"));
        search(a, "F3");
        View v = StepMoreJobsTest.fragView(a, com.garrilin.step.ttoperator.ParameterFragment.class);
        EditText value = v.findViewById(R.id.parameter_value);
        until(() -> "0".equals(value.getText().toString()), 30000);
        value.setText("");
        tap(v.findViewById(R.id.btn_write));
        assertEquals("输入不合法", toast());
        value.setText("70000");
        tap(v.findViewById(R.id.btn_write));
        assertEquals("输入不合法", toast());
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("0003=")));
    }

    /** A lift number shorter than 8 characters is refused. */
    @Test
    public void liftNumberMustHaveEightCharacters() {
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "No");
        View v = StepMoreJobsTest.fragView(a, com.garrilin.step.ttoperator.LiftNoFragment.class);
        EditText no = v.findViewById(R.id.lift_no);
        until(() -> no.getText().length() > 0, 30000);
        no.setText("B765");
        tap(v.findViewById(R.id.btn_write));
        assertEquals("电梯编号必须为8位", toast());
        run(300);
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith(String.format("@%08X", StepCodec.LIFT_NO))));
    }

    /** A reply whose XOR check fails is no reply: the lift number stays unread. */
    @Test
    public void replyWithBadChecksumIsRejected() {
        TTOperateActivity a = connected();
        StepCodec step = new StepCodec();
        board.codec((req, r) -> {
            byte[] reply = step.answer(req, r);
            if (reply != null && reply.length > 5 && reply[3] == 'A' && reply[4] == 'U') reply[reply.length - 2] ^= 1;
            return reply;
        });
        search(a, "No");
        run(2500);
        assertTrue(sent("AU"));
        assertEquals("", ((EditText) a.findViewById(R.id.lift_no)).getText().toString());
    }

    // ---------------------------------------------------------------- driving

    /**
     * A phone on which the program has started (AnimGuideActivity's DbModel.initDB makes the STEP
     * folder and the databases) and no STEP download file is left from an earlier run.
     */
    static void freshPhone(Application app) {
        for (String n : new String[]{"dataDownload.db", "dataDownload.db-journal"}) {
            new java.io.File("/storage/emulated/0/Android/data/zaltafen.yt/cache/step/", n).delete();
        }
        com.fenvoto.model.db.DbModel.initDB(app);
    }

    TTOperateActivity connected() {
        TTOperateActivity a = openOperator();
        connect(a);
        return a;
    }

    boolean sent(String cmd) {
        String hex = host.Hex.encode(("FF" + cmd).getBytes(StandardCharsets.ISO_8859_1)) + "F6";
        return board.log().stream().anyMatch(l -> l.startsWith("> 02" + hex));
    }

    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) return null;
        return ((TextView) t.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    SQLiteDatabase upload() {
        return SQLiteDatabase.openDatabase(app.getDatabasePath("dataUpload.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    void pickLevel(TTOperateActivity a, String level) {
        tap(a.findViewById(R.id.btn_permission));
        run(100);
        View item = dialogWith(level);
        assertNotNull(item);
        // the item row takes the click, not its label
        while (!(item instanceof com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView) && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        tap(item);
        run(100);
        assertEquals(Integer.parseInt(level), com.garrilin.step.tool.SPTool.get(a, "Authlevel", 0));
    }

    void search(TTOperateActivity a, String text) {
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        EditText edit = a.findViewById(R.id.edit_search);
        edit.setText(text);
        // the search box takes one search a second
        while (System.currentTimeMillis() - lastSearch < 1100) sleep(20);
        lastSearch = System.currentTimeMillis();
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run(400);
    }

    RecyclerView faultList(TTOperateActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof FaultRecordFragment) return f.getView().findViewById(R.id.recycler);
        }
        throw new AssertionError("no fault tab");
    }

    static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(v, out);
        return out;
    }

    static void collect(View v, java.util.List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    TTOperateActivity openOperator() {
        ActivityController<MainStepActivity> main = Robolectric.buildActivity(MainStepActivity.class).setup();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000);
        assertEquals(TTOperateActivity.class.getName(), next[0].getComponent().getClassName());
        operate = Robolectric.buildActivity(TTOperateActivity.class, next[0]).setup().visible();
        dismissDialogs();
        return operate.get();
    }

    void connect(TTOperateActivity a) {
        tap(a.findViewById(R.id.search));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<ScanDeviceActivity> scan = Robolectric.buildActivity(ScanDeviceActivity.class, i).setup().visible();
        tap(scan.get().findViewById(R.id.tv_stop));
        ListView list = scan.get().findViewById(R.id.device_list);
        until(() -> list.getAdapter().getCount() > 0, 30000);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("YT-STEP01", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertTrue(scan.get().isFinishing());
        scan.pause().stop().destroy();
        // connected: the sync dialog asks what to do with the server's parameter lists
        until(() -> dialogWith(app.getString(R.string.queding)) != null, 30000);
        tap(dialogWith(app.getString(R.string.queding)));
        until(() -> board.log().stream().anyMatch(l -> l.startsWith("> 02464646523")), 40000);
        run(500);
    }

    /** A user's tap: only on a view that is shown. */
    static void tap(View v) {
        assertNotNull(v);
        assertTrue(v + " is shown", v.isShown());
        v.performClick();
    }

    static View dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View v = find(d.getWindow().getDecorView(), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        run(50);
    }

    static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
