package zaltafen.yt.ytoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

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

import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytoffline.read.ReadActivity;

/** The offline part's maintenance-plan jobs (two visits, often faults), through ReadActivity in plan mode. */
@RunWith(HostRunner.class)
public class OfflinePlanJobsTest extends OfflineTestSupport {

    static final String MFG = "A123456";
    static final String DUE = "2026-12-20";

    @Before
    public void setUpPlan() throws Exception {
        reset(com.fenvoto.model.db.UpHelper.class, com.fenvoto.model.db.LocalHelper.class);
        noMtDb();
    }

    static String local(String sql, String... args) {
        com.fenvoto.model.db.LocalHelper h = com.fenvoto.model.db.LocalHelper.getDBHelper(RuntimeEnvironment.getApplication());
        return query(h.openLink(), h::closeLink, sql, args);
    }

    /**
     * The sync's tables for a K1 plan: the daily limit (MOB), the lift's MFGSPEC row (with its
     * important-point mark) and the plan with its wait between visits.
     */
    static void plan(String limit, String djMark, String waitMinutes) {
        if (limit != null) dn2("insert into MOB (LIMIT_NUM, EMPLOYEE_NO) values (?,?)", limit, "E0001");
        dn2("insert into MFGSPEC (MFG_NO, SPEC, SPEC1, TAG, IF_ONLINE, DJ_MARK) values (?,?,?,?,?,?)",
                MFG, "Y15-1", "Y15", "ZB", "Y", djMark);
        andDb("insert into plan (mfg_no, due_date, mugiopcd, no, operation_time, y_mark) values (?,?,?,?,?,?)",
                MFG, DUE, "K1", "P001", waitMinutes, "0");
    }

    /** The server's clock, as SERVER_TIME answers it. */
    static void serverClock() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Host.server().reply("getServertime", "{\"code\":\"0\",\"data\":\"" + now + "\"}");
    }

    /** ReadActivity as the web page's "B" command opens it, connected through the picker. */
    static ReadActivity connectPlan() throws Exception {
        return connectPlan("K1");
    }

    static ReadActivity connectPlan(String kind) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .putExtra("PlanInfo", new String[]{"B", MFG, kind, DUE, "P001", ""});
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, i).setup().visible();
        ReadActivity a = c.get();
        tap(a.findViewById(R.id.bt_blue));
        // the picker opens, unless the link of an earlier visit is still open (then it is switched and kept)
        assertTrue("the picker opens, " + dialogText() + ShadowToast.getTextOfLatestToast(), waitFor(30000,
                () -> shadowOf(a).peekNextStartedActivityForResult() != null || isConnect(a)));
        if (!isConnect(a)) pickAdapter(a, () -> { });
        assertTrue("connected", waitFor(30000, () -> isConnect(a)));
        return a;
    }

    static boolean isConnect(ReadActivity a) {
        return org.robolectric.util.ReflectionHelpers.<Boolean>getField(a, "isConnect");
    }

    static void dismiss() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) d.dismiss();
    }

    /** Taps 多发处理 and waits for its answer. */
    static void survey(ReadActivity a, String expect) throws Exception {
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.bt_survey).getVisibility());
        tap(a.findViewById(R.id.bt_survey));
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(expect)));
        dismiss();
    }

    /**
     * Visit 1 of a K1 plan (limit 5) on this lift's board: the often-fault check, then the read, which
     * stores the first visit's times and reads the lift.
     */
    static ReadActivity firstVisit(String djMark, String waitMinutes) throws Exception {
        plan("5", djMark, waitMinutes);
        serverClock();
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board(MFG, "0000000001")));
        ReadActivity a = connectPlan();
        survey(a, "无多发故障");
        tap(a.findViewById(R.id.bt_read));
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains(saved)));
        return a;
    }

    // ---------------------------------------------------------------- a plan in two visits

    @Test
    public void planIsCompletedOnTheSecondVisitAfterTheWait() throws Exception {
        ReadActivity a = firstVisit("Y", "0");
        assertEquals(MFG, local("select mfg from plan_time where due_data=?", DUE));
        assertNull(mt("select deal_date from 'plan' where mfg_no=?", MFG));
        dismiss();
        a.finish();

        // visit 2: connect again; the wait (0 minutes) has passed: the plan is kept as done
        ReadActivity b = connectPlan();
        survey(b, "无多发故障");
        tap(b.findViewById(R.id.bt_read));
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains("保养作业已完成")));
        assertTrue(mt("select deal_date from 'plan' where mfg_no=? and due_date=?", MFG, DUE) != null);
        assertEquals("0", local("select count(*) from plan_time"));
        assertEquals("1", local("select count from plan_count"));
        SQLiteDatabase db = MyDBHelper.getDBHelper(b).openLink();
        try {
            assertEquals("1", one(db, "select y_mark from plan where mfg_no=?", MFG));
        } finally {
            MyDBHelper.getDBHelper(b).closeLink();
        }
    }

    @Test
    public void secondVisitBeforeTheWaitIsRefused() throws Exception {
        ReadActivity a = firstVisit("Y", "30");
        dismiss();

        tap(a.findViewById(R.id.bt_read));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), waitFor(30_000,
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("需要 30 分钟后重新连线")));
        assertNull(mt("select deal_date from 'plan' where mfg_no=?", MFG));
        assertEquals(MFG, local("select mfg from plan_time"));
    }

    @Test
    public void secondVisitWantsTheImportantPointPhotos() throws Exception {
        // DJ_MARK N: the quarter's two important-point photos must be there before the plan is kept
        ReadActivity a = firstVisit("N", "0");
        dismiss();
        tap(a.findViewById(R.id.bt_read));
        String dj = a.getString(R.string.dj_error);
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(dj)));
        assertNull(mt("select deal_date from 'plan' where mfg_no=?", MFG));
    }

    @Test
    public void planGatesDailyLimitAndAPlanAlreadyRead() throws Exception {
        // no MOB row: the daily limit is 0, every plan is refused
        plan(null, "Y", "0");
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board(MFG, "0000000001")));
        ReadActivity a = connectPlan();
        tap(a.findViewById(R.id.bt_read));
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains("今天保养计划笔数已满0笔")));
        dismiss();
        // with a limit, the read first wants the often-fault check
        dn2("insert into MOB (LIMIT_NUM) values (?)", "5");
        tap(a.findViewById(R.id.bt_read));
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains("请先点击“多发处理”按钮进行检测")));
        dismiss();
        a.finish();

        // a plan whose data was already read is refused at connect
        SQLiteDatabase db = MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.execSQL("insert into 'plan'(mfg_no,due_date,deal_date) values(?,?,?)", new Object[]{MFG, DUE, "2026-12-14 10:00:00"});
        } finally {
            MTDBHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .putExtra("PlanInfo", new String[]{"B", MFG, "K1", DUE, "P001", ""});
        ReadActivity b = Robolectric.buildActivity(ReadActivity.class, i).setup().visible().get();
        tap(b.findViewById(R.id.bt_blue));
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains("该计划已完成资料读取 ( " + MFG + " )")));
        assertNull(shadowOf(b).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------- often faults before a plan

    @Test
    public void oftenFaultsOpenTheirChecklistAndHoldThePlan() throws Exception {
        plan("5", "Y", "0");
        andDb("update plan set mugiopcd=? where mfg_no=?", "K2", MFG);   // a K2 plan
        // fault 25 counts from one occurrence on a Y15 (the sync's tcd_judge)
        andDb("insert into tcd_judge (tcd, type, errcount) values (?,?,?)", "25", "Y15", "1");
        RegisterMap board = y15Board(MFG, "0000000001")
                .bytes(0x200C00L + 64 + 5 * 2, new byte[]{0, 3});   // page 1, counter 5 = code 0x25: 3 times
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", board));
        ReadActivity a = connectPlan("K2");
        tap(a.findViewById(R.id.bt_survey));
        assertTrue(waitFor(30_000, () -> {
            Intent n = shadowOf(a).peekNextStartedActivity();
            return n != null && n.getComponent().getClassName().endsWith("FormReportMainTcdOften");
        }));
        Intent often = shadowOf(a).getNextStartedActivity();
        assertEquals(MFG, often.getStringArrayExtra("PlanInfo")[1]);
        SQLiteDatabase db = MyDBHelper.getDBHelper(a).openLink();
        try {
            assertEquals("20", one(db, "select flag2 from tcd_often where mfg_no=? and tcd=? and flag1='N'", MFG, "25"));
        } finally {
            MyDBHelper.getDBHelper(a).closeLink();
        }
        // while it is open the plan's read is refused
        tap(a.findViewById(R.id.bt_read));
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains("仍有多发未处理")));

        // its checklist (one item of the sync's pda_tcd_oper) is kept under the plan's kind (the read
        // gives no plan number or date for it: "00" and today)
        andDb("insert into pda_tcd_oper (pda_tcd_seq, tcd, check_content, tcd_seq1, tcd_seq2, pda_ele_type, if_rule, photo, para,"
                + " pda_ele_mode, pda_ele_request) values (?,?,?,?,?,?,?,?,?,?,?)", "1", "TCD25", "检查编码器", "1", "1", "EL", "N", "", "", "K", "");
        FormReportMainTcdOften list = Robolectric.buildActivity(FormReportMainTcdOften.class, often).setup().visible().get();
        android.widget.ListView rows = list.findViewById(R.id.report_items);
        assertTrue(waitFor(30000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent checklist = shadowOf(list).getNextStartedActivity();
        assertEquals("25", checklist.getStringExtra("CODE"));
        ReportOftenActivity r = Robolectric.buildActivity(ReportOftenActivity.class, checklist).setup().visible().get();
        assertTrue(waitFor(1000, () -> ((android.widget.ListView) r.findViewById(R.id.listreport)).getAdapter().getCount() == 1));
        android.view.View save = r.findViewById(R.id.report_save);
        assertTrue(save.isShown() && save.isEnabled());
        tap(save);
        assertTrue(r.isFinishing());
        assertEquals("00/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/K2", mt("select no || '/' || due_date || '/' || iopcd from pda_tcd_oper_rep where mfg_no=? and tcd=?", MFG, "TCD25"));
    }

    @Test
    public void oftenFaultCheckRefusesABoardOfAnotherLift() throws Exception {
        plan("5", "Y", "0");
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("B765432", "0000000001")));
        ReadActivity a = connectPlan();
        tap(a.findViewById(R.id.bt_survey));
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains("作番不匹配")));
        SQLiteDatabase db = MyDBHelper.getDBHelper(a).openLink();
        try {
            assertEquals("0", one(db, "select count(*) from tcd_often"));
        } finally {
            MyDBHelper.getDBHelper(a).closeLink();
        }
    }

    @Test
    public void oftenFaultChecklistTakesThePhotoOfAUserWhoseNameBeginsWithN() throws Exception {
        andDb("insert into pda_tcd_oper (pda_tcd_seq, tcd, check_content, tcd_seq1, tcd_seq2, pda_ele_type, if_rule, photo, para,"
                + " pda_ele_mode, pda_ele_request) values (?,?,?,?,?,?,?,?,?,?,?)", "1", "TCD25", "检查编码器", "1", "1", "EL", "N", "Y", "", "K", "");
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("n0001");
        // as the plan's often-fault list opens it for code 25
        Intent checklist = new Intent(RuntimeEnvironment.getApplication(), ReportOftenActivity.class)
                .putExtra("PlanInfo", new String[]{"B", MFG, "K2", DUE, "P001", ""}).putExtra("CODE", "25").putExtra("iscurrent", "N");
        ReportOftenActivity r = Robolectric.buildActivity(ReportOftenActivity.class, checklist).setup().visible().get();
        android.widget.ListView rows = r.findViewById(R.id.listreport);
        assertEquals(1, rows.getAdapter().getCount());
        takesPhoto(r, OfflineReportJobsTest.row(rows, 0).findViewById(R.id.button_photo));
    }
}
