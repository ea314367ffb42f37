package zaltafen.yt.ytpmdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.HostRunner;
import host.PmdrCodec;
import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.activity.DrMainActivity;

/** The PMDR/XDR door-drive jobs, driven through the screens. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PmdrJobsTest extends PmdrTestSupport {
    // ------------------------------------------------------------------ helpers

    /** Taps the grid item whose label is name. */
    static void tapGrid(AdapterView<?> grid, String name) {
        ListAdapter a = (ListAdapter) grid.getAdapter();
        assertNotNull("grid has no adapter", a);
        for (int i = 0; i < a.getCount(); i++) {
            View item = a.getView(i, null, grid);
            TextView tv = item.findViewById(R.id.tv);
            if (tv != null && name.equals(tv.getText().toString())) {
                shown(grid).performItemClick(item, i, a.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no grid item " + name);
    }

    static List<String> gridNames(AdapterView<?> grid) {
        List<String> out = new ArrayList<>();
        ListAdapter a = (ListAdapter) grid.getAdapter();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) {
            TextView tv = a.getView(i, null, grid).findViewById(R.id.tv);
            out.add(tv.getText().toString());
        }
        return out;
    }

    /** The main screen with a live link; connect reads the board and shows the XDR grid. */
    DrMainActivity connected() throws Exception {
        link();
        DrMainActivity main = start(DrMainActivity.class, new Intent(app, DrMainActivity.class));
        tap(main, R.id.bt_mpu);
        AdapterView<?> grid = main.findViewById(R.id.gv_show);
        waitFor("grid", 30000, () -> gridNames(grid).size() >= 2);
        return main;
    }

    // ------------------------------------------------------------------ jobs

    /** Connect through the picker; the board is read and the XDR grid (调整/更多) shows. */
    @Test
    public void connectShowsXdrMenu() throws Exception {
        DrMainActivity main = connected();
        AdapterView<?> grid = main.findViewById(R.id.gv_show);
        assertEquals(app.getString(R.string.adjustment_dr), gridNames(grid).get(0));
        assertEquals(app.getString(R.string.more), gridNames(grid).get(1));
        assertEquals(MFG, ((TextView) main.findViewById(R.id.tv_base_mfg)).getText().toString());
    }

    /** Button gates: a user in neither ACCOUNT_DR1 nor ACCOUNT, on a lift with no modify mark, sees no clear, modify or maintain button. */
    @Test
    public void accountButtonsOnlyForListedUsers() throws Exception {
        DrMainActivity main = connected();
        waitFor("connect done", 30000, () -> dialogText().isEmpty());
        for (int id : new int[]{R.id.bt_clear, R.id.bt_modify, R.id.bt_xdr1}) {
            assertFalse(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
        }
    }

    /** Button gates: the listed user 30656 on a lift with the dr_id_modify mark sees all three; maintain opens its screen. */
    @Test
    public void accountButtonsShownToListedUser() throws Exception {
        new zaltafen.yt.sp.SharedUser(app).setUser("30656");
        android.database.sqlite.SQLiteDatabase db = com.fenvoto.model.db.DnHelper.getDBHelper(app).openLink();
        try {
            db.execSQL("insert into remedy_mfg_dn (mfg, mark) values (?,?)", new Object[]{"HIJKLMN", "dr_id_modify"});
        } finally {
            com.fenvoto.model.db.DnHelper.getDBHelper(app).closeLink();
        }
        DrMainActivity main = connected();
        waitFor("account buttons", 30000, () -> main.findViewById(R.id.bt_clear).isShown()
                && main.findViewById(R.id.bt_modify).isShown() && main.findViewById(R.id.bt_xdr1).isShown());
        shadowOf(app).clearNextStartedActivities();
        tap(main, R.id.bt_xdr1);
        waitStarted(main, zaltafen.yt.ytpmdr.activity.DrMaintainActivity.class, 30000);
    }

    /** 调整 on a board whose number is set (0732=0002): confirm → the C1 remedy check → the door screen. */
    @Test
    public void confirmLiftNumberOpensDoorScreen() throws Exception {
        regs.word(0x0724, 0x0001).word(0x0402, 0x0064).word(0x0408, 0x0140);
        DrMainActivity main = connected();
        shadowOf(app).clearNextStartedActivities();
        tapGrid(main.findViewById(R.id.gv_show), app.getString(R.string.adjustment_dr));
        waitFor("confirm dialog", 30000, () -> dialogText().contains(MFG));
        clickDialog(R.id.positive);
        waitStarted(main, zaltafen.yt.ytpmdr.activity.DrToolActivity.class, 30000);
        // the DDM60 remedy rewrote the three registers the old values called for
        assertTrue(regs.writes().containsAll(java.util.Arrays.asList("0013=0000", "0402=0050", "0408=0190")));
    }

    /** IdInput: a board that refuses the write of 0018 gets its error shown, not "作番修改成功", and no import follows. */
    @Test
    public void numberWriteFailureShown() throws Exception {
        mspec("HIJKLMN", "0003", "0005");
        device.codec((req, r) -> req.length == 8 && (req[1] & 0xFF) == 0x06 && req[2] == 0 && req[3] == 0x18
                ? host.Crc16.sealed(new byte[]{(byte) 0xFF, (byte) 0x86, 0x04}) : null);
        link();
        Activity in = start(zaltafen.yt.ytpmdr.activity.IdInputActivity.class,
                new Intent(app, zaltafen.yt.ytpmdr.activity.IdInputActivity.class));
        android.widget.Spinner sp = in.findViewById(R.id.sp);
        waitFor("number list", 30000, () -> sp.getAdapter() != null && sp.getAdapter().getCount() == 3);
        shown((TextView) in.findViewById(R.id.et_mfg)).setText("hijklmn");
        tap(in, R.id.bt_confirm);
        assertTrue(dialogText(), dialogText().contains("HIJKLMN"));
        shadowOf(app).clearNextStartedActivities();
        clickDialog(R.id.positive);
        waitFor("result", 30000, () -> !dialogText().isEmpty() && !dialogText().contains("HIJKLMN")
                && !dialogText().contains(app.getString(R.string.please_wait)));
        assertFalse(dialogText(), dialogText().contains("作番修改成功"));
        assertEquals(0x4849, regs.word(0x0015));
        assertEquals(0x4700, regs.word(0x0018));
        idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    zaltafen.yt.ytpmdr.activity.DrToolActivity doorScreen() throws Exception {
        link();
        return start(zaltafen.yt.ytpmdr.activity.DrToolActivity.class, new Intent(app, zaltafen.yt.ytpmdr.activity.DrToolActivity.class));
    }

    /** The door screen polls 2100×16, shows mode/state and the fault from dr.json; jog writes 000E then 0010. */
    @Test
    public void watchAndJogDoor() throws Exception {
        gate(MFG, "ZB", "G_1_1_2", "G_1_1_3", "G_1_1_7");
        regs.word(0x2101, 0x000C).word(0x2120, 0x0200);
        Activity tool = doorScreen();
        try {
            waitFor("fault shown", 30000, () -> text(tool, R.id.tv_dr_fault).contains("E9"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + texts(tool.getWindow().getDecorView()) + device.log().size() + device.log().subList(Math.max(0, device.log().size() - 6), device.log().size()));
        }
        assertTrue(text(tool, R.id.tv_dr_type).contains("正常模式"));
        assertTrue(text(tool, R.id.tv_dr_state).contains("门机故障"));
        assertEquals(MFG, text(tool, R.id.tv_base_mfg));
        // fault gone, door standing: the jog buttons show
        regs.word(0x2101, 0x000B).word(0x2120, 0);
        waitFor("jog buttons", 30000, () -> tool.findViewById(R.id.ll_dr_bt).getVisibility() == View.VISIBLE);
        View open = tool.findViewById(R.id.bt_open);
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor("hold open sent", 30000, () -> regs.writes().contains("2000=000E"));
        open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("release sent", 30000, () -> regs.writes().contains("2000=0010"));
    }

    /** A hold on 开门 that the screen cancels (a scroll takes the gesture) sends the stop word, and no open follows it. */
    @Test
    public void cancelledHoldStopsDoor() throws Exception {
        gate(MFG, "ZB", "G_1_1_2", "G_1_1_3", "G_1_1_7");
        Activity tool = doorScreen();
        waitFor("jog buttons", 30000, () -> tool.findViewById(R.id.ll_dr_bt).getVisibility() == View.VISIBLE);
        holdThenCancelStopsDoor(shown(tool.findViewById(R.id.bt_open)));
    }

    /** 清除故障 on the door screen: E9 reset (0008, then back to the main screen), 0006, fault gone. */
    @Test
    public void clearFaults() throws Exception {
        gate(MFG, "ZB", "G_1_1_3", "G_1_1_4");
        regs.word(0x2101, 0x000C).word(0x2120, 0x0200).word(0x2121, 0x0400);
        Activity tool = doorScreen();
        waitFor("fault shown", 30000, () -> text(tool, R.id.tv_dr_fault).contains("E9"));
        waitFor("clear shown", 30000, () -> tool.findViewById(R.id.bt_clear).getVisibility() == View.VISIBLE);
        tap(tool, R.id.bt_clear);
        waitFor("cleared", 30000, () -> regs.writes().contains("2000=0006"));
        assertTrue(regs.writes().indexOf("2000=0008") < regs.writes().indexOf("2000=0006"));
        waitFor("no fault shown", 30000, () -> !text(tool, R.id.tv_dr_fault).contains("E9"));
        waitStarted(tool, DrMainActivity.class, 30000);
    }

    /** Two history records in the new format (221B second word bit0), 14 words each. */
    void seedHistory() {
        regs.word(0x221B, 0x0F02).word(0x221C, 0x0001).word(0x2300, 0x0200);
        for (int i = 0; i < 2; i++) {
            int[] w = {0x0009 + i, 0, 0x1234, 0x0100, 0, 0, 0, 0, 0, 0, 0, 0x2405, 0x0112, 0x3000};
            for (int k = 0; k < w.length; k++) regs.word(PmdrCodec.record(i, k), w[k]);
        }
    }

    /** The fault history is read record by record through 2300/2301, listed, then cleared with 0007. */
    @Test
    public void readAndClearFaultHistory() throws Exception {
        gate(MFG, "ZB", "G_1_4_1", "G_1_4_3");
        seedHistory();
        link();
        Activity rec = start(zaltafen.yt.ytpmdr.activity.DrRecordActivity.class,
                new Intent(app, zaltafen.yt.ytpmdr.activity.DrRecordActivity.class));
        ListView lv = rec.findViewById(R.id.lv_history);
        waitFor("history listed", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertTrue(regs.writes().containsAll(java.util.Arrays.asList("1F2300=0000", "1F2300=0001")));
        for (int i = 0; i < 2; i++) {
            zaltafen.yt.ytpmdr.entity.DrHistoryEntity e = (zaltafen.yt.ytpmdr.entity.DrHistoryEntity) lv.getAdapter().getItem(i);
            assertEquals("24-05-01 12:30:00", e.getTime());
            assertEquals("256", e.getPosition());
        }
        waitFor("clear shown", 30000, () -> rec.findViewById(R.id.bt_clear).getVisibility() == View.VISIBLE);
        tap(rec, R.id.bt_clear);
        idle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null) {
            clickDialog(R.id.positive);
        }
        waitFor("history cleared", 30000, () -> regs.writes().contains("2000=0007")
                && rec.findViewById(R.id.tv_info).getVisibility() == View.VISIBLE);
    }

    /** Checked mistake: clearing is refused while the drive has a fault (state 12). */
    @Test
    public void clearRefusedDuringFault() throws Exception {
        gate(MFG, "ZB", "G_1_4_1", "G_1_4_3");
        seedHistory();
        regs.word(0x2101, 0x000C);
        link();
        Activity rec = start(zaltafen.yt.ytpmdr.activity.DrRecordActivity.class,
                new Intent(app, zaltafen.yt.ytpmdr.activity.DrRecordActivity.class));
        waitFor("clear shown", 30000, () -> rec.findViewById(R.id.bt_clear).getVisibility() == View.VISIBLE);
        tap(rec, R.id.bt_clear);
        idle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null && !dialogText().contains("不可操作")) {
            clickDialog(R.id.positive);
        }
        waitFor("refusal", 30000, () -> dialogText().contains("不可操作"));
        assertTrue(!regs.writes().contains("2000=0007"));
    }
}
