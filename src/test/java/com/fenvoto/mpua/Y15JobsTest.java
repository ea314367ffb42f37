package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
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
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.Hex;
import host.HostRunner;
import host.RegisterMap;
import host.Y15Controller;
import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytoffline.DeviceListActivity;

/** Y15 (MPU-A) jobs driven through Y15MainActivity and its sub-screens, against the device stand-in. */
@RunWith(HostRunner.class)
public class Y15JobsTest {
    static final String MFG = "1234567";
    static final String SERVER_TIME = "2024-05-06 07:08:09";
    Application app;
    Device device;
    RegisterMap regs;
    ActivityController<Y15MainActivity> main;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        Host.install().reply("getServertime", "{\"code\":\"0\",\"data\":\"" + SERVER_TIME + "\"}");
        new java.io.File(zaltafen.yt.ythttps.OFLDownLoad.DB_DIR).mkdirs();
        StatusManager.getInstance().setAppStatus(1);
        // a fresh process: no link left from an earlier test (the program keeps it in statics)
        zaltafen.yt.ytlibs.MyApplication.getInstance().setSerialPort(null);
        zaltafen.yt.zaltafen.MyBTSocket.ConnectOk = false;
        zaltafen.yt.zaltafen.MyBTSocket.mmscoket = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsin = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsout = null;
        new SharedUser(app).setGroup("1");
        regs = new RegisterMap();
        regs.bytes(0x407B00L, MFG.getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0x407A63L, new byte[]{(byte) 0x81});
        regs.bytes(0x407920L, new byte[]{(byte) 0xFF, (byte) 0xFF});    // E-stop, SW1
        regs.bytes(0x40713FL, new byte[]{8});                       // 8 floors
        regs.bytes(0x401BB8L, Hex.decode("FFFFFFFFFFFFFFFF"));     // every floor's key bit set
        regs.bytes(0x4076E0L, "MPASF2R20000".getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0x4077A0L, Hex.decode("123456789A"));
        device = Host.bond(new Device("YTBT-Y15", "00:15:83:00:15:01", regs).codec(new Y15Controller()));
        new zaltafen.yt.sp.SharedFlag(app).setLang(1);
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("MFG_NO", MFG);
            cv.put("SPEC", "Y15");
            cv.put("SPEC1", "");
            cv.put("TAG", "ZB");
            db.insert("MFGSPEC", null, cv);
            for (String code : new String[]{"E_1_1_2", "E_2_1_2", "E_3_1_2", "E_4_1_2", "E_6_1_2", "E_7_1_2", "E_2_2"}) {
                cv = new ContentValues();
                cv.put("TAG", "ZB");
                cv.put("MODULE_CODE", "E");
                cv.put("SUBMODULE_CODE", code.substring(0, 3));
                cv.put("FUNCTION_CODE", code);
                db.insert("USERPERMISSION", null, cv);
            }
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
        db = com.fenvoto.model.db.DnHelper.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("code", "10");
            cv.put("description", "安全回路断开");
            cv.put("reset", "自动");
            cv.put("level", "A");
            db.insert("fault_description_y15", null, cv);
        } finally {
            com.fenvoto.model.db.DnHelper.getDBHelper(app).closeLink();
        }
    }

    final List<ActivityController<?>> open = new ArrayList<>();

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

    // ------------------------------------------------------------ helpers

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Y15Main, 蓝牙 button, the picker, the bonded stand-in; waits for the menu. */
    Y15MainActivity connect() throws Exception {
        return connect(false);
    }

    /** The "电梯是否正常运行？" dialog (first read within 24 h), or null. */
    static android.app.Dialog runQuestion() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView m = d.findViewById(R.id.tv_message);
        return m != null && m.getText().toString().contains("正常运行") ? d : null;
    }

    static void click(android.app.Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    Y15MainActivity connect(boolean yes) throws Exception {
        main = Robolectric.buildActivity(Y15MainActivity.class).setup();
        open.add(main);
        Y15MainActivity a = main.get();
        Y15TestSupport.tap(a.findViewById(R.id.bt_bluetooth));
        Intent[] next = new Intent[1];
        waitFor("device list", 30000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<DeviceListActivity> dl = Robolectric.buildActivity(DeviceListActivity.class, next[0]).setup();
        open.add(dl);
        DeviceListActivity d = dl.get();
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 30000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        View row = paired.getAdapter().getView(0, null, paired);
        paired.performItemClick(row, 0, 0);
        waitFor("link", 30000, d::isFinishing);
        shadowOf(a).receiveResult(next[0], shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        AdapterView<?> gv = a.findViewById(R.id.gv_show);
        waitFor("menu or question", 30000, () -> gv.getAdapter() != null || runQuestion() != null);
        if (runQuestion() != null && !yes) click(runQuestion(), R.id.tv_negative);
        if (yes) {
            waitFor("question", 30000, () -> runQuestion() != null);
            click(runQuestion(), R.id.tv_positive);
        }
        waitFor("menu", 30000, () -> gv.getVisibility() == View.VISIBLE && gv.getAdapter() != null && gv.getAdapter().getCount() > 1);
        return a;
    }

    static List<String> gridNames(AdapterView<?> gv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = (ListAdapter) gv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            TextView tv = ad.getView(i, null, gv).findViewById(R.id.tv);
            out.add(tv.getText().toString());
        }
        return out;
    }

    /** Taps a menu tile and builds the screen it starts. */
    <T extends Activity> T openTile(Y15MainActivity a, int nameId) throws Exception {
        AdapterView<?> gv = a.findViewById(R.id.gv_show);
        List<String> names = gridNames(gv);
        int pos = names.indexOf(a.getString(nameId));
        assertTrue(names.toString(), pos >= 0);
        View row = ((ListAdapter) gv.getAdapter()).getView(pos, null, (ViewGroup) gv);
        gv.performItemClick(row, pos, pos);
        idle();
        return follow();
    }

    /** Builds the next screen the program started. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow() throws Exception {
        Intent[] next = new Intent[1];
        waitFor("next screen", 30000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Class<T> cls = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next[0]).setup();
        open.add(c);
        return c.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** A USERPERMISSION row for the lift's tag (ZB) with a screen item (SUBFUNCTION_CODE). */
    void grantItem(String function, String item) {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("TAG", "ZB");
            cv.put("MODULE_CODE", "E");
            cv.put("SUBMODULE_CODE", function.substring(0, 3));
            cv.put("FUNCTION_CODE", function);
            cv.put("SUBFUNCTION_CODE", item);
            db.insert("USERPERMISSION", null, cv);
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void connectAndIdentify() throws Exception {
        Y15MainActivity a = connect();
        List<String> names = gridNames(a.findViewById(R.id.gv_show));
        assertTrue(names.toString(), names.contains(a.getString(R.string.Status_15)));
        assertEquals(MFG, ((TextView) a.findViewById(R.id.tv_base_mfg)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tv_msg)).getText().toString().contains("A1 K1"));
        // the fault-guide database was copied from the assets: no error toast on connect
        waitFor("guide database", 30000, () -> new java.io.File(app.getDataDir(), "databases/MFCGuide").length() > 0);
        idle();
        String toast = String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(toast, !toast.contains("FileNotFoundException"));
    }

    @Test
    public void currentFaultsListedAndCleared() throws Exception {
        regs.bytes(0x403402L, Hex.decode("0001"));                  // fault 10 set in the bitmap
        regs.bytes(0x200C00L + 0x10 * 2, Hex.decode("0003"));       // history: fault 10 counted 3 times
        grantItem("E_2_1", "E_2_1_1");                              // the fault list
        grantItem("E_2_1", "E_2_1_5");                              // the clear button
        Y15MainActivity a = connect();
        Activity f = openTile(a, R.string.fault_clear);
        ListView lv = f.findViewById(R.id.lv_count);
        waitFor("fault list", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("10", ((TextView) row.findViewById(R.id.tv_code)).getText().toString());
        Y15TestSupport.tap(f.findViewById(R.id.bt_deal));
        waitFor("clear result", 30000, () -> dialogText().contains("故障清除成功"));
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407300=8000"));
        assertEquals("0000", Hex.encode(regs.bytes(0x403402L, 2)));
        assertEquals("0000", Hex.encode(regs.bytes(0x200C20L, 2)));
        // the re-read after the clear leaves no faults: the list shows only its header row
        waitFor("cleared list", 30000, () -> lv.getAdapter().getCount() == 1);
    }

    @Test
    public void mpuAddressReadAndWrite() throws Exception {
        regs.bytes(0x407A00L, Hex.decode("1234"));
        grantItem("E_3_1", "E_3_1_1");                              // read
        grantItem("E_3_1", "E_3_1_2");                              // write
        Y15MainActivity a = connect();
        Activity rw = openTile(a, R.string.addr_rw);
        waitFor("read and write", 30000, () -> rw.findViewById(R.id.rb_write).isShown());
        Y15TestSupport.tap(rw.findViewById(R.id.rb_word));
        ((TextView) rw.findViewById(R.id.et_address)).setText("407A00");
        waitFor("read value", 30000, () -> text(rw, R.id.y12datae).equals("1234"));
        // byte, then (after a byte read) long: the shown value follows the width
        int reads = device.log().size();
        Y15TestSupport.tap(rw.findViewById(R.id.rb_byte));
        waitFor("byte read", 30000, () -> device.log().subList(reads, device.log().size()).stream()
                .anyMatch(l -> l.startsWith("> 0145557500407A000001")) && text(rw, R.id.y12datae).equals("12"));
        Y15TestSupport.tap(rw.findViewById(R.id.rb_long));
        idle();
        waitFor("long value", 30000, () -> text(rw, R.id.y12datae).equals("12340000"));
        Y15TestSupport.tap(rw.findViewById(R.id.rb_word));
        waitFor("word value", 30000, () -> text(rw, R.id.y12datae).equals("1234"));
        Y15TestSupport.tap(rw.findViewById(R.id.rb_write));
        idle();
        ((TextView) rw.findViewById(R.id.y12datanewe)).setText("ABCD");
        Y15TestSupport.tap(rw.findViewById(R.id.bt_confirm));
        idle();
        waitFor("confirmation", 30000, () -> dialogText().contains("407A00"));
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.positive);
        waitFor("write", 30000, () -> Hex.encode(regs.bytes(0x407A00L, 2)).equals("ABCD"));
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407560=800100407A00ABCD"));
        // leaving after a write reminds to power-cycle the lift
        idle();
        rw.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(rw.isFinishing());
        assertEquals("参数调整，请电梯关送电。", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void versions() throws Exception {
        Y15MainActivity a = connect();
        Activity s = openTile(a, R.string.system_y15);
        waitFor("versions", 30000, () -> text(s, R.id.y12_H8E).equals("MPASF2R20.00.0"));
        assertEquals("YT123456" + "89A", text(s, R.id.y12_MPUGBE));
    }

    @Test
    public void liveStatus() throws Exception {
        regs.bytes(0x407122L, Hex.decode("0003"));                  // car at floor 3
        regs.bytes(0x407124L, Hex.decode("0008"));                  // 8 floors
        regs.bytes(0x40712FL, new byte[]{0x37});                    // run code 37
        regs.bytes(0x40713AL, Hex.decode("002D"));                  // load 45 %
        Y15MainActivity a = connect();
        Activity s = openTile(a, R.string.Status_15);
        waitFor("floor", 30000, () -> text(s, R.id.y12currentfe).equals("3"));
        assertEquals("8", text(s, R.id.y12endfe));
        assertEquals("45", text(s, R.id.y12loade));
        // the run code's text from the ACD list (asset acd.yt)
        assertEquals("37", text(s, R.id.bt_acd));
        assertEquals("阶高学习完成", text(s, R.id.tv_acd));
    }
}
