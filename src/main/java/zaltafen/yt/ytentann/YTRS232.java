/*
 * Sends a request frame over the application's serial port, collects the reply as uppercase hex
 * text and returns it only if its last byte equals the XOR of all the bytes before it. The public
 * read methods all follow the same path. Each checks the port, clears old input, writes the
 * request and polls reads. The hex text received so far is searched for the first six request
 * bytes, which start a normal reply, or for one of five two-byte prefixes, which start a 3-byte
 * exception reply. When a whole frame is in, its check byte is verified. Failures become
 * MyException messages carrying localized text plus the sent and received hex. The synchronized
 * methods lock the class object, so only one of them talks to the port at a time.
 */
package zaltafen.yt.ytentann;

import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.ytcallback.ProgressCallBack1;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

/**
 * ENT232
 */
public class YTRS232 {

    //region 通訊程式(RS232)
    //region Bytes to Hex string
    private static String bytes2String(byte[] data, int start, int end) {
        // Returns null when start is negative or end is past the last index. Every byte becomes
        // two uppercase hex characters. For example, {0x0A, 0xFF} with start 0 and end 1 gives
        // "0AFF". The request's hex is built from this, and so is the received text that the frame
        // search scans.
        if (start < 0 || end > data.length - 1)
            return null;
        int len = end - start + 1;
        // The range is inclusive, so end below start gives len of zero or less and the result is
        // null rather than an empty string.
        if (len <= 0)
            return null;
        StringBuilder readSB = new StringBuilder();
        for (int i = 0; i < len; i++) {
            String getStr;
            // Masking with 0xff turns a signed byte such as -1 into 255. Values below 16 get a
            // leading "0", so every byte always takes exactly two characters and character offsets
            // stay twice byte offsets.
            if ((data[start + i] & 0xff) < 16) {
                readSB.append("0");
                getStr = Long.toString(data[start + i] & 0xff, 16).toUpperCase();
                readSB.append(getStr);
            } else {
                getStr = Long.toString(data[start + i] & 0xff, 16).toUpperCase();
                readSB.append(getStr);
            }
        }
        return readSB.toString();
    }
    //endregion

    //region Hex string to Bytes
    private static byte[] hexStr2Bytes(String str) {
        // Returns null for null or empty input. Each pair of characters is parsed as one byte, so
        // "0AFF" gives {0x0A, (byte) 0xFF}. A trailing odd character is dropped by the integer
        // division, and a non-hex pair makes parseInt throw NumberFormatException.
        if ((str == null) || (str.isEmpty()))
            return null;
        int len = str.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16) & 0xff);
        return result;
    }
    //endregion

    //region CRC
    private static byte Sum(byte[] send) {
        // BCC異或校驗
        byte bcc = 0;
        // The check value is the XOR of every byte in the array. For {0x81, 0x03} it is 0x82, and
        // for an empty array it stays 0.
        for (byte b : send) {
            bcc ^= b;
            bcc &= 0xff;
        }
        return bcc;
    }

    /**
     * Returns null for a null array. Otherwise it returns the XOR check value as two uppercase hex
     * digits, in the same form as the check byte read from a reply.
     */
    private static String getVerifyStr(byte[] toCheck) {
        if (toCheck == null) {
            return null;
        }
        // The byte is sign-extended into the int, so the mask in the format call is needed: 0x8F
        // becomes -113 here, and -113 & 0xff gives 143, printed as "8F".
        int Verify = Sum(toCheck);
        return String.format("%02X", Verify & 0xff);
    }
    //endregion

    //region Read
    public static String Read(byte[] send,int recive,int times) throws Exception {
        // The times argument is not used; the call goes straight to ReadCRC with its fixed three
        // attempts of up to 150 polls.
        return ReadCRC(send, recive);
    }
    //endregion

    //region 標準通訊
    public synchronized static String ReadCRC(byte[] send, int recive) throws Exception {

        // An empty request or a negative expected data length returns null without touching the
        // port.
        if ((send.length == 0)||(recive<0))
            return null;

        //region 設定常數 & 變數
        final ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        // A missing or disconnected port fails at once with a localized message, before anything
        // is written.
        if (mSerialPort == null || !mSerialPort.getConnectionStatus())
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error1));

        StringBuilder rcvStr = new StringBuilder();
        String rcvFrame = "";
        int SEARCH_COUNTS = 3;                      // 通訊追蹤次數
        // A normal reply is the requested data length plus seven bytes. For recive = 4 that is 11
        // bytes, or 22 hex characters.
        int ECHO_BYTE_CNT = recive + 7;         // 應答的Byte數量
        // The first six request bytes, as 12 hex characters, mark the start of a normal reply in
        // the received text. If the request is shorter than six bytes this is null.
        String HEAD_STR = bytes2String(send, 0, 5);
        // Each entry pairs a two-byte reply prefix with its localized message. The row index found
        // during the search later chooses which message is thrown.
        String[][] exceptionHead = new String[][]{
                {"8101", MyApplication.getContext().getString(R.string.ent_comm_8101)},
                {"8102", MyApplication.getContext().getString(R.string.ent_comm_8102)},
                {"8103", MyApplication.getContext().getString(R.string.ent_comm_8103)},
                {"8104", MyApplication.getContext().getString(R.string.ent_comm_8104)},
                {"8105", MyApplication.getContext().getString(R.string.ent_comm_8105)}};
        int byteToRcv;
        int frameStrLen = 0;
        boolean isExcetpion = false;
        int exceptionIndex = 0;
        int commQuality = 0;  // 通訊品質， 0 = 不穩定, 1 =  正常, -1 = 通訊暫無回應, -2 = 接收的Bytes過少, -3 = CRC校驗錯誤
        // n keeps the last poll index and w the last attempt index that finished without a
        // matching check byte. Both appear only in the log line after the retries.
        int i, j, n = 0, w = 0;
        //endregion

        //region 迴圈 - 重複讀SEARCH_COUNTS次
        for(i = 0; i < SEARCH_COUNTS; i++) {
            //region 迴圈 - 每多讀一次必須接連之前的結果
            try {
                // Per-attempt state is reset here, so a partial reply from a failed attempt never
                // joins the next one.
                boolean isHeadFound = false;
                commQuality = 0;
                int startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";

                /* 結束迴圈條件:
                   正常: commQuality = 1
                   異常: commQuality不正常，或CRC校驗錯
                 */
                //region 迴圈 - 清空要接收的內容，然後重複讀，直到收到指定bytes數量
                rcvStr.delete(0, rcvStr.length());
                // Reading into a 1024-byte buffer before writing discards stale input. Without it,
                // leftover bytes from an earlier exchange would be appended ahead of the new
                // reply.
                byte[] rBuf = new byte[1024];
                mSerialPort.read(rBuf);

                mSerialPort.write(send);    // 發出查詢
                Thread.sleep(10);
                byteToRcv = ECHO_BYTE_CNT;
                // Polls up to 150 times with a 10 ms sleep each, so an attempt waits roughly 1.5
                // seconds plus the read time before giving up.
                for (j = 0; j < 150; j++) {
                    Thread.sleep(10);
                    // The buffer is sized to the bytes still expected, which shrinks as parts of
                    // the frame arrive.
                    byte[] rBuf1 = new byte[byteToRcv];
                    int byteCnt = mSerialPort.read(rBuf1); // byteCnt為實際讀取到的byte
                    if (byteCnt > 0) {
                        // byteCnt - 1 is the inclusive end index, so exactly the bytes read are
                        // converted.
                        String tmp = bytes2String(rBuf1, 0, byteCnt - 1);
                        if (tmp != null) {
                            rcvStr.append(tmp.toUpperCase());

                            //region 區間 - 分析讀到的字串內容
                            if (isHeadFound)
                            // 之前的讀取，已找到表頭
                            {
                                // Once the header has been seen, each read only counts bytes. For
                                // example, with 11 expected, a first read of 8 bytes with the
                                // header at position 0 leaves 3. A later read of 3 or more
                                // completes the frame.
                                if (byteCnt >= byteToRcv)
                                {
                                    // 讀到預期的Bytes數量，結束迴圈
                                    commQuality = 1;
                                    break;
                                }
                                else
                                {
                                    byteToRcv -= byteCnt;
                                    commQuality = -2;
                                }
                            }
                            else
                            // 之前的讀取，尚未找到表頭
                            {
                                // The whole text received so far is searched again, so a header
                                // split across two reads is still found.
                                startPos = rcvStr.toString().indexOf(HEAD_STR);
                                if (startPos < 0)
                                {
                                    // 找不到表頭
                                    exceptionIndex = 0;
                                    // No normal header was found, so the exception prefixes are
                                    // tried in table order. exceptionIndex is counted up only on
                                    // misses, so when a prefix matches it equals that prefix's
                                    // row. For example, a match on "8103" leaves it at 2. If none
                                    // match it ends at 5, the quality is -1 and the header still
                                    // counts as not found.
                                    for (String[] anExceptionHead : exceptionHead) {
                                        startPos = rcvStr.toString().indexOf(anExceptionHead[0]);
                                        if (startPos >= 0)  // 找到例外表頭
                                        {
                                            // An exception reply is 3 bytes: the two prefix bytes
                                            // and one check byte, which is 6 hex characters.
                                            frameStrLen = 6;
                                            isHeadFound = true;
                                            isExcetpion = true;
                                            byteToRcv = 3;
                                            // For example, with received text "810382" and a match
                                            // at 0, the 6 characters are already present and the
                                            // frame is complete.
                                            if (rcvStr.length() - startPos >= byteToRcv*2)
                                            {
                                                byteToRcv = 0;
                                                commQuality = 1;
                                                break;
                                            }
                                            else
                                            {
                                                // Converts the characters still missing into bytes.
                                                // With only "8103" received, 4 characters are
                                                // present, so 3 - 2 = 1 byte is still expected.
                                                byteToRcv = byteToRcv - (rcvStr.length() - startPos) / 2;   // 還需要監看的byte數量, 2 char count as 1 byte
                                                commQuality = -2;
                                                break;  // 找到例外表頭就不需要在找了
                                            }
                                        }
                                        else
                                        {
                                            isHeadFound = false;
                                            commQuality = -1;   // 查無此表頭，通訊回復異常
                                            isExcetpion = false;
                                        }
                                        exceptionIndex++;
                                    }
                                }
                                else
                                // 找到正常表頭
                                {
                                    isHeadFound = true;
                                    // The expected frame length in characters is counted from the
                                    // header position, not from the start of the received text.
                                    frameStrLen = ECHO_BYTE_CNT * 2;    // 2個char為1個Byte(8 bits)
                                    if (rcvStr.length() - startPos >= frameStrLen)
                                    // 後面接的Byte數大於預期值
                                    {
                                        commQuality = 1;
                                        break;
                                    }
                                    else
                                    // 後面接的Byte數小於預期值，還需要繼續等待headStr太後面接的bytes數量到達預期值
                                    {
                                        commQuality = -2;
                                        // For recive = 4 with 16 characters present from the
                                        // header, 11 - 8 = 3 more bytes are expected.
                                        byteToRcv = ECHO_BYTE_CNT - (rcvStr.length() - startPos) / 2;
                                    }
                                }
                                // The break statements inside the prefix loop leave only that
                                // loop, so this check is what ends polling when a whole frame is
                                // already present.
                                if (commQuality == 1)    // 找到表頭，就結束讀取迴圈
                                    break;
                            }
                            //endregion

                        }
                    }
                    n = j;
                }
                // An attempt that received nothing at all reports quality 0.
                if (rcvStr.length() == 0) commQuality = 0;
                //endregion

                //region 區間 - CRC校驗
                if (commQuality == 1) {
                    // Takes exactly one frame from the header position. Extra characters after it
                    // are ignored.
                    rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                    // The frame minus its last byte is turned back into bytes and XORed. For
                    // example, frame "810382" gives 0x81 ^ 0x03 = 0x82, which matches the received
                    // "82".
                    String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 2);
                    byte[] tmpBytes = hexStr2Bytes(tmpStr);
                    String crcResult = getVerifyStr(tmpBytes);
                    String crcRcv = rcvFrame.substring(rcvFrame.length() - 2);

                    // A match ends all attempts with quality 1. A mismatch is recorded as -3 and
                    // the next attempt resends the request.
                    if (crcResult.compareTo(crcRcv) == 0) {
                        commQuality = 1;
                        break;
                    }
                    commQuality = -3;
                }
                //endregion

                w = i;

            }catch (Exception e)
            {
                // Any error during an attempt, such as an interrupted sleep or a port or parse
                // failure, stops the retries. Its text is passed to SerialModel.initBt, then it is
                // rethrown as a plain Exception tagged from its first stack frame.
                SerialModel.initBt(e.toString());
                String tag = MyException.generateTag(e.getStackTrace()[0]);
                throw new Exception(tag + "\n" + e.toString());
            }
            //endregion

        } // 迴圈 - 重複讀SEARCH_COUNTS次
        //endregion
        try {
            // Failures of the logging call are rethrown the same way as failures inside an
            // attempt.
            LogModel.i("YT##YTRS232", "w:" + w +",n:" + n);
        } catch (Exception e) {
            SerialModel.initBt(e.toString());
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e.toString());
        }

        //region 區間 - 處理傳回結果
        if (commQuality != 1) {
            // 通訊連線品質不正常
            String errM = "ENT read -";
            // Adds the localized text for the final quality code. A code outside -3 to 0 adds no
            // text.
            switch (commQuality) {
                case -1:
                    errM += MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case 0:
                    errM += MyApplication.getContext().getString(R.string.comm_error00);
                    break;
                case -2:
                    errM += MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case -3:
                    errM += MyApplication.getContext().getString(R.string.comm_error03);
                    break;
            }
            // The message carries "01" followed by the sent hex, then "11" followed by everything
            // received in the last attempt.
            errM += "\n" + "01" + bytes2String(send,0,send.length - 1);
            errM += "\n" + "11" + rcvStr.toString();
            throw new MyException(MyApplication.getContext().getString(R.string.comm_survey) + "\n（" + errM + "）");
        } else {
            // 通訊連線品質正常, 但讀到的功能碼(地址為位址字址)錯誤
            if (isExcetpion) {
                String expMsg = exceptionHead[exceptionIndex][1]
                        + "\n" + "01" + bytes2String(send,0,send.length - 1)
                        + "\n" + "11" + rcvStr;
                throw new MyException(expMsg);
            }
        }
        // On success the result is the whole frame as hex, including header and check byte. For
        // recive = 4 it is 22 characters.
        return rcvFrame;
        //endregion
    }
    //endregion

    //region readCRC(每次讀取間隔100ms, 共讀times次)
    public synchronized static String readCRC(byte[] send, int recive,int times) throws Exception {

        // Same exchange as ReadCRC, except that each attempt polls `times` times with a 100 ms
        // sleep, and errors are rethrown without calling SerialModel.initBt. For example, times =
        // 10 waits about one second per attempt.
        if ((send.length == 0)||(recive<0))
            return null;

        //region 設定常數 & 變數
        final ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus())
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error1));

        StringBuilder rcvStr = new StringBuilder();
        String rcvFrame = "";
        int SEARCH_COUNTS = 3;               // 通訊追蹤次數
        // The same frame size rule applies: recive + 7 bytes for a normal reply.
        int ECHO_BYTE_CNT = recive + 7; // 應答的Byte數量
        String HEAD_STR = bytes2String(send, 0, 5);
        String[][] exceptionHead = {
                {"8101", MyApplication.getContext().getString(R.string.ent_comm_8101)},
                {"8102", MyApplication.getContext().getString(R.string.ent_comm_8102)},
                {"8103", MyApplication.getContext().getString(R.string.ent_comm_8103)},
                {"8104", MyApplication.getContext().getString(R.string.ent_comm_8104)},
                {"8105", MyApplication.getContext().getString(R.string.ent_comm_8105)}};
        int byteToRcv;
        int frameStrLen = 0;
        boolean isExcetpion = false;
        int exceptionIndex = 0;
        int commQuality = 0;  // 通訊品質， 0 = 不穩定, 1 =  正常, -1 = 通訊暫無回應, -2 = 接收的Bytes過少, -3 = CRC校驗錯誤
        int i, j, n = 0, w = 0;
        //endregion

        //region 迴圈 - 重複讀SEARCH_COUNTS次
        for (i = 0; i < SEARCH_COUNTS; i++) {
         //region 迴圈 - 每多讀一次必須接連之前的結果
            try {
                boolean isHeadFound = false;
                commQuality = 0;
                int startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";

            /* 結束迴圈條件:
            正常: commQuality = 1
            異常: commQuality不正常，或CRC校驗錯
            */
                //region 迴圈 - 清空要接收的內容，然後重複讀，直到收到指定bytes數量
                rcvStr.delete(0, rcvStr.length());
                byte[] rBuf = new byte[1024];
                // Stale input is drained before the request is written, so earlier leftovers stay
                // out of the search text.
                mSerialPort.read(rBuf);

                mSerialPort.write(send);    // 發出查詢
                Thread.sleep(10);
                byteToRcv = ECHO_BYTE_CNT;

                // With times of zero or less no read happens, the received text stays empty and
                // the call ends with the quality 0 error after three attempts.
                for (j = 0; j < times; j++) {
                    Thread.sleep(100);
                    byte[] rBuf1 = new byte[byteToRcv];
                    int byteCnt = mSerialPort.read(rBuf1); // byteCnt為實際讀取到的byte
                    if (byteCnt > 0) {
                        String tmp = bytes2String(rBuf1, 0, byteCnt - 1);
                        if (tmp != null) {
                            rcvStr.append(tmp.toUpperCase());

                            //region 區間 - 分析讀到的字串內容
                            if (isHeadFound)
                            // 之前的讀取，已找到表頭
                            {
                                // After the header, a read that covers the remaining byte count
                                // completes the frame.
                                if (byteCnt >= byteToRcv) {
                                    // 讀到預期的Bytes數量，結束迴圈
                                    commQuality = 1;
                                    break;
                                } else {
                                    byteToRcv -= byteCnt;
                                    commQuality = -2;
                                }
                            }
                            else
                            // 之前的讀取，尚未找到表頭
                            {
                                // The search covers everything accumulated, so a header split
                                // across reads is still found.
                                startPos = rcvStr.toString().indexOf(HEAD_STR);
                                if (startPos < 0) {
                                    // 找不到表頭
                                    exceptionIndex = 0;
                                    // exceptionIndex ends equal to the matched row, or 5 with
                                    // quality -1 when no prefix is present.
                                    for (String[] anExceptionHead : exceptionHead) {
                                        startPos = rcvStr.toString().indexOf(anExceptionHead[0]);
                                        if (startPos >= 0)  // 找到例外表頭
                                        {
                                            frameStrLen = 6;
                                            isHeadFound = true;
                                            isExcetpion = true;
                                            byteToRcv = 3;
                                            if (rcvStr.length() - startPos >= byteToRcv * 2) {
                                                byteToRcv = 0;
                                                commQuality = 1;
                                                break;
                                            } else {
                                                // Remaining bytes of the 3-byte exception frame,
                                                // from the characters already present after the
                                                // prefix.
                                                byteToRcv = byteToRcv - (rcvStr.length() - startPos) / 2;   // 還需要監看的byte數量, 2 char count as 1 byte
                                                commQuality = -2;
                                                break;  // 找到例外表頭就不需要在找了
                                            }
                                        } else {
                                            isHeadFound = false;
                                            commQuality = -1;   // 查無此表頭，通訊回復異常
                                            isExcetpion = false;
                                        }
                                        exceptionIndex++;
                                    }

                                } else
                                // 找到正常表頭
                                {
                                    isHeadFound = true;
                                    frameStrLen = ECHO_BYTE_CNT * 2;    // 2個char為1個Byte(8 bits)
                                    if (rcvStr.length() - startPos >= frameStrLen)
                                    // 後面接的Byte數大於預期值
                                    {
                                        commQuality = 1;
                                        break;
                                    } else
                                    // 後面接的Byte數小於預期值，還需要繼續等待headStr太後面接的bytes數量到達預期值
                                    {
                                        commQuality = -2;
                                        // Bytes still missing after the header, counting from its
                                        // position.
                                        byteToRcv = ECHO_BYTE_CNT - (rcvStr.length() - startPos) / 2;
                                    }
                                }
                                // Exits the polling loop once a full frame is present.
                                if (commQuality == 1)    // 找到表頭，就結束讀取迴圈
                                    break;
                            }
                            //endregion

                        }
                    }
                    n = j;
                }
                if (rcvStr.length() == 0) commQuality = 0;
                //endregion

                //region 區間 - CRC校驗
                if (commQuality == 1) {
                    // Cuts out exactly one frame starting at the header, and its last two
                    // characters are the check byte compared below.
                    rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                    String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 2);
                    byte[] tmpBytes = hexStr2Bytes(tmpStr);
                    String crcResult = getVerifyStr(tmpBytes);
                    String crcRcv = rcvFrame.substring(rcvFrame.length() - 2);

                    // Only a matching check byte ends the retries early.
                    if (crcResult.compareTo(crcRcv) == 0) {
                        commQuality = 1;
                        break;
                    }
                    commQuality = -3;
                }
                //endregion

                w = i;

            } catch (Exception e) {
                // Any error inside an attempt stops the retries and is rethrown tagged with its
                // first stack frame.
                String tag = MyException.generateTag(e.getStackTrace()[0]);
                throw new Exception(tag + "\n" + e.toString());
            }
            //endregion

        } // 迴圈 - 重複讀SEARCH_COUNTS次
        //endregion
        try {
            LogModel.i("YT##YTRS232", "w:" + w + ",n:" + n);
        } catch (Exception e) {
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e.toString());
        }

        //region 區間 - 處理傳回結果
        if (commQuality != 1) {
            // 通訊連線品質不正常
            String errM = "ENT read -";
            switch (commQuality) {
                case -1:
                    errM += MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case 0:
                    errM += MyApplication.getContext().getString(R.string.comm_error00);
                    break;
                case -2:
                    errM += MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case -3:
                    errM += MyApplication.getContext().getString(R.string.comm_error03);
                    break;
            }
            errM += "\n" + "01" + bytes2String(send, 0, send.length - 1);
            errM += "\n" + "11" + rcvStr.toString();
            // The thrown message includes the sent and received hex for the last attempt.
            throw new MyException(MyApplication.getContext().getString(R.string.comm_survey) + "\n（" + errM + "）");
        } else {
            // 通訊連線品質正常, 但讀到的功能碼(地址為位址字址)錯誤
            if (isExcetpion) {
                // A valid exception reply is reported with the message for the matched prefix.
                String expMsg = exceptionHead[exceptionIndex][1]
                        + "\n" + "01" + bytes2String(send, 0, send.length - 1)
                        + "\n" + "11" + rcvStr;
                throw new MyException(expMsg);
            }
        }
        return rcvFrame;
        //endregion
    }
    //endregion

    //region readCRC(含進度回報)
    public static synchronized String readCRC(byte[] send, int recive,int times,ProgressCallBack1 callBack) throws Exception {
        // A single attempt with progress reporting. It purges the port's hardware buffers instead
        // of draining by read, polls `times` times with a 1 ms sleep, and logs every received byte
        // as hex.
        if ((send.length == 0)||(recive<0))
            return null;
        //region 設定常數 & 變數
        final ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus())
            throw new MyException(MyApplication.getContext().getString(R.string.comm_error1));
        StringBuilder rcvStr = new StringBuilder();
        String rcvFrame = "";
        // One attempt only, so a check byte mismatch or a short reply is reported without
        // resending.
        int SEARCH_COUNTS = 1;                      // 通訊追蹤次數
        int ECHO_BYTE_CNT = recive + 7;         // 應答的Byte數量
        String HEAD_STR = bytes2String(send, 0, 5);
        String[][] exceptionHead = {
                {"8101", MyApplication.getContext().getString(R.string.ent_comm_8101)},
                {"8102", MyApplication.getContext().getString(R.string.ent_comm_8102)},
                {"8103", MyApplication.getContext().getString(R.string.ent_comm_8103)},
                {"8104", MyApplication.getContext().getString(R.string.ent_comm_8104)},
                {"8105", MyApplication.getContext().getString(R.string.ent_comm_8105)}};
        int byteToRcv;
        int frameStrLen = 0;
        boolean isExcetpion = false;
        int exceptionIndex = 0;
        int commQuality = 0;  // 通訊品質， 0 = 不穩定, 1 =  正常, -1 = 通訊暫無回應, -2 = 接收的Bytes過少, -3 = CRC校驗錯誤
        int i, j, n = 0, w = 0;
        //endregion
        //region 迴圈 - 重複讀SEARCH_COUNTS次
        for (i = 0; i < SEARCH_COUNTS; i++) {
            //region 迴圈 - 每多讀一次必須接連之前的結果
            try {
                boolean isHeadFound = false;
                commQuality = 0;
                int startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";

                /* 結束迴圈條件:
                   正常: commQuality = 1
                   異常: commQuality不正常，或CRC校驗錯
                 */
                //region 迴圈 - 清空要接收的內容，然後重複讀，直到收到指定bytes數量
                rcvStr.delete(0, rcvStr.length());
                // Both buffers are emptied before writing, which takes the place of the 1024-byte
                // drain read used by the other methods.
                mSerialPort.purgeHwBuffers(true,true);  // 清空收發緩衝區
                Thread.sleep(10);
                mSerialPort.write(send); // 發出查詢
                byteToRcv = ECHO_BYTE_CNT;

                // reSB keeps the hex of every byte read across all polls, and the whole string is
                // logged after each byte.
                StringBuilder reSB= new StringBuilder();
                for (j = 0; j < times; j++) {
                    TimeUnit.MILLISECONDS.sleep(1);
                    byte[] rBuf1 = new byte[byteToRcv];
                    int byteCnt = mSerialPort.read(rBuf1); // byteCnt為實際讀取到的byte
                    for (int h=0;h< (byteCnt) ;h++){
                        String getStr = String.format("%02X",rBuf1[h] & 0xff);
                        reSB.append(getStr);
                        LogModel.i("YT##YTRS232", reSB.toString());
                    }
                    // Progress is j * 100 / times, truncated. With times = 200 and j = 50 it is
                    // 25, and the last poll reports 99, not 100.
                    int  progress =(int)(j*1.f/(times*1.f)*100);
                    callBack.onProgress(progress);
                    // A poll summary is logged only on every thousandth poll, starting with the
                    // first.
                    if(j%1000==0) {
                        LogModel.i("YT##YTRS232", "j:" + j + "," + byteCnt);
                    }
                    if (byteCnt > 0) {
                        String tmp = bytes2String(rBuf1, 0, byteCnt - 1);
                        if (tmp != null) {
                            rcvStr.append(tmp.toUpperCase());

                            //region 區間 - 分析讀到的字串內容
                            if (isHeadFound)
                            // 之前的讀取，已找到表頭
                            {
                                if (byteCnt >= byteToRcv) {
                                    // 讀到預期的Bytes數量，結束迴圈
                                    commQuality = 1;
                                    break;
                                } else {
                                    byteToRcv -= byteCnt;
                                    commQuality = -2;
                                }
                            }
                            else
                            // 之前的讀取，尚未找到表頭
                            {
                                // A request shorter than six bytes leaves the header text null,
                                // and the first non-empty read then raises AssertionError.
                                if (HEAD_STR == null) {
                                    throw new AssertionError();
                                }
                                startPos = rcvStr.toString().indexOf(HEAD_STR);
                                if (startPos < 0) {
                                    // 找不到表頭
                                    exceptionIndex = 0;
                                    // exceptionIndex ends equal to the matched prefix's row, or 5
                                    // with quality -1 when none is found.
                                    for (String[] anExceptionHead : exceptionHead) {
                                        startPos = rcvStr.toString().indexOf(anExceptionHead[0]);
                                        if (startPos >= 0)  // 找到例外表頭
                                        {
                                            frameStrLen = 6;
                                            isHeadFound = true;
                                            isExcetpion = true;
                                            byteToRcv = 3;
                                            if (rcvStr.length() - startPos >= byteToRcv * 2) {
                                                byteToRcv = 0;
                                                commQuality = 1;
                                                break;
                                            } else {
                                                // Remaining bytes of the 3-byte exception frame,
                                                // given the characters already after the prefix.
                                                byteToRcv = byteToRcv - (rcvStr.length() - startPos) / 2;   // 還需要監看的byte數量, 2 char count as 1 byte
                                                commQuality = -2;
                                                break;  // 找到例外表頭就不需要在找了
                                            }
                                        } else {
                                            isHeadFound = false;
                                            commQuality = -1;   // 查無此表頭，通訊回復異常
                                            isExcetpion = false;
                                        }
                                        exceptionIndex++;
                                    }

                                } else
                                // 找到正常表頭
                                {
                                    isHeadFound = true;
                                    frameStrLen = ECHO_BYTE_CNT * 2;    // 2個char為1個Byte(8 bits)
                                    if (rcvStr.length() - startPos >= frameStrLen)
                                    // 後面接的Byte數大於預期值
                                    {
                                        commQuality = 1;
                                        break;
                                    } else
                                    // 後面接的Byte數小於預期值，還需要繼續等待headStr太後面接的bytes數量到達預期值
                                    {
                                        commQuality = -2;
                                        // Bytes still missing after the header, counting from its
                                        // position.
                                        byteToRcv = ECHO_BYTE_CNT - (rcvStr.length() - startPos) / 2;
                                    }
                                }
                                // This break ends polling early once a full frame is present.
                                if (commQuality == 1)    // 找到表頭，就結束讀取迴圈
                                    break;
                            }
                            //endregion

                        }
                    }
                    n = j;
                }
                if (rcvStr.length() == 0) commQuality = 0;
                //endregion

                //region 區間 - CRC校驗
                if (commQuality == 1) {
                    // Exactly one frame is taken from the header position for the check byte test.
                    rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                    String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 2);
                    byte[] tmpBytes = hexStr2Bytes(tmpStr);
                    String crcResult = getVerifyStr(tmpBytes);
                    String crcRcv = rcvFrame.substring(rcvFrame.length() - 2);

                    // With a single attempt, the break only ends that one pass. A mismatch falls
                    // through as -3 and is thrown below.
                    if (crcResult.compareTo(crcRcv) == 0) {
                        commQuality = 1;
                        break;
                    }
                    commQuality = -3;
                }
                //endregion

                w = i;

            } catch (Exception e) {
                // Errors inside the attempt are rethrown tagged with their first stack frame,
                // without calling SerialModel.initBt.
                String tag = MyException.generateTag(e.getStackTrace()[0]);
                throw new Exception(tag + "\n" + e.toString());
            }
            //endregion

        } // 迴圈 - 重複讀SEARCH_COUNTS次
        //endregion
        try {
            LogModel.i("YT##YTRS232", "w:" + w + ",n:" + n);
        } catch (Exception e) {
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e.toString());
        }

        //region 區間 - 處理傳回結果
        if (commQuality != 1) {
            // 通訊連線品質不正常
            String errM = "ENT read -";
            switch (commQuality) {
                case -1:
                    errM += MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case 0:
                    errM += MyApplication.getContext().getString(R.string.comm_error00);
                    break;
                case -2:
                    errM += MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case -3:
                    errM += MyApplication.getContext().getString(R.string.comm_error03);
                    break;
            }
            // Unlike the other methods, this message leaves out the sent hex and ends with the
            // literal "0x0000".
            errM += "\n" + "11" + rcvStr.toString();
            throw new MyException(MyApplication.getContext().getString(R.string.comm_survey) + "\n（" + errM + "）0x0000");
        } else {
            // 通訊連線品質正常, 但讀到的功能碼(地址為位址字址)錯誤
            if (isExcetpion) {
                // The exception message has "0xFFFF" appended directly after the received text,
                // with no separator.
                String expMsg = exceptionHead[exceptionIndex][1]
                        + "\n" + "01" + bytes2String(send, 0, send.length - 1)
                        + "\n" + "11" + rcvStr + "0xFFFF";
                throw new MyException(expMsg);
            }
        }
        // On success the whole frame is returned as hex, including header and check byte.
        return rcvFrame;
        //endregion
    }
    //endregion
    //endregion

}
