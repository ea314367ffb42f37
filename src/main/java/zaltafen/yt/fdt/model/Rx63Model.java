/*
 * Prepares a firmware image and burns it into a chip over the application's serial port, reporting
 * progress and the values it finds through a CallBack. parse checks and decodes an image file and
 * passes the text to decodeData, which turns its S3 records into 256-byte, FF-padded rows tagged
 * "code" in the local burn_data table. shakeHand then talks to the chip to count its code and data
 * blocks and pick a step value. readDataFlash saves the chip's data-area contents as rows tagged
 * "data", and disposeData, disposeBlock0, eraseCode and fireCode erase blocks and write those rows
 * back. verify compares a checksum computed from the code rows with the one the chip reports, and
 * all chip traffic goes through getAck, send, receive and read1, which exchange hex strings
 * checked with the additive checksum of calBCC1 and calBCC0.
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
import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

/**
 * 瑞萨RX63烧录
 *
 */
public class Rx63Model {

    private final boolean isLog = false;

    /**
     * Last progress value sent to the callback, shared by every phase so a repeated value is not
     * sent again; it is never reset, so a phase whose first value equals the previous phase's last
     * one does not report it.
     */
    int oldProgress;

    private final Context context;
    private final CallBack callBack;

    public Rx63Model(Context _context, CallBack _callback) {
        this.context = _context;
        this.callBack = _callback;
    }

    /**
     * 解析mot
     * @param mot_name mot文件名
     * @throws Exception
     */
    public void parse(String mot_name) throws Exception {

        // The name is appended directly to the PathModel.getYtFiles path. Progress under type 101
        // goes 0, 15, 20, 25, 30 here, and decodeData carries it from 35 upward.
        String mot_file = PathModel.getYtFiles(context) + mot_name;
        callBack.onProgress(101, 0);
        File file = new File(mot_file);
        //校验File
        String msg = BurnModel.checkFile(file, context);
        // An empty message from checkFile means the file passed; any other message marks the
        // file's fdt_mot row and aborts the parse.
        if (TextUtils.isEmpty(msg)) {
            Thread.sleep(10);
            callBack.onProgress(101, 15);
            byte[] srcData = BurnModel.getByte(file);//字节
            callBack.onProgress(101, 20);
            String result = NativeHandler.parseMOT(context, srcData);//double解码
            callBack.onProgress(101, 25);
            String nDecodeData = BurnModel.decode(result, context);//解码
            callBack.onProgress(101, 30);
            decodeData(nDecodeData);//解析数据
        } else {
            // The row for this name in fdt_mot gets flag Y before an exception carrying the
            // check's message is thrown, and the link is closed even if the update fails.
            try {
                SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();
                String update = "update fdt_mot set " +
                        "flag=? where mot_name=?";
                db.execSQL(update, new String[]{"Y", mot_name});

            } finally {
                DnHelper.getDBHelper(context).closeLink();
            }
            throw new Exception(msg);
        }
    }

    /**
     * 解析文件
     * @param fileStr 由库解码后的字符
     * @throws IOException
     */
    public void decodeData(String fileStr) throws IOException {
        // Rebuilds all code rows. Earlier code rows are deleted, then every data byte is appended
        // as two hex characters to a builder, which is stored as one row keyed by startAddr each
        // time it holds 256 bytes. currentAddr tracks the last byte written, so holes between
        // records can be filled with FF.
        SQLiteDatabase db;
        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String del = "delete from burn_data where flag = ?";
            db.execSQL(del, new String[]{"code"});//删除历史数据
            //开始读取数据
            StringBuilder builder = new StringBuilder();
            //连续地址
            String startAddr = "FFF00000", data;
            //上一个写入字节的地址
            String currentAddr = "FFF00000";
            ByteArrayInputStream bis = new ByteArrayInputStream(fileStr.getBytes());
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader br = new BufferedReader(isr);
            // total_len is the line count from a first pass and serves only as the progress
            // denominator.
            int dataLen = 0, total_len = 0, progress;
            callBack.onProgress(101,35);
            while (br.readLine() != null) total_len++;
            callBack.onProgress(101, 40);
            // A fresh reader is needed because the counting pass used up the first one.
            bis = new ByteArrayInputStream(fileStr.getBytes());
            isr = new InputStreamReader(bis);
            br = new BufferedReader(isr);
            // All inserts share one transaction. An exception skips setTransactionSuccessful, so
            // endTransaction rolls the inserts back, while the delete done before the transaction
            // stays.
            db.beginTransaction();
            try {
                int count = 0;
                while ((data = br.readLine()) != null) {
                    // Only S3 records carry data. Lines shorter than 2 characters are skipped.
                    if (data.startsWith("S3")) {
                        // Characters 2-3 are the byte count in hex, 4-11 the 32-bit address, and
                        // data starts at character 12. The count includes the four address bytes
                        // and one trailing checksum byte, so len - 5 data bytes follow; a count of
                        // 0D gives 8 bytes.
                        int len = Integer.valueOf(data.substring(2, 4), 16);//整行有效字节数
                        String address = data.substring(4, 12);
                        // The record at FFFFFFA0 has its first 16 data bytes (32 characters)
                        // reported through onValue as rxCode.
                        if ("FFFFFFA0".equals(address))
                            callBack.onValue("rxCode",data.substring(12, 44));
                        // This is the distance from the last written byte, and 1 means the record
                        // is contiguous. Example: with the last byte at 1003 and a record at 1008,
                        // gap is 5, so four FF bytes fill 1004-1007.
                        long gap = (Long.valueOf(address, 16)) - (Long.valueOf(currentAddr, 16));
                        // Small holes are padded one byte at a time, and each full 256-byte row is
                        // stored along the way, advancing startAddr by 256.
                        if (gap > 1 && gap < 256) {
                            for (int m = 1; m < gap; m++) {
                                builder.append("FF");
                                dataLen++;
                                if (dataLen == 256) {
                                    ContentValues values = new ContentValues();//插入一段连续地址
                                    values.put("address", startAddr);
                                    values.put("data", builder.toString());
                                    values.put("flag", "code");
                                    db.insert("burn_data", null, values);
                                    startAddr = String.format("%x",
                                            (Long.valueOf(startAddr, 16)) + 256).toUpperCase();
                                    builder = new StringBuilder();//重新一段连续地址
                                    dataLen = 0;
                                }
                            }
                        }
                        // For a hole of 256 or more, the current row is padded to 256 bytes and
                        // stored. A new row then starts at the record address rounded down to a
                        // multiple of 256 and is prefilled with FF up to the record. Example:
                        // address FFF01234 gives startAddr FFF01200 and 0x34 = 52 FF bytes.
                        if (gap >= 256) {
                            while (dataLen < 256) {//在256字节以内
                                builder.append("FF");
                                dataLen++;
                            }
                            if (dataLen == 256) {
                                ContentValues values = new ContentValues();//插入一段连续地址
                                values.put("address", startAddr);

                                values.put("data", builder.toString());
                                values.put("flag", "code");
                                db.insert("burn_data", null, values);
                                //一段连续地址结束
                                builder = new StringBuilder();
                                dataLen = 0;
                            }
                            gap = Long.valueOf(address, 16);
                            int ext = (int) (gap % 256);//余数
                            gap = gap - ext;
                            startAddr = String.format("%x", gap).toUpperCase();
                            for (int m = 0; m < ext; m++) {
                                builder.append("FF");
                                dataLen++;
                            }
                        }
                        // Copies only the data bytes, not the trailing checksum byte; currentAddr
                        // ends on the address of the last byte copied.
                        for (int m = 0; m < len - 5; m++) {
                            currentAddr = String.format("%x",
                                    (Long.valueOf(data.substring(4, 12), 16)) + m);
                            builder.append(data.substring(m * 2 + 12, m * 2 + 14));
                            dataLen++;//记录字节数
                            if (dataLen == 256) {
                                ContentValues values = new ContentValues();//插入一段连续地址
                                values.put("address", startAddr);

                                values.put("data", builder.toString());
                                values.put("flag", "code");
                                db.insert("burn_data", null, values);
                                //一段连续地址结束
                                startAddr = String.format("%x",
                                        (Long.valueOf(startAddr, 16)) + 256).toUpperCase();
                                builder = new StringBuilder();//重新一段连续地址
                                dataLen = 0;
                            }
                        }
                    }
                    progress = (int) (count * 1.0f / total_len * 60) + 40;
                    count++;
                    if (oldProgress != progress) {
                        oldProgress = progress;
                        callBack.onProgress(101, progress);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * 握手
     * @param chip 芯片
     * @param is_single 单板
     * @throws Exception 异常
     */
    public void shakeHand(int chip, String rxCode, boolean is_single) throws Exception {
        // Fixed pause before the first exchange. Each reply is checked, either by getAck for exact
        // bytes or by read1 for header and checksum, and any mismatch throws, so later steps only
        // run after the earlier ones succeed.
        Thread.sleep(2000);
        //开始握手
        int baudrate = 0;
        // Only for a single board: ten zero bytes must draw one 00 reply byte, then 55 is sent,
        // and an AA reply means the board does not match and throws.
        if (is_single) {
            String ack = "00 00 00 00 00 00 00 00 00 00";
            getAck(ack, "00", baudrate);
            callBack.onProgress(201, 5);
            String rcvS = send("55", 1, baudrate);
            if (rcvS.equals("AA"))
                throw new Exception("PCB板程式不匹配\n" + YTConstants.PLEASE_CONTACT);
        }
        callBack.onProgress(201, 10);
        // The 20 reply frame is kept whole. Bytes 4-7 (characters 8-15) and bytes 36-39
        // (characters 72-79) each become the tail of a 1004 frame, and calBCC1 adds the checksum
        // byte.
        String rec = read1("20", 1, 1);
        String littlePart = "1004" + rec.substring(8, 16),

        bigPart = "1004" + rec.substring(72, 80);
        LogModel.i("YT**Rx63Model", "chip," + chip);
        // Chips 1 and 8 each send their own part; any other chip value sends neither.
        switch (chip) {
            case 1://小车瑞萨
                getAck(calBCC1(littlePart), "06", baudrate);
                break;
            case 8:
                getAck(calBCC1(bigPart), "06", baudrate);
                break;
            default:
                break;
        }
        callBack.onProgress(201, 15);
        rec = read1("21", 1, 1);
        // Literal frames like this already end in their checksum byte: 11+01+00+EE = 0x100, which
        // is zero modulo 256.
        getAck("11 01 00 EE", "06", baudrate);
        callBack.onProgress(201, 20);
        rec = read1("25", 1, baudrate);
        // The area bounds are the two 4-byte values after a 3-byte head, at characters 6-13 and
        // 14-21 of the reply.
        long codeAreaStart = Long.parseLong(rec.substring(6, 14), 16);
        long codeAreaEnd = Long.parseLong(rec.substring(14, 22), 16);
        callBack.onProgress(201, 25);
        rec = read1("2B", 1, baudrate);
        long dataAreaStart = Long.parseLong(rec.substring(6, 14), 16);
        long dataAreaEnd = Long.parseLong(rec.substring(14, 22), 16);
        callBack.onProgress(201, 30);
        int codeBlockNumber = 0, dataBlockNumber = 0;
        // The 26 reply uses a 2-byte length. Each 8-byte entry (16 characters) from character 8
        // has its first 4 bytes read as an address, and the entry counts as a code or data block
        // depending on which area range contains it.
        rec = read1("26", 2, baudrate);
        int tempLen = (rec.length() - 10) / 16;
        for (int i = 0; i < tempLen; i++) {
            String tempData = rec.substring(i * 16 + 8, i * 16 + 16);
            long tempInt = Long.parseLong(tempData, 16);
            if (codeAreaStart <= tempInt && tempInt <= codeAreaEnd) {
                codeBlockNumber++;
            }
            if (dataAreaStart <= tempInt && tempInt <= dataAreaEnd) {
                dataBlockNumber++;
            }
        }
        // Turns the counts into last indexes: 3 code and 2 data blocks give codeBlockNumber 2 and
        // dataBlockNumber 4, so code blocks are 0-2 and data blocks 3-4, the ranges that eraseCode
        // and eraseData walk.
        codeBlockNumber = codeBlockNumber - 1;//blocks使用序号从0开始
        dataBlockNumber = codeBlockNumber + dataBlockNumber;
        LogModel.i("YT**Rx63Model", codeBlockNumber + "," + dataBlockNumber);
        callBack.onValue("codeBlockNumber",codeBlockNumber);
        callBack.onValue("dataBlockNumber",dataBlockNumber);
        callBack.onProgress(201, 35);
        // The chip must acknowledge this frame before the local port is switched with
        // SerialModel.change. The 06 exchange that follows runs on the new setting, and the short
        // sleeps keep these steps apart.
        getAck("3F 07 02 40 04 B0 02 08 04 B6", "06", baudrate);
        Thread.sleep(100);
        new SerialModel(context).change(576);
        Thread.sleep(100);
        callBack.onProgress(201, 40);
        getAck("06", "06", baudrate);
        Thread.sleep(50);
        int step = 0;
        // The single reply byte decides the path: 16 leads to the ID-code exchange, 26 sets step
        // 26 directly, and anything else throws with the byte in the message.
        String rcvS = send("40", 1, 1);
        Thread.sleep(50);
        callBack.onProgress(201, 45);
        LogModel.i("YT**Rx63Model", "rcvS:" + rcvS);
        if (rcvS == null) throw new AssertionError();
        if (rcvS.equals("16")) {
            String ackIdCode, idCode = "";
            switch (chip) {
                case 1:
                    // If this ID code does not draw a 26 reply, the idcode_error message is
                    // thrown; on success step becomes 16.
                    idCode = NativeHandler.getIDCode(context, "FT3X",0);
                    try {
                        getAck(calBCC1("6010" + idCode), "26", 1);
                        step = 16;
                    } catch (Exception e) {
                        throw new Exception(context.getString(R.string.idcode_error));
                    }
                    break;
                case 8://idcode
                    // Tries the ID codes for versions 1, 2 and 0 in that order, one second apart,
                    // and stops at the first 26 reply. A third failure throws, and an E5 code from
                    // the native handler throws at once.
                    int[] ver = {1,2,0};
                    for (int i = 0; i <ver.length ; i++) {
                        idCode = NativeHandler.getIDCode(context, "MPUB2",ver[i]).toUpperCase();
                        if ("E5".equals(idCode))
                            throw new Exception("请关送电后重试，烧录异常（id）");
                        LogModel.i("YT**Rx63Model",ver[i]+","+idCode);
                        Thread.sleep(1000);
                        ackIdCode = send(calBCC1("6010" + idCode), 1, 1);
                        LogModel.i("YT**Rx63Model", "ackIdCode," + ackIdCode);
                        if ("26".equals(ackIdCode))
                            break;
                        if (i == 2)
                            throw new Exception("请关送电后重试");
                    }

                    // After a code is accepted, step becomes 16 only when that code differs from
                    // rxCode, ignoring case; otherwise it stays 0.
                    if (!idCode.equalsIgnoreCase(rxCode)) step = 16;
                    break;
            }
        } else if (rcvS.equals("26")) {
            step = 26;
        } else {
            throw new Exception(context.getString(R.string.comm_error) + " -- " + rcvS);
        }
        LogModel.i("YT**Rx63Model","step,"+step);
        // step stays 0 on the 16 path for a chip other than 1 or 8.
        callBack.onValue("step",step);
        callBack.onProgress(201, 50);
    }


    /**
     * 擦除并烧录block0
     * @throws Exception
     */
    public void disposeBlock0() throws Exception {
        // Erases block 0 and writes only the code rows whose address is FFFFF000 or above;
        // fireCode writes the rest. calBCC1 turns 580100 into 580100A7, since 0x58+0x01 = 0x59 and
        // 0x100 - 0x59 = 0xA7.
        int baudrate = 0;
        getAck("48", "06", baudrate);
        String eraseHead = "5801", sendData = "00";
        getAck(calBCC1(eraseHead + sendData), "06", baudrate);
        // 5801FFA8 already sums to 0x200, so it is sent without calBCC1.
        sendData = "FFA8";
        getAck(eraseHead + sendData, "06", baudrate);
        getAck("43", "06", baudrate);
        callBack.onProgress(201, 75);
        String fireHead = "50";
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag=? " +
                    "order by address";
            cursor = db.rawQuery(sql, new String[]{"code"});
            // With no code rows there is nothing to burn, so the method stops with file_error.
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            LogModel.i("YT**Rx63Model", "cursor.getCount()," + cursor.getCount());
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                String addr = cursor.getString(index_address);
                if (addr == null) throw new AssertionError();
                // Text comparison matches numeric order only for equal-length uppercase hex, which
                // 8-digit addresses such as FFFFF100 satisfy; the ORDER BY on the text column
                // depends on the same property.
                if ("FFFFF000".compareTo(addr) <= 0) {
                    LogModel.i("YT**Rx63Model", "addr:" + addr);
                    // Each write frame is 50, the 4-byte address, the 256 data bytes and a
                    // checksum byte.
                    sendData = fireHead + addr + cursor.getString(index_data);
                    getAck(calBCC1(sendData), "06", baudrate);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }

        // 50FFFFFFFFB4 sums to 0x500, so it carries its own checksum; the same frame is sent both
        // before and after the 42 exchange.
        sendData = "50FFFFFFFFB4";
        getAck(sendData, "06", baudrate);
        callBack.onProgress(201, 86);
        getAck("42", "06", baudrate);
        callBack.onProgress(201, 88);
        getAck(sendData, "06", baudrate);
        callBack.onProgress(201, 90);
    }

    /**
     * Erases data blocks from the highest index down to codeBlockNumber + 1. Each frame is 5801,
     * the index as two hex digits and a checksum; with 4 and 2 it erases blocks 4 and 3. Nothing
     * is erased when dataBlockNumber is not above codeBlockNumber.
     */
    public void eraseData(int dataBlockNumber, int codeBlockNumber) throws Exception {
        int baudrate = 0;
        String eraseHead = "5801";
        String sendData = "48";
        getAck(sendData, "06", baudrate);
        for (int i = dataBlockNumber; i > codeBlockNumber; i--) {
            sendData = eraseHead + String.format("%02x", i);
            getAck(calBCC1(sendData), "06", baudrate);
        }
        sendData = "FFA8";
        getAck(eraseHead + sendData, "06", baudrate);
    }

    /**
     * Erases code blocks from codeBlockNumber down to 1, leaving block 0 to disposeBlock0, and
     * moves progress from 90 toward 99. Example: 4 blocks report 90, 92, 94, 96. With
     * codeBlockNumber 0 the loop body never runs, so the division is never reached.
     */
    public void eraseCode(int codeBlockNumber) throws Exception {
        int baudrate = 0;
        String eraseHead = "5801";
        String sendData = "48";
        int progress, r = 0;
        getAck(sendData, "06", baudrate);
        for (int i = codeBlockNumber; i > 0; i--) {
            sendData = eraseHead + String.format("%02x", i);
            getAck(calBCC1(sendData), "06", baudrate);
            progress = (int) ((r * 1.0f / codeBlockNumber) * 9) + 90;
            r++;
            if (oldProgress != progress) {
                oldProgress = progress;
                callBack.onProgress(201, progress);
            }
        }
        sendData = "FFA8";
        getAck(eraseHead + sendData, "06", baudrate);
    }

    /**
     * Writes back the rows that readDataFlash stored under flag data. With none, nothing is erased
     * or written and only progress 70 is reported. Otherwise the data blocks are erased first, so
     * those rows must have been read before this call.
     */
    public void disposeData(int dataBlockNumber, int codeBlockNumber) throws Exception {
        SQLiteDatabase db;
        Cursor cursor = null;
        int progress, f = 0, baudrate = 0;
        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String sql2 = "select * from burn_data where flag = ? " +
                    "order by address";
            cursor = db.rawQuery(sql2, new String[]{"data"});
            if (cursor != null && cursor.getCount() > 0) {
                eraseData(dataBlockNumber, codeBlockNumber);
                String fireHead = "50";
                String sendData = "43";
                getAck(sendData, "06", baudrate);
                int index_address = cursor.getColumnIndex("address");
                int index_data = cursor.getColumnIndex("data");
                while (cursor.moveToNext()) {
                    // Progress runs 50-64 by rows sent. With 128 rows, row 64 gives 64/128*15 + 50
                    // = 57.
                    progress = (int) (f * 1.0F / cursor.getCount() * 15) + 50;
                    f++;
                    if (oldProgress != progress) {
                        oldProgress = progress;
                        callBack.onProgress(201, progress);
                    }
                    String addr = cursor.getString(index_address);
                    sendData = fireHead + addr + cursor.getString(index_data);
                    getAck(calBCC1(sendData), "06", baudrate);
                }
                sendData = "50FFFFFFFFB4";
                getAck(sendData, "06", baudrate);
                sendData = "42";
                getAck(sendData, "06", baudrate);
                sendData = "50FFFFFFFFB4";
                getAck(sendData, "06", baudrate);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        callBack.onProgress(201, 70);
    }

    /**
     * Writes the code rows below FFFFF000, the complement of disposeBlock0, reporting under type
     * 202. Progress counts only rows sent but divides by all code rows, so it stays below 95 when
     * rows at FFFFF000 or above exist.
     */
    public void fireCode() throws Exception {
        String fireHead = "50";
        String sendData = "43";
        int f = 0, baudrate = 0;
        getAck(sendData, "06", baudrate);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag = ? " +
                    "order by address";
            cursor = db.rawQuery(sql, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                String addr = cursor.getString(index_address);
                if (addr == null) throw new AssertionError();
                if ("FFFFF000".compareTo(addr) > 0) {
                    sendData = fireHead + addr + cursor.getString(index_data);
                    getAck(calBCC1(sendData), "06", baudrate);
                    int progress = (int) ((f * 1.0F / cursor.getCount() * 95));
                    if (oldProgress != progress) {
                        oldProgress = progress;
                        callBack.onProgress(202, progress);
                    }
                    f++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
        sendData = "50FFFFFFFFB4";
        getAck(sendData, "06", baudrate);
        sendData = "42";
        getAck(sendData, "06", baudrate);
        sendData = "50FFFFFFFFB4";
        getAck(sendData, "06", baudrate);
    }

    /**
     * Makes up to three 4B exchanges, 500 ms apart. Each reads 7 bytes and compares characters
     * 4-11 (bytes 2-5) with getCheckSum; progress goes 50, 70, 90, and a third mismatch throws. A
     * read timeout in send is thrown out rather than retried, and the empty checksum returned when
     * no code rows exist never matches.
     */
    public void verify() throws Exception {
        callBack.onProgress(203,0);
        String getCheckSum = getCheckSum();

        callBack.onProgress(203, 30);

        int round = 0;
        while (true) {
            String sendData = "4B";
            String readData = send(sendData, 7, 0);
            LogModel.i("YT**Rx63Model", "4B:" + readData);
            callBack.onProgress(203, 50 + round * 20);
            if (!TextUtils.isEmpty(readData) && readData.substring(4, 12).equals(getCheckSum)) {
                break;
            } else {
                if (round == 2) {
                    throw new Exception("验证失败");
                }
                TimeUnit.MILLISECONDS.sleep(500);
                round++;
            }
        }
        TimeUnit.MILLISECONDS.sleep(100);
        callBack.onProgress(203, 99);
    }

    /**
     * 获取CheckSum
     *
     * @return checkSum
     */
    public String getCheckSum() {
        // Adds every stored code byte as an unsigned value, then counts each byte of a
        // 2097152-byte (0x200000) space that no row covers as FF (255). The FF padding bytes added
        // by decodeData count at their face value. The largest possible total, 0x200000 * 255,
        // still fits in an int.
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag=? " +
                    "order by address";
            cursor = db.rawQuery(sql, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }
            int index_data = cursor.getColumnIndex("data");
            String temp;
            LogModel.i("YT**Rx63Model", "cr:" + cursor.getCount());
            int r = 0, c = 0;
            while (cursor.moveToNext()) {
                temp = cursor.getString(index_data);
                for (int i = 0; i < temp.length() / 2; i++) {
                    r += Integer.parseInt(temp.substring(i * 2, i * 2 + 2), 16);
                    c++;
                }
            }
            // Example: one row of 256 zero bytes gives (2097152 - 256) * 255 = 534708480, returned
            // as 1FDF0100.
            r += (2097151 - c + 1) * 255;
            LogModel.i("YT**Rx63Model", "getCheckSum:" + String.format("%08X", r));
            return String.format("%08X", r);//得到校验码
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Replaces the data rows by reading 128 blocks of 256 bytes from 00100000 upward, with
     * progress 55-69. Any failure is only logged. The transaction then rolls back, and because the
     * delete ran before it, no data rows remain and disposeData writes nothing.
     */
    public void readDataFlash() throws InterruptedException {
        String startAddr, servData = "520901", rcvData, rcvStr;
        startAddr = "00100000";
        String verifyLen = "00000100";
        int rcvLen = 262, progress, F = 0;
        String address, sendData;
        int NUMBER = 128;

        LogModel.i("YT**Rx63Model", "readDataFlash");
        SQLiteDatabase db;
        try {
            db = LocalHelper.getDBHelper(context).openLink();
            String del = "delete from burn_data where flag = ?";
            db.execSQL(del, new String[]{"data"});
            try {
                db.beginTransaction();
                ContentValues cv;
                for (int i = 0; i < NUMBER; i++) {
                    progress = (int) (((F * 1.0f) / NUMBER) * 15) + 55;
                    F++;
                    if (oldProgress != progress) {
                        oldProgress = progress;
                        callBack.onProgress(201, progress);
                    }
                    // Block i starts at 00100000 + i*256, so i = 3 gives 00100300. Each request is
                    // 520901, this address and length 00000100, plus a checksum; the 262-byte
                    // reply loses its first 5 bytes and its last byte, leaving 256.
                    address = String.format("%08X", Long.parseLong(startAddr, 16) + i * 256);
                    sendData = calBCC1(servData + address + verifyLen);
                    rcvData = send(sendData, rcvLen, 0);
                    rcvStr = rcvData.substring(10, rcvData.length() - 2);//数据内容
                    cv = new ContentValues();//插入一段连续地址
                    cv.put("address", address);
                    cv.put("data", rcvStr);
                    cv.put("flag", "data");
                    db.insert("burn_data", null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogModel.printEx("YT**Rx63Model", e);
            } finally {
                db.endTransaction();
            }
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
        Thread.sleep(10);
    }


    /**
     * Removes every burn_data row with the given flag; the count query only skips the delete when
     * no such rows exist.
     */
    public void deleteData(String data) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(context).openLink();
            String sql = "select * from burn_data where flag = ?";
            cursor = db.rawQuery(sql, new String[]{data});
            if (cursor != null && cursor.getCount() != 0) {
                String del = "delete from burn_data where flag = ?";
                db.execSQL(del, new String[]{data});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Sends a hex frame and requires the reply to equal recData exactly, reading
     * recData.length()/2 bytes. An empty recData still sends and waits for a zero-byte read, then
     * returns without checking.
     */
    private void getAck(String sendStr, String recData, int baudrate) throws Exception {
        sendStr = sendStr.replace(" ", "");
        String rStr = send(sendStr, recData.length() / 2, baudrate);
        if (recData.isEmpty()) return;
        if (rStr.isEmpty() || !recData.equals(rStr)) {
            throw new Exception(context.getString(R.string.comm_error) + " - C");
        }
    }

    /**
     * Turns a hex string, with spaces removed, into bytes two characters at a time and passes them
     * to receive, whose hex reply it returns. Null or empty input returns null without touching
     * the port, and an odd trailing character is dropped by the integer division.
     */
    private String send(String hex, int let, int baudrate) throws Exception {
        if (hex != null && !hex.isEmpty()) {
            hex = hex.replace(" ", "");
            byte[] send_data = new byte[hex.length() / 2];
            for (int i = 0; i < send_data.length; i++) {
                int temp = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 0xFF;
                send_data[i] = (byte) temp;
            }
            return receive(send_data, let, baudrate);
        } else {
            return null;
        }
    }

    /**
     * Clears both hardware buffers and writes the bytes. It then polls up to 500 reads with 2 ms
     * pauses, appending each byte as two uppercase hex digits, until at least LEN bytes have
     * arrived, so the pauses alone add up to about 1 s. Too few bytes throw with suffix L, and a
     * missing or disconnected port throws MyException with suffix P.
     */
    public String receive(byte[] SEND, int LEN, int baudrate) throws Exception {
        if (SEND != null && SEND.length != 0) {
            ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
            if (mSerialPort != null && mSerialPort.getConnectionStatus()) {
                int WAIT_TIME = 2;
                int FAIL_RETRY = 500;
                mSerialPort.purgeHwBuffers(true, true);
                Thread.sleep(WAIT_TIME);
                mSerialPort.write(SEND);
                byte[] buffer = new byte[LEN];
                int number;
                StringBuilder bytesChar = new StringBuilder();

                for (int i = 0; i < FAIL_RETRY; i++) {
                    number = mSerialPort.read(buffer);
                    for (int m = 0; m < number; m++) {
                        String temp = String.format("%02X", buffer[m] & 0xFF);
                        bytesChar.append(temp);
                    }
                    if (bytesChar.length() / 2 >= LEN) {
                        break;
                    } else {
                        Thread.sleep(WAIT_TIME);
                    }
                }

                if (bytesChar.length() / 2 < LEN) {
                    throw new Exception(MyApplication.getContext()
                            .getString(R.string.comm_error) + " - L");
                }
                return bytesChar.toString();
            } else {
                throw new MyException(context.getString(R.string.comm_error) + " - P");
            }
        } else {
            return null;
        }
    }

    /**
     * Reads a length-prefixed reply. The first byte must be the command byte plus 0x10 (20 expects
     * 30), the next occpuyLen bytes give the number of data bytes, and then the data and one
     * checksum byte are read. The whole frame, from head to checksum, is returned as uppercase
     * hex, which is why callers index past the head. Failures throw H, L1, L2 or bcc_error.
     */
    public synchronized String read1(String str, int occpuyLen, int baudrate) throws Exception {
        if (!str.isEmpty() && occpuyLen != 0) {
            ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
            if (mSerialPort != null && mSerialPort.getConnectionStatus()) {
                int WAIT_TIME = 2;
                int FAIL_RETRY = 500;
                mSerialPort.purgeHwBuffers(true, true);
                Thread.sleep(WAIT_TIME);

                int number;

                byte[] SEND = StringUtils.StringToByteArray(str),
                        buffer;

                int LEN;
                StringBuilder bytesChar;
                String headChar = String.format("%02X", Integer.valueOf(str.substring(0, 2), 16) + 0x10),
                        tmpStr;

                LEN = occpuyLen + 1;
                int frameLen = 0;
                mSerialPort.write(SEND);
                buffer = new byte[LEN];
                bytesChar = new StringBuilder();
                for (int i = 0; i < FAIL_RETRY; i++) {
                    number = mSerialPort.read(buffer);
                    for (int m = 0; m < number; m++) {
                        String temp = String.format("%02X", buffer[m] & 0xFF);
                        bytesChar.append(temp);
                    }
                    if (bytesChar.length() / 2 < LEN) {
                        Thread.sleep(WAIT_TIME);
                        continue;
                    }
                    if (!headChar.equals(bytesChar.substring(0, 2))) {
                        throw new Exception(MyApplication.getContext()
                                .getString(R.string.comm_error) + " - H");
                    }
                    // The length field is read from characters 2 to 2*occpuyLen+1; with occpuyLen
                    // 2, a field of 0100 means 256 data bytes follow.
                    frameLen = Integer.parseInt(bytesChar.substring(2, occpuyLen * 2 + 2), 16);//数据长度
                    break;
                }
                if (bytesChar.length() / 2 < LEN) {
                    throw new Exception(MyApplication.getContext()
                            .getString(R.string.comm_error) + " - L1");
                }
                //数据加校验和
                buffer = new byte[frameLen + 1];
                for (int i = 0; i < FAIL_RETRY; i++) {
                    number = mSerialPort.read(buffer);
                    for (int m = 0; m < number; m++) {
                        String temp = String.format("%02X", buffer[m] & 0xFF);
                        bytesChar.append(temp);
                    }
                    // Counts only the bytes after the head: frameLen data bytes plus the checksum
                    // byte.
                    if (bytesChar.length() / 2 - LEN >= frameLen + 1) {
                        break;
                    } else {
                        Thread.sleep(WAIT_TIME);
                    }
                }

                if (bytesChar.length() / 2 - LEN < frameLen + 1) {
                    throw new Exception(MyApplication.getContext()
                            .getString(R.string.comm_error) + " - L2");
                }
                // calBCC0 over every byte but the last must equal the last byte, which means the
                // whole frame sums to zero modulo 256.
                tmpStr = bytesChar.substring(0, bytesChar.length() - 2);//remove bcc
                String BCC = calBCC0(tmpStr),
                        rcvBcc = bytesChar.substring(bytesChar.length() - 2, bytesChar.length());
                if (!rcvBcc.equals(BCC)) {
                    throw new Exception(MyApplication.getContext()
                            .getString(R.string.bcc_error));
                }
                return bytesChar.toString();
            } else {
                throw new MyException(MyApplication.getContext()
                        .getString(R.string.comm_error) + " - P");
            }
        } else {
            return null;
        }
    }


    /**
     * Appends a checksum byte chosen so that all bytes sum to zero modulo 256. Java bytes are
     * signed, so the running sum is wrapped back into 0-255 after each add. Example: 4801 sums to
     * 0x49, so B7 is appended.
     */
    public String calBCC1(String hexStr) {
        byte[] source = StringUtils.StringToByteArray(hexStr);
        byte[] result = null;
        if (source != null) {
            result = new byte[source.length + 1];
            System.arraycopy(source, 0, result, 0, source.length);

            int BCC = 0;
            for (byte s : source) {
                BCC += s;
                if (BCC > 255) {
                    BCC = BCC - 256;
                } else if (BCC < 0) {
                    BCC = BCC + 256;
                }
            }

            if (BCC != 0)
                BCC = 256 - BCC;

            result[result.length - 1] = (byte) (BCC & 0xFF);
        }
        return StringUtils.ByteArrayToString(result);
    }

    /**
     * Computes the same checksum as calBCC1 but returns it alone as two uppercase hex digits; when
     * the conversion yields null, the result is 00.
     */
    public String calBCC0(String hexStr) {
        byte[] source = StringUtils.StringToByteArray(hexStr);
        int BCC = 0;
        if (source != null) {
            for (byte s : source) {
                BCC += s;
                if (BCC > 255) {
                    BCC = BCC - 256;
                } else if (BCC < 0) {
                    BCC = BCC + 256;
                }
            }

            if (BCC != 0)
                BCC = 256 - BCC;
        }
        return String.format("%02X", (byte) (BCC & 0xFF));
    }


    /**
     * Receives progress per phase and the named values found along the way; the code here reports
     * rxCode, codeBlockNumber, dataBlockNumber and step through onValue.
     */
    public interface CallBack {
        /**
         *
         * @param type 阶段 (101:解析; 201/202:烧录; 203:验证)
         * @param progress progress 进度
         */
        void onProgress(int type, int progress);

        /**
         * value is a String for rxCode and an autoboxed Integer for the block numbers and step.
         */
        void onValue(String flag, Object value);
    }
}
