package zaltafen.yt.ytyesann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.EsCodec;
import host.Host;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytyesann.activity.EsMainActivity;
import zaltafen.yt.ytyesann.adapter.StateEntity;

/**
 * What the escalator job tests share: the server replacement, the ES device stand-in (lift MFG)
 * on a paired module, the user's MFGSPEC/USERPERMISSION rows, the connect through the picker,
 * the screens they open (closed after each test) and the looper, dialog and list helpers.
 */
abstract class EsTestSupport {
    static final String MFG = "E123456";
    RegisterMap regs;
    Device device;
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install();
        regs = new RegisterMap();
        for (int i = 0; i < 7; i++) regs.word(0x36 + i, MFG.charAt(i));
        device = Host.bond(new Device("YTBT-ES", "00:15:83:00:00:21", regs)).codec(new EsCodec());
        MyApplication.getInstance().setSerialPort(null);
        StatusManager.getInstance().setAppStatus(1);   // as the splash screen leaves it
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        Host.shutdown();
    }

    /** The user's rows: this number's MFGSPEC row and the F permissions of its tag. */
    static void grant(String mfg, String spec1, String... functions) {
        SQLiteDatabase db = DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
        try {
            db.delete("MFGSPEC", null, null);          // the helper outlives a test: start from the user's rows only
            db.delete("USERPERMISSION", null, null);
            ContentValues v = new ContentValues();
            v.put("MFG_NO", mfg);
            v.put("SPEC", "ES");
            v.put("SPEC1", spec1);
            v.put("TAG", "ZB");
            db.insert("MFGSPEC", null, v);
            for (String f : functions) {
                ContentValues p = new ContentValues();
                p.put("TAG", "ZB");
                p.put("MODULE_CODE", "F");
                p.put("SUBMODULE_CODE", f.substring(0, 3));
                p.put("FUNCTION_CODE", f);
                db.insert("USERPERMISSION", null, p);
            }
        } finally {
            DnHelper2.getDBHelper(RuntimeEnvironment.getApplication()).closeLink();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view as the user sees it: it and every parent visible. */
    static <V extends View> V shown(V v) {
        org.junit.Assert.assertNotNull("no such view", v);
        assertTrue("not shown: " + v.getResources().getResourceEntryName(v.getId()), v.isShown());
        return v;
    }

    /** Taps a view the user sees. */
    static void tap(View v) {
        shown(v).performClick();
        idle();
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    static void waitFor(String what, long ms, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                StringBuilder sb = new StringBuilder();
                sb.append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out waiting for " + what + "; toasts " + sb + "; dialog " + d);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Picks the device stand-in in the Bluetooth picker the activity opened with startActivityForResult. */
    static void pickDevice(Activity caller, String name) {
        Intent[] next = new Intent[1];
        waitFor("the device list", 30000, () -> (next[0] = shadowOf(caller).peekNextStartedActivityForResult() == null ? null
                : shadowOf(caller).getNextStartedActivityForResult().intent) != null);
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, next[0]).setup();
        DeviceListActivity list = c.get();
        ListView paired = list.findViewById(R.id.lv_paired);
        waitFor("the paired row", 30000, () -> paired.getAdapter().getCount() > 0 && String.valueOf(paired.getAdapter().getItem(0)).startsWith(name));
        shown(paired).performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor("the connection", 30000, list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(caller).receiveResult(next[0], Activity.RESULT_OK, null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts EsMainActivity and connects through the picker; returns once the PCB list shows. */
    EsMainActivity connectEs() {
        ActivityController<EsMainActivity> c = Robolectric.buildActivity(EsMainActivity.class).setup();
        opened.add(c);
        EsMainActivity es = c.get();
        tap(es, R.id.bt_connect);
        pickDevice(es, "YTBT-ES");
        ListView main = es.findViewById(R.id.lv_main);
        waitFor("the PCB list", 30000, () -> main.getAdapter() != null && main.getAdapter().getCount() > 0);
        // prepare ends by showing ll_show, after it has saved the version, run data and records
        waitFor("the end of prepare", 30000, () -> es.findViewById(R.id.ll_show).getVisibility() == View.VISIBLE);
        return es;
    }

    /** Every text on the latest dialog's window. */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Row texts of a list whose adapter holds maps (SimpleAdapter-style), all values joined. */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        Adapter a = lv.getAdapter();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    /** name+info of every StateEntity an adapter holds. */
    static List<String> states(Adapter a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) {
            StateEntity e = (StateEntity) a.getItem(i);
            out.add(e.getName() + e.getInfo());
        }
        return out;
    }

    static void lay(ListView lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 600, 1200);
    }

    /** Taps board row boardRow, then the function named label; returns the screen it opened, started. */
    <T extends Activity> T open(Activity main, int boardRow, String label, Class<T> cls) {
        ListView boards = main.findViewById(R.id.lv_main);
        lay(boards);
        shown(boards).performItemClick(boards.getChildAt(boardRow), boardRow, 0);
        idle();
        ListView items = main.findViewById(R.id.lv_item);
        lay(items);
        int pos = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (String.valueOf(items.getAdapter().getItem(i)).contains(label)) pos = i;
        assertTrue(label + " in " + rows(items), pos >= 0);
        shown(items).performItemClick(items.getChildAt(pos), pos, 0);
        idle();
        return follow(main, cls);
    }

    /** Starts the screen the caller started last (its own Intent). */
    <T extends Activity> T follow(Activity caller, Class<T> cls) {
        return start(shadowOf(caller).getNextStartedActivity(), cls);
    }

    <T extends Activity> T start(Intent it, Class<T> cls) {
        assertEquals(cls.getName(), it.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
        opened.add(c);
        return c.get();
    }

    /** Taps the positive button of the latest AlertDialog. */
    static void confirmAlert() {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the positive button of the latest custom dialog. */
    static void confirmCustom() {
        idle();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.positive).performClick();
        idle();
    }
}
