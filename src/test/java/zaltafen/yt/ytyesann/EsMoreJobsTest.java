package zaltafen.yt.ytyesann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.EsCodec;
import host.Host;
import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytyesann.activity.EsMainActivity;
import zaltafen.yt.ytyesann.activity.EsTimeSetActivity;
import zaltafen.yt.ytyesann.adapter.IOEntity;

/** More of the escalator tool's jobs (live state, fault counters, history clear, board clock, oil pump, safety board), through the screens. */
@RunWith(HostRunner.class)
public class EsMoreJobsTest extends EsTestSupport {
    @Test
    public void liveStateAndIo() {
        grant(MFG, "ES", "F_1_2");
        regs.word(0x210A, 0x01F4).word(0x210D, 0x0123).word(0x2103, 0x0004).word(0x2110, 0x8000);
        EsMainActivity es = connectEs();
        EsStateActivity s = open(es, 0, "状态监控", EsStateActivity.class);
        tap(s, R.id.tv_two);
        android.widget.GridView cur = s.findViewById(R.id.gv_current);
        waitFor("the live state", 30000, () -> states(cur.getAdapter()).contains("制停距离：291 mm"));
        assertTrue(states(cur.getAdapter()).toString(), states(cur.getAdapter()).contains("扶梯速度：0.500 m/s"));
        Adapter warn = ((ListView) s.findViewById(R.id.lv_warn)).getAdapter();
        IOEntity oil = (IOEntity) warn.getItem(2);
        assertEquals("油壶缺油", oil.getName());
        assertTrue(oil.isLamp());
        assertFalse(((IOEntity) warn.getItem(0)).isLamp());
        tap(s, R.id.tv_three);
        android.widget.GridView io = s.findViewById(R.id.gv_io);
        waitFor("the IO lamps", 30000, () -> io.getAdapter() != null && io.getAdapter().getCount() == 32);
        assertTrue(((IOEntity) io.getAdapter().getItem(0)).isLamp());
        assertFalse(((IOEntity) io.getAdapter().getItem(1)).isLamp());
    }

    @Test
    public void faultCountersReadSaveClear() {
        grant(MFG, "ES", "F_1_4");
        regs.word(0x0503, 7);
        EsMainActivity es = connectEs();
        FormErrCNT f = open(es, 0, "故障次数", FormErrCNT.class);
        ListView lv = f.findViewById(R.id.listerrcnt);
        // the first layout selects the spinner's first page, as on a device
        View decor = f.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        idle();
        try {
            waitFor("the counters", 30000, () -> rows(lv).toString().contains("count1=7"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + rows(lv) + dialogText() + device.log().subList(Math.max(0, device.log().size() - 6), device.log().size()));
        }
        tap(f, R.id.errcntclear);
        confirmAlert();
        waitFor("the clear", 30000, () -> regs.writes().contains("2000=0002"));
        assertEquals(0, regs.word(0x0503));
        SQLiteDatabase db = MTDBHelper.getDBHelper(f).openLink();
        try (Cursor c = db.rawQuery("select err_times from tcd where mfg_no=? and tcd=?", new String[]{MFG, "03"})) {
            assertTrue("counter saved before the clear", c.moveToFirst());
            assertEquals("07", c.getString(0));
        } finally {
            MTDBHelper.getDBHelper(f).closeLink();
        }
    }

    @Test
    public void faultHistoryClear() {
        grant(MFG, "ES", "F_1_5");
        regs.word(0x0221, 1).word(0x0300, 0x0015).word(0x0301, 0x0001);
        EsMainActivity es = connectEs();
        FormErrRec f = open(es, 0, "故障履历", FormErrRec.class);
        waitFor("the record count", 30000, () -> text(f, R.id.errreccnt).contains("1"));
        tap(f, R.id.recclear);
        confirmAlert();
        waitFor("the clear", 30000, () -> regs.writes().contains("2000=0003"));
        assertEquals(0, regs.word(0x0221));
    }

    private EsTimeSetActivity clockScreen() {
        grant(MFG, "ES", "F_1_7");
        EsMainActivity es = connectEs();
        EsOtherActivity other = open(es, 0, "其他", EsOtherActivity.class);
        tap(other, R.id.bt_time);
        idle();
        return follow(other, EsTimeSetActivity.class);
    }

    @Test
    public void boardClockFromServerTime() {
        Host.server().reply("getServertime", "{\"code\":\"1\",\"data\":\"2026-03-06 14:20:30\"}");
        EsTimeSetActivity t = clockScreen();
        tap(t, R.id.bt_set);
        waitFor("the clock write", 30000, () -> regs.writes().contains("2007=001E"));
        // yy MM dd weekday HH mm ss, each decimal pair sent as a hex word; 2026-03-06 is a Friday (6)
        assertTrue(regs.writes().toString(), regs.writes().containsAll(java.util.Arrays.asList(
                "2001=001A", "2002=0003", "2003=0006", "2004=0006", "2005=000E", "2006=0014")));
        waitFor("the clock shown", 30000, () -> text(t, R.id.tv_time).startsWith("2026-03-06"));
    }

    @Test
    public void noStoredServerTimeOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        EsTimeSetActivity t = clockScreen();
        tap(t, R.id.bt_set);
        waitFor("the refusal", 30000, () -> dialogText().contains("001"));
        assertEquals(View.VISIBLE, t.findViewById(R.id.bt_correct).getVisibility());
        assertFalse(regs.writes().stream().anyMatch(w -> w.startsWith("2001=")));
    }

    @Test
    public void oilPumpStatusParameterAndManualOil() {
        grant(MFG, "ES", "F_1_7");
        regs.word(0x0018, 0).word(0x2115, 0x0040).word(0x0110, 3);
        EsCodec.limits(regs, 0x0110, 10, 1, 0, 3);
        EsMainActivity es = connectEs();
        EsOtherActivity other = open(es, 0, "其他", EsOtherActivity.class);
        tap(other, R.id.bt_oil);
        idle();
        EsOilActivity oil = follow(other, EsOilActivity.class);
        tap(oil, R.id.tv_one);
        waitFor("the pump status", 30000, () -> text(oil, R.id.tv_type).startsWith("0：柱塞泵") && "有".equals(text(oil, R.id.tv_state)));
        // parameters: tap the oiling-count row and set it
        android.widget.GridView gv = oil.findViewById(R.id.gv_oil);
        // a status read still running refuses the parameter read (retry_later); the user taps again
        for (int i = 0; i < 3 && gv.getAdapter() == null; i++) {
            tap(oil, R.id.tv_two);
            waitFor("the parameter load", 30000, () -> gv.getAdapter() != null || dialogText().contains(oil.getString(R.string.retry_later)));
            if (gv.getAdapter() == null) ShadowDialog.getLatestDialog().dismiss();
        }
        try {
            waitFor("the parameters", 30000, () -> states(gv.getAdapter()).contains(oil.getString(R.string.oil_add_number) + "3"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + states(gv.getAdapter()) + dialogText());
        }
        int row = states(gv.getAdapter()).indexOf(oil.getString(R.string.oil_add_number) + "3");
        shown(gv).performItemClick(gv.getAdapter().getView(row, null, gv), row, 0);
        idle();
        ParamSetActivity ps = start(shadowOf(oil).getNextStartedActivityForResult().intent, ParamSetActivity.class);
        waitFor("the limits", 30000, () -> "10".equals(text(ps, R.id.tv_max)) && "3".equals(text(ps, R.id.tv_old)));
        tap(ps, R.id.bt_set);          // nothing typed
        waitFor("the empty-input refusal", 30000, () -> dialogText().contains("请输入新值")
                || String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("请输入新值"));
        ((EditText) ps.findViewById(R.id.et_new)).setText("5");
        tap(ps, R.id.bt_set);
        waitFor("the write", 30000, () -> regs.writes().contains("0110=0005"));
        waitFor("the read-back", 30000, () -> "5".equals(text(ps, R.id.tv_old)));
        // manual oiling
        tap(oil, R.id.tv_three);
        waitFor("the manual buttons", 30000, () -> oil.findViewById(R.id.bt_start).isClickable());
        tap(oil, R.id.bt_start);
        confirmCustom();
        waitFor("oil by hand", 30000, () -> regs.writes().contains("2000=0008"));
        assertEquals(1, regs.word(0x2103) & 1);
    }

    @Test
    public void safetyBoardBaseAndLive() {
        grant(MFG, "ES", "F_1_1", "F_2_1", "F_2_2");
        regs.word(0x000A, 0x0032).word(0x0009, 0x0190).word(0x0F26, 0x01F4).word(0x0F29, 0x0080);
        EsMainActivity es = connectEs();
        SrfBaseActivity b = open(es, 1, "基本信息", SrfBaseActivity.class);
        android.widget.GridView gv = b.findViewById(R.id.gv);
        waitFor("the base info", 30000, () -> states(gv.getAdapter()).contains("梯级间距:400 mm"));
        assertTrue(states(gv.getAdapter()).toString(), states(gv.getAdapter()).contains("名义速度:0.50 m/s"));
        SrfRealtimeActivity r = open(es, 1, "状态监控", SrfRealtimeActivity.class);
        android.widget.GridView cur = r.findViewById(R.id.gv);
        waitFor("the speeds", 30000, () -> states(cur.getAdapter()).contains("扶梯速度（URS侧）：0.500 m/s"));
        tap(r, R.id.tv_two);
        android.widget.GridView io = r.findViewById(R.id.gv_io);
        waitFor("the IO lamps", 30000, () -> io.getAdapter() != null && io.getAdapter().getCount() == 32);
        for (int i = 0; i < 32; i++) {
            assertEquals("lamp " + i, i == 8, ((zaltafen.yt.ytyesann.adapter.IOEntity) io.getAdapter().getItem(i)).isLamp());
        }
        assertTrue(device.log().stream().anyMatch(l -> l.startsWith("> FF030F2A")));
    }
}
