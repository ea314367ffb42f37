package zaltafen.yt.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

import zaltafen.yt.communication.ISerialPort;

/**
 * One serial port of a USB serial device. It is an ISerialPort, so MyApplication can hold it like
 * the Bluetooth socket: open(connection) first, then init(SerialConfigPara) sets the line.
 */
public interface UsbSerialPort extends ISerialPort {

    /** The driver (device) this port belongs to. */
    UsbSerialDriver getDriver();

    /**
     * Claims the port's interfaces on an opened connection (UsbManager.openDevice). The port owns
     * the connection afterwards and closes it in close().
     */
    void open(UsbDeviceConnection connection) throws IOException;
}
