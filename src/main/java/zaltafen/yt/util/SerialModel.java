/*
 * Opens the serial link to the device through either a USB serial adapter or a Bluetooth RFCOMM
 * socket. It stores the open port and its baud code in the MyApplication singleton, where other
 * code reads them. findSerialPort probes USB and reports back through toasts, the permission
 * dialog or the Bluetooth device list, all posted to the given handler. change moves an existing
 * link to a new baud code and picks connectUSB or connectBT by the type of the stored port. Its
 * failures become exceptions carrying a numbered error code. Failed init, exceptions and failed
 * changes clear the stored port.
 */
package zaltafen.yt.util;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.communication.SerialConfigPara;
import zaltafen.yt.usbserial.driver.UsbSerialDriver;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialProber;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.MyBTSocket;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class SerialModel {
    /**
     * Supplies the USB service, string resources, shared preferences, and the starting point for
     * the device-list activity.
     */
    private final Context context;

    public SerialModel(Context context) {
        this.context = context;
    }

    /**
     * baudRate is a code, not a rate: 9, 192, 384, 576, 1152 and 15 map to configurations below,
     * and any other code gets 9600. UI work is posted to handler, so this can run off the main
     * thread. Missing USB permission only opens the system dialog, and the caller must call again
     * once it is granted.
     */
    public void findSerialPort(final int baudRate, final boolean findBluetooth, final Handler handler) {
        // Step 1: Find all devices attached.
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        // Each driver that has a port overwrites the stored port, so the first port of the last
        // such driver wins. If no driver is found, whatever port was stored before stays in place.
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            if (!ports.isEmpty()) {
                MyApplication.getInstance().setSerialPort(ports.get(0));
            }
        }
        final ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        // Step 2: Find port and driver.
        if (mSerialPort != null) {
            try {
                // Any exception in this block, including one from the cast to UsbSerialPort,
                // reaches the catch below, which shows a toast and clears the stored port.
                UsbDevice ud = ((UsbSerialPort) mSerialPort).getDriver().getDevice();  // Step 2.1: Check if the user has permission to communicate with the device.
                final boolean usbPermission = usbManager.hasPermission(ud);
                LogModel.i("**SerialModel", "Permission:" + usbManager.hasPermission(ud));
                if (!usbPermission) {
                    handler.post(new Runnable() {public void run() {
                        // The answer comes back as a broadcast with this action. Nothing here
                        // waits for it or retries.
                        final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                                new Intent("zaltafen.yt.USB_PERMISSION"), 0);
                        usbManager.requestPermission(ud, mPermissionIntent);  //pop up a dialog
                    }});
                }else {
                    UsbDeviceConnection connection = usbManager.openDevice(ud);  // Step 2.2: open the port; if it fails, fall back to the bluetooth device list
                    if (connection == null) {
                        // USB is present but cannot be opened, so the Bluetooth device list opens
                        // instead, keeping the same baud code.
                        if (findBluetooth) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Intent intent = DeviceListActivity.initIntent(context, baudRate);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {// Step 2.3: configure the selected baud rate
                        SerialConfigPara mConfigPara;
                        // Example: code 576 gives 57600, and code 15 also gives 57600 but with 2
                        // as the fourth argument. connectUSB holds the same table, and the two
                        // must match.
                        switch (baudRate) {
                            case 9:
                                mConfigPara = new SerialConfigPara(9600, 1, 8, 0, 0);
                                break;
                            case 192:
                                mConfigPara = new SerialConfigPara(19200, 1, 8, 0, 0);
                                break;
                            case 384:
                                mConfigPara = new SerialConfigPara(38400, 1, 8, 0, 0);
                                break;
                            case 576:
                                mConfigPara = new SerialConfigPara(57600, 1, 8, 0, 0);
                                break;
                            case 1152:
                                mConfigPara = new SerialConfigPara(115200, 1, 8, 0, 0);
                                break;
                            case 15:
                                mConfigPara = new SerialConfigPara(57600, 1, 8, 2, 0);
                                break;
                            default:
                                mConfigPara = new SerialConfigPara(9600, 1, 8, 0, 0);
                        }
                        ((UsbSerialPort) mSerialPort).open(connection);
                        if (mSerialPort.init(mConfigPara)) {
                            // The code itself, such as 576, is stored rather than the rate,
                            // because change compares against it to skip reconnecting.
                            MyApplication.getInstance().setBaudRate(baudRate);
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.usb_conn_ok), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {public void run() {
                                Toast.makeText(context, context.getString(R.string.usb_init_failed), Toast.LENGTH_LONG).show();
                            }
                            });
                            // With the port cleared, the next attempt probes USB again instead of
                            // reusing a port that failed init.
                            MyApplication.getInstance().setSerialPort(null);
                        }
                    }
                }
            } catch (final Exception e) {
                handler.post(new Runnable() {public void run() {
                    Toast.makeText(context, context.getString(R.string.usb_open_failed) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }});
                MyApplication.getInstance().setSerialPort(null);
            }
        } else {
            // No port is stored, so fall back to the Bluetooth device list when allowed; otherwise
            // nothing happens.
            if (findBluetooth) {
                handler.post(new Runnable() {public void run() {
                    Intent intent = DeviceListActivity.initIntent(context, baudRate);
                    context.startActivity(intent);
                }});
            }
        }
    }

    /**
     * Clears the stored port when the error text contains "Broken pipe", so the next attempt
     * starts fresh. Null or any other text leaves the port as it is.
     */
    public static void initBt(String info) {
        if (info != null && info.contains("Broken pipe")) {
            MyApplication.getInstance().setSerialPort(null);
        }
    }

    /**
     * Does nothing when the stored code already matches. A stored port that is not a
     * UsbSerialPort, including no port at all, takes the Bluetooth path.
     */
    public void change(int baudRate) throws Exception {
        if (baudRate == MyApplication.getInstance().getBaudRate()) {
            LogModel.i("**SerialModel", "change 00");
            return;
        }
        // Sleeps 100 ms before the reconnect and, only on success, again after it. An interruption
        // throws InterruptedException to the caller.
        Thread.sleep(100);
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        try {
            if (mSerialPort instanceof UsbSerialPort) {
                connectUSB(baudRate);
            } else {
                connectBT(baudRate);
            }
        } catch (Exception e) {
            // The exception is logged, the port cleared, and the error rethrown without its
            // prefix: "java.lang.Exception: address null" becomes "address null". An
            // AssertionError from connectUSB is not an Exception, so it passes through untouched.
            LogModel.printEx("**SerialModel", e);
            MyApplication.getInstance().setSerialPort(null);
            throw new Exception(e.toString().replaceAll("java.lang.Exception:", "").trim());
        }
        Thread.sleep(100);

    }

    /**
     * Reads the address saved under "bt_address" in the "FLAG" preferences. A missing address
     * throws "address null" before any socket work starts.
     */
    private void connectBT(int baudRate) throws Exception {
        String address = this.context.getSharedPreferences("FLAG", Context.MODE_PRIVATE).getString("bt_address", null);
        if (TextUtils.isEmpty(address)) {
            throw new Exception("address null");
        }
        BluetoothDevice bluetoothDevice;

        // The old streams and socket are closed and nulled so the new ones can replace them. A
        // close that fails here throws before the try, so it is not turned into -13.
        if (MyBTSocket.fsout != null) {
            MyBTSocket.fsout.close();
        }
        MyBTSocket.fsout = null;
        if (MyBTSocket.fsin != null) {
            MyBTSocket.fsin.close();
        }
        MyBTSocket.fsin = null;
        if (MyBTSocket.mmscoket != null) {
            MyBTSocket.mmscoket.close();
        }
        MyBTSocket.mmscoket = null;
        try {
            MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothDevice = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice(address);
            // Discovery is cancelled because an ongoing scan slows the connection down.
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            MyBTSocket.mmscoket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
            //连接蓝牙设备
            MyBTSocket.mmscoket.connect();
            Thread.sleep(100L);
            // Unlisted codes, 9 included, keep the 96 command, and codes 15, 16 and 17 end in 2
            // instead of 0. Example: code 1152 sends AT+CONNECT=1152,1,0 framed by CR LF.
            String rate = "\r\nAT+CONNECT=96,1,0\r\n";
            switch (baudRate) {
                case 192:
                    rate = "\r\nAT+CONNECT=192,1,0\r\n";
                    break;
                case 384:
                    rate = "\r\nAT+CONNECT=384,1,0\r\n";
                    break;
                case 576:
                    rate = "\r\nAT+CONNECT=576,1,0\r\n";
                    break;
                case 1152:
                    rate = "\r\nAT+CONNECT=1152,1,0\r\n";
                    break;
                case 15:
                    rate = "\r\nAT+CONNECT=576,1,2\r\n";
                    break;
                case 16:
                    rate = "\r\nAT+CONNECT=1152,1,2\r\n";
                    break;
                case 17:
                    rate = "\r\nAT+CONNECT=1536,1,2\r\n";
                    break;
            }
            //建立接受发送数据流
            MyBTSocket.fsin = MyBTSocket.mmscoket.getInputStream();
            MyBTSocket.fsout = MyBTSocket.mmscoket.getOutputStream();
            MyBTSocket.fsout.flush();
            byte[] buffer = new byte[1024];
            int bytes = 0;
            // Bytes already waiting are read once and dropped, so the reply read below belongs to
            // this command.
            int Recv_Ok = MyBTSocket.fsin.available();
            if (Recv_Ok != 0) {
                MyBTSocket.fsin.read(buffer);
            }
            //发送波特率设置命令
            MyBTSocket.fsout.write(rate.getBytes());
            Thread.sleep(120L);
            // After the 120 ms wait, polls up to ten times 10 ms apart and takes the first read,
            // which is about 220 ms before giving up.
            for (int i = 0; i < 10; i++) {
                if (MyBTSocket.fsin.available() != 0) {
                    bytes = MyBTSocket.fsin.read(buffer);
                    break;
                }
                Thread.sleep(10L);
            }
            if (bytes <= 0) {
                throw new Exception(context.getString(R.string.mpu_error) + "(-12)\n"+
                        context.getString(R.string.retry_later));
            }
            String data_receiver = new String(buffer, 0, bytes);
            // That single read must equal exactly CR LF OK CR LF. A reply split across reads, or
            // one with extra bytes, fails as -11.
            if (data_receiver.equals("\r\nOK\r\n")) {
                MyBTSocket.ConnectOk = true;
                MyApplication.getInstance().setBaudRate(baudRate);
                // The Bluetooth socket is stored as the port only at this point, so a later change
                // picks the Bluetooth path for it.
                MyApplication.getInstance().setSerialPort(MyBTSocket.getInstance());
            } else {
                throw new Exception(context.getString(R.string.mpu_error) + "(-11)\n"+
                        context.getString(R.string.retry_later));
            }
        } catch (Exception e) {
            // Every failure inside the try, including the -12 and -11 exceptions thrown above, is
            // replaced by this -13 message. Callers therefore never see -12 or -11.
            throw new Exception(context.getString(R.string.mpu_error) + "(-13)\n"+
                    context.getString(R.string.retry_later));
        }
    }

    /**
     * Same probe as findSerialPort, but it throws instead of prompting. Missing permission fails
     * with -21 rather than asking the user. Only codes 9, 192, 384, 576, 1152 and 15 are mapped; others get
     * 9600. With no port stored it returns without error and leaves the baud code unchanged.
     */
    private void connectUSB(int baudRate) throws Exception {
        // Step 1: Find all devices attached.
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            // Use the first port of the driver.
            if (!ports.isEmpty()) {
                MyApplication.getInstance().setSerialPort(ports.get(0));
            }
        }
        final ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();

        // Step 2: Find port and driver.
        if (mSerialPort != null) {
            try {
                UsbDevice ud = ((UsbSerialPort) mSerialPort).getDriver().getDevice();  // Step 2.1: Check if the user has permission to communicate with the device.
                // AssertionError is an Error, so neither the catch below nor the one in change
                // intercepts it.
                if (usbManager == null) {
                    throw new AssertionError();
                }
                final boolean usbPermission = usbManager.hasPermission(ud);
                LogModel.i("**SerialModel", "Permission:" + usbManager.hasPermission(ud));
                if (!usbPermission) {
                    throw new Exception(context.getString(R.string.mpu_error) + "(-21)\n"+
                            context.getString(R.string.retry_later));
                }
                UsbDeviceConnection connection = usbManager.openDevice(ud);  // Step 2.2: open the port
                if (connection == null) {
                    throw new Exception(context.getString(R.string.mpu_error) + "(-23)\n"+
                            context.getString(R.string.retry_later));
                } else {// Step 2.3: configure the selected baud rate
                    SerialConfigPara mConfigPara;
                    switch (baudRate) {
                        case 9:
                            mConfigPara = new SerialConfigPara(9600, 1, 8, 0, 0);
                            break;
                        case 192:
                            mConfigPara = new SerialConfigPara(19200, 1, 8, 0, 0);
                            break;
                        case 384:
                            mConfigPara = new SerialConfigPara(38400, 1, 8, 0, 0);
                            break;
                        case 576:
                            mConfigPara = new SerialConfigPara(57600, 1, 8, 0, 0);
                            break;
                        case 1152:
                            mConfigPara = new SerialConfigPara(115200, 1, 8, 0, 0);
                            break;
                        case 15:
                            mConfigPara = new SerialConfigPara(57600, 1, 8, 2, 0);
                            break;
                        default:
                            mConfigPara = new SerialConfigPara(9600, 1, 8, 0, 0);
                    }
                    ((UsbSerialPort) mSerialPort).open(connection);
                    if (mSerialPort.init(mConfigPara)) {
                        // The baud code is stored only after init succeeds. On failure the
                        // previous code stays.
                        MyApplication.getInstance().setBaudRate(baudRate);
                    } else {
                        throw new Exception(context.getString(R.string.mpu_error) + "(-22)\n" + context.getString(R.string.retry_later));
                    }
                }
            } catch (final Exception e) {
                // Every exception in the try, including -21, -22 and -23, reaches this catch and
                // is replaced by -24. Callers therefore only ever see -24 from here.
                throw new Exception(context.getString(R.string.mpu_error) + "(-24)\n"+
                        context.getString(R.string.retry_later));
            }
        }
    }



}
