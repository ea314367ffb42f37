package zaltafen.yt.ytentann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static zaltafen.yt.ytentann.EntJobsTest.clickDialogText;
import static zaltafen.yt.ytentann.EntJobsTest.dialogText;
import static zaltafen.yt.ytentann.EntJobsTest.texts;
import static zaltafen.yt.ytentann.EntJobsTest.waitFor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.EntCodec;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytentann.activity.EntAnnActivity;
import zaltafen.yt.ytentann.activity.EntMainActivity;
import zaltafen.yt.ytentann.activity.EntRemedyActivity;
import zaltafen.yt.ytentann.activity.EntStateActivity;

/**
 * ENT (09) jobs after the connection, through the screens and the stand-ins:
 * the device memory and the server's tables are each test's input.
 */
@RunWith(HostRunner.class)
public class EntMoreJobsTest extends EntTestSupport {
    // ------------------------------------------------------------------ base data on the first read

    /** First read of the day, "does the lift run normally?" Yes: the "09" addresses are read and kept encrypted in up_param. */
    @Test
    public void baseDataCollectedOnFirstRead() throws Exception {
        SQLiteDatabase dn = DnHelper.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("tag", "09");
            cv.put("data", "{\"ver\":\"V3\",\"addrs\":[\"2001\",\"2002\",\"C90D\"]}");
            dn.insert("dn_param", null, cv);
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
        connect("是");
        waitFor(() -> !upParam().isEmpty(), 30000);
        String row = upParam();
        assertTrue(row, row.startsWith("V3|3|09|"));
        assertTrue(row, row.endsWith("|" + zaltafen.yt.model.Md5Model.MD5("[\"05\",\"00\",\"10\"]")));
        assertTrue(device.log().toString(), device.log().contains("> 01012001000223"));
    }

    private String upParam() {
        SQLiteDatabase up = UpHelper.getDBHelper(app).openLink();
        try (Cursor c = up.rawQuery("select ver, node, tag, md5 from up_param where mfg=?", new String[]{MFG})) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) : "";
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------------ the remote panel

    /** The panel mirrors the MPU's LCD; a typed mode is reached by key presses; keys go to D7EC; a non-hex mode is refused. */
    @Test
    public void remotePanelShowsLcdAndSendsKeys() throws Exception {
        device.regs.bytes(0xD7D0, "READY   FLOOR 3 ".getBytes(StandardCharsets.US_ASCII));
        EntAnnActivity ea = panel();
        assertEquals("READY   FLOOR 3 ", lcd(ea));
        ((EditText) ea.findViewById(R.id.etmode)).setText("");
        tap(ea.findViewById(R.id.Btmode)); // empty box: nothing sent
        ((EditText) ea.findViewById(R.id.etmode)).setText("5");
        tap(ea.findViewById(R.id.Btmode));
        waitFor(() -> lcd(ea).startsWith("MODE:05"), 30000);
        assertTrue(device.regs.writes().toString(), device.regs.writes().contains("@0000D7EC=F7"));
        tap(ea.findViewById(R.id.ESCButton));
        waitFor(() -> lcd(ea).trim().isEmpty(), 30000);
        assertTrue(device.regs.writes().contains("@0000D7EC=FE"));

        ((EditText) ea.findViewById(R.id.etmode)).setText("XZ");
        tap(ea.findViewById(R.id.Btmode));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NumberFormatException"), 30000);
    }

    /** After a typed mode is refused, a key pressed on the panel goes to the MPU again. */
    @Test
    public void keyAfterARefusedModeIsSent() throws Exception {
        EntAnnActivity ea = panel();
        ((EditText) ea.findViewById(R.id.etmode)).setText("XZ");
        tap(ea.findViewById(R.id.Btmode));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NumberFormatException"), 30000);
        tap(ea.findViewById(R.id.ESCButton));
        waitFor(() -> device.regs.writes().contains("@0000D7EC=FE"), 30000);
    }

    // ------------------------------------------------------------------ a mode 59 code on the panel

    /** Mode 59 on the panel: the code is keyed digit by digit; the MPU takes it, the result is kept and reported to the server. */
    @Test
    public void mode59CodeKeyedOnThePanelIsReported() throws Exception {
        device.regs.bytes(EntCodec.CODE, "100000".getBytes(StandardCharsets.US_ASCII));
        server.reply("SeqClose.php", "{\"mark\":\"01\"}");
        keyMode59Code();
        waitFor(() -> !server.received("SeqClose.php").isEmpty(), 30000);
        assertEquals("100000", host.Hex.encode(device.regs.bytes(0xE16D, 3)));
        String posted = server.received("SeqClose.php").get(0);
        assertTrue(posted, posted.contains("pwd=100000") && posted.contains("state=1") && posted.contains("mfg_no=" + MFG));
    }

    /** Mode 59 on the panel, Enter, the first digit raised to 1 and Enter: the code 100000 is keyed. */
    void keyMode59Code() throws Exception {
        EntAnnActivity ea = panel();
        ((EditText) ea.findViewById(R.id.etmode)).setText("59");
        tap(ea.findViewById(R.id.Btmode));
        waitFor(() -> lcd(ea).startsWith("MODE:59"), 30000);
        tap(ea.findViewById(R.id.bt_ent));
        waitFor(() -> lcd(ea).endsWith("00:00:00"), 30000);
        tap(ea.findViewById(R.id.bt_up));
        waitFor(() -> lcd(ea).endsWith("10:00:00"), 30000);
        tap(ea.findViewById(R.id.bt_ent));
    }

    /** Keying again the code the MPU already holds (E16D) is refused before anything is sent (YTANN.27). */
    @Test
    public void rule_mode59SameCodeAgainIsRefused() throws Exception {
        device.regs.bytes(0xE16D, new byte[]{0x10, 0, 0});
        keyMode59Code();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(Messages.getString("YTANN.27")), 30000);
        assertEquals(0, device.regs.bytes(0xE150, 2)[1]);
    }

    // ------------------------------------------------------------------ fault counts

    /** MODE then ENTER on "MODE:02" lists the fault counts (E800 on an authorised new MPU); clear empties them through the panel's mode 02. */
    @Test
    public void faultCountsListedThenHistoryCleared() throws Exception {
        byte[] counts = new byte[90];
        counts[0] = 3;   // TCD 10
        counts[5] = 2;   // TCD 15
        device.regs.bytes(0xE800, counts);
        device.regs.bytes(0xD100, counts);
        device.regs.bytes(EntCodec.TCD, new byte[]{97});
        EntAnnActivity ea = panel();
        tap(ea.findViewById(R.id.bt_mod));
        waitFor(() -> lcd(ea).startsWith("MODE:02"), 30000);
        tap(ea.findViewById(R.id.bt_ent));
        ListView lst = ea.findViewById(R.id.ann_listtcd);
        waitFor(() -> lst.getAdapter() != null && codes(lst).contains("10"), 30000);
        assertTrue(codes(lst).toString(), codes(lst).contains("15"));

        tap(ea.findViewById(R.id.btn_hide_tcd));
        tap(ea.findViewById(R.id.bt_clean));
        waitFor(() -> lst.getAdapter() != null && !codes(lst).contains("10"), 20000);
        assertEquals(0, device.regs.bytes(0xE800, 1)[0]);
        assertEquals(0, device.regs.bytes(0xD100, 1)[0]);
        assertTrue(device.regs.writes().toString(), device.regs.writes().contains("@0000D7EC=FD")); // UP to 99 in "TCD Time"
    }

    private static List<String> codes(ListView lst) {
        List<String> out = new ArrayList<>();
        ListAdapter a = lst.getAdapter();
        for (int i = 1; a != null && i < a.getCount(); i++) {
            List<String> row = texts(a.getView(i, null, lst));
            if (!row.isEmpty()) out.add(row.get(0));
        }
        return out;
    }

    // ------------------------------------------------------------------ the brake check

    /** A user without D_1_1 and D_1_2 sees neither the mode row nor the brake check on the panel. */
    @Test
    public void rule_modeRowAndBrakeCheckOnlyWithTheirPermission() throws Exception {
        SQLiteDatabase db = com.fenvoto.model.db.DnHelper2.getDBHelper(app).openLink();
        db.delete("USERPERMISSION", "FUNCTION_CODE in ('D_1_1','D_1_2')", null);
        com.fenvoto.model.db.DnHelper2.getDBHelper(app).closeLink();
        link();
        device.regs.bytes(0xD7D0, "READY   ".getBytes(StandardCharsets.US_ASCII));
        EntAnnActivity ea = start(EntAnnActivity.class);
        waitFor(() -> lcd(ea).startsWith("READY") && MFG.equals(((TextView) ea.findViewById(R.id.tv_base_mfg)).getText().toString()), 30000);
        pass();
        assertTrue(!ea.findViewById(R.id.ll_mode).isShown());
        assertTrue(!ea.findViewById(R.id.bt_mode_69).isShown());
        shown(ea.findViewById(R.id.bt_clean));
    }

    /** Mode-69 brake check: after the confirm the panel is driven to mode 69 and its "Brake Ok" is shown. */
    @Test
    public void brakeCheckShowsTheResult() throws Exception {
        device.regs.bytes(EntCodec.BRAKE, "Brake Ok".getBytes(StandardCharsets.US_ASCII));
        device.regs.bytes(0xD1FC, new byte[]{0x11});
        EntAnnActivity ea = panel();
        tap(ea.findViewById(R.id.bt_mode_69));
        waitFor(() -> dialogText().contains(Messages.getString("YTANN.172")), 30000);
        clickDialogText(app.getString(R.string.confirm));
        waitFor(() -> dialogText().contains(Messages.getString("YTANN.188")), 20000);
        assertEquals(0, device.regs.bytes(0xD1FC, 1)[0]);
        assertTrue(lcd(ea).startsWith("MODE:69 Brake Ok"));
    }

    /** A "FL" result re-reads the brake bytes: CD3D of 25 or more adds the wear warning. */
    @Test
    public void rule_brakeCheckFlWarnsOnCd3d() throws Exception {
        device.regs.bytes(EntCodec.BRAKE, "  FL 12 ".getBytes(StandardCharsets.US_ASCII));
        device.regs.bytes(0xCD3D, new byte[]{0x19});
        device.regs.bytes(0xCA04, new byte[]{1});
        device.regs.bytes(0xCA05, new byte[]{1});
        device.regs.bytes(0xC506, new byte[]{1});
        device.regs.bytes(0xC530, new byte[]{1});
        device.regs.bytes(0xCA01, new byte[]{1});
        EntAnnActivity ea = panel();
        tap(ea.findViewById(R.id.bt_mode_69));
        waitFor(() -> dialogText().contains(Messages.getString("YTANN.172")), 30000);
        clickDialogText(app.getString(R.string.confirm));
        waitFor(() -> dialogText().contains(Messages.getString("YTANN.210")), 20000);
    }

    // ------------------------------------------------------------------ the authorisation diagnosis

    /** Suggestion (E15B 00): E190..2 55 AA 00 on a delivered MPU offers a re-fetch; the licence service refuses, both failures are shown. */
    @Test
    public void authDiagnoseRefetchShowsTheRefusal() throws Exception {
        device.regs.bytes(0xE15B, new byte[]{0});
        device.regs.bytes(0xE190, new byte[]{0x55, (byte) 0xAA, 0x00});
        device.regs.bytes(0xE156, new byte[]{0});
        device.regs.bytes(0xC549, new byte[]{1});
        online();
        EntAnnActivity ea = panel();
        waitFor(() -> dialogText().contains("K011"), 30000); // the start-up key refresh already fails with K011
        clickDialogText(app.getString(R.string.confirm));
        waitFor(() -> ea.findViewById(R.id.Btsuggestion).getVisibility() == View.VISIBLE, 30000);
        tap(ea.findViewById(R.id.Btsuggestion));
        waitFor(() -> dialogText().contains(app.getString(R.string.garrilin_text_error) + "\n" + app.getString(R.string.retry_later1)), 30000);
        clickDialogText(app.getString(R.string.confirm));
        waitFor(() -> dialogText().contains("auth code null"), 30000);
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.path.endsWith("authGenerate")));
        assertEquals("55AA00", host.Hex.encode(device.regs.bytes(0xE190, 3)));
    }

    /** Not delivered and not authorised (E152 = E156 = 81): the suggestion offers the apply screen. */
    @Test
    public void rule_authDiagnoseOffersApply() throws Exception {
        device.regs.bytes(0xE15B, new byte[]{0});
        device.regs.bytes(0xE152, new byte[]{(byte) 0x81});
        device.regs.bytes(0xE156, new byte[]{(byte) 0x81});
        device.regs.bytes(0xC549, new byte[]{1});
        EntAnnActivity ea = panel();
        waitFor(() -> ea.findViewById(R.id.Btsuggestion).getVisibility() == View.VISIBLE, 30000);
        tap(ea.findViewById(R.id.Btsuggestion));
        waitFor(() -> dialogText().contains(Messages.getString("YTANN.79")), 30000);
        clickDialogText(app.getString(R.string.confirm));
        Intent it = org.robolectric.Shadows.shadowOf(ea).getNextStartedActivity();
        assertNotNull(it);
        assertEquals(zaltafen.yt.authkey.ApplyActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(MFG, it.getStringExtra("mfg"));
    }

    // ------------------------------------------------------------------ the lift state

    /** Lift state: building height from the floor table, the ACD with its text from acd.yt, SDS theory/actual and the correction advice. */
    @Test
    public void liftStateShowsHeightAndSdsAdvice() throws Exception {
        device.regs.bytes(0x2003, le3(1000));
        device.regs.bytes(0x200F, le3(20000));   // top floor (5)
        device.regs.bytes(0x20D6, new byte[]{120, 0});
        device.regs.bytes(0x20D9, new byte[]{125, 0}); // LOWS 125: pulses read as they are
        byte[] lows = new byte[6];
        System.arraycopy(le3(280), 0, lows, 0, 3);
        System.arraycopy(le3(330), 0, lows, 3, 3);
        device.regs.bytes(0x20E0, lows);
        byte[] sds = new byte[6];
        System.arraycopy(le3(1350), 0, sds, 0, 3);  // down: 1350 - 1000 = 350
        System.arraycopy(le3(19700), 0, sds, 3, 3); // up: 20000 - 19700 = 300
        device.regs.bytes(0xD300, sds);
        device.regs.bytes(0xC90D, new byte[]{0x00});   // ACD 00
        link();
        EntStateActivity es = start(EntStateActivity.class);
        TextView h = es.findViewById(R.id.tv_height);
        waitFor(() -> h.getText().toString().endsWith(" m"), 30000);
        assertEquals("19.000 m", h.getText().toString());
        assertEquals("00", ((TextView) es.findViewById(R.id.tv_acd)).getText().toString());
        assertEquals(acdText("00"), ((TextView) es.findViewById(R.id.tv_acd_info)).getText().toString());
        List<String> rows = new ArrayList<>();
        ListView lv = es.findViewById(R.id.lv_sds);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.addAll(texts(lv.getAdapter().getView(i, null, lv)));
        assertTrue(rows.toString(), rows.contains(String.format(app.getString(R.string.down), 50)));
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.no_need)));
        assertTrue(rows.toString(), rows.contains("300"));
    }

    /** The ENT list's text for an ACD in the shipped asset acd.yt (as the phone's Chinese setting reads it). */
    private String acdText(String acd) throws Exception {
        try (java.io.InputStream in = app.getAssets().open("acd.yt")) {
            org.json.JSONArray list = new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                    .getJSONObject("Data").getJSONArray("ENT");
            for (int i = 0; i < list.length(); i++)
                if (acd.equals(list.getJSONObject(i).getString("ACD"))) return list.getJSONObject(i).getString("Content");
        }
        throw new AssertionError("no ACD " + acd + " in acd.yt");
    }

    private static byte[] le3(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16)};
    }

    // ------------------------------------------------------------------ site data backup and restore

    /** Back up the site data of base_ent.json, change it on the MPU, restore it (E-stop on, E154 00). */
    @Test
    public void siteDataBackedUpAndRestored() throws Exception {
        device.regs.bytes(0xCA03, new byte[]{0});
        device.regs.bytes(0xE154, new byte[]{0});
        device.regs.bytes(0x20D6, new byte[]{120, 0});
        link();
        EntRemedyActivity er = start(EntRemedyActivity.class);
        tap(er.findViewById(R.id.bt_read));
        clickDialogText("数据备份");
        waitFor(() -> dialogText().contains(app.getString(R.string.successfully)), 30000);
        clickDialogText(app.getString(R.string.confirm));
        assertTrue(rows("select count(*) from ent_temp where mfg_no=?") > 0);
        assertTrue(rows("select count(*) from surveypara where mfg_no=? and data1='78'") > 0);

        device.regs.bytes(0x20D6, new byte[]{99, 0});
        tap(er.findViewById(R.id.bt_write));
        waitFor(() -> dialogText().contains(app.getString(R.string.successfully)), 30000);
        assertEquals(120, device.regs.bytes(0x20D6, 1)[0]);
    }

    /** A backup that fails partway (the MPU refuses a read) keeps the earlier backup, and restore writes that back. */
    @Test
    public void aFailedBackupKeepsTheEarlierOne() throws Exception {
        device.regs.bytes(0xCA03, new byte[]{0});
        device.regs.bytes(0xE154, new byte[]{0});
        device.regs.bytes(0x20D6, new byte[]{120, 0});
        link();
        EntRemedyActivity er = start(EntRemedyActivity.class);
        tap(er.findViewById(R.id.bt_read));
        clickDialogText("数据备份");
        waitFor(() -> dialogText().contains(app.getString(R.string.successfully)), 30000);
        clickDialogText(app.getString(R.string.confirm));

        device.regs.bytes(0x20D6, new byte[]{99, 0});
        device.codec((req, r) -> host.Hex.encode(req).startsWith("010120E0") ? new byte[]{(byte) 0x81, 0x01, (byte) 0x80} : null);
        tap(er.findViewById(R.id.bt_read));
        clickDialogText("数据备份");
        tap(er.findViewById(R.id.bt_write));
        waitFor(() -> dialogText().contains(app.getString(R.string.successfully)) || dialogText().contains("未查询到"), 60000);
        assertTrue(device.log().toString(), device.log().contains("< 810180"));
        assertEquals(120, device.regs.bytes(0x20D6, 1)[0]);
    }

    /** Restore is refused without the E-stop on (estop_confirm), and with E154 ≠ 00 offers to apply for a code. */
    @Test
    public void rule_restoreNeedsEstopAndNoCodeNeeded() throws Exception {
        device.regs.bytes(0xCA03, new byte[]{(byte) 0x81});
        link();
        EntRemedyActivity er = start(EntRemedyActivity.class);
        tap(er.findViewById(R.id.bt_write));
        waitFor(() -> dialogText().contains(app.getString(R.string.estop_confirm)), 30000);
        device.regs.bytes(0xCA03, new byte[]{0});
        device.regs.bytes(0xE154, new byte[]{(byte) 0x81});
        tap(er.findViewById(R.id.bt_write));
        waitFor(() -> dialogText().contains("申请确认码"), 30000);
        assertTrue(device.regs.writes().stream().noneMatch(w -> w.startsWith("@00002")));
    }

    private int rows(String sql) {
        SQLiteDatabase db = MTDBHelper.getDBHelper(app).openLink();
        try (Cursor c = db.rawQuery(sql, new String[]{MFG})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            MTDBHelper.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------------ fetch the code

    /** Fetch the code: a form id that is not 12 characters is refused before any request. */
    @Test
    public void fetchRefusesAShortFormId() throws Exception {
        online();
        Activity aq = start(new Intent(app, zaltafen.yt.authkey.AcquireActivity.class).putExtra("mfg", MFG));
        ((EditText) aq.findViewById(R.id.et_mfg)).setText(MFG);
        ((EditText) aq.findViewById(R.id.et_form)).setText("F123");
        tap(aq.findViewById(R.id.bt_acquire));
        waitFor(() -> dialogText().contains(app.getString(R.string.form_id_error)), 30000);
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsGenerate")));
    }

    // ------------------------------------------------------------------ helpers

    /** After the connect: the phone reconnects to the paired bridge; the first-read question is answered with {@code answer}. */
    EntMainActivity connect(String answer) throws Exception {
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", BT).commit();
        new SerialModel(app).change(9);
        EntMainActivity em = start(EntMainActivity.class);
        tap(em.findViewById(R.id.bt_connect));
        waitFor(() -> dialogText().contains("电梯是否正常运行"), 20000);
        clickDialogText(answer);
        waitFor(() -> ((ViewGroup) em.findViewById(R.id.gv_show)).getChildCount() > 0, 30000);
        return em;
    }

    /** The remote panel of a connected lift, as the "ann" tile opens it. */
    EntAnnActivity panel() throws Exception {
        link();
        if (device.regs.bytes(0xD7D0, 1)[0] == 0) device.regs.bytes(0xD7D0, "READY   ".getBytes(StandardCharsets.US_ASCII));
        EntAnnActivity ea = start(EntAnnActivity.class);
        waitFor(() -> lcd(ea).startsWith("READY"), 30000);
        // the mode row and the brake check show for a user with D_1_1 and D_1_2 (setUp grants both)
        waitFor(() -> ea.findViewById(R.id.ll_mode).isShown() && ea.findViewById(R.id.bt_mode_69).isShown(), 30000);
        return ea;
    }

    static String lcd(Activity a) {
        int[] ids = {R.id.textview1, R.id.textview2, R.id.textview3, R.id.textview4, R.id.textview5, R.id.textview6,
                R.id.textview7, R.id.textview8, R.id.textview11, R.id.textview12, R.id.textview13, R.id.textview14,
                R.id.textview15, R.id.textview16, R.id.textview17, R.id.textview18};
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(((TextView) a.findViewById(id)).getText());
        return sb.toString().replace('\0', ' ');
    }
}
