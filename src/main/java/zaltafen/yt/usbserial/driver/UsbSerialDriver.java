package zaltafen.yt.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * An interface to a set of ports/interfaces of a driver.
 *
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this driver.
     *
     * @return the device
     */
    UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     *
     * @return the ports
     */
    List<UsbSerialPort> getPorts();
}
