/*
 * Turns a firmware file into address-tagged hex blocks in a local SQLite table, then drives a
 * serial link to write, read back and lock those blocks on a target chip. parse checks and decodes
 * the file, and decodeData splits its records into burn_data rows flagged code, adding parameter
 * blocks from an optional text file. The handshake, write and verify steps read those rows back in
 * address order and send each one through send and receive. Every step reports through
 * CallBack.onProgress, and the fields isLog, flag and oldProgress carry logging, receive mode and
 * the last reported percentage from one step to the next.
 */
package zaltafen.yt.fdt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.fenvoto.import_base.ConvertModel;
import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.LocalHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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

public class Gd32_407Model
{
    /**
     * When true, send, receive and decodeData log every frame or block; decodeData, shakeHand,
     * fireCode0 and verifyCode0 switch it off, while shakeHand0 and setProtection0 switch it on.
     */
    private boolean isLog = true;
    private final Context context;
    private final CallBack callBack;
    /**
     * Last percentage passed to the callback. It is shared by all phases and never reset, so a
     * value equal to the last one reported, even by an earlier phase, is not sent again.
     */
    private int oldProgress = 0;
    /**
     * Receive mode for the handshake, write, verify and protection steps: 50 in shakeHand0 and
     * setProtection0, 0 in fireCode0 and verifyCode0. receive turns it into a retry count and a
     * write style; shakeHand uses a local value instead.
     */
    private int flag;

    public Gd32_407Model(Context context, CallBack callBack)
    {
        this.context = context;
        this.callBack = callBack;
    }

    /**
     * Looks up mot_name under PathModel.getYtFiles. If BurnModel.checkFile returns a message, flag
     * is set to Y for that name in fdt_mot and the message is thrown. Otherwise the bytes pass
     * through NativeHandler.parseMOT and BurnModel.decode before decodeData stores them, with len
     * as the block size in bytes. Progress for code 101 climbs from 0 to 30 here.
     */
    public void parse(String mot_name, int len) throws Exception
    {
        String mot_file = PathModel.getYtFiles(context) + mot_name;
        callBack.onProgress(101, 0);
        // 读取文件
        File sourceFile = new File(mot_file);
        String info = BurnModel.checkFile(sourceFile, context);
        if (!TextUtils.isEmpty(info))
        {
            try
            {
                SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
                String up = "update fdt_mot set flag=? where mot_name=?";
                sql.execSQL(up, new String[]{"Y", mot_name});
            } finally
            {
                // The link is closed even if the update fails, and the message is thrown only
                // after that.
                DnHelper.getDBHelper(context).closeLink();
            }
            throw new Exception(info);
        }

        callBack.onProgress(101, 10);
        Thread.sleep(100);

        callBack.onProgress(101, 15);
        byte[] bytes = BurnModel.getByte(sourceFile);
        callBack.onProgress(101, 20);

        String data = NativeHandler.parseMOT(context, bytes);
        callBack.onProgress(101, 25);

        data = BurnModel.decode(data, context);
        callBack.onProgress(101, 30);

        decodeData(data, len);
    }

    /**
     * Replaces every burn_data row flagged code with blocks built from the decoded text, read as
     * Intel HEX records; each row holds an 8-digit address and the block bytes as hex. The delete
     * runs before the transaction begins, so the old rows are gone even when a later insert fails
     * and the new ones roll back.
     */
    private void decodeData(String data, int len) throws IOException
    {
        SQLiteDatabase sql = null;
        try
        {
            isLog = false;
            sql = LocalHelper.getDBHelper(context).openLink();
            String del = "delete from burn_data where flag = ?";
            sql.execSQL(del, new String[]{"code"});

            boolean isSave = false;
            String line;
            String address = "";
            String adrStart = "";
            StringBuilder value = new StringBuilder();
            int valueSize = 0;

            int lineCount = 0;
            int max = len;

            callBack.onProgress(101, 33);
            ByteArrayInputStream stream = new ByteArrayInputStream(data.getBytes());
            InputStreamReader inputStreamReader = new InputStreamReader(stream);
            BufferedReader inputStreamReader1 = new BufferedReader(inputStreamReader);
            // The first pass only counts lines, and lineCount sizes the progress formula; the text
            // is then read again from the start.
            while (inputStreamReader1.readLine() != null)
            {
                lineCount++;
            }
            int count = 0;
            callBack.onProgress(101, 36);
            stream = new ByteArrayInputStream(data.getBytes());
            inputStreamReader = new InputStreamReader(stream);
            inputStreamReader1 = new BufferedReader(inputStreamReader);

            // All inserts share one transaction; setTransactionSuccessful decides whether
            // endTransaction in finally commits or rolls back.
            sql.beginTransaction();
            while ((line = inputStreamReader1.readLine()) != null)
            {
                // Extended linear address record: characters 9 to 12 hold the upper 16 address
                // bits for the data records that follow. A pending block is flushed under its old
                // address, because address was fixed when that block began.
                if (line.startsWith(":02000004"))
                {
                    adrStart = line.substring(9, 13);
                    if (value.length() != 0)
                    {
                        isSave = true;
                    }
                } else if (line.startsWith(":00000001"))
                {
                    // End-of-file record: flush whatever block is still open.
                    if (value.length() != 0)
                    {
                        isSave = true;
                    }
                    LogModel.i("YT**Gd32_407Model", "end");
                } else if (line.startsWith(":040000") && !line.startsWith("00", 7))
                {
                    // Records starting :040000 whose type field at index 7 is not 00 carry nothing
                    // stored here and are only logged.
                    LogModel.i("YT**Gd32_407Model", ":040000");
                } else
                {
                    // Any other record is taken as data. Only the record that opens a block sets
                    // its address, and later records are appended without checking that they
                    // follow on; e.g. adrStart 0800 with offset 1000 gives 08001000.
                    if (valueSize == 0)
                    {
                        address = adrStart + line.substring(3, 7);
                    }

                    // The byte count is in characters 1 and 2, and data starts at index 9 with two
                    // characters per byte; a count of 10 hex means 16 bytes, read from characters
                    // 9 to 40.
                    int byteCount = Integer.valueOf(line.substring(1, 3), 16);
                    for (int m = 0; m < byteCount; m++)
                    {
                        value.append(line.substring(9 + m * 2, 11 + m * 2));
                        valueSize++;
                        // Reaching len only marks the block; the rest of this record is still
                        // appended, so a block can exceed len when records do not end exactly on
                        // it.
                        if (valueSize == max)
                        {
                            isSave = true;
                        }
                    }
                }

                // Saving resets value and valueSize, so the next data record fixes a new address.
                if (isSave)
                {
                    isSave = false;
                    if (isLog)
                    {
                        LogModel.d("YT**Gd32_407Model", "address," + address);
                        LogModel.d("YT**Gd32_407Model", "value," + value);
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("address", address);
                    cv.put("data", value.toString());
                    cv.put("flag", "code");
                    sql.insert("burn_data", null, cv);
                    value = new StringBuilder();
                    valueSize = 0;
                }

                // Line progress runs from 40 toward 100; the divisor adds 510 for the parameter
                // blocks, which add 8 to count each. Example: 1000 lines and count 500 give
                // 500*60/1510 = 19.8, so 59.
                int process = (int) (count * 0.6f * 100f / (lineCount + 510)) + 40;
                Log.i("YT**Gd32_407Model", "PROCESS:" + process);
                count++;

                if (oldProgress != process)
                {
                    oldProgress = process;
                    callBack.onProgress(101, process);

                }
            }

            // 读取参数
            String mfg = MyApplication.getInstance().getMfgBase();
            // Parameter blocks are added only when the application's mfg base name is non-empty;
            // mfg + .txt is read from app-private storage with its lines joined and line breaks
            // dropped.
            if (!"".equals(mfg))
            {
                String fileNameBase = mfg + ".txt";
                FileInputStream fis = context.openFileInput(fileNameBase);
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String lineFile = "";
                StringBuilder sbFile = new StringBuilder();
                while ((lineFile = br.readLine()) != null)
                {
                    sbFile.append(lineFile);
                }
                fis.close();
                String baseStrAll = sbFile.toString();
                String baseStr = "";

                // Text longer than 16384 characters starts with a 6144-character section, stored
                // as 24 blocks of 256 hex characters (128 bytes) from 0x080E0000 upward, e.g. k =
                // 3 gives 080E0180. Only the remainder goes through ConvertModel.convertBase.
                if (baseStrAll.length() > 16 * 1024)
                {
                    String baseStr080E = baseStrAll.substring(0, 6 * 1024);
                    for (int k = 0; k < 24; k++)
                    {
                        String text = baseStr080E.substring(256 * k, 256 * (k + 1));
                        String blockAddress = (String.format("%08X", 0x080E0000 + k * 128));
                        ContentValues cv = new ContentValues();
                        cv.put("address", blockAddress);
                        cv.put("data", text);
                        cv.put("flag", "code");
                        sql.insert("burn_data", null, cv);
                        Log.i("YT**Gd32_407Model", "address:" + blockAddress + "==>" + text);
                    }

                    String base = baseStrAll.substring(6 * 1024);
                    baseStr = ConvertModel.convertBase(context, base);
                } else
                {
                    baseStr = ConvertModel.convertBase(context, baseStrAll);
                }

                // The converted text must hold at least 64 x 256 = 16384 characters or substring
                // throws; the 64 blocks of 128 bytes cover 0x080F0000 to 0x080F1FFF.
                for (int k = 0; k < 64; k++)
                {
                    String text = baseStr.substring(256 * k, 256 * (k + 1));
                    String blockAddress = String.format("%08X", 0x080F0000 + k * 128);
                    ContentValues cv = new ContentValues();
                    cv.put("address", blockAddress);
                    cv.put("data", text);
                    cv.put("flag", "code");
                    sql.insert("burn_data", null, cv);
                    Log.i("YT**Gd32_407Model", "address:" + blockAddress + "==>" + text);


                    int process = (int) (count * 0.6f * 100f / (lineCount + 510)) + 40;
                    // Each block counts as 8 lines, matching the 510 added to the divisor: with
                    // 1000 lines the last block gives 1504*60/1510 = 59.8, so 99.
                    count += 8;
                    if (oldProgress != process)
                    {
                        oldProgress = process;
                        callBack.onProgress(101, process);
                    }
                }
            }

            // Reached only if nothing above threw; without it endTransaction discards every
            // insert.
            sql.setTransactionSuccessful();
        } finally
        {
            try
            {
                if (sql != null && sql.inTransaction()) sql.endTransaction();
            } finally
            {
                LocalHelper.getDBHelper(context).closeLink();
            }
        }
    }

    /**
     * After a 2-second pause, sends a 44 BB frame with a fixed 16-byte sequence and its XOR
     * checksum, then each code row as one frame: 5954, address, a 4-digit byte length, data, and
     * XOR checksums of address+length and of data. Replies are read but only the final 22 DD 63
     * reply is checked against 79. Example: a 256-character row gives length 0080.
     */
    public void shakeHand() throws Exception
    {
        isLog = false;
        Thread.sleep(2000);
        callBack.onProgress(201, 0);
        String head = "44 BB";

        String idCode = "4A 33 6B 5E 6E 52 38 23 74 53 34 25 76 4D 37 42";
        String csm = calBCC(idCode, false);
        // head lacks a trailing space, but send strips every space, so the bytes still pair up.
        String seData = head + idCode + csm;
        String rStr = send(seData, 1, 1);
        LogModel.i("YT**Gd32_407Model","se,"+seData.replaceAll(" ",""));
        LogModel.i("YT**Gd32_407Model","re," + rStr);


        Cursor cursor = null;
        int f = 0;
        String len;
        // Shadows the field, so these sends use mode 0, which receive treats as the default: one
        // whole-frame write with default retry counts.
        int flag = 0;
        try
        {
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0)
            {
                throw new Exception(context.getString(R.string.file_error));
            }
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext())
            {
                String getAd = cursor.getString(index_address);
                String getData = cursor.getString(index_data);
                len = String.format("%04X", getData.length() / 2);
                LogModel.d("YT**Gd32_407Model", "ad," + getAd);
                String sendHead = "5954";
                String addrCsm = calBCC(getAd + len, false);
                String dataCsm = calBCC(getData, false);
                String sendData = sendHead + getAd + len + getData + addrCsm + dataCsm;
                String recvData = send(sendData, 1, flag);
                if (isLog)
                {
                    LogModel.d("YT**Gd32_407Model", "se," + sendData);
                    LogModel.d("YT**Gd32_407Model", "re," + recvData);
                }
                // Code 202 spans 0 to 89 here; 100 is reported only after the final reply.
                int process = (int) (f * 1.0f / cursor.getCount() * 90);
                f++;
                if (oldProgress != process)
                {
                    oldProgress = process;
                    callBack.onProgress(202, process);
                }
            }
        } finally
        {
            if (cursor != null) cursor.close();
            LocalHelper.getDBHelper(context).closeLink();
        }

        getAck("22 DD 63", "79", flag);
        callBack.onProgress(202, 100);
    }

    /**
     * 握手
     *
     * @throws Exception
     */
    public void shakeHand0() throws Exception
    {
        Thread.sleep(2000);
        callBack.onProgress(201, 0);
        String rStr = "";
        // Mode 50 makes receive write byte by byte with 25 reads on USB or 50 on other ports.
        flag = 50;
        isLog = true;

        // Up to three connection attempts. Each one pings with 7F, requires the 11-byte 06 F9
        // reply to start with 7908, sends 11 EE and, on 1F, sends 92 6D 79 and reconnects before
        // sending 08 00 00 00 08; a 79 reply to that ends the loop. An exception waits 1 s and
        // retries, and the third is rethrown. Attempts that end without 79 and without an
        // exception fall through to the closing commands.
        for (int j = 0; j < 3; j++)
        {
            try
            {
                // 尝试次数
                for (int i = 0; i < 5; i++)
                {
                    try
                    {
                        // Mode 200 also writes byte by byte. A failed send keeps rStr's earlier
                        // value, and 3F sets i to 5 to stop the tries at once so that the check
                        // below throws.
                        rStr = send("7F", 1, 200);
                        if ("79".equals(rStr) || "1F".equals(rStr))
                        {
                            break;
                        } else if (rStr.equals("3F"))
                        {
                            i = 5;
                        }
                    } catch (Exception ex)
                    {
                        continue;
                    }
                }
                callBack.onProgress(201, j * 20 + 10);
                if (rStr == null || rStr.isEmpty()) throw new Exception("与芯片建立通讯连接失败，请关送电重试");
                if ("3F".equals(rStr)) throw new Exception("芯片初始化失败，请关送电后重试");

                try
                {
                    // Expects 11 bytes. If the send throws, rStr still holds the ping reply, which
                    // fails the 7908 check.
                    rStr = send("06 F9", 11, 100);
                    if (rStr == null)
                    {
                        rStr = send("06 F9", 11, 100);
                    }
                } catch (Exception ex)
                {
                    LogModel.printEx("YT**Gd32_407Model", ex);
                }

                //判断是否是 GD32F4
                if (rStr == null || !rStr.startsWith("7908"))
                {
                    throw new Exception("目标芯片类型验证错误，请确认拨码后，关送电重试" + rStr);
                }
                int c = 0;
                do
                {
                    // Up to three tries until the reply is 79 or 1F.
                    rStr = send("11 EE", 1, flag);
                    c++;
                } while (!"79".equals(rStr) && !"1F".equals(rStr) && c < 3);

                callBack.onProgress(201, j * 20 + 15);
                if ("1F".equals(rStr))
                {
                    // 92 6D 79 is resent once on 1F, and only a 79 reply earns the 5-second wait.
                    rStr = send("92 6D 79", 1, flag);
                    if ("1F".equals(rStr))
                    {
                        rStr = send("92 6D 79", 1, flag);
                    }

                    if (rStr.equals("79"))
                    {
                        // 等待读保护操作执行完成
                        Thread.sleep(5000);
                    }

                    Thread.sleep(50);

                    // Contact is re-established with up to five 7F 7F pings 50 ms apart before 06
                    // F9 and 11 EE are repeated.
                    for (int i = 0; i < 5; i++)
                    {
                        try
                        {
                            rStr = send("7F 7F", 1, flag);
                            if ("79".equals(rStr) || "1F".equals(rStr))
                            {
                                break;
                            }
                        } catch (Exception ex)
                        {
                        }
                        Thread.sleep(50);
                    }
                    try
                    {
                        rStr = send("06 F9", 11, flag);
                    } catch (Exception ex)
                    {
                        LogModel.printEx("YT**Gd32_407Model", ex);

                    }
                    rStr = send("11 EE", 1, flag);
                }
                rStr = send("08 00 00 00 08", 1, flag);
                callBack.onProgress(201, j * 20 + 20);
                if ("79".equals(rStr))
                {
                    break;
                }
            } catch (Exception ex)
            {
                LogModel.printEx("YT**Gd32_407Model", ex);
                // The first two failures are retried; the third is rethrown as a plain Exception
                // carrying only its message.
                if (j < 2) Thread.sleep(1000);
                else throw new Exception(ex.getMessage());
            }
        }

        // Runs once after the attempts: replies of 5 and 16 bytes are read but not checked, 44 BB
        // must answer 79, and an error on the last FF FF 00 send is only logged.
        send("03 FC", 5, flag);
        callBack.onProgress(201, 70);
        send("00 FF", 16, 100);
        callBack.onProgress(201, 80);
        getAck("44 BB", "79", flag);
        callBack.onProgress(201, 90);
        try
        {
            send("FF FF 00", 1, 500);
        } catch (Exception ex)
        {
            LogModel.printEx("YT**Gd32_407Model", ex);
        }
        callBack.onProgress(201, 100);
    }

    /**
     * 烧录主数据
     *
     * @throws Exception
     */
    public void fireCode0() throws Exception
    {
        // Writes each code row in address order: 31 CE, then the address with its XOR checksum,
        // then a length byte of bytes minus one with the data and a checksum over both, each
        // needing a 79 reply. Example: a 128-byte row sends length 7F. Rows must hold 1 to 256
        // bytes, since %02X of a larger count gives three digits.
        Cursor cursor = null;
        String len;
        int f = 0;
        isLog = false;
        // Mode 0 writes each frame whole with the default retry counts: 100 reads 4 ms apart on
        // USB, 200 reads 2 ms apart otherwise.
        flag = 0;
        try
        {
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            // No rows means parse has stored no code, reported as a file error.
            if (cursor == null || cursor.getCount() == 0)
            {
                throw new Exception(context.getString(R.string.file_error));
            }
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext())
            {
                String getAd = cursor.getString(index_address);
                String getData = cursor.getString(index_data);
                getAck("31 CE", "79", flag);
                String sendAd = getAd + calBCC(getAd, false);
                getAck(sendAd, "79", flag);
                len = String.format("%02X", getData.length() / 2 - 1);

                String tempData = len + getData;
                String sendData = tempData + calBCC(tempData, false);
                LogModel.i("YT**Gd32_407Model", "addr," + getAd + ",len," + len + "==>sendData:" + sendData);
                getAck(sendData, "79", flag);
                // Rows use 0 to 98 of code 202; 100 follows after the loop.
                int process = (int) (f * 1.0f / cursor.getCount() * 99);
                f++;
                if (oldProgress != process)
                {
                    oldProgress = process;
                    callBack.onProgress(202, process);
                }
            }
        } finally
        {
            if (cursor != null) cursor.close();
            LocalHelper.getDBHelper(context).closeLink();
        }

        callBack.onProgress(202, 100);

    }

    /**
     * 比对
     *
     * @throws Exception
     */
    public void verifyCode0() throws Exception
    {
        // Reads back each code row: 11 EE and the checksummed address must each answer 79, then a
        // length byte with its inverted checksum requests the block. The reply is read as the data
        // length plus one byte, and that first byte is dropped before comparing. Example: 128
        // bytes sends 7F 80 and reads 129 bytes, or 258 hex characters.
        Cursor cursor = null;
        String len;
        int f = 0;
        isLog = false;
        flag = 0;
        try
        {
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0)
            {
                throw new Exception(context.getString(R.string.file_error));
            }
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext())
            {
                String getAd = cursor.getString(index_address);
                String getData = cursor.getString(index_data);

                getAck("11 EE", "79", flag);
                String sendAd = getAd + calBCC(getAd, false);
                if (isLog) LogModel.d("YT**Gd32_407Model", "sendAd," + sendAd);
                getAck(sendAd, "79", flag);


                len = String.format("%02X", getData.length() / 2 - 1);

                String tempData = len;
                String sendData = tempData + calBCC(tempData, true);
                String reStr = send(sendData, getData.length() / 2 + 1, flag);
                // A bare 1F reply comes back early from receive, leaving an empty string here, so
                // it counts as a mismatch.
                if (!getData.equals(reStr.substring(2)))
                {
                    throw new Exception("比对失败，" + getAd);
                }

                // Verification uses 0 to 79 of code 203; setProtection0 reports 85 to 100 under
                // the same code.
                int process = (int) (f * 1.0f / cursor.getCount() * 80);
                f++;
                if (oldProgress != process)
                {
                    oldProgress = process;
                    callBack.onProgress(203, process);
                }
            }
        } finally
        {
            if (cursor != null) cursor.close();
            LocalHelper.getDBHelper(context).closeLink();
        }

        callBack.onProgress(203, 100);
    }

    /**
     * 读保护
     *
     * @throws InterruptedException
     */
    public void setProtection0() throws InterruptedException
    {
        // Sends three fixed command groups, each in its own try, so a failing group is logged and
        // the next still runs; no exception from send leaves this method. Only the 16-byte 0F F0
        // reads use mode 100.
        flag = 50;
        isLog = true;
        try
        {
            send("7F 7F", 1, flag);
            send("11 EE", 1, flag);
            send("1F FE C0 00 21", 1, flag);
            send("0F F0", 16, 100);
        } catch (Exception ex)
        {
            LogModel.printEx("YT**Gd32_407Model", ex);
        }
        callBack.onProgress(203, 85);

        try
        {
            send("11 EE", 1, flag);
            send("1F FF C0 00 20", 1, flag);
            send("0F F0", 16, 100);
        } catch (Exception ex)
        {
            LogModel.printEx("YT**Gd32_407Model", ex);
        }
        callBack.onProgress(203, 90);
        Thread.sleep(10);

        try
        {
            send("31 CE", 1, flag);
            send("1F FF C0 00 20", 1, flag);
            send("0F EF AB 10 55 EF AA 10 55 FF 3F 00 C0 FF 3F 00 C0 0E", 1, flag);
        } catch (Exception ex)
        {
            LogModel.printEx("YT**Gd32_407Model", ex);
        }
        callBack.onProgress(203, 95);

        callBack.onProgress(203, 100);
    }

    /**
     * The reply must equal recData exactly, both without spaces; the byte count is half the hex
     * length, so 79 asks for one byte. Empty recData returns an empty string unchecked, and a
     * mismatch, including an early 1F, throws comm_error with suffix - C.
     */
    private String getAck(String sendStr, String recData, int flag) throws Exception
    {
        String sendHex = sendStr.replaceAll(" ", "");
        String recHex = recData.replaceAll(" ", "");

        String rStr = send(sendHex, recHex.length() / 2, flag);
        if (recHex.isEmpty()) return "";
        if (!recHex.equals(rStr))
        {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error) + " - C");
        }
        return rStr;
    }

    /***
     *
     * @param sendStr 发送数据
     * @param rcvCount 接收字节数
     * @param flag 收发模式
     * @return 接收到的数据
     * @throws Exception
     */
    public synchronized String send(String sendStr, int rcvCount, int flag) throws Exception
    {

        // Null or empty input sends nothing and returns null.
        if (sendStr == null || sendStr.isEmpty()) return null;
        sendStr = sendStr.replace(" ", "");
        // Two hex characters make one byte and a trailing odd character is ignored; e.g. 31CE
        // gives 0x31 and 0xCE.
        int count = sendStr.length() / 2;

        byte[] send_data = new byte[count];
        for (int i = 0; i < count; i++)
        {
            String seS = sendStr.substring(i * 2, i * 2 + 2);
            send_data[i] = (byte) (Integer.parseInt(seS, 16) & 0xff);
        }
        if (isLog) LogModel.i("YT**Gd32_407Model", "se," + sendStr);

        String result = receive(send_data, rcvCount, flag);
        if (isLog) LogModel.i("YT**Gd32_407Model", "re," + result);
        return result;
    }

    public String receive(byte[] seBytes, int reCount, int flag) throws Exception
    {

        // Null or empty input returns null without touching the port; a missing or disconnected
        // port throws with suffix - P.
        if (seBytes == null || seBytes.length == 0) return null;
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus())
        {
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error) + " - P");
        }

        int WAIT_TIME;
        int FAIL_RETRY;

        // USB ports wait 4 ms between reads, with 25, 50 or otherwise 100 reads; other ports wait
        // 2 ms with 50, 100, 200, 500 or otherwise 200. Example: flag 500 on USB falls to the
        // default 100 reads, about 400 ms of waiting.
        if (mSerialPort instanceof UsbSerialPort)
        {
            WAIT_TIME = 4;
            switch (flag)
            {
                case 50:
                case 100:
                    FAIL_RETRY = flag / 2;
                    break;
                default:
                    FAIL_RETRY = 100;
                    break;
            }
        } else
        {
            WAIT_TIME = 2;
            switch (flag)
            {
                case 50:
                case 100:
                case 200:
                case 500:
                    FAIL_RETRY = flag;
                    break;
                default:
                    FAIL_RETRY = 200;
                    break;
            }
        }
        // Both buffers are purged first so stale bytes from an earlier exchange do not start this
        // reply.
        mSerialPort.purgeHwBuffers(true, true);

        Thread.sleep(1);
        // Modes 50, 100 and 200 write one byte per call; every other mode writes the frame in one
        // call.
        if (50 == flag || 100 == flag || 200 == flag)
        {
            for (byte seByte : seBytes)
            {
                mSerialPort.write(new byte[]{seByte});
            }
        } else
        {
            mSerialPort.write(seBytes);
        }

        Thread.sleep(1);
        byte[] reBytes = new byte[reCount];
        StringBuilder reChar = new StringBuilder();
        int temp;
        int n = 0;

        int re;

        // Reads add hex to reChar until it holds at least reCount bytes; as each read can fill the
        // whole buffer, the result may exceed reCount. A reply that is exactly 1F so far is
        // returned at once, whatever reCount asks for.
        for (int i = 0; i < FAIL_RETRY; i++)
        {
            temp = mSerialPort.read(reBytes);

            for (int m = 0; m < temp; m++)
            {
                re = reBytes[m] & 0xFF;
                reChar.append(String.format("%02X", re));
            }
            if (flag != 0)
            {
                if (reChar.length() > 0) LogModel.i("YT**Gd32_407Model", "reChar,"+ reChar);
            }
            if ("1F".equals(reChar.toString())) return "1F";
            if ((reChar.length() / 2) < reCount)
            {
                Thread.sleep(WAIT_TIME);
                // n keeps the last attempt that still had to wait, used only in the log below.
                n = i;
            } else
            {
                break;
            }
        }
        if (isLog) LogModel.i("YT**Gd32_407Model", WAIT_TIME + ",n," + n);
        // Too few bytes after every attempt throws with suffix - L.
        if ((reChar.length() / 2) < reCount)
        {
            throw new Exception(MyApplication.getContext().getString(R.string.comm_error) + " - L");
        }
        return reChar.toString();
    }

    /**
     * XORs every byte that StringUtils.StringToByteArray yields for data and returns two hex
     * digits; a null array gives 00.
     */
    public String calBCC(String data, boolean isInverse)
    {
        byte[] source = StringUtils.StringToByteArray(data);
        int check = 0;
        if (source != null)
        {
            for (byte b : source)
            {
                check ^= b;
            }
        }
        if (isInverse)
        {
            // 255 - check, masked with 0xff, equals the bitwise complement even when sign-extended
            // bytes make check negative: 0x7F gives 80, and -128 gives 383, masked to 7F.
            check = 255 - check;
        }
        return String.format("%02X", check & 0xff);

    }

    /**
     * oper is the phase code: 101 parsing, 201 handshake, 202 writing, 203 verifying and
     * protection; num is a percentage from 0 to 100.
     */
    public interface CallBack
    {
        void onProgress(int oper, int num);
    }
}
