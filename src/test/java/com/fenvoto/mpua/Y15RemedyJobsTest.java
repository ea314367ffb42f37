package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.Hex;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * Y15 (MPU-A) base-parameter, remedy and survey jobs, driven from Y15MainActivity and
 * Y15MoreActivity against the device stand-in, with the server's tables put in the local databases
 * or the server replacement by the test's own calls. Login, MFGSPEC and connect are Y15JobsTest's.
 */
@RunWith(HostRunner.class)
public class Y15RemedyJobsTest extends Y15TestSupport {
    /**
     * Signs in as a user does (Login screen, the server replacement): the sign-in's sync brings the
     * user, the lift's MFGSPEC row, the Y15 permissions and the base-address definitions the server
     * gives for Y15 (definitions).
     */
    void signIn(String definitions) throws Exception {
        for (String name : new String[]{"com.fenvoto.model.db.LogHelper", "zaltafen.yt.ytdatabase.YTDBHelper",
                "zaltafen.yt.ytdatabase.MyDBHelper", "com.garrilin.mnk.mnk.M_UpHelper", "com.garrilin.mnk.mnk.M_DnHelper",
                "com.garrilin.step.step.S_DnHelper", "com.garrilin.step.step.S_UpHelper"}) {
            Class<?> c = Class.forName(name);
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        zaltafen.yt.zaltafen.MySettings.PwdCnt = 4;
        zaltafen.yt.ytapp.YTInstance.getInstance().setSub(false);
        host.Server server = host.Host.server();
        server.table("MOB", "[{\"EMPLOYEE_NO\":\"E1001\",\"OLM_GROUP\":\"1\",\"SDATE\":\"2099-12-31\",\"LOCATION_TAG\":\"0\"}]");
        server.table("MFGSPEC", "[{\"MFG_NO\":\"" + Y15JobsTest.MFG + "\",\"SPEC\":\"Y15\",\"SPEC1\":\"\",\"TAG\":\"ZB\"}]");
        StringBuilder rows = new StringBuilder("[");
        for (String code : new String[]{"E_1_1_2", "E_2_1_2", "E_3_1_2", "E_4_1_2", "E_6_1_2", "E_7_1_2", "E_2_2"}) {
            if (rows.length() > 1) rows.append(',');
            rows.append("{\"TAG\":\"ZB\",\"MODULE_CODE\":\"E\",\"SUBMODULE_CODE\":\"").append(code, 0, 3)
                    .append("\",\"FUNCTION_CODE\":\"").append(code).append("\"}");
        }
        server.table("USERPERMISSION", rows.append(']').toString());
        server.reply("getServertime", "{\"code\":0,\"data\":\"" + Y15JobsTest.SERVER_TIME
                + "\",\"userInfo\":{\"pwdFlag\":\"1\",\"password\":\"pw1\",\"version\":\"1.0\"}}");
        server.reply("define_addr", "{\"status\":0,\"message\":\"ok\",\"data\":" + com.alibaba.fastjson.JSON.toJSONString(definitions) + "}");
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        ActivityController<zaltafen.yt.zaltafen.LoginActivity> c = Robolectric.buildActivity(zaltafen.yt.zaltafen.LoginActivity.class).setup();
        base.open.add(c);
        android.app.Activity login = c.get();
        ((android.widget.EditText) login.findViewById(R.id.loginname)).setText("E1001");
        ((android.widget.EditText) login.findViewById(R.id.loginpwd)).setText("pw1");
        tap(login.findViewById(R.id.login));
        waitFor("signed in", 30000, () -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivity();
    }

    /** node, ver, tag and tag1 of the up_param rows for the lift, or "" when there is none. */
    String upParam() {
        SQLiteDatabase db = UpHelper.getDBHelper(base.app).openLink();
        try (Cursor c = db.rawQuery("select node, ver, tag, tag1 from up_param where mfg=?", new String[]{Y15JobsTest.MFG})) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) sb.append(c.getString(0)).append(',').append(c.getString(1)).append(',')
                    .append(c.getString(2)).append(',').append(c.getString(3)).append(';');
            return sb.toString();
        } finally {
            UpHelper.getDBHelper(base.app).closeLink();
        }
    }

    /** Y15Main, the 蓝牙 button, the picker and the bonded stand-in; returns without waiting for the menu. */
    Y15MainActivity connectOnly() throws Exception {
        base.main = Robolectric.buildActivity(Y15MainActivity.class).setup();
        base.open.add(base.main);
        Y15MainActivity a = base.main.get();
        tap(a.findViewById(R.id.bt_bluetooth));
        Intent[] next = new Intent[1];
        waitFor("device list", 30000, () -> (next[0] = shadowOf(base.app).getNextStartedActivity()) != null);
        ActivityController<DeviceListActivity> dl = Robolectric.buildActivity(DeviceListActivity.class, next[0]).setup();
        base.open.add(dl);
        DeviceListActivity d = dl.get();
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 30000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor("link", 30000, d::isFinishing);
        shadowOf(a).receiveResult(next[0], shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        return a;
    }

    // ------------------------------------------------------------ A. base parameters and remedies

    @Test
    public void runningLiftRecordsBaseParameters() throws Exception {
        regs.bytes(0x407A00L, Hex.decode("1234"));
        regs.bytes(0x407A10L, Hex.decode("56"));
        String definitions = "{\"ver\":\"V1\",\"addrs\":[\"407A00\",\"407A01\",\"407A10\"]}";
        signIn(definitions);
        assertEquals(host.Host.server().received("define_addr").toString(), definitions,
                zaltafen.yt.ytapis.ParamApi.parseBase(base.app, "Y15"));
        base.connect(true);
        waitFor("base parameters", 30000, () -> !upParam().isEmpty());
        assertEquals("3,V1,Y15,1;", upParam());
        assertTrue(base.device.log().stream().anyMatch(l -> l.startsWith("> 0145557500407A000002")));
        assertTrue(base.device.log().stream().anyMatch(l -> l.startsWith("> 0145557500407A100001")));
    }

    /** A server remedy entry: seq, address and value, the type-15 frame, then the type-20 section (marker). */
    static String remedyEntry(String seq, String addr, String value, String frame15) {
        return "0000000000000000000000" + seq + "0000" + addr + value + "00" + frame15
                + "20202020200146557500037C200001" + value + "3A910000" + "0000";
    }

    @Test
    public void serverRemedyNeedsSyncThenWritesAndRestarts() throws Exception {
        // a version the rule applies to, and DB8 = 1B: prepare opens the remedy rule screen
        regs.bytes(0x4076E0L, "MPBSF3R19100".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        regs.bytes(0x407770L, "INVSF2R10100".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        regs.bytes(0x8004B8L, new byte[]{0x1B});
        regs.bytes(0x407A00L, new byte[]{0x01});
        String entry = remedyEntry("0001", "00407A00", "05", "0146557500407A000001053A910000");
        host.Host.server().reply("getMsgContent", "{\"code\":0,\"message\":\"ok\",\"data\":{\"msg_content\":[\"" + entry + "\"]}}");
        connectOnly();
        android.app.Activity rule = base.follow();
        assertEquals(com.fenvoto.mpua.activity.RemedyRuleActivity.class, rule.getClass());
        // the write button stays hidden until a sync (it is shown only for a retry)
        assertTrue(!rule.findViewById(R.id.bt_set).isShown());
        tap(rule.findViewById(R.id.bt_start));
        waitFor("remedy done", 20000, () -> Y15JobsTest.dialogText().contains("(10)"));
        assertEquals("05", Hex.encode(regs.bytes(0x407A00L, 1)));
        assertTrue(regs.writes().toString(), regs.writes().contains("@004076A0=8000"));
        String asked = host.Host.server().received("getMsgContent").get(0);
        assertTrue(asked, asked.contains("F005") && asked.contains("MPBSF3R19.10.0"));
    }

    /** A row of the named remedy table in DnDB, as the server sync leaves it. */
    void remedyRow(String table, String seq, String version, String content) {
        SQLiteDatabase db = DnHelper.getDBHelper(base.app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg", Y15JobsTest.MFG);
            cv.put("seq", seq);
            cv.put("groupseq", "1");
            cv.put("mpu_version", version);
            cv.put("content", content);
            db.insert(table, null, cv);
        } finally {
            DnHelper.getDBHelper(base.app).closeLink();
        }
    }

    int remedyRows(String table) {
        SQLiteDatabase db = DnHelper.getDBHelper(base.app).openLink();
        try (Cursor c = db.rawQuery("select * from " + table + " where mfg=?", new String[]{Y15JobsTest.MFG})) {
            return c.getCount();
        } finally {
            DnHelper.getDBHelper(base.app).closeLink();
        }
    }

    @Test
    public void parameterConsistencyFromMoreScreen() throws Exception {
        regs.bytes(0x407A00L, new byte[]{0x01});
        remedyRow("remedy_content1", "0001", "MPASF2R20.00.0",
                remedyEntry("0001", "00407A00", "07", "0146557500407A000001073A910000"));
        Y15MainActivity a = base.connect();
        android.app.Activity more = base.openTile(a, R.string.more);
        android.view.View address = more.findViewById(R.id.bt_address);
        waitFor("remedy button", 30000, () -> address.getVisibility() == android.view.View.VISIBLE);
        tap(address);
        Y15JobsTest.idle();
        android.app.Activity ad = base.follow();
        assertEquals(com.fenvoto.mpua.activity.RemedyAdActivity.class, ad.getClass());
        tap(ad.findViewById(R.id.bt_make));
        waitFor("consistency done", 20000, () -> Y15JobsTest.dialogText().contains(a.getString(R.string.successfully)));
        assertEquals("07", Hex.encode(regs.bytes(0x407A00L, 1)));
        assertTrue(regs.writes().toString(), regs.writes().contains("@00407A00=07") && regs.writes().contains("@004076A0=8000"));
        assertEquals(0, remedyRows("remedy_content1"));
    }

    /** Clicks the positive button of the android.app.AlertDialog on top. */
    static void positive() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Y15JobsTest.idle();
    }

    @Test
    public void loadCalibrationRestoreNeedsNewSoftwareThenRestores0And100() throws Exception {
        regs.bytes(0x80042EL, "AB".getBytes(java.nio.charset.StandardCharsets.US_ASCII));   // the board's mark
        regs.bytes(0x800411L, new byte[]{0x01});                    // one channel
        regs.bytes(0x8015D4L, Hex.decode("02000100"));              // load data
        regs.bytes(0x800250L, Hex.decode("1000"));                  // CH1 0%
        regs.bytes(0x408250L, Hex.decode("1000"));                  // its copy
        SQLiteDatabase db = DnHelper.getDBHelper(base.app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mark", "AB");
            cv.put("value", "400");                                  // reference 1024
            db.insert("remedy_a_dn", null, cv);
        } finally {
            DnHelper.getDBHelper(base.app).closeLink();
        }
        Y15MainActivity a = base.connect();
        android.app.Activity more = base.openTile(a, R.string.more);
        // MPASF2R2... is older than MPASF2RE: refused
        tap(more.findViewById(R.id.bt_mpa));
        waitFor("too old", 30000, () -> Y15JobsTest.dialogText().contains("too old"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertEquals(null, shadowOf(base.app).peekNextStartedActivity());
        regs.bytes(0x4076E0L, "MPASF2RF0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        tap(more.findViewById(R.id.bt_mpa));
        android.app.Activity mpa = base.follow();
        zaltafen.yt.util.CustomStep one = mpa.findViewById(R.id.step_one), two = mpa.findViewById(R.id.step_two);
        waitFor("steps", 30000, () -> one.getVisibility() == android.view.View.VISIBLE && "Not done".contentEquals(one.getFlag_text().getText()));
        one.getButton().performClick();
        Y15JobsTest.idle();
        positive();                                                 // empty car
        positive();                                                 // restore 0%?
        waitFor("0% restored", 30000, () -> "Done".contentEquals(one.getFlag_text().getText()));
        assertEquals("0F67", Hex.encode(regs.bytes(0x800250L, 2)));  // 0x1000 - 15% of 1024
        assertTrue(regs.writes().contains("@004072C0=8000"));
        two.getButton().performClick();
        Y15JobsTest.idle();
        positive();
        waitFor("100% restored", 30000, () -> "81".equals(Hex.encode(regs.bytes(0x800278L, 1))));
        assertEquals("1675", Hex.encode(regs.bytes(0x800258L, 2))); // 0x1000 + 1024*2*0.85*0.95
        waitFor("step two", 30000, () -> "Done".contentEquals(two.getFlag_text().getText()));
    }

    // ------------------------------------------------------------ D. survey data

    @Test
    public void surveyDataReadStoredAndFlagsCleared() throws Exception {
        regs.bytes(0x207484L, Hex.decode("01000081"));              // data waiting (DXLB, DXBZ)
        regs.bytes(0x20747EL, Hex.decode("0042"));                  // content id
        regs.bytes(0x207000L, Hex.decode("CAFE"));
        Y15MainActivity a = base.connect();
        android.app.Activity rw = base.openTile(a, R.string.addr_rw);
        tap(rw.findViewById(R.id.bt_survey));
        android.app.Activity sv = base.follow();
        tap(sv.findViewById(R.id.bt_r));
        waitFor("survey read", 30000, () -> Y15JobsTest.dialogText().contains(a.getString(R.string.successfully)));
        SQLiteDatabase db = UpHelper.getDBHelper(base.app).openLink();
        try (Cursor c = db.rawQuery("select content_id, content from y15_research_up where mfg=?", new String[]{Y15JobsTest.MFG})) {
            assertTrue(c.moveToFirst());
            assertEquals("0042", c.getString(0));
            assertTrue(c.getString(1).startsWith("CAFE"));
            assertEquals(2 * 8 * 148, c.getString(1).length());
        } finally {
            UpHelper.getDBHelper(base.app).closeLink();
        }
        assertEquals("00000000", Hex.encode(regs.bytes(0x207484L, 4)));
        // read again: the controller has nothing new
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        tap(sv.findViewById(R.id.bt_r));
        waitFor("nothing new", 30000, () -> Y15JobsTest.dialogText().contains("暂无资料"));
    }

    @Test
    public void surveyWriteOfDataWithAWrongLengthIsRefused() throws Exception {
        SQLiteDatabase db = DnHelper.getDBHelper(base.app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", Y15JobsTest.MFG);
            cv.put("content_id", "0042");
            cv.put("in_value", "00000001".repeat(35));            // 35 blocks, one short of 36
            db.insert("y15_research", null, cv);
        } finally {
            DnHelper.getDBHelper(base.app).closeLink();
        }
        Y15MainActivity a = base.connect();
        android.app.Activity rw = base.openTile(a, R.string.addr_rw);
        tap(rw.findViewById(R.id.bt_survey));
        android.app.Activity sv = base.follow();
        tap(sv.findViewById(R.id.bt_w));
        waitFor("refusal", 60000, () -> Y15JobsTest.dialogText().contains("数据异常"));
        assertTrue(!Y15JobsTest.dialogText().contains(a.getString(R.string.successfully)));
        // neither a block nor the content id reached the controller
        assertTrue(regs.writes().toString(), regs.writes().stream().noneMatch(w -> w.startsWith("@00407560=8002002074")
                || w.startsWith("@00407560=80010020747E")));
        assertEquals("0000", Hex.encode(regs.bytes(0x20747EL, 2)));
    }

    /** The survey-write task (B4) for a lift whose survey record holds no values: an error, and no content id reaches the controller. */
    @Test
    public void rule_surveyWriteTaskWithoutSurveyValuesIsAnError() throws Exception {
        SQLiteDatabase db = DnHelper.getDBHelper(base.app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", Y15JobsTest.MFG);
            cv.put("content_id", "0042");
            cv.put("content_name", "survey");
            db.insert("y15_research", null, cv);
        } finally {
            DnHelper.getDBHelper(base.app).closeLink();
        }
        base.connect();
        Intent it = new Intent(base.app, com.fenvoto.mpua.activity.Y15TaskSurveyActivity.class).putExtra("name", "Survey")
                .putExtra("code", "0042").putExtra("tCode", "B4").putExtra("tSeq", "1").putExtra("tMfg", Y15JobsTest.MFG);
        ActivityController<?> c = Robolectric.buildActivity(com.fenvoto.mpua.activity.Y15TaskSurveyActivity.class, it).setup();
        base.open.add(c);
        android.app.Activity t = (android.app.Activity) c.get();
        waitFor("title", 30000, () -> Y15JobsTest.MFG.equals(text(t, R.id.tv_base_mfg)));
        tap(t.findViewById(R.id.bt_w));
        waitFor("the error", 30000, () -> dialogText().contains("数据异常"));
        assertFalse(dialogText(), dialogText().contains(t.getString(R.string.successfully)));
        assertEquals("0000", Hex.encode(regs.bytes(0x20747EL, 2)));
    }
}
