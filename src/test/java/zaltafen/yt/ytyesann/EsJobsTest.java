package zaltafen.yt.ytyesann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import host.Device;
import host.EsCodec;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytyesann.activity.EpMainActivity;
import zaltafen.yt.ytyesann.activity.EsMainActivity;
import zaltafen.yt.ytyesann.um.UMDeviceActivity;
import zaltafen.yt.ytyesann.um.UMMainActivity;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The escalator tool's jobs, driven through its screens against the device stand-in. */
@RunWith(HostRunner.class)
public class EsJobsTest extends EsTestSupport {
    @Test
    public void connectAndIdentify() {
        grant(MFG, "ES", "F_1_1", "F_2_1");
        EsMainActivity es = connectEs();
        waitFor("the title", 30000, () -> MFG.equals(text(es, R.id.tv_base_mfg)));
        ListView main = es.findViewById(R.id.lv_main);
        assertEquals(2, main.getAdapter().getCount());
        assertTrue(main.getAdapter().getItem(0).toString().contains("SESMPUG"));
        assertTrue(main.getAdapter().getItem(1).toString().contains("ESSRFG"));
        assertTrue(device.log().stream().anyMatch(l -> l.startsWith("> FF0300360097")));
    }

    @Test
    public void mainBoardBaseInfo() {
        grant(MFG, "ES", "F_1_1");
        regs.word(0x2100, 1).word(0x2102, 2);
        byte[] ver = "SESMPUG1".getBytes();
        for (int i = 0; i < 4; i++) regs.word(0x2508 + i, ((ver[2 * i] & 0xFF) << 8) | (ver[2 * i + 1] & 0xFF));
        EsMainActivity es = connectEs();
        EsBaseActivity base = open(es, 0, "基本信息", EsBaseActivity.class);
        android.widget.GridView gv = base.findViewById(R.id.gv_base);
        waitFor("base info", 30000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() >= 4);
        List<String> shown = states(gv.getAdapter());
        assertTrue(shown.toString(), shown.contains("作番：" + MFG));
        assertTrue(shown.toString(), shown.contains("SESMPUG版本：SESMPUG1"));
    }

    @Test
    public void currentFaultsReadAndClear() {
        grant(MFG, "ES", "F_1_3");
        regs.word(0x0220, 2).word(0x2104, 0x0012).word(0x0201, 0x0004);   // bit 2 of word 1 = TCD 0x12
        EsMainActivity es = connectEs();
        FormErrInfo f = open(es, 0, "故障信息", FormErrInfo.class);
        waitFor("the fault count", 30000, () -> text(f, R.id.errcount).contains("2"));
        assertTrue(text(f, R.id.errnow).contains("12"));
        assertTrue(rows(f.findViewById(R.id.listerrinfo)).toString().contains("tcd=12"));
        tap(f, R.id.errclear);
        confirmAlert();
        waitFor("the clear", 30000, () -> regs.writes().contains("2000=0001"));
        assertEquals(0, regs.word(0x0220));
    }

    @Test
    public void faultHistoryRead() {
        grant(MFG, "ES", "F_1_5");
        regs.word(0x0221, 1);
        regs.word(0x0300, 0x0015).word(0x0301, 0x0001);
        EsMainActivity es = connectEs();
        FormErrRec f = open(es, 0, "故障履历", FormErrRec.class);
        waitFor("the record count", 30000, () -> text(f, R.id.errreccnt).contains("1"));
        assertTrue(device.log().stream().anyMatch(l -> l.startsWith("> FF0303000098")));
        waitFor("the record listed", 30000, () -> rows(f.findViewById(R.id.listerrrec)).stream().anyMatch(r -> r.contains("tcdcode=15")));
    }

    @Test
    public void parameterReadAndWrite() {
        grant(MFG, "ES", "F_1_6");
        regs.word(0x0110, 30);
        EsCodec.limits(regs, 0x0110, 99, 1, 0, 20);
        EsMainActivity es = connectEs();
        FormESPara f = open(es, 0, "参数读写", FormESPara.class);
        ((EditText) f.findViewById(R.id.esparaadde)).setText("0110");
        waitFor("the current value", 30000, () -> "30".equals(text(f, R.id.esparaolde)));
        assertEquals("最大值：99", text(f, R.id.esparamax));
        assertEquals("默认值：20", text(f, R.id.esparadef));
        ((EditText) f.findViewById(R.id.esparanewe)).setText("45");
        tap(f, R.id.esparabt);
        waitFor("the write", 30000, () -> "参数修改完成！".equals(text(f, R.id.esparaerr)));
        assertEquals(45, regs.word(0x0110));
        assertTrue(regs.writes().contains("0110=002D"));
    }

    @Test
    public void nonNumericValueIsRefused() {
        grant(MFG, "ES", "F_1_6");
        EsMainActivity es = connectEs();
        FormESPara f = open(es, 0, "参数读写", FormESPara.class);
        ((EditText) f.findViewById(R.id.esparaadde)).setText("0110");
        ((EditText) f.findViewById(R.id.esparanewe)).setText("abc");
        tap(f, R.id.esparabt);
        waitFor("the error", 30000, () -> text(f, R.id.esparaerr).contains("NumberFormat") || text(f, R.id.esparaerr).contains("abc"));
        assertFalse(regs.writes().stream().anyMatch(w -> w.startsWith("0110=")));
    }

    @Test
    public void safetyBoardFaultsAndHistoryClear() {
        grant(MFG, "ES", "F_1_1", "F_2_3", "F_2_4");
        regs.word(0x000A, 5).word(0x0E14, 0x0010).word(0x0E15, 0x0007).word(0x0200, 0x0080);
        regs.word(0x0100, 0x0107);
        EsMainActivity es = connectEs();
        FormErrInfoSrf f = open(es, 1, "故障信息", FormErrInfoSrf.class);
        waitFor("the current fault", 30000, () -> text(f, R.id.srferrnow).contains("07"));
        assertTrue(rows(f.findViewById(R.id.srflisterrinfo)).toString(), rows(f.findViewById(R.id.srflisterrinfo)).size() >= 2);
        FormErrRecSrf r = open(es, 1, "故障履历", FormErrRecSrf.class);
        waitFor("the history", 30000, () -> rows(r.findViewById(R.id.listerrrecsrf)).stream().anyMatch(x -> x.contains("tcdcode=07")));
        tap(r, R.id.recclearsrf);
        confirmAlert();
        waitFor("the clear", 30000, () -> regs.writes().contains("2000=0002"));
        assertEquals(0, regs.word(0x0100));
    }

    @Test
    public void functionBeforeConnectIsRefused() {
        grant(MFG, "ES", "F_1_1");
        EsMainActivity es = connectEs();
        MyApplication.getInstance().setSerialPort(null);
        ListView boards = es.findViewById(R.id.lv_main);
        lay(boards);
        shown(boards).performItemClick(boards.getChildAt(0), 0, 0);
        idle();
        ListView items = es.findViewById(R.id.lv_item);
        lay(items);
        shown(items).performItemClick(items.getChildAt(0), 0, 0);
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
    public void connectRetriesAfterAGarbledErrorReply() {
        grant(MFG, "ES", "F_1_1");
        java.util.concurrent.atomic.AtomicBoolean garbled = new java.util.concurrent.atomic.AtomicBoolean();
        device.codec((q, r) -> {
            // the first number read gets an error reply with a broken CRC; the resend gets the normal reply
            if (q.length == 8 && (q[1] & 0xFF) == 3 && q[2] == 0 && q[3] == 0x36 && garbled.compareAndSet(false, true)) {
                byte[] out = host.Crc16.sealed(new byte[]{(byte) 0xFF, (byte) 0x83, 2});
                out[out.length - 1] ^= 0x55;
                return out;
            }
            return null;
        });
        EsMainActivity es = connectEs();
        assertTrue(garbled.get());
        waitFor("the title", 30000, () -> MFG.equals(text(es, R.id.tv_base_mfg)));
        assertTrue(((ListView) es.findViewById(R.id.lv_main)).getAdapter().getItem(0).toString().contains("SESMPUG"));
    }

    @Test
    public void safetyBoardOnlyGrantListsItsFunctions() {
        grant(MFG, "ES", "F_2_1");
        regs.word(0x000A, 0x0032).word(0x0009, 0x0190);
        EsMainActivity es = connectEs();
        ListView main = es.findViewById(R.id.lv_main);
        assertEquals(1, main.getAdapter().getCount());
        assertTrue(main.getAdapter().getItem(0).toString().contains("ESSRFG"));
        SrfBaseActivity b = open(es, 0, "基本信息", SrfBaseActivity.class);
        android.widget.GridView gv = b.findViewById(R.id.gv);
        waitFor("the base info", 30000, () -> states(gv.getAdapter()).contains("梯级间距:400 mm"));
    }

    @Test
    public void epToolWithTypedNumber() {
        grant("P765432", "EP", "F_2_1");
        ActivityController<EpMainActivity> c = Robolectric.buildActivity(EpMainActivity.class).setup();
        opened.add(c);
        EpMainActivity ep = c.get();
        ((EditText) ep.findViewById(R.id.et_mfg)).setText("P765432");
        tap(ep, R.id.bt_connect);
        pickDevice(ep, "YTBT-ES");
        ListView main = ep.findViewById(R.id.lv_main);
        waitFor("the PCB list", 30000, () -> main.getAdapter() != null && main.getAdapter().getCount() > 0);
        assertEquals(1, main.getAdapter().getCount());
        assertTrue(main.getAdapter().getItem(0).toString().contains("ESSRFG"));
        waitFor("the title", 30000, () -> "P765432".equals(text(ep, R.id.tv_base_mfg)));
    }

    @Test
    public void shortNumberIsRefused() {
        ActivityController<EpMainActivity> c = Robolectric.buildActivity(EpMainActivity.class).setup();
        opened.add(c);
        EpMainActivity ep = c.get();
        ((EditText) ep.findViewById(R.id.et_mfg)).setText("P76");
        tap(ep, R.id.bt_connect);
        pickDevice(ep, "YTBT-ES");
        waitFor("the refusal", 30000, () -> dialogText().contains("作番异常，请重新输入"));
    }

    @Test
    public void readUmRecorder() {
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
        tap(main, R.id.bt_connect);
        Intent[] next = new Intent[1];
        waitFor("the UM picker", 30000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(UMDeviceActivity.class.getName(), next[0].getComponent().getClassName());
        UMDeviceActivity picker = Robolectric.buildActivity(UMDeviceActivity.class, next[0]).setup().get();
        ListView paired = picker.findViewById(R.id.lv_paired);
        waitFor("the UM row", 30000, () -> {
            for (int i = 0; i < paired.getAdapter().getCount(); i++) if (String.valueOf(paired.getAdapter().getItem(i)).startsWith("BT-UM01")) return true;
            return false;
        });
        int row = 0;
        for (int i = 0; i < paired.getAdapter().getCount(); i++) if (String.valueOf(paired.getAdapter().getItem(i)).startsWith("BT-UM01")) row = i;
        shown(paired).performItemClick(paired.getAdapter().getView(row, null, paired), row, 0);
        waitFor("the UM link", 30000, picker::isFinishing);
        tap(main, R.id.bt_read);
        waitFor("the UM data", 30000, () -> text(main, R.id.tv_count).contains("300"));
        assertTrue(text(main, R.id.tv_date), text(main, R.id.tv_date).contains("100"));
        waitFor("the fifth block", 30000, () -> um.log().stream().anyMatch(l -> l.startsWith("< 0103040A")));
    }
}
