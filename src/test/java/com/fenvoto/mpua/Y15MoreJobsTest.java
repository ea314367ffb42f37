package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.Hex;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;

/**
 * The remaining Y15 (MPU-A) jobs, driven from Y15MainActivity through its tiles and the sub-screens'
 * "more" lists (models/Y15Dialog), against the device stand-in (Y15Controller on Y15Codec). The login,
 * MFGSPEC and connect steps are Y15JobsTest's; this class adds the permissions the sub-menus need.
 */
@RunWith(HostRunner.class)
public class Y15MoreJobsTest extends Y15TestSupport {
    @Before
    public void setUp() {
        grantMore();
    }

    // ------------------------------------------------------------ C. faults

    @Test
    public void historyCounts() throws Exception {
        regs.bytes(0x200C00L + 0x40 + 2 * 5, Hex.decode("0007"));    // block 1, slot 5: fault 25 counted 7 times
        Y15MainActivity a = base.connect();
        Activity cur = base.openTile(a, R.string.fault_clear);
        Activity f = more(cur, R.string.fault_history);
        ListView lv = f.findViewById(R.id.lv_count);
        waitFor("history list", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("25", ((TextView) row.findViewById(R.id.tv_code)).getText().toString());
        assertEquals("7", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
    }

    // ------------------------------------------------------------ I. system

    @Test
    public void clockFromServerTime() throws Exception {
        Y15MainActivity a = base.connect();
        Activity sys = base.openTile(a, R.string.system_y15);
        Activity t = more(sys, R.string.time_set);
        tap(t.findViewById(R.id.bt_set));
        waitFor("clock set", 30000, () -> dialogText().contains(a.getString(R.string.successfully)));
        // 2024-05-06 07:08:09 is a Monday (Calendar day 2)
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407540=80002405060207080900"));
        waitFor("clock shown", 30000, () -> text(t, R.id.tv_time).equals(Y15JobsTest.SERVER_TIME));
    }

    // ------------------------------------------------------------ B. state

    @Test
    public void runRecordAndCounterReset() throws Exception {
        regs.bytes(0x407150L, Hex.decode("00000064"));              // 100 hours run
        regs.bytes(0x407150L + 40, Hex.decode("00001388"));         // run length 5000 mm
        Y15MainActivity a = base.connect();
        new SharedUser(base.app).setGroup("4");                     // the reset button is group 4's
        Activity st = base.openTile(a, R.string.Status_15);
        Activity run = more(st, R.string.run);
        waitFor("run record", 30000, () -> text(run, R.id.y12runtimeh).equals("100"));
        assertEquals("5000mm", text(run, R.id.y12runlengthe));
        assertEquals(View.VISIBLE, run.findViewById(R.id.bt_reset).getVisibility());
        // delivered lift (0x407B20 != 81): refused
        tap(run.findViewById(R.id.bt_reset));
        waitFor("refusal", 30000, () -> dialogText().contains("已交车现场"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407190")));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x407B20L, new byte[]{(byte) 0x81});
        tap(run.findViewById(R.id.bt_reset));
        waitFor("reset", 30000, () -> dialogText().contains("走行资料清零成功"));
        List<String> w = regs.writes();
        assertTrue(w.toString(), w.contains("@00407190=80000000000000000000") && w.contains("@00407190=800300000000"));
    }

    @Test
    public void midFloorCurrentAndVoltage() throws Exception {
        regs.bytes(0x407A40L, Hex.decode("FFFF00C80DAC"));           // done, 2.00 A, 350.0 V
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity vi = more(st, R.string.mid_floor_electricity);
        tap(vi.findViewById(R.id.bt_read));
        waitFor("measure command", 30000, () -> regs.writes().contains("@00407A50=8001"));
        waitFor("current", 30000, () -> text(vi, R.id.y12circuite).equals("2.00 A"));
        assertEquals("350.0 V", text(vi, R.id.y12voltagee));
    }

    @Test
    public void fireStateNeedsNoRemedy() throws Exception {
        Y15MainActivity a = base.connect();
        Activity st = base.openTile(a, R.string.Status_15);
        Activity fire = more(st, R.string.fire_state);
        // without the fire-room choice the check only explains that nothing needs adjusting
        tap(fire.findViewById(R.id.bt_start));
        idle();
        assertTrue(dialogText(), dialogText().contains("未选择消防控制室"));
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        ((android.widget.CompoundButton) fire.findViewById(R.id.cb_fire)).setChecked(true);
        tap(fire.findViewById(R.id.bt_start));
        idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        // 0x800558 = 00: the fire setting is already right, "(01)", nothing asked of the server
        waitFor("fire result", 30000, () -> dialogText().contains(a.getString(R.string.fire_control_on) + "(01)"));
        assertTrue(base.device.log().stream().anyMatch(l -> l.startsWith("> 0145557500800558")));
    }

    // ------------------------------------------------------------ H. operation

    @Test
    public void drcToggleAndCallInhibitRefused() throws Exception {
        // an MPB software that has the hall-call inhibit button (MPBSF3R06.00.0 or later)
        regs.bytes(0x4076E0L, "MPBSF3R10000".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Y15MainActivity a = base.connect();
        Activity drc = base.openTile(a, R.string.operation);
        tap(drc.findViewById(R.id.bt_drc));
        waitFor("DRC on", 30000, () -> regs.writes().contains("@00407280=8000FFFF"));
        waitFor("DRC state", 30000, () -> Hex.encode(regs.bytes(0x407270L, 2)).equals("FFFF"));
        // the hall-call inhibit: this controller leaves 0x4071E6 bit 0 clear, so the version lacks it
        waitFor("inhibit button", 30000, () -> drc.findViewById(R.id.bt_allow).isShown());
        tap(drc.findViewById(R.id.bt_allow));
        waitFor("inhibit refused", 30000, () -> dialogText().contains("当前版本暂无此功能"));
        assertTrue(regs.writes().contains("@00407230=8010FFFF"));
        assertEquals("外呼叫车禁止", text(drc, R.id.bt_allow));
    }

    /** Types value in the speed dialog and confirms. */
    void speed(Activity call, String value) throws InterruptedException {
        waitFor("speed button", 30000, () -> call.findViewById(R.id.bt_speed).isShown());
        tap(call.findViewById(R.id.bt_speed));
        idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        Dialog et = ShadowDialog.getLatestDialog();
        ((TextView) et.findViewById(R.id.ed_input)).setText(value);
        Y15JobsTest.click(et, R.id.positive);
    }

    @Test
    public void speedSetWithinTheLimit() throws Exception {
        regs.bytes(0x407370L, Hex.decode("0096"));                  // the limit: 150 m/min
        grant("E_4_2 E_4_2_2");                                     // the speed button
        Y15MainActivity a = base.connect();
        Activity drc = base.openTile(a, R.string.operation);
        Activity call = more(drc, R.string.call_car);
        speed(call, "200");
        waitFor("over the limit", 30000, () -> dialogText().contains(a.getString(R.string.speed_set_max)));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407380")));
        ShadowDialog.getLatestDialog().dismiss();
        speed(call, "60");
        waitFor("speed set", 30000, () -> dialogText().contains(a.getString(R.string.successfully)));
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407380=8000003C"));
    }

    @Test
    public void setModeKeepsTheFloorsAlreadyEnabled() throws Exception {
        regs.bytes(0x407209L, new byte[]{0x01});                    // call-enable mask: only 1F enabled
        Y15MainActivity a = base.connect();
        Activity drc = base.openTile(a, R.string.operation);
        Activity call = more(drc, R.string.call_car);
        android.widget.LinearLayout columns = call.findViewById(R.id.y12lnbuttons);
        waitFor("floor buttons", 30000, () -> columns.getChildCount() > 0
                && ((android.view.ViewGroup) columns.getChildAt(0)).getChildCount() == 8);
        android.view.ViewGroup first = (android.view.ViewGroup) columns.getChildAt(0);
        long polls = base.device.log().stream().filter(l -> l.startsWith("> 01455575004071E0")).count();
        waitFor("status polled", 30000, () -> base.device.log().stream().filter(l -> l.startsWith("> 01455575004071E0")).count() > polls);
        Thread.sleep(400);
        idle();
        tap(call.findViewById(R.id.bt_set));                        // set mode: the buttons show the mask
        assertEquals(android.graphics.Color.WHITE, ((TextView) first.getChildAt(0)).getCurrentTextColor());  // 1F enabled
        assertEquals(android.graphics.Color.BLACK, ((TextView) first.getChildAt(1)).getCurrentTextColor());
        tap(first.getChildAt(1));                                   // enable 2F as well
        assertEquals(android.graphics.Color.WHITE, ((TextView) first.getChildAt(1)).getCurrentTextColor());
        tap(call.findViewById(R.id.bt_set));
        tap(call.findViewById(R.id.bt_mode_change));
        idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("mask written", 30000, () -> regs.writes().stream().anyMatch(w -> w.startsWith("@00407230=8001")));
        assertTrue(regs.writes().toString(), wrote("@00407230=8001FFFF" + "000000000000000000000000000000" + "03"));
    }

    @Test
    public void inspectionOnAndOff() throws Exception {
        Y15MainActivity a = base.connect();
        Activity drc = base.openTile(a, R.string.operation);
        Activity oh = more(drc, R.string.maintain);
        android.widget.Switch sw = oh.findViewById(R.id.sw_overhaul);
        waitFor("first poll", 30000, () -> base.device.log().stream().anyMatch(l -> l.startsWith("> 01455575004071B0")));
        tap(oh.findViewById(R.id.ll_overhaul));
        idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("inspection on", 30000, sw::isChecked);
        assertEquals("FFFF", Hex.encode(regs.bytes(0x4071B0L, 2)));
        tap(oh.findViewById(R.id.ll_overhaul));
        idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("inspection off", 30000, () -> !sw.isChecked());
        assertEquals("0000", Hex.encode(regs.bytes(0x4071B0L, 2)));
    }

    @Test
    public void inspectionRunStopsWhenRunIsLetGo() throws Exception {
        Y15MainActivity a = base.connect();
        Activity drc = base.openTile(a, R.string.operation);
        Activity oh = more(drc, R.string.maintain);
        waitFor("first poll", 30000, () -> base.device.log().stream().anyMatch(l -> l.startsWith("> 01455575004071B0")));
        View run = oh.findViewById(R.id.bt_run);
        View up = oh.findViewById(R.id.bt_up);
        shown(run);
        shown(up);
        run.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        up.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor("up run", 30000, () -> wrote("@004071D0=8001FFFF"));
        run.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));   // up still held
        int n = regs.writes().size();
        Thread.sleep(500);
        List<String> after = regs.writes().subList(n, regs.writes().size());
        assertTrue(after.toString(), after.stream().noneMatch("@004071D0=8001FFFF"::equals));
        assertTrue(wrote("@004071D0=80010000"));
    }
}
