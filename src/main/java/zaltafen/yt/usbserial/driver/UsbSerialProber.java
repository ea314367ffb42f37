package zaltafen.yt.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that this app can drive as serial ports. Only CDC-ACM devices
 * (a communications interface with the ACM subclass, or a CDC data interface) are recognised.
 */
public class UsbSerialProber {

    private static final int USB_SUBCLASS_ACM = 2;

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * One driver per recognised device, in UsbManager's list order. A null manager or no device
     * gives an empty list.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return drivers;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /**
     * Returns a driver for the device, or null when it is not a CDC-ACM device.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            int cls = intf.getInterfaceClass();
            if ((cls == UsbConstants.USB_CLASS_COMM && intf.getInterfaceSubclass() == USB_SUBCLASS_ACM)
                    || cls == UsbConstants.USB_CLASS_CDC_DATA) {
                return new CdcAcmSerialDriver(device);
            }
        }
        return null;
    }
}
