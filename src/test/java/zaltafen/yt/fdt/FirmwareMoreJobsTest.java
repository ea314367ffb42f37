package zaltafen.yt.fdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvoto.model.db.LocalHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.fenvoto.model.db.UpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import host.Device;
import host.FdtBootCodec;
import host.Ft3Codec;
import host.Hex;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import host.Rx66BootCodec;
import host.Y15Controller;
import zaltafen.yt.R;
import zaltafen.yt.group.activity.Ft3ImportActivity;
import zaltafen.yt.group.activity.Ft3MainActivity;
import zaltafen.yt.group.activity.Ft3ParamActivity;
import zaltafen.yt.group.activity.Ft3QualityReadActivity;
import zaltafen.yt.group.activity.Ft3QualitySetActivity;
import zaltafen.yt.ytdatabase.MyDBHelper;

/**
 * Firmware part, more jobs: an RX66 boot-mode burn end to end through the
 * boot-mode stand-in, the GD32 burn's upload record, the GD32F4 (407) and GD32F30x (303) burns and
 * the 303 screen's YESS import, and the FT-3X tool's export, import and quality jobs, each driven
 * through the program's own screens.
 */
@RunWith(HostRunner.class)
public class FirmwareMoreJobsTest extends FirmwareTestSupport {
    // ------------------------------------------------------------ RX66 boot-mode burn

    @Test
    public void rx66BurnThroughTheBootModeEndToEnd() throws Exception {
        byte[] code = image(1024);
        serve("RX66", "DSP/C0", "RX66V200", "rx66_v200.mot", mot(srec(0xFFF80000L, code), "2099-12-31", "49507", false));
        download();
        // MotCheck: the chip row opens the RX66 burn screen
        MotCheckActivity mc = start(MotCheckActivity.class, new Intent(app, MotCheckActivity.class).putExtra("mfg", MFG));
        ListView lv = mc.findViewById(R.id.lv_mot);
        waitFor("chip row", 30000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        View row = lv.getAdapter().getView(1, null, lv);
        lv.performItemClick(row, 1, 1);
        idle();
        dialogClick(R.id.tv_positive);
        Intent burn = shadowOf(mc).getNextStartedActivity();
        assertEquals(BurnRx66Activity.class.getName(), burn.getComponent().getClassName());

        RegisterMap regs = new RegisterMap();
        Rx66BootCodec chip = new Rx66BootCodec();
        Device dev = Host.bond(new Device("YTBT-FDT", "00:15:83:00:66:01", regs).codec(chip));
        BurnRx66Activity b = start(BurnRx66Activity.class, burn);
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        TextView warn = b.findViewById(R.id.tv_warn);
        waitFor("burn result", 30000, () -> app.getString(R.string.update_ok).equals(warn.getText().toString()));
        assertEquals("1152,1,0", dev.lineSetting());      // the boot mode runs on at 115200 after 34
        assertArrayEquals(code, regs.bytes(0xFFF80000L, code.length));
        assertTrue(chip.programmed().toString(), chip.programmed().contains(0xFFF80200L));
        // the user-area sum (4D 00) the chip answered is the one the program computes: FF over the rest of 1 MB
        long sum = 0xFFL * (0x100000 - code.length);
        for (byte x : code) sum += x & 0xFF;
        String reply = String.format("< 8100054D%08X", sum & 0xFFFFFFFFL);
        assertTrue(dev.log().toString(), dev.log().stream().anyMatch(l -> l.startsWith(reply)));
        assertUpRow("DSP/C0", "RX66V200");
    }

    @Test
    public void anImageThatEndsInAPartBlockIsBurnedToItsEnd() throws Exception {
        byte[] code = image(1024 + 100);                      // the last 512-byte block holds 100 bytes
        RegisterMap regs = rx66Burn(code, new Rx66BootCodec(), "00:15:83:00:66:03");
        waitFor("update ok", 30000, () -> app.getString(R.string.update_ok).equals(((TextView) current.findViewById(R.id.tv_warn)).getText().toString()));
        assertArrayEquals(code, regs.bytes(0xFFF80000L, code.length));
        assertEquals((byte) 0xFF, regs.bytes(0xFFF80000L + code.length, 1)[0]);   // the block's rest, padded
        assertUpRow("DSP/C0", "RX66V200");
    }

    @Test
    public void aSumThatDiffersFromTheImageFailsTheBurn() throws Exception {
        byte[] code = image(1024);
        Rx66BootCodec chip = new Rx66BootCodec();
        // a chip with a cell that does not keep its value: the sum it reports differs
        RegisterMap regs = rx66Burn(code, (req, r) -> {
            byte[] a = chip.answer(req, r);
            r.bytes(0xFFF80010L, new byte[]{0x00});
            return a;
        }, "00:15:83:00:66:04");
        waitFor("refusal", 30000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("校验码比对失败"));
        assertTrue(!app.getString(R.string.update_ok).equals(((TextView) current.findViewById(R.id.tv_warn)).getText().toString()));
        assertEquals(0, upRows());
    }

    private BurnRx66Activity current;

    /** Serves the RX66 file, opens the burn screen with the chip bonded, taps Start and picks the chip. */
    private RegisterMap rx66Burn(byte[] code, host.Codec chip, String mac) throws Exception {
        serve("RX66", "DSP/C0", "RX66V200", "rx66_v200.mot", mot(srec(0xFFF80000L, code), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        Host.bond(new Device("YTBT-FDT", mac, regs).codec(chip));
        current = start(BurnRx66Activity.class, new Intent(app, BurnRx66Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "rx66_v200.mot").putExtra("version_code", "RX66V200").putExtra("chip_name", "DSP/C0"));
        tap(current.findViewById(R.id.bt_start));
        pickDevice(current);
        return regs;
    }

    @Test
    public void aChipOfAnotherFamilyIsRefusedBeforeAnythingIsWritten() throws Exception {
        serve("RX66", "DSP/C0", "RX66V200", "rx66_v200.mot", mot(srec(0xFFF80000L, image(512)), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        // an RX63-class chip: it answers 55 with E6
        Host.bond(new Device("YTBT-FDT", "00:15:83:00:66:02", regs).codec(new Rx66BootCodec()).codec((req, r) ->
                (req.length == 1 && req[0] == 0x55) ? new byte[]{(byte) 0xE6} : null));
        BurnRx66Activity b = start(BurnRx66Activity.class, new Intent(app, BurnRx66Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "rx66_v200.mot").putExtra("version_code", "RX66V200").putExtra("chip_name", "DSP/C0"));
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("refusal", 20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("PCB板程式不匹配"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("-E6"));
        assertTrue(regs.writes().toString(), regs.writes().isEmpty());
        assertEquals(0, upRows());
    }

    // ------------------------------------------------------------ the GD32 burn is recorded

    @Test
    public void aGd32BurnIsRecordedForUpload() throws Exception {
        byte[] img = image(32);
        serve("GD32", "GD32", "GD32V101", "gd32_v101.mot", mot(intelHex(0x08000000, img), "2099-12-31", "49507", false));
        download();
        Host.bond(new Device("YTBT-FDT", "00:15:83:00:32:03", new RegisterMap()).codec(new FdtBootCodec()));
        BurnGD32Activity b = start(BurnGD32Activity.class, new Intent(app, BurnGD32Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "gd32_v101.mot").putExtra("version_code", "GD32V101").putExtra("chip_name", "GD32"));
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("burn result", 30000, () -> dialogText().contains(app.getString(R.string.successful))
                || dialogText().contains(app.getString(R.string.fdt_failed)));
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.successful)));
        assertUpRow("GD32", "GD32V101");
    }

    @Test
    public void gd32f407BurnRunsThroughTheF4LoaderToUpdateOk() throws Exception {
        byte[] img = image(300);
        serve("GD32-407", "MPU/U8", "GD407V101", "gd407_v101.mot", mot(intelHex(0x08000000, img), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        FdtBootCodec loader = new FdtBootCodec(FdtBootCodec.Chip.GD32F4);
        Device dev = bootAt(new Device("YTBT-FDT", "00:15:83:00:40:07", regs), loader);
        BurnGD32_407Activity b = start(BurnGD32_407Activity.class, new Intent(app, BurnGD32_407Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "gd407_v101.mot").putExtra("version_code", "GD407V101").putExtra("chip_name", "MPU/U8"));
        assertTrue(((CheckBox) b.findViewById(R.id.cb_official)).isChecked());     // the vendor loader, as isOfficial starts
        Button start = b.findViewById(R.id.bt_start);
        assertEquals("校验", start.getText().toString());
        tap(start);
        pickDevice(b);
        // the controller holds no lift number: its parameters can't be kept; the user goes on
        waitFor("base check", 20000, () -> dialogText().contains("BASE档参数校验失败"));
        dialogClick(R.id.positive);
        waitFor("burn button", 30000, () -> "烧录".equals(start.getText().toString()));
        dialogClick(R.id.tv_positive);
        tap(start);
        waitFor("update ok", 40000, () -> app.getString(R.string.update_ok).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                || dialogText().contains(app.getString(R.string.fdt_failed)));
        assertEquals(app.getString(R.string.update_ok), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("1152,1,2", dev.lineSetting());
        assertTrue(loader.erased());
        assertArrayEquals(img, regs.bytes(0x08000000L, img.length));
        assertTrue(regs.writes().toString(), regs.writes().stream().anyMatch(w -> w.startsWith("@1FFFC000=")));
        assertUpRow("MPU/U8", "GD407V101");
    }

    @Test
    public void gd32f303BurnRunsThroughTheF30xLoaderToUpdateOk() throws Exception {
        byte[] img = image(300);
        serve("GD32-303", "MPUA/U7", "GD303V101", "gd303_v101.mot", mot(intelHex(0x08000000, img), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        FdtBootCodec loader = new FdtBootCodec(FdtBootCodec.Chip.GD32F30X);
        Device dev = bootAt(new Device("YTBT-FDT", "00:15:83:00:30:03", regs), loader);
        BurnGD32_303Activity b = start(BurnGD32_303Activity.class, new Intent(app, BurnGD32_303Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "gd303_v101.mot").putExtra("version_code", "GD303V101").putExtra("chip_name", "MPUA/U7"));
        assertTrue(((CheckBox) b.findViewById(R.id.cb_official)).isChecked());
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        TextView warn = b.findViewById(R.id.tv_warn);
        waitFor("update ok", 40000, () -> app.getString(R.string.update_ok).equals(warn.getText().toString())
                || dialogText().contains(app.getString(R.string.fdt_failed)));
        assertEquals(app.getString(R.string.update_ok), warn.getText().toString());
        assertTrue(loader.erased());
        assertArrayEquals(img, regs.bytes(0x08000000L, img.length));
        assertUpRow("MPUA/U7", "GD303V101");
    }

    @Test
    public void gd32f303BurnsAnImageThatFillsItsLastRow() throws Exception {
        byte[] img = image(480);                                      // two full rows of 240 bytes
        serve("GD32-303", "MPUA/U7", "GD303V102", "gd303_v102.mot", mot(intelHex(0x08000000, img), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        FdtBootCodec loader = new FdtBootCodec(FdtBootCodec.Chip.GD32F30X);
        bootAt(new Device("YTBT-FDT", "00:15:83:00:30:05", regs), loader);
        BurnGD32_303Activity b = start(BurnGD32_303Activity.class, new Intent(app, BurnGD32_303Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "gd303_v102.mot").putExtra("version_code", "GD303V102").putExtra("chip_name", "MPUA/U7"));
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        TextView warn = b.findViewById(R.id.tv_warn);
        waitFor("update ok", 40000, () -> app.getString(R.string.update_ok).equals(warn.getText().toString())
                || dialogText().contains(app.getString(R.string.fdt_failed)));
        assertEquals(app.getString(R.string.update_ok), warn.getText().toString());
        assertArrayEquals(img, regs.bytes(0x08000000L, img.length));
        assertUpRow("MPUA/U7", "GD303V102");
    }

    @Test
    public void gd32f303BurnRefusesAnF4Chip() throws Exception {
        serve("GD32-303", "MPUA/U9", "GD303V101", "gd303_v101.mot", mot(intelHex(0x08000000, image(32)), "2099-12-31", "49507", false));
        download();
        RegisterMap regs = new RegisterMap();
        bootAt(new Device("YTBT-FDT", "00:15:83:00:30:04", regs), new FdtBootCodec(FdtBootCodec.Chip.GD32F4));
        BurnGD32_303Activity b = start(BurnGD32_303Activity.class, new Intent(app, BurnGD32_303Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "gd303_v101.mot").putExtra("version_code", "GD303V101").putExtra("chip_name", "MPUA/U9"));
        tap(b.findViewById(R.id.bt_start));
        pickDevice(b);
        waitFor("refusal", 40000, () -> dialogText().contains("目标芯片类型验证错误"));
        assertTrue(regs.writes().toString(), regs.writes().isEmpty());
        assertEquals(0, upRows());
    }

    @Test
    public void gd32f303YessDownloadImportsBothSafetyBoards() throws Exception {
        RegisterMap regs = new RegisterMap();
        // the safety boards U9 and U10 report the same parameter CRC (203F)
        for (int board = 1; board <= 2; board++) {
            regs.bytes(Y15Controller.PWS_PARAMS + 0x100000L * board + 2L * 0x203F, new byte[]{0x1A, 0x2B});
        }
        Device dev = Host.bond(new Device("YTBT-Y15", "00:15:83:00:30:05", regs).codec(new Y15Controller()));
        BurnGD32_303Activity b = start(BurnGD32_303Activity.class, new Intent(app, BurnGD32_303Activity.class).putExtra("mfg", MFG)
                .putExtra("mot_name", "gd303_v101.mot").putExtra("version_code", "GD303V101").putExtra("chip_name", "MPUA/U9"));
        tap(b.findViewById(R.id.bt_yess_download));
        pickDevice(b);
        waitFor("import result", 40000, () -> dialogText().contains("安全板参数导入"));
        assertTrue(dialogText(), dialogText().contains("烧录成功，安全板参数导入完毕"));
        assertEquals("576,1,2", dev.lineSetting());
        List<String> w = regs.writes();
        for (String mailbox : new String[]{"2001C3A0", "2001C3C0"}) {
            for (String frame : new String[]{"8010FF004510", "8010FF014310", "8010FF025310"}) {
                assertTrue(w.toString(), w.contains("@" + mailbox + "=" + frame));
            }
        }
    }

    /** The chip's boot loader answers on the burn's line (115200 8E1); the controller's codecs on the others. */
    private static Device bootAt(Device dev, FdtBootCodec loader) {
        dev.codec((req, r) -> "1152,1,2".equals(dev.lineSetting()) ? loader.answer(req, r) : null);
        return Host.bond(dev);
    }

    // ------------------------------------------------------------ FT-3X export and import

    @Test
    public void exportKeepsTheBoardBlockAndRefusesAnOldBoard() throws Exception {
        RegisterMap regs = ft3Board();
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        gv.performItemClick(tile(gv, app.getString(R.string.ft3_param)), 0, 0);
        Intent pi = shadowOf(m).getNextStartedActivity();
        assertEquals(Ft3ParamActivity.class.getName(), pi.getComponent().getClassName());
        Ft3ParamActivity p = start(Ft3ParamActivity.class, pi);
        tap(p.findViewById(R.id.bt_export));
        waitFor("export", 30000, () -> app.getString(R.string.successfully).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Cursor c = null;
        try {
            c = UpHelper.getDBHelper(app).openLink().rawQuery("select data from ft3x_param where mfg=? and nodes=?", new String[]{MFG, "2"});
            assertTrue("no ft3x_param node 2", c.moveToFirst());
            assertEquals(2048, c.getString(0).length());
            assertEquals(Hex.encode(regs.bytes(Ft3Codec.BLOCK, 1024)), c.getString(0));
        } finally {
            if (c != null) c.close();
            UpHelper.getDBHelper(app).closeLink();
        }
        // a board that reports version 01 is refused before the block is read
        regs.bytes(Ft3Codec.VERSION, new byte[]{0x01});
        tap(p.findViewById(R.id.bt_export));
        waitFor("refusal", 30000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("群控版本太低"));
    }

    @Test
    public void importWritesTheServerBlockAndRefusesShortData() throws Exception {
        RegisterMap regs = ft3Board();
        putGroupControl();
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        gv.performItemClick(tile(gv, app.getString(R.string.ft3_param)), 0, 0);
        Ft3ParamActivity p = start(Ft3ParamActivity.class, shadowOf(m).getNextStartedActivity());
        tap(p.findViewById(R.id.bt_import));
        Intent ii = shadowOf(p).getNextStartedActivity();
        assertEquals(Ft3ImportActivity.class.getName(), ii.getComponent().getClassName());
        Ft3ImportActivity im = start(Ft3ImportActivity.class, ii);
        Spinner spMfg = im.findViewById(R.id.sp_mfg);
        assertEquals(2, spMfg.getAdapter().getCount());       // the prompt + the lift
        spMfg.setSelection(1);
        idle();
        // the server's nodes for the lift: 交车档 and 设计档
        server.reply("getGroupMfgNodes", "{\"code\":0,\"message\":\"ok\",\"data\":\"{\\\"node\\\":[\\\"2\\\",\\\"1\\\"]}\"}");
        tap(im.findViewById(R.id.bt_compare));
        Spinner spBase = im.findViewById(R.id.sp_base);
        waitFor("nodes", 30000, () -> im.findViewById(R.id.ll_burn).getVisibility() == View.VISIBLE);
        assertEquals(2, spBase.getAdapter().getCount());
        assertEquals("交车档", spBase.getAdapter().getItem(0));
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 1000; i++) block.append(String.format("%02X", (i * 7) % 256));
        for (byte x : MFG.getBytes(StandardCharsets.US_ASCII)) block.append(String.format("%02X", x));
        for (int i = 0; i < 17; i++) block.append("A5");            // the block's last bytes are not 00
        server.reply("getGroupDataByNodes", "{\"code\":0,\"message\":\"ok\",\"data\":\"" + block + "\"}");
        tap(im.findViewById(R.id.bt_burn));
        waitFor("import", 30000, () -> dialogText().contains(app.getString(R.string.successfully))
                || dialogText().contains(app.getString(R.string.retry_failed)));
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.successfully)));
        assertEquals(block.toString(), Hex.encode(regs.bytes(Ft3Codec.BLOCK, 1024)));
        String asked = server.received("getGroupDataByNodes").get(0);
        assertTrue(asked, asked.contains("\"nodes\":\"2\"") && asked.contains(MFG));
        dialogClick(R.id.tv_positive);
        // data shorter than the board's block is refused, nothing written
        server.reply("getGroupDataByNodes", "{\"code\":0,\"message\":\"ok\",\"data\":\"" + block.substring(0, 2000) + "\"}");
        int writes = regs.writes().size();
        tap(im.findViewById(R.id.bt_burn));
        waitFor("refusal", 30000, () -> dialogText().contains("( -3 )"));
        assertEquals(writes, regs.writes().size());
    }

    @Test
    public void aLiftWithoutNodesOnTheServerIsShownAsADataError() throws Exception {
        RegisterMap regs = ft3Board();
        putGroupControl();
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        gv.performItemClick(tile(gv, app.getString(R.string.ft3_param)), 0, 0);
        Ft3ParamActivity p = start(Ft3ParamActivity.class, shadowOf(m).getNextStartedActivity());
        tap(p.findViewById(R.id.bt_import));
        Ft3ImportActivity im = start(Ft3ImportActivity.class, shadowOf(p).getNextStartedActivity());
        Spinner spMfg = im.findViewById(R.id.sp_mfg);
        assertEquals(2, spMfg.getAdapter().getCount());
        spMfg.setSelection(1);
        idle();
        // the server holds no node list for the lift
        server.reply("getGroupMfgNodes", "{\"code\":0,\"message\":\"ok\",\"data\":\"{}\"}");
        tap(im.findViewById(R.id.bt_compare));
        waitFor("error", 30000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(app.getString(R.string.data_error)));
        assertEquals(View.GONE, im.findViewById(R.id.ll_burn).getVisibility());
        assertTrue(server.received("getGroupDataByNodes").isEmpty());
    }

    // ------------------------------------------------------------ FT-3X quality monitoring

    @Test
    public void qualitySetWritesPeriodAndLiftAndChecksTheInput() throws Exception {
        RegisterMap regs = ft3Board();
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        gv.performItemClick(tile(gv, app.getString(R.string.quality_connect)), 0, 0);
        Intent qi = shadowOf(m).getNextStartedActivity();
        assertEquals(Ft3QualitySetActivity.class.getName(), qi.getComponent().getClassName());
        Ft3QualitySetActivity q = start(Ft3QualitySetActivity.class, qi);
        EditText tb1 = q.findViewById(R.id.et_tb1);
        waitFor("settings read", 30000, () -> app.getString(R.string.input_tbs).equals(String.valueOf(tb1.getHint())));
        // nothing filled
        tap(q.findViewById(R.id.bt_set));
        waitFor("no settings", 30000, () -> dialogText().contains("无设定项"));
        dialogClick(R.id.tv_positive);
        // channel 1: every 5 hours, lift 3
        tb1.setText("5");
        ((Spinner) q.findViewById(R.id.sp_tb1)).setSelection(1);
        ((Spinner) q.findViewById(R.id.sp_id1)).setSelection(2);
        idle();
        tap(q.findViewById(R.id.bt_set));
        waitFor("set", 30000, () -> dialogText().contains(app.getString(R.string.successfully)));
        assertEquals(60 + 5, regs.bytes(Ft3Codec.SINGLE + 0x0506, 1)[0] & 0xFF);
        assertEquals(3, regs.bytes(Ft3Codec.SINGLE + 0x0502, 1)[0] & 0xFF);
        assertEquals("5", tb1.getText().toString());                              // read back
        assertEquals(1, ((Spinner) q.findViewById(R.id.sp_tb1)).getSelectedItemPosition());
        dialogClick(R.id.tv_positive);
        // channel 2: 60 minutes is out of range
        ((EditText) q.findViewById(R.id.et_tb2)).setText("60");
        tap(q.findViewById(R.id.bt_set));
        waitFor("range", 30000, () -> dialogText().contains("设定超出范围(分)60"));
        assertEquals(0, regs.bytes(Ft3Codec.SINGLE + 0x0507, 1)[0] & 0xFF);
    }

    @Test
    public void qualityReadKeepsTheSixteenRecordsOfTheChannel() throws Exception {
        RegisterMap regs = ft3Board();
        byte[] recs = new byte[256];
        for (int n = 0; n < 16; n++) {
            byte[] r = Hex.decode(String.format("01%02X%04X%08X%08X%08X", 0x41, 0x0100 + n, 100 + n, 90, 3));
            System.arraycopy(r, 0, recs, n * 16, 16);
        }
        regs.bytes(0x00101000L, recs);
        Ft3MainActivity m = ft3Connect(regs);
        AdapterView<?> gv = m.findViewById(R.id.gv_show);
        gv.performItemClick(tile(gv, app.getString(R.string.quality_connect)), 0, 0);
        Ft3QualitySetActivity q = start(Ft3QualitySetActivity.class, shadowOf(m).getNextStartedActivity());
        tap(q.findViewById(R.id.bt_read));
        Intent ri = shadowOf(q).getNextStartedActivity();
        assertEquals(Ft3QualityReadActivity.class.getName(), ri.getComponent().getClassName());
        Ft3QualityReadActivity r = start(Ft3QualityReadActivity.class, ri);
        tap(r.findViewById(R.id.bt_read));
        LineChart chart = r.findViewById(R.id.lineChart);
        waitFor("chart", 30000, () -> chart.getData() != null && chart.getData().getDataSetCount() == 2);
        LineDataSet diff = chart.getData().getDataSetByIndex(0);
        assertEquals(16, diff.getEntryCount());
        assertEquals(100 + 15 - 90 - 3, diff.getEntryForIndex(0).getY(), 0.001);   // newest first: send - right - wrong
        // the screen is drawn as a phone draws it, x labels included
        View decor = r.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        assertTrue(shown(chart) && chart.getWidth() > 0 && chart.getHeight() > 0);
        decor.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        assertEquals("010F", chart.getXAxis().getFormattedLabel(0));           // newest first
        Cursor c = null;
        try {
            c = LocalHelper.getDBHelper(app).openLink().rawQuery("select ids, tbs, time from quality_data order by time", new String[0]);
            assertEquals(16, c.getCount());
            c.moveToLast();
            assertEquals("01", c.getString(0));
            assertEquals("41", c.getString(1));
            assertEquals("010F", c.getString(2));
        } finally {
            if (c != null) c.close();
            LocalHelper.getDBHelper(app).closeLink();
        }
    }

    /** The lift in the group-control list (QUNKONG): the import screen's mfg spinner. */
    private void putGroupControl() {
        SQLiteDatabase db = MyDBHelper.getDBHelper(app).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", MFG);
            cv.put("text", "");
            db.insert("group_control", null, cv);
        } finally {
            MyDBHelper.getDBHelper(app).closeLink();
        }
    }
}
