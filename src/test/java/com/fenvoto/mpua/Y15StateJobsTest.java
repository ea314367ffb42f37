package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import host.Hex;
import host.HostRunner;
import host.Y15Controller;
import zaltafen.yt.R;

/**
 * Y15 (MPU-A) state, inverter and communication jobs (SDS, inverter state and car call,
 * communication quality, inverter fault log), driven from Y15MainActivity through the tiles and the
 * sub-screens' "more" lists, against the device stand-in (Y15Controller on Y15Codec). The login,
 * MFGSPEC and connect steps are Y15JobsTest's; this class adds the permissions the sub-menus need.
 */
@RunWith(HostRunner.class)
public class Y15StateJobsTest extends Y15TestSupport {
    @Before
    public void setUp() {
        grant("E_1_1", "E_1_4", "E_1_5", "E_1_7", "E_2_1", "E_2_3", "E_3_1", "E_3_2", "E_3_3");
    }

    static String cell(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------ B. state

    @Test
    public void sdsPositionsAndCorrection() throws Exception {
        regs.bytes(0x407142L, Hex.decode("0001"));                  // one SDS pair
        regs.bytes(0x407A80L, Hex.decode("0064"));                  // SDS1D theoretical 100
        regs.bytes(0x407A80L + 30, Hex.decode("0BB8"));             // SDS1U theoretical 3000
        regs.bytes(0x4072D0L + 22, new byte[]{0x18});               // status bits 3 and 4: both need moving
        regs.bytes(0x407D92L, Hex.decode("0005000A"));              // 1D raw 5, 1U raw 10
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity sds = more(st, R.string.sds_location);
        ListView rows = sds.findViewById(R.id.sdsdata_list);
        waitFor("SDS rows", 30000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("1", text(sds, R.id.sdsE));
        assertEquals("SDS1U", cell(rows, 0, R.id.sdsitem1));
        assertEquals("3000", cell(rows, 0, R.id.sdsitem2));
        assertEquals("SDS1D", cell(rows, 1, R.id.sdsitem1));
        assertEquals("100", cell(rows, 1, R.id.sdsitem2));
        waitFor("set button", 30000, () -> sds.findViewById(R.id.bt_set).getVisibility() == View.VISIBLE);
        tap(sds.findViewById(R.id.bt_set));
        idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.negative);   // "是"
        Activity set = base.follow();
        waitFor("1U field", 30000, () -> text(set, R.id.et_1u).equals("30"));
        assertEquals("25", text(set, R.id.et_1d));
        ((TextView) set.findViewById(R.id.et_1d)).setText("");      // an empty field is skipped
        tap(set.findViewById(R.id.bt_set));
        idle();
        assertTrue(dialogText(), dialogText().contains("SDS1U安装位置需向下移动30 mm"));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.positive);
        waitFor("written", 30000, () -> regs.writes().contains("@004072E0=8011001E"));
        assertTrue(regs.writes().toString(), regs.writes().contains("@004072E0=80130002"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072E0=801")
                && (w.endsWith("80120002") || w.contains("=8010"))));
    }

    @Test
    public void inverterStateAndCarCall() throws Exception {
        regs.bytes(0x407120L + 3, new byte[]{3});                   // car at floor 3
        regs.bytes(0x407120L + 31, new byte[]{8});                  // 8 floors
        regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0001, Hex.decode("03E8"));   // inverter rated current 10.00 A
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity inv = more(st, R.string.inv_state);
        waitFor("floor line", 30000, () -> text(inv, R.id.tv_floor).equals("楼层：3/8"));
        assertTrue(base.device.log().stream().anyMatch(l -> l.startsWith("> 0146557500" + "4078E0" + "0004" + "80020001")));
        // floor above the top: refused
        ((TextView) inv.findViewById(R.id.et_floor)).setText("9");
        tap(inv.findViewById(R.id.bt_call));
        waitFor("refusal", 30000, () -> dialogText().contains("大于总楼层数"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407230")));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) inv.findViewById(R.id.et_floor)).setText("5");
        tap(inv.findViewById(R.id.bt_call));
        waitFor("call", 30000, () -> regs.writes().contains("@00407230=80000005"));
    }

    @Test
    public void communicationQualitySet() throws Exception {
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity q = more(st, R.string.quality_connect);
        waitFor("first read", 30000, () -> base.device.log().stream().anyMatch(l -> l.startsWith("> 0145557500407680")));
        tap(q.findViewById(R.id.bt_set));
        waitFor("nothing chosen", 30000, () -> dialogText().contains("无设定项"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@0040768C")));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) q.findViewById(R.id.et_id1)).setText("5");
        ((TextView) q.findViewById(R.id.et_tb1)).setText("30");    // 30 minutes
        tap(q.findViewById(R.id.bt_set));
        waitFor("set", 30000, () -> regs.writes().contains("@0040768C=800000010001051E"));
        waitFor("done", 30000, () -> dialogText().contains(a.getString(R.string.successfully)));
    }

    // ------------------------------------------------------------ C. faults

    @Test
    public void inverterFaultLogAndClear() throws Exception {
        regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0C00, Hex.decode("0021"));  // last inverter fault 21
        Y15MainActivity a = base.connect();
        Activity cur = base.openTile(a, R.string.fault_clear);
        Activity f = more(cur, R.string.inv_fault);
        ListView lv = f.findViewById(R.id.lv_record);
        waitFor("fault record", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6);
        assertEquals("21", cell(lv, 0, R.id.tv_code));
        assertEquals("变频器检测到异常", cell(lv, 0, R.id.tv_content));    // the text from inv_fault.yt
        shown(lv);
        regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0C00, Hex.decode("0000"));  // what the inverter holds once cleared
        tap(f.findViewById(R.id.bt_clear));
        waitFor("clear", 30000, () -> regs.writes().contains("@004078E0=80000C060001"));
        idle();
        assertTrue("the cleared record is still shown", !lv.isShown());
    }

    // ------------------------------------------------------------ D. parameters

    @Test
    public void inverterParameterReadAndWrite() throws Exception {
        grant("E_3_2 E_3_2_1");                                     // the read/write area
        regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0105, Hex.decode("1234"));
        Y15MainActivity a = base.connect();
        Activity rw = base.openTile(a, R.string.addr_rw);
        Activity inv = more(rw, R.string.inv_rw);
        assertTrue(((android.widget.RadioButton) inv.findViewById(R.id.invmemoryr)).isChecked());
        assertTrue(((android.widget.RadioButton) inv.findViewById(R.id.invdataword)).isChecked());
        tap(inv.findViewById(R.id.invdatabyte));
        tap(inv.findViewById(R.id.invmemoryw));
        idle();
        // write mode: the new-value row and the write button show, and the word type is chosen again
        shown(inv.findViewById(R.id.invdatanewe));
        assertTrue(((android.widget.RadioButton) inv.findViewById(R.id.invdataword)).isChecked());
        assertTrue(!((android.widget.RadioButton) inv.findViewById(R.id.invdatabyte)).isChecked());
        ((TextView) inv.findViewById(R.id.invdatanewe)).setText("ABC");
        ((TextView) inv.findViewById(R.id.et_address)).setText("010");   // 3 digits: refused
        tap(inv.findViewById(R.id.bt_write));
        waitFor("address refused", 30000, () -> dialogText().contains(a.getString(R.string.address_input_error)));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) inv.findViewById(R.id.et_address)).setText("0105");
        waitFor("old value", 30000, () -> text(inv, R.id.invdatae).equals("1234"));
        long t0 = System.currentTimeMillis();
        waitFor("click guard", 30000, () -> System.currentTimeMillis() - t0 > 1100);
        tap(inv.findViewById(R.id.bt_write));
        idle();
        waitFor("confirmation", 30000, () -> dialogText().contains("0ABC"));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("written", 30000, () -> Hex.encode(regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0105, 2)).equals("0ABC"));
        assertTrue(regs.writes().toString(), regs.writes().contains("@004078E0=800001050ABC"));
        waitFor("read back", 30000, () -> text(inv, R.id.invdatae).equals("0ABC"));
    }

    @Test
    public void apsSdoReadAndDetect() throws Exception {
        regs.bytes(0x407148L, new byte[]{0x01});                    // 0x407148 bit 8: an APS lift
        regs.bytes(Y15Controller.APS_SDO + 8L * 0x600003, Hex.decode("0400007856341200"));  // object 6000 sub 3
        Y15MainActivity a = base.connect();
        Activity rw = base.openTile(a, R.string.addr_rw);
        Activity aps = more(rw, R.string.aps_rw);
        assertTrue(((android.widget.RadioButton) aps.findViewById(R.id.rb_01)).isChecked());
        tap(aps.findViewById(R.id.rb_04));
        assertTrue(((android.widget.RadioGroup) aps.findViewById(R.id.rg_len)).getCheckedRadioButtonId() == R.id.rb_04);
        assertTrue(!((android.widget.RadioButton) aps.findViewById(R.id.rb_01)).isChecked());
        tap(aps.findViewById(R.id.bt_confirm));                     // no SDO typed
        waitFor("empty SDO", 30000, () -> "SDO输入异常".equals(String.valueOf(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast())) ||
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("SDO输入异常"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407C76")));
        ((TextView) aps.findViewById(R.id.et_ad)).setText("6000");
        ((TextView) aps.findViewById(R.id.et_sub)).setText("3");
        tap(aps.findViewById(R.id.bt_confirm));
        waitFor("value", 30000, () -> text(aps, R.id.et_value).equals("12345678"));
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407C76=8000600003"));
        tap(aps.findViewById(R.id.bt_oc));
        waitFor("detect", 30000, () -> regs.writes().contains("@00407C76=8010"));
    }

    @Test
    public void doorLampsOnlyWithTheirPermission() throws Exception {
        grant("E_1_1 E_1_1_2");                                     // another section, not the doors
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        waitFor("sections", 30000, () -> st.findViewById(R.id.ll2).getVisibility() == View.VISIBLE);
        waitFor("state read", 30000, () -> !text(st, R.id.y12endfe).isEmpty());
        assertTrue(!st.findViewById(R.id.iv_dr_f).isShown());
        assertTrue(!st.findViewById(R.id.iv_40d).isShown());
    }

    @Test
    public void doorLampsShownWithTheirPermission() throws Exception {
        grant("E_1_1 E_1_1_3");
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        waitFor("door section", 30000, () -> st.findViewById(R.id.iv_dr_f).isShown());
        shown(st.findViewById(R.id.iv_40d));
    }

    @Test
    public void faultGuideOpensItsEntry() throws Exception {
        grant("E_2_1 E_2_1_1", "E_2_1 E_2_1_4");                   // the fault list and its guide item
        regs.bytes(0x403400L + 2 * 5, Hex.decode("0200"));         // fault 59 set in the bitmap
        Y15MainActivity a = base.connect();
        Activity f = base.openTile(a, R.string.fault_clear);
        ListView lv = f.findViewById(R.id.lv_count);
        waitFor("fault list", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        assertEquals("59", cell(lv, 1, R.id.tv_code));
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        idle();
        Activity g = base.follow();
        assertEquals(FormGuide.class, g.getClass());
        ListView steps = g.findViewById(R.id.list);
        waitFor("guide entry", 30000, () -> steps.getAdapter() != null && steps.getAdapter().getCount() == 2);
        assertEquals("故障59：按以下步骤检查", text(g, R.id.y12_dcxm));
        assertEquals("检查相关接线和插接件是否松动",
                ((TextView) steps.getAdapter().getView(0, null, steps).findViewById(R.id.item)).getText().toString());
    }
}
