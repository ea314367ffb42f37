package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.https.DownApi;
import com.fenvoto.model.https.HttpApi;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.bluetooth.ConnectionWatcher;
import com.garrilin.mnk.controller.BluetoothActivity;
import com.garrilin.mnk.mnk.BurnMnkActivity;
import com.garrilin.mnk.mnk.MnkModel;
import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.Program;
import com.garrilin.mnk.program.ProgramProxy;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.core.parse.ProgramFile;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;
import com.garrilin.mnk.tools.DebugContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Server;
import zaltafen.yt.R;

/**
 * MNK firmware as far as it can run: the firmware files are
 * "YD" files whose AES key the program derives from its own hidden strings, which stay undecoded,
 * so no test can build a file the programmer accepts. What runs: the burn screen's Start, the
 * Bluetooth picker, the bridge set to 38400, and the file check refusing the file before any
 * programming frame goes to the board.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MnkBurnJobsTest {
    private static final String MFG = "1234567";
    private Application app;
    private Server server;
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{DnHelper2.class, com.fenvoto.model.db.DnHelper.class,
                com.garrilin.mnk.mnk.M_DnHelper.class, com.garrilin.mnk.mnk.M_UpHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("helper");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field http = zaltafen.yt.ythttps.OkHttpModel.class.getDeclaredField("okHttpModel");
        http.setAccessible(true);
        http.set(null, null);
        com.blankj.utilcode.util.Utils.init(app);
        server = Host.install();
        // the signed-in user (MOB) and the sign-in's MNK sync, which copies it into tbl_mob_ctl
        SQLiteDatabase db = DnHelper2.getDBHelper(app).openLink();
        ContentValues cv = new ContentValues();
        cv.put("EMPLOYEE_NO", "E1001");
        cv.put("IMEI", "860000000000001");
        cv.put("OLM_GROUP", "MNK");
        cv.put("AUTHLEVEL", "1");
        db.insert("MOB", null, cv);
        DnHelper2.getDBHelper(app).closeLink();
        server.reply("paramList", "{\"code\":0,\"data\":[]}");
        MnkModel.downData(app);
    }

    @After
    public void tearDown() {
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        DebugContext.destroy();
        Host.shutdown();
    }

    /** Start, the picker, the link at 38400; a file the programmer cannot open is refused. */
    @Test
    public void burnConnectsAndRefusesAFileItCannotOpen() throws Exception {
        // a "YD" firmware file whose key block does not decrypt
        byte[] file = new byte[6 + 16 + 32];
        file[0] = 'Y';
        file[1] = 'D';
        file[5] = 16;                                        // key block length, 4 bytes high first
        for (int i = 6; i < file.length; i++) file[i] = (byte) (i * 7);
        Device board = burnWith(file);
        waitFor(() -> dialogText().contains("烧录失败"));
        assertEquals("384,1,0", board.lineSetting());
        // nothing but the bridge command reached the board
        assertTrue(board.log().toString(), board.log().stream().noneMatch(l -> l.startsWith("> 01")));
    }

    /** A file that is not a "YD" firmware file is refused too (the screen does not stay on "烧录准备..."). */
    @Test
    public void burnRefusesAFileThatIsNotAFirmwareFile() throws Exception {
        byte[] file = new byte[64];
        for (int i = 0; i < file.length; i++) file[i] = (byte) ('A' + i % 26);
        Device board = burnWith(file);
        waitFor(() -> dialogText().contains("烧录失败"));
        assertTrue(board.log().toString(), board.log().stream().noneMatch(l -> l.startsWith("> 01")));
    }

    /** A payload that is not a multiple of the frame size ends in a short last frame (not a lost exception). */
    @Test
    public void theLastProgramFrameMayBeShort() {
        byte[] payload = new byte[264 + 36];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 5 + 1);
        List<?> frames = new ProgramFile(new byte[0]).splitFrames(1, payload, 264);
        assertEquals(2, frames.size());
        byte[] last = ((ProgramAdu) frames.get(1)).subData;
        assertEquals(36, last.length);
        assertEquals(payload[payload.length - 1], last[35]);
        assertEquals(payload[264], last[0]);
    }

    /** The programmer's rate switch sets the bridge to the rate it asks for (19200), not 115200. */
    @Test
    public void theProgrammerSetsTheBridgeToTheAskedRate() throws Exception {
        Device board = Host.bond(new Device("MNK-BOARD", "00:15:83:00:00:38", new RegisterMap()));
        BluetoothConnection link = connect(board);
        String[] result = new String[1];
        new ProgramProxy(link).setBaudRate(19200, 1, 0, new IBaudRateCallback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals("ok", result[0]);
        assertEquals("192,1,0", board.lineSetting());
        link.close();
    }

    /** A file that fails to parse is reported as the programmer's own errors are: the bridge is set back to 38400, then onError comes on the main looper. */
    @Test
    public void aFileThatFailsToParseIsReportedOnTheMainLooper() throws Exception {
        Device board = Host.bond(new Device("MNK-BOARD", "00:15:83:00:00:38", new RegisterMap()));
        BluetoothConnection link = connect(board);
        byte[] file = new byte[64];
        for (int i = 0; i < file.length; i++) file[i] = (byte) ('A' + i % 26);
        Program program = new Program(new ProgramProxy(link));
        program.setProgramOptions(new ProgramOptions.Builder().setBinResource(file).setStation(1).setTimeout(300)
                .setRetryCount(4).setBaudRate(Constants.BaudRate.ADAPTIVE).build());
        Boolean[] onMain = new Boolean[1];
        program.startProgram(new IProgramCallback() {
            @Override
            public void programing(int curr, int total) {
            }

            @Override
            public void finish() {
            }

            @Override
            public void onError(int errorCode) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        waitFor(() -> onMain[0] != null);
        assertTrue("onError came on a worker thread", onMain[0]);
        assertEquals("384,1,0", board.lineSetting());
        link.close();
    }

    /** Opens the programmer's own Bluetooth link to the board. */
    private static BluetoothConnection connect(Device board) throws Exception {
        BluetoothConnection[] link = new BluetoothConnection[1];
        new BluetoothConnection.Builder(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(board.address))
                .setWatcher(new ConnectionWatcher() {
                    @Override
                    public void onConnected(BluetoothConnection c) {
                        link[0] = c;
                    }

                    @Override
                    public void onDisconnected(String msg) {
                    }
                }).build();
        waitFor(() -> link[0] != null);
        return link[0];
    }

    /** Serves the file, opens BurnMnk, taps Start and picks the board in the Bluetooth list. */
    private Device burnWith(byte[] file) throws Exception {
        serve("mcb_v1.bin", file);
        RegisterMap regs = new RegisterMap().word(0x9AD5, 102).word(0x9AD6, 37304).word(0x9AD7, 0);
        Device board = Host.bond(new Device("MNK-BOARD", "00:15:83:00:00:38", regs));

        ActivityController<BurnMnkActivity> bc = Robolectric.buildActivity(BurnMnkActivity.class,
                new Intent(app, BurnMnkActivity.class).putExtra("mfg", MFG).putExtra("mot_name", "mcb_v1.bin")
                        .putExtra("version_code", "V1.02").putExtra("chip_name", "SYI/MCB")).setup();
        open.add(bc);
        BurnMnkActivity burn = bc.get();
        assertEquals("V1.02", ((TextView) burn.findViewById(R.id.tv_filepath)).getText().toString());
        tap(burn.findViewById(R.id.bt_start));
        idle();
        Intent pick = shadowOf(burn).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<BluetoothActivity> pc = Robolectric.buildActivity(BluetoothActivity.class, pick).setup();
        open.add(pc);
        BluetoothActivity picker = pc.get();
        ListView list = picker.findViewById(R.id.listDevice);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        tap(picker.findViewById(R.id.btnBound));
        shadowOf(burn).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return board;
    }

    // ------------------------------------------------------------------ helpers

    /** The server's MPUVERSION/FDTMOT rows for the lift's SYI board and the file, downloaded as the sign-in does. */
    private void serve(String name, byte[] file) throws Exception {
        server.table("MPUVERSION", "[{\"MFG_NO\":\"" + MFG + "\",\"MPU_NAME\":\"SYI/MCB\",\"TARGET_VERSION\":\"V1.02\",\"FORCE_FLAG\":\"1\"}]");
        server.table("FDTMOT", "[{\"SPEC\":\"SYI\",\"MPUNAME\":\"SYI/MCB\",\"BURN\":\"" + name
                + "\",\"BURNLINK\":\"https://cloud.example/mot/" + name + "\",\"MEMO\":\"memo\",\"VERSION\":\"V1.02\","
                + "\"KEYWORD\":\"k1\",\"CHIP_TYPE\":\"SYI\"}]");
        server.file("/mot/" + name, file);
        DownApi.down(app, HttpApi.getToken(app), 2, info -> { });
    }

    /** Asserts the view is shown (it and every parent visible), then clicks it. */
    private static void tap(android.view.View v) {
        for (Object p = v; p instanceof android.view.View; p = ((android.view.View) p).getParent()) {
            assertEquals("not shown: " + p, android.view.View.VISIBLE, ((android.view.View) p).getVisibility());
        }
        v.performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(10);
        }
        idle();
        assertTrue("condition not met in time; dialog: " + dialogText(), ok.getAsBoolean());
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }
}
