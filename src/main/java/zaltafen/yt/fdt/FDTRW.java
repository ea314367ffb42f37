/*
 * Sends a command over the serial port from the app and collects the device's reply; the class
 * serves as the handshake writer. Every public method follows the same sequence: fetch the port
 * from the application, clear its hardware buffers, and write the payload in chunks of at most 128
 * bytes. Each then sleeps for a fixed or caller-given time, polls until the first bytes arrive,
 * and keeps reading until the port goes quiet. The methods differ in how they report errors and
 * what they return: raw bytes, a hex string, or whether an expected acknowledgement matched.
 */
package zaltafen.yt.fdt;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.handshake.I_HandShake_Write;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytlibs.MyApplication;

public class FDTRW implements I_HandShake_Write {
    /**
     * Reassigned from the application at the start of each public call, so it always refers to
     * whichever port is current at that moment.
     */
    ISerialPort mSerial;

    /**
     * The max size of array to write.
     */
    private final int MAX_ARRAY_LEN = 128;

    /**
     * Split a byte array into chunks of at most maxLen bytes.
     */
    List splitByteArray(byte[] array, int maxLen) {
        // Cuts the array into full maxLen pieces plus one trailing piece holding the remainder.
        // For 300 bytes and maxLen 128: loopCnt is 2, giving chunks of 128 and 128, then
        // surplusCnt is 44 for a last chunk of 44.
        List<byte[]> chunks = new ArrayList<byte[]>();
        // A short array, or a non-positive maxLen, is returned as one chunk that is the caller's
        // array itself, not a copy.
        if ((array.length < maxLen) || (maxLen <= 0)) {
            chunks.add(array);
        } else {
            int loopCnt = array.length / maxLen;
            for (int i = 0; i < loopCnt; i++) {
                byte[] temp = new byte[maxLen];
                System.arraycopy(array, i * maxLen, temp, 0, maxLen);
                chunks.add(temp);
            }
            // The remainder is copied from the tail of the array, which is exactly where the last
            // full chunk ended.
            int surplusCnt = array.length % maxLen;
            byte[] temp = new byte[surplusCnt];
            System.arraycopy(array, array.length - surplusCnt, temp, 0,
                    surplusCnt);
            chunks.add(temp);
        }
        return chunks;
    }

    /**
     * Sleep for the given number of milliseconds.
     *
     * @param millisecond time to sleep in milliseconds
     */
    private void mSleep(long millisecond) {
        // InterruptedException is only printed, so the caller carries on as if the whole delay had
        // elapsed.
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the command, waits 600 ms, then returns every byte read. It throws if the port is
     * missing or disconnected, if any chunk write returns a negative count, or if nothing arrives
     * within the polling window.
     */
    @Override
    public byte[] Write(byte[] send) throws Exception {
        byte[] recv = null;
        LogModel.i("YT**FDTRW", "w," + StringUtils.bytesToHexString(send));

        mSerial = MyApplication.getInstance().getSerialPort();

        if (mSerial == null || !mSerial.getConnectionStatus()) {
            throw new Exception(MyApplication.getContext().getString(R.string.port_erro));
        }

        List<byte[]> chunks = splitByteArray(send, MAX_ARRAY_LEN);

        System.currentTimeMillis();
        // Both buffers are cleared before writing, so leftover bytes from an earlier exchange are
        // not mistaken for this reply.
        mSerial.purgeHwBuffers(true, true);
        System.currentTimeMillis();
        for (byte[] array : chunks) {
            int res = mSerial.write(array);
            if (res < 0) {
                throw new Exception(MyApplication.getContext().getString(R.string.port_length_erro) + array.length);
            }
        }

        mSleep(600);

        byte[] rBuf = new byte[256];
        // The first read uses a 100 ms timeout; on failure it retries up to 100 more times with a
        // 10 ms sleep between tries.
        int byteLen = mSerial.read(rBuf, 100);
        int i = 0;
        while ((i < 100) && (byteLen <= 0)) {
            mSleep(10);
            byteLen = mSerial.read(rBuf, 100);
            i++;
        }
        if (byteLen > 0) {
            recv = new byte[byteLen];
            System.arraycopy(rBuf, 0, recv, 0, byteLen);
            // After the first data arrives, reads continue until one returns zero or less, and
            // each block is appended, because a reply can come in several pieces.
            while ((byteLen = mSerial.read(rBuf, 100)) > 0) {
                byte[] temp = new byte[byteLen];
                System.arraycopy(rBuf, 0, temp, 0, byteLen);
                recv = concat(recv, temp);
                mSleep(10);
            }
        } else {
            // Reached when all the polling reads came back empty.
            throw new Exception(MyApplication.getContext().getString(R.string.port_null));
        }
        LogModel.i("YT**FDTRW", "r," + StringUtils.bytesToHexString(recv));
        return recv;
    }

    private byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Follows the same steps as Write, but gives the device a longer 1500 ms before the first read
     * and uses different log tags.
     */
    @Override
    public byte[] WriteSh(byte[] send) throws Exception {
        byte[] recv = null;
        LogModel.i("YT**FDTRW", "sh se," + StringUtils.bytesToHexString(send));

        mSerial = MyApplication.getInstance().getSerialPort();

        if (mSerial == null || !mSerial.getConnectionStatus()) {
            throw new Exception(MyApplication.getContext().getString(R.string.port_erro));
        }

        List<byte[]> chunks = splitByteArray(send, MAX_ARRAY_LEN);

        System.currentTimeMillis();
        mSerial.purgeHwBuffers(true, true);
        System.currentTimeMillis();
        for (byte[] array : chunks) {
            int res = mSerial.write(array);
            if (res < 0) {
                throw new Exception(MyApplication.getContext().getString(R.string.port_length_erro) + array.length);
            }
        }

        mSleep(1500);

        byte[] rBuf = new byte[256];
        int byteLen = mSerial.read(rBuf, 100);
        int i = 0;
        while ((i < 100) && (byteLen <= 0)) {
            mSleep(10);
            byteLen = mSerial.read(rBuf, 100);
            i++;
        }
        if (byteLen > 0) {
            recv = new byte[byteLen];
            System.arraycopy(rBuf, 0, recv, 0, byteLen);
            while ((byteLen = mSerial.read(rBuf, 100)) > 0) {
                byte[] temp = new byte[byteLen];
                System.arraycopy(rBuf, 0, temp, 0, byteLen);
                recv = concat(recv, temp);
                mSleep(10);
            }
        } else {
            throw new Exception(MyApplication.getContext().getString(R.string.port_null));
        }
        LogModel.i("YT**FDTRW", "sh re," + StringUtils.bytesToHexString(recv));
        return recv;
    }

    /**
     * Returns the reply as uppercase hex, two characters per byte, or "" if nothing was read.
     * Connection problems are reported to the handler rather than thrown. The caller's time, plus
     * 30 ms, is the wait before reading; count only sizes an array that is never read.
     */
    @Override
    public String sendH8(byte[] send_data, int count, int time, Handler handler) throws IOException {
        LogModel.i("YT**FDTRW", "sendH8," + StringUtils.bytesToHexString(send_data));
        mSerial = MyApplication.getInstance().getSerialPort();
        if (mSerial == null || !mSerial.getConnectionStatus()) {
            // Message code 9 carries the error text to the caller's handler; the method then
            // returns "" without writing anything.
            Message msg = handler.obtainMessage(9, MyApplication.getContext().getString(R.string.port_erro));
            handler.sendMessage(msg);
            return "";
        }
        StringBuffer Rechar = new StringBuffer("");
        byte[] bs = new byte[count];
        mSerial.purgeHwBuffers(true, true);
        List<byte[]> chunks = splitByteArray(send_data, MAX_ARRAY_LEN);
        try {
            for (byte[] array : chunks) {
                int res = mSerial.write(array);
                if (res < 0) {
                    throw new Exception(MyApplication.getContext().getString(R.string.port_erro) + "sendH8");
                }
            }
        } catch (Exception e) {
            // A failed chunk write is only printed, so the method still goes on to read and may
            // return whatever the port holds.
            e.printStackTrace();
        }

        mSleep(time + 30);

        byte[] rBuf = new byte[256];
        int byteLen = mSerial.read(rBuf, 100);
        int i = 0;
        while ((i < 100) && (byteLen <= 0)) {
            mSleep(10);
            byteLen = mSerial.read(rBuf, 100);
            i++;
        }
        if (byteLen > 0) {
            byte[] recv = new byte[byteLen];
            System.arraycopy(rBuf, 0, recv, 0, byteLen);
            // The gap between drain reads is 12 ms here, not the 10 ms used by Write.
            while ((byteLen = mSerial.read(rBuf, 100)) > 0) {
                byte[] temp = new byte[byteLen];
                System.arraycopy(rBuf, 0, temp, 0, byteLen);
                recv = concat(recv, temp);
                mSleep(12);
            }
            try {
                for (int i1 = 0; i1 < recv.length; i1++) {
                    // Bytes below 0x10 get a leading zero so each byte always takes two
                    // characters; for example 0x0A becomes "0A" and 0xFF becomes "FF".
                    if (((recv[i1] & 0xff) < 0x10))
                        Rechar.append("0"
                                + Long.toString(recv[i1] & 0xff, 16)
                                .toUpperCase());
                    else
                        Rechar.append(Long.toString(recv[i1] & 0xff, 16)
                                .toUpperCase());
                }
            } catch (Exception err) {
                Message msg = handler.obtainMessage(9, err.getMessage());
                handler.sendMessage(msg);
            }
        }
        return Rechar.toString();
    }

    /**
     * Writes the command and reports whether the bytes read back, as hex, equal needACK exactly. A
     * disconnected port is reported to the handler with code 9 and gives false, while a failed
     * chunk write throws.
     */
    @Override
    public boolean getAck(byte[] send_data, String needACK, int time, Handler handler)
            throws Exception {
        LogModel.i("YT**FDTRW", "getAck," + StringUtils.bytesToHexString(send_data));
        mSerial = MyApplication.getInstance().getSerialPort();
        if (mSerial == null || !mSerial.getConnectionStatus()) {
            Message msg = handler.obtainMessage(9, MyApplication.getContext().getString(R.string.port_erro));
            handler.sendMessage(msg);
            return false;
        }
        mSerial.purgeHwBuffers(true, true);
        List<byte[]> chunks = splitByteArray(send_data, MAX_ARRAY_LEN);
        for (byte[] array : chunks) {
            int res = mSerial.write(array);
            if (res < 0) {
                throw new Exception(MyApplication.getContext().getString(R.string.port_erro));
            }
            // Waits 1 ms after every chunk, including the last, before the main wait.
            mSleep(1);
        }

        mSleep(time);

        boolean result;
        // A one-digit acknowledgement is padded so it describes a whole byte; "5" becomes "05".
        if (needACK.length() == 1) {
            needACK = "0" + needACK;
        }

        // Two hex characters per byte, so "0A0B" expects 2 bytes. Integer division ignores any odd
        // trailing character beyond the first padding case.
        int needByteCount = needACK.length() / 2;
        if (0 != needByteCount) {
            // The buffer holds exactly the expected byte count, so one read never takes in more
            // than that.
            byte[] buffer = new byte[needByteCount];
            StringBuilder sBuilder = new StringBuilder();
            for (int i = 0; i < 100; i++) {
                // Up to 100 reads with a 20 ms timeout and a 10 ms sleep between them; the hex of
                // every partial read is accumulated.
                int byteLen = mSerial.read(buffer, 20);
                if (byteLen > 0) {
                    sBuilder.append(StringUtils.bytesToHexString(Arrays.copyOf(buffer, byteLen)));
                }

                // The loop stops early only when a single read fills the whole buffer; partial
                // reads keep the loop going and add to the string.
                if (byteLen >= needByteCount)
                    break;

                mSleep(10);
            }
            // The result is a plain string comparison, so the hex produced by bytesToHexString
            // must match needACK's letter case and length.
            result = needACK.equals(sBuilder.toString());
        } else {
            // With an empty needACK, nothing is read back and the command counts as acknowledged.
            result = true;
        }

        return result;
    }
}
