/*
 * Keeps device flash images in the local burn_data table as rows of address, hex data and flag,
 * using LocalHelper's link, which every method opens and closes itself. readDataFlash sends 128
 * read commands through BurnModel and stores each reply under flag "data" while reporting
 * progress. decode turns S3 record text into 256-byte pages, filling gaps between records with FF,
 * and stores them under flag "code". getCheckSum sums the "code" bytes and counts every absent
 * byte of a 0x200000-byte image as FF; deleteData clears one flag's rows.
 */
package zaltafen.yt.fdt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.LocalHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytcallback.ProgressCallBack;

public class RxModel {
    private final Context context;

    public RxModel(Context context) {
        this.context = context;
    }

    /**
     * 读取Rx Flash
     */
    public void readDataFlash(ProgressCallBack callBack) throws Exception {
        String cmdHead = "520901";//52 09 01
        String dataLen = "00000100";//00 00 0100
        int waitCount = 262;
        String startAddress = "00100000";//00 10 0000
        LogModel.i("YT**RxModel", "readDataFlash");
        SQLiteDatabase db = null;
        boolean transactionStarted = false;
        try {
            db = LocalHelper.getDBHelper(context)
                    .openLink();
            // The old "data" rows are deleted before the transaction begins, so they stay deleted
            // even if reading later fails and the new inserts roll back.
            String sql = "delete from burn_data where flag = ?";
            db.execSQL(sql, new String[]{"data"});
            //Transaction
            transactionStarted = true;
            db.beginTransaction();
            // 0x800/16 gives 128 reads spaced 256 bytes apart, with addresses from 00100000 to
            // 00107F00.
            for (int i = 0; i < 0x800 / 16; i++) {
                // Integer division reports progress 0 for i 0-15, rising to 7 for i 112-127.
                callBack.onProgress(i / 16);
                //address String
                String address = String.format("%08X", Long.parseLong(startAddress, 16) + i * 256);
                String cmd = cmdHead + address + dataLen;
                byte[] cmdByte = StringUtils.StringToByteArray(cmd);
                if (cmdByte != null) {
                    cmdByte = BurnModel.calBCC(cmdByte);
                    String sendString = StringUtils.ByteArrayToString(cmdByte);
                    String rxData = BurnModel.send(sendString, waitCount);
                    // Drops the first 10 and last 2 hex characters of the reply and keeps the rest
                    // as page data; a reply under 12 characters throws, which skips
                    // setTransactionSuccessful so every insert of this call rolls back.
                    String data = rxData.substring(10, rxData.length() - 2);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("address", address);
                    contentValues.put("data", data);
                    contentValues.put("flag", "data");
                    db.insert("burn_data", null, contentValues);
                } else {
                    throw new AssertionError();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            try {
                if (transactionStarted) {
                    db.endTransaction();
                }
            } finally {
                LocalHelper.getDBHelper(context)
                        .closeLink();
            }
        }
        Thread.sleep(100);
    }


    /**
     * 解析S3记录，按256字节一页写入数据库
     *
     * @return 地址FFFFFFA0所在行的数据
     */
    public String decode(String content) throws IOException {
        // Tracks the address of the last data byte appended; the gap checks below measure the next
        // record's address against it.
        String pageData = "FFF00000";//FFF00000
        SQLiteDatabase db = null;
        boolean transactionStarted = false;
        try {
            db = LocalHelper.getDBHelper(context)
                    .openLink();
            String sql = "delete from burn_data where flag = ?";
            db.execSQL(sql, new String[]{"code"});
            StringBuffer stringBuffer = new StringBuffer();
            String previousAddress = "FFF00000";//FFF00000
            int lens = 0;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content.getBytes());
            InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;
            String hexcode = "";
            long dValue;
            db.beginTransaction();
            transactionStarted = true;
            //遍历行
            while ((line = br.readLine()) != null) {
                // Lines shorter than 2 characters are skipped.
                if (line.startsWith("S3")) {
                    int lextHex = Integer.valueOf(line.substring(2, 4), 16);
                    String addressHex = line.substring(4, 12);
                    if ("FFFFFFA0".equals(addressHex)) {
                        // Keeps the first 16 data bytes of the record at FFFFFFA0 as the return
                        // value; it stays empty when no such record exists.
                        hexcode = line.substring(12, 44);
                    }
                    dValue = Long.valueOf(addressHex, 16) - Long.valueOf(pageData, 16);
                    // dValue 1 means the record follows the last byte directly, and 0 or less adds
                    // no padding. Example: last byte at FFF0000F and a record at FFF00020 give
                    // dValue 0x11, so 16 FF bytes fill FFF00010-FFF0001F, storing a page whenever
                    // 256 bytes collect.
                    if (dValue > 1 && dValue < 0x100) {
                        for (int i = 1; i < dValue; i++) {
                            lens++;
                            stringBuffer.append("FF");
                            if (lens == 256) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("address", previousAddress);
                                contentValues.put("data", stringBuffer.toString());
                                contentValues.put("flag", "code");
                                db.insert("burn_data", null, contentValues);
                                lens = 0;
                                previousAddress = String.format("%x", Long.valueOf(previousAddress, 16) + 0x100).toUpperCase();
                                stringBuffer = new StringBuffer();
                            }
                        }
                    } else if (dValue >= 0x100) {
                        //用FF补齐当前页
                        for (int i = lens; i < 256; i++) {
                            lens++;
                            stringBuffer.append("FF");
                        }
                        // Stores the padded page; when lens was already 0 this row is 256 FF
                        // bytes. Pages lying wholly inside a gap get no row, which getCheckSum
                        // counts as FF.
                        if (lens == 256) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("address", previousAddress);
                            contentValues.put("data", stringBuffer.toString());
                            contentValues.put("flag", "code");
                            db.insert("burn_data", null, contentValues);
                            stringBuffer = new StringBuffer();
                            lens = 0;
                        }
                        // Example: a record at FFF01234 gives lessAdd 0x34, a new page at FFF01200
                        // and 52 FF bytes before the record's first byte.
                        int lessAdd = (int) (Long.valueOf(addressHex, 16) % 0x100);
                        previousAddress = String.format("%x", (Long.valueOf(addressHex, 16) - lessAdd)).toUpperCase();
                        for (int i = 0; i < lessAdd; i++) {
                            lens++;
                            stringBuffer.append("FF");
                        }
                    }
                    //写入本行数据
                    for (int i = 0; i < lextHex - 5; i++) {
                        pageData = String.format("%x", Long.valueOf(line.substring(4, 12), 16) + i);
                        stringBuffer.append(line.substring(12 + i * 2, 14 + i * 2));
                        String data = stringBuffer.toString();
                        lens++;
                        if (lens == 256) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("address", previousAddress);
                            contentValues.put("data", data);
                            contentValues.put("flag", "code");
                            db.insert("burn_data", null, contentValues);
                            lens = 0;
                            previousAddress = String.format("%x", Long.valueOf(previousAddress, 16) + 0x100).toUpperCase();
                            stringBuffer = new StringBuffer();
                        }
                    }
                }
            }
            // A final page holding fewer than 256 bytes is still in stringBuffer here and is not
            // stored.
            db.setTransactionSuccessful();
            return hexcode;
        } finally {
            try {
                if (transactionStarted) {
                    db.endTransaction();
                }
            } finally {
                LocalHelper.getDBHelper(context)
                        .closeLink();
            }
        }
    }


    /**
     * 删除数据
     */

    public void deleteData(String flag) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(context)
                    .openLink();
            String sql = "select * from burn_data where flag = ?";
            cursor = db.rawQuery(sql, new String[]{flag});
            // With no row for the flag the method returns early, and the finally block still
            // closes the cursor and the link.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            String sql1 = "delete from burn_data where flag = ?";
            db.execSQL(sql1, new String[]{flag});
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context)
                    .closeLink();
        }
    }


    /**
     * 获取比较码的校验码
     */
    public String getCheckSum() {
        Cursor cursor = null;
        int count = 0;
        int result = 0;
        try {
            SQLiteDatabase db = LocalHelper.getDBHelper(context)
                    .openLink();
            String sql = "select * from burn_data where flag=? order by address";
            // Rows come in address order, though the sum does not depend on order; with no "code"
            // rows the method returns "" instead of an all-FF sum.
            cursor = db.rawQuery(sql, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }
            int indexData = cursor.getColumnIndex("data");
            LogModel.i("YT**RxModel", "cr:" + cursor.getCount());
            while (cursor.moveToNext()) {
                String temp = cursor.getString(indexData);
                // Each pair of hex characters is one byte added to result, and count tallies the
                // bytes seen.
                for (int i = 0; i < temp.length() / 2; i++) {
                    result += Integer.parseInt(temp.substring(i * 2, (i * 2 + 2)), 16);
                    count++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(context)
                    .closeLink();
        }
        // 未写入的字节按FF计入
        result += 255 * (2097151 - count + 1);
        LogModel.i("YT**RxModel", "getCheckSum:" + String.format("%08X", result));
        return String.format("%08X", result);
    }

}
