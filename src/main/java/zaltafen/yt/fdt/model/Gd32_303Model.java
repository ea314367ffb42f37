/*
 * Loads a firmware file, splits its hex records into address/data rows in the local burn_data
 * table, and later replays those rows to a chip over a serial port. parse runs the file's bytes
 * through NativeHandler.parseMOT and BurnModel.decode, and decodeData stores the resulting Intel
 * HEX text as rows flagged code. fireCode writes those rows and verifyCode reads them back, so
 * parse must run before either. shakeHand and setProtection send fixed command sequences. Every
 * exchange goes through send and receive, and the shared tag field picks their polling time and
 * write mode; progress is reported through CallBack.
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
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class Gd32_303Model {
    private final Context context;
    private final CallBack callBack;
    /**
     * Turned off only while decodeData stores rows, so rows are not logged one by one; every chip
     * phase sets it back to true, which enables the send and receive logging.
     */
    private boolean isLog = true;
    /**
     * Last percent reported; onProgress fires only when a newly computed percent differs. It is
     * shared by all phases and never reset.
     */
    private int oldProgress = 0;

    public Gd32_303Model(Context context, CallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    //1、解析MOT文件
    public void parse(String motName, int len) throws Exception {
        // The name is appended directly, so motName must be a file name inside the PathModel
        // directory.
        String motFile = PathModel.getYtFiles(context) + motName;
        callBack.onProgress(101, 0);
        File sourceFile = new File(motFile);
        // An empty result means the file passed the check. Any other text flags the fdt_mot row
        // for this name with Y and is then thrown as the error message.
        String retStr = BurnModel.checkFile(sourceFile, context);
        if (TextUtils.isEmpty(retStr)) {
            callBack.onProgress(101, 10);
            Thread.sleep(100);
            callBack.onProgress(101, 15);
            byte[] bytes = BurnModel.getByte(sourceFile);
            callBack.onProgress(101, 20);
            String data = NativeHandler.parseMOT(context, bytes);
            callBack.onProgress(101, 25);
            String str = BurnModel.decode(data, context);
            callBack.onProgress(101, 30);
            decodeData(str, len);//2、解析数据
        } else {
            try {
                SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
                String up = "update fdt_mot set flag=? where mot_name=?";
                sql.execSQL(up, new String[]{"Y", motName});
            } finally {
                DnHelper.getDBHelper(context).closeLink();
            }
            throw new Exception(retStr);
        }
    }

    private void decodeData(String data, int len) throws IOException {
        try {
            // Row logging stays off for the whole decode; the other phases switch it back on.
            isLog = false;
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String del = "delete from burn_data where flag = ?";
            // Removes rows left from an earlier file, so fireCode and verifyCode only see this
            // file's rows. The delete runs outside the transaction below and is not rolled back.
            sql.execSQL(del, new String[]{"code"});
            StringBuilder value = new StringBuilder();
            String address = "";
            String adrStart = "";
            boolean isSave = false;
            int lineCount = 0;
            int count = 0;
            int maxCount = len;
            int valueSize = 0;
            callBack.onProgress(101, 33);
            //1、获取总行数
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data.getBytes());
            InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
            BufferedReader reread = new BufferedReader(inputStreamReader);
            callBack.onProgress(101, 36);
            // This first pass only counts lines for the progress denominator. The text is read a
            // second time because BufferedReader cannot rewind.
            while (reread.readLine() != null) {
                lineCount++;
            }
            //2、生成对应的address,data,flag
            int pro;
            ByteArrayInputStream byteArrayInputStream1 = new ByteArrayInputStream(data.getBytes());
            InputStreamReader inputStreamReader1 = new InputStreamReader(byteArrayInputStream1);
            BufferedReader read = new BufferedReader(inputStreamReader1);
            // All inserts share one transaction, marked successful only once the end of the text
            // is reached. An exception part way skips that mark, so endTransaction rolls every
            // insert back.
            sql.beginTransaction();
            try {
                while (true) {
                    String line = read.readLine();
                    if (line == null) {
                        LogModel.i("YT**Gd32Model", "count," + count);
                        sql.setTransactionSuccessful();
                        break;
                    } else {
                        // Extended linear address record: characters 9–13 are the upper address
                        // half, so ":020000040800F2" gives adrStart "0800". Pending bytes are
                        // flushed because they belong to the previous segment; their address was
                        // fixed when their block began.
                        if (line.startsWith(":02000004")) {
                            adrStart = line.substring(9, 13);
                            if (value.length() != 0) {
                                isSave = true;
                            }
                        } else if (line.startsWith(":00000001")) {
                            if (value.length() != 0) {
                                isSave = true;
                            }
                            LogModel.i("YT**Gd32Model", "end");
                        } else if (line.startsWith(":040000") && !line.startsWith("00", 7)) {
                            LogModel.i("YT**Gd32Model", ":040000");
                        } else {
                            // Data record. The address is taken only from the first line of a
                            // block: adrStart "0800" with ":10000000…" gives "08000000". Later
                            // lines' offsets are not read, so their bytes are appended as if they
                            // followed on.
                            if (valueSize == 0) {
                                address = adrStart + line.substring(3, 7);
                            }
                            // Byte count comes from characters 1–3 in hex ("10" means 16 bytes),
                            // and data bytes begin at character 9.
                            int len1 = Integer.valueOf(line.substring(1, 3), 16);
                            for (int m = 0; m < len1; m++) {
                                value.append(line.substring(9 + m * 2, 11 + m * 2));
                                valueSize++;
                                // The block closes at exactly len bytes, but the flush waits until
                                // the whole line is processed. With len 256 and 16-byte lines,
                                // every sixteenth line completes a row of 512 hex characters.
                                if (valueSize == maxCount) {
                                    isSave = true;
                                }
                            }
                        }
                        if (isSave) {
                            if (isLog) {
                                LogModel.d("YT**Gd32Model", "address," + address);
                                LogModel.d("YT**Gd32Model", "value," + value);
                            }
                            ContentValues cv = new ContentValues();
                            cv.put("address", address);
                            cv.put("data", value.toString());
                            cv.put("flag", "code");
                            sql.insert("burn_data", null, cv);
                            isSave = false;
                            value = new StringBuilder();
                            valueSize = 0;
                        }
                        // Maps line position onto 40–98. With lineCount 1000 and count 500, 0.5 ×
                        // 59 = 29.5, truncated to 29, plus 40 gives 69.
                        pro = (int) (count * 1f / lineCount * 59f) + 40;//给界面显示的值
                        count++;
                        if (oldProgress != pro) {
                            oldProgress = pro;
                            callBack.onProgress(101, pro);
                        }
                    }
                }
            } finally {
                sql.endTransaction();
            }
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    //2、握手
    private int tag;

    /**
     * Makes up to three rounds to sync with the chip and get 79 for the address frame below. A
     * failing round is logged, waits 1 s and retries, and only the third failure is rethrown. If
     * all rounds end without 79 and without throwing, execution still continues to the final
     * commands.
     */
    public void shakeHand() throws Exception {
        Thread.sleep(2000);
        callBack.onProgress(201, 0);
        String rStr = "";
        tag = 50;
        isLog = true;
        for (int r = 0; r < 3; r++) {
            try {
                // 尝试与芯片建立连接
                for (int i = 0; i < 5; i++) {
                    try {
                        // Sync byte 7F. A 79 or 1F reply ends the loop, as does 3F or FF, which
                        // then raises the init error. Failed sends leave rStr unchanged, so five
                        // failures from "" give the connection error.
                        rStr = send("7F", 1, 200);
                        if ("79".equals(rStr) || "1F".equals(rStr)) {
                            break;
                        } else if (rStr.equals("3F") || rStr.equals("FF")) {
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                callBack.onProgress(201, 10 + r * 20);
                if (rStr == null || rStr.isEmpty()) {
                    throw new Exception("与芯片建立通讯连接失败，请关送电重试");
                }
                if ("3F".equals(rStr) || rStr.equals("FF")) {
                    throw new Exception("芯片初始化失败，请关送电后重试");
                }
                // 校验芯片类型
                try {
                    // Expects seven bytes starting 7904. If both sends throw, rStr keeps the
                    // earlier sync reply, which fails the 7904 test.
                    rStr = send("06 F9", 7, 100);
                    if (rStr == null) {
                        rStr = send("06 F9", 7, 100);
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Gd32Model", e);
                }
                if (rStr == null || !rStr.startsWith("7904")) {
                    throw new Exception("目标芯片类型验证错误，请确认拨码后，关送电重试" + rStr);
                }
                for (int i = 0; i < 3; i++) {
                    try {
                        // 11 EE is a command byte followed by its complement (11 XOR EE = FF), the
                        // same read command verifyCode uses. A 1F reply, meaning refused, takes
                        // the branch below.
                        rStr = send("11 EE", 1, tag);
                        if ("79".equals(rStr) || "1F".equals(rStr)) {
                            break;
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**Gd32Model", e);
                    }
                }
                callBack.onProgress(201, 15 + r * 20);
                if ("1F".equals(rStr)) {
                    // On refusal, 92 6D 79 is sent up to twice, and a 79 reply is followed by a 5
                    // s wait. The code then re-syncs with 7F 7F, repeats 06 F9 and repeats 11 EE
                    // before the address frame.
                    rStr = send("92 6D 79", 1, tag);
                    if ("1F".equals(rStr)) {
                        rStr = send("92 6D 79", 1, tag);
                    }
                    if (rStr.equals("79")) {
                        Thread.sleep(5000);
                    }
                    Thread.sleep(50);
                    for (int i = 0; i < 5; i++) {
                        try {
                            rStr = send("7F 7F", 1, tag);
                            if ("79".equals(rStr) || "1F".equals(rStr)) {
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                        Thread.sleep(50);
                    }
                    try {
                        rStr = send("06 F9", 7, tag);
                    } catch (Exception e) {
                        LogModel.printEx("YT**Gd32Model", e);
                    }
                    rStr = send("11 EE", 1, tag);
                }
                // Address 08 00 00 00 followed by its XOR 08, the same frame layout fireCode
                // builds with calBCC.
                rStr = send("08 00 00 00 08", 1, tag);
                callBack.onProgress(201, 20 + r * 20);
                if ("79".equals(rStr)) {
                    break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Gd32Model", e);
                if (r >= 2) {
                    throw new Exception(e.getMessage());
                }
                Thread.sleep(1000);
            }
        }
        // 03 FC is length 03 with its complement, built the same way verifyCode builds it. It asks
        // for 4 bytes, so 5 replies are expected: one acknowledgement plus the data. The data is
        // not checked.
        send("03 FC", 5, tag);
        callBack.onProgress(201, 70);
        send("00 FF", 15, 100);
        callBack.onProgress(201, 80);
        // Of these closing commands, only 43 BC has its reply compared, and a wrong reply throws.
        // A failure of FF 00 is only logged.
        getAck("43 BC", "79", 300);
        callBack.onProgress(201, 90);
        try {
            send("FF 00", 1, 300);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        callBack.onProgress(201, 100);
    }

    //3、执行烧写程序
    public void fireCode() throws Exception {
        isLog = true;
        // With tag 0, receive writes each frame in a single call and polls 100 × 4 ms over USB or
        // 200 × 2 ms on other ports.
        tag = 0;
        SQLiteDatabase sql;
        Cursor cursor = null;
        try {
            sql = LocalHelper.getDBHelper(context).openLink();
            // Rows come back sorted by the address text.
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            String getAd, getData;
            String sendAd, sendData, tempData, len;
            int indexAddress = cursor.getColumnIndex("address");
            int indexData = cursor.getColumnIndex("data");
            int f = 0, pro;
            while (cursor.moveToNext()) {
                getAd = cursor.getString(indexAddress);
                getData = cursor.getString(indexData);
                //1、写命令
                getAck("31 CE", "79", tag);
                //2、发送地址
                sendAd = getAd + calBCC(getAd, false);
                getAck(sendAd, "79", tag);
                //3、写入代码
                len = String.format("%02X", (getData.length() / 2 - 1));
                tempData = len + getData;
                sendData = tempData + calBCC(tempData, false);
                getAck(sendData, "79", tag);
                // Ranges 0–98 while rows are written, and the final 100 is sent after the loop.
                pro = (int) (f * 1f / cursor.getCount() * 99);
                f++;
                if (oldProgress != pro) {
                    oldProgress = pro;
                    callBack.onProgress(202, pro);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        callBack.onProgress(202, 100);
    }

    //4、校验数据
    public void verifyCode() throws Exception {
        isLog = true;
        tag = 0;
        SQLiteDatabase sql;
        Cursor cursor = null;
        try {
            sql = LocalHelper.getDBHelper(context).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            String getAd, getData;
            String sendAd, sendData, len;
            int indexAddress = cursor.getColumnIndex("address");
            int indexData = cursor.getColumnIndex("data");
            int f = 0, pro;
            while (cursor.moveToNext()) {
                getAd = cursor.getString(indexAddress);
                getData = cursor.getString(indexData);
                //1、读命令
                getAck("11 EE", "79", tag);
                //2、发送地址
                sendAd = getAd + calBCC(getAd, false);
                if (isLog) {
                    LogModel.d("YT**Gd32Model", "sendAd," + sendAd);
                }
                getAck(sendAd, "79", tag);
                //3、读取代码
                len = String.format("%02X", (getData.length() / 2 - 1));
                // A length byte with its inverted checksum: for 256 bytes, "FF" plus NOT(FF) gives
                // "FF00", and 257 reply bytes are expected. substring(2) drops the first reply
                // byte and compares the rest with the stored hex. An early "1F" leaves "", which
                // fails the comparison.
                sendData = len + calBCC(len, true);
                String retValue = send(sendData, (getData.length() / 2 + 1), tag).substring(2);
                if (!getData.equals(retValue)) {
                    throw new Exception("比对失败，" + getAd);
                }
                // Scaled to 0–79, leaving 85–100 under the same id 203 for setProtection.
                pro = (int) (f * 1f / cursor.getCount() * 80);
                f++;
                if (oldProgress != pro) {
                    oldProgress = pro;
                    callBack.onProgress(203, pro);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        callBack.onProgress(203, 100);
    }

    //5、设置读保护
    public void setProtection() throws InterruptedException {
        // Each block's exceptions are only logged, so this method never fails on a bad reply.
        // Address frames end in their XOR: 1F^FE^C0^00 = 21 and 1F^FF^C0^00 = 20. Data frames
        // start with length 0F (16 bytes) and end with the XOR of length and data. Sixteen FF
        // bytes cancel, leaving 0F.
        tag = 50;
        isLog = true;
        try {
            send("7F 7F", 1, tag);
            send("11 EE", 1, tag);
            send("1F FE C0 00 21", 1, tag);
            send("0F F0", 16, 100);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        callBack.onProgress(203, 85);
        try {
            send("11 EE", 1, tag);
            send("1F FF C0 00 20", 1, tag);
            send("0F F0", 16, 100);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        callBack.onProgress(203, 90);
        try {
            send("31 CE", 1, tag);
            send("1F FE C0 00 21", 1, tag);
            send("0F FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF 0F", 1, tag);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        Thread.sleep(50);
        try {
            send("7F 7F", 1, tag);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        Thread.sleep(10);
        try {
            send("31 CE", 1, tag);
            send("1F FF C0 00 20", 1, tag);
            send("0F EF AB 10 55 EF AA 10 55 FF 3F 00 C0 FF 3F 00 C0 0E",
                    1, tag);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        callBack.onProgress(203, 95);
        Thread.sleep(10);
        try {
            send("7F 7F", 1, tag);
        } catch (Exception e) {
            LogModel.printEx("YT**Gd32Model", e);
        }
        callBack.onProgress(203, 100);
    }

    /**
     * The expected reply size is half of recData's hex length, so "79" means one byte. An empty
     * recData reads nothing and returns "" unchecked, and any other mismatch throws comm_error
     * with " - C".
     */
    private String getAck(String sendStr, String recData, int wait) throws Exception {
        sendStr = sendStr.replaceAll(" ", "");
        recData = recData.replaceAll(" ", "");
        String rStr = send(sendStr, recData.length() / 2, wait);
        if (recData.isEmpty()) {
            return "";
        }
        if (!recData.equals(rStr)) {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error) + " - C");
        }
        return rStr;
    }

    /**
     * Synchronized on this model, so two send calls cannot interleave their exchanges. Hex pairs
     * become bytes, so "7F 7F" gives {0x7F, 0x7F}, and an odd trailing character is dropped. Null
     * or empty input returns null without touching the port.
     */
    public synchronized String send(String sendStr, int rcvCount, int tag) throws Exception {
        if (sendStr == null || sendStr.isEmpty()) {
            return null;
        }
        sendStr = sendStr.replace(" ", "");
        int len = sendStr.length() / 2;
        byte[] sendData = new byte[len];
        for (int i = 0; i < len; i++) {
            sendData[i] = (byte) (Integer.parseInt(sendStr.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        }
        if (isLog) {
            LogModel.i("YT**Gd32Model", "se," + sendStr);
        }
        String result = receive(sendData, rcvCount, tag);
        if (isLog) {
            LogModel.i("YT**Gd32Model", "re,"+result);
        }
        return result;
    }

    /**
     * Clears both port buffers, writes the frame, then polls read until reCount bytes have been
     * collected as uppercase hex. Over USB the wait is 4 ms with 25 polls for tag 50, 50 for tag
     * 100, and 100 otherwise. On other ports the wait is 2 ms with tag polls for 50/100/200/300
     * and 200 otherwise, so tag 300 gives about 300 × 2 ms.
     */
    public String receive(byte[] seBytes, int reCount, int tag) throws Exception {
        if (seBytes == null || seBytes.length == 0) {
            return null;
        }
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error) + " - P");
        }
        int waitTime;//读取的间隔时间，2或4
        int failRetry;//最大读取次数
        if (mSerialPort instanceof UsbSerialPort) {
            waitTime = 4;
            switch (tag) {
                case 50:
                case 100:
                    failRetry = tag / 2;
                    break;
                default:
                    failRetry = 100;
                    break;
            }
        } else {
            waitTime = 2;
            switch (tag) {
                case 50:
                case 100:
                case 200:
                case 300:
                    failRetry = tag;
                    break;
                default:
                    failRetry = 200;
                    break;
            }
        }
        //1、清空串口缓存数据
        mSerialPort.purgeHwBuffers(true, true);
        Thread.sleep(1);
        //2、发送数据
        if (50 == tag || 100 == tag || 200 == tag) {
            for (byte seByte : seBytes) {
                byte[] b = new byte[]{seByte};
                mSerialPort.write(b);
            }
        } else {
            mSerialPort.write(seBytes);
        }
        //3、接收数据
        Thread.sleep(1);
        // Each read fills at most reCount bytes, and replies split across polls are concatenated
        // until the running total reaches reCount.
        byte[] reBytes = new byte[reCount];
        StringBuilder reChar = new StringBuilder();
        int temp, n = 0;
        for (int i = 0; i < failRetry; i++) {
            temp = mSerialPort.read(reBytes);
            for (int m = 0; m < temp; m++) {
                int re = reBytes[m] & 0xff;
                reChar.append(String.format("%02X", re));
            }
            if (tag != 0 && reChar.length() > 0) {
                LogModel.i("YT**Gd32Model", "reChar," + reChar);
            }
            //应答为1F时直接返回
            if ("1F".equals(reChar.toString())) {
                return "1F";
            }
            if (reChar.length() / 2 >= reCount) {
                break;
            }
            Thread.sleep(waitTime);
            n = i;
        }
        if (isLog) {
            LogModel.i("YT**Gd32Model", waitTime + ",n," + n);
        }
        // Too few bytes after every poll throws comm_error with " - L".
        if (reChar.length()/2 < reCount) {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error) + " - L");
        }
        return reChar.toString();
    }

    //计算校验码， isInverse=true取反
    public String calBCC(String data, boolean isInverse) {
        byte b = 0;
        byte[] bArray = StringUtils.StringToByteArray(data);
        if (bArray != null) {
            for (byte aBArray : bArray) {
                b ^= aBArray;
            }
        }
        if (isInverse) {
            b = (byte) (0xFF - b);
        }
        return String.format("%02X", (b & 0xFF));
    }

    /**
     * id identifies the phase: 101 for parse, 201 for the handshake, 202 for writing, and 203 for
     * verification plus protection. pro is a percent from 0 to 100.
     */
    public interface CallBack {
        void onProgress(int id, int pro);
    }
}
