package zaltafen.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.UpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import host.HostRunner;
import host.Server;
import zaltafen.yt.authkey.ApplyActivity;
import zaltafen.yt.model.AesModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytapp.CrashActivity;
import zaltafen.yt.ytapp.SplashActivity;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytloc.location.LocationActivity;
import zaltafen.yt.ytoffline.home.BaseExportActivity;
import zaltafen.yt.ytoffline.home.ConnectMenuActivity;
import zaltafen.yt.ytoffline.home.PrimaryMenuActivity;
import zaltafen.yt.ytoffline.home.PrimaryMenuPmActivity;
import zaltafen.yt.ytoffline.home.ToolMenuActivity;
import zaltafen.yt.ytoffline.read.ReadActivity;
import zaltafen.yt.zaltafen.AnimGuideActivity;
import zaltafen.yt.zaltafen.CodeCorrectionActivity;
import zaltafen.yt.zaltafen.HelpActivity;
import zaltafen.yt.zaltafen.LoginActivity;
import zaltafen.yt.zaltafen.MainClearActivity;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.zaltafen.activity.PermissionsActivity;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.zaltafen.activity.UpgradeActivity;

/**
 * The start part's jobs, driven from the launcher through the program's own screens: the sign-in
 * goes to the server replacement, whose tables (the user's MOB row, USERPERMISSION, LOSEMFG) and
 * user info reply are this test's input.
 */
@RunWith(HostRunner.class)
public class StartJobsTest {
    private static final String EMPL = "E1001";
    private Server server;
    private Application app;

    /** Singletons a fresh process would not have: the HTTP client (bound to an earlier server) and the DB helpers. */
    private static final String[] SINGLETONS = {"zaltafen.yt.ythttps.OkHttpModel", "com.fenvoto.model.db.DnHelper",
            "com.fenvoto.model.db.DnHelper2", "com.fenvoto.model.db.UpHelper", "com.fenvoto.model.db.LocalHelper",
            "com.fenvoto.model.db.LogHelper", "zaltafen.yt.ytdatabase.MTDBHelper", "zaltafen.yt.ytdatabase.YTDBHelper",
            "zaltafen.yt.ytdatabase.MyDBHelper", "com.garrilin.mnk.mnk.M_UpHelper", "com.garrilin.mnk.mnk.M_DnHelper",
            "com.garrilin.step.step.S_DnHelper", "com.garrilin.step.step.S_UpHelper"};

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
        server = Host.install();
        app = RuntimeEnvironment.getApplication();
        StatusManager.getInstance().setAppStatus(-1); // a fresh process
        MySettings.PwdCnt = 4;
        YTInstance.getInstance().setSub(false);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    // ------------------------------------------------------------------ launch, sign-in and its sync

    @Test
    public void launcherShowsGuideThenSignInWithTheDatabasesReady() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(300);
        Intent guide = shadowOf(splash).getNextStartedActivity();
        assertEquals(AnimGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(1, StatusManager.getInstance().getAppStatus());

        Activity login = guideToLogin(guide);
        assertNotNull(login.findViewById(R.id.loginname));
        // DbModel.initDB ran: the user tables exist (empty until the first sync)
        assertEquals(0, count("MOB"));
    }

    @Test
    public void signInOpensTheMenuOfTheUsersGroup() throws Exception {
        userRows("2", "A", "B");
        Intent menu = signIn(EMPL, "pw1");
        assertEquals(PrimaryMenuPmActivity.class.getName(), menu.getComponent().getClassName());
        SharedUser user = new SharedUser(app);
        assertEquals("2", user.getGroup());
        assertEquals(EMPL, user.getUser());
        Server.Received login = request("/login");
        assertTrue(login.body, login.body.contains("\"empl\":\"E1001\"") && login.body.contains("257261126"));

        ActivityController<PrimaryMenuPmActivity> c = Robolectric.buildActivity(PrimaryMenuPmActivity.class, menu).setup();
        AdapterView<?> grid = c.get().findViewById(R.id.gv_show);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList(s(R.string.online_work), s(R.string.online_pub), s(R.string.z8), s(R.string.z4),
                s(R.string.offline_data), s(R.string.connect_menu), s(R.string.tool_menu), s(R.string.base_import)), labels(grid));
    }

    @Test
    public void wrongPasswordCountsDownThenEnds() throws Exception {
        userRows("4", "B");
        Activity login = openLogin();
        type(login, R.id.loginname, EMPL);
        type(login, R.id.loginpwd, "bad");
        for (int left = 3; left >= 1; left--) {
            ShadowDialog.reset();
            ServicesTestSupport.tap(login.findViewById(R.id.login));
            waitFor(() -> dialogText().contains(s(R.string.password_check4)) && !dialogText().contains(s(R.string.please_wait)));
            assertTrue(dialogText(), dialogText().contains("(" + left + ")"));
            Thread.sleep(1100); // Login's tap guard: one sign-in a second (real clock)
        }
        ShadowDialog.reset();
        ServicesTestSupport.tap(login.findViewById(R.id.login));
        waitFor(() -> dialogText().contains(s(R.string.password_check4)) && !dialogText().contains(s(R.string.please_wait)));
        assertFalse(dialogText().contains("("));         // no try left: the dialog that ends the app
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(requests("/download").isEmpty());     // nothing synced for a wrong password
    }

    @Test
    public void emptyNameIsRefusedWithoutAsking() throws Exception {
        Activity login = openLogin();
        type(login, R.id.loginname, "  ");
        ServicesTestSupport.tap(login.findViewById(R.id.login));
        idle(100);
        assertEquals(s(R.string.user_name_error), toast());
        assertTrue(requests("/login").isEmpty());
    }

    @Test
    public void newerVersionOnTheServerStartsTheUpdate() throws Exception {
        userRows("4", "B");
        server.reply("getServertime", "{\"code\":0,\"data\":\"2026-12-14 08:00:00\",\"userInfo\":{\"pwdFlag\":\"0\",\"version\":\"99.0\"}}");
        Activity login = openLogin();
        type(login, R.id.loginname, EMPL);
        ServicesTestSupport.tap(login.findViewById(R.id.login));
        waitFor(() -> dialogText().contains(s(R.string.version_update_info)));
        // one answer only: no second button and no divider shown beside it
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.negative).isShown());
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.tv_m).isShown());
        dialogClick(R.id.positive);
        Intent up = shadowOf(login).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(1, up.getIntExtra("flag", 0));
        assertTrue(requests("/download").isEmpty());
    }

    @Test
    public void groupWithoutAMenuIsRefused() throws Exception {
        userRows("5", "B");
        Activity login = openLogin();
        type(login, R.id.loginname, EMPL);
        type(login, R.id.loginpwd, "pw1");
        ServicesTestSupport.tap(login.findViewById(R.id.login));
        waitFor(() -> dialogText().contains("K011"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInUploadsPendingRecordsAndReplacesTheTables() throws Exception {
        userRows("4", "B");
        server.table("LOSEMFG", "[{\"MFG_NO\":\"M0000001\"},{\"MFG_NO\":\"M0000002\"}]");
        signIn(EMPL, "pw1");
        // seven download groups, each asking its tables with the stored md5
        List<Server.Received> downs = requests("/download");
        assertEquals(7, downs.size());
        assertTrue(downs.get(2).plain, downs.get(2).plain.contains("\"table\":\"MOB\""));
        assertEquals(1, count("MOB"));
        assertEquals(2, count("LOSEMFG"));
        // the sign-in itself was recorded and uploaded before the download
        assertFalse(server.received("upload/log_record").isEmpty());
        // tab_record keeps the md5 the server sent, so the next sync asks with it
        try (Cursor cs = db().rawQuery("select md5 from tab_record where tab=?", new String[]{"MOB"})) {
            assertTrue(cs.moveToFirst());
            assertEquals(32, cs.getString(0).length());
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    @Test
    public void refusedUploadKeepsTheCollectedRowForTheNextOne() throws Exception {
        userRows("4", "B");
        server.reply("upload", "{\"code\":1,\"message\":\"token expired\"}");
        signIn(EMPL, "pw1");
        // the sign-in's collected row was offered and refused: it stays on the phone
        assertTrue(server.received("upload").toString(), server.received("upload").toString().contains("\"flag\":\"0027\""));
        assertEquals(1, collected("0027"));
    }

    @Test
    public void rowTheServerMarksNotSavedStaysForTheNextUpload() throws Exception {
        userRows("4", "B");
        server.reply("upload", "{\"code\":0,\"message\":\"success\",\"data\":[{\"r\":\"0\",\"id\":\"1\",\"key\":\"pda_commoncollectdata\"}]}");
        signIn(EMPL, "pw1");
        assertTrue(server.received("upload").toString(), server.received("upload").toString().contains("\"flag\":\"0027\""));
        // the one row the server did not take stays on the phone; the table is not wiped
        assertEquals(1, collected("0027"));
    }

    @Test
    public void signInFetchesParameterDefinitionsAndSendsWaitingSnapshots() throws Exception {
        userRows("4", "B");
        // a base snapshot and a factory row waiting on the phone since an earlier read
        SQLiteDatabase up = UpHelper.getDBHelper(app).openLink();
        try {
            up.execSQL("insert into up_param (mfg, ver, data, tag, node, md5) values (?,?,?,?,?,?)", new String[]{"M000777",
                    "V1", AesModel.aesEncrypt("M000777AES_KEY_SUFFIX", "M000777[\"12\",\"34\"]"), "Y15", "3", "ABC"});
            up.execSQL("insert into upload_factory (mfg, ver, factory, node, data) values (?,?,?,?,?)",
                    new String[]{"M000778", "V2", "F1", "1", "0402-55,0408-66"});
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
        server.reply("shutdown", "{\"status\":0,\"message\":\"open\"}");
        server.reply("upload_data", "{\"status\":0,\"message\":\"ok\"}");
        server.reply("uploadFactory", "{\"status\":0,\"message\":\"ok\"}");
        String def = "{\"ver\":\"V7\",\"addrs\":[\"407A00\",\"407A10\"]}";
        server.reply("define_addr", "{\"status\":0,\"message\":\"ok\",\"data\":" + com.alibaba.fastjson.JSON.toJSONString(def) + "}");

        signIn(EMPL, "pw1");
        // the snapshots reached the server and left the phone
        assertTrue(server.received("upload_data").toString(), server.received("upload_data").get(0).contains("\"mfg\":\"M000777\""));
        assertTrue(server.received("upload_data").get(0).contains("[\"12\",\"34\"]"));
        assertTrue(server.received("uploadFactory").get(0).contains("\"0402\":\"55\""));
        up = UpHelper.getDBHelper(app).openLink();
        try (Cursor c1 = up.rawQuery("select count(*) from up_param", null);
             Cursor c2 = up.rawQuery("select count(*) from upload_factory", null)) {
            c1.moveToFirst();
            c2.moveToFirst();
            assertEquals(0, c1.getInt(0) + c2.getInt(0));
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
        // the definitions the server gave are what the base reads use
        assertEquals(def, zaltafen.yt.ytapis.ParamApi.parseBase(app, "Y15"));
        assertEquals(def, zaltafen.yt.ytapis.ParamApi.parseBase(app, "09"));
    }

    @Test
    public void expiredUserIsLeftSignedOut() throws Exception {
        userRows("4", "B");
        server.table("MOB", "[{\"EMPLOYEE_NO\":\"" + EMPL + "\",\"OLM_GROUP\":\"4\",\"SDATE\":\"2020-01-31\",\"LOCATION_TAG\":\"0\"}]");
        Activity login = openLogin();
        type(login, R.id.loginname, EMPL);
        type(login, R.id.loginpwd, "pw1");
        ServicesTestSupport.tap(login.findViewById(R.id.login));
        waitFor(() -> dialogText().contains(s(R.string.Loginexpired)));
        assertNull(shadowOf(login).getNextStartedActivity());
        SharedUser user = new SharedUser(app);
        assertEquals("", user.getGroup());
        assertEquals("", user.getUser());
        // Help's update asks to sync first
        Activity upg = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        ServicesTestSupport.tap(upg.findViewById(R.id.bt_upgrade));
        waitFor(() -> dialogText().contains("请先同步资料后重试"));
        assertTrue(requests("/phone/apk/apk.php").isEmpty());
    }

    // ------------------------------------------------------------------ main menu, tools and connection functions

    @Test
    public void onlineWorkUploadsTheWaitingPlanRows() throws Exception {
        userRows("2", "A", "B");
        Intent menu = signIn(EMPL, "pw1");
        // a plan read offline since the sign-in, waiting on the phone
        SQLiteDatabase mt = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
        try {
            mt.execSQL("insert into plan (mfg_no, due_date, deal_date) values (?,?,?)", new Object[]{"M000901", "2026-12", "2026-12-14"});
        } finally {
            zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
        }
        Activity a = Robolectric.buildActivity(PrimaryMenuPmActivity.class, menu).setup().get();
        AdapterView<?> grid = a.findViewById(R.id.gv_show);
        waitFor(() -> grid.getAdapter() != null);
        tap(grid, s(R.string.online_work));
        waitFor(() -> server.received("upload/plan").toString().contains("M000901"));
        waitFor(() -> {
            SQLiteDatabase db = zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).openLink();
            try (Cursor c = db.rawQuery("select count(*) from plan", null)) {
                c.moveToFirst();
                return c.getInt(0) == 0;
            } finally {
                zaltafen.yt.ytdatabase.MTDBHelper.getDBHelper(app).closeLink();
            }
        });
    }

    @Test
    public void mainMenuTileOpensItsScreen() throws Exception {
        userRows("4", "B", "C");
        Intent menu = signIn(EMPL, "pw1");
        assertEquals(PrimaryMenuActivity.class.getName(), menu.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(PrimaryMenuActivity.class, menu).setup().get();
        AdapterView<?> grid = a.findViewById(R.id.gv_show);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList(s(R.string.online_pub), s(R.string.connect_menu), s(R.string.tool_menu),
                s(R.string.fdt_menu), s(R.string.base_import)), labels(grid));
        tap(grid, s(R.string.tool_menu));
        assertEquals(ToolMenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(grid, s(R.string.connect_menu));              // within a second of the last tap
        assertEquals(s(R.string.retry_later), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void eachToolOpensItsPart() throws Exception {
        userRows("4", "B", "D", "E", "F", "G", "H", "I");
        Intent menu = signIn(EMPL, "pw1");
        Activity primary = Robolectric.buildActivity(PrimaryMenuActivity.class, menu).setup().get();
        AdapterView<?> pg = primary.findViewById(R.id.gv_show);
        waitFor(() -> pg.getAdapter() != null);
        tap(pg, s(R.string.tool_menu));
        Intent toolIntent = shadowOf(primary).getNextStartedActivity();
        Activity tools = Robolectric.buildActivity(ToolMenuActivity.class, toolIntent).setup().get();
        AdapterView<?> grid = tools.findViewById(R.id.gv_show);
        waitFor(() -> grid.getAdapter() != null);
        String[][] expected = {
                {s(R.string.ent), "zaltafen.yt.ytentann.activity.EntMainActivity"},
                {s(R.string.y15), "com.fenvoto.mpua.Y15MainActivity"},
                {s(R.string.mnk_tool), "com.garrilin.mnk.MainMnkActivity"},
                {s(R.string.step_tool), "com.garrilin.step.MainStepActivity"},
                {s(R.string.xdr), "zaltafen.yt.ytpmdr.activity.DrMainActivity"},
                {s(R.string.wme), "zaltafen.yt.wme.ReadIDActivity"},
                {s(R.string.ft_3x), "zaltafen.yt.group.activity.Ft3MainActivity"},
                {s(R.string.es), "zaltafen.yt.ytyesann.activity.EsMainActivity"},
                {s(R.string.ep), "zaltafen.yt.ytyesann.activity.EpMainActivity"},
                {s(R.string.es_um), "zaltafen.yt.ytyesann.um.UMMainActivity"},
                {s(R.string.z27), "zaltafen.yt.ytgiem.MainForm"},
                {s(R.string.z28), "zaltafen.yt.ytTransducer.ytTransducer"}};
        List<String> want = new ArrayList<>();
        for (String[] e : expected) want.add(e[0]);
        assertEquals(want, labels(grid));
        for (String[] e : expected) {
            // each tool from a freshly opened tools screen (the screen lets one tap a second through)
            Activity t = Robolectric.buildActivity(ToolMenuActivity.class, toolIntent).setup().get();
            AdapterView<?> g = t.findViewById(R.id.gv_show);
            waitFor(() -> g.getAdapter() != null);
            tap(g, e[0]);
            Intent i = shadowOf(t).getNextStartedActivity();
            assertEquals(e[0], e[1], i.getComponent().getClassName());
        }
    }

    @Test
    public void connectionFunctionsFollowThePermissionsAndLostMfgRows() throws Exception {
        userRows("4", "B", "B:B_1", "B:B_2", "B:B_3");
        server.table("LOSEMFG", "[{\"MFG_NO\":\"M0000001\"}]");
        Intent menu = signIn(EMPL, "pw1");
        Activity primary = Robolectric.buildActivity(PrimaryMenuActivity.class, menu).setup().get();
        AdapterView<?> pg = primary.findViewById(R.id.gv_show);
        waitFor(() -> pg.getAdapter() != null);
        tap(pg, s(R.string.connect_menu));
        Intent connectIntent = shadowOf(primary).getNextStartedActivity();
        Activity connect = Robolectric.buildActivity(ConnectMenuActivity.class, connectIntent).setup().get();
        AdapterView<?> grid = connect.findViewById(R.id.gv_show);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList(s(R.string.connect1), s(R.string.connect3), s(R.string.connect2), s(R.string.base_export)), labels(grid));
        Object[][] expected = {{R.string.connect1, ReadActivity.class}, {R.string.connect3, CodeCorrectionActivity.class},
                {R.string.connect2, ApplyActivity.class}, {R.string.base_export, BaseExportActivity.class}};
        for (Object[] e : expected) {
            Activity c = Robolectric.buildActivity(ConnectMenuActivity.class, connectIntent).setup().get();
            AdapterView<?> g = c.findViewById(R.id.gv_show);
            waitFor(() -> g.getAdapter() != null);
            tap(g, s((Integer) e[0]));
            assertEquals(((Class<?>) e[1]).getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------------ Help: update, location, fault clear, phone id

    @Test
    public void updateCheckDownloadsTheApkAndOffersTheInstall() throws Exception {
        userRows("4", "B");
        signIn(EMPL, "pw1");
        byte[] apk = "PK-new-version".getBytes();
        server.reply("apk.php", "{\"code\":\"0\",\"msg\":\"\",\"url\":\"https://updates.example/phone/apk/ZaltaFen-2.apk\"}");
        server.file("/phone/apk/ZaltaFen-2.apk", apk);
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        tap(help.findViewById(R.id.gv_show), "检查更新");
        Intent i = shadowOf(help).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), i.getComponent().getClassName());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity up = Robolectric.buildActivity(UpgradeActivity.class, i).setup().get();
        ServicesTestSupport.tap(up.findViewById(R.id.bt_upgrade));
        waitFor(() -> shadowOf(up).peekNextStartedActivity() != null);
        Server.Received get = request("/phone/apk/apk.php");
        assertTrue(get.path, get.path.contains("empl=E1001") && get.path.contains("group=4"));
        File file = new File(up.getExternalCacheDir(), "Download/com.garrilin/ZaltaFen.apk");
        assertEquals(apk.length, file.length());
        Intent install = shadowOf(up).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void updateBeforeAnySyncAsksToSyncFirst() throws Exception {
        StatusManager.getInstance().setAppStatus(1);
        new SharedUser(app).setUser("");
        Activity up = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        ServicesTestSupport.tap(up.findViewById(R.id.bt_upgrade));
        waitFor(() -> dialogText().contains("请先同步资料后重试-user"));
        assertTrue(requests("/phone/apk/apk.php").isEmpty());
    }

    @Test
    public void locationIsReachedFromHelp() throws Exception {
        StatusManager.getInstance().setAppStatus(1);
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        tap(help.findViewById(R.id.gv_show), "定位");
        assertEquals(LocationActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faultClearOpensOnlyBehindThePassword() throws Exception {
        userRows("4", "B");
        signIn(EMPL, "pw1");
        ActivityController<HelpActivity> hc = Robolectric.buildActivity(HelpActivity.class).setup();
        Activity help = hc.get();
        tap(help.findViewById(R.id.gv_show), "故障处理");
        Intent gate = shadowOf(help).getNextStartedActivity();
        assertEquals(ProtectActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(2, gate.getIntExtra("flag", 0));

        Activity protect = Robolectric.buildActivity(ProtectActivity.class, gate).setup().get();
        type(protect, R.id.et_password, "1234");
        ServicesTestSupport.tap(protect.findViewById(R.id.bt_check));
        idle(100);
        assertTrue(dialogText().contains(s(R.string.password_check4)));
        assertFalse(protect.isFinishing());
        type(protect, R.id.et_password, "9876");
        ServicesTestSupport.tap(protect.findViewById(R.id.bt_check));
        assertTrue(protect.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(protect).getResultCode());

        shadowOf(help).receiveResult(gate, Activity.RESULT_OK, new Intent());
        Intent clear = shadowOf(help).getNextStartedActivity();
        assertEquals(MainClearActivity.class.getName(), clear.getComponent().getClassName());
        assertEquals(EMPL, clear.getStringExtra("userName"));
        // clearing before a controller is connected is refused
        Activity mc = Robolectric.buildActivity(MainClearActivity.class, clear).setup().get();
        ServicesTestSupport.tap(mc.findViewById(R.id.bt_clear));
        idle(100);
        assertEquals(zaltafen.yt.zaltafen.Messages.getString("MainClearActivity.19"), toast());
    }

    @Test
    public void helpShowsThePhoneIdAndItsUtilities() throws Exception {
        StatusManager.getInstance().setAppStatus(1);
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ServicesTestSupport.tap(help.findViewById(R.id.bt_id));
        String shown = ((TextView) help.findViewById(R.id.tv_show)).getText().toString();
        assertTrue(shown, shown.contains("257261126") && shown.contains("Phone Id"));
        // timeout setting: a value that is no number is reported and 1 is kept
        YTInstance.getInstance().setMultiple(3);
        popup(help, "超时设置");
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.ed_input);
        input.setText("abc");
        dialogClick(R.id.positive);
        idle(100);
        assertTrue(toast(), toast().startsWith("输入值异常"));
        assertEquals(1, YTInstance.getInstance().getMultiple());
        // per-table download switch
        popup(help, "分表下载");
        dialogClick(R.id.positive);
        assertTrue(YTInstance.getInstance().isSub());
        tap(help.findViewById(R.id.gv_show), "权限管理");
        assertEquals(PermissionsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ crash screen, time change

    @Test
    public void crashScreenShowsTheTraceInAFreshProcess() throws Exception {
        Intent i = new Intent(app, CrashActivity.class).putExtra("show", "LoginActivity.java : 42 - login;").putExtra("data", "x");
        Activity crash = Robolectric.buildActivity(CrashActivity.class, i).setup().get();
        assertFalse(crash.isFinishing());
        assertEquals("LoginActivity.java : 42 - login;", ((TextView) crash.findViewById(R.id.tv_crash)).getText().toString());
        assertNull(shadowOf(crash).getNextStartedActivity()); // not sent to the guide
    }

    @Test
    public void clockChangeEndsTheApp() throws Exception {
        StatusManager.getInstance().setAppStatus(1);
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            idle(100);
        } finally {
            System.setSecurityManager(before);
        }
        boolean midnight = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()).equals("00:00");
        if (!midnight) {
            assertEquals(0, exitStatus[0]);
            assertTrue(help.isFinishing());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The server's tables for the user: MOB (group) and USERPERMISSION (module or module:submodule). */
    private void userRows(String group, String... permissions) {
        server.table("MOB", "[{\"EMPLOYEE_NO\":\"" + EMPL + "\",\"OLM_GROUP\":\"" + group
                + "\",\"SDATE\":\"2099-12-31\",\"LOCATION_TAG\":\"0\",\"LOCATION_GAP\":\"60000\"}]");
        StringBuilder sb = new StringBuilder("[");
        for (String p : permissions) {
            String[] f = p.split(":");
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"MODULE_CODE\":\"").append(f[0]).append("\",\"SUBMODULE_CODE\":\"")
                    .append(f.length > 1 ? f[1] : f[0] + "_0").append("\",\"TAG\":\"MD\"}");
        }
        server.table("USERPERMISSION", sb.append(']').toString());
        server.reply("getServertime", "{\"code\":0,\"data\":\"2026-12-14 08:00:00\",\"userInfo\":{\"pwdFlag\":\"1\",\"password\":\"pw1\",\"version\":\"1.0\"}}");
    }

    private Activity guideToLogin(Intent guide) throws Exception {
        Activity g = Robolectric.buildActivity(AnimGuideActivity.class, guide).setup().get();
        waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
        Intent next = shadowOf(g).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private Activity openLogin() throws Exception {
        StatusManager.getInstance().setAppStatus(1);
        return guideToLogin(new Intent(app, AnimGuideActivity.class));
    }

    /** Signs in on the Login screen and returns the menu it opens. */
    private Intent signIn(String name, String pwd) throws Exception {
        Activity login = openLogin();
        type(login, R.id.loginname, name);
        type(login, R.id.loginpwd, pwd);
        ServicesTestSupport.tap(login.findViewById(R.id.login));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static List<String> labels(AdapterView<?> grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            out.add(((TextView) v.findViewById(R.id.tv)).getText().toString());
        }
        return out;
    }

    /** Taps the grid tile showing label. */
    private static void tap(AdapterView<?> grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (label.equals(((TextView) v.findViewById(R.id.tv)).getText().toString())) {
                grid.performItemClick(v, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tile " + label + " in " + labels(grid));
    }

    /** Opens Help's popup (iv_more) and picks the row showing name. */
    private static void popup(Activity help, String name) {
        ServicesTestSupport.tap(help.findViewById(R.id.iv_more));
        PopupWindow pw = shadowOf(help.getApplication()).getLatestPopupWindow();
        ListView lv = pw.getContentView().findViewById(R.id.lv_pop);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) v.findViewById(R.id.tv_key)).getText().toString())) {
                lv.performItemClick(v, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup row " + name);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        return String.join("|", texts(d.getWindow().getDecorView()));
    }

    private static void dialogClick(int id) {
        ServicesTestSupport.tap(ShadowDialog.getLatestDialog().findViewById(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private SQLiteDatabase db() {
        return DnHelper2.getDBHelper(app).openLink();
    }

    /** Rows of collect_data with this flag, still waiting on the phone for an upload. */
    private int collected(String flag) {
        try (Cursor c = UpHelper.getDBHelper(app).openLink().rawQuery("select count(*) from collect_data where flag=?", new String[]{flag})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    private int count(String table) {
        try (Cursor cs = db().rawQuery("select count(*) from " + table, null)) {
            cs.moveToFirst();
            return cs.getInt(0);
        } finally {
            DnHelper2.getDBHelper(app).closeLink();
        }
    }

    private Server.Received request(String pathPart) {
        List<Server.Received> l = requests(pathPart);
        assertFalse("no request to " + pathPart, l.isEmpty());
        return l.get(0);
    }

    private List<Server.Received> requests(String pathPart) {
        List<Server.Received> out = new ArrayList<>();
        for (Server.Received r : server.requests()) if (r.path.contains(pathPart)) out.add(r);
        return out;
    }

    /** Runs the main looper (its clock too) until cond holds, for at most 1500 rounds of 10 ms. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int n = 0; !cond.getAsBoolean(); n++) {
            if (n > 1500) throw new AssertionError("timed out; dialog: " + dialogText() + "; toast: " + toast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
