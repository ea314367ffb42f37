package zaltafen.yt.ytyesann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.Device;
import host.EsCodec;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytyesann.activity.EpMainActivity;
import zaltafen.yt.ytyesann.activity.EsMainActivity;
import zaltafen.yt.ytyesann.adapter.StateEntity;
import zaltafen.yt.ytyesann.um.UMDeviceActivity;
import zaltafen.yt.ytyesann.um.UMMainActivity;
import zaltafen.yt.ytyesann.um.UMYTESRW;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The escalator tool's jobs (parts/es.md J1..J16), driven through its screens against the device stand-in. */
@RunWith(HostRunner.class)
@org.robolectric.annotation.Config(shadows = LenientToastShadow.class)
public class EsJobsTest {
    private static final String MFG = "E123456";
    private RegisterMap regs;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Device device;

    @Before
    public void setUp() throws Exception {
        Host.install();
        regs = new RegisterMap();
        for (int i = 0; i < 7; i++) regs.word(0x36 + i, MFG.charAt(i));
        device = Host.bond(new Device("YTBT-ES", "00:15:83:00:00:21", regs)).codec(new EsCodec());
        MyApplication.getInstance().setSerialPort(null);
        StatusManager.getInstance().setAppStatus(1);   // as the splash screen leaves it
    }

    @After
    public void tearDown() {
        closeScreens();
        Host.shutdown();
    }

    /** The user's rows: this number's MFGSPEC row and the F permissions of its tag. */
    private static void grant(String mfg, String spec1, String... functions) {
        SQLiteDatabase db = DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.delete("MFGSPEC", null, null);          // the helper outlives a test: start from the user's rows only
            db.delete("USERPERMISSION", null, null);
            ContentValues v = new ContentValues();
            v.put("MFG_NO", mfg);
            v.put("SPEC", "ES");
            v.put("SPEC1", spec1);
            v.put("TAG", "ZB");
            db.insert("MFGSPEC", null, v);
            for (String f : functions) {
                ContentValues p = new ContentValues();
                p.put("TAG", "ZB");
                p.put("MODULE_CODE", "F");
                p.put("SUBMODULE_CODE", f.substring(0, 3));
                p.put("FUNCTION_CODE", f);
                db.insert("USERPERMISSION", null, p);
            }
        } finally {
            DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, long ms, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                StringBuilder sb = new StringBuilder();
                sb.append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out waiting for " + what + "; toasts " + sb + "; dialog " + d);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Picks the device stand-in in the Bluetooth picker the activity opened with startActivityForResult. */
    static void pickDevice(Activity caller, String name) {
        Intent[] next = new Intent[1];
        waitFor("the device list", 5000, () -> (next[0] = shadowOf(caller).peekNextStartedActivityForResult() == null ? null
                : shadowOf(caller).getNextStartedActivityForResult().intent) != null);
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, next[0]).setup();
        DeviceListActivity list = c.get();
        ListView paired = list.findViewById(R.id.lv_paired);
        waitFor("the paired row", 5000, () -> paired.getAdapter().getCount() > 0 && String.valueOf(paired.getAdapter().getItem(0)).startsWith(name));
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor("the connection", 10000, list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(caller).receiveResult(next[0], Activity.RESULT_OK, null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts EsMainActivity and connects through the picker; returns once the PCB list shows. */
    private EsMainActivity connectEs() {
        ActivityController<EsMainActivity> c = Robolectric.buildActivity(EsMainActivity.class).setup();
        opened.add(c);
        EsMainActivity es = c.get();
        es.findViewById(R.id.bt_connect).performClick();
        pickDevice(es, "YTBT-ES");
        ListView main = es.findViewById(R.id.lv_main);
        waitFor("the PCB list", 8000, () -> main.getAdapter() != null && main.getAdapter().getCount() > 0);
        // prepare ends by showing ll_show, after it has saved the version, run data and records
        waitFor("the end of prepare", 8000, () -> es.findViewById(R.id.ll_show).getVisibility() == View.VISIBLE);
        return es;
    }

    @Test
    public void j1_connectAndIdentify() {
        grant(MFG, "ES", "F_1_1", "F_2_1");
        EsMainActivity es = connectEs();
        waitFor("the title", 3000, () -> MFG.equals(text(es, R.id.tv_base_mfg)));
        ListView main = es.findViewById(R.id.lv_main);
        assertEquals(2, main.getAdapter().getCount());
        assertTrue(main.getAdapter().getItem(0).toString().contains("SESMPUG"));
        assertTrue(main.getAdapter().getItem(1).toString().contains("ESSRFG"));
        assertTrue(device.log().stream().anyMatch(l -> l.startsWith("> FF0300360097")));
    }

    /** Every text on the latest dialog's window. */
    static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Row texts of a list whose adapter holds maps (SimpleAdapter-style), all values joined. */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        Adapter a = lv.getAdapter();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    private static void lay(ListView lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 600, 1200);
    }

    /** Taps board row boardRow, then the function named label; returns the screen it opened, started. */
    private <T extends Activity> T open(Activity main, int boardRow, String label, Class<T> cls) {
        ListView boards = main.findViewById(R.id.lv_main);
        lay(boards);
        boards.performItemClick(boards.getChildAt(boardRow), boardRow, 0);
        idle();
        ListView items = main.findViewById(R.id.lv_item);
        lay(items);
        int pos = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (String.valueOf(items.getAdapter().getItem(i)).contains(label)) pos = i;
        assertTrue(label + " in " + rows(items), pos >= 0);
        items.performItemClick(items.getChildAt(pos), pos, 0);
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        opened.add(c);
        return c.get();
    }


    private void closeScreens() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    @Test
    public void j2_mainBoardBaseInfo() {
        grant(MFG, "ES", "F_1_1");
        regs.word(0x2100, 1).word(0x2102, 2);
        byte[] ver = "SESMPUG1".getBytes();
        for (int i = 0; i < 4; i++) regs.word(0x2508 + i, ((ver[2 * i] & 0xFF) << 8) | (ver[2 * i + 1] & 0xFF));
        EsMainActivity es = connectEs();
        EsBaseActivity base = open(es, 0, "基本信息", EsBaseActivity.class);
        android.widget.GridView gv = base.findViewById(R.id.gv_base);
        waitFor("base info", 6000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() >= 4);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            StateEntity e = (StateEntity) gv.getAdapter().getItem(i);
            shown.add(e.getName() + e.getInfo());
        }
        assertTrue(shown.toString(), shown.contains("作番：" + MFG));
        assertTrue(shown.toString(), shown.contains("SESMPUG版本：SESMPUG1"));
    }

    @Test
    public void j4_currentFaultsReadAndClear() {
        grant(MFG, "ES", "F_1_3");
        regs.word(0x0220, 2).word(0x2104, 0x0012).word(0x0201, 0x0004);   // bit 2 of word 1 = TCD 0x12
        EsMainActivity es = connectEs();
        FormErrInfo f = open(es, 0, "故障信息", FormErrInfo.class);
        waitFor("the fault count", 6000, () -> text(f, R.id.errcount).contains("2"));
        assertTrue(text(f, R.id.errnow).contains("12"));
        assertTrue(rows(f.findViewById(R.id.listerrinfo)).toString().contains("tcd=12"));
        f.findViewById(R.id.errclear).performClick();
        idle();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the clear", 5000, () -> regs.writes().contains("2000=0001"));
        assertEquals(0, regs.word(0x0220));
    }

    @Test
    public void j6_faultHistoryRead() {
        grant(MFG, "ES", "F_1_5");
        regs.word(0x0221, 1);
        regs.word(0x0300, 0x0015).word(0x0301, 0x0001);
        EsMainActivity es = connectEs();
        FormErrRec f = open(es, 0, "故障履历", FormErrRec.class);
        waitFor("the record count", 8000, () -> text(f, R.id.errreccnt).contains("1"));
        assertTrue(device.log().stream().anyMatch(l -> l.startsWith("> FF0303000098")));
    }

    @Test
    public void j7_parameterReadAndWrite() {
        grant(MFG, "ES", "F_1_6");
        regs.word(0x0110, 30);
        EsCodec.limits(regs, 0x0110, 99, 1, 0, 20);
        EsMainActivity es = connectEs();
        FormESPara f = open(es, 0, "参数读写", FormESPara.class);
        ((EditText) f.findViewById(R.id.esparaadde)).setText("0110");
        waitFor("the current value", 5000, () -> "30".equals(text(f, R.id.esparaolde)));
        assertEquals("最大值：99", text(f, R.id.esparamax));
        assertEquals("默认值：20", text(f, R.id.esparadef));
        ((EditText) f.findViewById(R.id.esparanewe)).setText("45");
        f.findViewById(R.id.esparabt).performClick();
        waitFor("the write", 5000, () -> "参数修改完成！".equals(text(f, R.id.esparaerr)));
        assertEquals(45, regs.word(0x0110));
        assertTrue(regs.writes().contains("0110=002D"));
    }

    @Test
    public void j7_nonNumericValueIsRefused() {
        grant(MFG, "ES", "F_1_6");
        EsMainActivity es = connectEs();
        FormESPara f = open(es, 0, "参数读写", FormESPara.class);
        ((EditText) f.findViewById(R.id.esparaadde)).setText("0110");
        ((EditText) f.findViewById(R.id.esparanewe)).setText("abc");
        f.findViewById(R.id.esparabt).performClick();
        waitFor("the error", 5000, () -> text(f, R.id.esparaerr).contains("NumberFormat") || text(f, R.id.esparaerr).contains("abc"));
        assertFalse(regs.writes().stream().anyMatch(w -> w.startsWith("0110=")));
    }

    @Test
    public void j11_safetyBoardFaultsAndHistoryClear() {
        grant(MFG, "ES", "F_1_1", "F_2_3", "F_2_4");
        regs.word(0x000A, 5).word(0x0E14, 0x0010).word(0x0E15, 0x0007).word(0x0200, 0x0080);
        regs.word(0x0100, 0x0107);
        EsMainActivity es = connectEs();
        FormErrInfoSrf f = open(es, 1, "故障信息", FormErrInfoSrf.class);
        waitFor("the current fault", 6000, () -> text(f, R.id.srferrnow).contains("07"));
        assertTrue(rows(f.findViewById(R.id.srflisterrinfo)).size() >= 2);
        FormErrRecSrf r = open(es, 1, "故障履历", FormErrRecSrf.class);
        waitFor("the history", 8000, () -> rows(r.findViewById(R.id.listerrrecsrf)).size() >= 2);
        r.findViewById(R.id.recclearsrf).performClick();
        idle();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the clear", 5000, () -> regs.writes().contains("2000=0002"));
        assertEquals(0, regs.word(0x0100));
    }

    @Test
    public void functionBeforeConnectIsRefused() {
        grant(MFG, "ES", "F_1_1");
        EsMainActivity es = connectEs();
        MyApplication.getInstance().setSerialPort(null);
        ListView boards = es.findViewById(R.id.lv_main);
        lay(boards);
        boards.performItemClick(boards.getChildAt(0), 0, 0);
        idle();
        ListView items = es.findViewById(R.id.lv_item);
        lay(items);
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        assertTrue(dialogText(), dialogText().contains("请先进行MPU连接！"));
        for (Intent i = shadowOf(es).getNextStartedActivity(); i != null; i = shadowOf(es).getNextStartedActivity())
            assertEquals(DeviceListActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void badCrcReplyIsRejected() throws Exception {
        grant(MFG, "ES", "F_1_1");
        connectEs();
        device.codec((q, r) -> {
            if (q.length == 8 && (q[1] & 0xFF) == 3 && (q[2] & 0xFF) == 0x21) {
                byte[] out = host.Crc16.sealed(new byte[]{(byte) 0xFF, 3, 2, 0, 1});
                out[out.length - 1] ^= 0x55;
                return out;
            }
            return null;
        });
        try {
            YTESRW.ReadMPU("2100", 1, 60, 0);
            fail("a reply with a bad CRC was taken");
        } catch (Exception expected) {
            // refused after its retries
        }
        assertEquals("FF0302", YTESRW.ReadMPU("0036", 1, 60, 0).substring(0, 6));   // a good reply still passes
    }

    @Test
    public void j15_epToolWithTypedNumber() {
        grant("P765432", "EP", "F_2_1");
        ActivityController<EpMainActivity> c = Robolectric.buildActivity(EpMainActivity.class).setup();
        opened.add(c);
        EpMainActivity ep = c.get();
        ((EditText) ep.findViewById(R.id.et_mfg)).setText("P765432");
        ep.findViewById(R.id.bt_connect).performClick();
        pickDevice(ep, "YTBT-ES");
        ListView main = ep.findViewById(R.id.lv_main);
        waitFor("the PCB list", 8000, () -> main.getAdapter() != null && main.getAdapter().getCount() > 0);
        assertEquals(1, main.getAdapter().getCount());
        assertTrue(main.getAdapter().getItem(0).toString().contains("ESSRFG"));
        waitFor("the title", 3000, () -> "P765432".equals(text(ep, R.id.tv_base_mfg)));
    }

    @Test
    public void j15_shortNumberIsRefused() {
        ActivityController<EpMainActivity> c = Robolectric.buildActivity(EpMainActivity.class).setup();
        opened.add(c);
        EpMainActivity ep = c.get();
        ((EditText) ep.findViewById(R.id.et_mfg)).setText("P76");
        ep.findViewById(R.id.bt_connect).performClick();
        pickDevice(ep, "YTBT-ES");
        waitFor("the refusal", 8000, () -> dialogText().contains("作番异常，请重新输入"));
    }

    @Test
    public void j16_readUmRecorder() {
        Device um = Host.bond(new Device("BT-UM01", "00:15:83:00:00:31", new RegisterMap())).codec(new EsCodec());
        byte[] block = new byte[EsCodec.UM_DATA];
        block[0] = 0x21; block[1] = 10; block[2] = 20; block[3] = 30; block[4] = 24; block[5] = 5; block[6] = 6; block[7] = 1;
        block[83] = 0; block[80] = 0; block[81] = 0; block[82] = 0x01; block[83] = 0x2C;   // run count 300
        block[87] = 0x64;                                                                // run time 100
        System.arraycopy("U123456".getBytes(), 0, block, 88, 7);
        um.regs.bytes(EsCodec.UM_BASE + 0x000A, block);
        ActivityController<UMMainActivity> c = Robolectric.buildActivity(UMMainActivity.class).setup();
        opened.add(c);
        UMMainActivity main = c.get();
        ((EditText) main.findViewById(R.id.et_mfg)).setText("U123456");
        main.findViewById(R.id.bt_connect).performClick();
        Intent[] next = new Intent[1];
        waitFor("the UM picker", 5000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(UMDeviceActivity.class.getName(), next[0].getComponent().getClassName());
        UMDeviceActivity picker = Robolectric.buildActivity(UMDeviceActivity.class, next[0]).setup().get();
        ListView paired = picker.findViewById(R.id.lv_paired);
        waitFor("the UM row", 5000, () -> {
            for (int i = 0; i < paired.getAdapter().getCount(); i++) if (String.valueOf(paired.getAdapter().getItem(i)).startsWith("BT-UM01")) return true;
            return false;
        });
        int row = 0;
        for (int i = 0; i < paired.getAdapter().getCount(); i++) if (String.valueOf(paired.getAdapter().getItem(i)).startsWith("BT-UM01")) row = i;
        paired.performItemClick(paired.getAdapter().getView(row, null, paired), row, 0);
        waitFor("the UM link", 10000, picker::isFinishing);
        main.findViewById(R.id.bt_read).performClick();
        waitFor("the UM data", 10000, () -> text(main, R.id.tv_count).contains("300"));
        assertTrue(text(main, R.id.tv_date), text(main, R.id.tv_date).contains("100"));
        waitFor("the fifth block", 10000, () -> um.log().stream().anyMatch(l -> l.startsWith("< 0103040A")));
    }
}
