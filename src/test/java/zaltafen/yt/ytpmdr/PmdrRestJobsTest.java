package zaltafen.yt.ytpmdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.LocalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.activity.DrModifyIdActivity;
import zaltafen.yt.ytpmdr.activity.DrSensorDnActivity;
import zaltafen.yt.ytpmdr.activity.DrState2Activity;
import zaltafen.yt.ytpmdr.activity.DrToolActivity;
import zaltafen.yt.ytpmdr.activity.ParamImportActivity;

/** The remaining PMDR/XDR door-drive jobs, with PmdrJobsTest's board, gates and link. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PmdrRestJobsTest extends PmdrTestSupport {
    private int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** A number from the server list (remedy_mfg_dn, mark dr_id_modify) is written, read back, and its row removed. */
    @Test
    public void replaceNumberFromServerList() throws Exception {
        SQLiteDatabase db = DnHelper.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into remedy_mfg_dn (mfg, mark) values (?,?)", new Object[]{"HIJKLMN", "dr_id_modify"});
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
        DrModifyIdActivity m = screen(DrModifyIdActivity.class);
        Spinner sp = m.findViewById(R.id.sp);
        waitFor("server list", 30000, () -> sp.getAdapter() != null && sp.getAdapter().getCount() == 2);
        // nothing picked yet: refused
        tap(m, R.id.bt_confirm);
        idle();
        assertTrue(dialogText(), dialogText().contains("作番异常，重选"));
        sp.setSelection(1);
        idle();
        if (sp.getOnItemSelectedListener() != null && sp.getSelectedItemPosition() == 1) {
            sp.getOnItemSelectedListener().onItemSelected(sp, sp.getSelectedView(), 1, 1);
        }
        tap(m, R.id.bt_confirm);
        idle();
        assertTrue(dialogText(), dialogText().contains("HIJKLMN"));
        clickDialog(R.id.positive);
        waitFor("changed", 30000, () -> dialogText().contains("作番修改成功"));
        assertEquals(0x4849, regs.word(0x0015));
        assertEquals(0x4E00, regs.word(0x0018));
        db = DnHelper.getDBHelper(app).openLink();
        try {
            assertEquals(0, count(db, "select * from remedy_mfg_dn where mfg=?", "HIJKLMN"));
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
    }

    /** XDR import: 000B, wait 210A=0002, write the XDRMOD rows, 000C, wait 0004, then the door screen. */
    @Test
    public void importBaseData() throws Exception {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into XDRMOD (MFG_NO, MOD_BUS, MOD_VALUE) values (?,?,?)", new Object[]{MFG, "0402", "0050"});
            db.execSQL("insert into XDRMOD (MFG_NO, MOD_BUS, MOD_VALUE) values (?,?,?)", new Object[]{MFG, "0408", "0190"});
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
        Activity imp = screen(ParamImportActivity.class);
        waitFor("confirm size/type", 30000, () -> dialogText().contains("2S CO") && dialogText().contains("900"));
        clickDialog(R.id.positive);
        waitStarted(imp, DrToolActivity.class, 30000);
        List<String> w = regs.writes();
        assertTrue(w.toString(), w.containsAll(Arrays.asList("2000=000B", "0402=0050", "0408=0190", "2000=000C")));
        assertTrue(w.indexOf("2000=000B") < w.indexOf("0402=0050") && w.indexOf("0408=0190") < w.indexOf("2000=000C"));
    }

    /** Pole learned (071D=5555): 0709 shown as an angle and saved; travel not learned: its save stays hidden. */
    @Test
    public void poleResultShownAndSaved() throws Exception {
        regs.word(0x071D, 0x5555).word(0x0709, 0x4000).word(0x071E, 0x0000)
                .word(0x0715, 0x1000).word(0x0A32, 0x0100).word(0x0A33, 0x0010);
        DrState2Activity s = screen(DrState2Activity.class);
        GridView gv = s.findViewById(R.id.gv_pole);
        waitFor("pole shown", 30000, () -> infos(gv.getAdapter()).size() == 3);
        assertTrue(infos(gv.getAdapter()).toString(), infos(gv.getAdapter()).get(0).contains("180.0°"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.bt_save_pole).getVisibility());
        // the travel part (071E) is read and posted after the pole part
        waitFor("travel save hidden", 30000, () -> s.findViewById(R.id.bt_save_travel).getVisibility() != View.VISIBLE);
        tap(s, R.id.bt_save_pole);
        waitFor("pole saved", 30000, () -> {
            SQLiteDatabase db = LocalHelper.getDBHelper(app).openLink();
            try {
                return count(db, "select * from dr_test_data where flag=? and mfg=? and data=?", "pole", MFG, "180.0°") == 1;
            } finally {
                LocalHelper.getDBHelper(app).closeLink();
            }
        });
    }

    /** The sill sensors 2116/2117 are polled and judged against 2.53-3.13. */
    @Test
    public void sillSensorsJudged() throws Exception {
        regs.word(0x2116, 0x001C).word(0x2117, 0x0020);
        Activity s = screen(DrSensorDnActivity.class);
        waitFor("judged", 30000, () -> text(s, R.id.tv_av1).equals("AVI 1合格") && text(s, R.id.tv_av2).contains("变小"));
    }

    /** Checked mistake: a board without a number refuses the sensor page ("无作番"). */
    @Test
    public void noNumberRefused() throws Exception {
        regs.word(0x0015, 0).word(0x0016, 0).word(0x0017, 0).word(0x0018, 0);
        screen(DrSensorDnActivity.class);
        waitFor("refusal", 30000, () -> dialogText().contains("无作番"));
    }

    /** Engineering access: read 0402×5 (current/max/min/property/default), then write and re-read. */
    @Test
    public void readAndWriteRegister() throws Exception {
        regs.word(0x0402, 0x0050).word(0x0403, 0x0190).word(0x0404, 0x0010).word(0x0405, 0x0000).word(0x0406, 0x0064);
        DrParamActivity p = screen(DrParamActivity.class);
        type(p, R.id.pmdrparadre, "0402");
        tap(p, R.id.pmdrparabt);
        idle();
        assertEquals("80", text(p, R.id.pmdrparolde));
        assertTrue(text(p, R.id.pmdrparmax).contains("400"));
        assertTrue(text(p, R.id.pmdrpardef).contains("100"));
        tap(p, R.id.paraRadioButton2);
        idle();
        type(p, R.id.pmdrparnewe, "96");
        tap(p, R.id.pmdrparabt);
        idle();
        assertTrue(regs.writes().toString(), regs.writes().contains("0402=0060"));
        assertEquals("96", text(p, R.id.pmdrparolde));
    }

    /** Checked mistakes: a value outside min..max and a '2xxx' address are refused, nothing written. */
    @Test
    public void writeRefusals() throws Exception {
        regs.word(0x0402, 0x0050).word(0x0403, 0x0190).word(0x0404, 0x0010).word(0x0405, 0x0000).word(0x0406, 0x0064);
        DrParamActivity p = screen(DrParamActivity.class);
        type(p, R.id.pmdrparadre, "0402");
        tap(p, R.id.pmdrparabt);
        idle();
        tap(p, R.id.paraRadioButton2);
        idle();
        type(p, R.id.pmdrparnewe, "500");
        tap(p, R.id.pmdrparabt);
        idle();
        assertTrue(dialogText(), dialogText().contains(Messages.getString("FormPara.31")));
        type(p, R.id.pmdrparadre, "2100");
        type(p, R.id.pmdrparnewe, "1");
        tap(p, R.id.pmdrparabt);
        idle();
        assertTrue(dialogText(), dialogText().contains(Messages.getString("FormPara.22")));
        assertFalse(regs.writes().toString(), regs.writes().stream().anyMatch(s -> s.startsWith("0402=") || s.startsWith("2100=")));
    }

    /** After reading 0402, a write to another address that is read-only (property ending 8) is refused, nothing written. */
    @Test
    public void readOnlyAddressRefusedAfterOtherRead() throws Exception {
        regs.word(0x0402, 0x0050).word(0x0403, 0x0190).word(0x0404, 0x0010).word(0x0405, 0x0000).word(0x0406, 0x0064);
        regs.word(0x0500, 0x0050).word(0x0501, 0x0190).word(0x0502, 0x0010).word(0x0503, 0x0008).word(0x0504, 0x0064);
        DrParamActivity p = screen(DrParamActivity.class);
        type(p, R.id.pmdrparadre, "0402");
        tap(p, R.id.pmdrparabt);
        idle();
        assertEquals("80", text(p, R.id.pmdrparolde));
        tap(p, R.id.paraRadioButton2);
        idle();
        type(p, R.id.pmdrparnewe, "96");
        type(p, R.id.pmdrparadre, "0500");
        tap(p, R.id.pmdrparabt);
        idle();
        assertTrue(dialogText(), dialogText().contains(Messages.getString("FormPara.29")));
        assertFalse(regs.writes().toString(), regs.writes().stream().anyMatch(s -> s.startsWith("0500=")));
    }

    /** Idle door (mode 7, state 11, 0004=0008): pole test → 确认11 writes 0001, and the guide follows 2100=1/state 1. */
    @Test
    public void guidedPoleLearning() throws Exception {
        gate(MFG, "ZB", "G_1_1_1", "G_1_1_2");
        regs.word(0x2100, 0x0007).word(0x2101, 0x000B);
        Activity tool = screen(DrToolActivity.class);
        waitFor("pole shown", 30000, () -> tool.findViewById(R.id.bt_pole).getVisibility() == View.VISIBLE);
        tap(tool, R.id.bt_pole);
        idle();
        assertEquals(View.VISIBLE, tool.findViewById(R.id.bt_11).getVisibility());
        tap(tool, R.id.bt_11);
        waitFor("pole learning started", 30000, () -> regs.writes().contains("2000=0001")
                && text(tool, R.id.tv_step).equals(app.getString(R.string.dr_guide_info12)));
    }

    /** 下载 on the more screen reads the number, confirms, and stores the server's XDRMOD rows. */
    @Test
    public void downloadSpecData() throws Exception {
        host.Host.server().table("XDRMOD", "[{\"MFG_NO\":\"" + MFG + "\",\"MOD_BUS\":\"0402\",\"MOD_VALUE\":\"0050\"}]");
        Activity more = screen(zaltafen.yt.ytpmdr.activity.DrMoreActivity.class);
        tap(more, R.id.bt_down);
        waitFor("confirm number", 30000, () -> dialogText().contains("作番为：" + MFG));
        clickDialog(R.id.tv_positive);
        waitFor("rows stored", 30000, () -> {
            SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
            try {
                return count(db, "select * from XDRMOD where MFG_NO=? and MOD_BUS=? and MOD_VALUE=?", MFG, "0402", "0050") == 1;
            } finally {
                DnHelper2.getDBHelper(app).closeLink();
            }
        });
    }

    /** Door test in mode 7/state 11: 点送 then 开门 writes 0003; with a fault (state 12) 开门 is refused. */
    @Test
    public void doorTestStepAndFaultRefusal() throws Exception {
        Activity t = screen(zaltafen.yt.ytpmdr.activity.DrTestActivity.class);
        waitFor("state shown", 30000, () -> text(t, R.id.tv_dr_state).contains(zaltafen.yt.ytpmdr.model.DrModel.getState(11)));
        tap(t, R.id.rb_continue);
        idle();
        tap(t, R.id.bt_open);
        waitFor("step open sent", 30000, () -> regs.writes().contains("2000=0003"));
        regs.word(0x2101, 0x000C).word(0x2120, 0x0200);
        waitFor("fault shown", 30000, () -> text(t, R.id.tv_dr_state).contains(zaltafen.yt.ytpmdr.model.DrModel.getState(12)));
        int before = regs.writes().size();
        tap(t, R.id.bt_close);
        idle();
        assertTrue(toast(), toast().contains("当前有故障"));
        assertFalse(regs.writes().subList(before, regs.writes().size()).contains("2000=0004"));
    }

    /** A mode picked after the door left mode 7 is refused and both the radio and the buttons go back to click mode: 开门 sends no step open. */
    @Test
    public void refusedModeFallsBackToClickMode() throws Exception {
        Activity t = screen(zaltafen.yt.ytpmdr.activity.DrTestActivity.class);
        waitFor("state shown", 30000, () -> text(t, R.id.tv_dr_state).contains(zaltafen.yt.ytpmdr.model.DrModel.getState(11)));
        tap(t, R.id.rb_continue);
        regs.word(0x2100, 0x1002);
        waitFor("mode shown", 30000, () -> text(t, R.id.tv_dr_type).contains(zaltafen.yt.ytpmdr.model.DrModel.getMode(2)));
        tap(t, R.id.rb_auto);
        assertTrue(((android.widget.RadioButton) t.findViewById(R.id.rb_click)).isChecked());
        assertTrue(toast(), toast().contains("不可选择"));
        int before = regs.writes().size();
        tap(t, R.id.bt_open);
        Thread.sleep(1000);
        idle();
        assertFalse(regs.writes().toString(), regs.writes().subList(before, regs.writes().size()).contains("2000=0003"));
    }

    /** Holding 开门 in click mode during a fault (state 12) sends no open command; the release shows "当前有故障". */
    @Test
    public void holdRefusedDuringFault() throws Exception {
        regs.word(0x2101, 0x000C).word(0x2120, 0x0200);
        Activity t = screen(zaltafen.yt.ytpmdr.activity.DrTestActivity.class);
        waitFor("fault shown", 30000, () -> text(t, R.id.tv_dr_state).contains(zaltafen.yt.ytpmdr.model.DrModel.getState(12)));
        View open = shown(t.findViewById(R.id.bt_open));
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(1000);
        idle();
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(toast(), toast().contains("当前有故障"));
        assertFalse(regs.writes().toString(), regs.writes().contains("2000=000E"));
    }

    /** A hold on 开门 that the screen cancels sends the stop word, and no open follows it. */
    @Test
    public void cancelledHoldStopsDoor() throws Exception {
        Activity t = screen(zaltafen.yt.ytpmdr.activity.DrTestActivity.class);
        waitFor("state shown", 30000, () -> text(t, R.id.tv_dr_state).contains(zaltafen.yt.ytpmdr.model.DrModel.getState(11)));
        holdThenCancelStopsDoor(shown(t.findViewById(R.id.bt_open)));
    }

    /** Checked mistake: the parameter page needs a number on the board ("无作番"). */
    @Test
    public void paramPageNeedsNumber() throws Exception {
        regs.word(0x0015, 0).word(0x0016, 0).word(0x0017, 0).word(0x0018, 0);
        screen(zaltafen.yt.ytpmdr.activity.DrSetActivity.class);
        waitFor("refusal", 30000, () -> dialogText().contains("无作番"));
    }

    /** The XDRMOD defaults of 0402/0408 for the lift, as DownApi stores them. */
    private void defaults0402and0408() {
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into XDRMOD (MFG_NO, MOD_BUS, MOD_VALUE) values (?,?,?)", new Object[]{MFG, "0402", "0050"});
            db.execSQL("insert into XDRMOD (MFG_NO, MOD_BUS, MOD_VALUE) values (?,?,?)", new Object[]{MFG, "0408", "0190"});
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    /**
     * A register as the page shows it with the rows' parse "1": the platform's DecimalFormat with that
     * pattern (Android's ICU reads "1" as a rounding step, "80"; the JVM under Robolectric as a
     * literal prefix, "180").
     */
    private static String shown(int value) {
        return new java.text.DecimalFormat("1").format(value);
    }

    private static String cell(android.widget.ListView lv, int row, int id) {
        View v = lv.getChildAt(row - lv.getFirstVisiblePosition());
        return v == null ? "" : ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the parameter page and taps 0402's row once its row is loaded (0408 is being read), then waits for its dialog. */
    private EditText openRow0402(android.widget.ListView[] list) throws Exception {
        regs.word(0x0402, 0x0064).word(0x0408, 0x0190);
        defaults0402and0408();
        Activity s = screen(zaltafen.yt.ytpmdr.activity.DrSetActivity.class);
        android.widget.ListView lv = s.findViewById(R.id.lv_param);
        list[0] = lv;
        waitFor("rows loaded", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3
                && device.log().stream().anyMatch(l -> l.startsWith("> FF0304080001")));
        shown(lv).performItemClick(lv.getChildAt(1 - lv.getFirstVisiblePosition()), 1, 1);
        waitFor("parameter dialog", 30000, () -> dialogText().contains("Parameter 0402"));
        return ShadowDialog.getLatestDialog().findViewById(R.id.et_set);
    }

    /**
     * 0402's dialog shows its default (XDRMOD 0050) and current value (R 0402 = 0064); 85 is written as
     * 0402=0055 and re-read; closing the dialog reloads the list with default and current values per row.
     */
    @Test
    public void checkAgainstDefaultAndSet() throws Exception {
        android.widget.ListView[] list = new android.widget.ListView[1];
        EditText et = openRow0402(list);
        assertTrue(dialogText(), dialogText().contains(shown(80)) && dialogText().contains(shown(100)));
        assertEquals(shown(100), et.getText().toString());
        et.setText("85");
        clickDialog(R.id.tv_ok);
        waitFor("written and re-read", 30000, () -> regs.writes().contains("0402=0055") && et.getText().toString().equals(shown(85)));
        assertEquals(0x0055, regs.word(0x0402));
        clickDialog(R.id.tv_back);
        android.widget.ListView lv = list[0];
        waitFor("list reloaded", 30000, () -> cell(lv, 1, R.id.tv_current).equals(shown(85)) && cell(lv, 2, R.id.tv_current).equals(shown(400)));
        assertEquals("Parameter 0402", cell(lv, 1, R.id.tv_name));
        assertEquals(shown(80), cell(lv, 1, R.id.tv_system));
        assertEquals(shown(400), cell(lv, 2, R.id.tv_system));
    }

    /** The keyboard's send action (no key event) on the value field writes it, as OK does. */
    @Test
    public void keyboardSendWritesTheValue() throws Exception {
        EditText et = openRow0402(new android.widget.ListView[1]);
        shown(et).setText("85");
        et.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor("written", 30000, () -> regs.writes().contains("0402=0055"));
        assertEquals(0x0055, regs.word(0x0402));
    }

    /** Checked mistake: above the range (max "X" = 1.1 x default 80) gives out_range and writes nothing. */
    @Test
    public void outOfRangeRefused() throws Exception {
        EditText et = openRow0402(new android.widget.ListView[1]);
        et.setText("200");
        clickDialog(R.id.tv_ok);
        waitFor("refusal", 30000, () -> dialogText().contains(app.getString(R.string.out_range)));
        assertFalse(regs.writes().toString(), regs.writes().stream().anyMatch(w -> w.startsWith("0402=")));
    }

    private static int w(String two) {
        return (two.charAt(0) << 8) | two.charAt(1);
    }

    /** MPU version MPA (type 15): channel ids/time-bases from 00407680/84; channel 1's latest record via the 2500 window. */
    @Test
    public void mpuLinkStatistics() throws Exception {
        String ver = "MPA010R01000";
        for (int i = 0; i < 6; i++) regs.word(0x2506 + i, w(ver.substring(2 * i, 2 * i + 2)));
        regs.bytes(0x00407680L, new byte[]{0x05, 0x50, 0x06, 0x1E});
        regs.bytes(0x00407684L, new byte[]{0, 0, 0, 0});
        // channel 1: count 0x0020 bytes = 2 records (06000966 maps to 00200966), the latest at 06007710
        regs.bytes(0x00200966L, new byte[]{0x00, 0x20, 0, 0});
        regs.bytes(0x00207710L, new byte[]{0x05, 0x50, 0x12, 0x34, 0, 0, 0x01, 0x00, 0, 0, 0, (byte) 0xF0, 0, 0, 0, 0x02});
        Activity q = screen(zaltafen.yt.ytpmdr.activity.DrQualitySetActivity.class);
        waitFor("channels", 30000, () -> text(q, R.id.tv_id1).startsWith("5 ") && text(q, R.id.tv_id2).startsWith("6 "));
        assertEquals("20", text(q, R.id.tv_tb1));
        tap(q, R.id.ll_channel1);
        GridView gv = q.findViewById(R.id.gv_show);
        waitFor("record shown", 30000, () -> gv.getVisibility() == View.VISIBLE && gv.getAdapter() != null && gv.getAdapter().getCount() == 6);
        List<String> cells = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            com.fenvoto.mpua.entity.Info11Entity e = (com.fenvoto.mpua.entity.Info11Entity) gv.getAdapter().getItem(i);
            cells.add(e.getName() + "=" + e.getContent());
        }
        assertEquals(Arrays.asList("号机=5", "发送次数=256"), cells.subList(0, 2));
        assertEquals(Arrays.asList("接收正确=240", "时间点=1234", "接收错误=2"), cells.subList(3, 6));
    }

    /** Renovation mode set: checks pass (09FF≥01F7, 071D/071E=5555), the scanned board number is confirmed, the registers are written and pm_decorate records 0001. */
    @Test
    public void renovationModeSet() throws Exception {
        regs.word(0x09FF, 0x01F7).word(0x071D, 0x5555).word(0x071E, 0x5555)
                .word(0x0008, 0x0000).word(0x040F, 0x0002).word(0x0306, 0x0300);
        DrDecorate d = screen(DrDecorate.class);
        tap(d, R.id.bt_decorate);
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("scanner opened", 30000, () -> org.robolectric.Shadows.shadowOf(d).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = org.robolectric.Shadows.shadowOf(d).getNextStartedActivityForResult();
        assertEquals(zaltafen.yt.zxing.CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        org.robolectric.Shadows.shadowOf(d).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "YT123456789"));
        idle();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains("YT123456789"));
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("set", 30000, () -> dialogText().contains("设定成功"));
        assertTrue(regs.writes().toString(), regs.writes().containsAll(Arrays.asList(
                "0200=0096", "0102=0050", "0308=001E", "0306=02B0", "0008=FFFD", "040F=0002")));
        SQLiteDatabase db = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(db, "select * from pm_decorate where board_no=? and flag=?", "YT123456789", "0001"));
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
        }
    }

    /** On a board already in renovation mode (0008=FFFD, 040F=0002) 设定 is refused and the scanner does not open. */
    @Test
    public void renovationModeAlreadySetRefused() throws Exception {
        regs.word(0x09FF, 0x01F7).word(0x071D, 0x5555).word(0x071E, 0x5555)
                .word(0x0008, 0xFFFD).word(0x040F, 0x0002).word(0x0306, 0x0300);
        DrDecorate d = screen(DrDecorate.class);
        tap(d, R.id.bt_decorate);
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("refused", 30000, () -> dialogText().contains("已设定装修模式，不允许重复设定"));
        assertEquals(null, org.robolectric.Shadows.shadowOf(d).peekNextStartedActivityForResult());
    }

    /** The header sensors in mode 0 are judged against 3.81-3.91. */
    @Test
    public void headerSensorsJudged() throws Exception {
        regs.word(0x2116, 0x0027).word(0x2117, 0x0025);
        Activity s = screen(zaltafen.yt.ytpmdr.activity.DrSensorUpActivity.class);
        waitFor("judged", 30000, () -> text(s, R.id.tv_av1).equals("AVI 1合格") && text(s, R.id.tv_av2).contains("变大"));
    }

    /** 旧版工具 from the more screen opens PMDRMain; an XDRSC1R01 board with 0724=0001 gets the fdt_mot burn prompt, confirmed into the burn screen. */
    @Test
    public void legacyToolOffersUpgrade() throws Exception {
        regs.word(0x0724, 0x0001);
        SQLiteDatabase db = DnHelper.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into fdt_mot (mot_name, memo, chip_name, version_code) values (?,?,?,?)",
                    new Object[]{"XDR05.mot", "door fix 05", "XDR/U1", "XDRSC1R05.00.0"});
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
        Activity more = screen(zaltafen.yt.ytpmdr.activity.DrMoreActivity.class);
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        tap(more, R.id.bt_old);
        Activity main = follow(more, PMDRMain.class);
        waitFor("burn prompt", 30000, () -> dialogText().contains("door fix 05"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent burn = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(zaltafen.yt.fdt.BurnSH7132Activity.class.getName(), burn.getComponent().getClassName());
        assertEquals(MFG, burn.getStringExtra("mfg"));
        assertEquals("XDR05.mot", burn.getStringExtra("mot_name"));
        assertEquals("XDRSC1R05.00.0", burn.getStringExtra("version_code"));
    }

    /** Survey: with the pole learned (071D=5555) 0709 and 2130×20 are listed as angles (raw/360°, and relative to 0709). */
    @Test
    public void surveyAngleTable() throws Exception {
        regs.word(0x071D, 0x5555).word(0x0709, 0x4000);
        for (int i = 0; i < 20; i++) regs.word(0x2130 + i, 0x4000 + 0x10 * i);
        Activity sv = screen(PMDRSurvey.class);
        tap(sv, R.id.bt_start);
        android.widget.ListView lv = sv.findViewById(R.id.lv_show);
        try {
            waitFor("angle table", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 21);
            assertTrue(text(sv, R.id.tv_show), text(sv, R.id.tv_show).contains("4000"));
            @SuppressWarnings("unchecked")
            java.util.Map<String, String> last = (java.util.Map<String, String>) lv.getAdapter().getItem(1);
            assertEquals("4130", last.get("hex"));
            assertEquals("130", last.get("hex_n"));
        } finally {
            tap(sv, R.id.bt_stop);
        }
    }

    /** Error path: no XDRMOD rows (none on the server either) gives "未下载到此作番"; after the rows arrive, 重试 runs the import. */
    @Test
    public void missingSpecThenRetry() throws Exception {
        Activity imp = screen(ParamImportActivity.class);
        waitFor("confirm size/type", 30000, () -> dialogText().contains("2S CO"));
        clickDialog(R.id.positive);
        waitFor("no spec data", 30000, () -> dialogText().contains("未下载到此作番"));
        assertFalse(regs.writes().contains("2000=000B"));
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into XDRMOD (MFG_NO, MOD_BUS, MOD_VALUE) values (?,?,?)", new Object[]{MFG, "0402", "0050"});
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
        clickDialog(R.id.positive);
        waitStarted(imp, DrToolActivity.class, 30000);
        assertTrue(regs.writes().toString(), regs.writes().containsAll(Arrays.asList("2000=000B", "0402=0050", "2000=000C")));
    }

    /** MPU memory (DrMpuActivity): MPA board (type 15), 读 shows "addr value" through the 2500 window, +1 steps the address; an empty address is reported. */
    @Test
    public void mpuMemory() throws Exception {
        String ver = "MPA010R01000";
        for (int i = 0; i < 6; i++) regs.word(0x2506 + i, w(ver.substring(2 * i, 2 * i + 2)));
        regs.bytes(0x00200966L, new byte[]{0x00, 0x20, 0x11, 0x22, 0x33});
        Activity m = screen(zaltafen.yt.ytpmdr.activity.DrMpuActivity.class);
        waitFor("mpu version", 30000, () -> text(m, R.id.tv_show).contains("MPA"));
        tap(m, R.id.bt_read);
        waitFor("empty address reported", 30000, () -> toast().contains(app.getString(R.string.address_input_error)));
        type(m, R.id.et_address, "06000966");
        tap(m, R.id.bt_read);
        waitFor("value", 30000, () -> text(m, R.id.et_value).equals("00200966 00201122"));
        tap(m, R.id.bt_add);
        waitFor("next address", 30000, () -> text(m, R.id.et_value).equals("00200967 20112233"));
        assertEquals("06000967", text(m, R.id.et_address));
    }

    /** Checked mistake: without a network 下载 gives network_confirm and reads nothing. */
    @Test
    public void noNetworkRefused() throws Exception {
        Activity more = screen(zaltafen.yt.ytpmdr.activity.DrMoreActivity.class);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        org.robolectric.Shadows.shadowOf(cm).setDefaultNetworkActive(false);
        int before = device.log().size();
        tap(more, R.id.bt_down);
        idle();
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.network_confirm)));
        assertEquals(before, device.log().size());
    }
}
