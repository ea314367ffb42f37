package zaltafen.yt.ytentann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.EntCodec;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.ytentann.activity.EntMainActivity;
import zaltafen.yt.ytoffline.DeviceListActivity;

/** ENT (09) jobs and the controller-code jobs, through the screens and the stand-ins. */
@RunWith(HostRunner.class)
public class EntJobsTest extends EntTestSupport {
    static final String MFG = "1A23456";
    static final String BT = "00:15:83:00:09:01";

    static RegisterMap ent(RegisterMap m) {
        m.bytes(0x2709, MFG.getBytes(StandardCharsets.US_ASCII));
        m.bytes(0xFFB8, "MPUSB7R0".getBytes(StandardCharsets.US_ASCII));
        m.bytes(0xFFBC, "B7".getBytes(StandardCharsets.US_ASCII));
        m.bytes(0x2702, new byte[]{0x12, 0x34, 0x56, 0x07, (byte) 0x89});
        m.bytes(0x2707, new byte[]{0x5A, 0x3C});
        m.bytes(0x2714, new byte[]{0x01, 0x02});
        m.bytes(0xE195, new byte[]{0x03, 0x04});
        m.bytes(0xE152, new byte[]{0x00});
        m.bytes(0xC90D, new byte[]{0x10});
        m.bytes(0x2001, new byte[]{0x05});
        m.bytes(0x2609, new byte[]{0x00});
        m.bytes(0xE199, new byte[]{(byte) 0x81, 0x01, 0x00});
        m.bytes(0xE190, new byte[]{0x12, 0x34, 0x56});
        byte[] ce = new byte[0x28];
        for (int i = 0; i < 5; i++) ce[i] = 0x20;
        m.bytes(0xCE80, ce);
        m.bytes(0xE580, ce);
        return m;
    }

    // ------------------------------------------------------------------ connect

    @Test
    public void connectIdentifiesLiftAndShowsTiles() throws Exception {
        EntMainActivity em = connected();
        assertEquals("96,1,0", device.lineSetting());
        assertEquals(MFG, ((TextView) em.findViewById(R.id.tv_base_mfg)).getText().toString());
        List<String> tiles = texts(em.findViewById(R.id.gv_show));
        assertTrue(tiles.toString(), tiles.contains(app.getString(R.string.ann)));
        assertTrue(tiles.toString(), tiles.contains(app.getString(R.string.more)));
        assertTrue(device.log().toString(), device.log().contains("> 01012709000729"));
    }

    // ------------------------------------------------------------------ rules

    /** A reply whose BCC is wrong is refused after three tries (comm_error03), never taken as data. */
    @Test
    public void rule_badBccReplyIsRefused() throws Exception {
        Host.shutdown();
        Host.install();
        device = Host.bond(new Device("YTBT-ENT", BT, ent(new RegisterMap())).codec((q, regs) -> {
            byte[] r = new EntCodec().answer(q, regs);
            if (r != null && q.length == 7) r[r.length - 1] ^= 0x55;
            return r;
        }));
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", BT).commit();
        new SerialModel(app).change(9);
        try {
            EntRW.read("2709", 7, 120);
            throw new AssertionError("bad BCC taken");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(app.getString(R.string.comm_error03)));
        }
        assertEquals(3, device.log().stream().filter(l -> l.equals("> 01012709000729")).count());
    }

    /** A 2xxx write goes only behind the MPU password (AA 55 A0 at CA4D for board B7); without it the MPU answers 81 04. */
    @Test
    public void rule_2xxxWriteNeedsThePassword() throws Exception {
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", BT).commit();
        new SerialModel(app).change(9);
        EntRW.write("2001", 1, "06", 150);
        assertTrue(device.regs.writes().toString(), device.regs.writes().contains("@0000CA4D=AA55A0"));
        assertEquals(6, device.regs.bytes(0x2001, 1)[0]);
        try {
            EntRW.write20("2001", 1, "07", 70); // write20 sends no password first
            throw new AssertionError("unprotected write taken");
        } catch (Exception e) {
            assertEquals(6, device.regs.bytes(0x2001, 1)[0]);
        }
    }

    /** Keying a code in mode 59: taken when it is the one the MPU holds (E150 moves), refused otherwise (C162 counts). */
    @Test
    public void rule_mode59KeyInTakenOnlyForTheHeldCode() throws Exception {
        device.regs.bytes(EntCodec.CODE, "3A07F1".getBytes(StandardCharsets.US_ASCII));
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", BT).commit();
        new SerialModel(app).change(9);
        assertEquals(false, zaltafen.yt.authkey.KeyModel.inputEnt(app, MFG, "123456"));
        assertEquals(1, device.regs.bytes(0xC162, 1)[0]);
        assertEquals(true, zaltafen.yt.authkey.KeyModel.inputEnt(app, MFG, "3a07f1"));
        assertEquals("3A07F1", host.Hex.encode(device.regs.bytes(0xE16D, 3)));
        // a code for another lift is not keyed at all
        assertEquals(false, zaltafen.yt.authkey.KeyModel.inputEnt(app, "9Z99999", "3A07F1"));
    }

    /**
     * The phone was paired with the bridge before (its address kept under FLAG/bt_address, as the
     * picker keeps it): bt_connect reconnects at code 9 and runs prepare; on the first read of the
     * day "does the lift run normally?" - No shows the tiles.
     */
    EntMainActivity connected() throws Exception {
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", BT).commit();
        new SerialModel(app).change(9);
        EntMainActivity em = start(EntMainActivity.class, null);
        tap(em.findViewById(R.id.bt_connect));
        waitFor(() -> {
            if (Boolean.getBoolean("ent.log")) System.out.println("DBG fin=" + em.isFinishing() + " idle=" + shadowOf(Looper.getMainLooper()).isIdle() + " toasts=" + ShadowToast.shownToastCount() + " d=" + ShadowDialog.getShownDialogs().size());
            return dialogText().contains("电梯是否正常运行");
        }, 20000);
        clickDialogText("否");
        waitFor(() -> ((ViewGroup) em.findViewById(R.id.gv_show)).getChildCount() > 0, 30000);
        return em;
    }

    // ------------------------------------------------------------------ helpers

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier ok, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; toast: " + ShadowToast.getTextOfLatestToast() + " dialog: "
                    + ShadowDialog.getLatestDialog() + " " + dialogText());
            Thread.sleep(20);
        }
    }

    Intent waitStarted(Activity a, Class<?> cls) throws InterruptedException {
        final Intent[] got = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                got[0] = shadowOf(a).getNextStartedActivity();
                return true;
            }
            if (i != null) shadowOf(a).getNextStartedActivity();
            return false;
        }, 30000);
        return got[0];
    }

    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        return String.join("|", texts(d.getWindow().getDecorView()));
    }

    static void clickDialogText(String text) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + dialogText(), v);
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
