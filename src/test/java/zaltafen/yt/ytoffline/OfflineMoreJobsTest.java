package zaltafen.yt.ytoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import host.Device;
import host.Host;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytoffline.read.ReadActivity;

/** The offline part's other jobs (fault details, lift menu, tasks, forms), through their screens. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMoreJobsTest extends OfflineTestSupport {

    @Before
    public void setUpMore() throws Exception {
        reset(com.fenvoto.model.db.UpHelper.class, com.fenvoto.model.db.LocalHelper.class);
    }

    static SQLiteDatabase mt() {
        return MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
    }

    static void mtDone() {
        MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
    }

    /** A QR code picture of text, as the camera stand-in hands it to the scanner. */
    public static File qrImage(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File f = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Runs the scanner the screen started, on the picture, and hands its answer back to the screen. */
    public static void scan(Activity screen, String text) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the scanner is opened", asked);
        assertEquals(zaltafen.yt.zxing.CaptureActivity.class.getName(), asked.intent.getComponent().getClassName());
        Intent withPicture = new Intent(asked.intent).setData(android.net.Uri.fromFile(qrImage(text)));
        Activity cap = Robolectric.buildActivity(zaltafen.yt.zxing.CaptureActivity.class, withPicture).setup().get();
        assertTrue(cap.isFinishing());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- stored fault details

    @Test
    public void faultDetailsListTheLiftsRecentFaultsAndDropOldOnes() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        // the user's right to the Y15 fault details (the detail button shows only with it)
        dn2("insert into USERPERMISSION (TAG, MODULE_CODE, SUBMODULE_CODE, FUNCTION_CODE, SUBFUNCTION_CODE) values (?,?,?,?,?)",
                "ZB", "E", "E_1", "E_1_3", "E_2_2_3");
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("A123456", "0000000001")));
        ReadActivity a = connect("A123456").get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(a.findViewById(R.id.bt_detail));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(FaultDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A123456", open.getStringExtra("mfg_no"));

        SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd");
        SQLiteDatabase db = mt();
        try {
            String ins = "insert into localinfo(mfg_no,time,runcode,errcode,direction,speed,currentf,targef,dr,savetime) values(?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(ins, new Object[]{"A123456", "26/01/02 10:00:00", "11", "E30", "1", "1.0", "3", "5", "02", d.format(new Date())});
            db.execSQL(ins, new Object[]{"A123456", "25/01/01 10:00:00", "11", "E31", "2", "1.0", "3", "5", "00",
                    d.format(new Date(System.currentTimeMillis() - 20L * 86_400_000L))});
        } finally {
            mtDone();
        }
        FaultDetailActivity f = Robolectric.buildActivity(FaultDetailActivity.class, open).setup().visible().get();
        ListView lv = f.findViewById(R.id.lv_info);
        assertTrue(waitFor(30000, () -> lv.getAdapter() != null));
        assertEquals(1, lv.getAdapter().getCount());
        java.util.Map<?, ?> row = (java.util.Map<?, ?>) lv.getAdapter().getItem(0);
        assertEquals("E30", row.get("errcode"));
        // the door state comes from the row's own dr column (02 = opening)
        assertEquals(com.fenvoto.mpua.models.Y12Deal.GetDoor(2), row.get("dr"));
        db = mt();
        try {
            assertEquals("1", one(db, "select count(*) from localinfo where mfg_no=?", "A123456"));
        } finally {
            mtDone();
        }
    }

    // ---------------------------------------------------------------- the lift's own menu

    @Test
    public void liftMenuOpensTheY15MainScreenOnceConnected() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("A123456", "0000000001")));
        ReadActivity a = connect("A123456").get();
        tap(a.findViewById(R.id.bt_ann));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(com.fenvoto.mpua.Y15MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void liftMenuAndDetailsWantALinkFirst() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        ReadActivity a = Robolectric.buildActivity(ReadActivity.class, new Intent()).setup().visible().get();
        ((android.widget.EditText) a.findViewById(R.id.et_mfg)).setText("A123456");
        String con = a.getString(R.string.click_con_button);
        tap(a.findViewById(R.id.bt_ann));
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(con)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // the detail button shows only once a lift is connected
        assertFalse(a.findViewById(R.id.bt_detail).isShown());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- tasks, the PCB scan

    static Activity pcbScan(String code) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), com.fenvoto.task.PcbScanActivity.class)
                .putExtra("mfg", "A123456").putExtra("seq", "1").putExtra("code", code).putExtra("name", "主板板号");
        return Robolectric.buildActivity(com.fenvoto.task.PcbScanActivity.class, i).setup().visible().get();
    }

    @Test
    public void pcbTaskKeepsAScannedBoardNumber() throws Exception {
        Activity a = pcbScan("B1");
        tap(a.findViewById(R.id.bt_scan));
        scan(a, "YT123456789");
        assertTrue(dialogText(), dialogText().contains("主板板号:YT123456789"));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        clickText(d.getWindow().getDecorView(), a.getString(R.string.confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SQLiteDatabase up = com.fenvoto.model.db.UpHelper.getDBHelper(a).openLink();
        try {
            assertEquals("YT123456789,", one(up, "select data_up from mission_up where mfg=? and code=?", "A123456", "B1"));
        } finally {
            com.fenvoto.model.db.UpHelper.getDBHelper(a).closeLink();
        }
    }

    @Test
    public void pcbTaskRefusesANumberOfTheWrongForm() throws Exception {
        // a PWS task (B7) wants WS and 10 digits: a main-board number is refused
        Activity a = pcbScan("B7");
        tap(a.findViewById(R.id.bt_scan));
        scan(a, "YT123456789");
        assertTrue(dialogText(), dialogText().contains("板号异常，YT123456789"));
        assertFalse(a.isFinishing());
    }

    static boolean clickText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) {
            tap(v);
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (clickText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- important-point photos

    static void impo(String no, String items, String photo) {
        SQLiteDatabase db = com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.execSQL("insert into IMPO (QUARTER, PART, NO, ITEMS, PHOTO, TYPE) values (?,?,?,?,?,?)",
                    new Object[]{"4", "机房", no, items, photo, "Z"});
        } finally {
            com.fenvoto.model.db.DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    static FormImportant important() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FormImportant.class)
                .putExtra("RecordInfo", new String[]{"D", "A123456", "2026-12-14"});
        return Robolectric.buildActivity(FormImportant.class, i).setup().visible().get();
    }

    @Test
    public void importantPointsAreSavedForTheQuarter() throws Exception {
        impo("1", "曳引机", "N");
        impo("2", "制动器", "N");
        FormImportant a = important();
        // the answer to item 2 (the list's third row, under the header) is N
        ListView list = a.findViewById(R.id.listimportant);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = list.getChildAt(2);
        assertEquals("2", ((TextView) row.findViewById(R.id.import_no)).getText().toString());
        Spinner answer = row.findViewById(R.id.import_sp);
        assertTrue(answer.isShown());
        answer.setSelection(1);
        answer.layout(answer.getLeft(), answer.getTop(), answer.getRight(), answer.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", answer.getSelectedItem().toString());
        tap(a.findViewById(R.id.import_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        SQLiteDatabase db = mt();
        try {
            // the quarter's two items and item 8
            assertEquals("3", one(db, "select count(*) from important where mfg_no=? and due_date=?", "A123456", "2026-12-14"));
            assertEquals("4", one(db, "select quarter from important where no='2'"));
            assertEquals("Y", one(db, "select result from important where no='1'"));
            assertEquals("N", one(db, "select result from important where no='2'"));
        } finally {
            mtDone();
        }
    }

    @Test
    public void importantPointsWantThePhotoTheItemAsksFor() throws Exception {
        impo("1", "曳引机", "Y");
        FormImportant a = important();
        tap(a.findViewById(R.id.import_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Messages.getString("FormImportant.117") + "1" + Messages.getString("FormImportant.119"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        SQLiteDatabase db = mt();
        try {
            assertEquals("0", one(db, "select count(*) from important"));
        } finally {
            mtDone();
        }
    }

    /** The photo button of the list's first item (under the header). */
    static android.view.View firstPhoto(ListView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(1).findViewById(R.id.import_photo);
    }

    @Test
    public void importantPointPhotoIsTakenForAUserWhoseNameBeginsWithN() throws Exception {
        impo("1", "曳引机", "Y");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("n0001");
        FormImportant a = important();
        takesPhoto(a, firstPhoto(a.findViewById(R.id.listimportant)));
    }

    @Test
    public void escalatorImportantPointPhotoIsTakenForAUserWhoseNameBeginsWithN() throws Exception {
        dn2("insert into IMPO (QUARTER, PART, NO, ITEMS, PHOTO, TYPE) values (?,?,?,?,?,?)", "4", "梯级", "1", "梯级链", "Y", "F");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("n0001");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FormImportant_FuTi.class)
                .putExtra("RecordInfo", new String[]{"D", "AB12345", "2026-12-14"});
        FormImportant_FuTi a = Robolectric.buildActivity(FormImportant_FuTi.class, i).setup().visible().get();
        takesPhoto(a, firstPhoto(a.findViewById(R.id.listimportant)));
    }

    // ---------------------------------------------------------------- equipment codes

    @Test
    public void equipmentCodeIsKeptForTheChosenLiftOnly() throws Exception {
        andDb("insert into pda_equipment_code (mfg_no) values (?)", "A123456");
        Activity a = Robolectric.buildActivity(FormEquipmentCode.class, new Intent()).setup().visible().get();
        Spinner lifts = a.findViewById(R.id.errmfgnow1);
        assertEquals(2, lifts.getAdapter().getCount());
        // "全部" (all lifts) is refused
        ((TextView) a.findViewById(R.id.equipmentcode)).setText("31104403002019010001");
        tap(a.findViewById(R.id.dealstart));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("作番不能选择全部！", ShadowToast.getTextOfLatestToast());
        // the lift, with neither code: refused
        lifts.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        tap(a.findViewById(R.id.dealstart));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备代码 或 注册代码 至少填写一项！", ShadowToast.getTextOfLatestToast());
        // the lift with its code: kept
        ((TextView) a.findViewById(R.id.equipmentcode)).setText("31104403002019010001");
        tap(a.findViewById(R.id.dealstart));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备代码等信息已保存！", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = mt();
        try {
            assertEquals("31104403002019010001", one(db, "select equipmentcode from pda_equipment_code_rep where mfg_no=?", "A123456"));
        } finally {
            mtDone();
        }
    }
}
