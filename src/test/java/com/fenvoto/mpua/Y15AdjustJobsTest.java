package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import host.Hex;
import host.HostRunner;
import zaltafen.yt.R;

/**
 * Y15 (MPU-A) adjustments and acceptance tests, driven from Y15MainActivity's 调整 tile
 * and the sub-screens' "more" lists, against the device stand-in (Y15Controller on Y15Codec). The
 * login, lift and connect steps are Y15JobsTest's and the sub-menu permissions Y15MoreJobsTest's;
 * this class adds the adjustment, acceptance-test and temporary-cancel codes.
 */
@RunWith(HostRunner.class)
public class Y15AdjustJobsTest extends Y15TestSupport {
    @Before
    public void setUp() {
        grantAdjust();
    }

    // ------------------------------------------------------------ E. adjust

    @Test
    public void floorHeightLearningRefusedWithoutSw1ThenLearns() throws Exception {
        Activity high = adjust();
        // SW1 (0x4072D6 bit 7) off: refused before anything is written
        tap(high.findViewById(R.id.bt_test));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("refusal", 30000, () -> dialogText().contains(high.getString(R.string.dip_sw1_failed)));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072E0")));
        ShadowDialog.getLatestDialog().dismiss();
        // SW1 on, CLS on, DLS off: the learning command, then (learning mode reported) the run
        regs.bytes(0x4072D6L, new byte[]{(byte) 0xC0});
        tap(high.findViewById(R.id.bt_test));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("learning command", 30000, () -> wrote("@004072E0=8000FFFF"));
        waitFor("learning run", 30000, () -> wrote("@004072E0=8001FFFF"));
    }

    @Test
    public void loadCalibrationChecksSwitchesAndRange() throws Exception {
        regs.bytes(0x4072B0L, Hex.decode("0032"));                  // 50 % load, E-stop and SW1 bits clear
        Activity high = adjust();
        Activity load = more(high, R.string.load_test);
        waitFor("load", 30000, () -> Y15JobsTest.text(load, R.id.tv_load).equals("50%"));
        TextView value = load.findViewById(R.id.overload_setvalue);
        value.setText("105");
        tap(load.findViewById(R.id.bt_over));
        Y15JobsTest.idle();
        assertTrue(dialogText(), dialogText().contains(load.getString(R.string.estop_confirm))
                && dialogText().contains(load.getString(R.string.dip_sw1_on)));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x4072B0L, Hex.decode("0033"));
        regs.bytes(0x4072B7L, new byte[]{(byte) 0xC0});              // E-stop and SW1 confirmed
        waitFor("fresh poll", 30000, () -> Y15JobsTest.text(load, R.id.tv_load).equals("51%"));
        // outside 0-110 %: nothing written
        value.setText("120");
        tap(load.findViewById(R.id.bt_over));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.positive);
        waitFor("range refusal", 30000, () -> dialogText().contains(Messages.getString("FormLoad.33")));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@004072C0")));
        ShadowDialog.getLatestDialog().dismiss();
        value.setText("105");
        tap(load.findViewById(R.id.bt_over));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.positive);
        waitFor("overload set", 30000, () -> wrote("@004072C0=80020069"));
    }

    // ------------------------------------------------------------ F. acceptance tests

    @Test
    public void overloadCancelSwitchToggles() throws Exception {
        Activity allow = more(adjust(), R.string.allow_test);
        Activity ol = tapGrid(allow, R.string.overload_test);
        waitFor("test mode", 30000, () -> wrote("@004072A0=CCCC0000"));
        tap(ol.findViewById(R.id.bt_test));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("switch on", 30000, () -> Y15JobsTest.text(ol, R.id.tv_info).equals("超载取消开关: ON"));
        assertTrue(wrote("@004072A0=8000FFFF"));
        assertEquals("FFFF", Hex.encode(regs.bytes(0x407290L, 2)));
        tap(ol.findViewById(R.id.bt_test));
        Y15JobsTest.idle();
        Y15JobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_positive);
        waitFor("switch off", 30000, () -> Y15JobsTest.text(ol, R.id.tv_info).equals("超载取消开关: OFF"));
        assertTrue(wrote("@004072A0=80000000"));
    }

    @Test
    public void singleBrakeTestStartsAndStops() throws Exception {
        Activity allow = more(adjust(), R.string.allow_test);
        Activity sb = tapGrid(allow, R.string.brake_alone_test);
        String name = sb.getString(R.string.brake_alone_test);
        TextView bt = sb.findViewById(R.id.bt_test);
        waitFor("first poll", 30000, () -> bt.getText().toString().equals(name));
        tap(bt);
        waitFor("test running", 30000, () -> bt.getText().toString().equals(name + "中"));
        assertTrue(wrote("@004072A0=8004FFFFA584"));
        tap(bt);
        waitFor("test stopped", 30000, () -> bt.getText().toString().equals(name));
        assertTrue(wrote("@004072A0=80040000A584"));
    }

    @Test
    public void brakeCheckNeedsTheControllerReady() throws Exception {
        Activity allow = more(adjust(), R.string.allow_test);
        Activity br = tapGrid(allow, R.string.brake_test);
        // 0x407900 not 81: the controller is not ready, nothing is written
        tap(br.findViewById(R.id.brake_test));
        waitFor("refusal", 30000, () -> dialogText().contains(br.getString(R.string.brake_error_01)));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith("@00407910")));
        ShadowDialog.getLatestDialog().dismiss();
        regs.bytes(0x407900L, new byte[]{(byte) 0x81});
        tap(br.findViewById(R.id.brake_test));
        waitFor("brake detection", 30000, () -> wrote("@00407910=8000FFFF"));
    }

    // ------------------------------------------------------------ G. other

    @Test
    public void coastDistanceFromThePlacedZero() throws Exception {
        regs.bytes(0x4071BAL, Hex.decode("00010000"));              // brake position 8 mm
        Activity other = more(adjust(), R.string.other_adjust);
        Activity coast = tapGrid(other, R.string.coast_distance);
        tap(coast.findViewById(R.id.bt_place));
        waitFor("zero placed", 30000, () -> Y15JobsTest.text(coast, R.id.tv_current).equals("实时滑移距离：0 mm"));
        regs.bytes(0x4071BAL, Hex.decode("00014000"));              // the car slid to 10 mm
        waitFor("slide", 30000, () -> Y15JobsTest.text(coast, R.id.tv_current).equals("实时滑移距离：2 mm"));
    }

    @Test
    public void temporarySealCancel() throws Exception {
        Activity other = more(adjust(), R.string.other_adjust);
        Activity tc = tapGrid(other, R.string.temp_cancel);
        Activity seal = tapGrid(tc, R.string.seal_cancel);
        waitFor("mode", 30000, () -> wrote("@004072A0=CCCC8016"));
        tap(seal.findViewById(R.id.bt_cancel));
        waitFor("cancel", 30000, () -> wrote("@004072A0=8016FFFF6040"));
        tap(seal.findViewById(R.id.bt_stop));
        waitFor("stop", 30000, () -> wrote("@004072A0=801600006040"));
    }

    @Test
    public void brakeCancelShowsAFailedWrite() throws Exception {
        com.fenvoto.mpua.other.Y15CancelBrakeActivity.jump(base.connect());   // no grid lists this screen
        Activity brake = base.follow();
        waitFor("mode", 30000, () -> wrote("@004072A0=CCCC8004"));
        base.device.onlyAt("off");                                  // the controller stops answering
        tap(brake.findViewById(R.id.bt_cancel));
        waitFor("failure shown", 30000, () -> dialogText().contains(brake.getString(R.string.comm_error1)));
    }

    @Test
    public void torqueKeepsItsTenths() throws Exception {
        regs.bytes(0x801582L, Hex.decode("FD11"));                  // 0 % load up torque -75.1 %
        regs.bytes(host.Y15Controller.INV_PARAMS + 2 * 0x072B, Hex.decode("FD11"));
        Activity cp = more(adjust(), R.string.feed_back);
        tap(cp.findViewById(R.id.cb_set));                          // show the torque rows
        android.widget.GridView gv = cp.findViewById(R.id.gv_set);
        waitFor("torque rows", 30000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() == 4);
        shown(gv);
        // the grid's read of the four torques ends with 072E; the inverter mailbox is then free
        waitFor("torques read", 30000, () -> wrote("@004078E0=8002072E"));
        Thread.sleep(1000);
        android.view.View row = gv.getAdapter().getView(0, null, gv);
        gv.performItemClick(row, 0, 0);
        idle();
        Activity torque = base.follow();
        android.widget.EditText set = torque.findViewById(R.id.et_set);
        waitFor("current value", 30000, () -> !set.getText().toString().isEmpty());
        assertEquals("-75.1", set.getText().toString());
        tap(torque.findViewById(R.id.tv_ok));                      // set the value as shown
        waitFor("written", 30000, () -> regs.writes().stream().anyMatch(w -> w.startsWith("@004078E0=8000072B")));
        assertTrue(regs.writes().toString(), wrote("@004078E0=8000072BFD11"));
    }
}
