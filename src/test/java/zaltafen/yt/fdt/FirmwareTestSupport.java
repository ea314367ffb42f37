package zaltafen.yt.fdt;

import static org.junit.Assert.assertEquals;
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
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.model.https.DownApi;
import com.fenvoto.model.https.HttpApi;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Ft3Codec;
import host.Host;
import host.RegisterMap;
import host.Server;
import zaltafen.yt.R;
import zaltafen.yt.group.activity.Ft3MainActivity;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.zaltafen.MyBTSocket;

/**
 * What the firmware part's tests share: a fresh program per test, the lift's server rows and MOT
 * files, the FT-3X board, and driving the screens (the device picker, dialogs, bounded waits).
 */
abstract class FirmwareTestSupport {
    static final String MFG = "1234567";
    Application app;
    Server server;
    final List<ActivityController<?>> open = new ArrayList<>();

    /** Singletons a fresh process would not have: the HTTP client (bound to an earlier server) and the DB helpers. */
    private static final String[] SINGLETONS = {"zaltafen.yt.ythttps.OkHttpModel", "com.fenvoto.model.db.DnHelper",
            "com.fenvoto.model.db.DnHelper2", "com.fenvoto.model.db.UpHelper", "com.fenvoto.model.db.LocalHelper",
            "com.fenvoto.model.db.LogHelper", "zaltafen.yt.ytdatabase.MTDBHelper", "zaltafen.yt.ytdatabase.YTDBHelper",
            "zaltafen.yt.ytdatabase.MyDBHelper"};

    @Before
    public void setUp() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        server = Host.install();
        StatusManager.getInstance().setAppStatus(1);
        MyApplication.getInstance().setSerialPort(null);
        MyApplication.getInstance().setBaudRate(0);
        MyBTSocket.ConnectOk = false;
        MyBTSocket.mmscoket = null;
        MyBTSocket.fsin = null;
        MyBTSocket.fsout = null;
        new SharedUser(app).setGroup("1");
        // each test starts with no burn recorded (the upload table outlives a test in this JVM)
        UpHelper.getDBHelper(app).openLink().delete("icver_upgrade", null, null);
        UpHelper.getDBHelper(app).closeLink();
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
        // a burn screen's version-check timer may still be on a tick (up to 18 s of sleeps) whose
        // dialog would land in the next test: let it end
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("Timer-"))) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        Host.shutdown();
    }

    /** Ft3Main, 连接 button, the picker: the board is read and the tiles shown. */
    Ft3MainActivity ft3Connect(RegisterMap regs) throws Exception {
        putFt3Permissions();
        Host.bond(new Device("YTBT-FT3X", "00:15:83:00:03:01", regs).codec(new Ft3Codec()));
        Ft3MainActivity m = start(Ft3MainActivity.class, new Intent(app, Ft3MainActivity.class));
        tap(m.findViewById(R.id.bt_pcb));
        pickDevice(m);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        waitFor("tiles", 30000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() == 3);
        return m;
    }

    /** Bytes 0x10.. of the firmware image (no F3 03 pair, no 7F). */
    static byte[] image(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (0x10 + i * 3);
        return b;
    }

    /** Intel HEX text: an extended linear address record, 16-byte data records, EOF. */
    static String intelHex(long base, byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append(record(2, 0, 4, new byte[]{(byte) (base >> 24), (byte) (base >> 16)}));
        for (int off = 0; off < data.length; off += 16) {
            byte[] d = new byte[Math.min(16, data.length - off)];
            System.arraycopy(data, off, d, 0, d.length);
            sb.append(record(d.length, (int) (base & 0xFFFF) + off, 0, d));
        }
        sb.append(":00000001FF\n");
        return sb.toString();
    }

    private static String record(int len, int addr, int type, byte[] d) {
        int sum = len + (addr >> 8) + (addr & 0xFF) + type;
        StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", len, addr & 0xFFFF, type));
        for (byte x : d) {
            sb.append(String.format("%02X", x & 0xFF));
            sum += x & 0xFF;
        }
        return sb.append(String.format("%02X\n", (-sum) & 0xFF)).toString();
    }

    /** The MOT file in the form parseMOT hands to BurnModel.decode (its stand-in decodes nothing). */
    static String mot(String text, String due, String user, boolean tamper) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        String body = tamper ? text.replace(":00000001FF", ":00000001FE") : text;
        return "{\"MOTFILE\":\"" + Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + "\",\"ENCTIME\":\"2024-01-01 00:00:00\",\"ENCMAC\":\"00:00:00:00:00:00\",\"DUEDATE\":\"" + due
                + "\",\"MOTMD5\":\"" + Base64.encodeToString(md5, Base64.NO_WRAP) + "\",\"ENCUSER\":\"" + user + "\"}";
    }

    /** Motorola S-record text: a header, S3 records of 32 bytes, an S7 end. */
    static String srec(long base, byte[] data) {
        StringBuilder sb = new StringBuilder("S00600004844521B\n");
        for (int off = 0; off < data.length; off += 32) {
            int n = Math.min(32, data.length - off);
            long a = base + off;
            int len = n + 5;
            int sum = len + (int) ((a >> 24) & 0xFF) + (int) ((a >> 16) & 0xFF) + (int) ((a >> 8) & 0xFF) + (int) (a & 0xFF);
            sb.append(String.format("S3%02X%08X", len, a));
            for (int i = 0; i < n; i++) {
                sb.append(String.format("%02X", data[off + i] & 0xFF));
                sum += data[off + i] & 0xFF;
            }
            sb.append(String.format("%02X\n", (~sum) & 0xFF));
        }
        return sb.append("S70500000000FA\n").toString();
    }

    /** The server's MPUVERSION and FDTMOT rows for the lift's chip and the MOT file at its BURNLINK. */
    void serve(String chipType, String chip, String version, String motName, String motFile) {
        server.table("MPUVERSION", "[{\"MFG_NO\":\"" + MFG + "\",\"MPU_NAME\":\"" + chip + "\",\"TARGET_VERSION\":\"" + version
                + "\",\"FORCE_FLAG\":\"1\"}]");
        server.table("FDTMOT", "[{\"SPEC\":\"MPU-A\",\"MPUNAME\":\"" + chip + "\",\"BURN\":\"" + motName
                + "\",\"BURNLINK\":\"https://cloud.example/mot/" + motName + "\",\"MEMO\":\"" + chip + " memo\",\"VERSION\":\""
                + version + "\",\"KEYWORD\":\"k1\",\"CHIP_TYPE\":\"" + chipType + "\"}]");
        server.file("/mot/" + motName, motFile.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The sign-in's firmware download (tag 2: MPUVERSION, FDTMOT, then the MOT files). */
    void download() throws Exception {
        DownApi.down(app, HttpApi.getToken(app), 2, info -> { });
    }

    void putFt3Permissions() {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            for (String sub : new String[]{"I_1", "I_2", "I_3"}) {
                ContentValues cv = new ContentValues();
                cv.put("TAG", "MD");
                cv.put("MODULE_CODE", "I");
                cv.put("SUBMODULE_CODE", sub);
                db.insert("USERPERMISSION", null, cv);
            }
            for (String addr : new String[]{"0506", "0A21"}) {
                ContentValues cv = new ContentValues();
                cv.put("ADDR", addr);
                cv.put("TAG", "1");
                db.insert("GROUPTAG", null, cv);
            }
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    /** An FT-3X board of version 02 whose parameter block carries the lift's number at data[1000]. */
    static RegisterMap ft3Board() {
        RegisterMap regs = new RegisterMap();
        regs.bytes(Ft3Codec.VERSION, new byte[]{0x02});
        byte[] block = new byte[1024];
        for (int i = 0; i < 1000; i++) block[i] = (byte) (i % 200);
        System.arraycopy(MFG.getBytes(StandardCharsets.US_ASCII), 0, block, 1000, 7);
        regs.bytes(Ft3Codec.BLOCK, block);
        return regs;
    }

    void assertUpRow(String chip, String version) {
        Cursor c = null;
        try {
            c = UpHelper.getDBHelper(app).openLink().rawQuery("select chip_name, version_code from icver_upgrade where mfg=?",
                    new String[]{MFG});
            assertTrue("no icver_upgrade row", c.moveToFirst());
            assertEquals(chip, c.getString(0));
            assertEquals(version, c.getString(1));
        } finally {
            if (c != null) c.close();
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    int upRows() {
        Cursor c = null;
        try {
            c = UpHelper.getDBHelper(app).openLink().rawQuery("select count(*) from icver_upgrade", new String[0]);
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            if (c != null) c.close();
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    <T extends Activity> T start(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        open.add(c);
        idle();
        return c.get();
    }

    /** IdCheck: types the lift, confirms, returns the intent it starts. */
    Intent idCheck(String mfg) throws Exception {
        IdCheckActivity a = start(IdCheckActivity.class, new Intent(app, IdCheckActivity.class));
        waitFor("spinner", 30000, () -> ((AdapterView<?>) a.findViewById(R.id.sp)).getAdapter() != null);
        assertEquals(2, ((AdapterView<?>) a.findViewById(R.id.sp)).getAdapter().getCount());
        ((EditText) a.findViewById(R.id.et_mfg)).setText(mfg);
        tap(a.findViewById(R.id.bt_confirm));
        idle();
        assertTrue(dialogText(), dialogText().contains(mfg));
        dialogClick(R.id.positive);
        waitFor("MotCheck", 30000, () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The device list the screen opened, the first paired device, and the result handed back. */
    void pickDevice(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor("device list", 30000, () -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        next[0] = shadowOf(from).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        DeviceListActivity d = start(DeviceListActivity.class, next[0]);
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 30000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        View row = paired.getAdapter().getView(0, null, paired);
        paired.performItemClick(row, 0, 0);
        waitFor("link", 30000, d::isFinishing);
        shadowOf(from).receiveResult(next[0], shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
    }

    static View tile(AdapterView<?> gv, String name) {
        ListAdapter ad = (ListAdapter) gv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, gv);
            TextView tv = v.findViewById(R.id.tv);
            if (tv != null && name.equals(tv.getText().toString())) return v;
        }
        throw new AssertionError("no tile " + name);
    }

    /** Asserts the view is shown (it and every parent visible), then clicks it. */
    static void tap(View v) {
        assertTrue("not shown: " + v, shown(v));
        v.performClick();
    }

    static boolean shown(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (((View) p).getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; dialog: " + dialogText()
                        + "; toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        idle();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        return String.join("|", texts(d.getWindow().getDecorView()));
    }

    static void dialogClick(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
        idle();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
