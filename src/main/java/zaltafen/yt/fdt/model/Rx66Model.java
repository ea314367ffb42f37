/*
 * Turns a firmware file into 512-byte blocks kept in a local SQLite table, then sends them to a
 * device over the serial port and checks the result. parse checks and decodes the file, and
 * decodeData splits its S3 records into FF-padded blocks stored as burn_data rows flagged "code".
 * fireCode and checkSum read those rows back, so parse has to run before them; shakeHand is a
 * fixed command exchange meant to come before fireCode. Every frame passes through send, which
 * turns hex text into bytes, and receive, which writes them and returns the reply as hex text.
 * Each phase reports progress through CallBack under its own flag, and oldProgress is shared
 * between decodeData and fireCode.
 */
package zaltafen.yt.fdt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.LocalHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class Rx66Model {

    /**
     * The flag names the phase (101 parse, 201 handshake, 202 block write, 203 checksum) and
     * progress is a value within that phase.
     */
    public interface CallBack {
        void onProgress(int flag, int progress);
    }

    private final boolean isLog = false;
    private final Context context;
    private final CallBack callBack;

    public Rx66Model(Context context, CallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    /**
     * Reports 0 to 30 itself; decodeData continues the same flag up to 90.
     */
    public void parse(String mot_name) throws Exception {
        String mot_file = PathModel.getYtFiles(context) + mot_name;
        callBack.onProgress(101, 0);
        File fFile = new File(mot_file);
        String str = BurnModel.checkFile(fFile, context);//file message
        byte[] temp;

        // An empty message from checkFile means the file passed; any text is the failure reason.
        if (TextUtils.isEmpty(str)) {
            callBack.onProgress(101, 10);

            Thread.sleep(100);
            callBack.onProgress(101, 15);
            temp = BurnModel.getByte(fFile);//get bytes;
            callBack.onProgress(101, 20);
            // parseMOT and BurnModel.decode turn the raw bytes into line-based text that
            // decodeData scans for S3 records.
            String sTempFileData = NativeHandler.parseMOT(context, temp);
            callBack.onProgress(101, 25);
            str = BurnModel.decode(sTempFileData, context);
            callBack.onProgress(101, 30);
            decodeData(str);
        } else {
            // A failed check marks the fdt_mot row for this name with flag Y before the message is
            // thrown; closeLink runs even if the update fails.
            try {
                SQLiteDatabase db;
                String sql;
                db = DnHelper.getDBHelper(context).openLink();
                sql = "update fdt_mot set flag=? where mot_name=?";
                db.execSQL(sql, new String[]{"Y", mot_name});
            } finally {
                DnHelper.getDBHelper(context).closeLink();
            }
            throw new Exception(str);
        }
    }

    /**
     * Only changes in this value are reported. decodeData and fireCode both use it and it is never
     * reset, so the two phases share it.
     */
    private int oldProgress = 0;

    /**
     * Makes two passes over the text: the first only counts lines for progress, the second builds
     * blocks in key2 with count bytes in it. A block is inserted each time count reaches 512.
     */
    private void decodeData(String DataCode) throws IOException {
        String sData, key;// last written address
        String address;// start address of the current block
        BufferedReader reader;
        StringBuilder key2 = new StringBuilder();
        int i = 0;

        // key starts equal to the first block address, so a first record at FFF80000 gives sub 0
        // and needs no padding.
        key = "FFF80000";
        SQLiteDatabase db;
        try {
            // Only earlier "code" rows are deleted, so rows under other flags such as "data" stay.
            // This delete runs before the transaction and is not undone if decoding later fails.
            db = LocalHelper.getDBHelper(context).openLink();
            String sql = "delete from burn_data where flag = ?";
            db.execSQL(sql, new String[]{"code"});
            callBack.onProgress(101, 33);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(DataCode.getBytes());
            InputStreamReader InputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(InputStreamReader);
            callBack.onProgress(101, 36);
            // Only counts lines; the stream is then rebuilt because this reader is used up.
            while ((sData = reader.readLine()) != null) {
                ++i;
            }
            int i_count = i;
            inputStream = new ByteArrayInputStream(DataCode.getBytes());
            InputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(InputStreamReader);
            i = 0;
            int count = 0;
            // Block size in bytes, so each stored data string holds 1024 hex characters.
            int MAxRecSize = 512;
            address = "FFF80000";

            // endTransaction rolls back unless setTransactionSuccessful was reached, so a failure
            // stores none of this file's blocks.
            db.beginTransaction();
            try {
                while ((sData = reader.readLine()) != null) {
                    // Other record types add no bytes and only move progress on.
                    if (sData.startsWith("S3")) {
                        // Characters 2-3 give the byte count, which covers the 4 address bytes,
                        // the data and 1 trailing checksum byte, hence rec_len - 5 data bytes
                        // below. Example: count 15 hex = 21 gives 16 data bytes.
                        int rec_len = Integer.valueOf(sData.substring(2, 4), 16);
                        String addr = sData.substring(4, 12);
                        long big1 = Long.valueOf(addr, 16);
                        long big2 = Long.valueOf(key, 16);
                        // Distance from the last written byte; 1 means contiguous, and 1 or less
                        // adds no padding.
                        long sub = big1 - big2;
                        // A small gap is padded with FF, storing each block that fills. Example: last byte at
                        // FFF80010 and next record at FFF80014 give sub 4, so 3 FF bytes.
                        if (sub > 1 && sub < MAxRecSize) {
                            for (long a = 1; a < sub; a++) {
                                key2.append("FF");
                                count++;
                                if (count == MAxRecSize) {
                                    ContentValues values = new ContentValues();
                                    values.put("address", address);
                                    values.put("data", key2.toString());
                                    values.put("flag", "code");
                                    db.insert("burn_data", null, values);
                                    // The next block starts 512 (200 hex) further on, e.g.
                                    // FFF80000 becomes FFF80200.
                                    address = String.format("%X", Long.valueOf(Long.valueOf(address, 16) + MAxRecSize));
                                    key2 = new StringBuilder();
                                    count = 0;
                                }
                            }
                        } else if (sub >= MAxRecSize) {
                            while (count < MAxRecSize) {
                                count++;
                                key2.append("FF");
                            }
                            if (count == MAxRecSize) {
                                ContentValues values = new ContentValues();
                                values.put("address", address);
                                values.put("data", key2.toString());
                                values.put("flag", "code");
                                db.insert("burn_data", null, values);
                                key2 = new StringBuilder();
                                count = 0;
                            }
                            int len = (int) (Long.valueOf(addr, 16) % MAxRecSize);
                            address = String.format("%X", Long.valueOf(Long.valueOf(addr, 16) - (len)));
                            for (int a = 0; a < len; a++) {
                                count++;
                                key2.append("FF");
                            }
                        }
                        // Copies each data byte, two hex characters at offset 12 + 2x, and moves
                        // key to that byte's address so the next record's gap can be measured.
                        for (int x = 0; x < rec_len - 5; x++) {
                            key = String.format("%X", Long.valueOf(Long.valueOf(sData.substring(4, 12), 16) + (x)));
                            key2.append(sData.substring(12 + (x * 2), 14 + (x * 2)));
                            count++;
                            if (count == MAxRecSize) {
                                ContentValues values = new ContentValues();
                                values.put("address", address);
                                values.put("data", key2.toString());
                                values.put("flag", "code");
                                db.insert("burn_data", null, values);
                                address = String.format("%X", Long.valueOf(Long.valueOf(address, 16) + MAxRecSize));
                                key2 = new StringBuilder();
                                count = 0;
                            }
                        }
                    }
                    // Maps line index to 40..99. Example: 200 lines and i = 100 give 100/200*60 +
                    // 40 = 70.
                    int key1 = (int) (i * 1.0f / i_count * 60) + 40;
                    ++i;
                    if (oldProgress != key1) {
                        oldProgress = key1;
                        callBack.onProgress(101, key1);
                    }
                }
                // The last block that is not full is padded with FF and stored too.
                if (count > 0) {
                    while (count < MAxRecSize) {
                        count++;
                        key2.append("FF");
                    }
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("data", key2.toString());
                    values.put("flag", "code");
                    db.insert("burn_data", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Runs even when decoding throws.
            LocalHelper.getDBHelper(context).closeLink();
        }
        callBack.onProgress(101, 90);
    }

    /**
     * Each send waits for the given number of reply bytes. Only the first two replies are
     * compared; the rest must only arrive in time.
     */
    public void shakeHand() throws Exception {
        Thread.sleep(2000);
        callBack.onProgress(201, 0);
        // Sends ten zero bytes and needs the single byte 00 back, else comm_error is thrown.
        getAck("00 00 00 00 00 00 00 00 00 00", "00");
        callBack.onProgress(201, 5);
        // The reply must be exactly C1; any other reply is appended to the thrown message.
        String rStr = send("55", 1);
        if (!rStr.equals("C1"))
            throw new Exception("PCB板程式不匹配\n" + YTConstants.PLEASE_CONTACT + "-" + rStr);
        callBack.onProgress(201, 10);
        // The byte before the trailing 03 is the check byte calBCC produces: 00+01+38 = 39, and
        // 100-39 = C7.
        send("01 00 01 38 C7 03", 6);
        String temp = "00 01 38";
        String s1 = "01" + calBCC(temp) + "03";
        callBack.onProgress(201, 15);
        // The frames that start with 81 wait for longer replies (30, 14, 64, 19 bytes).
        send("81 00 01 38 C7 03", 30);
        callBack.onProgress(201, 20);
        send("01 00 02 36 00 C8 03", 6);
        callBack.onProgress(201, 25);
        send("01 00 09 32 00 F4 24 00 07 27 0E 00 71 03", 6);
        callBack.onProgress(201, 30);
        send("81 00 01 32 CD 03", 14);
        callBack.onProgress(201, 35);
        send("01 00 05 34 00 01 C2 00 04 03", 6);
        callBack.onProgress(201, 40);
        Thread.sleep(100);
        callBack.onProgress(201, 43);
        // The port setting is switched through SerialModel between short pauses, and every later
        // frame uses the new setting.
        SerialModel mSerialModel = new SerialModel(context);
        mSerialModel.change(1152);
        callBack.onProgress(201, 46);
        Thread.sleep(100);
        callBack.onProgress(201, 50);
        send("01 00 01 00 FF 03", 6);
        callBack.onProgress(201, 55);
        send("01 00 01 2C D3 03", 6);
        callBack.onProgress(201, 60);
        send("81 00 01 2C D3 03", 6);
        callBack.onProgress(201, 65);
        send("01 00 01 3A C5 03", 6);
        callBack.onProgress(201, 70);
        send("81 00 01 3A C5 03", 64);
        callBack.onProgress(201, 75);
        send("01 00 01 4F B0 03", 6);
        callBack.onProgress(201, 80);
        send("81 00 01 4F B0 03", 19);
        callBack.onProgress(201, 85);
        callBack.onProgress(201, 90);
        String s3 = "01 00 02 50 00 AE 03";
        send(s3, 6);
        callBack.onProgress(201, 95);
        callBack.onProgress(201, 100);
    }

    /**
     * Reads the stored code blocks in address order and sends each as an address frame and then a
     * data frame. Throws file_error if parse stored no blocks.
     */
    public void fireCode() throws Exception {
        int f = 0;
        SQLiteDatabase db = null;
        String address, data, temp, sum, str;
        Cursor cursor = null;

        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag = ? order by address";
            cursor = db.rawQuery(sql, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                address = cursor.getString(index_address);
                data = cursor.getString(index_data);
                // End of the block as 8 hex digits, e.g. FFF80000 gives FFF801FF.
                String end_ad = String.format("%08X", Long.parseLong(address, 16) + 511L);
                // The length 09 covers command 13 plus the two 4-byte addresses; the frame is then
                // wrapped as 01, payload, check byte, 03.
                temp = "00 09 13" + address + end_ad;
                sum = "01" + calBCC(temp) + "03";
                send(sum, 6);
                // Length 0201 hex = 513 covers command 13 plus the 512 data bytes; this frame is
                // wrapped with 81 instead of 01.
                String temp1 = "02 01 13" + data;
                str = "81" + calBCC(temp1) + "03";
                send(str, 6);
                // Computed before f is incremented, so values run from 0 up to just under 95.
                int progress = (int) (f * 1.0f / cursor.getCount() * 95);
                f++;
                if (oldProgress != progress) {
                    oldProgress = progress;
                    callBack.onProgress(202, progress);
                }
            }
        } finally {
            // The cursor and link are closed even when a send throws.
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * 计算CheckSum
     */
    public void checkSum() throws Exception {
        // Sends the read-checksum frame, then sends its 6-byte reply back as the next frame and
        // reads a 10-byte answer.
        callBack.onProgress(203, 0);
        String ack_data;
        //getUserSum
        String getSum = getUserSum(context);
        String user_sum = "01 00 02 4D 00 B1 03";
        ack_data = send(user_sum, 6);
        callBack.onProgress(203, 50);
        ack_data = send(ack_data, 10);
        // receive returns at least 10 bytes (20 characters) or throws, so characters 8-15, reply
        // bytes 4 to 7, are always in range. If getUserSum found no rows it returns an empty
        // string, which never matches.
        String readSum = ack_data.substring(8, 16);
        //验证读取的校验码和本地记算的校验码
        if (!getSum.equals(readSum)) {
            LogModel.i("YT**Rx66Model", "checkSum error");
            throw new Exception("校验码比对失败，" + readSum);
        }
        getDataSum(context);
        String data_sum = "01 00 02 4D 20 91 03";
        ack_data = send(data_sum, 6);
        ack_data = send(ack_data, 10);
        callBack.onProgress(203, 95);
    }

    /**
     * Adds every byte of the code blocks and counts them, then adds FF for each byte of a 100000
     * hex byte area not covered. Example: one block of 512 FF bytes gives 512*255 +
     * 255*(1048576-512) = 255*1048576, printed as 0FF00000. While count stays within 100000 hex,
     * the sum fits in an int. Returns an empty string when there are no code rows.
     */
    private String getUserSum(Context context) {
        SQLiteDatabase db;
        Cursor cursor = null;
        int val1, val;
        val1 = 0;
        int count = 0;

        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag=? order by address";
            cursor = db.rawQuery(sql, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }
            int index_data = cursor.getColumnIndex("data");
            LogModel.i("YT**Rx66Model", "cr," + cursor.getCount());
            String temp;
            while (cursor.moveToNext()) {
                temp = cursor.getString(index_data);
                for (int i = 0; i < temp.length() / 2; i++) {
                    String byyy = temp.substring((i) * 2, (i) * 2 + 2);
                    val = Integer.parseInt(byyy, 16);
                    val1 += val;
                    count++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        LogModel.i("YT**Rx66Model", "value," + String.format("%08X", val1));
        LogModel.i("YT**Rx66Model", "count," + count);
        // 0xFFFFF - count + 1 is the number of uncovered bytes in the 100000 hex byte area.
        int l = 0xFFFFF - count + 1;
        String getCheckSum = String.format("%08X", 0xff * l + val1);
        LogModel.i("YT**Rx66Model", "user sum," + getCheckSum);
        return getCheckSum;
    }

    /**
     * Same byte sum over rows flagged "data", but with no FF fill; returns an empty string when
     * there are no such rows.
     */
    private String getDataSum(Context context) {
        SQLiteDatabase db;
        Cursor cursor = null;
        int val, val1;
        val1 = 0;
        int count = 0;

        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag=? order by address";
            cursor = db.rawQuery(sql, new String[]{"data"});
            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }
            int index_data = cursor.getColumnIndex("data");
            LogModel.i("YT**Rx66Model", "cr," + cursor.getCount());
            String temp;
            while (cursor.moveToNext()) {
                temp = cursor.getString(index_data);
                for (int i = 0; i < temp.length() / 2; i++) {
                    String byyy = temp.substring((i) * 2, (i) * 2 + 2);
                    val = Integer.parseInt(byyy, 16);
                    val1 += val;
                    count++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        LogModel.i("YT**Rx66Model", "value," + String.format("%08X", val1));
        LogModel.i("YT**Rx66Model", "count," + count);
        String getCheckSum = String.format("%08X", val1);
        LogModel.i("YT**Rx66Model", "data sum," + getCheckSum);
        return getCheckSum;
    }

    /**
     * The expected reply length is ack.length()/2 bytes, e.g. "00" waits for one byte. An empty
     * ack skips the comparison.
     */
    private void getAck(String send, String ack) throws Exception {
        String rStr = send(send.replace(" ", ""), ack.length() / 2);
        if (ack.isEmpty()) return;
        if (!ack.equals(rStr)) {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
        }
    }

    /**
     * Strips spaces and turns each pair of hex characters into one byte, e.g. "55" becomes 0x55.
     * An odd trailing character is dropped. Null or empty data returns null without touching the
     * port.
     */
    private String send(String data, final int data_count) throws Exception {
        byte[] send_data;
        String rStr;
        if (data != null && !data.isEmpty()) {
            data = data.replace(" ", "");
            send_data = new byte[(data.length() / 2)];
            for (int i = 0; i < (data.length() / 2); i++) {
                send_data[i] = (byte) (Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16) & 0xff);
            }
            rStr = receive(send_data, data_count);
            return rStr;
        }
        return null;
    }

    /**
     * Purges both port buffers before writing so stale bytes are not taken as the reply. It then
     * reads at most 1000 times with 1 ms pauses, appending each byte as two uppercase hex digits.
     * The result can hold more than data_count bytes; if the count is not reached by the last
     * read, comm_error is thrown.
     */
    public static String receive(byte[] send_data, int data_count) throws Exception {
        if (send_data == null || send_data.length == 0) {
            return null;
        }
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error));
        }
        StringBuilder reChar = new StringBuilder();
        mSerialPort.purgeHwBuffers(true, true);
        Thread.sleep(1);
        mSerialPort.write(send_data);
        int DecTextM, reCNT;
        byte[] reBytes = new byte[data_count];
        for (int i = 0; i < 1000; i++) {
            reCNT = mSerialPort.read(reBytes);
            for (int m = 0; m < reCNT; m++) {
                DecTextM = (reBytes[m] & 0xff);
                reChar.append(String.format("%02X", DecTextM));
            }

            if (reChar.length() / 2 >= data_count) {
                break;
            }
            Thread.sleep(1);
            if (i == 999) {
                throw new Exception(MyApplication.getContext().getString(R.string.comm_error));
            }
        }
        return reChar.toString();
    }

    /**
     * Sums the bytes modulo 256, correcting signed values into 0..255, and appends 100 hex minus
     * that sum (0 when the sum is 0), so all bytes together sum to 0 modulo 256. Example: 00 01 38
     * gets C7 appended.
     */
    public static String calBCC(String sendStr) {
        byte[] temp = StringUtils.StringToByteArray(sendStr);
        byte[] BCC_b = null;
        if (temp != null) {
            BCC_b = new byte[temp.length + 1];
            System.arraycopy(temp, 0, BCC_b, 0, temp.length);
            int BCC = 0;
            for (byte data : temp) {
                BCC += data;
                if (BCC > 0xff) {
                    BCC -= 0x100;
                } else if (BCC < 0) {
                    BCC += 0x100;
                }
            }
            BCC = BCC != 0 ? (0x100 - BCC) : 0;
            BCC_b[BCC_b.length - 1] = (byte) (BCC & 0xFF);
        }
        return StringUtils.ByteArrayToString(BCC_b);
    }
}
