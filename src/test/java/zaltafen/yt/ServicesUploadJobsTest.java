package zaltafen.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import host.Host;
import host.HostRunner;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytphoto_pm.FormPhoto;
import zaltafen.yt.ytphoto_pm.FormPhotoUpload;
import zaltafen.yt.ytphoto_pm.MyPhotoConfig;

/** The services part's PM photo jobs (take, upload), through their screens and the server replacement. */
@RunWith(HostRunner.class)
// legacy graphics: native BitmapFactory.decodeFile needs java.io opened to Robolectric (surefire argLine)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ServicesUploadJobsTest extends ServicesTestSupport {

    @Before
    public void setUpUpload() {
        for (String n : new String[]{"ANDMTDB", "ANDMTDB-journal"}) new File(zaltafen.yt.ythttps.OFLDownLoad.DB_DIR, n).delete();
        File dir = new File(MyPhotoConfig.filepath);
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    /** The camera: it writes its picture where the screen asked and answers OK. */
    static void camera(Activity screen) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the camera is opened", asked);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        assertNotNull(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File out = new File(android.os.Environment.getExternalStorageDirectory() + "/ZaltaFen/", "tempimage.jpg");
        out.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366AA);
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FormPhoto photoScreen(String mfg) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FormPhoto.class)
                .putExtra("RecordInfo", new String[]{"D", "2026-12-14", mfg, "1"});
        return Robolectric.buildActivity(FormPhoto.class, i).setup().visible().get();
    }

    /** The schedule's event 1, its first part: the user takes its photo with the camera. */
    static FormPhoto schedulePhoto() throws Exception {
        FormPhoto p = photoScreen("A123456");
        forgetFileProviderRoots();
        android.widget.Spinner part = p.findViewById(R.id.rec_part);
        part.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        tap(p.findViewById(R.id.takepicture));
        camera(p);
        return p;
    }

    static File[] photos() {
        File[] f = new File(MyPhotoConfig.filepath).listFiles();
        return f == null ? new File[0] : f;
    }

    // ---------------------------------------------------------------- 4, 5: schedule photos and their upload

    @Test
    public void schedulePhotoIsTakenThenUploadedAndRemoved() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        Host.server().reply("fileUpload.php", "{\"code\":0,\"msg\":\"ok\"}");

        // 4: the schedule's event 1, its first part: the camera's picture is kept under the record's name
        FormPhoto p = schedulePhoto();
        assertEquals(1, photos().length);
        String name = zaltafen.yt.ytlibs.MyStrDes.decoderByDES(photos()[0].getName(), zaltafen.yt.zaltafen.MySettings.DESKey);
        assertEquals("E0001_" + MyPhotoConfig.Depart_Code + "_01_A123456_01_20261214000000.jpg", name);
        ListView shown = p.findViewById(R.id.listFile);
        assertEquals(1, shown.getAdapter().getCount());

        // 5: the upload screen lists it; on mobile data it asks with the size first
        FormPhotoUpload u = Robolectric.buildActivity(FormPhotoUpload.class, new Intent()).setup().visible().get();
        assertEquals(1, ((ListView) u.findViewById(R.id.listphoto)).getAdapter().getCount());
        tap(u.findViewById(R.id.import_upload));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(30_000, () -> u.findViewById(R.id.import_upload).getVisibility() != android.view.View.VISIBLE));
        String sent = String.join("", Host.server().received("fileUpload.php"));
        assertTrue(sent, sent.contains(name) && sent.contains("E0001") && sent.contains("20261214"));
        assertEquals(0, photos().length);
        assertEquals("Photos uploaded", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoNeedsAFullLiftNumber() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        FormPhoto p = photoScreen("A12");
        tap(p.findViewById(R.id.takepicture));
        shadowOf(Looper.getMainLooper()).idle();
        String bad = zaltafen.yt.ytphoto_pm.Messages.getString("FormPhoto.39");
        assertTrue(ServicesJobsTestTexts.dialog(), ServicesJobsTestTexts.dialog().contains(bad));
        assertEquals(null, shadowOf(p).getNextStartedActivityForResult());
    }

    @Test
    public void schedulePhotoIsTakenForAUserWhoseNameBeginsWithN() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("n0001");
        schedulePhoto();
        assertEquals(1, photos().length);
    }

    @Test
    public void uploadWithoutAnAccountKeepsThePhotos() throws Exception {
        File f = new File(MyPhotoConfig.filepath, "E0001_02_01_A123456_01_20261214000000.jpg");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[]{1, 2, 3});
        }
        FormPhotoUpload u = Robolectric.buildActivity(FormPhotoUpload.class, new Intent()).setup().visible().get();
        tap(u.findViewById(R.id.import_upload));
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        String failed = "The upload failed; the photos stay on the phone";
        assertTrue(waitFor(30_000, () -> ServicesJobsTestTexts.dialog().contains(failed)));
        assertTrue(f.exists());
        assertTrue(Host.server().received("fileUpload.php").isEmpty());
        assertEquals(android.view.View.VISIBLE, u.findViewById(R.id.import_upload).getVisibility());
    }

    @Test
    public void leavingDuringAnUploadThatThenFailsShowsNoDialogOnTheClosedScreen() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        Host.server().reply("fileUpload.php", "{\"code\":1,\"msg\":\"refused\"}");
        File f = new File(MyPhotoConfig.filepath, "E0001_02_01_A123456_01_20261214000000.jpg");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[]{1, 2, 3});
        }
        FormPhotoUpload u = Robolectric.buildActivity(FormPhotoUpload.class, new Intent()).setup().visible().get();
        tap(u.findViewById(R.id.import_upload));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // back while it uploads: the screen asks, the user confirms and leaves
        u.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        tap(leave.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(u.isFinishing());
        assertTrue(waitFor(30_000, () -> !Host.server().received("fileUpload.php").isEmpty()));
        waitFor(1_000, () -> false);
        String failed = "The upload failed; the photos stay on the phone";
        assertTrue(ServicesJobsTestTexts.dialog(), !ServicesJobsTestTexts.dialog().contains(failed));
        assertTrue(f.exists());
    }

    // ---------------------------------------------------------------- 1: online maintenance (MT web page)

    /** The MT page: its login post, and the page's JS bridge object ("stub") as the page would call it. */
    static Object mtBridge(zaltafen.yt.ytonline.FormWEB_MT[] screen) {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        zaltafen.yt.ytonline.FormWEB_MT a = Robolectric.buildActivity(zaltafen.yt.ytonline.FormWEB_MT.class, new Intent()).setup().visible().get();
        screen[0] = a;
        android.webkit.WebView web = a.findViewById(R.id.web1);
        Object stub = shadowOf(web).getJavascriptInterface("stub");
        assertNotNull("the page's bridge", stub);
        return stub;
    }

    static void js(Object stub, String command) throws Exception {
        java.lang.reflect.Method m = stub.getClass().getMethod("jsMethod", String.class);
        m.setAccessible(true);
        m.invoke(stub, command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mtPageOpensThePlanReadAndTheForms() throws Exception {
        zaltafen.yt.ytonline.FormWEB_MT[] s = new zaltafen.yt.ytonline.FormWEB_MT[1];
        Object stub = mtBridge(s);
        // B: the plan's read, with the page's plan fields
        js(stub, "B,A123456,K1,2026-12-20,P001,");
        Intent read = shadowOf(s[0]).getNextStartedActivity();
        assertEquals(zaltafen.yt.ytoffline.read.ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("2026-12-20", read.getStringArrayExtra("PlanInfo")[3]);
        // D: the important points of a lift; E: the report
        js(stub, "D,A123456,2026-12-20");
        assertEquals(zaltafen.yt.ytoffline.FormImportant.class.getName(), shadowOf(s[0]).getNextStartedActivity().getComponent().getClassName());
        js(stub, "E,A123456,K1,2026-12-20,P001");
        assertEquals(zaltafen.yt.ytoffline.FormReportMain.class.getName(), shadowOf(s[0]).getNextStartedActivity().getComponent().getClassName());
        // I: the page asks whether the plan is done: not yet
        js(stub, "I,A123456,2026-12-20");
        assertEquals("javascript:check_plan('2')", shadowOf((android.webkit.WebView) s[0].findViewById(R.id.web1)).getLastLoadedUrl());
    }

    @Test
    public void mtPageGetsThePhotoOfACameraThatAnswersWithoutAUri() throws Exception {
        zaltafen.yt.ytonline.FormWEB_MT[] s = new zaltafen.yt.ytonline.FormWEB_MT[1];
        mtBridge(s);
        pageGetsTheCameraPhoto(s[0], R.id.web1);
    }

    @Test
    public void mtPageRefusesAReadPlanAndAFullDay() throws Exception {
        SQLiteHelperCalls.mt("insert into plan (mfg_no, due_date, dtreadok) values (?,?,?)", "A123456", "2026-12-20", "Y");
        SQLiteHelperCalls.mt("insert into important (mfg_no, due_date, no) values (?,?,?)", "A123456", "2026-12-20", "1");
        zaltafen.yt.ytonline.FormWEB_MT[] s = new zaltafen.yt.ytonline.FormWEB_MT[1];
        Object stub = mtBridge(s);
        js(stub, "B,A123456,K1,2026-12-20,P001,");
        assertEquals(zaltafen.yt.ytonline.Messages.getString("FormWEB_MT.42"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        js(stub, "D,A123456,2026-12-20");
        assertEquals(zaltafen.yt.ytonline.Messages.getString("FormWEB_MT.49"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(s[0]).getNextStartedActivity());
        // H,checkNum with no daily limit downloaded: the page is told why
        js(stub, "H,checkNum");
        assertTrue(waitFor(30000, () -> String.valueOf(shadowOf((android.webkit.WebView) s[0].findViewById(R.id.web1)).getLastLoadedUrl())
                .startsWith("javascript:check_num('1#今天保养计划笔数已满0笔")));
    }

    @Test
    public void mtPageBridgeCalledFromItsOwnThreadShowsTheWait() throws Exception {
        zaltafen.yt.ytonline.FormWEB_MT[] s = new zaltafen.yt.ytonline.FormWEB_MT[1];
        Object stub = mtBridge(s);
        java.lang.reflect.Method m = stub.getClass().getMethod("jsMethod", String.class);
        m.setAccessible(true);
        // the page calls the bridge on the WebView's own thread, not the UI thread
        Thread bridge = new Thread(() -> {
            try {
                m.invoke(stub, "A");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("the wait is shown", d);
        assertTrue(d.isShowing());
        assertTrue(ServicesJobsTestTexts.dialog(), ServicesJobsTestTexts.dialog().contains(zaltafen.yt.ytonline.Messages.getString("FormWEB_MT.32")));
    }

    static class SQLiteHelperCalls {
        static void mt(String sql, Object... args) {
            android.database.sqlite.SQLiteDatabase db = MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
            try {
                db.execSQL(sql, args);
            } finally {
                MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
            }
        }
    }

    /** The latest dialog's shown texts. */
    static class ServicesJobsTestTexts {
        static String dialog() {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) return "";
            StringBuilder sb = new StringBuilder();
            texts(d.getWindow().getDecorView(), sb);
            return sb.toString();
        }

        static void texts(android.view.View v, StringBuilder sb) {
            if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText());
            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
            }
        }
    }
}
