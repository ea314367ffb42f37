package zaltafen.yt.ytoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Host;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;

/** The offline part's report, signature and form jobs, and base import/export, through their screens. */
@RunWith(HostRunner.class)
public class OfflineReportJobsTest extends OfflineTestSupport {

    static final String MFG = "A123456";
    static final String DUE = "2026-12-20";
    static final String[] PLAN = {"E", MFG, "K1", DUE, "P001", ""};

    @Before
    public void setUpReport() throws Exception {
        reset(com.fenvoto.model.db.DnHelper.class, com.fenvoto.model.db.UpHelper.class, com.fenvoto.model.db.LocalHelper.class);
        noMtDb();
    }

    static void mtExec(String sql, Object... args) {
        MTDBHelper h = MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication());
        exec(h.openLink(), h::closeLink, sql, args);
    }

    /** A row of the list as it is shown (laid out by the list itself). */
    static View row(ListView lv, int i) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 4000);
        View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
        assertNotNull("row " + i + " is shown", v);
        return v;
    }

    static void tapRow(ListView lv, int i) {
        lv.performItemClick(row(lv, i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- report and signatures

    /** The sync's K-mode checklist for an EL lift: a plain item and one that takes a measured value. */
    static void checklist() {
        String ins = "insert into pda_ele_oper (pda_ele_no, pda_ele_part, pda_ele_content, pda_ele_request, pda_ele_mode,"
                + " pda_ele_seq, pda_ele_type, if_rule, photo, para) values (?,?,?,?,?,?,?,?,?,?)";
        andDb(ins, "1", "机房", "曳引机", "无异响", "K", "1", "EL", "N", "N", "");
        andDb(ins, "2", "轿厢", "制动器间隙", "0.2-0.5", "K", "2", "EL", "N", "N", "间隙(mm)");
    }

    static FormReport openReport(ActivityController<FormReportMain> main) {
        ListView items = main.get().findViewById(R.id.report_items);
        assertEquals(4, items.getAdapter().getCount());
        tapRow(items, 0);
        Intent it = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FormReport.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(FormReport.class, it).setup().visible().get();
    }

    static boolean ticked(ActivityController<FormReportMain> main, int i) {
        ListView items = main.get().findViewById(R.id.report_items);
        return row(items, i).findViewById(R.id.rep_item_pic).getVisibility() == View.VISIBLE;
    }

    @Test
    public void reportIsSavedAndSignedFromThePlansReportScreen() throws Exception {
        checklist();
        ActivityController<FormReportMain> main = Robolectric.buildActivity(FormReportMain.class,
                new Intent(RuntimeEnvironment.getApplication(), FormReportMain.class).putExtra("PlanInfo", PLAN)).setup().visible();
        assertFalse(ticked(main, 0));
        FormReport r = openReport(main);
        ListView lv = r.findViewById(R.id.listreport);
        assertEquals(2, lv.getAdapter().getCount());
        // item 1: marked ×; item 2: its gap measured
        tap(row(lv, 0).findViewById(R.id.result_textx));
        EditText gap = row(lv, 1).findViewById(R.id.check_para1);
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.check_para_layout1).getVisibility());
        gap.setText("0.3");
        gap.getOnFocusChangeListener().onFocusChange(gap, false);
        ((EditText) r.findViewById(R.id.trouble)).setText("曳引机有异响");
        tap(r.findViewById(R.id.report_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), r.isFinishing());
        assertEquals("×", mt("select result from pda_ele_oper_rep where mfg_no=? and due_date=? and iopcd=? and seq='1'", MFG, DUE, "K1"));
        assertEquals("曳引机有异响", mt("select remark from pda_ele_oper_rep where seq='1'"));
        assertEquals("0.3", mt("select para from pda_ele_oper_rep where seq='2'"));
        assertEquals("P001", mt("select no from pda_ele_oper_rep where seq='2'"));
        assertNotNull(mt("select deal_date from pda_ele_oper_sign where mfg_no=? and iopcd=? and due_date=?", MFG, "K1", DUE));

        // back on the report screen the checklist row is ticked; row 1 opens the signature pad
        main.pause().resume();
        assertTrue(ticked(main, 0));
        assertFalse(ticked(main, 1));
        tapRow(main.get().findViewById(R.id.report_items), 1);
        android.app.Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad instanceof zaltafen.yt.ytsignature.WritePadDialog && pad.isShowing());
        // OK on a blank pad keeps nothing
        tap(pad.findViewById(R.id.tablet_ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mt("select name1 from pda_ele_oper_sign where mfg_no=?", MFG));
        // a stroke, then OK: the signature is kept as the first signer's
        sign(pad);
        assertFalse(pad.isShowing());
        String name1 = mt("select name1 from pda_ele_oper_sign where mfg_no=?", MFG);
        assertTrue(name1, name1.contains("_01_91_" + MFG + "_K1_20261220"));
        // the screen reads the database again after the pad closed: the first signature is ticked
        assertTrue(ticked(main, 1));
        assertFalse(ticked(main, 2));
    }

    @Test
    public void reportWantsTheMeasuredValueAndSpacesKReportsOfTwoLifts() throws Exception {
        checklist();
        ActivityController<FormReportMain> main = Robolectric.buildActivity(FormReportMain.class,
                new Intent(RuntimeEnvironment.getApplication(), FormReportMain.class).putExtra("PlanInfo", PLAN)).setup().visible();
        FormReport r = openReport(main);
        // the gap is left empty
        tap(r.findViewById(R.id.report_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("轿厢2" + Messages.getString("FormReport.138"), ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());
        assertEquals("0", mt("select count(*) from pda_ele_oper_rep"));

        // another lift's K report 10 minutes ago: this one must wait
        String tenAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 600_000L));
        mtExec("insert into pda_ele_oper_rep (mfg_no, iopcd, due_date, seq, result, wdate) values (?,?,?,?,?,?)",
                "B765432", "K2", DUE, "1", "√", tenAgo);
        tap(r.findViewById(R.id.report_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains("上一笔表单维护时间距离现在不到30分钟"));
        assertFalse(r.isFinishing());
        assertEquals("0", mt("select count(*) from pda_ele_oper_rep where mfg_no=?", MFG));
    }

    // ---------------------------------------------------------------- base export

    static void dnDb(Class<?> helper, String sql, Object... args) throws Exception {
        Object h = helper.getMethod("getDBHelper", android.content.Context.class).invoke(null, RuntimeEnvironment.getApplication());
        SQLiteDatabase db = (SQLiteDatabase) helper.getMethod("openLink").invoke(h);
        try {
            db.execSQL(sql, args);
        } finally {
            helper.getMethod("closeLink").invoke(h);
        }
    }

    /**
     * BaseExportActivity: the lift (LOSEMFG, with its family) and the family's base address list (ParamApi's
     * dn_param) as the sync left them; pulls the list, picks the lift, taps export, picks the adapter and
     * waits for the end. Returns the md5 of the row kept in up_param, after checking its other columns.
     */
    static String export(String spec1, host.Device dev, String tag, String addrs, String line) throws Exception {
        dnDb(com.fenvoto.model.db.DnHelper2.class, "insert into LOSEMFG (MFG_NO, SPEC1) values (?,?)", MFG, spec1);
        dnDb(com.fenvoto.model.db.DnHelper.class, "insert into dn_param (data, tag) values (?,?)",
                "{\"ver\":\"V1\",\"addrs\":" + addrs + "}", tag);
        Host.bond(dev);
        ActivityController<zaltafen.yt.ytoffline.home.BaseExportActivity> c = Robolectric.buildActivity(
                zaltafen.yt.ytoffline.home.BaseExportActivity.class, new Intent()).setup().visible();
        zaltafen.yt.ytoffline.home.BaseExportActivity a = c.get();
        android.widget.Spinner lifts = a.findViewById(R.id.sp_base);
        assertTrue(waitFor(30000, () -> lifts.getAdapter() != null && lifts.getAdapter().getCount() == 2));
        // the user picks the lift: the spinner shows its row, then tells its listener
        lifts.setSelection(1, false);
        lifts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        lifts.layout(0, 0, 1080, 200);
        shadowOf(Looper.getMainLooper()).idle();
        tap(a.findViewById(R.id.bt_export));
        assertTrue(waitFor(30000, () -> shadowOf(a).peekNextStartedActivityForResult() != null));
        pickAdapter(a, () -> assertEquals(line, dev.lineSetting()));
        String ok = a.getString(R.string.successfully);
        assertTrue(dialogText() + ShadowToast.getTextOfLatestToast(), waitFor(30_000, () -> dialogText().contains(ok)));
        SQLiteDatabase up = com.fenvoto.model.db.UpHelper.getDBHelper(a).openLink();
        try (Cursor cr = up.rawQuery("select md5, ver, tag, node from up_param where mfg=?", new String[]{MFG})) {
            assertTrue(cr.moveToFirst());
            assertEquals("V1", cr.getString(1));
            assertEquals(spec1.equals("ENT") ? "09" : "Y15", cr.getString(2));
            assertEquals("2", cr.getString(3));
            return cr.getString(0);
        } finally {
            com.fenvoto.model.db.UpHelper.getDBHelper(a).closeLink();
        }
    }

    @Test
    public void exportReadsTheBaseAddressesOfTheChosenLiftIntoTheUploadTable() throws Exception {
        host.Device dev = new host.Device("YTBT-0001", "00:15:83:00:00:01",
                y15Board(MFG, "0000000001").bytes(0x4078A0L, new byte[]{0x12, 0x34}));
        String md5 = export("Y15", dev, "Y15", "[\"407B00\",\"407B01\",\"407B02\",\"407B03\",\"407B04\",\"407B05\",\"407B06\",\"4078A0\",\"4078A1\"]", "576,1,2");
        // the row holds the nine bytes read from the board (its md5 is over the clear list)
        assertEquals(zaltafen.yt.model.Md5Model.MD5("[\"41\",\"31\",\"32\",\"33\",\"34\",\"35\",\"36\",\"12\",\"34\"]"), md5);
    }

    @Test
    public void exportOfAnEntLiftReadsItsBoardAtTheEntLineSetting() throws Exception {
        host.Device dev = new host.Device("YTBT-0001", "00:15:83:00:00:01", new host.RegisterMap()
                .bytes(0x2709L, MFG.getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0xE600L, new byte[]{0x55, 0x66}));
        String md5 = export("ENT", dev, "09", "[\"2709\",\"270A\",\"270B\",\"E600\",\"E601\"]", "96,1,0");
        assertEquals(zaltafen.yt.model.Md5Model.MD5("[\"41\",\"31\",\"32\",\"55\",\"66\"]"), md5);
    }

    // ---------------------------------------------------------------- the other forms

    /** Lays the screen out as a phone would, so spinners and lists show their rows and report selections. */
    static void layout(android.app.Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void faultManualShowsTheCauseAndRemedyOfTheChosenCode() throws Exception {
        String ins = "insert into material (tcdcode, tcdname, tcdcause, tcddeal, tcdtype) values (?,?,?,?,?)";
        andDb(ins, "E30", "门锁回路断开", "门锁触点脏污", "清洁门锁触点", "Y15");
        andDb(ins, "E10", "安全回路断开", "急停按下", "复位急停", "ENT");
        andDb(ins, "E11", "抱闸异常", "抱闸间隙过大", "调整抱闸间隙", "ENT");
        android.app.Activity a = Robolectric.buildActivity(FormMat.class, new Intent()).setup().visible().get();
        android.widget.Spinner types = a.findViewById(R.id.spinnerjz);
        android.widget.Spinner codes = a.findViewById(R.id.spinnertcd);
        assertEquals(2, types.getAdapter().getCount());
        types.setSelection(types.getSelectedItem().equals("ENT") ? 0 : 1, false);
        layout(a);
        layout(a);
        String type = String.valueOf(types.getSelectedItem());
        assertEquals(type.equals("ENT") ? 2 : 1, codes.getAdapter().getCount());
        if (type.equals("ENT")) {
            codes.setSelection(1, false);
            layout(a);
            assertEquals("抱闸异常\r\n抱闸间隙过大\r\n调整抱闸间隙", ((EditText) a.findViewById(R.id.matcontent)).getText().toString());
        } else {
            assertEquals("门锁回路断开\r\n门锁触点脏污\r\n清洁门锁触点", ((EditText) a.findViewById(R.id.matcontent)).getText().toString());
        }
    }

    @Test
    public void todaysScheduleOpensThePhotoFormOnlyForAnAssignedLift() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String ins = "insert into pm_schedule (due_date, customer, mfg_no, event, remark, assign_flag) values (?,?,?,?,?,?)";
        andDb(ins, today, "甲大厦", MFG, "K1", "", "0");
        andDb(ins, today, "乙大厦", "B765432", "K2", "", "1");
        andDb(ins, "2000-01-01", "丙大厦", "C111111", "K1", "", "1");
        android.app.Activity a = Robolectric.buildActivity(FormPMS.class, new Intent()).setup().visible().get();
        ListView lv = a.findViewById(R.id.pmlist);
        assertEquals(2, lv.getAdapter().getCount());
        // listed by customer: 乙大厦 (assigned) before 甲大厦 (not yet assigned, refused)
        tapRow(lv, 1);
        assertEquals(Messages.getString("FormPMS.26"), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        tapRow(lv, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(zaltafen.yt.ytphoto_pm.FormPhoto.class.getName(), it.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("D", today, "B765432", "K2"), java.util.Arrays.asList(it.getStringArrayExtra("RecordInfo")));
    }

    @Test
    public void motorCoverFormIsKeptForThePlansLiftAndRefusesAllLifts() throws Exception {
        andDb("insert into spe_mfg_no (mfg_no, spe_no, machinespec, sname) values (?,?,?,?)", MFG, "S001", "MPA-1", "甲大厦");
        andDb("insert into spe_mfg_no (mfg_no, spe_no, machinespec, sname) values (?,?,?,?)", "B765432", "S002", "MPA-2", "乙大厦");
        // from the menu: "全部" (all lifts) comes first and cannot be saved
        android.app.Activity all = Robolectric.buildActivity(FormSpeDuiCe.class, new Intent()).setup().visible().get();
        layout(all);
        tap(all.findViewById(R.id.import_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("作番不能选择全部！", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(all.isFinishing());
        // from the plan (web command F): only its lift, with its photo item
        android.app.Activity a = Robolectric.buildActivity(FormSpeDuiCe.class,
                new Intent().putExtra("PlanInfo", new String[]{"F", MFG, "K1", DUE, "P001", ""})).setup().visible().get();
        layout(a);
        ListView lv = a.findViewById(R.id.listimportant);
        assertEquals(2, lv.getAdapter().getCount());
        tap(a.findViewById(R.id.import_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals("S001", mt("select spe_no from pda_spe_mfg_no1 where mfg_no=?", MFG));
        assertEquals("01", mt("select memo from pda_spe_mfg_no1 where mfg_no=?", MFG));
        assertEquals("1", mt("select count(*) from pda_spe_mfg_no1"));
    }

    @Test
    public void motorCoverFormTakesThePhotoOfAUserWhoseNameBeginsWithN() throws Exception {
        andDb("insert into spe_mfg_no (mfg_no, spe_no, machinespec, sname) values (?,?,?,?)", MFG, "S001", "MPA-1", "甲大厦");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("n0001");
        android.app.Activity a = Robolectric.buildActivity(FormSpeDuiCe.class,
                new Intent().putExtra("PlanInfo", new String[]{"F", MFG, "K1", DUE, "P001", ""})).setup().visible().get();
        layout(a);
        takesPhoto(a, row(a.findViewById(R.id.listimportant), 1).findViewById(R.id.import_photo));
    }

    // ---------------------------------------------------------------- base import

    /** An 8192-byte base image as hex, each byte from its index (the server's BURN_DATA "blank"/"burn"). */
    static String image(int mul) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8192; i++) sb.append(String.format("%02X", (i * mul + 1) & 0xFF));
        return sb.toString();
    }

    /** The lift's CHECK_MPU answer (its board number on record) and BURN_DATA images, put in the server replacement. */
    static void importServer(String mpuNo, String burn) {
        Host.server().reply("checkmpu", "{\"code\":0,\"message\":\"ok\",\"data\":{\"spec\":\"Y15\",\"sheet_no\":\"S0001\","
                + "\"mpu_no\":\"" + mpuNo + "\",\"node\":[\"3\",\"2\"]}}");
        Host.server().reply("burndata", "{\"code\":0,\"message\":\"ok\",\"data\":{\"blank\":\"" + image(0) + "\",\"burn\":\"" + burn
                + "\",\"gtime\":{\"run_hours\":\"120\",\"run_times\":\"3000\"}}}");
    }

    /** ImportBaseActivity: types the lift, compares, taps burn on the current file and picks the adapter. */
    static com.fenvoto.import_base.ImportBaseActivity burnThroughPicker() throws Exception {
        com.fenvoto.import_base.ImportBaseActivity a = Robolectric.buildActivity(
                com.fenvoto.import_base.ImportBaseActivity.class, new Intent()).setup().visible().get();
        ((EditText) a.findViewById(R.id.et_mfg)).setText(MFG);
        tap(a.findViewById(R.id.bt_compare));
        assertTrue(dialogText(), waitFor(30_000, () -> a.findViewById(R.id.bt_burn) != null));
        layout(a);
        android.widget.Spinner nodes = a.findViewById(R.id.sp_base);
        assertEquals(2, nodes.getAdapter().getCount());
        assertEquals("当前档", nodes.getSelectedItem());
        tap(a.findViewById(R.id.bt_burn));
        assertTrue(waitFor(30000, () -> shadowOf(a).peekNextStartedActivityForResult() != null));
        pickAdapter(a, () -> { });
        return a;
    }

    @Test
    public void importBurnsTheServersBaseIntoTheBoardAndKeepsTheResult() throws Exception {
        liftSpec(MFG, "Y15", "ZB");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        String burn = image(7);
        importServer("YT000000001", burn);
        host.Device dev = Host.bond(new host.Device("YTBT-0001", "00:15:83:00:00:01",
                y15Board(MFG, "0000000001")).codec(new host.Y15BaseImport()));
        com.fenvoto.import_base.ImportBaseActivity a = burnThroughPicker();
        // the program's own burn takes about 15 s (its 20-40 ms pauses between some 450 frames)
        String ok = a.getString(R.string.successfully);
        assertTrue(dialogText() + ShadowToast.getTextOfLatestToast(), waitFor(40_000, () -> dialogText().contains(ok)));

        // the board holds the server's base (its date stamp and checksum aside) and the run counters
        assertEquals(burn.substring(0, 9168), host.Hex.encode(dev.regs.bytes(0x800000L, 4584)));
        assertTrue(dev.regs.writes().toString(), dev.regs.writes().contains("@00407840=8003A55A00000BB80000007800000000"));
        assertEquals("E0001", com.alibaba.fastjson.JSON.parseObject(Host.server().received("burndata").get(0)).getString("empl"));
        SQLiteDatabase up = com.fenvoto.model.db.UpHelper.getDBHelper(a).openLink();
        try (Cursor cr = up.rawQuery("select mpu_no, sheet_no, node from import_result where mfg=?", new String[]{MFG})) {
            assertTrue(cr.moveToFirst());
            assertEquals("YT000000001", cr.getString(0));
            assertEquals("S0001", cr.getString(1));
            assertEquals("3", cr.getString(2));
        } finally {
            com.fenvoto.model.db.UpHelper.getDBHelper(a).closeLink();
        }
    }

    @Test
    public void importRefusesABoardOtherThanTheOneOnRecord() throws Exception {
        liftSpec(MFG, "Y15", "ZB");
        importServer("YT000000009", image(7));
        host.Device dev = Host.bond(new host.Device("YTBT-0001", "00:15:83:00:00:01",
                y15Board(MFG, "0000000001")).codec(new host.Y15BaseImport()));
        com.fenvoto.import_base.ImportBaseActivity a = burnThroughPicker();
        String err = a.getString(R.string.import_error_01);
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(err)));
        assertTrue(dialogText(), dialogText().contains("YT000000009"));
        // nothing was written to the staging area, nothing asked for the base
        assertFalse(dev.regs.writes().toString(), dev.regs.writes().toString().contains("@00408000"));
        assertTrue(Host.server().received("burndata").isEmpty());
    }

    @Test
    public void aSecondBurnWhoseRecordHoldsNoRunCountersWritesNoneOfTheFirstBurns() throws Exception {
        liftSpec(MFG, "Y15", "ZB");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        importServer("YT000000001", image(7));
        host.Device dev = Host.bond(new host.Device("YTBT-0001", "00:15:83:00:00:01",
                y15Board(MFG, "0000000001")).codec(new host.Y15BaseImport()));
        com.fenvoto.import_base.ImportBaseActivity a = burnThroughPicker();
        String ok = a.getString(R.string.successfully);
        assertTrue(dialogText() + ShadowToast.getTextOfLatestToast(), waitFor(40_000, () -> dialogText().contains(ok)));
        String first = "@00407840=8003A55A00000BB80000007800000000";
        assertTrue(dev.regs.writes().toString(), dev.regs.writes().contains(first));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive));
        // the delivery file's record on the server holds no run counters
        Host.server().reply("burndata", "{\"code\":0,\"message\":\"ok\",\"data\":{\"blank\":\"" + image(0)
                + "\",\"burn\":\"" + image(5) + "\"}}");
        android.widget.Spinner nodes = a.findViewById(R.id.sp_base);
        nodes.setSelection(1, false);
        layout(a);
        assertEquals("交车档", nodes.getSelectedItem());
        assertTrue(waitFor(10_000, () -> a.findViewById(R.id.bt_burn).isEnabled()));
        int before = dev.regs.writes().size();
        tap(a.findViewById(R.id.bt_burn));
        assertTrue(dialogText() + ShadowToast.getTextOfLatestToast(), waitFor(40_000, () -> dialogText().contains(ok)));
        assertEquals("2", com.alibaba.fastjson.JSON.parseObject(Host.server().received("burndata").get(1)).getString("node"));
        assertEquals(image(5).substring(0, 9168), host.Hex.encode(dev.regs.bytes(0x800000L, 4584)));
        // the second burn's counters are zero, not the first lift record's 3000 runs and 120 hours
        java.util.List<String> counters = new java.util.ArrayList<>();
        for (String w : dev.regs.writes().subList(before, dev.regs.writes().size())) {
            if (w.startsWith("@00407840=8003")) counters.add(w);
        }
        assertEquals(java.util.Collections.singletonList("@00407840=8003A55A000000000000000000000000"), counters);
    }

    @Test
    public void importRefusesALiftNumberShortenedBelowSevenCharacters() throws Exception {
        liftSpec(MFG, "Y15", "ZB");
        importServer("YT000000001", image(7));
        com.fenvoto.import_base.ImportBaseActivity a = Robolectric.buildActivity(
                com.fenvoto.import_base.ImportBaseActivity.class, new Intent()).setup().visible().get();
        EditText et = a.findViewById(R.id.et_mfg);
        et.setText(MFG);
        // the user deletes the last character again
        et.setText(MFG.substring(0, 6));
        tap(a.findViewById(R.id.bt_compare));
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains("请先输入正确作番")));
        assertTrue(Host.server().received("checkmpu").isEmpty());
        assertEquals(null, a.findViewById(R.id.bt_burn));
    }

    /** Draws one stroke on the open signature pad and taps OK. */
    static void sign(android.app.Dialog pad) {
        View paper = ((ViewGroup) pad.findViewById(R.id.tablet_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 120, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 90, 0));
        tap(pad.findViewById(R.id.tablet_ok));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queryMenuListsReportsStillUnsignedAndTakesTheMissingSignature() throws Exception {
        mtExec("insert into pda_ele_oper_sign (mfg_no, iopcd, due_date, name1, name2, name3) values (?,?,?,?,?,?)",
                MFG, "K1", DUE, "E0001_01_91_A123456_K1_20261220000000.jpg", "", "");
        android.app.Activity menu = Robolectric.buildActivity(FormQueryList.class, new Intent()).setup().visible().get();
        ListView items = menu.findViewById(R.id.oflquerylist);
        int sign = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (menu.getString(R.string.z36).equals(items.getAdapter().getItem(i))) sign = i;
        assertTrue("the signature list is offered", sign >= 0);
        tapRow(items, sign);
        Intent it = shadowOf(menu).getNextStartedActivity();
        assertEquals(FormReportSign.class.getName(), it.getComponent().getClassName());

        android.app.Activity a = Robolectric.buildActivity(FormReportSign.class, it).setup().visible().get();
        ListView lv = a.findViewById(R.id.listreport);
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv, 0);
        assertFalse(row.findViewById(R.id.mtsign1).isEnabled());
        tap(row.findViewById(R.id.mtsign2));
        shadowOf(Looper.getMainLooper()).idle();
        sign(ShadowDialog.getLatestDialog());
        String name2 = mt("select name2 from pda_ele_oper_sign where mfg_no=?", MFG);
        assertTrue(name2, name2.contains("_01_92_" + MFG + "_K1_20261220"));
        // still unsigned by the third signer: listed, with the second button now done
        assertEquals(1, lv.getAdapter().getCount());
        assertFalse(row(lv, 0).findViewById(R.id.mtsign2).isEnabled());
    }

    @Test
    public void planListOpensReadReportAndImportantPointsAndClearsUnfinishedVisits() throws Exception {
        String spec = "insert into MFGSPEC (MFG_NO, SPEC, SPEC1, TAG, IF_ONLINE, DJ_MARK) values (?,?,?,?,?,?)";
        dnDb(com.fenvoto.model.db.DnHelper2.class, spec, MFG, "Y15-1", "Y15", "ZB", "Y", "N");
        dnDb(com.fenvoto.model.db.DnHelper2.class, spec, "AB12345", "ES-1", "ES", "ZB", "N", "N");
        String plan = "insert into plan (mfg_no, due_date, mugiopcd, no, operation_time, y_mark) values (?,?,?,?,?,?)";
        andDb(plan, MFG, DUE, "K1", "P001", "0", "0");
        andDb(plan, "AB12345", DUE, "K1", "P002", "0", "0");
        // the escalator has items 30 and 31 on file but not 32: its important points are not done
        mtExec("insert into important (mfg_no, no, due_date, filepath) values (?,?,?,?)", "AB12345", "30", DUE, "a.jpg");
        mtExec("insert into important (mfg_no, no, due_date, filepath) values (?,?,?,?)", "AB12345", "31", DUE, "b.jpg");
        dnDb(com.fenvoto.model.db.LocalHelper.class, "insert into plan_time (mfg, due_data) values (?,?)", MFG, DUE);

        android.app.Activity a = Robolectric.buildActivity(FormMugn.class, new Intent()).setup().visible().get();
        ListView lv = a.findViewById(R.id.listmugn);
        assertEquals(2, lv.getAdapter().getCount());
        View lift = row(lv, 0);
        assertEquals(MFG, ((android.widget.TextView) lift.findViewById(R.id.mfg_mugn)).getText().toString());
        tap(lift.findViewById(R.id.dtread));
        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(zaltafen.yt.ytoffline.read.ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("B", MFG, "K1", DUE, "P001"), java.util.Arrays.asList(read.getStringArrayExtra("PlanInfo")).subList(0, 5));
        tap(lift.findViewById(R.id.checkitem));
        assertEquals(FormReportMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(lift.findViewById(R.id.button_dj));
        Intent dj = shadowOf(a).getNextStartedActivity();
        assertEquals(FormImportant.class.getName(), dj.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("D", MFG, DUE), java.util.Arrays.asList(dj.getStringArrayExtra("RecordInfo")));

        View esc = row(lv, 1);
        assertEquals(View.VISIBLE, esc.findViewById(R.id.button_dj).getVisibility());
        tap(esc.findViewById(R.id.button_dj));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FormImportant_FuTi.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // a manually maintained lift is not read here
        tap(esc.findViewById(R.id.dtread));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains("手动保养作番"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // clearing the plans' unfinished first visits asks first; Confirm clears them
        tap(a.findViewById(R.id.tv_plan));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OfflineMoreJobsTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.confirm)));
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase local = com.fenvoto.model.db.LocalHelper.getDBHelper(a).openLink();
        try (Cursor cr = local.rawQuery("select count(*) from plan_time", null)) {
            assertTrue(cr.moveToFirst());
            assertEquals(0, cr.getInt(0));
        } finally {
            com.fenvoto.model.db.LocalHelper.getDBHelper(a).closeLink();
        }
    }

    @Test
    public void customerFormShowsTheChosenLiftsCustomer() throws Exception {
        String ins = "insert into cust (mfg_no, customer, build, phone) values (?,?,?,?)";
        andDb(ins, MFG, "甲物业", "甲大厦", "020-1234567");
        andDb(ins, "B765432", "乙物业", "乙大厦", "020-7654321");
        android.app.Activity menu = Robolectric.buildActivity(FormQueryList.class, new Intent()).setup().visible().get();
        ListView items = menu.findViewById(R.id.oflquerylist);
        int cust = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (menu.getString(R.string.z31).equals(items.getAdapter().getItem(i))) cust = i;
        tapRow(items, cust);
        Intent it = shadowOf(menu).getNextStartedActivity();
        assertEquals(FormCust.class.getName(), it.getComponent().getClassName());
        android.app.Activity a = Robolectric.buildActivity(FormCust.class, it).setup().visible().get();
        android.widget.Spinner lifts = a.findViewById(R.id.spinnercust);
        assertEquals(2, lifts.getAdapter().getCount());
        lifts.setSelection(1, false);
        layout(a);
        StringBuilder shown = new StringBuilder();
        texts(a.findViewById(R.id.custtb), shown);
        assertTrue(shown.toString(), shown.toString().contains("客户名称:|乙物业|"));
        assertTrue(shown.toString(), shown.toString().contains("联系电话:|020-7654321|"));
        assertFalse(shown.toString(), shown.toString().contains("甲物业"));
    }

    @Test
    public void brakeCheckKeepsTheLiftsPhotosOnceEachIsTaken() throws Exception {
        andDb("insert into brake_check_mfg (mfg_no, customer, machine_type) values (?,?,?)", MFG, "甲物业", "MPA-1");
        andDb("insert into brake_check_remark (seq, photo_seq, remark) values (?,?,?)", "1", "照片1", "制动器全景");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        // the photo folder: the form makes it under the phone's fixed path /storage/emulated/0, which
        // here is not the external storage the program's MyPhotoConfig names
        new java.io.File(zaltafen.yt.ytphoto_mt.MyPhotoConfig.filepath).mkdirs();
        FormBrakeCheck a = Robolectric.buildActivity(FormBrakeCheck.class, new Intent()).setup().visible().get();
        android.widget.Spinner lifts = a.findViewById(R.id.spinnercust);
        lifts.setSelection(1, false);
        layout(a);
        ListView lv = a.findViewById(R.id.listimportant);
        assertEquals(2, lv.getAdapter().getCount());
        // without its photo the check is refused
        tap(a.findViewById(R.id.import_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("照片1" + Messages.getString("FormReport.131"), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // the camera takes the photo into the temp file the form named
        tap(row(lv, 1).findViewById(R.id.button_photo));
        org.robolectric.shadows.ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        java.io.File temp = new java.io.File(android.os.Environment.getExternalStorageDirectory() + "/ZaltaFen/tempimage.jpg");
        temp.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(cam.intent, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        String photo = mt("select photo_name from pda_brake_check_mfg_temp where mfg_no=?", MFG);
        assertTrue(dialogText() + photo, photo != null && photo.startsWith("E0001_") && photo.contains(MFG));
        tap(a.findViewById(R.id.import_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(photo, mt("select photo_name from pda_brake_check_mfg where mfg_no=? and seq='1'", MFG));
    }

    @Test
    public void brakeCheckTakesThePhotoOfAUserWhoseNameBeginsWithN() throws Exception {
        andDb("insert into brake_check_mfg (mfg_no, customer, machine_type) values (?,?,?)", MFG, "甲物业", "MPA-1");
        andDb("insert into brake_check_remark (seq, photo_seq, remark) values (?,?,?)", "1", "照片1", "制动器全景");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("n0001");
        new java.io.File(zaltafen.yt.ytphoto_mt.MyPhotoConfig.filepath).mkdirs();
        FormBrakeCheck a = Robolectric.buildActivity(FormBrakeCheck.class, new Intent()).setup().visible().get();
        android.widget.Spinner lifts = a.findViewById(R.id.spinnercust);
        lifts.setSelection(1, false);
        layout(a);
        takesPhoto(a, row(a.findViewById(R.id.listimportant), 1).findViewById(R.id.button_photo));
    }
}
