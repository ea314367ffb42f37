package zaltafen.yt.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import zaltafen.yt.communication.SerialConfigPara;
import zaltafen.yt.util.LogModel;

/**
 * Driver for USB CDC-ACM serial devices: one port, bulk IN/OUT transfers on the data interface,
 * line settings by the class requests SET_LINE_CODING and SET_CONTROL_LINE_STATE on the
 * communications interface.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private static final String TAG = "**CdcAcmSerialPort";

        private static final int USB_RECIP_INTERFACE = 0x01;
        private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int CONTROL_DTR = 0x01;
        private static final int CONTROL_RTS = 0x02;

        private static final int CONTROL_TIMEOUT = 5000;
        private static final int WRITE_TIMEOUT = 1000;
        /** read(byte[]) must not block: it waits at most this long (0 would mean forever). */
        private static final int READ_POLL_TIMEOUT = 2;
        private static final int MAX_TRANSFER = 16 * 1024;

        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("connection null");
            }
            if (mConnection != null) {
                // Re-opened with a fresh connection (SerialModel does this on every baud change).
                closeQuietly();
            }
            mConnection = connection;
            try {
                if (mDevice.getInterfaceCount() == 1) {
                    // Some devices put the control and data endpoints on one interface.
                    mControlInterface = mDevice.getInterface(0);
                    mDataInterface = mControlInterface;
                    claim(mControlInterface);
                } else {
                    for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                        UsbInterface intf = mDevice.getInterface(i);
                        if (mControlInterface == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                            mControlInterface = intf;
                        } else if (mDataInterface == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            mDataInterface = intf;
                        }
                    }
                    if (mDataInterface == null) {
                        throw new IOException("no CDC data interface");
                    }
                    if (mControlInterface == null) {
                        mControlInterface = mDataInterface;
                    }
                    claim(mControlInterface);
                    if (mDataInterface != mControlInterface) {
                        claim(mDataInterface);
                    }
                }
                for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = mDataInterface.getEndpoint(i);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN && mReadEndpoint == null) {
                        mReadEndpoint = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && mWriteEndpoint == null) {
                        mWriteEndpoint = ep;
                    }
                }
                if (mReadEndpoint == null || mWriteEndpoint == null) {
                    throw new IOException("no bulk endpoints");
                }
            } catch (IOException e) {
                closeQuietly();
                throw e;
            }
        }

        private void claim(UsbInterface intf) throws IOException {
            if (!mConnection.claimInterface(intf, true)) {
                throw new IOException("could not claim interface " + intf.getId());
            }
        }

        private int sendAcmControl(int request, int value, byte[] buf) {
            return mConnection.controlTransfer(USB_RT_ACM, request, value, mControlInterface.getId(),
                    buf, buf == null ? 0 : buf.length, CONTROL_TIMEOUT);
        }

        /**
         * Sets baud rate, stop bits (1, 2, or 3 for 1.5), data bits (0 counts as 8) and parity
         * (0 none, 1 odd, 2 even, 3 mark, 4 space), then raises DTR and RTS. False when the port
         * is not open or the device refuses.
         */
        @Override
        public synchronized boolean init(SerialConfigPara para) {
            if (mConnection == null || para == null) {
                return false;
            }
            int stop;
            switch (para.getStopBit()) {
                case 2:
                    stop = 2;
                    break;
                case 3:
                    stop = 1;
                    break;
                default:
                    stop = 0;
            }
            int parity = para.getParity();
            if (parity < 0 || parity > 4) {
                parity = 0;
            }
            int dataBits = para.getDataBit() == 0 ? 8 : para.getDataBit();
            int baud = para.getBaudRate();
            byte[] coding = {
                    (byte) (baud & 0xff), (byte) ((baud >> 8) & 0xff),
                    (byte) ((baud >> 16) & 0xff), (byte) ((baud >> 24) & 0xff),
                    (byte) stop, (byte) parity, (byte) dataBits};
            if (sendAcmControl(SET_LINE_CODING, 0, coding) < 0) {
                LogModel.i(TAG, "SET_LINE_CODING failed");
                return false;
            }
            if (sendAcmControl(SET_CONTROL_LINE_STATE, CONTROL_DTR | CONTROL_RTS, null) < 0) {
                LogModel.i(TAG, "SET_CONTROL_LINE_STATE failed");
                return false;
            }
            return true;
        }

        /**
         * Does not block: returns 0 when nothing is waiting, -1 when the port is not open.
         */
        @Override
        public int read(byte[] readBuffer) throws IOException {
            return read(readBuffer, READ_POLL_TIMEOUT);
        }

        /**
         * Waits up to timeoutMillis (at least 1 ms) for data; 0 when none came, -1 when the port
         * is not open.
         */
        @Override
        public int read(byte[] readBuffer, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = mConnection;
            UsbEndpoint ep = mReadEndpoint;
            if (connection == null || ep == null) {
                return -1;
            }
            int len = Math.min(readBuffer.length, MAX_TRANSFER);
            int n = connection.bulkTransfer(ep, readBuffer, len, Math.max(timeoutMillis, 1));
            // bulkTransfer gives -1 on a timeout as well as on an error; both read as "nothing".
            return Math.max(n, 0);
        }

        /**
         * Sends all bytes; returns the count sent, -1 when the port is not open.
         */
        @Override
        public int write(byte[] writeData) throws IOException {
            UsbDeviceConnection connection = mConnection;
            UsbEndpoint ep = mWriteEndpoint;
            if (connection == null || ep == null) {
                return -1;
            }
            int offset = 0;
            byte[] chunk = new byte[Math.min(writeData.length, MAX_TRANSFER)];
            while (offset < writeData.length) {
                int len = Math.min(writeData.length - offset, MAX_TRANSFER);
                System.arraycopy(writeData, offset, chunk, 0, len);
                int n = connection.bulkTransfer(ep, chunk, len, WRITE_TIMEOUT);
                if (n <= 0) {
                    throw new IOException("write failed at " + offset + "/" + writeData.length);
                }
                offset += n;
            }
            return offset;
        }

        /**
         * CDC-ACM has no purge request: pending input is read and dropped; output is sent
         * synchronously, so nothing is queued.
         */
        @Override
        public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
            if (mConnection == null) {
                return false;
            }
            if (purgeReadBuffers) {
                byte[] buf = new byte[1024];
                for (int i = 0; i < 64 && read(buf) > 0; i++) {
                    // drop
                }
            }
            return true;
        }

        @Override
        public boolean getConnectionStatus() {
            return mConnection != null;
        }

        @Override
        public synchronized void close() {
            closeQuietly();
        }

        private void closeQuietly() {
            UsbDeviceConnection connection = mConnection;
            mConnection = null;
            if (connection != null) {
                try {
                    if (mControlInterface != null) {
                        connection.controlTransfer(USB_RT_ACM, SET_CONTROL_LINE_STATE, 0,
                                mControlInterface.getId(), null, 0, CONTROL_TIMEOUT);
                        connection.releaseInterface(mControlInterface);
                    }
                    if (mDataInterface != null && mDataInterface != mControlInterface) {
                        connection.releaseInterface(mDataInterface);
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
                connection.close();
            }
            mControlInterface = null;
            mDataInterface = null;
            mReadEndpoint = null;
            mWriteEndpoint = null;
        }
    }
}
