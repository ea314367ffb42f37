package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.Hex;
import host.HostRunner;
import zaltafen.yt.R;

/**
 * Y15 (MPU-A) board and extra jobs (HLAN grids, the "more" extras, the ETS guide), driven
 * from Y15MainActivity against the device stand-in. Login, MFGSPEC and connect are Y15JobsTest's.
 */
@RunWith(HostRunner.class)
public class Y15BoardJobsTest extends Y15TestSupport {
    /** The "more" lists and sub-menu permissions of Y15MoreJobsTest, and two state codes (type 32). */
    @Before
    public void setUp() {
        grantMore();
        grant("E_1_8", "E_3_4", "E_3_5");                           // YESS / RMU2 state, PWS and YESS parameters
    }

    /** "name:info" of each cell of an HLAN grid. */
    static String cells(GridView gv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            android.view.View v = gv.getAdapter().getView(i, null, gv);
            sb.append(((TextView) v.findViewById(R.id.tv_name)).getText()).append(':')
                    .append(((TextView) v.findViewById(R.id.tv_info)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    // ------------------------------------------------------------ B. state

    @Test
    public void hlanAuthorisationAndBreakGrids() throws Exception {
        regs.bytes(0x40713FL, new byte[]{4});                       // 4 floors
        // every floor authorised (the key check of prepare needs it; base input)
        regs.bytes(0x401788L, Hex.decode("0000000000000004"));     // floor 3's link broken
        grant("E_1_1 E_1_1_7");                                     // the HLAN button
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        waitFor("HLAN button", 30000, () -> st.findViewById(R.id.bt_hlan).isShown());
        tap(st.findViewById(R.id.bt_hlan));
        Activity h = base.follow();
        GridView auth = h.findViewById(R.id.gv_auth_front);
        waitFor("authorisation grid", 30000, () -> auth.getAdapter() != null);
        assertEquals("1F:有 2F:有 3F:有 4F:有", cells(auth));
        tap(h.findViewById(R.id.tv_two));
        GridView conn = h.findViewById(R.id.gv_connect_front);
        waitFor("break grid", 30000, () -> conn.getAdapter() != null);
        assertEquals("1F:正常 2F:正常 3F:断线 4F:正常", cells(conn));
    }

    @Test
    public void hlanExtensionBlinksABackCar() throws Exception {
        regs.bytes(0x800421L, new byte[]{2});                       // 2 cars
        regs.bytes(0x800567L, Hex.decode("81410000"));              // SDS1D on back car 1 (0x40 + 1)
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        tap(st.findViewById(R.id.bt_bt_extend));
        Activity h = base.follow();
        GridView back = h.findViewById(R.id.gv_back);
        waitFor("back grid", 30000, () -> back.getAdapter() != null);
        assertEquals("1号机:SDS1D 2号机:", cells(back));
        int yellow = h.getColor(R.color.yellow);
        waitFor("back car 1 blinking", 30000, () -> {
            android.graphics.drawable.Drawable bg = back.getAdapter().getView(0, null, back)
                    .findViewById(R.id.ll_item).getBackground();
            return bg instanceof android.graphics.drawable.ColorDrawable
                    && ((android.graphics.drawable.ColorDrawable) bg).getColor() == yellow;
        });
    }

    // ------------------------------------------------------------ J. more

    @Test
    public void syncPulseCounters() throws Exception {
        regs.bytes(0x200200L, Hex.decode("000003E8"));             // SDC sent 1000
        regs.bytes(0x200204L, Hex.decode("000003DE"));             // received right 990
        regs.bytes(0x20020CL, Hex.decode("00000004"));             // received wrong 4
        Y15MainActivity a = base.connect();
        Activity more = base.openTile(a, R.string.more);
        tap(more.findViewById(R.id.bt_quality));
        Activity q = base.follow();
        waitFor("counters", 30000, () -> Y15JobsTest.text(q, R.id.sdc_send).equals("1000"));
        assertEquals("990", Y15JobsTest.text(q, R.id.sdc_receive_true));
        assertEquals("6", Y15JobsTest.text(q, R.id.sdc_not_receive));
        // a second read shows the change since the first
        regs.bytes(0x200200L, Hex.decode("000003F2"));
        tap(q.findViewById(R.id.bt_refresh));
        waitFor("change", 30000, () -> Y15JobsTest.text(q, R.id.sdc_send1).equals("10"));
    }

    @Test
    public void watchOneAddress() throws Exception {
        regs.bytes(0x407A00L, Hex.decode("1234"));
        regs.bytes(0x403402L, Hex.decode("0001"));                  // a current fault, cleared on start
        Y15MainActivity a = base.connect();
        Activity more = base.openTile(a, R.string.more);
        tap(more.findViewById(R.id.bt_test));
        Activity t = base.follow();
        ((TextView) t.findViewById(R.id.et_input)).setText("407A00");
        tap(t.findViewById(R.id.bt_1));
        android.widget.ListView lv = t.findViewById(R.id.lv_show);
        waitFor("baseline", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        assertEquals("1234", ((com.fenvoto.mpua.entity.Info11Entity) lv.getAdapter().getItem(0)).getContent());
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407300=8000"));
        regs.bytes(0x407A00L, Hex.decode("5678"));
        waitFor("change seen", 30000, () -> {
            for (int i = lv.getAdapter().getCount() - 1; i > 0; i--) {
                com.fenvoto.mpua.entity.Info11Entity e = (com.fenvoto.mpua.entity.Info11Entity) lv.getAdapter().getItem(i);
                if ("5678".equals(e.getContent()) && e.getTag() == 1) return true;
            }
            return false;
        });
        tap(t.findViewById(R.id.bt_2));
    }

    @Test
    public void watchedRowsLayOutWhilePolling() throws Exception {
        regs.bytes(0x407A00L, Hex.decode("1234"));
        Activity more = base.openTile(base.connect(), R.string.more);
        tap(more.findViewById(R.id.bt_test));
        Activity t = base.follow();
        ((TextView) t.findViewById(R.id.et_input)).setText("407A00");
        tap(t.findViewById(R.id.bt_1));
        android.widget.ListView lv = t.findViewById(R.id.lv_show);
        waitFor("baseline", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // three polls go by while the UI thread is busy, then the list is laid out again, as when a
        // view above it changes height
        long polls = base.device.log().stream().filter(l -> l.startsWith("> 0145557500407A00")).count();
        long end = System.currentTimeMillis() + 30000;
        while (base.device.log().stream().filter(l -> l.startsWith("> 0145557500407A00")).count() < polls + 3
                && System.currentTimeMillis() < end) Thread.sleep(20);
        lv.layout(lv.getLeft(), lv.getTop() + 1, lv.getRight(), lv.getBottom() + 1);
        idle();
        assertTrue(lv.getAdapter().getCount() > 1);
        tap(t.findViewById(R.id.bt_2));
    }

    @Test
    public void yessAndRmu2StateOnAType32Board() throws Exception {
        type32();
        regs.bytes(0x2001C450L + 6, new byte[]{0x01});             // YESS main word: door-lock circuit closed
        regs.bytes(0x2002848DL, new byte[]{(byte) 0x84});          // an RMU2 ...
        regs.bytes(0x200284F6L, new byte[]{(byte) 0x82});          // ... with a 4G module
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity yess = more(st, R.string.yess_state);
        GridView led = yess.findViewById(R.id.gv_yess_led);
        waitFor("YESS state", 30000, () -> led.getAdapter() != null && led.getAdapter().getCount() == 10);
        assertEquals(R.drawable.green, ((java.util.Map<?, ?>) led.getAdapter().getItem(0)).get("img"));
        assertEquals(R.drawable.red, ((java.util.Map<?, ?>) led.getAdapter().getItem(1)).get("img"));
        Activity rmu = more(st, R.string.tcp_state);
        waitFor("RMU2 type", 30000, () -> Y15JobsTest.text(rmu, R.id.rmuType).equals("RMU2-4G模块"));
        tap(rmu.findViewById(R.id.readRssi));
        waitFor("RSSI request", 30000, () -> regs.writes().contains("@2001CD60=8000FF0C"));
        waitFor("4G status read", 30000, () -> base.device.log().stream().anyMatch(l -> l.startsWith("> 01455575" + "2001CC800060")));
    }

    @Test
    public void yessPitViewOnABoardWithAPitModule() throws Exception {
        type32();
        regs.bytes(0x20029280L, Hex.decode("0001"));                // a pit module (0x801280 on a type-32 board)
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity yess = more(st, R.string.yess_state);
        GridView led = yess.findViewById(R.id.gv_yess_led);
        waitFor("YESS state", 30000, () -> led.getAdapter() != null && led.getAdapter().getCount() == 10);
        // the state polls resume only after the pit module read has been handled
        waitFor("polls after the pit module read", 30000, () -> {
            java.util.List<String> log = base.device.log();
            int i = 0;
            while (i < log.size() && !log.get(i).startsWith("> 01455575" + "20029280" + "0002")) i++;
            return log.subList(i, log.size()).stream().filter(l -> l.startsWith("> 01455575" + "2001C450")).count() >= 2;
        });
        idle();
        android.widget.RadioButton pit = yess.findViewById(R.id.rb_pit);
        tap(pit);
        idle();
        assertEquals(yess.getString(R.string.yess_state_pit), Y15JobsTest.text(yess, R.id.textTitle));
    }

    @Test
    public void pwsParameterReadWriteAndFourDigitAddress() throws Exception {
        type32();
        regs.bytes(host.Y15Controller.PWS_PARAMS + 2 * 0x0012, Hex.decode("0034"));
        grant("E_3_2 E_3_2_1");                                     // the read/write area
        Y15MainActivity a = base.connect();
        Activity rw = base.openTile(a, R.string.addr_rw);
        Activity pws = more(rw, R.string.pws_rw);
        tap(pws.findViewById(R.id.invmemoryw));
        ((TextView) pws.findViewById(R.id.et_address)).setText("0012");
        waitFor("value read", 30000, () -> Y15JobsTest.text(pws, R.id.invdatae).equals("0034"));
        ((TextView) pws.findViewById(R.id.invdatanewe)).setText("ABCD");
        long clicked = System.currentTimeMillis();
        tap(pws.findViewById(R.id.bt_write));
        Y15JobsTest.idle();
        Y15JobsTest.click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("written", 30000, () -> "ABCD".equals(Hex.encode(regs.bytes(host.Y15Controller.PWS_PARAMS + 2 * 0x0012, 2))));
        assertTrue(regs.writes().toString(), regs.writes().contains("@2001CC10=80010012ABCD"));
        // a 2-digit address is refused (once the screen's 1 s double-click guard has passed)
        waitFor("click guard", 30000, () -> System.currentTimeMillis() - clicked > 1100);
        ((TextView) pws.findViewById(R.id.et_address)).setText("12");
        ((TextView) pws.findViewById(R.id.invdatanewe)).setText("1");
        tap(pws.findViewById(R.id.bt_write));
        waitFor("refusal", 30000, () -> Y15JobsTest.dialogText().contains(a.getString(R.string.address_input_error)));
    }

    @Test
    public void yessCarBoardParameterReadAndWrite() throws Exception {
        type32();
        long c1 = host.Y15Controller.PWS_PARAMS + 0x100000L * 3;    // YESS car board 1 (mailbox 0x2001C3E0)
        regs.bytes(c1 + 2 * 0x0012, Hex.decode("0056"));
        regs.bytes(host.Y15Controller.PWS_PARAMS + 0x100000L + 2 * 0x0012, Hex.decode("0011"));   // panel board 1
        Y15MainActivity a = base.connect();
        Activity rw = base.openTile(a, R.string.addr_rw);
        Activity yess = more(rw, R.string.yess_rw);
        android.widget.RadioButton car1 = yess.findViewById(R.id.rb_yessC1);
        assertTrue(((android.widget.RadioButton) yess.findViewById(R.id.rb_yessP1)).isChecked());
        tap(car1);
        ((TextView) yess.findViewById(R.id.et_address)).setText("0012");
        waitFor("car board value", 30000, () -> Y15JobsTest.text(yess, R.id.y12datae).equals("0056"));
        tap(yess.findViewById(R.id.rb_write));
        ((TextView) yess.findViewById(R.id.y12datanewe)).setText("ABCD");
        long t0 = System.currentTimeMillis();
        waitFor("click guard", 30000, () -> System.currentTimeMillis() - t0 > 1100);
        tap(yess.findViewById(R.id.bt_confirm));
        Y15JobsTest.idle();
        Y15JobsTest.click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("written", 30000, () -> "ABCD".equals(Hex.encode(regs.bytes(c1 + 2 * 0x0012, 2))));
        assertTrue(regs.writes().toString(), regs.writes().contains("@2001C3E0=80010012ABCD"));
        assertEquals("0011", Hex.encode(regs.bytes(host.Y15Controller.PWS_PARAMS + 0x100000L + 2 * 0x0012, 2)));
    }

    @Test
    public void type32AddressReadConvertsAWordField() throws Exception {
        type32();
        regs.bytes(0x20028250L, Hex.decode("3412"));               // the 0% load word of channel 1, as the GD32 keeps it
        grant("E_3_1 E_3_1_1");                                     // read
        Y15MainActivity a = base.connect();
        Activity rw = base.openTile(a, R.string.addr_rw);
        waitFor("read", 30000, () -> rw.findViewById(R.id.y12datae).isShown());
        android.widget.RadioButton byteWidth = rw.findViewById(R.id.rb_byte);
        tap(byteWidth);
        ((TextView) rw.findViewById(R.id.et_address)).setText("00800250");
        waitFor("word read", 30000, () -> Y15JobsTest.text(rw, R.id.y12datae).equals("1234"));
        assertTrue(((android.widget.RadioButton) rw.findViewById(R.id.rb_word)).isChecked());
    }

    @Test
    public void type32ControllerAddressWriteKeepsItsBlock() throws Exception {
        type32();
        regs.bytes(0x2001CA00L, Hex.decode("12"));                 // 0x407A00 as the type-32 board keeps it
        grant("E_3_1 E_3_1_1", "E_3_1 E_3_1_2");                   // read, write
        Y15MainActivity a = base.connect();
        Activity rw = base.openTile(a, R.string.addr_rw);
        waitFor("read and write", 30000, () -> rw.findViewById(R.id.rb_write).isShown());
        ((TextView) rw.findViewById(R.id.et_address)).setText("00407A00");
        waitFor("read value", 30000, () -> Y15JobsTest.text(rw, R.id.y12datae).equals("12"));
        assertTrue(((android.widget.RadioButton) rw.findViewById(R.id.rb_byte)).isChecked());
        tap(rw.findViewById(R.id.rb_write));
        Y15JobsTest.idle();
        ((TextView) rw.findViewById(R.id.y12datanewe)).setText("AB");
        tap(rw.findViewById(R.id.bt_confirm));
        Y15JobsTest.idle();
        waitFor("confirmation", 30000, () -> Y15JobsTest.dialogText().contains("00407A00"));
        Y15JobsTest.click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.positive);
        // the mailbox carries the address mapped like the read: 0x407A00 is 0x2001CA00, not 0x20027A00
        waitFor("write", 30000, () -> regs.writes().stream().anyMatch(w -> w.startsWith("@2001C560=8000")));
        assertTrue(regs.writes().toString(), regs.writes().contains("@2001C560=80002001CA00AB"));
    }

    /** The PCB-swap task (B6) on another board than the task's old one: a board-number error, with no "successful" before it. */
    @Test
    public void rule_pcbSwapShowsABoardMismatchAsAnError() throws Exception {
        regs.bytes(0x4078A0L, new byte[]{0x65, 0x43, 0x21, 0x00, 0x12});
        base.connect();
        Intent it = new Intent(base.app, com.fenvoto.mpua.activity.Y15PcbActivity.class).putExtra("data", "YT123456789#YT987654321")
                .putExtra("tCode", "B6").putExtra("name", "PCB").putExtra("tSeq", "1").putExtra("tMfg", Y15JobsTest.MFG);
        ActivityController<?> c = Robolectric.buildActivity(com.fenvoto.mpua.activity.Y15PcbActivity.class, it).setup();
        base.open.add(c);
        Activity p = (Activity) c.get();
        waitFor("title", 30000, () -> Y15JobsTest.MFG.equals(text(p, R.id.tv_base_mfg)));
        tap(p.findViewById(R.id.bt_start));
        String error = p.getString(R.string.pcb_code_error_1);
        waitFor("the mismatch", 30000, () -> dialogText().contains(error));
        assertFalse(dialogText(), dialogText().contains(p.getString(R.string.successful)));
    }
}
