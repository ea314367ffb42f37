package zaltafen.yt.ytentann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltafen.yt.ytentann.EntJobsTest.clickDialogText;
import static zaltafen.yt.ytentann.EntJobsTest.dialogText;
import static zaltafen.yt.ytentann.EntJobsTest.idle;
import static zaltafen.yt.ytentann.EntJobsTest.waitFor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import host.EntCodec;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.authkey.ApplyActivity;
import zaltafen.yt.authkey.InputActivity;
import zaltafen.yt.authkey.KeyAutoActivity;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytentann.activity.EntPcbActivity;

/**
 * The ENT PCB swap task and the controller-code jobs (apply, key-in, key wizard, data upload) through the
 * screens and the stand-ins. The code-generation (licence) service of the server replacement always
 * refuses, so apply, the key wizard and the PCB swap end on the refusal the code shows; keying a code the MPU holds
 * runs against the device stand-in.
 */
@RunWith(HostRunner.class)
public class EntKeyJobsTest extends EntTestSupport {
    static final String REFUSAL = "authorisation refused by the server stand-in";

    @Before
    public void goOnline() {
        online();
    }

    // ------------------------------------------------------------------ apply for a code

    /** Apply for a code: the lookup fills the type (F for ENT); apply posts the form, the licence service refuses, nothing is kept. */
    @Test
    public void applyShowsTheLicenceRefusal() throws Exception {
        Activity ap = start(new Intent(app, ApplyActivity.class).putExtra("mfg", MFG));
        waitFor(() -> ap.findViewById(R.id.ll_type).getVisibility() == View.VISIBLE, 30000);
        tap(ap.findViewById(R.id.bt_apply));
        waitFor(() -> dialogText().contains(REFUSAL), 30000);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.apply) + app.getString(R.string.failed) + " (1)"));
        String posted = server.received("cmsApply").get(0);
        assertTrue(posted, posted.contains("\"mfg\":\"" + MFG + "\"") && posted.contains("\"cmtype\":\"F\"")
                && posted.contains("\"apply_reson\":\"1\"") && posted.contains("\"empl\":\"E1001\""));
        assertEquals(0, count(MyDBHelper.getDBHelper(app).openLink(), "select count(*) from generate_form_id"));
        MyDBHelper.getDBHelper(app).closeLink();
    }

    /** Apply refuses a machine number that is not 7 characters, and a pending identical application is reported, not sent again. */
    @Test
    public void rule_applyChecksNumberAndDuplicate() throws Exception {
        Activity ap = start(new Intent(app, ApplyActivity.class));
        ((EditText) ap.findViewById(R.id.et_mfg)).setText("1A2345");
        tap(ap.findViewById(R.id.bt_apply));
        String prompt = String.format(app.getString(R.string.please_input), app.getString(R.string.mfg));
        waitFor(() -> dialogText().contains(prompt), 30000);
        clickDialogText(app.getString(R.string.confirm));

        SQLiteDatabase my = MyDBHelper.getDBHelper(app).openLink();
        ContentValues cv = new ContentValues();
        cv.put("mfg", MFG);
        cv.put("flag", "0");
        cv.put("cmtype", "F");
        cv.put("cmmodify", "N");
        cv.put("cmfunc", "N");
        cv.put("apply_reason", "1");
        cv.put("sn", "SN0001");
        my.insert("generate_form_id", null, cv);
        MyDBHelper.getDBHelper(app).closeLink();
        ((EditText) ap.findViewById(R.id.et_mfg)).setText(MFG);
        waitFor(() -> ap.findViewById(R.id.ll_type).getVisibility() == View.VISIBLE, 30000);
        pass();
        tap(ap.findViewById(R.id.bt_apply));
        String repeated = String.format(app.getString(R.string.apply_repetition), app.getString(R.string.type_f));
        waitFor(() -> dialogText().contains(repeated), 30000);
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsApply")));
    }

    // ------------------------------------------------------------------ key the cached code

    /** Key the cached code (ENT): shown masked, the MPU's 2707 CRC matches the cached one, the code is keyed in mode 59 and taken. */
    @Test
    public void cachedCodeKeyedIntoTheEnt() throws Exception {
        device.regs.bytes(EntCodec.CODE, "3A07F1".getBytes(StandardCharsets.US_ASCII));
        cacheCode("3A07F1", "5A3C");
        link();
        Activity in = start(new Intent(app, InputActivity.class).putExtra("mfg", MFG));
        EditText code = in.findViewById(R.id.et_code);
        waitFor(() -> "***7F1".equals(code.getText().toString()), 30000);
        tap(in.findViewById(R.id.bt_input));
        waitFor(() -> dialogText().contains(app.getString(R.string.want_to_continue)), 30000);
        clickDialogText(app.getString(R.string.confirm));
        String ok = app.getString(R.string.input) + app.getString(R.string.successful);
        waitFor(() -> dialogText().contains(ok), 20000);
        assertEquals("3A07F1", host.Hex.encode(device.regs.bytes(0xE16D, 3)));
        assertEquals(1, device.regs.bytes(0xE150, 2)[1]);
    }

    /** Nothing cached stops at warn_digit before keying; a typed code that is not hex is refused. */
    @Test
    public void rule_inputChecksTheCode() throws Exception {
        link();
        Activity in = start(new Intent(app, InputActivity.class).putExtra("mfg", MFG));
        waitFor(() -> in.findViewById(R.id.bt_manual).getVisibility() == View.VISIBLE, 30000);
        tap(in.findViewById(R.id.bt_input));
        waitFor(() -> dialogText().contains(app.getString(R.string.want_to_continue)), 30000);
        clickDialogText(app.getString(R.string.confirm));
        waitFor(() -> dialogText().contains("|" + app.getString(R.string.warn_digit) + "|"), 30000);
        clickDialogText(app.getString(R.string.confirm));

        pass();
        tap(in.findViewById(R.id.bt_manual));
        ((EditText) in.findViewById(R.id.et_code)).setText("12345G");
        pass();
        tap(in.findViewById(R.id.bt_input));
        waitFor(() -> dialogText().contains(app.getString(R.string.want_to_continue)), 30000);
        clickDialogText(app.getString(R.string.confirm));
        String bad = String.format(app.getString(R.string.manual_input), app.getString(R.string.confirm_key) + app.getString(R.string.error));
        waitFor(() -> dialogText().contains(bad), 30000);
        assertTrue(device.regs.writes().toString(), device.regs.writes().stream().noneMatch(w -> w.contains("D7EC")));
    }

    // ------------------------------------------------------------------ the key wizard

    /** The key wizard as EntMain opens it: auto reads the lift, asks for a code; the licence service refuses and nothing is keyed; skip returns OK. */
    @Test
    public void keyWizardShowsTheRefusalAndSkipReturnsOk() throws Exception {
        link();
        Intent it = new Intent(app, KeyAutoActivity.class).putExtra("type", "ENT").putExtra("name", app.getString(R.string.code_state1));
        ActivityController<KeyAutoActivity> c = Robolectric.buildActivity(KeyAutoActivity.class, it);
        open.add(c);
        c.setup();
        idle();
        KeyAutoActivity ka = c.get();
        assertEquals(app.getString(R.string.code_state1), ((TextView) ka.findViewById(R.id.tv_title)).getText().toString());
        tap(ka.findViewById(R.id.bt_auto));
        waitFor(() -> dialogText().contains(REFUSAL), 30000);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.apply) + app.getString(R.string.failed) + " (1)"));
        assertTrue(server.received("cmsApply").get(0).contains("\"mfg\":\"" + MFG + "\""));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsGenerate")));

        // set waits for a sync; neither is offered while the network answers
        assertFalse(ka.findViewById(R.id.bt_set).isShown());
        assertTrue(device.regs.writes().stream().noneMatch(w -> w.contains("D7EC")));

        tap(ka.findViewById(R.id.bt_skip));
        assertTrue(ka.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ka).getResultCode());
        assertTrue(shadowOf(ka).getResultIntent().getBooleanExtra("Flag", false));
    }

    // ------------------------------------------------------------------ the cached code data upload

    /** Cached code data (read_code_data flag 00) goes to paramsBack; only a status-0 answer marks the complete rows sent. */
    @Test
    public void cachedCodeDataUploaded() throws Exception {
        SQLiteDatabase yt = YTDBHelper.getDBHelper(app).openLink();
        try {
            yt.execSQL("insert into read_code_data (mfg,cmcrc,cmsort,cmver,authcrc,mpuver,cmlock,flag) values (?,?,?,?,?,?,?,?)",
                    new String[]{MFG, "5A3C", "02", "01", "0304", "MPUSB7R0", "80", "00"});
            yt.execSQL("insert into read_code_data (mfg,cmcrc,cmsort,cmver,authcrc,mpuver,cmlock,flag) values (?,?,?,?,?,?,?,?)",
                    new String[]{"2B00000", "", "02", "01", "0304", "MPUSB7R0", "80", "00"});
            server.reply("paramsBack", "{\"code\":0,\"data\":{\"status\":2,\"message\":\"busy\"}}");
            AuthAPI.uploadAuthKey(app, yt);
            assertEquals(2, count(yt, "select count(*) from read_code_data where flag='00'"));

            server.reply("paramsBack", "{\"code\":0,\"data\":{\"status\":0,\"message\":\"ok\"}}");
            AuthAPI.uploadAuthKey(app, yt);
            assertEquals(1, count(yt, "select count(*) from read_code_data where flag='01' and mfg='" + MFG + "'"));
            assertEquals(1, count(yt, "select count(*) from read_code_data where flag='00' and mfg='2B00000'"));
        } finally {
            YTDBHelper.getDBHelper(app).closeLink();
        }
        String posted = server.received("paramsBack").get(1);
        assertTrue(posted, posted.contains("\"mfg_no\":\"" + MFG + "\"") && posted.contains("\"in_cmcrc\":\"5A3C\"")
                && posted.contains("\"param_form_id\":\"mobile_upload\"") && !posted.contains("2B00000"));
    }

    // ------------------------------------------------------------------ the PCB swap task

    /** PCB swap task: start checks lift, board and U31, then applies (tag pcb_exception); the licence service refuses and the task stays open. */
    @Test
    public void pcbSwapShowsTheRefusal() throws Exception {
        link();
        Activity ep = pcbTask(MFG);
        tap(ep.findViewById(R.id.bt_start));
        waitFor(() -> dialogText().contains(REFUSAL), 30000);
        assertTrue(((TextView) ep.findViewById(R.id.tv_msg)).getText().toString().contains("PCB : YT123456789"));
        String posted = server.received("cmsApply").get(0);
        assertTrue(posted, posted.contains("\"tag\":\"pcb_exception\"") && posted.contains("\"mfg\":\"" + MFG + "\""));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsGenerate")));
        assertFalse(ep.isFinishing());
    }

    /** The task refuses another lift than its own (作番不匹配) before anything is read or sent; an old U31 (6R0) is refused too. */
    @Test
    public void rule_pcbSwapRefusesAnotherLiftAndOldU31() throws Exception {
        link();
        Activity ep = pcbTask("9Z99999");
        tap(ep.findViewById(R.id.bt_start));
        waitFor(() -> dialogText().contains("作番不匹配"), 30000);
        clickDialogText(app.getString(R.string.confirm));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsApply")));

        device.regs.bytes(0xFFB8, "MPUSB6R0".getBytes(StandardCharsets.US_ASCII));
        Activity ep2 = pcbTask(MFG);
        tap(ep2.findViewById(R.id.bt_start));
        waitFor(() -> dialogText().contains("请升级U31版本"), 30000);
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsApply")));
    }

    /** Another board than the task's old one is recorded and shown as a board-number error, with no "successful" before it. */
    @Test
    public void rule_pcbSwapShowsABoardMismatchAsAnError() throws Exception {
        device.regs.bytes(0x2702, new byte[]{0x65, 0x43, 0x21, 0x00, 0x12});
        link();
        Activity ep = pcbTask(MFG);
        tap(ep.findViewById(R.id.bt_start));
        String error = app.getString(R.string.pcb_code_error_1);
        waitFor(() -> dialogText().contains(error), 30000);
        assertFalse(dialogText(), dialogText().contains(app.getString(R.string.successful)));
        assertTrue(((TextView) ep.findViewById(R.id.tv_msg)).getText().toString().contains("PCB : YT654321012"));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("cmsApply")));
    }

    // ------------------------------------------------------------------ helpers

    /** The task screen as TaskActivity opens it for task B6 of lift taskMfg (data "old#new"). */
    Activity pcbTask(String taskMfg) throws Exception {
        Intent it = new Intent(app, EntPcbActivity.class).putExtra("data", "YT123456789#YT987654321")
                .putExtra("tCode", "B6").putExtra("name", "PCB").putExtra("tSeq", "1").putExtra("tMfg", taskMfg);
        Activity ep = start(it);
        waitFor(() -> MFG.equals(((TextView) ep.findViewById(R.id.tv_base_mfg)).getText().toString()), 30000);
        return ep;
    }

    /** A code fetched earlier for MFG, kept in generate_code_data. */
    void cacheCode(String code, String crc) {
        SQLiteDatabase my = MyDBHelper.getDBHelper(app).openLink();
        try {
            my.execSQL("insert into generate_code_data (mfg,cmcode,cmtype,mpuver,in_cmcrc,in_cmsort) values (?,?,?,?,?,?)",
                    new String[]{MFG, code, "F", "MPUSB7R0", crc, "02"});
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
    }
}
