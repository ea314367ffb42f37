package zaltafen.yt.ytoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import host.Host;
import host.HostRunner;
import host.RegisterMap;
import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.MyBTSocket;

/** The offline part's jobs, driven through its screens with the host's device and server stand-ins. */
@RunWith(HostRunner.class)
public class OfflineJobsTest extends OfflineTestSupport {

    /** Opens the picker as ReadActivity does for a Y15 lift and taps the first paired row once it is listed. */
    static ActivityController<DeviceListActivity> pickFirstPaired(int type) throws InterruptedException {
        Intent i = DeviceListActivity.initIntent(RuntimeEnvironment.getApplication(), type);
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, i).setup().visible();
        ListView lv = c.get().findViewById(R.id.lv_paired);
        assertTrue("the bonded device is listed", waitFor(30000, () -> lv.getAdapter().getCount() > 0
                && String.valueOf(lv.getAdapter().getItem(0)).contains("\n")));
        View row = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(row, 0, 0);
        return c;
    }

    // ---------------------------------------------------------------- read and save a lift

    @Test
    public void readY15LiftSavesItsData() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        // the board's run hours (0x407150) and run count (0x40717C)
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("A123456", "0000000001")
                .bytes(0x407150L, new byte[]{0, 0, 0x04, (byte) 0xD2}).bytes(0x40717CL, new byte[]{0, 0, 0x16, 0x2E})));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("a123456").get();
        assertEquals("576,1,2", dev.lineSetting());
        tap(a.findViewById(R.id.bt_read));
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains(saved)));
        // the screen shows them, and they are kept for the upload
        assertEquals(a.getString(R.string.run_t) + " : 1234", ((android.widget.TextView) a.findViewById(R.id.tv_runt)).getText().toString());
        assertEquals(a.getString(R.string.run_c) + " : 5678", ((android.widget.TextView) a.findViewById(R.id.tv_runc)).getText().toString());
        assertEquals("1234/5678", mt("select run_hours || '/' || run_times from gtime where mfg_no=?", "A123456"));
        // the board's faults and records are cleared once the data is kept
        assertTrue(dev.regs.writes().toString(), dev.regs.writes().containsAll(java.util.Arrays.asList("@00407300=8000", "@00407300=8001")));
    }

    @Test
    public void readY15LiftKeepsTheSignedInUserWithItsData() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        liftSpec("A123456", "Y15", "ZB");
        Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("A123456", "0000000001")));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("A123456").get();
        tap(a.findViewById(R.id.bt_read));
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains(saved)));
        // the run data and the building height kept for the upload name the user who read them
        assertEquals("E0001", mt("select empl from gtime where mfg_no=?", "A123456"));
        assertEquals("E0001", mt("select empl from height where mfg_no=?", "A123456"));
    }

    @Test
    public void readEntLiftKeepsTheSignedInUserWithItsData() throws Exception {
        new zaltafen.yt.sp.SharedUser(RuntimeEnvironment.getApplication()).setUser("E0001");
        liftSpec("1A23456", "ENT", "ZB");
        // a new, delivered MPU with E.STOP on (CA03 = 00), authorised, its clock now
        RegisterMap board = new RegisterMap()
                .bytes(0x2709, "1A23456".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0xFFB8, "MPUSB7R0".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0xFFBC, "B7".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .bytes(0xE199, new byte[]{(byte) 0x81, 0x01, 0x00}).bytes(0xE190, new byte[]{0x12, 0x34, 0x56})
                .bytes(0xFFF0, host.Hex.decode(new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date())));
        Host.bond(new Device("YTBT-ENT", "00:15:83:00:09:01", board));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("1A23456").get();
        tap(a.findViewById(R.id.bt_read));
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(saved)));
        // the run data and the building height kept for the upload name the user who read them
        assertEquals("E0001", mt("select empl from gtime where mfg_no=?", "1A23456"));
        assertEquals("E0001", mt("select empl from height where mfg_no=?", "1A23456"));
    }

    @Test
    public void readY15LiftTakesTheRunBiasOffItsCountersOnce() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        andDb("insert into run_bias (MFG_NO, RUN_HOURS_BIAS, RUN_TIMES_BIAS) values (?,?,?)", "A123456", "200", "678");
        // a board that takes the run-time write (8000) at once but misses the first run-count write (8002)
        RegisterMap board = new RegisterMap() {
            int countWrites;

            @Override
            public void written(long addr, byte[] data) {
                super.written(addr, data);
                if (addr != 0x407190L || data[0] != (byte) 0x80) return;
                if (data[1] == 0) bytes(0x407150L, java.util.Arrays.copyOfRange(data, 2, 6));
                if (data[1] == 2 && ++countWrites > 1) bytes(0x40717CL, java.util.Arrays.copyOfRange(data, 2, 6));
            }
        };
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board(board, "A123456", "0000000001")
                .bytes(0x407150L, new byte[]{0, 0, 0x04, (byte) 0xD2}).bytes(0x40717CL, new byte[]{0, 0, 0x16, 0x2E})));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("A123456").get();
        tap(a.findViewById(R.id.bt_read));
        String saved = a.getString(R.string.data_save_ok);
        assertTrue(dialogText(), waitFor(20_000, () -> dialogText().contains(saved)));
        // 1234 - 200 hours and 5678 - 678 runs, each taken off once
        assertEquals(dev.regs.writes().toString(), "0000040A00001388", host.Hex.encode(dev.regs.bytes(0x407150L, 4)) + host.Hex.encode(dev.regs.bytes(0x40717CL, 4)));
        assertEquals(a.getString(R.string.run_t) + " : 1034", ((android.widget.TextView) a.findViewById(R.id.tv_runt)).getText().toString());
    }

    @Test
    public void readEsLiftLeavesTheBoardsRecordsWhenItCannotKeepThem() throws Exception {
        liftSpec("E123456", "ES", "ZB");
        RegisterMap board = new RegisterMap();
        for (int i = 0; i < 7; i++) board.word(0x36 + i, "E123456".charAt(i));
        board.word(0x525, 3).word(0x2106, 42);
        // the board does not answer the read of its record count
        host.EsCodec.fail(board, 0x221, 4);
        Device dev = Host.bond(new Device("YTBT-ES", "00:15:83:00:00:21", board)).codec(new host.EsCodec());
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("E123456").get();
        tap(a.findViewById(R.id.bt_read));
        String runs = a.getString(R.string.run_c) + " : 42";
        assertTrue(dialogText(), waitFor(30_000, () -> runs.equals(((android.widget.TextView) a.findViewById(R.id.tv_runc)).getText().toString())));
        // its counts and records are not cleared
        assertEquals(3, board.word(0x525));
        assertFalse(dev.regs.writes().toString(), dev.regs.writes().toString().contains("2000="));
    }

    @Test
    public void readRefusesALiftWhoseBoardHoldsAnotherNumber() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", y15Board("B765432", "0000000001")));
        zaltafen.yt.ytoffline.read.ReadActivity a = connect("A123456").get();
        tap(a.findViewById(R.id.bt_read));
        String err = a.getString(R.string.mfg_error);
        assertTrue(dialogText(), waitFor(30_000, () -> dialogText().contains(err)));
        assertFalse(dev.regs.writes().toString(), dev.regs.writes().toString().contains("00407300"));
    }

    @Test
    public void readScreenChecksTheNumberAndTheLinkFirst() throws Exception {
        liftSpec("A123456", "Y15", "ZB");
        zaltafen.yt.ytoffline.read.ReadActivity a = Robolectric.buildActivity(
                zaltafen.yt.ytoffline.read.ReadActivity.class, new Intent()).setup().visible().get();
        // Read before connecting
        tap(a.findViewById(R.id.bt_read));
        String con = a.getString(R.string.click_con_button);
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(con)));
        // Connect with a number shorter than 7 characters
        ((android.widget.EditText) a.findViewById(R.id.et_mfg)).setText("A12");
        tap(a.findViewById(R.id.bt_blue));
        String input = a.getString(R.string.please_input_mfg);
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(input)));
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------- base import and export

    @Test
    public void importAsksForAFullLiftNumberBeforeComparing() throws Exception {
        Activity a = Robolectric.buildActivity(com.fenvoto.import_base.ImportBaseActivity.class, new Intent()).setup().visible().get();
        ((android.widget.EditText) a.findViewById(R.id.et_mfg)).setText("A1234");
        tap(a.findViewById(R.id.bt_compare));
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains("请先输入正确作番")));
        assertTrue(Host.server().requests().isEmpty());
    }

    @Test
    public void exportAsksToSelectALiftFirst() throws Exception {
        Activity a = Robolectric.buildActivity(zaltafen.yt.ytoffline.home.BaseExportActivity.class, new Intent()).setup().visible().get();
        tap(a.findViewById(R.id.bt_export));
        String sel = a.getString(R.string.select_mfg);
        assertTrue(dialogText(), waitFor(30000, () -> dialogText().contains(sel)));
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------- the Bluetooth picker

    @Test
    public void pickerConnectsToTheBondedAdapterAtTheLiftsLineSetting() throws Exception {
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", new RegisterMap()));
        ActivityController<DeviceListActivity> c = pickFirstPaired(15);
        DeviceListActivity a = c.get();
        assertTrue("connected and closed", waitFor(30_000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("576,1,2", dev.lineSetting());
        assertTrue(MyBTSocket.ConnectOk);
        assertEquals(15, MyApplication.getInstance().getBaudRate());
        assertTrue(MyApplication.getInstance().getSerialPort() instanceof MyBTSocket);
    }

    @Test
    public void pickerRefusesAnAdapterThatIsNotOurs() throws Exception {
        Host.bond(new Device("HEADSET", "00:15:83:00:00:02", new RegisterMap()));
        ActivityController<DeviceListActivity> c = pickFirstPaired(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.get().getString(R.string.choose_ytbt), ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void pickerSaysCheckTheAdapterWhenNoneIsFoundAndTheEmptyRowIsTapped() throws Exception {
        Intent i = DeviceListActivity.initIntent(RuntimeEnvironment.getApplication(), 9);
        DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class, i).setup().visible().get();
        ListView lv = a.findViewById(R.id.lv_paired);
        String none = a.getString(R.string.device_not_found);
        assertTrue("the search ends with nothing found", waitFor(30000, () -> lv.getAdapter().getCount() > 0
                && none.equals(String.valueOf(lv.getAdapter().getItem(0)))));
        assertTrue("the list is shown", lv.isShown());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals(a.getString(R.string.check_adapter), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickerConnectsTheTappedAdapterWhenAnotherIsReportedTwice() throws Exception {
        Device first = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", new RegisterMap()));
        Device second = Host.bond(new Device("YTBT-0002", "00:15:83:00:00:02", new RegisterMap()));
        Intent i = DeviceListActivity.initIntent(RuntimeEnvironment.getApplication(), 9);
        DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class, i).setup().visible().get();
        // the search reports the first adapter once more, as Android often does
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(first.address));
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        ListView lv = a.findViewById(R.id.lv_paired);
        assertTrue("both adapters are listed", waitFor(30000, () -> lv.getAdapter().getCount() == 2));
        assertTrue(String.valueOf(lv.getAdapter().getItem(1)).startsWith(second.name));
        assertTrue("the list is shown", lv.isShown());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertTrue("connected and closed", waitFor(30_000, a::isFinishing));
        assertEquals("96,1,0", second.lineSetting());
        assertEquals(null, first.lineSetting());
    }

    @Test
    public void oldPickerConnectsToAnAdapterWhoseNameIsNotSevenCharactersLong() throws Exception {
        Device dev = Host.bond(new Device("YTBT-0001", "00:15:83:00:00:01", new RegisterMap()));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BtDeviceActivity.class).putExtra("BT_NAME", 15);
        BtDeviceActivity a = Robolectric.buildActivity(BtDeviceActivity.class, i).setup().visible().get();
        ListView lv = a.findViewById(R.id.lv_paired);
        assertTrue("the bonded device is listed", waitFor(30000, () -> lv.getAdapter().getCount() > 0
                && String.valueOf(lv.getAdapter().getItem(0)).startsWith(dev.name + "\n")));
        assertTrue("the list is shown", lv.isShown());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue("connected and closed", waitFor(30_000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("576,1,2", dev.lineSetting());
    }
}
