package zaltafen.yt.fdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.model.https.DownApi;
import com.fenvoto.model.https.HttpApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.FdtBootCodec;
import host.Ft3Codec;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Server;
import zaltafen.yt.R;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.activity.Ft3MainActivity;
import zaltafen.yt.group.activity.Ft3RWActivity;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.zaltafen.MyBTSocket;

/**
 * Firmware part (parts/firmware.md): the ID check, the MOT check, a GD32 burn end to end through
 * the boot-loader stand-in, and the FT-3X tool's connect and address read/write, each driven
 * through the program's own screens.
 */
@RunWith(HostRunner.class)
public class FirmwareJobsTest {
    static final String MFG = "1234567";
    static final String VERSION = "GD32V101";
    static final String MOT = "gd32_v101.mot";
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

    // ------------------------------------------------------------ F1 + F6: ID check, MOT check, GD32 burn

    @Test
    public void f1f6_idCheckMotCheckAndGd32BurnEndToEnd() throws Exception {
        byte[] image = image(48);
        serve(mot(intelHex(0x08000000, image), "2099-12-31", "49507", false));
        download();
        Cursor c0 = null;
        try {
            c0 = DnHelper.getDBHelper(app).openLink().rawQuery("select flag from fdt_mot where mot_name=?", new String[]{MOT});
            assertTrue(c0.moveToFirst());
            assertEquals("N", c0.getString(0));      // the file came down
        } finally {
            if (c0 != null) c0.close();
            DnHelper.getDBHelper(app).closeLink();
        }

        // F1: the lift, typed; the MOT list; the chip row
        Intent mot = idCheck(MFG);
        assertEquals(MotCheckActivity.class.getName(), mot.getComponent().getClassName());
        assertEquals(MFG, mot.getStringExtra("mfg"));
        MotCheckActivity mc = start(MotCheckActivity.class, mot);
        ListView lv = mc.findViewById(R.id.lv_mot);
        assertEquals(2, lv.getAdapter().getCount());   // header + the chip
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals(VERSION, ((TextView) row.findViewById(R.id.tv_mot)).getText().toString());
        lv.performItemClick(row, 1, 1);
        idle();
        assertTrue(dialogText(), dialogText().contains("GD32 memo"));
        dialogClick(R.id.tv_positive);
        Intent burn = shadowOf(mc).getNextStartedActivity();
        assertEquals(BurnGD32Activity.class.getName(), burn.getComponent().getClassName());
        assertEquals(MOT, burn.getStringExtra("mot_name"));
        assertEquals(VERSION, burn.getStringExtra("version_code"));

        // F6: Start, the picker, the burn through the vendor loader
        RegisterMap regs = new RegisterMap();
        FdtBootCodec loader = new FdtBootCodec();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:32:01", regs).codec(loader));
        BurnGD32Activity b = start(BurnGD32Activity.class, burn);
        b.findViewById(R.id.bt_start).performClick();
        pickDevice(b);
        waitFor("burn result", 30000, () -> dialogText().contains(app.getString(R.string.successful))
                || dialogText().contains(app.getString(R.string.fdt_failed)));
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.successful)));
        assertEquals("576,1,2", dev.lineSetting());        // code 15 = 57600 8E1
        assertTrue(loader.erased());
        assertArrayEquals(image, regs.bytes(0x08000000L, image.length));
        // option bytes written at the end (setProtection0)
        assertTrue(regs.writes().toString(), regs.writes().stream().anyMatch(w -> w.startsWith("@1FFFC000=")));
    }

    // ------------------------------------------------------------ F1 rules

    @Test
    public void f1_idCheckRefusesAWrongLengthAndALiftWithoutUpgradeData() throws Exception {
        putMpuVersion("7654321");
        IdCheckActivity a = start(IdCheckActivity.class, new Intent(app, IdCheckActivity.class));
        ((EditText) a.findViewById(R.id.et_mfg)).setText("12345");
        a.findViewById(R.id.bt_confirm).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains("作番异常，重输或重选"));
        dialogClick(R.id.positive);
        ((EditText) a.findViewById(R.id.et_mfg)).setText(MFG);     // no mpu_version row for it
        a.findViewById(R.id.bt_confirm).performClick();
        idle();
        dialogClick(R.id.positive);
        waitFor("no-data dialog", 5000, () -> dialogText().contains("当前作番暂无升级资料"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void f1_motCheckReportsAChipWithoutMotData() throws Exception {
        putMpuVersion(MFG);          // the lift's chip, but no fdt_mot row for it
        MotCheckActivity mc = start(MotCheckActivity.class, new Intent(app, MotCheckActivity.class).putExtra("mfg", MFG));
        idle();
        assertTrue(dialogText(), dialogText().contains("暂无GD32--" + VERSION + "相关资料"));
        assertEquals(1, ((ListView) mc.findViewById(R.id.lv_mot)).getAdapter().getCount());   // the header only
    }

    // ------------------------------------------------------------ decode rules

    @Test
    public void decodeRefusesAnExpiredATamperedAndAForeignMot() throws Exception {
        String text = intelHex(0x08000000, image(16));
        assertEquals(text, BurnModel.decode(mot(text, "2099-12-31", "29079", false), app));
        assertRefused(mot(text, "2000-01-01", "49507", false), app.getString(R.string.fdt_warn1));
        assertRefused(mot(text, "2099-12-31", "49507", true), app.getString(R.string.fdt_warn2) + "MD5");
        assertRefused(mot(text, "2099-12-31", "12345", false), app.getString(R.string.fdt_warn2) + "User");
    }

    @Test
    public void f6_aLoaderThatRefusesTheWriteFailsTheBurn() throws Exception {
        byte[] image = image(16);
        serve(mot(intelHex(0x08000000, image), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        // a loader whose erase command is refused: flash stays unwritable
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:32:02", regs).codec(new FdtBootCodec()).codec((req, r) ->
                (req.length == 1 && (req[0] & 0xFF) == 0x44) ? new byte[]{0x1F} : null));
        Intent burn = new Intent(app, BurnGD32Activity.class).putExtra("mfg", MFG).putExtra("mot_name", MOT)
                .putExtra("version_code", VERSION).putExtra("chip_name", "GD32");
        BurnGD32Activity b = start(BurnGD32Activity.class, burn);
        b.findViewById(R.id.bt_start).performClick();
        pickDevice(b);
        waitFor("burn result", 30000, () -> dialogText().contains(app.getString(R.string.fdt_failed)));
        assertArrayEquals(new byte[16], regs.bytes(0x08000000L, 16));
        assertTrue(dev.lineSetting() != null);
    }

    // ------------------------------------------------------------ G1, G2: FT-3X

    @Test
    public void g1g2_ft3xConnectsReadsTheLiftAndReadsAndWritesAnAddress() throws Exception {
        RegisterMap regs = ft3Board();
        regs.bytes(Ft3Codec.SINGLE + 0x0506, new byte[]{0x3C});
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        assertEquals(MFG, ((TextView) m.findViewById(R.id.tv_base_mfg)).getText().toString().trim());
        // the block read was kept for the lift (ft3x_param_old)
        Cursor c = null;
        try {
            c = UpHelper.getDBHelper(app).openLink().rawQuery("select version, data from ft3x_param_old where mfg=?", new String[]{MFG});
            assertTrue(c.moveToFirst());
            assertEquals("02", c.getString(0));
            assertEquals(2048, c.getString(1).length());
        } finally {
            if (c != null) c.close();
            UpHelper.getDBHelper(app).closeLink();
        }
        // G2: the address read/write tile
        View tile = tile(gv, app.getString(R.string.addr_rw));
        gv.performItemClick(tile, 0, 0);
        Intent rwi = shadowOf(m).getNextStartedActivity();
        assertEquals(Ft3RWActivity.class.getName(), rwi.getComponent().getClassName());
        Ft3RWActivity rw = start(Ft3RWActivity.class, rwi);
        waitFor("title", 10000, () -> MFG.equals(((TextView) rw.findViewById(R.id.tv_base_mfg)).getText().toString().trim()));
        EditText value = rw.findViewById(R.id.et_value);
        ((EditText) rw.findViewById(R.id.et_address)).setText("0506");
        rw.findViewById(R.id.bt_read).performClick();
        waitFor("value", 10000, () -> "3C".equals(value.getText().toString()));
        assertEquals(View.VISIBLE, rw.findViewById(R.id.ll_new).getVisibility());   // TAG 1: writable
        ((EditText) rw.findViewById(R.id.et_new)).setText("5a");
        rw.findViewById(R.id.bt_confirm).performClick();
        waitFor("written", 10000, () -> "5A".equals(value.getText().toString()));
        assertEquals(0x5A, regs.bytes(Ft3Codec.SINGLE + 0x0506, 1)[0] & 0xFF);
        // an address not in GROUPTAG is refused before anything is sent
        ((EditText) rw.findViewById(R.id.et_address)).setText("0600");
        rw.findViewById(R.id.bt_read).performClick();
        waitFor("refusal", 5000, () -> "该地址暂不支持读取".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void g_exportWritesTheWholeBlockSoTheReadBackMatches() throws Exception {
        RegisterMap regs = ft3Board();
        ft3Connect(regs);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 1023; i++) data.append(String.format("%02X", i % 200));
        data.append("5A");                                   // the block's last byte
        Ft3Model.exportBase(app, MFG, data.toString());     // throws retry_failed on a mismatch
        assertEquals(0x5A, regs.bytes(Ft3Codec.BLOCK + 1023, 1)[0] & 0xFF);
        assertEquals(MFG, new String(regs.bytes(Ft3Codec.BLOCK + 1000, 7), StandardCharsets.US_ASCII));
    }

    /** Ft3Main, 连接 button, the picker: the board is read and the tiles shown. */
    private Ft3MainActivity ft3Connect(RegisterMap regs) throws Exception {
        putFt3Permissions();
        Host.bond(new Device("YTBT-FT3X", "00:15:83:00:03:01", regs).codec(new Ft3Codec()));
        Ft3MainActivity m = start(Ft3MainActivity.class, new Intent(app, Ft3MainActivity.class));
        m.findViewById(R.id.bt_pcb).performClick();
        pickDevice(m);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        waitFor("tiles", 15000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() == 3);
        return m;
    }

    // ------------------------------------------------------------ helpers: data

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

    private void assertRefused(String file, String why) {
        try {
            BurnModel.decode(file, app);
            fail("accepted: " + why);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    /** The server's MPUVERSION and FDTMOT rows for the lift and the MOT file at its BURNLINK. */
    private void serve(String motFile) {
        server.table("MPUVERSION", "[{\"MFG_NO\":\"" + MFG + "\",\"MPU_NAME\":\"GD32\",\"TARGET_VERSION\":\"" + VERSION
                + "\",\"FORCE_FLAG\":\"1\"}]");
        server.table("FDTMOT", "[{\"SPEC\":\"MPU-A\",\"MPUNAME\":\"GD32\",\"BURN\":\"" + MOT
                + "\",\"BURNLINK\":\"https://cloud.example/mot/" + MOT + "\",\"MEMO\":\"GD32 memo\",\"VERSION\":\""
                + VERSION + "\",\"KEYWORD\":\"k1\",\"CHIP_TYPE\":\"GD32\"}]");
        server.file("/mot/" + MOT, motFile.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The sign-in's firmware download (tag 2: MPUVERSION, FDTMOT, then the MOT files). */
    private void download() throws Exception {
        DownApi.down(app, HttpApi.getToken(app), 2, info -> { });
    }

    private void putMpuVersion(String mfg) {
        SQLiteDatabase db = DnHelper.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", mfg);
            cv.put("mpu_name", "GD32");
            cv.put("target_version", VERSION);
            cv.put("flag", "1");
            db.insert("mpu_version", null, cv);
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
    }

    private void putFt3Permissions() {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            for (String sub : new String[]{"I_1", "I_2", "I_3"}) {
                ContentValues cv = new ContentValues();
                cv.put("TAG", "MD");
                cv.put("MODULE_CODE", "I");
                cv.put("SUBMODULE_CODE", sub);
                db.insert("USERPERMISSION", null, cv);
            }
            ContentValues cv = new ContentValues();
            cv.put("ADDR", "0506");
            cv.put("TAG", "1");
            db.insert("GROUPTAG", null, cv);
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    /** An FT-3X board of version 02 whose parameter block carries the lift's number at data[1000]. */
    private static RegisterMap ft3Board() {
        RegisterMap regs = new RegisterMap();
        regs.bytes(Ft3Codec.VERSION, new byte[]{0x02});
        byte[] block = new byte[1024];
        for (int i = 0; i < 1000; i++) block[i] = (byte) (i % 200);
        System.arraycopy(MFG.getBytes(StandardCharsets.US_ASCII), 0, block, 1000, 7);
        regs.bytes(Ft3Codec.BLOCK, block);
        return regs;
    }

    // ------------------------------------------------------------ helpers: screens

    private <T extends Activity> T start(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        open.add(c);
        idle();
        return c.get();
    }

    /** IdCheck: types the lift, confirms, returns the intent it starts. */
    private Intent idCheck(String mfg) throws Exception {
        IdCheckActivity a = start(IdCheckActivity.class, new Intent(app, IdCheckActivity.class));
        waitFor("spinner", 5000, () -> ((AdapterView<?>) a.findViewById(R.id.sp)).getAdapter() != null);
        assertEquals(2, ((AdapterView<?>) a.findViewById(R.id.sp)).getAdapter().getCount());
        ((EditText) a.findViewById(R.id.et_mfg)).setText(mfg);
        a.findViewById(R.id.bt_confirm).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains(mfg));
        dialogClick(R.id.positive);
        waitFor("MotCheck", 5000, () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The device list the screen opened, the first paired device, and the result handed back. */
    private void pickDevice(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor("device list", 5000, () -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        next[0] = shadowOf(from).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        DeviceListActivity d = start(DeviceListActivity.class, next[0]);
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 3000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        View row = paired.getAdapter().getView(0, null, paired);
        paired.performItemClick(row, 0, 0);
        waitFor("link", 10000, d::isFinishing);
        shadowOf(from).receiveResult(next[0], shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
    }

    private static View tile(AdapterView<?> gv, String name) {
        ListAdapter ad = (ListAdapter) gv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, gv);
            TextView tv = v.findViewById(R.id.tv);
            if (tv != null && name.equals(tv.getText().toString())) return v;
        }
        throw new AssertionError("no tile " + name);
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
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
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
