package com.garrilin.step;

import static com.garrilin.step.StepJobsTest.dialogWith;
import static com.garrilin.step.StepJobsTest.dismissDialogs;
import static com.garrilin.step.StepJobsTest.run;
import static com.garrilin.step.StepJobsTest.sleep;
import static com.garrilin.step.StepJobsTest.tap;
import static com.garrilin.step.StepJobsTest.texts;
import static com.garrilin.step.StepJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvoto.model.db.UpHelper;
import com.garrilin.step.ttoperator.AdjustFragment;
import com.garrilin.step.ttoperator.BTimeFragment;
import com.garrilin.step.ttoperator.DisplayFragment;
import com.garrilin.step.ttoperator.ETimeFragment;
import com.garrilin.step.ttoperator.PortXActivity;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.ServicesFragment;
import com.garrilin.step.ttoperator.TTParameterFragment;
import com.garrilin.step.ttoperator.view.CustomTextView;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.qmuiteam.qmui.widget.QMUIEmptyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.BleGattPeer;
import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Server;
import host.StepCodec;
import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * The STEP tool's remaining jobs, driven through its screens
 * against the STEP board stand-in over BLE and the server replacement.
 */
@RunWith(HostRunner.class)
public class StepMoreJobsTest {
    /** Singletons a fresh process would not have (as in zaltafen.yt.StartJobsTest). */
    private static final String[] SINGLETONS = {"zaltafen.yt.ythttps.OkHttpModel", "com.fenvoto.model.db.DnHelper",
            "com.fenvoto.model.db.DnHelper2", "com.fenvoto.model.db.UpHelper", "com.fenvoto.model.db.LocalHelper",
            "com.fenvoto.model.db.LogHelper", "zaltafen.yt.ytdatabase.MTDBHelper", "zaltafen.yt.ytdatabase.YTDBHelper",
            "zaltafen.yt.ytdatabase.MyDBHelper", "com.garrilin.mnk.mnk.M_UpHelper", "com.garrilin.mnk.mnk.M_DnHelper",
            "com.garrilin.step.step.S_DnHelper", "com.garrilin.step.step.S_UpHelper"};

    Application app;
    Server server;
    RegisterMap regs;
    Device board;
    ActivityController<TTOperateActivity> operate;
    ActivityController<?> other;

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
        app = RuntimeEnvironment.getApplication();
        server = Host.install();
        StepJobsTest.freshPhone(app);
        regs = new RegisterMap();
        regs.bytes(StepCodec.LIFT_NO, ascii("A1234567"));
        board = Host.bond(new Device("YT-STEP01", "00:15:83:00:00:31", regs).codec(new StepCodec()));
        BleGattPeer.attach(board, StepJobsTest.SERVICE, StepJobsTest.WRITE, StepJobsTest.NOTIFY);
    }

    @After
    public void tearDown() {
        // the screens' worker threads finish against the live board and views: first the ones
        // running, then the clock's polling loop, which stops on pause
        run(400);
        for (ActivityController<?> c : new ActivityController<?>[]{other, operate}) {
            if (c == null) continue;
            try {
                c.pause();
                run(600);
                c.stop().destroy();
                // the disconnect finishes on the main looper; a link left open would start the next test's heartbeat
                run(200);
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        Host.shutdown();
    }

    // ---------------------------------------------------------------- jobs

    /** With the cursor on a number, the input icon takes a value and keys it in digit by digit, then Enter. */
    @Test
    public void autoEnterAValueOnThePanel() {
        regs.bytes(StepCodec.LCD, StepCodec.page("Parameter", "F12", "  0025", ""));
        regs.word(StepCodec.CURSOR, 1 + 16 * 2 + 2);
        TTOperateActivity a = connected();
        View img = a.findViewById(R.id.img_input);
        until(() -> img.getVisibility() == View.VISIBLE, 30000);
        tap(img);
        run(100);
        typeInDialog("37", app.getString(R.string.queding));
        until(() -> lcdRow(0, 2).contains("0037") && lastKey() == 0x0001, 30000);
        CustomTextView lcd = a.findViewById(R.id.tv_lcd);
        until(() -> lcd.getTexts().contains("  0037"), 30000);
    }

    /** Auto-entry with the number flush against the line's right end: its digits are keyed in from its last column. */
    @Test
    public void autoEnterANumberAtTheLineEnd() {
        regs.bytes(StepCodec.LCD, StepCodec.page("Parameter", "F12", "            0025", ""));
        regs.word(StepCodec.CURSOR, 1 + 16 * 2 + 12);
        TTOperateActivity a = connected();
        View img = a.findViewById(R.id.img_input);
        until(() -> img.getVisibility() == View.VISIBLE, 30000);
        tap(img);
        run(100);
        typeInDialog("37", app.getString(R.string.queding));
        until(() -> lastKey() == 0x0001, 30000);
        assertEquals("            0037", lcdRow(0, 2));
    }

    /**
     * The activation screen's random code goes to the server, whose activation-code service
     * (a licence service) refuses whatever it was given: the failure shows and nothing is keyed in.
     */
    @Test
    public void activateTheBoard() {
        activationScreens();
        server.reply("activationCode", "{\"code\":0,\"message\":\"ok\",\"data\":\"10203040\"}");
        TTOperateActivity a = connected();
        int keys = regs.writes().size();
        enterFromMenu(a);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取失败："), 30000);
        assertEquals("获取失败：authorisation refused by the server stand-in", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("activationCode").get(0).contains("73519246"));
        run(1500);
        assertEquals("     00000000   ", lcdRow(1, 2));
        // only the Enter that opened the login page (and its release) reached the board
        List<String> after = regs.writes().subList(keys, regs.writes().size());
        String key = String.format("%04X=", StepCodec.KEY);
        assertTrue(after.toString(), after.stream().filter(w -> w.startsWith(key)).allMatch(w -> w.endsWith("=0001") || w.endsWith("=0000")));
        assertNull(dialogWith(app.getString(R.string.activiting)));
        assertEquals(1, regs.word(StepCodec.PAGE));
    }

    /** The board's parameter download is acked frame by frame, then the save dialog asks for a name. */
    @Test
    public void saveTheDownloadedParameterSet() throws Exception {
        for (int i = 0; i <= StepCodec.LAST_PARAM; i++) regs.word(i, i % 50);
        regs.bytes(StepCodec.LCD, StepCodec.page("MB TO TT", "Download", "Press Enter", ""));
        regs.word(StepCodec.DOWNLOAD, 1);
        TTOperateActivity a = connected();
        enterFromMenu(a);
        until(() -> shownTexts().contains(app.getString(R.string.save_params)), 30000);
        // every one of the 40 W frames (F0..F319, 8 a frame) was acked with W + its number and count
        assertEquals(40, board.log().stream().filter(l -> l.startsWith("> 020657")).count());
        EditText name = dialogEdit();
        assertTrue(name.getText().toString().endsWith(".json"));
        // an empty name is refused and the dialog stays
        name.setText("");
        tap(dialogWith(app.getString(R.string.save)));
        run(100);
        assertEquals(app.getString(R.string.empty_file), ShadowToast.getTextOfLatestToast());
        assertTrue(shownTexts().contains(app.getString(R.string.save_params)));
        name.setText("mine");
        tap(dialogWith(app.getString(R.string.save)));
        run(200);
        assertFalse(shownTexts().contains(app.getString(R.string.save_params)));
        assertEquals(app.getString(R.string.action_success), ShadowToast.getTextOfLatestToast());
        // mine.json in the operator's STEP folder holds the board's 320 values
        com.alibaba.fastjson.JSONObject saved = com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File(com.garrilin.step.ttoperator.util.FileUtils.getBaseDir(), "mine.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(320, saved.size());
        for (int i = 0; i < 320; i++) assertEquals("F" + i, i % 50, saved.getIntValue("F" + i));
    }

    /** The floor display text is read with AW and written with FW, 3 chars space-padded. */
    @Test
    public void floorDisplayText() {
        regs.bytes(StepCodec.DISPLAY + 4L * 2, ascii("3A "));
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "D3");
        View v = fragView(a, DisplayFragment.class);
        EditText edit = v.findViewById(R.id.edit_display);
        until(() -> "3A".equals(edit.getText().toString()), 30000);
        edit.setText("B1");
        tap(v.findViewById(R.id.btn_write));
        until(() -> " B1".equals(text(StepCodec.DISPLAY + 4L * 2, 3)), 30000);
    }

    /** The service window is read with AC and written with FC as plain HHmm digits from the picker. */
    @Test
    public void serviceFloorTimeWindow() {
        regs.bytes(StepCodec.SERVICE + 8L, ascii("08001730"));
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "S2");
        View v = fragView(a, ServicesFragment.class);
        TextView start = v.findViewById(R.id.start_time);
        TextView end = v.findViewById(R.id.end_time);
        until(() -> "08:00".equals(start.getText().toString()) && "17:30".equals(end.getText().toString()), 30000);
        tap(start);
        run(100);
        pick(-1, 9, 15, -1);
        until(() -> "09151730".equals(text(StepCodec.SERVICE + 8L, 8)), 30000);
        until(() -> "09:15".equals(start.getText().toString()), 30000);
    }

    /** Leaving the screen right after a service floor search (within its 300 ms) closes it cleanly and reads nothing more. */
    @Test
    public void leavingRightAfterAServiceSearch() {
        regs.bytes(StepCodec.SERVICE + 8L, ascii("08001730"));
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "S2");
        TextView start = fragView(a, ServicesFragment.class).findViewById(R.id.start_time);
        until(() -> "08:00".equals(start.getText().toString()), 30000);
        leaveRightAfterSearching(a, "S3");
    }

    /** Leaving the screen right after a floor display search (within its 30 ms) closes it cleanly and reads nothing more. */
    @Test
    public void leavingRightAfterADisplaySearch() {
        regs.bytes(StepCodec.DISPLAY + 4L * 2, ascii("3A "));
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "D3");
        EditText display = fragView(a, DisplayFragment.class).findViewById(R.id.edit_display);
        until(() -> "3A".equals(display.getText().toString()), 30000);
        leaveRightAfterSearching(a, "D4");
    }

    /** Leaving the screen right after a parameter search (within its 100 ms) closes it cleanly and reads nothing more. */
    @Test
    public void leavingRightAfterAParameterSearch() {
        regs.word(12, 25);
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "F12");
        EditText value = fragView(a, com.garrilin.step.ttoperator.ParameterFragment.class).findViewById(R.id.parameter_value);
        until(() -> "25".equals(value.getText().toString()), 30000);
        leaveRightAfterSearching(a, "F13");
    }

    /** The level fine adjust reads AN (-20) and writes FN0 up, then FN1 down (+20). */
    @Test
    public void levelFineAdjust() {
        regs.word(StepCodec.LEVEL_UP + 1, 25).word(StepCodec.LEVEL_DOWN + 1, 17);
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "A2");
        View v = fragView(a, AdjustFragment.class);
        EditText up = v.findViewById(R.id.ad_up);
        EditText down = v.findViewById(R.id.adjust_value);
        until(() -> "5".equals(up.getText().toString()) && "-3".equals(down.getText().toString()), 30000);
        up.setText("7");
        down.setText("-1");
        tap(v.findViewById(R.id.btn_write));
        until(() -> regs.word(StepCodec.LEVEL_DOWN + 1) == 19, 30000);
        List<String> w = regs.writes();
        assertTrue(w.indexOf(String.format("%04X=001B", StepCodec.LEVEL_UP + 1))
                < w.indexOf(String.format("%04X=0013", StepCodec.LEVEL_DOWN + 1)));
    }

    /** The board clock shows the A9 reply; the picker writes F9yyMMddHHmmss. */
    @Test
    public void boardClock() {
        regs.bytes(StepCodec.CLOCK, ascii("250102030405"));
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        search(a, "BT");
        View v = fragView(a, BTimeFragment.class);
        TextView time = v.findViewById(R.id.tv_time);
        until(() -> "2025-01-02 03:04:05".equals(time.getText().toString()), 30000);
        String yyMM = new SimpleDateFormat("yyMM", Locale.US).format(new Date());
        tap(time);
        run(100);
        pick(15, 10, 20, 30);
        until(() -> (yyMM + "15102030").equals(text(StepCodec.CLOCK, 12)), 30000);
    }

    /** The validity period: AE1/AE0 read; FE1 switches it on, FE0 sends the picked start with the end shown. */
    @Test
    public void validityPeriod() {
        regs.bytes(StepCodec.VALID_ON, ascii("0")).bytes(StepCodec.VALID, ascii("250101261231"));
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "ET");
        View v = fragView(a, ETimeFragment.class);
        TextView start = v.findViewById(R.id.enable_start);
        Switch on = v.findViewById(R.id.ck_open);
        until(() -> "2025-01-01".equals(start.getText().toString()), 30000);
        assertFalse(on.isChecked());
        tap(v.findViewById(R.id.tv_board_enable));
        until(() -> "1".equals(text(StepCodec.VALID_ON, 1)) && on.isChecked(), 30000);
        String yyMM = new SimpleDateFormat("yyMM", Locale.US).format(new Date());
        tap(start);
        run(100);
        pick(15, -1, -1, -1);
        until(() -> (yyMM + "15" + "261231").equals(text(StepCodec.VALID, 12)), 30000);
    }

    /** The input port list (AH); + raises a value and write sends FH. */
    @Test
    public void inputPortRedefinition() {
        regs.word(StepCodec.PORT_X, 3).word(StepCodec.PORT_X + 1, 0).word(StepCodec.PORT_X + 2, 5).word(StepCodec.PORT_X + 3, 99);
        RecyclerView list = openPortX();
        assertEquals("X1-轻载", ((TextView) row(list, 1).findViewById(R.id.desc)).getText().toString());
        tap(row(list, 0).findViewById(R.id.add));
        run(100);
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.value)).getText().toString());
        tap(row(list, 0).findViewById(R.id.tv_write));
        until(() -> regs.word(StepCodec.PORT_X + 1) == 1, 30000);
        assertEquals(5, regs.word(StepCodec.PORT_X + 2));
    }

    /** The light and waveform-save switches send FX + one digit each. */
    @Test
    public void fanLightAndWaveformSwitches() {
        TTOperateActivity a = connected();
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        tap(a.findViewById(R.id.switch_light));
        until(() -> regs.writes().contains(String.format("@%08X=3130", StepCodec.FX)), 30000);
        tap(a.findViewById(R.id.switch_wave));
        until(() -> regs.writes().contains(String.format("@%08X=3131", StepCodec.FX)), 30000);
    }

    /** Level 1 exports the whole set into an upload_factory row. */
    @Test
    public void exportTheWholeSet() {
        regs.word(12, 25).word(StepCodec.PORT_X, 1).word(StepCodec.PORT_X + 1, 7);
        regs.bytes(StepCodec.DISPLAY + 4L * 2, ascii("3A "));
        regs.bytes(StepCodec.SERVICE, ascii("07001900"));
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        tap(a.findViewById(R.id.tv_export));
        until(() -> dialogWith("确定") != null, 30000);
        tap(dialogWith("确定"));
        until(() -> dialogWith("确定") != null && texts(dialogWith("确定").getRootView()).contains("导出成功,请永大将参数表上传到服务器"), 60000);
        try (Cursor c = UpHelper.getDBHelper(app).openLink().rawQuery("select mfg, factory, node, data from upload_factory", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("A123456", c.getString(0));
            assertEquals("STEP", c.getString(1));
            assertEquals("3", c.getString(2));
            String data = c.getString(3);
            assertTrue(data, data.startsWith("F0-0,"));
            assertTrue(data, data.contains(",F12-25,") && data.contains(",LiftNo-A123456,") && data.contains(",DisPlay3-3A ,")
                    && data.contains(",X0-7,") && data.contains(",Service1-07:00-19:00,"));
        }
    }

    /** Level 1 imports the lift's factory set from the server and writes it to the board. */
    @Test
    public void importTheFactorySet() {
        server.reply("parameter", "{\"code\":0,\"message\":\"ok\",\"data\":{\"F12\":30,\"M3\":4,\"LiftNo\":\"B7654321\","
                + "\"DisPlay1\":\"1\",\"X1\":5,\"Y2\":3,\"Service1\":\"08:00-18:00\",\"Adjust1\":\"2|-3\","
                + "\"Validity_enable\":1,\"Validity_time\":\"2025-01-01/2026-12-31\"}}");
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        tap(a.findViewById(R.id.tv_import));
        until(() -> dialogWith("确定") != null, 30000);
        tap(dialogWith("确定"));
        until(() -> dialogWith("确定") != null && texts(dialogWith("确定").getRootView()).contains("导入成功"), 20000);
        assertTrue(server.received("parameter").get(0).contains("\"liftId\":\"A123456\""));
        assertEquals(30, regs.word(12));
        assertEquals(4, regs.word(319));
        assertEquals("B7654321", text(StepCodec.LIFT_NO, 8));
        assertEquals("  1", text(StepCodec.DISPLAY, 3));
        assertEquals(5, regs.word(StepCodec.PORT_X + 2));
        assertEquals(3, regs.word(StepCodec.PORT_Y + 3));
        assertEquals("08001800", text(StepCodec.SERVICE, 8));
        assertEquals(22, regs.word(StepCodec.LEVEL_UP));
        assertEquals(17, regs.word(StepCodec.LEVEL_DOWN));
        assertEquals("1", text(StepCodec.VALID_ON, 1));
        assertEquals("250101261231", text(StepCodec.VALID, 12));
    }

    /** The factory-set import on a board without a lift number: cancelling the number prompt closes the import's progress dialog. */
    @Test
    public void importCancelledAtTheLiftNumberPrompt() {
        regs.bytes(StepCodec.LIFT_NO, ascii("        "));
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        tap(a.findViewById(R.id.tv_import));
        until(() -> dialogWith("确定") != null, 30000);
        tap(dialogWith("确定"));
        until(() -> shownTexts().contains("请输入电梯编号") && dialogWith("取消") != null, 30000);
        assertTrue(shownTexts().toString(), shownTexts().contains("开始导入"));
        tap(dialogWith("取消"));
        run(300);
        assertFalse(shownTexts().toString(), shownTexts().contains("开始导入"));
        assertTrue(server.received("parameter").isEmpty());
    }

    /**
     * After a real sign-in: the sync's STEP tables (PARAMSTEP levels, BASESM task rows) land in
     * the STEP download file beside MNK's; the operator screen reads the server's levels (F12 is
     * level 3, so level 3 may write it; F13, not listed, stays level 1) and the connect writes only
     * the STEP task row.
     */
    @Test
    public void signInGivesTheServersParameterLevels() throws Exception {
        server.table("MOB", "[{\"EMPLOYEE_NO\":\"E1001\",\"OLM_GROUP\":\"4\",\"SDATE\":\"2099-12-31\",\"LOCATION_TAG\":\"0\"}]");
        server.table("USERPERMISSION", "[{\"MODULE_CODE\":\"C\",\"SUBMODULE_CODE\":\"C_0\",\"TAG\":\"MD\"}]");
        server.table("PARAMSTEP", "[{\"ADDRESS\":\"F12\",\"PARAM_LEVEL\":\"3\"}]");
        server.table("BASESM", "[{\"MODEL\":\"STEP\",\"ADDRESS\":\"20\",\"DATA\":\"7\",\"MFG_NO\":\"A123456\",\"READLENGTH\":\"1\"},"
                + "{\"MODEL\":\"MONARCH\",\"ADDRESS\":\"21\",\"DATA\":\"9\",\"MFG_NO\":\"A123456\",\"READLENGTH\":\"1\"}]");
        server.reply("getServertime", "{\"code\":0,\"data\":\"2026-12-14 08:00:00\",\"userInfo\":{\"pwdFlag\":\"1\",\"password\":\"pw1\",\"version\":\"1.0\"}}");
        signIn("E1001", "pw1");

        TTOperateActivity a = connected();
        assertEquals(7, regs.word(20));
        assertEquals(0, regs.word(21));
        regs.word(12, 25);
        pickLevel(a, "3");
        search(a, "F13");
        View v = fragView(a, com.garrilin.step.ttoperator.ParameterFragment.class);
        assertEquals(View.GONE, v.findViewById(R.id.btn_write).getVisibility());
        search(a, "F12");
        EditText value = v.findViewById(R.id.parameter_value);
        until(() -> "25".equals(value.getText().toString()), 30000);
        View write = v.findViewById(R.id.btn_write);
        assertTrue(write.isShown());
        value.setText("30");
        tap(write);
        until(() -> regs.word(12) == 30, 30000);
    }

    // ---------------------------------------------------------------- rules

    /** A panel value with no digits is not keyed in, and no Enter is pressed. */
    @Test
    public void panelValueWithoutDigitsEntersNothing() {
        regs.bytes(StepCodec.LCD, StepCodec.page("Parameter", "F12", "  0025", ""));
        regs.word(StepCodec.CURSOR, 1 + 16 * 2 + 2);
        TTOperateActivity a = connected();
        View img = a.findViewById(R.id.img_input);
        until(() -> img.getVisibility() == View.VISIBLE, 30000);
        int keys = regs.writes().size();
        tap(img);
        run(100);
        typeInDialog("abc", app.getString(R.string.queding));
        run(1500);
        assertEquals(keys, regs.writes().size());
        assertEquals("  0025          ", lcdRow(0, 2));
    }

    /** Floor 0 is no floor for the display and service searches; a non-integer adjust value is refused. */
    @Test
    public void floorAndAdjustInputChecks() {
        TTOperateActivity a = connected();
        pickLevel(a, "2");
        search(a, "D0");
        run(200);
        assertTrue(texts(fragView(a, DisplayFragment.class).findViewById(R.id.empty_view)).contains("无此楼层"));
        search(a, "S0");
        run(400);
        assertTrue(texts(fragView(a, ServicesFragment.class).findViewById(R.id.btn_empty)).contains("无此楼层"));
        search(a, "A1");
        View v = fragView(a, AdjustFragment.class);
        EditText up = v.findViewById(R.id.ad_up);
        until(() -> "-20".equals(up.getText().toString()), 30000);
        up.setText("1.5");
        tap(v.findViewById(R.id.btn_write));
        assertEquals("输入值不合法", ShadowToast.getTextOfLatestToast());
        assertFalse(regs.writes().stream().anyMatch(w -> w.startsWith(String.format("%04X=", StepCodec.LEVEL_UP))));
    }

    /** Rights level 3 reads but cannot write: the write buttons are hidden and the pickers do not open. */
    @Test
    public void levelThreeCannotWrite() {
        TTOperateActivity a = connected();
        pickLevel(a, "3");
        search(a, "A1");
        assertEquals(View.GONE, fragView(a, AdjustFragment.class).findViewById(R.id.btn_write).getVisibility());
        search(a, "S1");
        run(400);
        tap(fragView(a, ServicesFragment.class).findViewById(R.id.start_time));
        run(100);
        assertTrue(pickers().isEmpty());
    }

    /** Two inputs with the same function value are refused with a list of them; nothing is written. */
    @Test
    public void inputPortsWithTheSameValueAreRefused() {
        regs.word(StepCodec.PORT_X, 2).word(StepCodec.PORT_X + 1, 4).word(StepCodec.PORT_X + 2, 5);
        RecyclerView list = openPortX();
        tap(row(list, 0).findViewById(R.id.add));
        run(100);
        tap(row(list, 0).findViewById(R.id.tv_write));
        run(300);
        View msg = dialogWith("确定");
        assertNotNull(msg);
        assertTrue(texts(msg.getRootView()).contains("以下输入点有相同的值：X0,X1。请确保输入点的值不能重复！"));
        assertTrue(regs.writes().stream().noneMatch(w -> w.startsWith(String.format("%04X=", StepCodec.PORT_X + 1))));
    }

    /** A port write reply too short to hold the status byte shows as a failure. */
    @Test
    public void shortPortWriteReplyIsAFailure() {
        regs.word(StepCodec.PORT_X, 1).word(StepCodec.PORT_X + 1, 0);
        RecyclerView list = openPortX();
        board.codec((req, r) -> req.length > 4 && req[3] == 'F' && req[4] == 'H' ? new byte[]{0x02, 'F', 'H', 0x03} : null);
        tap(row(list, 0).findViewById(R.id.add));
        run(100);
        tap(row(list, 0).findViewById(R.id.tv_write));
        until(() -> app.getString(R.string.action_failure).equals(ShadowToast.getTextOfLatestToast()), 30000);
    }

    // ---------------------------------------------------------------- driving

    /** Signs in on the program's Login screen (reached through the start guide), as a user does. */
    void signIn(String name, String pwd) {
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        zaltafen.yt.zaltafen.MySettings.PwdCnt = 4;
        ActivityController<zaltafen.yt.zaltafen.AnimGuideActivity> guide = Robolectric.buildActivity(
                zaltafen.yt.zaltafen.AnimGuideActivity.class, new Intent(app, zaltafen.yt.zaltafen.AnimGuideActivity.class)).setup();
        until(() -> shadowOf(guide.get()).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(zaltafen.yt.zaltafen.LoginActivity.class.getName(), next.getComponent().getClassName());
        android.app.Activity login = Robolectric.buildActivity(zaltafen.yt.zaltafen.LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.loginname)).setText(name);
        ((EditText) login.findViewById(R.id.loginpwd)).setText(pwd);
        View button = login.findViewById(R.id.login);
        assertTrue(button.isShown());
        tap(button);
        until(() -> shadowOf(login).peekNextStartedActivity() != null, 30000);
        shadowOf(login).getNextStartedActivity();
    }

    /** Page 0 is the function menu on 激活; Enter shows the login page (code line with the cursor, random code on line 4), its Enter page 2. */
    void activationScreens() {
        regs.bytes(StepCodec.LCD, StepCodec.page("功能", "", "激活", ""));
        regs.word(StepCodec.ENTER, 2);
        regs.bytes(StepCodec.LCD + 64, StepCodec.page("输入密码", "", "     00000000", "    73519246"));
        regs.word(StepCodec.CURSOR + 1, 1 + 16 * 2 + 5);
        regs.word(StepCodec.ENTER + 1, 3);
        regs.bytes(StepCodec.LCD + 128, StepCodec.page("OK", "", "", ""));
    }

    void enterFromMenu(TTOperateActivity a) {
        CustomTextView lcd = a.findViewById(R.id.tv_lcd);
        until(() -> lcd.getTexts().length() > 0, 30000);
        tap(a.findViewById(R.id.btn_enter));
    }

    TTOperateActivity connected() {
        ActivityController<MainStepActivity> main = Robolectric.buildActivity(MainStepActivity.class).setup();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000);
        operate = Robolectric.buildActivity(TTOperateActivity.class, next[0]).setup().visible();
        main.pause().stop().destroy();
        dismissDialogs();
        TTOperateActivity a = operate.get();
        tap(a.findViewById(R.id.search));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<ScanDeviceActivity> scan = Robolectric.buildActivity(ScanDeviceActivity.class, i).setup().visible();
        tap(scan.get().findViewById(R.id.tv_stop));
        android.widget.ListView list = scan.get().findViewById(R.id.device_list);
        until(() -> list.getAdapter().getCount() > 0, 30000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        scan.pause().stop().destroy();
        until(() -> dialogWith(app.getString(R.string.queding)) != null, 30000);
        tap(dialogWith(app.getString(R.string.queding)));
        // the sync ends by clearing the board's fault log (FR2)
        until(() -> board.log().stream().anyMatch(l -> l.startsWith("> 02464646523")), 40000);
        run(500);
        return a;
    }

    RecyclerView openPortX() {
        TTOperateActivity a = connected();
        pickLevel(a, "1");
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        tap(a.findViewById(R.id.port_x));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PortXActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<PortXActivity> c = Robolectric.buildActivity(PortXActivity.class, i).setup().visible();
        other = c;
        RecyclerView list = c.get().findViewById(R.id.recycler);
        until(() -> list.getAdapter().getItemCount() == regs.word(StepCodec.PORT_X), 30000);
        run(200);
        return list;
    }

    static View row(RecyclerView list, int pos) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
        assertNotNull(h);
        return h.itemView;
    }

    void pickLevel(TTOperateActivity a, String level) {
        tap(a.findViewById(R.id.btn_permission));
        run(100);
        View item = dialogWith(level);
        assertNotNull(item);
        // the item row takes the click, not its label
        while (!(item instanceof com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView) && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        tap(item);
        run(100);
        assertEquals(Integer.parseInt(level), com.garrilin.step.tool.SPTool.get(a, "Authlevel", 0));
    }

    void search(TTOperateActivity a, String text) {
        ((RadioButton) a.findViewById(R.id.rb_menu)).setChecked(true);
        run(100);
        EditText edit = a.findViewById(R.id.edit_search);
        edit.setText(text);
        // the search box takes one search a second
        while (System.currentTimeMillis() - StepJobsTest.lastSearch < 1100) sleep(20);
        StepJobsTest.lastSearch = System.currentTimeMillis();
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run(600);
    }

    /** Searches for text, leaves the screen at once and asserts that nothing more reaches the board. */
    void leaveRightAfterSearching(TTOperateActivity a, String text) {
        run(400);
        EditText edit = a.findViewById(R.id.edit_search);
        edit.setText(text);
        while (System.currentTimeMillis() - StepJobsTest.lastSearch < 1100) sleep(20);
        StepJobsTest.lastSearch = System.currentTimeMillis();
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        operate.pause().stop().destroy();
        operate = null;
        int sent = board.log().size();
        run(600);
        assertEquals(board.log().subList(sent, board.log().size()).toString(), sent, board.log().size());
    }

    static View fragView(TTOperateActivity a, Class<? extends Fragment> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof TTParameterFragment)) continue;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(c)) return c.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The NumberPicker wheels of the picker dialog showing, in column order. */
    static List<NumberPicker> pickers() {
        List<NumberPicker> out = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) collectPickers(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    static void collectPickers(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) {
            out.add((NumberPicker) v);
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectPickers(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Sets the wheels the picker shows (6: year..second, 3: year..day, 2: hour and minute) to the
     * given day, hour, minute and second (−1 keeps a wheel; year and month stay as shown), then
     * confirms.
     */
    static void pick(int day, int hour, int minute, int second) {
        List<NumberPicker> wheels = pickers();
        int[] want = {day, hour, minute, second};
        int firstColumn = wheels.size() == 2 ? 3 : 0;
        for (int i = 0; i < wheels.size(); i++) {
            int w = firstColumn + i - 2;
            if (w >= 0 && w < want.length && want[w] >= 0) wheels.get(i).setValue(want[w]);
        }
        View ok = dialogWith("确定");
        assertNotNull(shownTexts().toString(), ok);
        tap(ok);
        run(100);
    }

    static List<String> shownTexts() {
        List<String> out = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d.getWindow() == null) continue;
            // QMUI ends dialog titles with a zero-width space
            for (String t : texts(d.getWindow().getDecorView())) out.add(t.replace("\u200B", ""));
        }
        return out;
    }

    void typeInDialog(String value, String button) {
        EditText edit = dialogEdit();
        edit.setText(value);
        View b = dialogWith(button);
        assertNotNull(b);
        tap(b);
        run(100);
    }

    static EditText dialogEdit() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                EditText e = findEdit(d.getWindow().getDecorView());
                if (e != null) return e;
            }
        }
        throw new AssertionError("no dialog with a text box");
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    int lastKey() {
        List<String> w = regs.writes();
        String prefix = String.format("%04X=", StepCodec.KEY);
        for (int i = w.size() - 1; i >= 0; i--) {
            if (w.get(i).startsWith(prefix)) return Integer.parseInt(w.get(i).substring(5), 16);
        }
        return -1;
    }

    String lcdRow(int page, int row) {
        return text(StepCodec.LCD + 64L * page + 16L * row, 16);
    }

    String text(long addr, int len) {
        return new String(regs.bytes(addr, len), StandardCharsets.ISO_8859_1).replace('\0', ' ');
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
