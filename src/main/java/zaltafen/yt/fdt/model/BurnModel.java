/*
 * Supports burning: it checks and reads a burn file, unpacks and validates its JSON content,
 * records upgrades in SQLite, and exchanges data with the device over the application's serial
 * port. Every serial exchange follows the same pattern: drain pending input with one read, pause
 * 10 ms, write, then poll up to 100 reads 10 ms apart until enough bytes arrive, else throw. send,
 * getAck and getData hold the BurnModel.class lock for the whole exchange. Replies come back as
 * uppercase hex strings, except in getData, which returns raw bytes.
 */
package zaltafen.yt.fdt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;

import com.fenvoto.model.db.UpHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.Md5Model;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class BurnModel {
    /**
     * Returns an empty string when the file exists and is non-empty; otherwise it returns the
     * missing-file or empty-file text followed by the back-to-login text.
     */
    public static String checkFile(File mFile, Context context) {
        String tips = "";
        if (mFile.exists()) {
            if (mFile.length() == 0) {
                tips += context.getString(R.string.burn_file_null) + context.getString(R.string.enter)
                        + context.getString(R.string.back_login_page);
            }
        } else {
            tips += context.getString(R.string.burn_file_none) + context.getString(R.string.enter)
                    + context.getString(R.string.back_login_page);
        }
        return tips;
    }

    public static byte[] getByte(File mFile) throws IOException {
        FileInputStream fis = new FileInputStream(mFile);
        int cnt = fis.available();
        byte[] bytes = new byte[cnt];
        fis.read(bytes);
        fis.close();
        return bytes;
    }

    /**
     * All six keys must be present, because getString throws otherwise. The result is the
     * Base64-decoded MOTFILE. It is rejected if DUEDATE has passed, if its MD5 differs from MOTMD5
     * decoded and turned into hex, or if ENCUSER is not one of two accepted values. ENCTIME and
     * ENCMAC are read but never checked.
     */
    public static String decode(String data, Context context) throws Exception {
        if (data == null || data.isEmpty()) {
            throw new Exception("APK error");
        }
        JSONObject jsonObject = new JSONObject(data);
        String motfile = jsonObject.getString("MOTFILE");
        String enctime = jsonObject.getString("ENCTIME");
        String encmac = jsonObject.getString("ENCMAC");
        String duedate = jsonObject.getString("DUEDATE");
        String motmd5 = jsonObject.getString("MOTMD5");

        String encuser = jsonObject.getString("ENCUSER");
        String result = new String(Base64.decode(motfile.getBytes(), Base64.DEFAULT));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The due date parses to midnight at the start of that day, so the check below already
        // fails at any time on the due day itself.
        java.util.Date due = sdf.parse(duedate);
        LogModel.i("YT**BurnModel", "due," + due);
        Date now = new Date();
        if (now.after(due))
            throw new Exception(context.getString(R.string.fdt_warn1));
        String getMd5 = Md5Model.MD5(result);
        // bytes2hex yields uppercase digits, and the equals below is case-sensitive.
        String md5 = bytes2hex(Base64.decode(motmd5.getBytes(), Base64.DEFAULT));
        if (!md5.equals(getMd5)) {
            throw new Exception(context.getString(R.string.fdt_warn2) + "MD5");
        }
        LogModel.i("YT**BurnModel", "encuser:" + encuser);

        if (!"49507".equals(encuser))
            if (!"29079".equals(encuser))
                throw new Exception(context.getString(R.string.fdt_warn2) + "User");
        return result;
    }

    /**
     * Produces two uppercase hex digits per byte, high nibble first; masking after the shift
     * removes sign extension, so byte -1 gives FF.
     */
    private static String bytes2hex(byte[] bytes) {
        if (bytes == null) return "";
        final String HEX = "0123456789ABCDEF";
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte aBuf : bytes) {
            result.append(HEX.charAt((aBuf >> 4) & 0x0f)).append(HEX.charAt(aBuf & 0x0f));
        }
        return result.toString();
    }

    /**
     * Inserts one icver_upgrade row from the bundle's mfg, chip_name and version_code strings plus
     * the current time. closeLink sits in finally so the link closes even if the insert throws.
     */
    public static void saveUpData(Context context, Bundle bundle) {
        SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg", bundle.getString("mfg"));
            cv.put("chip_name", bundle.getString("chip_name"));
            cv.put("version_code", bundle.getString("version_code"));
            cv.put("date", TimeModel.getCurrentTime(20));
            sql.insert("icver_upgrade", null, cv);
            LogModel.i("YT**BurnModel", bundle.toString());
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }

    public static synchronized void getAck(String sendStr, String recData) throws Exception {
        // The expected byte count is half of recData's hex length, e.g. "0600" waits for 2 bytes.
        String rStr = send(sendStr.replace(" ", ""), recData.length() / 2);
        // an empty expected reply means no check
        if (recData.isEmpty()) {
            // The data has still been sent: with rcvCount 0, sendRx stops after its first poll,
            // since zero collected bytes already meets the count.
            return;
        }
        // rStr is uppercase hex without spaces, so recData must use that form to match.
        if (!recData.equals(rStr)) {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
        }
    }

    public static String send(String sendStr, int rcvCount) throws Exception {
        synchronized (BurnModel.class) {
            if (sendStr == null || sendStr.isEmpty()) {
                return null;
            }
            String s = sendStr.replace(" ", "");
            // Each pair of hex characters becomes one byte, and an odd trailing character is
            // ignored, e.g. "58 01 0" sends 58 01. Non-hex text makes parseInt throw
            // NumberFormatException.
            int len = s.length() / 2;
            byte[] sendData = new byte[len];
            for (int i = 0; i < len; i++) {
                sendData[i] = (byte) (Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16) & 0xff);
            }
            return sendRx(sendData, rcvCount);
        }
    }

    public static String sendRx(byte[] sendData, int rcvCount) throws Exception {
        if (sendData == null || sendData.length == 0) {
            return null;
        }
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error));
        }
        StringBuilder recvHex = new StringBuilder();
        // discard any pending input before writing
        byte[] buffer = new byte[1024];
        mSerialPort.read(buffer);
        Thread.sleep(10);
        mSerialPort.write(sendData);
        // Each read takes at most rcvCount bytes, but reads accumulate, so the result can exceed
        // rcvCount bytes when a later read brings more than was missing.
        byte[] recv = new byte[rcvCount];
        for (int i = 0; i < 100; i++) {
            int recvCount = mSerialPort.read(recv);
            for (int m = 0; m < recvCount; m++) {
                recvHex.append(String.format("%02x", recv[m] & 0xff).toUpperCase());
            }
            // The loop stops once at least rcvCount bytes are collected; the hundredth poll that
            // falls short throws.
            if (recvHex.length() / 2 >= rcvCount) {
                break;
            }
            Thread.sleep(10);
            if (i == 99) {
                throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
            }
        }
        return recvHex.toString();
    }

    /**
     * Returns data followed by its check byte: the two's complement of the byte sum, so that all
     * bytes add up to 00 (the boot-mode SUM). Example: 58 01 00 gives 58 01 00 A7.
     */
    public static byte[] calBCC(byte[] data) {
        byte[] result = new byte[data.length + 1];
        System.arraycopy(data, 0, result, 0, data.length);
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        // The final & 0xff turns a sum that is already a multiple of 256 into check byte 00 rather
        // than 0x100.
        result[data.length] = (byte) ((0x100 - (sum & 0xff)) & 0xff);
        return result;
    }

    /**
     * Sends a one-byte inquiry (hex, e.g. "20") and returns the whole reply: head (command +
     * 0x10), a size field of sizeLen bytes, size data bytes and the SUM. Throws on a wrong head,
     * a short reply or a wrong SUM.
     */
    public static byte[] getData(String cmd, int sizeLen) throws Exception {
        synchronized (BurnModel.class) {
            ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
            if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
                throw new MyException(MyApplication.getContext().getString(R.string.comm_error));
            }
            // cmd is a single hex byte such as "20". The expected head adds 0x10 and wraps at
            // 0xFF, so "20" expects 0x30 and "F0" expects 0x00.
            byte[] send = new byte[]{(byte) (Integer.parseInt(cmd.trim(), 16) & 0xff)};
            int head = ((send[0] & 0xff) + 0x10) & 0xff;
            byte[] buffer = new byte[1024];
            mSerialPort.read(buffer);
            Thread.sleep(10);
            mSerialPort.write(send);
            java.io.ByteArrayOutputStream recv = new java.io.ByteArrayOutputStream();
            int frameLen = -1;
            for (int i = 0; i < 100; i++) {
                int n = mSerialPort.read(buffer);
                if (n > 0) {
                    recv.write(buffer, 0, n);
                }
                byte[] r = recv.toByteArray();
                // Once the head and size field have arrived, the frame length is fixed: head,
                // sizeLen big-endian size bytes, size data bytes and one SUM byte. Example: cmd
                // "20" with sizeLen 1 and reply 30 02 AA BB SUM gives 1 + 1 + 2 + 1 = 5.
                if (frameLen < 0 && r.length >= 1 + sizeLen) {
                    if ((r[0] & 0xff) != head) {
                        throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
                    }
                    int size = 0;
                    for (int k = 0; k < sizeLen; k++) {
                        size = (size << 8) | (r[1 + k] & 0xff);
                    }
                    frameLen = 1 + sizeLen + size + 1;
                }
                // Bytes beyond frameLen are dropped. The frame passes when all of its bytes add to
                // 0 mod 256, which is the same rule calBCC uses when it appends its check byte.
                if (frameLen > 0 && r.length >= frameLen) {
                    byte[] frame = new byte[frameLen];
                    System.arraycopy(r, 0, frame, 0, frameLen);
                    int sum = 0;
                    for (byte b : frame) {
                        sum += b & 0xff;
                    }
                    if ((sum & 0xff) != 0) {
                        throw new Exception(MyApplication.getContext().getString(R.string.bcc_error));
                    }
                    return frame;
                }
                Thread.sleep(10);
            }
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
        }
    }

    /**
     * Sends data and waits for the one-byte reply; anything but ack throws.
     */
    public static void sendReceiveOne(byte ack, byte[] data) throws Exception {
        // Only the first reply byte is compared. Empty data makes sendRx return null, which also
        // throws.
        String r = sendRx(data, 1);
        if (r == null || r.length() < 2 || Integer.parseInt(r.substring(0, 2), 16) != (ack & 0xff)) {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
        }
    }
}
