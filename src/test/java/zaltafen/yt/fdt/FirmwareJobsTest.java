package zaltafen.yt.fdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import host.Device;
import host.FdtBootCodec;
import host.Ft3Codec;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.activity.Ft3MainActivity;
import zaltafen.yt.group.activity.Ft3RWActivity;

/**
 * Firmware part: the ID check, the MOT check, a GD32 burn end to end through
 * the boot-loader stand-in, and the FT-3X tool's connect and address read/write, each driven
 * through the program's own screens.
 */
@RunWith(HostRunner.class)
public class FirmwareJobsTest extends FirmwareTestSupport {
    static final String VERSION = "GD32V101";
    static final String MOT = "gd32_v101.mot";
    // ------------------------------------------------------------ ID check, MOT check, GD32 burn

    @Test
    public void idCheckMotCheckAndGd32BurnEndToEnd() throws Exception {
        byte[] image = image(48);
        serve("GD32", "GD32", VERSION, MOT, mot(intelHex(0x08000000, image), "2099-12-31", "49507", false));
        download();
        Cursor c0 = null;
        try {
            c0 = DnHelper.getDBHelper(app).openLink().rawQuery("select flag from fdt_mot where mot_name=?", new String[]{MOT});
            assertTrue(c0.moveToFirst());
            assertEquals("N", c0.getString(0));      // the file came down
        } finally {
            if (c0 != null) c0.close();
            DnHelper.getDBHelper(app).closeLink();
        }

        // ID and MOT check: the lift, typed; the MOT list; the chip row
        Intent mot = idCheck(MFG);
        assertEquals(MotCheckActivity.class.getName(), mot.getComponent().getClassName());
        assertEquals(MFG, mot.getStringExtra("mfg"));
        MotCheckActivity mc = start(MotCheckActivity.class, mot);
        ListView lv = mc.findViewById(R.id.lv_mot);
        assertEquals(2, lv.getAdapter().getCount());   // header + the chip
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals(VERSION, ((TextView) row.findViewById(R.id.tv_mot)).getText().toString());
        lv.performItemClick(row, 1, 1);
        idle();
        assertTrue(dialogText(), dialogText().contains("GD32 memo"));
        dialogClick(R.id.tv_positive);
        Intent burn = shadowOf(mc).getNextStartedActivity();
        assertEquals(BurnGD32Activity.class.getName(), burn.getComponent().getClassName());
        assertEquals(MOT, burn.getStringExtra("mot_name"));
        assertEquals(VERSION, burn.getStringExtra("version_code"));

        // Start, the picker, the burn through the vendor loader
        RegisterMap regs = new RegisterMap();
        FdtBootCodec loader = new FdtBootCodec();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:32:01", regs).codec(loader));
        BurnGD32Activity b = start(BurnGD32Activity.class, burn);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("burn result", 30000, () -> dialogText().contains(app.getString(R.string.successful))
                || dialogText().contains(app.getString(R.string.fdt_failed)));
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.successful)));
        assertEquals("576,1,2", dev.lineSetting());        // code 15 = 57600 8E1
        assertTrue(loader.erased());
        assertArrayEquals(image, regs.bytes(0x08000000L, image.length));
        // option bytes written at the end (setProtection0)
        assertTrue(regs.writes().toString(), regs.writes().stream().anyMatch(w -> w.startsWith("@1FFFC000=")));
    }

    // ------------------------------------------------------------ ID and MOT check rules

    @Test
    public void idCheckRefusesAWrongLengthAndALiftWithoutUpgradeData() throws Exception {
        putMpuVersion("7654321");
        IdCheckActivity a = start(IdCheckActivity.class, new Intent(app, IdCheckActivity.class));
        ((EditText) a.findViewById(R.id.et_mfg)).setText("12345");
        tap(a.findViewById(R.id.bt_confirm));
        idle();
        assertTrue(dialogText(), dialogText().contains("作番异常，重输或重选"));
        dialogClick(R.id.positive);
        ((EditText) a.findViewById(R.id.et_mfg)).setText(MFG);     // no mpu_version row for it
        tap(a.findViewById(R.id.bt_confirm));
        idle();
        dialogClick(R.id.positive);
        waitFor("no-data dialog", 30000, () -> dialogText().contains("当前作番暂无升级资料"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void motCheckReportsAChipWithoutMotData() throws Exception {
        putMpuVersion(MFG);          // the lift's chip, but no fdt_mot row for it
        MotCheckActivity mc = start(MotCheckActivity.class, new Intent(app, MotCheckActivity.class).putExtra("mfg", MFG));
        idle();
        assertTrue(dialogText(), dialogText().contains("暂无GD32--" + VERSION + "相关资料"));
        assertEquals(1, ((ListView) mc.findViewById(R.id.lv_mot)).getAdapter().getCount());   // the header only
    }

    // ------------------------------------------------------------ decode rules

    @Test
    public void decodeRefusesAnExpiredATamperedAndAForeignMot() throws Exception {
        String text = intelHex(0x08000000, image(16));
        assertEquals(text, BurnModel.decode(mot(text, "2099-12-31", "29079", false), app));
        assertRefused(mot(text, "2000-01-01", "49507", false), app.getString(R.string.fdt_warn1));
        assertRefused(mot(text, "2099-12-31", "49507", true), app.getString(R.string.fdt_warn2) + "MD5");
        assertRefused(mot(text, "2099-12-31", "12345", false), app.getString(R.string.fdt_warn2) + "User");
    }

    @Test
    public void aLoaderThatRefusesTheWriteFailsTheBurn() throws Exception {
        byte[] image = image(16);
        serve("GD32", "GD32", VERSION, MOT, mot(intelHex(0x08000000, image), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        // a loader whose erase command is refused: flash stays unwritable
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:32:02", regs).codec(new FdtBootCodec()).codec((req, r) ->
                (req.length == 1 && (req[0] & 0xFF) == 0x44) ? new byte[]{0x1F} : null));
        Intent burn = new Intent(app, BurnGD32Activity.class).putExtra("mfg", MFG).putExtra("mot_name", MOT)
                .putExtra("version_code", VERSION).putExtra("chip_name", "GD32");
        BurnGD32Activity b = start(BurnGD32Activity.class, burn);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("burn result", 30000, () -> dialogText().contains(app.getString(R.string.fdt_failed)));
        assertArrayEquals(new byte[16], regs.bytes(0x08000000L, 16));
        assertTrue(dev.lineSetting() != null);
    }

    // ------------------------------------------------------------ FT-3X connect and address read/write

    @Test
    public void ft3xConnectsReadsTheLiftAndReadsAndWritesAnAddress() throws Exception {
        RegisterMap regs = ft3Board();
        regs.bytes(Ft3Codec.SINGLE + 0x0506, new byte[]{0x3C});
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        assertEquals(MFG, ((TextView) m.findViewById(R.id.tv_base_mfg)).getText().toString().trim());
        // the block read was kept for the lift (ft3x_param_old)
        Cursor c = null;
        try {
            c = UpHelper.getDBHelper(app).openLink().rawQuery("select version, data from ft3x_param_old where mfg=?", new String[]{MFG});
            assertTrue(c.moveToFirst());
            assertEquals("02", c.getString(0));
            assertEquals(2048, c.getString(1).length());
        } finally {
            if (c != null) c.close();
            UpHelper.getDBHelper(app).closeLink();
        }
        // the address read/write tile
        View tile = tile(gv, app.getString(R.string.addr_rw));
        gv.performItemClick(tile, 0, 0);
        Intent rwi = shadowOf(m).getNextStartedActivity();
        assertEquals(Ft3RWActivity.class.getName(), rwi.getComponent().getClassName());
        Ft3RWActivity rw = start(Ft3RWActivity.class, rwi);
        waitFor("title", 30000, () -> MFG.equals(((TextView) rw.findViewById(R.id.tv_base_mfg)).getText().toString().trim()));
        EditText value = rw.findViewById(R.id.et_value);
        ((EditText) rw.findViewById(R.id.et_address)).setText("0506");
        tap(rw.findViewById(R.id.bt_read));
        waitFor("value", 30000, () -> "3C".equals(value.getText().toString()));
        assertEquals(View.VISIBLE, rw.findViewById(R.id.ll_new).getVisibility());   // TAG 1: writable
        ((EditText) rw.findViewById(R.id.et_new)).setText("5a");
        tap(rw.findViewById(R.id.bt_confirm));
        waitFor("written", 30000, () -> "5A".equals(value.getText().toString()));
        assertEquals(0x5A, regs.bytes(Ft3Codec.SINGLE + 0x0506, 1)[0] & 0xFF);
        // an address not in GROUPTAG is refused before anything is sent
        ((EditText) rw.findViewById(R.id.et_address)).setText("0600");
        tap(rw.findViewById(R.id.bt_read));
        waitFor("refusal", 30000, () -> "该地址暂不支持读取".equals(ShadowToast.getTextOfLatestToast()));
        // a hex address with A-F (whitelisted 0A21) is read and written as hex
        regs.bytes(Ft3Codec.SINGLE + 0x0A21, new byte[]{0x21});
        value.setText("");
        ((EditText) rw.findViewById(R.id.et_address)).setText("0A21");
        tap(rw.findViewById(R.id.bt_read));
        waitFor("hex address value", 30000, () -> "21".equals(value.getText().toString()));
        ((EditText) rw.findViewById(R.id.et_new)).setText("6b");
        tap(rw.findViewById(R.id.bt_confirm));
        waitFor("hex address written", 30000, () -> "6B".equals(value.getText().toString()));
        assertEquals(0x6B, regs.bytes(Ft3Codec.SINGLE + 0x0A21, 1)[0] & 0xFF);
    }

    @Test
    public void exportWritesTheWholeBlockSoTheReadBackMatches() throws Exception {
        RegisterMap regs = ft3Board();
        ft3Connect(regs);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 1023; i++) data.append(String.format("%02X", i % 200));
        data.append("5A");                                   // the block's last byte
        Ft3Model.exportBase(app, MFG, data.toString());     // throws retry_failed on a mismatch
        assertEquals(0x5A, regs.bytes(Ft3Codec.BLOCK + 1023, 1)[0] & 0xFF);
        assertEquals(MFG, new String(regs.bytes(Ft3Codec.BLOCK + 1000, 7), StandardCharsets.US_ASCII));
    }

    private void assertRefused(String file, String why) {
        try {
            BurnModel.decode(file, app);
            fail("accepted: " + why);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    private void putMpuVersion(String mfg) {
        SQLiteDatabase db = DnHelper.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", mfg);
            cv.put("mpu_name", "GD32");
            cv.put("target_version", VERSION);
            cv.put("flag", "1");
            db.insert("mpu_version", null, cv);
        } finally {
            DnHelper.getDBHelper(app).closeLink();
        }
    }
}
