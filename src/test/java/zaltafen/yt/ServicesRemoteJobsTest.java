package zaltafen.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.Device;
import host.Hex;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Server;
import host.Y15Controller;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * The services part's remote jobs: the controller snapshots for the server (ytapis), remote assist
 * over WSS (AssistList → AssistSocket, the test is the server's peer), and the receivers the
 * manifest declares, driven by the broadcasts Android sends.
 */
@RunWith(HostRunner.class)
public class ServicesRemoteJobsTest extends ServicesTestSupport {
    static final String MFG = "1234567";
    static final String EMPL = "E0001";
    Application app;
    Server server;
    RegisterMap regs;
    Device device;
    final List<ActivityController<?>> open = new ArrayList<>();

    /** Replaces ServicesTestSupport's setUp and tearDown (this test keeps its own stand-ins and screens). */
    @Override
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.install();
        new java.io.File(zaltafen.yt.ythttps.OFLDownLoad.DB_DIR).mkdirs();
        StatusManager.getInstance().setAppStatus(1);
        zaltafen.yt.ytlibs.MyApplication.getInstance().setSerialPort(null);
        zaltafen.yt.zaltafen.MyBTSocket.ConnectOk = false;
        zaltafen.yt.zaltafen.MyBTSocket.mmscoket = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsin = null;
        zaltafen.yt.zaltafen.MyBTSocket.fsout = null;
        new SharedUser(app).setUser(EMPL);
        new SharedUser(app).setGroup("1");
        regs = new RegisterMap();
        regs.bytes(0x407B00L, MFG.getBytes(StandardCharsets.US_ASCII));
        regs.bytes(0x407920L, new byte[]{(byte) 0xFF, (byte) 0xFF});      // E-stop, SW1
        regs.bytes(0x4076E0L, "MPASF2R20000".getBytes(StandardCharsets.US_ASCII));
        device = Host.bond(new Device("YTBT-Y15", "00:15:83:00:15:01", regs).codec(new Y15Controller()));
    }

    @Override
    @After
    public void tearDown() {
        for (ActivityController<?> c : open) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        Host.shutdown();
    }

    // ------------------------------------------------------------------ helpers

    static void waitFor(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        if (!waitFor(ms, ok)) throw new AssertionError("timed out waiting for " + what);
    }

    <T extends Activity> T build(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup().visible();
        open.add(c);
        return c.get();
    }

    /** The Bluetooth picker the screen opened for a result: the user taps the bonded stand-in; the screen gets the answer. */
    void pick(Activity screen) throws Exception {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitFor("the picker", 30000, () -> (asked[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && asked[0].intent.getComponent().getClassName().equals(DeviceListActivity.class.getName()));
        assertEquals(DeviceListActivity.class.getName(), asked[0].intent.getComponent().getClassName());
        DeviceListActivity d = build(DeviceListActivity.class, asked[0].intent);
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 30000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor("link", 30000, d::isFinishing);
        shadowOf(screen).receiveResult(asked[0].intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
    }

    /** A link to the controller as the user makes it from any screen: the picker, the bonded stand-in. */
    void link() throws Exception {
        DeviceListActivity d = build(DeviceListActivity.class, DeviceListActivity.initIntent(app, 15));
        ListView paired = d.findViewById(R.id.lv_paired);
        waitFor("paired row", 30000, () -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor("link", 30000, d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    /** The i-th WebSocket text the server got, parsed, once it has arrived. */
    JSONObject ws(int i) throws Exception {
        waitFor("websocket message " + i, 30000, () -> server.received("ws").size() > i);
        return JSON.parseObject(server.received("ws").get(i));
    }

    /** The first WebSocket text from index from on whose function is fn. */
    JSONObject wsFunction(int from, String fn) throws Exception {
        for (int i = from; ; i++) {
            JSONObject o = ws(i);
            if (fn.equals(o.getString("function"))) return o;
        }
    }

    static String md5(String s) throws Exception {
        return Hex.encode(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The user's application list, its row, the MPU link through the picker, then connect: the socket screen, once connected. */
    Activity assistConnected(String idCode) throws Exception {
        server.reply("assistApplyInfo", "{\"total\":1,\"rows\":[{\"liftid\":\"" + MFG + "\",\"idcode\":\"" + idCode + "\",\"name\":\"x\"}]}");
        Activity list = build(com.garrilin.assist.AssistListActivity.class, new Intent());
        ListView lv = list.findViewById(R.id.lv_item);
        waitFor("applications", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals("{\"user\":\"" + EMPL + "\"}", server.received("assistApplyInfo").get(0));
        View row = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(row, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(idCode, next.getStringExtra("id_code"));

        // MPU: the picker, the link, the controller's number read: the socket part shows
        Activity a = build(com.garrilin.assist.AssistSocketActivity.class, next);
        assertEquals("the socket part waits for the MPU link", View.GONE, a.findViewById(R.id.ll_socket).getVisibility());
        tap(a.findViewById(R.id.bt_mpu));
        pick(a);
        waitFor("socket part", 30000, () -> a.findViewById(R.id.ll_socket).getVisibility() == View.VISIBLE);
        tap(a.findViewById(R.id.bt_connect));
        ws(0);
        return a;
    }

    // ------------------------------------------------------------------ 14: remote assist

    @Test
    public void assistRelaysTheServersReadsAndWritesToTheController() throws Exception {
        String idCode = "AB12CD34EF56GH78";
        regs.bytes(0x407A10L, Hex.decode("0000"));

        Activity a = assistConnected(idCode);
        JSONObject hello = ws(0);
        assertEquals("connect", hello.getString("function"));
        assertEquals("u" + EMPL, hello.getString("from"));
        assertEquals("Server", hello.getString("to"));
        assertEquals(idCode, hello.getString("idCode"));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(idCode.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("qaEDrfYHjhoiPJ*&".getBytes(StandardCharsets.UTF_8)));
        String signed = new String(c.doFinal(Base64.getDecoder().decode(hello.getString("signature"))), StandardCharsets.UTF_8);
        assertTrue(signed, signed.endsWith("connect" + hello.getLongValue("timestamp")));

        // the server's status notice: the status turns to its remark
        server.wsSend("{\"idCode\":\"" + idCode + "\",\"msgNo\":\"1\",\"from\":\"s1\",\"to\":\"u" + EMPL
                + "\",\"function\":\"connectstatus\",\"msgContent\":{\"remark\":\"online\",\"message\":\"notice-online\"}}");
        TextView status = a.findViewById(R.id.tv_status);
        waitFor("online", 30000, () -> "online".equals(status.getText().toString()));
        // a message without a function is ignored and the socket stays open
        server.wsSend("{\"idCode\":\"" + idCode + "\",\"msgNo\":\"2\"}");

        // a read: the controller's bytes go back with their md5
        int seen = server.received("ws").size();
        server.wsSend(cmd(idCode, "3", "read", "407B00", "7", ""));
        JSONObject r = wsFunction(seen, "cmd").getJSONObject("responseData");
        String mfgHex = Hex.encode(MFG.getBytes(StandardCharsets.US_ASCII));
        assertEquals(mfgHex, r.getString("cmdData").toUpperCase(Locale.ROOT));
        assertEquals(md5("407B00" + "7" + r.getString("cmdData")), r.getString("md5").toUpperCase(Locale.ROOT));
        assertEquals("read", r.getString("func"));

        // a write: stored in the controller, answered "80"
        seen = server.received("ws").size();
        server.wsSend(cmd(idCode, "4", "write", "407A10", "2", "1234"));
        JSONObject w = wsFunction(seen, "cmd");
        assertEquals("s1", w.getString("to"));
        assertEquals("4", w.getString("msgNo"));
        assertEquals("80", w.getJSONObject("responseData").getString("cmdData"));
        assertEquals("1234", Hex.encode(regs.bytes(0x407A10L, 2)));

        // a notice to confirm: the user's OK goes back
        seen = server.received("ws").size();
        server.wsSend("{\"idCode\":\"" + idCode + "\",\"msgNo\":\"7\",\"from\":\"s1\",\"to\":\"u" + EMPL
                + "\",\"function\":\"noticedata\",\"msgContent\":{\"message\":\"请确认电梯已停止\",\"mark\":\"check\",\"remark\":\"\"}}");
        waitFor("the notice", 30000, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_message) != null
                    && "请确认电梯已停止".equals(((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        });
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject back = wsFunction(seen, "noticedata");
        assertEquals("ok", back.getJSONObject("callbackData").getString("callbackMsg"));
        assertEquals("7", back.getString("msgNo"));
        assertTrue(Host.crashes.toString(), Host.crashes.isEmpty());
    }

    @Test
    public void secondConnectLeavesOneSocketSoAWriteRunsOnce() throws Exception {
        String idCode = "QW12ER34TY56UI78";
        Activity a = assistConnected(idCode);
        int seen = server.received("ws").size();
        tap(a.findViewById(R.id.bt_connect));           // connect again
        assertEquals("connect", wsFunction(seen, "connect").getString("function"));

        seen = server.received("ws").size();
        server.wsSend(cmd(idCode, "8", "write", "407A10", "2", "4321"));
        assertEquals("80", wsFunction(seen, "cmd").getJSONObject("responseData").getString("cmdData"));
        waitFor(1500, () -> false);                     // time for a second socket's answer
        int answers = 0;
        for (int i = seen; i < server.received("ws").size(); i++) {
            if ("cmd".equals(JSON.parseObject(server.received("ws").get(i)).getString("function"))) answers++;
        }
        assertEquals(1, answers);
        int writes = 0;
        for (String w : regs.writes()) if (w.startsWith("@00407A10=")) writes++;
        assertEquals(regs.writes().toString(), 1, writes);
        assertEquals("4321", Hex.encode(regs.bytes(0x407A10L, 2)));
    }

    @Test
    public void assistListThatCannotLoadSaysSo() throws Exception {
        server.reply("assistApplyInfo", "{\"total\":0,\"message\":\"no applications\"}");
        Activity list = build(com.garrilin.assist.AssistListActivity.class, new Intent());
        waitFor("the failure told", 30000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Exception"));
        ListView lv = list.findViewById(R.id.lv_item);
        assertTrue(lv.getAdapter() == null || lv.getAdapter().getCount() == 0);
    }

    @Test
    public void assistRemedyWriteNeedsEStopThenAppliesAndRestarts() throws Exception {
        String idCode = "ZX98CV76BN54ML32";
        regs.bytes(0x407920L, new byte[]{0x00, 0x00});                 // running: not in E-stop
        regs.bytes(0x407A00L, new byte[]{0x01});
        Activity a = assistConnected(idCode);
        String entry = "0000000000000000000000" + "0001" + "0000" + "00407A00" + "05" + "00" + "0146557500407A000001053A910000"
                + "20202020200146557500037C200001" + "05" + "3A910000" + "0000";

        int seen = server.received("ws").size();
        server.wsSend(cmd(idCode, "5", "write", "407A00", "1", entry).replace("\"cmd\":\"write\"", "\"cmd\":\"MPUWrite\""));
        JSONObject refused = wsFunction(seen, "cmd").getJSONObject("responseData");
        assertEquals(a.getString(R.string.estop_confirm), refused.getString("cmdData"));
        assertEquals("01", Hex.encode(regs.bytes(0x407A00L, 1)));

        regs.bytes(0x407920L, new byte[]{(byte) 0xFF, (byte) 0xFF});   // E-stop, SW1 on
        seen = server.received("ws").size();
        server.wsSend(cmd(idCode, "6", "write", "407A00", "1", entry).replace("\"cmd\":\"write\"", "\"cmd\":\"MPUWrite\""));
        JSONObject done = wsFunction(seen, "cmd").getJSONObject("responseData");
        assertEquals("80", done.getString("cmdData"));
        assertEquals("05", Hex.encode(regs.bytes(0x407A00L, 1)));
        assertTrue(regs.writes().toString(), regs.writes().contains("@004076A0=8000"));   // the MPU restart
    }

    // ------------------------------------------------------------------ 11: base parameter snapshot

    @Test
    public void baseSnapshotIsReadFromTheControllerAndReachesTheServerDecrypted() throws Exception {
        regs.bytes(0x407A00L, Hex.decode("1234"));
        regs.bytes(0x407A10L, Hex.decode("56"));
        // the definitions of a sync: which addresses make the Y15 base
        SQLiteDatabase dn = DnHelper.getDBHelper(app).openLink();
        try {
            dn.execSQL("insert into dn_param (tag, data) values (?, ?)",
                    new String[]{"Y15", "{\"ver\":\"V1\",\"addrs\":[\"407A00\",\"407A01\",\"407A10\"]}"});
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
        link();
        new zaltafen.yt.ytapis.Addr15API(app).collectBase("3", 1);

        server.reply("shutdown", "{\"status\":0,\"message\":\"open\"}");
        server.reply("upload_data", "{\"status\":0,\"message\":\"ok\"}");
        zaltafen.yt.ytapis.ParamApi.upload(app);
        JSONObject sent = JSON.parseObject(server.received("upload_data").get(0)).getJSONArray("data").getJSONObject(0);
        assertEquals(MFG, sent.getString("mfg"));
        assertEquals("Y15", sent.getString("tag"));
        assertEquals("3", sent.getString("node"));
        assertEquals("V1", sent.getString("ver"));
        assertEquals(EMPL, sent.getString("empl"));
        assertEquals("[\"12\",\"34\",\"56\"]", sent.getJSONArray("data").toJSONString());
        assertEquals(md5("[\"12\",\"34\",\"56\"]"), sent.getString("md5").toUpperCase(Locale.ROOT));
        SQLiteDatabase up = UpHelper.getDBHelper(app).openLink();
        try {
            assertEquals(0, count(up, "select count(*) from up_param"));
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------------ 12: key/CRC state

    @Test
    public void keyStateIsRecordedThenSentOnce() throws Exception {
        regs.bytes(0x407B07L, Hex.decode("01020000000000A1B2"));   // cmver 01, cmsort 02, cmcrc A1B2
        regs.bytes(0x407A60L, Hex.decode("C3D4"));                   // authcrc
        regs.bytes(0x407B58L, new byte[]{0x02});                     // locked (bit 1)
        link();
        zaltafen.yt.ytapis.AuthAPI.getY15Code(app, MFG);
        SQLiteDatabase yt = YTDBHelper.getDBHelper(app).openLink();
        try (Cursor c = yt.rawQuery("select cmver, cmsort, cmcrc, authcrc, cmlock, flag from read_code_data where mfg=?", new String[]{MFG})) {
            assertTrue(c.moveToFirst());
            assertEquals("01,02,A1B2,C3D4,81,00", c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + ","
                    + c.getString(3) + "," + c.getString(4) + "," + c.getString(5));
        } finally {
            YTDBHelper.getDBHelper(app).closeLink();
        }

        // the upload: the key state goes to paramsBack; the service is shut for base data (status 5)
        server.reply("paramsBack", "{\"code\":0,\"data\":{\"status\":0,\"message\":\"ok\"}}");
        server.reply("shutdown", "{\"status\":5,\"message\":\"closed\"}");
        zaltafen.yt.ytapis.ParamApi.upload(app);
        JSONObject row = JSON.parseObject(server.received("paramsBack").get(0)).getJSONArray("data").getJSONObject(0);
        assertEquals(MFG, row.getString("mfg_no"));
        assertEquals("A1B2", row.getString("in_cmcrc"));
        assertEquals("C3D4", row.getString("authcrc"));
        assertTrue(server.received("upload_data").isEmpty());
        yt = YTDBHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(yt, "select count(*) from read_code_data where flag='01' and mfg=?", MFG));
        } finally {
            YTDBHelper.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------------ 13: parameter definitions

    @Test
    public void definitionsAreDownloadedForEveryFamily() throws Exception {
        String def = "{\"ver\":\"V2\",\"addrs\":[\"407A00\"]}";
        server.reply("define_addr", "{\"status\":0,\"message\":\"ok\",\"data\":" + JSON.toJSONString(def) + "}");
        String remedy = "2020202020014655750003" + "0A01" + "20202020" + "00407A00" + "01";
        server.reply("content", "{\"status\":0,\"message\":\"ok\",\"data\":[{\"mfg\":\"" + MFG
                + "\",\"mpuversion\":\"MPASF2R2\",\"contents\":[\"" + remedy + "\",\"\"]}]}");
        server.reply("defineStep", "{\"status\":0,\"message\":\"ok\",\"data\":\"STEPDEF\"}");
        server.reply("defineMnk", "{\"status\":1,\"message\":\"none\"}");

        zaltafen.yt.ytapis.ParamApi.downLoad(app);
        List<String> asked = new ArrayList<>();
        for (String b : server.received("define_addr")) asked.add(JSON.parseObject(b).getString("tag") + "/" + JSON.parseObject(b).getString("empl"));
        assertEquals("[Y15/E0001, 09/E0001, MPUG/E0001, RFG1/E0001, RFG2/E0001]", asked.toString());
        assertEquals(def, zaltafen.yt.ytapis.ParamApi.parseBase(app, "Y15"));
        SQLiteDatabase dn = DnHelper.getDBHelper(app).openLink();
        try {
            assertEquals(5, count(dn, "select count(*) from dn_param"));
            assertEquals(1, count(dn, "select count(*) from remedy_content where mfg=? and seq='0A01'", MFG));
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
        SQLiteDatabase yt = YTDBHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(yt, "select count(*) from dn_param where data='STEPDEF'"));
        } finally {
            YTDBHelper.getDBHelper(app).closeLink();
        }
    }

    @Test
    public void refusedRemedyContentKeepsTheStoredRows() throws Exception {
        for (String name : new String[]{"define_addr", "defineStep", "defineMnk"}) server.reply(name, "{\"status\":1,\"message\":\"none\"}");
        String remedy = "2020202020014655750003" + "0A01" + "20202020" + "00407A00" + "01";
        server.reply("content", "{\"status\":0,\"message\":\"ok\",\"data\":[{\"mfg\":\"" + MFG
                + "\",\"mpuversion\":\"MPASF2R2\",\"contents\":[\"" + remedy + "\"]}]}");
        zaltafen.yt.ytapis.ParamApi.downLoad(app);
        // the next sync is refused: the rows of the last one stay
        server.reply("content", "{\"status\":1,\"message\":\"busy\"}");
        zaltafen.yt.ytapis.ParamApi.downLoad(app);
        assertEquals(2, server.received("content").size());
        SQLiteDatabase dn = DnHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(dn, "select count(*) from remedy_content where mfg=? and seq='0A01'", MFG));
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
    }

    // ------------------------------------------------------------------ receivers

    @Test
    public void bootAndOwnReplacementStartTheLocationService() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("boot starts the location service", started);
        assertEquals(zaltafen.yt.ytloc.GPSService.class.getName(), started.getComponent().getClassName());

        // another package replaced: nothing; this one replaced: the service again, and a notice.
        // (Robolectric does not match a manifest filter with a data scheme, so the broadcast is handed to
        // the declared receiver as Android would.)
        zaltafen.yt.ytreceiver.ReplaceBroadcastReceiver replaced = new zaltafen.yt.ytreceiver.ReplaceBroadcastReceiver();
        replaced.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertEquals(null, shadowOf(app).getNextStartedService());
        replaced.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(app).getNextStartedService();
        assertNotNull("replacement restarts the location service", started);
        assertEquals(zaltafen.yt.ytloc.GPSService.class.getName(), started.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** A plan row done offline, waiting in the monitor database for the upload. */
    void waitingPlan(String mfg) {
        SQLiteDatabase mt = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
        try {
            mt.execSQL("insert into plan (mfg_no, due_date, deal_date) values (?,?,?)", new String[]{mfg, "2026-12", "2026-12-14"});
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
        }
    }

    int waitingPlans() {
        SQLiteDatabase mt = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
        try {
            return count(mt, "select count(*) from plan");
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
        }
    }

    @Test
    public void waitingPlanRowsAreUploadedOnUnlockAndOnTheAlarm() throws Exception {
        waitingPlan("7654321");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor("the unlock's upload", 30000, () -> !server.received("upload/plan").isEmpty() && waitingPlans() == 0);
        JSONObject row = JSON.parseObject(server.received("upload/plan").get(0));
        assertEquals("7654321", row.getString("mfg_no"));
        assertEquals("2026-12-14", row.getString("deal_date"));

        waitingPlan("7654322");
        app.sendBroadcast(new Intent(app, zaltafen.yt.ytreceiver.AlarmReceiver.class));
        waitFor("the alarm's upload", 30000, () -> server.received("upload/plan").size() == 2 && waitingPlans() == 0);
        assertEquals("7654322", JSON.parseObject(server.received("upload/plan").get(1)).getString("mfg_no"));
    }

    @Test
    public void networkLossIsToldAndAlarmWithoutNetworkNotifies() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zaltafen.yt.ytreceiver.Messages.getString("NetChangeBroadcastReceiver.0"), ShadowToast.getTextOfLatestToast());

        // the alarm (AlarmManager delivers it to the receiver by name): no network, so a notice instead of an upload
        app.sendBroadcast(new Intent(app, zaltafen.yt.ytreceiver.AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().size() >= 1);
    }

    // ------------------------------------------------------------------ 2, 3: the PM and public web pages

    /** The page's JS bridge ("stub") of a web screen, called as the page calls it. */
    static void js(Activity screen, int webId, String command) throws Exception {
        Object stub = shadowOf((android.webkit.WebView) screen.findViewById(webId)).getJavascriptInterface("stub");
        assertNotNull("the page's bridge", stub);
        java.lang.reflect.Method m = stub.getClass().getMethod("jsMethod", String.class);
        m.setAccessible(true);
        m.invoke(stub, command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(Activity screen, int webId) {
        return String.valueOf(shadowOf((android.webkit.WebView) screen.findViewById(webId)).getLastLoadedUrl());
    }

    @Test
    public void pmPageOpensPhotosChecksThemAndAssignsAndLocates() throws Exception {
        SQLiteDatabase my = zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(app).openLink();
        try {
            my.execSQL("insert into pm_schedule (due_date, customer, mfg_no, event, assign_flag) values (?,?,?,?,?)",
                    new Object[]{"2026-12-14", "CUST1", "A123456", "1", "0"});
        } finally {
            zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(app).closeLink();
        }
        Activity a = build(zaltafen.yt.ytonline.FormWEB_PM.class, new Intent());

        // D: the schedule's photos
        js(a, R.id.web1, "D,2026-12-14,A123456,1");
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(zaltafen.yt.ytphoto_pm.FormPhoto.class.getName(), photo.getComponent().getClassName());
        assertEquals("A123456", photo.getStringArrayExtra("RecordInfo")[2]);

        // Z: no photo of the event's parts yet: the page is told "1", the user sees which are missing
        js(a, R.id.web1, "Z,2026-12-14,A123456,1#");
        assertEquals("javascript:recordCheck('1')", lastUrl(a, R.id.web1));
        String firstPart = app.getResources().getStringArray(R.array.record_ab)[1];
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(d).getMessage()), shadowOf(d).getMessage().toString().contains(firstPart));

        // Y: the customer's schedule is assigned
        js(a, R.id.web1, "Y,CUST1,0");
        my = zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(app).openLink();
        try {
            assertEquals(1, count(my, "select count(*) from pm_schedule where customer='CUST1' and assign_flag='1'"));
        } finally {
            zaltafen.yt.ytdatabase.MyDBHelper.getDBHelper(app).closeLink();
        }

        // C: the phone's fix goes back to the page
        js(a, R.id.web1, "C");
        ServicesMoreJobsTest.gpsAt(31.2304, 121.4737);
        waitFor("the fix on the page", 30000, () -> lastUrl(a, R.id.web1).startsWith("javascript:upload_loc('31.2"));
    }

    @Test
    public void pmPageBridgeCalledFromItsOwnThreadShowsTheWaitAndTheMissingPhotos() throws Exception {
        Activity a = build(zaltafen.yt.ytonline.FormWEB_PM.class, new Intent());
        Object stub = shadowOf((android.webkit.WebView) a.findViewById(R.id.web1)).getJavascriptInterface("stub");
        java.lang.reflect.Method m = stub.getClass().getMethod("jsMethod", String.class);
        m.setAccessible(true);
        // the page calls the bridge on the WebView's own thread, not the UI thread
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                m.invoke(stub, "A");
                m.invoke(stub, "Z,2026-12-14,A123456,1#");
            } catch (Throwable t) {
                failed[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        if (failed[0] != null) throw new AssertionError("the bridge call failed", failed[0]);
        assertEquals("javascript:recordCheck('1')", lastUrl(a, R.id.web1));
        String firstPart = app.getResources().getStringArray(R.array.record_ab)[1];
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(String.valueOf(shadowOf(d).getMessage()), shadowOf(d).getMessage().toString().contains(firstPart));
    }

    @Test
    public void pmPageGetsThePhotoOfACameraThatAnswersWithoutAUri() throws Exception {
        pageGetsTheCameraPhoto(build(zaltafen.yt.ytonline.FormWEB_PM.class, new Intent()), R.id.web1);
    }

    @Test
    public void publicPageGetsThePhotoOfACameraThatAnswersWithoutAUri() throws Exception {
        Activity a = build(zaltafen.yt.zaltafen.activity.WebPublicActivity.class, new Intent());
        pageGetsTheCameraPhoto(a, webId(a));
    }

    @Test
    public void publicPageGetsBothKindsOfFix() throws Exception {
        Activity a = build(zaltafen.yt.zaltafen.activity.WebPublicActivity.class, new Intent());
        int web = webId(a);
        js(a, web, "C");
        ServicesMoreJobsTest.gpsAt(31.2304, 121.4737);
        waitFor("the fix on the page", 30000, () -> lastUrl(a, web).startsWith("javascript:upload_loc('31.2"));
        js(a, web, "C1");
        ServicesMoreJobsTest.gpsAt(31.2305, 121.4738);
        waitFor("the detailed fix on the page", 30000, () -> lastUrl(a, web).startsWith("javascript:upload_loc2('"));
        assertTrue(lastUrl(a, web), lastUrl(a, web).matches("javascript:upload_loc2\\('31\\.23[0-9]*#121\\.4[0-9]*#.*"));
    }

    /** The id of the screen's WebView. */
    static int webId(Activity a) {
        List<View> all = new ArrayList<>();
        all.add(a.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof android.webkit.WebView) return v.getId();
            if (v instanceof android.view.ViewGroup) {
                for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) all.add(((android.view.ViewGroup) v).getChildAt(k));
            }
        }
        throw new AssertionError("no web view");
    }

    static String cmd(String idCode, String msgNo, String func, String address, String len, String data) {
        return "{\"idCode\":\"" + idCode + "\",\"msgNo\":\"" + msgNo + "\",\"from\":\"s1\",\"to\":\"u" + EMPL
                + "\",\"function\":\"cmd\",\"content\":{\"address\":\"" + address + "\",\"func\":\"" + func
                + "\",\"len\":\"" + len + "\",\"pcbType\":\"MPU\",\"devNo\":\"1\",\"cmd\":\"" + func
                + "\",\"interval\":\"0\",\"cmdData\":\"" + data + "\"}}";
    }
}
