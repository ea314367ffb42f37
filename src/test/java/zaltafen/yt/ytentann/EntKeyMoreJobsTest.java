package zaltafen.yt.ytentann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zaltafen.yt.ytentann.EntJobsTest.clickDialogText;
import static zaltafen.yt.ytentann.EntJobsTest.dialogText;
import static zaltafen.yt.ytentann.EntJobsTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import host.Device;
import host.Host;
import host.HostRunner;
import host.MnkCodec;
import host.ModbusEngine;
import host.RegisterMap;
import host.Y15Controller;
import zaltafen.yt.R;
import zaltafen.yt.authkey.AcquireActivity;
import zaltafen.yt.authkey.InputActivity;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;

/**
 * The controller-code jobs, the fetch (up to the licence service's refusal) and the key-in, for the Y15 and
 * SYI controllers, through the screens: the code fetched earlier is each test's own
 * input in the local tables, the controllers are the device stand-ins.
 */
@RunWith(HostRunner.class)
public class EntKeyMoreJobsTest extends EntTestSupport {
    static final String Y15_MFG = "2B34567";
    static final String Y15_BT = "00:15:83:00:15:09";
    static final String SYI_MFG = "SYI0001";
    static final String SYI_BT = "00:15:83:00:03:84";

    /** A Y15 controller of lift Y15_MFG (U8 MPASF2R2, code sort 02, code CRC 5A3C) that takes the code 0123456789AB. */
    private RegisterMap y15() {
        RegisterMap regs = new RegisterMap();
        regs.bytes(0x407B00L, Y15_MFG.getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0x407B07L, new byte[]{0x01, 0x02});
        regs.bytes(0x407B0EL, new byte[]{0x5A, 0x3C});
        regs.bytes(0x407A63L, new byte[]{(byte) 0x81});
        regs.bytes(0x4076E0L, "MPASF2R20000".getBytes(StandardCharsets.US_ASCII));
        regs.bytes(Y15Controller.CODE, "0123456789AB".getBytes(StandardCharsets.US_ASCII));
        Host.bond(new Device("YTBT-Y15", Y15_BT, regs).codec(new Y15Controller()));
        mfgSpec(Y15_MFG, "Y15");
        return regs;
    }

    /** A code fetched earlier for a Y15 lift, kept in generate_code_data. */
    private void cacheY15(String code) {
        SQLiteDatabase my = MyDBHelper.getDBHelper(app).openLink();
        try {
            my.execSQL("insert into generate_code_data (mfg,cmcode,cmtype,mpuver,in_cmcrc,in_cmsort) values (?,?,?,?,?,?)",
                    new String[]{Y15_MFG, code, "F", "MPASF2R20.00.0", "5A3C", "02"});
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
    }

    private Activity keyIn(String mfg, String masked) throws Exception {
        Activity in = start(new Intent(app, InputActivity.class).putExtra("mfg", mfg));
        EditText code = in.findViewById(R.id.et_code);
        waitFor(() -> masked.equals(code.getText().toString()), 30000);
        tap(in.findViewById(R.id.bt_input));
        waitFor(() -> dialogText().contains(app.getString(R.string.want_to_continue)), 30000);
        clickDialogText(app.getString(R.string.confirm));
        return in;
    }

    /** Key the cached code into a Y15: CRC and U8 version match the cached ones, the mailbox takes the code (code sort counts up). */
    @Test
    public void cachedCodeKeyedIntoTheY15() throws Exception {
        RegisterMap regs = y15();
        cacheY15("0123456789AB");
        link(Y15_BT, 15);
        keyIn(Y15_MFG, "*********9AB");
        waitFor(() -> dialogText().contains(app.getString(R.string.input) + app.getString(R.string.successful)), 20000);
        assertEquals(3, regs.bytes(0x407B08L, 1)[0]);
    }

    /** A cached code the Y15 does not take leaves its code table as it was and shows the failure. */
    @Test
    public void rule_y15RefusesAnotherCode() throws Exception {
        RegisterMap regs = y15();
        cacheY15("0123456789AC");
        link(Y15_BT, 15);
        keyIn(Y15_MFG, "*********9AC");
        waitFor(() -> dialogText().contains(app.getString(R.string.input) + app.getString(R.string.failed)), 20000);
        assertEquals(2, regs.bytes(0x407B08L, 1)[0]);
    }

    /** Key the cached SYI code: after the handshake it is written word by word from cmAddr; no manual entry for SYI. */
    @Test
    public void cachedCodeWrittenIntoTheSyi() throws Exception {
        RegisterMap mcb = new RegisterMap().word(0x9A80, 0x1234).word(0x9A81, 0x5678).word(0x9A82, 0x9ABC).word(0x9A83, 0xDEF0);
        byte[] no = (SYI_MFG + "0").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) mcb.word(0x9A01 + i, ((no[2 * i + 1] & 0xFF) << 8) | (no[2 * i] & 0xFF));
        Host.bond(new Device("YTBT-0384", SYI_BT, mcb).codec(new ModbusEngine()).codec(new MnkCodec()));
        mfgSpec(SYI_MFG, "SYI");
        SQLiteDatabase my = MyDBHelper.getDBHelper(app).openLink();
        try {
            my.execSQL("insert into generate_code_syi (mfg,cmcode,cmtype,cmAddr,cmCodeLen) values (?,?,?,?,?)",
                    new String[]{SYI_MFG, "1A2B3C4D", "H", "9B00", "2"});
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
        link(SYI_BT, 384);
        Activity in = keyIn(SYI_MFG, "******4D");
        assertEquals(View.GONE, in.findViewById(R.id.bt_manual).getVisibility());
        waitFor(() -> dialogText().contains(app.getString(R.string.input) + app.getString(R.string.successful)), 20000);
        assertEquals(0x1A2B, mcb.word(0x9B00));
        assertEquals(0x3C4D, mcb.word(0x9B01));
    }

    /** Fetch the code for a pending form: the licence service refuses; the form is closed (flag 1) and nothing is kept. */
    @Test
    public void fetchShowsTheLicenceRefusal() throws Exception {
        online();
        SQLiteDatabase my = MyDBHelper.getDBHelper(app).openLink();
        try {
            my.execSQL("insert into generate_form_id (mfg,flag,cmtype,cmmodify,cmfunc,apply_reason,sn) values (?,?,?,?,?,?,?)",
                    new String[]{MFG, "0", "F", "N", "N", "1", "F12345678901"});
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
        Activity aq = start(new Intent(app, AcquireActivity.class).putExtra("mfg", MFG));
        ((EditText) aq.findViewById(R.id.et_mfg)).setText(MFG);
        waitFor(() -> "F12345678901".equals(((EditText) aq.findViewById(R.id.et_form)).getText().toString()), 30000);
        tap(aq.findViewById(R.id.bt_acquire));
        waitFor(() -> dialogText().contains(EntKeyJobsTest.REFUSAL), 30000);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.acquire) + app.getString(R.string.failed)));
        String posted = server.received("cmsGenerate").get(0);
        assertTrue(posted, posted.contains("\"sn\":\"F12345678901\"") && posted.contains("\"mfg\":\"" + MFG + "\""));
        my = MyDBHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(my, "select count(*) from generate_form_id where flag='1'"));
            assertEquals(0, count(my, "select count(*) from generate_code_data"));
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
    }

    /** Fetch for a Y15 lift whose MPA board reads version 82: the version message, no request, and the wait ends. */
    @Test
    public void anOldMpaBoardIsToldItsVersionAndTheWaitEnds() throws Exception {
        online();
        mfgSpec(Y15_MFG, "Y15");
        SQLiteDatabase my = MyDBHelper.getDBHelper(app).openLink();
        try {
            my.execSQL("insert into generate_form_id (mfg,flag,cmtype,cmmodify,cmfunc,apply_reason,sn) values (?,?,?,?,?,?,?)",
                    new String[]{Y15_MFG, "0", "F", "N", "N", "1", "F12345678902"});
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
        SQLiteDatabase yt = YTDBHelper.getDBHelper(app).openLink();
        try {
            yt.execSQL("insert into read_code_data (mfg,cmcrc,cmsort,cmver,authcrc,mpuver) values (?,?,?,?,?,?)",
                    new String[]{Y15_MFG, "5A3C", "02", "82", "0000", "MPASF2R2"});
        } finally {
            YTDBHelper.getDBHelper(app).closeLink();
        }
        Activity aq = start(new Intent(app, AcquireActivity.class).putExtra("mfg", Y15_MFG));
        ((EditText) aq.findViewById(R.id.et_mfg)).setText(Y15_MFG);
        waitFor(() -> "F12345678902".equals(((EditText) aq.findViewById(R.id.et_form)).getText().toString()), 30000);
        tap(aq.findViewById(R.id.bt_acquire));
        waitFor(() -> app.getString(R.string.y15_ver_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30000);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertTrue(server.received("cmsGenerate").isEmpty());
    }
}
