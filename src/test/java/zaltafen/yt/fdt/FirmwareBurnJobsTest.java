package zaltafen.yt.fdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.UpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.RenesasBootCodec;
import host.Rx63BootCodec;
import zaltafen.yt.R;
import zaltafen.yt.util.SerialModel;

/**
 * Firmware part, the Renesas boot-mode burns: the lift's chip row opens
 * the burn screen, Start and the device picker run the handshake (with the H8's control, erase
 * and write programs from the app's assets), the MOT data goes out in 128-byte frames and the
 * burn is recorded, all through the boot-mode stand-in.
 */
@RunWith(HostRunner.class)
public class FirmwareBurnJobsTest extends FirmwareTestSupport {

    // ------------------------------------------------------------ H8

    @Test
    public void h8BurnLoadsTheKernelsAndWritesTheMotData() throws Exception {
        byte[] low = image(200);
        byte[] high = image(40);
        serve("H8", "CIP/U5", "H8V100", "h8_v100.mot", mot(s1(0x0000, low) + s1(0x0400, high), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        RenesasBootCodec chip = RenesasBootCodec.h8();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:08:01", regs).codec(chip));
        Activity b = burnScreen(BurnH8Activity.class);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("burn result", 40000, () -> dialogText().contains(app.getString(R.string.successful)));
        assertEquals("192,1,0", dev.lineSetting());
        assertArrayEquals(asset("uGen2633.cde"), chip.kernel());
        assertEquals(2, chip.programs().size());
        assertArrayEquals(asset("Genm2633.cde"), chip.programs().get(0));
        assertArrayEquals(asset("Genw2633.cde"), chip.programs().get(1));
        assertEquals(Arrays.asList(0x0000L, 0x0080L, 0x0400L), chip.programmed());   // each frame once
        assertArrayEquals(low, regs.bytes(0, 200));
        assertArrayEquals(ff(56), regs.bytes(200, 56));                              // the frame's rest
        assertArrayEquals(high, regs.bytes(0x0400, 40));
        assertTrue(chip.ended());
        assertTrue(dev.log().toString(), dev.log().contains("> 4F"));               // the address jump's status check
        assertUpRow("CIP/U5", "H8V100");
    }

    @Test
    public void aBootProgramThatDoesNotEchoTheKernelFailsBeforeAnyWrite() throws Exception {
        serve("H8", "CIP/U5", "H8V100", "h8_v100.mot", mot(s1(0x0000, image(64)), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        RenesasBootCodec chip = RenesasBootCodec.h8();
        // a line that garbles the first kernel frame's echo
        Host.bond(new Device("YTBT-FDT", "00:15:83:00:08:02", regs).codec((req, r) -> {
            byte[] a = chip.answer(req, r);
            if (req.length == 128 && chip.kernel().length == 128) a[0] ^= 0x01;
            return a;
        }));
        BurnH8Activity b = start(BurnH8Activity.class, new Intent(app, BurnH8Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "h8_v100.mot").putExtra("version_code", "H8V100").putExtra("chip_name", "CIP/U5"));
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        TextView warn = b.findViewById(R.id.tv_warn);
        waitFor("failure", 20000, () -> warn.getText().toString().contains(app.getString(R.string.fdt_failed)));
        assertTrue(regs.writes().toString(), regs.writes().isEmpty());
        assertEquals(0, upRows());
    }

    @Test
    public void h8StartTappedTwiceOnAnOpenLinkBurnsOnce() throws Exception {
        byte[] code = image(200);
        serve("H8", "CIP/U5", "H8V100", "h8_v100.mot", mot(s1(0x0000, code), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        RenesasBootCodec chip = RenesasBootCodec.h8();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:08:03", regs).codec(chip));
        // the link an earlier burn left open at 19200
        app.getSharedPreferences("FLAG", 0).edit().putString("bt_address", dev.address).commit();
        new SerialModel(app).change(192);
        Activity b = burnScreen(BurnH8Activity.class);
        tap(b.findViewById(R.id.bt_start));
        tap(b.findViewById(R.id.bt_start));
        waitFor("burn result", 40000, () -> dialogText().contains(app.getString(R.string.successful)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.retry_later)));
        assertEquals(Arrays.asList(0x0000L, 0x0080L), chip.programmed());   // one burn
        assertArrayEquals(code, regs.bytes(0, 200));
    }

    // ------------------------------------------------------------ SH7132

    @Test
    public void sh7132BurnHandshakesAndWritesTheMotData() throws Exception {
        byte[] code = image(256);
        serve("SH7132", "MPU/U36", "SH132V2", "sh_v2.mot", mot(s1(0x0000, code), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        RenesasBootCodec chip = RenesasBootCodec.sh7132();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:71:01", regs).codec(chip));
        Activity b = burnScreen(BurnSH7132Activity.class);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        // burned and recorded (the version read-back through the ENT board follows 10 s later)
        waitFor("burn result", 50000, () -> app.getString(R.string.update_ok).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("192,1,0", dev.lineSetting());
        assertEquals(192, chip.bitRate());                 // the new bit rate selected: 19200
        assertEquals(Arrays.asList(0x0000L, 0x0080L), chip.programmed());
        assertArrayEquals(code, regs.bytes(0, 256));
        assertTrue(chip.ended());
        assertUpRow("MPU/U36", "SH132V2");
    }

    // ------------------------------------------------------------ RX63

    @Test
    public void rx63BurnErasesWritesAndVerifiesTheUserMat() throws Exception {
        byte[] code = image(512);
        byte[] vectors = image(128);
        serve("RX", "CIP/U1", "RX63V300", "rx63_v300.mot",
                mot(srec(0xFFF00000L, code) + srec(0xFFFFFF80L, vectors), "2099-12-31", "49507", false));
        download();
        putFt3ParamOld();                                   // the group-control board was read first (by the FT-3X tool)
        RegisterMap regs = new RegisterMap();
        Rx63BootCodec chip = new Rx63BootCodec();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:63:01", regs).codec(chip));
        Activity b = burnScreen(BurnRx63Activity.class);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        TextView warn = b.findViewById(R.id.tv_warn);
        waitFor("burn result", 30000, () -> app.getString(R.string.update_ok).equals(warn.getText().toString())
                || warn.getText().toString().contains(app.getString(R.string.fdt_failed)));
        assertEquals(app.getString(R.string.update_ok), warn.getText().toString());
        assertEquals("576,1,0", dev.lineSetting());        // the new bit rate after 3F
        assertEquals("RX63", chip.device());                // CIP/U1: the first device listed
        assertEquals(Arrays.asList(0, 2, 1), chip.erasedBlocks());   // block 0 first, then the code blocks down
        // block 0's row first, then the code rows (with the all-FF row the repack closes at the jump)
        assertEquals(Arrays.asList(0xFFFFFF00L, 0xFFF00000L, 0xFFF00100L, 0xFFF00200L), chip.programmed());
        assertArrayEquals(code, regs.bytes(0xFFF00000L, 512));
        assertArrayEquals(vectors, regs.bytes(0xFFFFFF80L, 128));
        assertUpRow("CIP/U1", "RX63V300");
    }

    @Test
    public void theGroupControlBoardNeedsItsParametersReadFirst() throws Exception {
        serve("RX", "CIP/U1", "RX63V300", "rx63_v300.mot", mot(srec(0xFFF00000L, image(256)), "2099-12-31", "49507", false));
        download();
        Activity b = burnScreen(BurnRx63Activity.class);
        tap(b.findViewById(R.id.bt_start));
        idle();
        assertTrue(dialogText(), dialogText().contains("跳转群控页面"));
        assertEquals(null, shadowOf(b).peekNextStartedActivity());   // no burn, no picker
    }

    @Test
    public void aWrongSumAfterTheWriteFailsTheBurn() throws Exception {
        serve("RX", "CIP/U1", "RX63V300", "rx63_v300.mot", mot(srec(0xFFF00000L, image(256)), "2099-12-31", "49507", false));
        download();
        putFt3ParamOld();
        Rx63BootCodec chip = new Rx63BootCodec();
        // a chip whose user-MAT sum disagrees with the file (a cell that did not take its value)
        Host.bond(new Device("YTBT-FDT", "00:15:83:00:63:02", new RegisterMap()).codec((req, r) -> {
            byte[] a = chip.answer(req, r);
            if (req.length == 1 && req[0] == 0x4B && a.length == 7) {
                a[5]++;
                a[6]--;
            }
            return a;
        }));
        Activity b = burnScreen(BurnRx63Activity.class);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("failure", 30000, () -> dialogText().contains("验证失败"));
        assertEquals(0, upRows());
    }

    // ------------------------------------------------------------ helpers

    /** MotCheck for the lift: its one chip row opens the burn screen the chip type names. */
    private Activity burnScreen(Class<? extends Activity> expected) throws Exception {
        MotCheckActivity mc = start(MotCheckActivity.class, new Intent(app, MotCheckActivity.class).putExtra("mfg", MFG));
        ListView lv = mc.findViewById(R.id.lv_mot);
        waitFor("chip row", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        View row = lv.getAdapter().getView(1, null, lv);
        lv.performItemClick(row, 1, 1);
        idle();
        dialogClick(R.id.tv_positive);
        Intent burn = shadowOf(mc).getNextStartedActivity();
        assertEquals(expected.getName(), burn.getComponent().getClassName());
        return start(expected, burn);
    }

    /** The lift's group-control parameters as the FT-3X read keeps them. */
    private void putFt3ParamOld() {
        SQLiteDatabase db = UpHelper.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg", MFG);
            cv.put("version", "02");
            cv.put("data", "00");
            cv.put("read_date", "2026-01-01 00:00:00");
            db.insert("ft3x_param_old", null, cv);
        } finally {
            UpHelper.getDBHelper(app).closeLink();
        }
    }

    /** Motorola S1 records of 16 bytes from base (no header or end record: the burn reads S1 only). */
    static String s1(int base, byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < data.length; off += 16) {
            int n = Math.min(16, data.length - off);
            int a = base + off;
            int sum = n + 3 + (a >> 8) + (a & 0xFF);
            sb.append(String.format("S1%02X%04X", n + 3, a));
            for (int i = 0; i < n; i++) {
                sb.append(String.format("%02X", data[off + i] & 0xFF));
                sum += data[off + i] & 0xFF;
            }
            sb.append(String.format("%02X\n", (~sum) & 0xFF));
        }
        return sb.toString();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open("fdt/" + name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] ff(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }
}
