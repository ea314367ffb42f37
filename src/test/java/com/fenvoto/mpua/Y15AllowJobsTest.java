package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.Hex;
import host.HostRunner;
import host.Y15Controller;
import zaltafen.yt.R;

/**
 * Y15 (MPU-A) acceptance tests and other adjustments not covered by Y15AdjustJobsTest, and
 * the ETS guide, driven from Y15MainActivity's 调整 tile and the sub-screens' "more" lists against
 * the device stand-in. The fixture is Y15AdjustJobsTest's; this class adds the test codes.
 */
@RunWith(HostRunner.class)
public class Y15AllowJobsTest extends Y15TestSupport {
    @Before
    public void setUp() {
        grantAdjust();
        grant("E_8_2", "E_8_3", "E_8_5", "E_8_8", "E_8_9", "E_8_10", "E_8_11 E_8_11_1", "E_8_14", "E_9_2");
    }

    // ------------------------------------------------------------ helpers

    /** How many times the program has read the address (8 hex digits as sent) so far. */
    long reads(String addr) {
        return base.device.log().stream().filter(l -> l.startsWith("> 01455575" + addr)).count();
    }

    /** Taps the entry named name in the screen's grid gv_show (no screen follows). */
    void tap(Activity a, String name) throws Exception {
        android.widget.AdapterView<?> gv = a.findViewById(R.id.gv_show);
        waitFor("grid", 30000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() > 0);
        int pos = Y15JobsTest.gridNames(gv).indexOf(name);
        assertTrue(Y15JobsTest.gridNames(gv).toString(), pos >= 0);
        gv.performItemClick(((android.widget.ListAdapter) gv.getAdapter()).getView(pos, null, gv), pos, pos);
        Y15JobsTest.idle();
    }

    /** The acceptance-test grid (调整 → more → 验收试验). */
    Activity allow() throws Exception {
        return more(adjust(), R.string.allow_test);
    }

    /** The other-adjustments grid (调整 → more → 其他调整). */
    Activity other() throws Exception {
        return more(adjust(), R.string.other_adjust);
    }

    // ------------------------------------------------------------ E. adjust

    @Test
    public void levellingOneFloorThroughTheAps() throws Exception {
        regs.bytes(0x407148L, new byte[]{1});                       // APS lift: the per-floor page
        regs.bytes(0x408000L, Hex.decode("0010000000100000"));     // levelling table: DLS and 1F positions
        Activity lvl = more(adjust(), R.string.level_test);
        View row = floorRow(lvl);
        ((TextView) row.findViewById(R.id.et_value)).setText("5");  // 1F: 5 mm
        tap(row.findViewById(R.id.rb_low));                         // 1F stands low: raise it
        // the door not closed to the end (0x407126 != 0101): refused before the car is called
        tap(lvl.findViewById(R.id.bt_set));
        waitFor("door refusal", 30000, () -> dialogText().contains("请确认门关到底后，重试"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407230=")));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x407126L, Hex.decode("0101"));
        regs.bytes(0x4071E3L, new byte[]{1});                       // the car stands at 1F
        tap(lvl.findViewById(R.id.bt_set));
        waitFor("levelled", 30000, () -> wrote("@00407230=80100000"));
        assertTrue(wrote("@00407230=80000001"));
        assertTrue(wrote("@00407320=8010FFFF00010005"));
        assertEquals("0010A000", Hex.encode(regs.bytes(0x408004L, 4)));  // 1F raised by 5 mm (8192 a mm)
        waitFor("result", 30000, () -> dialogText().contains(lvl.getString(R.string.successfully)));
    }

    /** The levelling screen on an APS lift with its table; the 1F row as the list shows it. */
    View floorRow(Activity lvl) throws Exception {
        android.widget.ListView lv = lvl.findViewById(R.id.lv);
        waitFor("floors", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 8
                && lv.getChildCount() > 0);
        return lv.getChildAt(0);
    }

    @Test
    public void aRefusedFloorStillEndsDrcAndTheCallInhibit() throws Exception {
        regs.bytes(0x407148L, new byte[]{1});
        regs.bytes(0x408000L, Hex.decode("0010000000100000"));
        regs.bytes(0x407126L, Hex.decode("0101"));                  // door closed to the end
        Activity lvl = more(adjust(), R.string.level_test);
        View row = floorRow(lvl);
        ((TextView) row.findViewById(R.id.et_value)).setText("31"); // above 30 mm: refused
        tap(lvl.findViewById(R.id.bt_set));
        waitFor("range refusal", 30000, () -> dialogText().contains("1F" + lvl.getString(R.string.out_range)));
        assertTrue(wrote("@00407230=8010FFFF"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407320=")));
        assertTrue(regs.writes().toString(), wrote("@00407280=80000000") && wrote("@00407230=80100000"));
    }

    @Test
    public void allFloorsValueLevelsEveryFloor() throws Exception {
        regs.bytes(0x407148L, new byte[]{1});                       // APS lift: the per-floor page
        regs.bytes(0x40713FL, new byte[]{2});                       // two floors
        regs.bytes(0x408000L, Hex.decode("00100000001000000020000000300000"));  // DLS, 1F, 2F, ULS
        regs.bytes(0x407126L, Hex.decode("0101"));                  // door closed to the end
        Activity lvl = more(adjust(), R.string.level_test);
        android.widget.ListView lv = lvl.findViewById(R.id.lv);
        waitFor("floors", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        tap(lvl.findViewById(R.id.rb_all));                          // one value for all floors
        waitFor("shared row", 30000, () -> lv.getAdapter().getCount() == 1 && lv.getChildCount() > 0);
        View row = lv.getChildAt(0);
        ((TextView) row.findViewById(R.id.et_value)).setText("5");
        tap(row.findViewById(R.id.rb_low));
        tap(lvl.findViewById(R.id.bt_set));
        // the car stops at the floor the program calls
        waitFor("run ended", 90000, () -> {
            List<String> w = regs.writes();
            for (int i = w.size() - 1; i >= 0; i--) {
                if (w.get(i).startsWith("@00407230=800000")) {
                    regs.bytes(0x4071E3L, Hex.decode(w.get(i).substring(16)));
                    break;
                }
            }
            return w.contains("@00407230=80100000");
        });
        waitFor("result", 30000, () -> dialogText().contains(lvl.getString(R.string.successfully)));
        assertTrue(wrote("@00407320=8010FFFF00010005") && wrote("@00407320=8010FFFF00020005"));
        assertEquals("0010A000", Hex.encode(regs.bytes(0x408000L, 4)));  // DLS moves with 1F
        assertEquals("0010A000", Hex.encode(regs.bytes(0x408004L, 4)));  // 1F raised by 5 mm
        assertEquals("0020A000", Hex.encode(regs.bytes(0x408008L, 4)));  // 2F raised by 5 mm
        assertEquals("0030A000", Hex.encode(regs.bytes(0x40800CL, 4)));  // ULS moves with the top floor
    }

    @Test
    public void makerChoiceGoesIntoTheF002Request() throws Exception {
        Activity lvl = more(adjust(), R.string.level_test);          // no APS: the level page
        View adjustButton = lvl.findViewById(R.id.bt_adjust);
        waitFor("level page", 30000, adjustButton::isShown);
        tap(adjustButton);
        waitFor("maker question", 30000, () -> dialogText().contains("平层感应器厂商"));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        Activity maker = base.follow();
        assertEquals("com.fenvoto.mpua.adjust.Y15Level1Activity", maker.getClass().getName());
        tap(maker.findViewById(R.id.rb_02));
        tap(maker.findViewById(R.id.bt_start));
        waitFor("F002 request", 30000, () -> !host.Host.server().received("getMsgContent").isEmpty());
        String asked = host.Host.server().received("getMsgContent").get(0);
        assertTrue(asked, asked.contains("F002") && asked.contains("\"remark\":\"2\""));
    }

    @Test
    public void feedbackResetAndCarCall() throws Exception {
        SQLiteDatabase db = DnHelper2.getDBHelper(base.app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("ADDR", "80156E");
            cv.put("DATA", "0064");
            db.insert("COMPENSATIONRESET", null, cv);
        } finally {
            DnHelper2.getDBHelper(base.app).closeLink();
        }
        regs.bytes(0x80042EL, "QK".getBytes(java.nio.charset.StandardCharsets.US_ASCII));  // a tag with the reset
        Activity cp = more(adjust(), R.string.feed_back);
        waitFor("reset button", 30000, () -> cp.findViewById(R.id.bt_reset).isShown());
        tap(cp.findViewById(R.id.bt_reset));
        waitFor("reset", 30000, () -> dialogText().contains(cp.getString(R.string.successfully)));
        assertEquals("0064", Hex.encode(regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x71C, 2)));
        assertTrue(wrote("@004078E0=8004"));
        ShadowDialog.getLatestDialog().dismiss();
        // a floor above the top floor (8) is refused, then 3 is called
        waitFor("top floor polled", 30000, () -> Y15JobsTest.text(cp, R.id.tv_floor).endsWith("/8"));
        ((TextView) cp.findViewById(R.id.et_floor)).setText("9");
        tap(cp.findViewById(R.id.bt_call));
        waitFor("top-floor refusal", 30000, () -> dialogText().contains("大于总楼层数"));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) cp.findViewById(R.id.et_floor)).setText("3");
        tap(cp.findViewById(R.id.bt_call));
        waitFor("car call", 30000, () -> wrote("@00407230=80000003"));
    }

    // ------------------------------------------------------------ F. acceptance tests

    @Test
    public void emptyCageNeedsEmergencyElectricThenStarts() throws Exception {
        Activity ec = tapGrid(allow(), R.string.empty_cage);
        assertEquals("com.fenvoto.mpua.allow.EmptyCageActivity", ec.getClass().getName());
        waitFor("test mode", 30000, () -> wrote("@004072A0=CCCC8005"));
        TextView state = ec.findViewById(R.id.tv_empty_cage);
        waitFor("first result", 30000, () -> state.getText().toString().equals("空载曳引力测试"));
        // emergency electric operation (0x407294 bit 5) off: refused
        tap(ec.findViewById(R.id.bt_start));
        Y15JobsTest.idle();
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072A0=8005FFFF")));
        regs.bytes(0x407294L, new byte[]{0x20});
        waitFor("emergency electric seen", 30000, () -> {
            tap(ec.findViewById(R.id.bt_start));
            return wrote("@004072A0=8005FFFFA585");
        });
        waitFor("test running", 30000, () -> state.getText().toString().equals("空载曳引力测试中"));
    }

    @Test
    public void overspeedRefusedUntilTheModeIsEnteredThenRepeats() throws Exception {
        Activity os = tapGrid(allow(), R.string.over_speed_test);
        // status bit 15 clear: the test mode was not entered, the reasons are listed
        tap(os.findViewById(R.id.bt_test));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("refusal", 30000, () -> dialogText().contains(os.getString(R.string.super_test_info5)));
        assertTrue(wrote("@004072A0=8002FFFFA5A5"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072A0=8102")));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x407294L, Hex.decode("801F"));                  // test mode entered, conditions met
        tap(os.findViewById(R.id.bt_test));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("up-overspeed command", 30000, () -> wrote("@004072A0=8102FFFFA5A5"));
    }

    @Test
    public void safetyGearDrcThenRopeGripperState() throws Exception {
        regs.bytes(0x407123L, new byte[]{3});                       // floor 3
        regs.bytes(0x40713BL, new byte[]{0x28});                    // load 40 %
        Activity sg = tapGrid(allow(), R.string.safety_test);
        tap(sg.findViewById(R.id.bt_drc));
        waitFor("door-open prohibit", 30000, () -> wrote("@00407280=8000FFFF"));
        tap(sg.findViewById(R.id.bt_step));
        Activity rg = base.follow();
        assertEquals("com.fenvoto.mpua.allow.RopeGripperActivity", rg.getClass().getName());
        waitFor("car state", 30000, () -> Y15JobsTest.text(rg, R.id.tv_fl).equals("3"));
        assertEquals("40 %", Y15JobsTest.text(rg, R.id.tv_load));
    }

    @Test
    public void sealStarContactorRefusedWithoutItsPrerequisites() throws Exception {
        regs.bytes(0x800561L, new byte[]{0x0A});                    // contactor sealing fitted
        Activity ss = tapGrid(allow(), R.string.seal_star);
        View contactor = ss.findViewById(R.id.bt_contactor);
        waitFor("contactor entry", 30000, () -> contactor.getVisibility() == View.VISIBLE);
        tap(contactor);
        Activity sc = base.follow();
        waitFor("test mode", 30000, () -> wrote("@004072A0=CCCC8010"));
        tap(sc.findViewById(R.id.bt_seal));
        waitFor("prerequisites listed", 30000, () -> dialogText().contains("ACD非自动运转"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072A0=8010FFFF")));
    }

    @Test
    public void balanceCoefficientUpRunThenAnIncompleteResult() throws Exception {
        Activity prep = tapGrid(allow(), R.string.bc_test);
        tap(prep.findViewById(R.id.bt_test));
        Activity bc = base.follow();
        assertEquals("com.fenvoto.mpua.allow.BcTestActivity", bc.getClass().getName());
        tap(bc.findViewById(R.id.bt_up));
        waitFor("direction", 30000, () -> wrote("@00407230=8004FFFF"));
        waitFor("run", 30000, () -> wrote("@00407A50=8001"));
        assertTrue(wrote("@004084FC=00"));
        // no readings saved: the result says the data are incomplete, and the screen settles
        tap(bc.findViewById(R.id.bt_test));
        Activity show = base.follow();
        assertEquals("com.fenvoto.mpua.allow.BcShowActivity", show.getClass().getName());
        TextView result = show.findViewById(R.id.tv_show);
        String want = show.getString(R.string.result_no) + "\n" + show.getString(R.string.data_incomplete);
        long end = System.currentTimeMillis() + 8000;
        while (!want.contentEquals(result.getText()) && System.currentTimeMillis() < end) {
            settles(200);
            Thread.sleep(20);
        }
        assertEquals(want, result.getText().toString());
        assertTrue("the main loop never ends", settles(2000));
        assertTrue(!show.findViewById(R.id.bt_save).isEnabled());
    }

    @Test
    public void emptyLoadCoefficientFromAnUpAndADownRun() throws Exception {
        grant("E_8_6");
        regs.bytes(0x407123L, new byte[]{1});                       // the car at the lowest floor
        regs.bytes(0x407A40L, Hex.decode("FFFF03E80E74"));         // running: 10.00 A, 370.0 V
        regs.bytes(0x40712CL, Hex.decode("03E8"));                  // 1.000 m/s
        regs.bytes(0x8015D4L, Hex.decode("03E8"));                  // rated load 1000 kg
        Activity prep = tapGrid(allow(), R.string.empty_load_bc);
        tap(prep.findViewById(R.id.bt_test));
        Activity bc = base.follow();
        assertEquals("com.fenvoto.mpua.allow.BcTest0Activity", bc.getClass().getName());
        tap(bc.findViewById(R.id.bt_start));
        tap(bc.findViewById(R.id.bt_up));
        waitFor("up run", 30000, () -> wrote("@00407A50=8001") && text(bc, R.id.tv_speed).equals("1.000"));
        tap(bc.findViewById(R.id.bt_save));
        // saved: the save ends, as the start did, by writing 81
        waitFor("up saved", 30000, () -> regs.writes().stream().filter(w -> w.equals("@004084FC=81")).count() == 2);
        tap(bc.findViewById(R.id.bt_down));
        waitFor("down run", 30000, () -> wrote("@00407230=8002FFFF") && text(bc, R.id.tv_speed).equals("1.000"));
        tap(bc.findViewById(R.id.bt_save));
        String want = bc.getString(R.string.balance_coefficient) + " ： 0.56";
        waitFor("coefficient", 30000, () -> text(bc, R.id.tv_info).equals(want));
        assertTrue(dialogText().contains(want));
        assertTrue(!bc.findViewById(R.id.bt_sync).isShown());
    }

    @Test
    public void emptyLoadStartRefusedWhenTheFloorsCannotBeRead() throws Exception {
        grant("E_8_6");
        Activity prep = tapGrid(allow(), R.string.empty_load_bc);
        tap(prep.findViewById(R.id.bt_test));
        Activity bc = base.follow();
        // the controller leaves the reads of the car's floor and the top floor unanswered
        base.device.codec((q, r) -> Hex.encode(q).matches("0145557500407(123|13F).*") ? new byte[0] : null);
        tap(bc.findViewById(R.id.bt_start));
        waitFor("failure shown", 30000, () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                .contains(bc.getString(R.string.comm_error1)));
        tap(bc.findViewById(R.id.bt_save));
        waitFor("start refused", 30000, () -> dialogText().contains("请先点击 开始 按钮"));
    }

    /** Runs the main looper's due tasks one at a time, at most max; true when none is left. */
    static boolean settles(int max) {
        org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < max && !main.isIdle(); i++) main.runOneTask();
        return main.isIdle();
    }

    @Test
    public void ucmpPremiseTestingAndResetQuestion() throws Exception {
        regs.bytes(0x8004E2L, new byte[]{1});                       // UCM function configured
        regs.bytes(0x407295L, new byte[]{7});                       // preconditions 2-4
        regs.bytes(0x40712FL, new byte[]{5});                       // cut in
        Activity allow = allow();
        Activity premise = tapGrid(allow, R.string.ucmp_test);
        waitFor("UCM function read", 30000, () -> reads("008004E2") > 0);
        long read = System.currentTimeMillis();
        waitFor("its answer handled", 30000, () -> System.currentTimeMillis() > read + 300);
        tap(premise.findViewById(R.id.bt_test));
        long cutIn = reads("0040712F");
        Activity testing = base.follow();
        assertEquals("com.fenvoto.mpua.allow.UcmpTestingActivity", testing.getClass().getName());
        waitFor("cut-in state read", 30000, () -> reads("0040712F") > cutIn);
        // precondition 5 (0x402D3C = 1) not met: refused, nothing written
        tap(testing.findViewById(R.id.bt_ucm_test));
        waitFor("refusal", 30000, () -> dialogText().contains(testing.getString(R.string.ucmp_p5)));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072A0=8003")));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x402D3CL, new byte[]{1});
        tap(testing.findViewById(R.id.bt_ucm_test));
        waitFor("ucmp test", 30000, () -> wrote("@004072A0=8003FFFFA55A"));
        // the premise's result reaches the acceptance-test grid, which asks about the reset
        shadowOf(allow).receiveResult(premise.getIntent(), shadowOf(premise).getResultCode(), shadowOf(premise).getResultIntent());
        waitFor("reset question", 30000, () -> dialogText().contains(allow.getString(R.string.ucmp_reset_confirm)));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.negative);
        assertEquals("com.fenvoto.mpua.allow.UcmpResetActivity", base.follow().getClass().getName());
    }

    /** The seal-star screen's electric entry, past its warning: the electric sealing screen. */
    Activity sealElectric() throws Exception {
        Activity ss = tapGrid(allow(), R.string.seal_star);
        View electric = ss.findViewById(R.id.bt_electric);
        waitFor("electric entry", 30000, () -> electric.getVisibility() == View.VISIBLE);
        tap(electric);
        Activity warn = base.follow();
        tap(warn.findViewById(R.id.cb));
        tap(warn.findViewById(R.id.bt_confirm));
        return base.follow();
    }

    @Test
    public void sealStarElectricAfterTheWarningCallsAnotherFloor() throws Exception {
        regs.bytes(0x800561L, new byte[]{0x0A, 0x01});              // contactor and electric sealing fitted
        regs.bytes(0x407123L, new byte[]{2});                       // the car stands at 2F
        Activity se = sealElectric();
        assertEquals("com.fenvoto.mpua.allow.SealElectricActivity", se.getClass().getName());
        waitFor("test mode", 30000, () -> wrote("@004072A0=CCCC8015"));
        waitFor("car call shown", 30000, () -> se.findViewById(R.id.bt_call).isShown());
        ((TextView) se.findViewById(R.id.et_floor)).setText("2");
        tap(se.findViewById(R.id.bt_call));
        waitFor("same-floor refusal", 30000, () -> dialogText().contains("=当前层数"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407230=8000")));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) se.findViewById(R.id.et_floor)).setText("5");
        tap(se.findViewById(R.id.bt_call));
        waitFor("car call", 30000, () -> wrote("@00407230=80000005"));
    }

    @Test
    public void sealStarElectricRefusedStartLetsTheDoorsOpenAgain() throws Exception {
        regs.bytes(0x800561L, new byte[]{0x0A, 0x01});              // contactor and electric sealing fitted
        regs.bytes(0x407290L, new byte[]{0x02});                    // door lock made (status bit 9)
        Activity se = sealElectric();
        waitFor("test mode", 30000, () -> wrote("@004072A0=CCCC8015"));
        tap(se.findViewById(R.id.bt_seal));
        waitFor("start question", 30000, () -> dialogText().contains("TSG/T 7001"));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.positive);
        // ACD is not 37 (automatic): the start is refused with the unmet conditions
        waitFor("refusal", 30000, () -> dialogText().contains("ACD非自动运转"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072A0=8015FFFF")));
        // the door-open prohibit and the hall-call inhibit set for the check are lifted again
        java.util.List<String> w = regs.writes();
        assertTrue(w.toString(), w.contains("@00407280=8000FFFF") && w.contains("@00407230=8010FFFF"));
        assertEquals("@00407280=80000000", w.stream().filter(x -> x.startsWith("@00407280=")).reduce((x, y) -> y).get());
        assertEquals("@00407230=80100000", w.stream().filter(x -> x.startsWith("@00407230=")).reduce((x, y) -> y).get());
    }

    @Test
    public void scsCarHighSpeedTestNeedsEmergencyElectric() throws Exception {
        type32();
        Activity allow = allow();
        tap(allow, "安全钳联动测试");
        Activity scs = base.follow();
        waitFor("SCS mode", 30000, () -> wrote("@2001C2A0=CCCC8105"));
        tap(scs, "轿厢安全钳高速试验");
        Activity t = base.follow();
        waitFor("test mode", 30000, () -> wrote("@2001C2A0=CCCC8004"));
        tap(t.findViewById(R.id.bt_start));
        waitFor("refusal", 30000, () -> dialogText().contains("请切入紧急电动模式"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@2001C2A0=8105")));
    }

    // ------------------------------------------------------------ G. other

    @Test
    public void lowTemperatureSetBehindThePassword() throws Exception {
        Activity other = other();
        Activity p = tapGrid(other, R.string.low_t_set);
        assertEquals(zaltafen.yt.zaltafen.activity.ProtectActivity.class, p.getClass());
        ((TextView) p.findViewById(R.id.et_password)).setText("1234");
        tap(p.findViewById(R.id.bt_check));
        Y15JobsTest.idle();
        assertTrue(!p.isFinishing());
        ((TextView) p.findViewById(R.id.et_password)).setText("9876");
        tap(p.findViewById(R.id.bt_check));
        assertTrue(p.isFinishing());
        shadowOf(other).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitFor("set", 30000, () -> dialogText().contains("设定成功"));
        assertEquals("0002", Hex.encode(regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x628, 2)));
    }

    @Test
    public void finalLimitTestChecksTheFloorThenSwitchesInspectionOn() throws Exception {
        Activity warn = tapGrid(other(), R.string.limit_switch_test);
        tap(warn.findViewById(R.id.cb));
        tap(warn.findViewById(R.id.bt_confirm));
        Activity ls = base.follow();
        assertEquals("com.fenvoto.mpua.other.Y15LimitSwActivity", ls.getClass().getName());
        tap(ls.findViewById(R.id.rb_up));                            // the upper limit
        tap(ls.findViewById(R.id.bt_start));
        waitFor("floor refusal", 30000, () -> dialogText().contains("请确认电梯停于最高阶后，重试"));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x407123L, regs.bytes(0x40713FL, 1));            // at the top floor
        regs.bytes(0x4071B3L, new byte[]{0x33});                    // ACD 33: normal
        tap(ls.findViewById(R.id.bt_start));
        waitFor("inspection on", 30000, () -> wrote("@004071D0=8000FFFF"));
        // the controller never reports ACD 05 (inspection) here: the test stops before the run
        waitFor("ACD refusal", 30000, () -> dialogText().contains("ACD 33，请确认电梯正常后，重试-02"));
    }

    @Test
    public void leavingTheScreenSwitchesInspectionAndDrcOff() throws Exception {
        Activity warn = tapGrid(other(), R.string.limit_switch_test);
        tap(warn.findViewById(R.id.cb));
        tap(warn.findViewById(R.id.bt_confirm));
        Activity ls = base.follow();
        assertEquals("com.fenvoto.mpua.other.Y15LimitSwActivity", ls.getClass().getName());
        tap(ls.findViewById(R.id.bt_overhaul));
        waitFor("inspection on", 30000, () -> wrote("@004071D0=8000FFFF"));
        // the back key: the screen finishes and Android takes it down
        ls.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(ls.isFinishing());
        for (org.robolectric.android.controller.ActivityController<?> c : base.open) {
            if (c.get() == ls) c.pause().stop().destroy();
        }
        waitFor("inspection off", 30000, () -> wrote("@004071D0=80000000"));
        assertTrue(wrote("@00407280=80000000"));
    }

    @Test
    public void type32BoardGetsTheV1ScreenInItsTestMode() throws Exception {
        type32();
        Activity warn = tapGrid(other(), R.string.limit_switch_test);
        assertTrue(Y15JobsTest.text(warn, R.id.tv_info).startsWith("上极限位置测试"));
        tap(warn.findViewById(R.id.cb));
        tap(warn.findViewById(R.id.bt_confirm));
        Activity ls = base.follow();
        assertEquals("com.fenvoto.mpua.other.Y15LimitSwV1Activity", ls.getClass().getName());
        waitFor("test mode", 30000, () -> wrote("@2001C2A0=CCCC8005"));
    }

    @Test
    public void topRescueOnAType32Board() throws Exception {
        type32();
        Activity other = other();
        tap(other, other.getString(R.string.top_rescue));
        waitFor("question", 30000, () -> dialogText().contains("请确认是否进行顶层救援？"));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.positive);
        waitFor("sent", 30000, () -> dialogText().contains("指令已下发"));
        assertTrue(wrote("@2001C2A0=8017FFFFA581"));
    }

    // ------------------------------------------------------------ K. ETS guide

    @Test
    public void etsGuideReadsTheChannelAndCallsTheCar() throws Exception {
        regs.bytes(0x407148L, new byte[]{0x08});                    // configuration word bit 11: ETS fitted
        regs.bytes(Y15Controller.ETS_PARAMS + 2 * 0x2908, Hex.decode("0102"));
        Activity high = adjust();
        View guide = high.findViewById(R.id.bt_ets_guide);
        waitFor("ETS guide button", 30000, () -> guide.getVisibility() == View.VISIBLE);
        tap(guide);
        Activity ets = base.follow();
        assertEquals("com.fenvoto.mpua.ets.ETSGuideActivity", ets.getClass().getName());
        waitFor("channel A selected", 30000, () -> wrote("@00407C10=80002908"));
        tap(ets.findViewById(R.id.bt_up));
        waitFor("up call", 30000, () -> wrote("@00407230=8004FFFF"));
        tap(ets.findViewById(R.id.bt_dispose));
        assertEquals("com.fenvoto.mpua.fault.FaultCurrentActivity", base.follow().getClass().getName());
    }

    // ------------------------------------------------------------ F. acceptance tests, continued

    /** The lamp the light grid shows at pos: the drawable its image was made from (0: none yet). */
    static int lamp(android.widget.AbsListView grid, int pos) {
        View row = grid.getChildAt(pos);
        android.widget.ImageView iv = row == null ? null : row.findViewById(R.id.iv_1);
        return iv == null || iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sealStarElectricLampsShow10TApartFrom15B() throws Exception {
        grant("E_8_11 E_8_11_4");                                   // the lamp grid
        regs.bytes(0x800561L, new byte[]{0x0A, 0x01});              // contactor and electric sealing fitted
        regs.bytes(0x407291L, new byte[]{0x01});                    // status word bit 0: 10T made, 15B (bit 1) not
        Activity se = sealElectric();
        android.widget.AbsListView lamps = se.findViewById(R.id.gv_lamp);
        waitFor("lamps lit", 30000, () -> lamps.isShown() && lamp(lamps, 0) != 0);
        assertEquals("10T", ((TextView) lamps.getChildAt(3).findViewById(R.id.tv_1)).getText().toString());
        waitFor("10T on", 30000, () -> lamp(lamps, 3) == R.drawable.circle_02);
        assertEquals(R.drawable.circle_01, lamp(lamps, 1));         // 15B stays off
    }

    @Test
    public void overloadOperationWithAnUnreadDoorTimeStartsNothingAndRestoresNoZeros() throws Exception {
        grant("E_8_13");
        regs.bytes(0x407122L, Hex.decode("0003"));                  // car at floor 3
        regs.bytes(0x40712FL, new byte[]{0x37});                    // run code 37
        regs.bytes(0x408524L, Hex.decode("00C8"));                  // door time 200
        regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0808, Hex.decode("0001"));    // motor overheat protection on
        // the controller refuses the door-time read (error 02, illegal address)
        base.device.codec((q, m) -> q.length == 14 && (q[1] & 0xFF) == 0x45 && q[4] == 0x00 && q[5] == 0x40
                && q[6] == (byte) 0x85 && q[7] == 0x24 ? host.Crc16.sealed(new byte[]{0x01, (byte) 0xC5, 0x02}) : null);
        Activity oo = tapGrid(allow(), R.string.overload_operation_test);
        assertEquals("com.fenvoto.mpua.allow.OverloadOperateActivity", oo.getClass().getName());
        waitFor("door time asked", 30000, () -> reads("00408524") > 0 && reads("00407120") > 5);
        tap(oo.findViewById(R.id.bt_start));
        waitFor("start question", 30000, () -> dialogText().contains(oo.getString(R.string.overload_operation_test)));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("refusal", 30000, () -> dialogText().contains("未读取到运行参数"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(oo.findViewById(R.id.bt_stop));
        long polls = reads("00407120");
        waitFor("status polls after the stop", 30000, () -> reads("00407120") > polls + 10);
        // neither the door time nor the overheat protection is overwritten, with 0 or else
        assertTrue(regs.writes().toString(), regs.writes().stream().noneMatch(w -> w.startsWith("@00408524=")));
        assertEquals("0001", Hex.encode(regs.bytes(Y15Controller.INV_PARAMS + 2 * 0x0808, 2)));
    }
}
