package zaltafen.yt.ytyesann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.model.Md5Model;
import zaltafen.yt.ytyesann.activity.EsMainActivity;
import zaltafen.yt.ytyesann.activity.EsModifyIdActivity;
import zaltafen.yt.ytyesann.activity.EsMoreActivity;
import zaltafen.yt.ytyesann.activity.EsRfgRemedyActivity;

/** The escalator tool's number change, field-data backup and safety-board remedy. */
@RunWith(HostRunner.class)
public class EsSafetyJobsTest extends EsTestSupport {
    /** The user may open the main board's base info (F_1_1) on MFG, as the setup of these jobs. */
    @Before
    public void grantBoardInfo() {
        grant(MFG, "ES", "F_1_1");
    }

    /** A row of the downloaded tables (DnHelper: remedy_mfg_dn, dn_param, param_remedy). */
    private static void dn(String table, String... colValue) {
        SQLiteDatabase db = DnHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            ContentValues v = new ContentValues();
            for (int i = 0; i < colValue.length; i += 2) v.put(colValue[i], colValue[i + 1]);
            db.insert(table, null, v);
        } finally {
            DnHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    private static int dnCount(String sql, String... args) {
        SQLiteDatabase db = DnHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            DnHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    /** node|tag|md5 of the up_param row of this number and tag ("" when none). */
    private static String upParam(String tag) {
        SQLiteDatabase db = UpHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try (Cursor c = db.rawQuery("select node, tag, md5 from up_param where mfg=? and tag=?", new String[]{MFG, tag})) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) : "";
        } finally {
            UpHelper.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    /** Taps the grid tile whose GvEntity name contains label. */
    private static void tapTile(GridView gv, String label) {
        Adapter a = gv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((GvEntity) a.getItem(i)).getName().contains(label)) {
                shown(gv).performItemClick(a.getView(i, null, gv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not in the grid");
    }

    @Test
    public void changeNumberFromServerList() {
        dn("remedy_mfg_dn", "mfg", "E765432", "mark", "es_id_modify");
        EsMainActivity es = connectEs();
        waitFor("the modify button", 30000, () -> es.findViewById(R.id.bt_modify).getVisibility() == View.VISIBLE);
        tap(es, R.id.bt_modify);
        EsModifyIdActivity m = start(shadowOf(es).getNextStartedActivity(), EsModifyIdActivity.class);
        Spinner sp = m.findViewById(R.id.sp);
        waitFor("the number list", 30000, () -> sp.getAdapter() != null && sp.getAdapter().getCount() == 2);
        tap(m, R.id.bt_confirm);          // nothing picked yet
        waitFor("the refusal", 30000, () -> dialogText().contains("作番异常，重选"));
        AdapterView.OnItemSelectedListener pick = sp.getOnItemSelectedListener();
        pick.onItemSelected(sp, null, 1, 1);                        // the user picks the listed number
        tap(m, R.id.bt_confirm);
        assertTrue(dialogText(), dialogText().contains("选择作番为：E765432"));
        confirmCustom();
        waitFor("the change", 30000, () -> dialogText().contains("作番修改成功"));
        StringBuilder onBoard = new StringBuilder();
        for (int i = 0; i < 7; i++) onBoard.append((char) regs.word(0x36 + i));
        assertEquals("E765432", onBoard.toString());
        assertTrue(regs.writes().toString(), regs.writes().contains("003C=0032"));
        assertEquals(0, dnCount("select count(*) from remedy_mfg_dn where mark='es_id_modify'"));
    }

    @Test
    public void fieldDataBackupChecksTheDipSwitch() {
        dn("dn_param", "tag", "RFG1", "data", "{\"ver\":\"R1\",\"addrs\":[\"0008\",\"0009\"]}");
        regs.word(0x000A, 0x0032).word(0x000B, 0x0002).word(0x0008, 0x0030).word(0x0009, 0x0190);
        EsMainActivity es = connectEs();
        tapTile(es.findViewById(R.id.gv_show), es.getString(R.string.more));
        EsMoreActivity more = start(shadowOf(es).getNextStartedActivity(), EsMoreActivity.class);
        GridView gv = more.findViewById(R.id.gv_show);
        tapTile(gv, "RFG1");
        confirmCustom();
        waitFor("the switch refusal", 30000, () -> dialogText().contains("请将SWS1 拨码开关拨至位置 1-2在ON，3-4 在OFF"));
        assertEquals("", upParam("RFG1"));
        regs.word(0x000B, 0x0001);                                  // the user sets the switch
        tapTile(gv, "RFG1");
        confirmCustom();
        waitFor("the backup", 30000, () -> dialogText().contains(more.getString(R.string.successfully) + "RFG1"));
        assertEquals("2|RFG1|" + Md5Model.MD5("[\"0030\",\"0190\"]"), upParam("RFG1"));
    }

    @Test
    public void safetyBoardRemedyWritesAndBacksUp() {
        dn("dn_param", "tag", "RFG1", "data", "{\"ver\":\"R1\",\"addrs\":[\"0009\"]}");
        dn("param_remedy", "mfg", MFG, "addr", "0009", "modify_value", "01F4", "kind", "RFG1");
        regs.word(0x000A, 0x0003).word(0x000B, 0x0001).word(0x0009, 0x0190);
        connectEs();
        EsRfgRemedyActivity r = start(new Intent(RuntimeEnvironment.getApplication(), EsRfgRemedyActivity.class).putExtra("mfg", MFG),
                EsRfgRemedyActivity.class);
        tap(r, R.id.bt_mcu1);                // a main board (000A < 5) is refused
        waitFor("the board refusal", 30000, () -> dialogText().contains("请连接ESSRFG板后重试"));
        assertFalse(regs.writes().toString(), regs.writes().contains("0009=01F4"));
        regs.word(0x000A, 0x0032);
        tap(r, R.id.bt_mcu1);
        waitFor("the remedy", 30000, () -> dialogText().contains(r.getString(R.string.successfully) + "RFG1"));
        assertEquals(0x01F4, regs.word(0x0009));
        assertEquals(0, dnCount("select count(*) from param_remedy where mfg=?", MFG));
        assertEquals("4|RFG1|" + Md5Model.MD5("[\"01F4\"]"), upParam("RFG1"));
    }
}
