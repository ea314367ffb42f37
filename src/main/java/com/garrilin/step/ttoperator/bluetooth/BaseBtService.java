/*
 * Reassembles replies that arrive in Bluetooth chunks into frames that run from STX to ETX, checks
 * them, and hands them to a waiting writer and to TTProtocol; subclasses supply the transport. A
 * writer arms countDownLatch, clears readData, sends, and then waits. decode(byte[]) collects
 * chunks in byteBuffer until a chunk ends with 0x03, validates the frame, stores it in readData
 * and releases the latch. Completed frames are also appended as text to mBuffer, and
 * decode(StringBuffer) cuts them out and forwards them to ttProtocol. readData and countDownLatch
 * are shared between the writing thread and the callback thread.
 */
package com.garrilin.step.ttoperator.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.tool.bind.ByteProtoUtil;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.log.LogActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BaseBtService {
    private static final char STX = 0x02;
    private static final char ESC = 0x1B;
    private static final char ETX = 0x03;
    public static final int STATE_LISTEN = 1;  // now listening for incoming connections 等待蓝牙连接的状态
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection 正在蓝牙连接中的过渡状态
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device 连接上的状态
    public static final int STATE_CONNECT_FAILED = 4;
    public static final int STATE_NONE = 0;  // we're doing nothing 什么情况也没有的状态
    /**
     * Slice size in bytes used by writeSplit().
     */
    public int mtu = 20;

    private StringBuffer mBuffer = new StringBuffer(1024);
    /**
     * Holds the frame being assembled. A frame longer than 1024 bytes makes put() throw, and the
     * outer catch in decode(byte[]) prints the exception.
     */
    public ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
    public TTProtocol ttProtocol;
    byte[] readData;
    CountDownLatch countDownLatch;


    /**
     * Only the last complete frame is forwarded. With frames A and then B buffered, both positions
     * point into B, so B is passed on and everything up to B's ETX, A included, is deleted.
     */
    public void decode(StringBuffer s) {
        int etxPosition = s.lastIndexOf(String.valueOf(ETX));
        int stxPosition = s.lastIndexOf(String.valueOf(STX), etxPosition);
        if (etxPosition == -1) {
            return; // Not even a single ETX has been read, keep all the data for now
        }
        if (stxPosition == -1) {
            s.delete(0, etxPosition + 1); // Don't have a single STX, drop all the data up to and including the last ETX
            return;
        }
        String substring = s.substring(stxPosition, etxPosition + 1); // We have both STX and ETX, pass data down to the next layer
        // Releases a writer that is still waiting; for frames already released in decode(byte[])
        // the latch is null here. getBytes() uses the default charset.
        if (countDownLatch != null) {
            readData = substring.getBytes();
            countDownLatch.countDown();
            countDownLatch = null;
        }
        s.delete(0, etxPosition + 1); // Drop passed data
        ttProtocol.decode(substring);
    }

    /**
     * Called once per received chunk. A chunk starting with 0x02 always begins a new frame, and
     * while no frame is open, chunks without a leading 0x02 are discarded. A frame ends only when
     * a chunk's last byte is 0x03, so an ETX in mid-chunk does not end it.
     */
    public void decode(byte[] buffer) {
        try {
            if (byteBuffer.position() == 0 && buffer[0] != 0x02) {
                ((Buffer) byteBuffer).clear();
            } else {
                if (buffer[0] == 0x02) {
                    ((Buffer) byteBuffer).clear();
                }

                byteBuffer.put(buffer);
                if (buffer[buffer.length - 1] == 0x03) {
                    ((Buffer) byteBuffer).flip();
                    readData = new byte[byteBuffer.limit()];
                    byteBuffer.get(readData, 0, readData.length);
                    ((Buffer) byteBuffer).clear();
                    // A frame whose bytes 1 and 2 are both 0x46 must pass checkProtocol(). A
                    // failing frame is dropped here and is neither released to the writer nor
                    // appended as text.
                    if (readData.length > 4 && readData[1] == 0x46 && readData[2] == 0x46) {
                        if (!checkProtocol(readData)) {
                            readData = null;
                            return;
                        }
                        if (countDownLatch != null) {
                            countDownLatch.countDown();
                            countDownLatch = null;
                        }
                    } else if (readData.length > 4 && readData[1] == 0x00 && readData[2] == 0x00) {
                        // A frame with 0x00 in bytes 1 and 2 uses the byte-sum check.
                        // ByteProtoUtil.decode234 then rewrites it before the writer sees it and
                        // before it is appended as text.
                        if (checkPart(readData)) {
                            readData = ByteProtoUtil.decode234(readData);
                            if (countDownLatch != null) {
                                countDownLatch.countDown();
                                countDownLatch = null;
                            }
                        } else {
                            readData = null;
                            return;
                        }
                    }
                    // Every other completed frame also goes through the text path.
                    // ISO_8859_1 maps each byte to exactly one char, so offsets match the byte
                    // array.
                    Log.e("TAGGG", "主板返回数据===" + ByteUtil.bytesToHexString(readData));
                    try {
                        String s = new String(readData, StandardCharsets.ISO_8859_1);
                        mBuffer.append(s);
                        decode(mBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }


    }

    /**
     * Runs Protocol.calcSum over the frame text without STX and without the last three chars, and
     * compares the result, ignoring case, with the two chars before ETX. For a 10-char frame that
     * means chars 1 to 6 against chars 7 to 8. Any exception counts as a mismatch.
     */
    private boolean checkProtocol(byte[] readData) {
        try {
            String s = new String(readData, StandardCharsets.ISO_8859_1);
            String rf = s.substring(1, s.length() - 3);
            String rj = s.substring(s.length() - 3, s.length() - 1);

            String y = Protocol.calcSum(rf);
            return rj.equalsIgnoreCase(y);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same layout with a four-char CRC: TTProtocol.calcCRC runs from char 2 up to the
     * last five chars, and the result is compared with the four chars before the final one.
     */
    private boolean checkTT(String rb) {
        String y = TTProtocol.calcCRC(rb.substring(2, rb.length() - 5));
        String rf = rb.substring(rb.length() - 5, rb.length() - 1);
        return rf.equalsIgnoreCase(y);
    }

    /**
     * Adds bytes 1 through length-4 as unsigned values, XORs the sum with 0x84, keeps the low
     * byte, and formats it as two hex digits. For example, content bytes 0x00, 0x00 and 0x10 sum
     * to 0x10 and XOR to 0x94, so the two bytes before ETX must read "94" in either case.
     */
    private boolean checkPart(byte[] readData) {
        byte[] contentBuffer = new byte[readData.length - 4];
        byte[] sumBuffer = new byte[2];
        System.arraycopy(readData, 1, contentBuffer, 0, contentBuffer.length);
        System.arraycopy(readData, readData.length - 3, sumBuffer, 0, 2);
        int sum = 0;
        for (byte b : contentBuffer) {
            sum += b & 0xFF;
        }
        sum ^= 0x84;
        sum &= 0xFF;
        String y = Integer.toHexString(sum);
        if (y.length() < 2) {
            y = "0" + y;
        }
        String sumText = new String(sumBuffer);
        return y.equalsIgnoreCase(sumText);
    }

    public abstract void connect(BluetoothDevice device);

    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract void stop();

    public abstract String getBtName();

    public abstract boolean writeByte(byte[] out);

    public abstract byte[] writeSync(byte[] out);

    public abstract void writeSync(byte[] out, long timeout, BtUtil btUtil);

    public abstract byte[] writeSync(byte[] out, long timeout);

    public abstract byte[] writeSync(byte[] out, long timeout, String order);

    /**
     * Arms the latch before sending, so a reply that arrives mid-send is still captured. Slices
     * are mtu bytes long, with a 150 ms pause after each: 45 bytes at mtu 20 give slices of 20, 20
     * and 5. An exact multiple of mtu ends with an empty slice that is still passed to writeByte.
     * Returns the reply, or null after a failed write or when no reply arrives within timeOut.
     */
    public byte[] writeSplit(byte[] out, long timeOut) {
        LogActivity.addLog(ByteUtil.bytesToHexString(out), "App发送");
        countDownLatch = new CountDownLatch(1);
        readData = null;
        int i = out.length / mtu;
        int left = out.length % mtu;
        for (int m = 0; m <= i; m++) {
            if (m < i) {
                byte[] send = new byte[mtu];
                System.arraycopy(out, m * mtu, send, 0, mtu);
                boolean result = writeByte(send);
                Log.e("TAGGG", "result===" + result);
                if (!result) {
                    countDownLatch.countDown();
                    return null;
                }
            } else {
                byte[] send = new byte[left];
                System.arraycopy(out, m * mtu, send, 0, left);
                boolean result = writeByte(send);
                Log.e("TAGGG", "result===" + result);
                if (!result) {
                    countDownLatch.countDown();
                    return null;
                }
            }

            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // decode() nulls the field once it releases the latch, so a reply that arrived during
            // sending skips the wait.
            if (countDownLatch != null) {
                countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }
}
