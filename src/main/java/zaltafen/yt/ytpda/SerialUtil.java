package zaltafen.yt.ytpda;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.communication.SerialConfigPara;
import zaltafen.yt.usbserial.driver.UsbSerialDriver;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialProber;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * Opens the first USB serial port with the line settings of a module tag and hands it to
 * MyApplication, as SerialModel.findSerialPort does for the baud codes. Runs on the UI thread
 * (button clicks), so toasts are shown directly.
 */
public class SerialUtil {
    private static final String TAG = "YT**SerialUtil";

    /**
     * Baud code (as in SerialModel / DeviceListActivity) for a tag: "Y15" and "GIEM" talk to the
     * MPU at 57600 8E1 (code 15, GiemSetting.BaudRate), "YTTR" (transducer, ENT dialect) at 9600
     * 8N1 (code 9). Unknown tags get 9600 8N1.
     */
    static int getBaudCode(String tag) {
        if ("Y15".equals(tag) || "GIEM".equals(tag)) {
            return 15;
        }
        return 9;
    }

    static SerialConfigPara getConfig(String tag) {
        if (getBaudCode(tag) == 15) {
            return new SerialConfigPara(57600, 1, 8, 2, 0);
        }
        return new SerialConfigPara(9600, 1, 8, 0, 0);
    }

    /**
     * Returns true when a USB port was opened and set in MyApplication. Without a USB serial
     * device, or when the device cannot be opened, findBluetooth opens the Bluetooth device list
     * with the tag's baud code. Without USB permission only the permission dialog is shown; the
     * user then connects again.
     */
    public static boolean findSerialPort(final UsbManager usbManager, final Context context, String tag, boolean findBluetooth) {
        final int code = getBaudCode(tag);
        UsbSerialPort port = null;
        if (usbManager != null) {
            List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            for (UsbSerialDriver driver : drivers) {
                List<UsbSerialPort> ports = driver.getPorts();
                if (!ports.isEmpty()) {
                    port = ports.get(0);
                    break;
                }
            }
        }
        if (port == null) {
            LogModel.i(TAG, tag + ": no usb serial device");
            if (findBluetooth) {
                openBluetoothList(context, code);
            }
            return false;
        }
        try {
            if (!usbManager.hasPermission(port.getDriver().getDevice())) {
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("zaltafen.yt.USB_PERMISSION"), flags);
                usbManager.requestPermission(port.getDriver().getDevice(), permissionIntent);
                return false;
            }
            UsbDeviceConnection connection = usbManager.openDevice(port.getDriver().getDevice());
            if (connection == null) {
                if (findBluetooth) {
                    openBluetoothList(context, code);
                }
                return false;
            }
            port.open(connection);
            if (port.init(getConfig(tag))) {
                MyApplication.getInstance().setSerialPort(port);
                MyApplication.getInstance().setBaudRate(code);
                Toast.makeText(context, context.getString(R.string.usb_conn_ok), Toast.LENGTH_LONG).show();
                return true;
            }
            port.close();
            Toast.makeText(context, context.getString(R.string.usb_init_failed), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            port.close();
            Toast.makeText(context, context.getString(R.string.usb_open_failed) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private static void openBluetoothList(Context context, int code) {
        context.startActivity(DeviceListActivity.initIntent(context, code));
    }
}
