/*
 * Sends request frames over the application's serial port and waits for a Modbus-RTU-style reply:
 * address FF, function 03 for reads or 06 for writes, then data and a CRC-16 sent low byte first.
 * Each exchange drains stale input, writes the request, then polls the port with short sleeps,
 * accumulating the received bytes as an uppercase hex string in which it looks for a normal or an
 * error header. A complete frame is cut out at that header and its CRC is rechecked through
 * hexStr2Bytes, getVerifyStr and CRCCheck. An exchange is tried up to three times: the last
 * failure becomes a MyException naming its cause, a valid error reply becomes a MyException with
 * its table message, and a valid normal reply is returned as hex.
 */
package zaltafen.yt.ytyesann;

import java.io.IOException;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

/**
 * The four synchronized methods lock on the class object, so the drain, write and poll sequence of
 * one exchange cannot interleave with another's on the shared port.
 */
public class YTESRS232 {
    /**
     * Renders data[begin..end] inclusive as two uppercase hex digits per byte; the receive loops
     * pass end = Count - 1 so only the bytes actually read are used. Returns null when the range
     * falls outside the array or is empty.
     */
    private static String bytes2String(byte[] data, int begin, int end) {
        if (begin < 0 || end > data.length - 1) {
            return null;
        }
        int num = end - begin + 1;
        if (num <= 0) {
            return null;
        }
        int i;
        StringBuilder cryptIDSb = new StringBuilder();
        for (i = 0; i < num; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255; values below 16 get a
            // leading zero, so 0x0A becomes 0A rather than A and every byte takes exactly two
            // characters, which the header search and the length arithmetic rely on.
            if ((data[begin + i] & 0xFF) < 16) {
                cryptIDSb.append("0");
                cryptIDSb.append(Long.toString((data[begin + i] & 0xFF), 16).toUpperCase());
            }else{
                cryptIDSb.append(Long.toString((data[begin + i] & 0xFF), 16).toUpperCase());
            }
        }
        return cryptIDSb.toString();
    }

    /**
     * Parses hex text two characters per byte, e.g. FF0304 becomes {0xFF, 0x03, 0x04}; returns
     * null for null or empty input.
     */
    private static byte[] hexStr2Bytes(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        // Length is halved with integer division, so a trailing odd character is ignored; a
        // non-hex pair makes parseInt throw NumberFormatException.
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16) & 0xFF);
        }
        return buffer;
    }

    /**
     * Produces the CRC in the form it takes at the end of a received frame: four uppercase hex
     * digits, low byte first.
     */
    private static String getVerifyStr(byte[] toCheck) {
        if (toCheck == null)
            return null;
        String result;
        result = String.format("%04x", CRCCheck(toCheck)).toUpperCase();
        // Swaps the two byte pairs: a CRC of 0x1234 formats as 1234 and becomes 3412, matching the
        // low-byte-first order on the wire.
        result = result.substring(2, 4) + result.substring(0, 2);
        return result;
    }

    /**
     * Computes the CRC-16 used by Modbus RTU: start at 0xFFFF, XOR each byte into the low bits,
     * then shift right eight times, XORing in the reflected polynomial 0xA001 whenever the bit
     * shifted out was 1. The result stays within 16 bits.
     */
    @SuppressWarnings("SameParameterValue")
    private static int CRCCheck(byte[] bytes) {
        int length = bytes.length;
        int reg_crc = 0xffff;
        for (byte aByte : bytes) {
            reg_crc = reg_crc ^ (aByte & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x01) == 1) {
                    reg_crc = (reg_crc >> 1) ^ 0xa001;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }
        return reg_crc;
    }

    /**
     * Sends a read request and returns the verified reply frame as uppercase hex, for a reply
     * carrying len * 2 data bytes. Returns null for an empty request or a negative len. Throws
     * MyException when the port is missing or disconnected, when all tries fail, or when the
     * device answers with a listed error frame. Exceptions raised inside the retry loop, including
     * InterruptedException from the sleeps, arrive wrapped in a plain Exception.
     */
    public static synchronized String read(byte[] send, int len, @SuppressWarnings("SameParameterValue") int delay) throws Exception {
        if (send.length == 0 || len < 0) {
            return null;
        }
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (null == mSerialPort || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        // Expected reply size in bytes: address, function and byte count (3), the data (len * 2)
        // and the CRC (2). For len = 2 this is 9 bytes, i.e. 18 hex characters.
        final int ECHO_BYTE_CNT = len * 2 + 5;
        // Normal reply header in hex; for len = 2 it is FF0304. The & 0xff keeps the count to the
        // single byte the header holds.
        String HEAD_STR = "FF03" + String.format("%02X", (len * 2 & 0xff));

        int i = 0;
        int commQuality = 0;
        // Each row pairs an error-reply header with its message; exceptionIndex picks the matching
        // row when the message is thrown.
        String[][] exceptionHead = {
                {"FF8302", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8310", "传输超时。"},
        };

        boolean isExcetpion = false;
        int exceptionIndex = 0; // 异常索引
        int startPos = 0;
        boolean isHeadFound;    // 找到报文头
        int frameStrLen = 0;

        // ---------重试---------
        // n: 最后一次继续接收时的接收序号；w: 最后一次失败重试的序号
        int n, w;
        // n and w are set in the for-update clauses, which a break skips, so they hold the index
        // of the last poll and of the last retry that ended without breaking out; they are only
        // logged.
        n = w = 0;
        try {
            // A try leaves this loop by break only after a CRC-checked frame; any other outcome
            // falls through to the next try, and after three tries commQuality holds the last
            // try's result.
            for (i = 0; i < 3; w = i, i++) {// 重试 3 次

                // ---------一个循环---------
                isHeadFound = false;
                // All per-try state is reset so a partial frame or an error match from a failed
                // try cannot leak into the next one.
                isExcetpion = false;
                commQuality = 0;
                startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";
                rcvStr.delete(0,rcvStr.length());

                try {
                    // Reading and discarding up to 1024 bytes first clears stale input, so the
                    // header search sees only the reply to this request.
                    byte[] rBuf = new byte[1024];
                    mSerialPort.read(rBuf);
                    mSerialPort.write(send);
                }catch (Exception e) {
                    throw e;
                }
                Thread.sleep(10);
                int byteToRcv = ECHO_BYTE_CNT;// 期望接收的字节数
                // ---------接收---------
                try {
                    // Polls at most 30 times, sleeping 10 ms before each read, so a try waits
                    // roughly 300 ms plus read time before giving up.
                    for (int x = 0; x < 30; n = x, x++) {
                        Thread.sleep(10);// 处理返回 WaitMill
                        // byteToRcv caps each read at the part of the frame still expected; it
                        // shrinks as pieces arrive.
                        byte[] rBuf = new byte[byteToRcv];
                        int Count = mSerialPort.read(rBuf);
                        // A read of zero or fewer bytes means nothing has arrived yet; the poll is
                        // spent and the next one tries again.
                        if (Count <= 0) {
                            continue; // 未收到回复
                        }
                        String tmp = bytes2String(rBuf, 0, Count - 1);
                        if (tmp == null) {
                            continue;
                        }
                        // rcvStr accumulates every hex chunk of this try, so a header split across
                        // two reads is still found.
                        rcvStr.append(tmp.toUpperCase());

                        // Once a header is known, each further read only has to supply the
                        // remaining byteToRcv bytes; a short read lowers the remainder, and a full
                        // one marks the frame complete and falls to the break below.
                        if(isHeadFound) {
                            if(Count < byteToRcv) {
                                byteToRcv -= Count;
                                commQuality = -2;
                                continue;
                            }else{
                                commQuality = 1;
                            }
                        }else{
                            // 查找帧头
                            startPos = rcvStr.toString().indexOf(HEAD_STR);
                            // No normal header: each error header is tried in table order,
                            // stopping at the first one present.
                            if (startPos < 0) {
                                exceptionIndex = 0;
                                for(String[] aExceptionHead : exceptionHead) { // 查找异常帧头
                                    startPos = rcvStr.toString().indexOf(aExceptionHead[0]);
                                    if (startPos < 0) {
                                        isHeadFound = false;
                                        commQuality = -1;
                                        isExcetpion = false;
                                        // Counts the rows skipped, so after a match exceptionIndex
                                        // is that row's index; if none match it ends equal to the
                                        // table length with commQuality -1.
                                        exceptionIndex ++;
                                        continue;
                                    }
                                    // An error reply is 5 bytes (address, function, exception code
                                    // and two CRC bytes), i.e. 10 hex characters.
                                    frameStrLen = 10;
                                    isHeadFound = true;
                                    isExcetpion = true;
                                    int minLen = 5;
                                    if (rcvStr.length() - startPos < minLen * 2) {
                                        // Bytes still missing, from the hex characters held from
                                        // the header on: with FF8302 alone (6 characters) at
                                        // startPos 0 this asks for 5 - 3 = 2 more bytes.
                                        byteToRcv = minLen - (rcvStr.length() - startPos) / 2;// 继续接收
                                        commQuality = -2;
                                        break;
                                    }else {// 是异常帧，收完
                                        byteToRcv = 0;
                                        commQuality = 1;
                                        break;
                                    }
                                }
                            }else{
                                isHeadFound = true;
                                // frameStrLen counts hex characters, twice the byte count.
                                frameStrLen = ECHO_BYTE_CNT * 2;
                                if(rcvStr.length() - startPos < ECHO_BYTE_CNT * 2) {
                                    // With len = 2, if 10 characters sit from startPos on, 18 are
                                    // needed, so 9 - 5 = 4 more bytes are requested on the next
                                    // poll.
                                    byteToRcv = ECHO_BYTE_CNT - (rcvStr.length() - startPos) / 2;// 继续接收
                                    commQuality = -2;
                                }else{
                                    commQuality = 1;
                                    break;
                                }
                            }

                            // An incomplete frame or a missing header keeps polling; only a
                            // complete frame reaches the break.
                            if (commQuality != 1) {
                                continue;
                            }
                        }
                        break;// 收到完整帧
                    }
                } catch (Exception e) {
                    throw e;
                }
                // ---------校验---------
                try {
                    // Receiving nothing at all overrides any other state and reports no reply.
                    if(rcvStr.length() == 0)
                        commQuality = 0;
                    if (commQuality == 1) {
                        // Cuts exactly one frame out at the header, dropping any bytes before or
                        // after it.
                        rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                        // The CRC covers every byte but the last two, which carry the CRC itself;
                        // both sides are uppercase hex, so a plain string comparison decides.
                        String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 4);
                        byte[] tmpBytes = hexStr2Bytes(tmpStr);
                        String crcResult = getVerifyStr(tmpBytes);
                        String crcRcv = rcvFrame.substring(rcvFrame.length() - 4);
                        if (crcResult.compareTo(crcRcv) == 0) {
                            commQuality = 1;
                            break;
                        } else {
                            // A CRC mismatch discards this try and resends the request.
                            commQuality = -3;
                            continue;
                        }
                    }
                }catch (Exception e) {
                    throw e;
                }
            }

            LogModel.i("YT**YTESRS232", "n:" + n + ",w:" + w);
        }catch (Exception e) {
            // Any exception inside the retry loop is rethrown as a plain Exception whose message
            // starts with a tag that MyException.generateTag builds from the top stack frame,
            // followed by the original exception's text.
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e.toString());
        }
        LogModel.i("YT**YTESRS232", "receive:" + rcvFrame);

        // ---------收完---------
        if (commQuality != 1) {
            // Builds the failure suffix from the last try's commQuality: -3 CRC mismatch, -2 frame
            // too short, -1 no header found, 0 no reply; the prefix marks the failure as coming
            // from a read.
            String errM = "read -";
            switch (commQuality) {
                case -3:
                    errM += "回文校验错误";
                    break;
                case -2:
                    errM += "回文长度不够";
                    break;
                case -1:
                    errM += "未找到报文头";
                    break;
                case 0:
                    errM += "未收到回复";
                    break;
            }
            // The message is the localized board_error text with the cause appended in full-width
            // parentheses.
            throw new MyException(MyApplication.getContext().getString(R.string.board_error) + "（" + errM + "）");
        } else {
            // A CRC-valid error reply still counts as a failure: its table message is thrown
            // together with the sent request and everything received, in hex.
            if (isExcetpion) {
                throw new MyException(exceptionHead[exceptionIndex][1] +
                        "\nsend:" + bytes2String(send, 0, send.length - 1) +
                        "\nreceive:" + rcvStr);
            }
            // The returned frame runs from the header through the CRC, e.g. 18 hex characters for
            // len = 2.
            return rcvFrame.toUpperCase();
        }
    }

    /**
     * Performs the same read exchange as read, with the same normal header and length, but maps
     * error replies through a table of FF86 codes; unlike read it logs neither the poll counters
     * nor the received frame.
     */
    static synchronized String ReadSRF(byte[] send, int len, @SuppressWarnings("SameParameterValue") int delay) throws Exception {
        if (send.length == 0 || len < 0) {
            return null;
        }
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (null == mSerialPort || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        final int ECHO_BYTE_CNT = len * 2 + 5;
        String HEAD_STR = "FF03" + String.format("%02X", (len * 2 & 0xff));

        int i = 0;
        int commQuality = 0;
        // Error headers checked in this order when no normal header is found; exceptionIndex
        // selects the matching row's message.
        String[][] exceptionHead = {
                {"FF8601", "CRC校验错误。"},
                {"FF8602", "数据长度错误。"},
                {"FF8603", "读写功能码错误。"},
                {"FF8604", "从机地址错误。"},
                {"FF8605", "读取地址错误。"},
                {"FF8606", "读取数据长度错误。"},
                {"FF8607", "写入地址错误。"},
                {"FF8608", "参数写入地址错误。"},
                {"FF8609", "参数写入数据错误（不在最大值 和最小值之间）。"},
        };

        boolean isExcetpion = false;
        int exceptionIndex = 0; // 异常索引
        int startPos = 0;
        boolean isHeadFound;    // 找到报文头
        int frameStrLen = 0;

        // ---------重试---------
        try {
            // Up to three tries exactly as in read; this variant keeps no n or w counters.
            for (i = 0; i < 3; i++) {// 重试 3 次

                // ---------一个循环---------
                isHeadFound = false;
                isExcetpion = false;
                commQuality = 0;
                startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";
                rcvStr.delete(0,rcvStr.length());

                try {
                    byte[] rBuf = new byte[1024];
                    // Drains stale input before writing, as in read.
                    mSerialPort.read(rBuf);
                    mSerialPort.write(send);
                }catch (Exception e) {
                    throw e;
                }
                Thread.sleep(10);
                int byteToRcv = ECHO_BYTE_CNT;// 期望接收的字节数
                // ---------接收---------
                try {
                    // Up to 30 polls 10 ms apart, each read capped at byteToRcv bytes.
                    for (int x = 0; x < 30; x++) {
                        Thread.sleep(10);// 处理返回 WaitMill
                        byte[] rBuf = new byte[byteToRcv];
                        int Count = mSerialPort.read(rBuf);
                        if (Count <= 0) {
                            continue; // 未收到回复
                        }
                        String tmp = bytes2String(rBuf, 0, Count - 1);
                        if (tmp == null) {
                            continue;
                        }
                        rcvStr.append(tmp.toUpperCase());

                        if(isHeadFound) {
                            if(Count < byteToRcv) {
                                byteToRcv -= Count;
                                commQuality = -2;
                                continue;
                            }else{
                                commQuality = 1;
                            }
                        }else{
                            // 查找帧头
                            startPos = rcvStr.toString().indexOf(HEAD_STR);
                            if (startPos < 0) {
                                exceptionIndex = 0;
                                for(String[] aExceptionHead : exceptionHead) { // 查找异常帧头
                                    startPos = rcvStr.toString().indexOf(aExceptionHead[0]);
                                    if (startPos < 0) {
                                        isHeadFound = false;
                                        commQuality = -1;
                                        isExcetpion = false;
                                        exceptionIndex ++;
                                        continue;
                                    }
                                    frameStrLen = 10;
                                    isHeadFound = true;
                                    isExcetpion = true;
                                    int minLen = 5;
                                    if (rcvStr.length() - startPos < minLen * 2) {
                                        // Remaining bytes of a 5-byte error frame, from the hex
                                        // characters held from its header on.
                                        byteToRcv = minLen - (rcvStr.length() - startPos) / 2;// 继续接收
                                        commQuality = -2;
                                        break;
                                    }else {// 是异常帧，收完
                                        byteToRcv = 0;
                                        commQuality = 1;
                                        break;
                                    }
                                }
                            }else{
                                isHeadFound = true;
                                frameStrLen = ECHO_BYTE_CNT * 2;
                                if(rcvStr.length() - startPos < ECHO_BYTE_CNT * 2) {
                                    // Remaining bytes of the normal frame, computed as in read.
                                    byteToRcv = ECHO_BYTE_CNT - (rcvStr.length() - startPos) / 2;// 继续接收
                                    commQuality = -2;
                                }else{
                                    commQuality = 1;
                                    break;
                                }
                            }

                            if (commQuality != 1) {
                                continue;
                            }
                        }
                        break;// 收到完整帧
                    }
                } catch (Exception e) {
                    throw e;
                }
                // ---------校验---------
                try {
                    // An empty buffer reports no reply regardless of the loop's last state.
                    if(rcvStr.length() == 0)
                        commQuality = 0;
                    if (commQuality == 1) {
                        rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                        String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 4);
                        byte[] tmpBytes = hexStr2Bytes(tmpStr);
                        String crcResult = getVerifyStr(tmpBytes);
                        String crcRcv = rcvFrame.substring(rcvFrame.length() - 4);
                        assert crcResult != null;
                        // Compares the recomputed low-byte-first CRC with the frame's last four
                        // hex characters; a match ends the retries.
                        if (crcResult.compareTo(crcRcv) == 0) {
                            commQuality = 1;
                            break;
                        } else {
                            commQuality = -3;
                            continue;
                        }
                    }
                }catch (Exception e) {
                    throw e;
                }
            }
        }catch (Exception e) {
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            // Wraps loop exceptions with a stack-frame tag, as in read.
            throw new Exception(tag + "\n" + e.toString());
        }

        // ---------收完---------
        if (commQuality != 1) {
            // Failure text for the last try's commQuality, prefixed as a read.
            String errM = "read -";
            switch (commQuality) {
                case -3:
                    errM += "回文校验错误";
                    break;
                case -2:
                    errM += "回文长度不够";
                    break;
                case -1:
                    errM += "未找到报文头";
                    break;
                case 0:
                    errM += "未收到回复";
                    break;
            }
            throw new MyException(MyApplication.getContext().getString(R.string.board_error) + "（" + errM + "）");
        } else {
            if (isExcetpion) {
                // Valid error reply: throws the table message with the request and the received
                // hex.
                throw new MyException(exceptionHead[exceptionIndex][1] +
                        "\nsend:" + bytes2String(send, 0, send.length - 1) +
                        "\nreceive:" + rcvStr);
            }
            // Normal reply: the header-to-CRC frame in uppercase hex.
            return rcvFrame.toUpperCase();
        }
    }

    /**
     * Sends a write request and expects an 8-byte FF06 reply (address, function, four bytes, two
     * CRC bytes), returned as 16 uppercase hex characters. Returns null for an empty request and
     * throws MyException for a missing or disconnected port, for three failed tries or for a
     * listed error reply; loop exceptions arrive wrapped in a plain Exception.
     */
    @SuppressWarnings("UnusedAssignment")
    public static synchronized String Write(byte[] send, int delay) throws Exception {

        if (send.length == 0)
            return null;

        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (null == mSerialPort || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        // Error replies recognized in this order when no FF06 header is found; the matching row's
        // message is thrown.
        String[][] exceptionHead = {
                {"FF8601", "数据内容值错误：数据内容值太大，不是驱动器所能辨识的内容值。"},
                {"FF8602", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8603", "密码锁定：参数不可改。"},
                {"FF8604", "参数于运转中不可改。"},
                {"FF8610", "传输超时。"},
        };

        int i = 0;
        int commQuality = 0;

        boolean isExcetpion = false;
        int exceptionIndex = 0; // 异常索引
        int startPos = 0;
        boolean isHeadFound;    // 找到报文头
        int frameStrLen = 0;

        // ---------重试---------
        // n: 最后一次继续接收时的接收序号；w: 最后一次失败重试的序号
        int n, w;
        n = w = 0;
        try {
            for (i = 0; i < 3; w = i, i++) {// 重试 3 次

                // ---------一个循环---------
                isHeadFound = false;
                commQuality = 0;
                startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";
                isExcetpion = false;
                // The whole 8-byte reply is requested first; byteToRcv is reset on each try
                // because it shrinks as partial frames arrive.
                int byteToRcv = 8;
                rcvStr.delete(0,rcvStr.length());

                try {
                    byte[] rBuf = new byte[1024];
                    // Drains stale input so only the reply to this write is parsed.
                    mSerialPort.read(rBuf);
                    mSerialPort.write(send);
                }catch (Exception e) {
                    throw e;
                }
                Thread.sleep(10);
                // ---------接收---------
                try {
                    // n is assigned in the update clause, which a break skips, so it ends as the
                    // index of the last poll that continued.
                    for (int x = 0; x < 30; n = x, x++) {
                        Thread.sleep(10);// 处理返回 WaitMill
                        byte[] rBuf = new byte[byteToRcv];
                        int Count = mSerialPort.read(rBuf);
                        if (Count <= 0) {
                            continue; // 未收到回复
                        }
                        String tmp = bytes2String(rBuf, 0, Count - 1);
                        if (tmp == null) {
                            continue;
                        }
                        rcvStr.append(tmp.toUpperCase());

                        if(isHeadFound) {
                            // With a header already found, a read of at least the remaining bytes
                            // completes the frame and leaves the poll loop directly; a shorter
                            // read lowers the remainder.
                            if(Count >= byteToRcv) {
                                commQuality = 1;
                                break;
                            }else{
                                byteToRcv -= Count;
                                commQuality = -2;
                                continue;
                            }
                        }else{
                            // 查找帧头
                            startPos = rcvStr.toString().indexOf("FF06");
                            // No FF06 header: the error table is scanned in order; exceptionIndex
                            // ends as the matching row, or as the table length with commQuality -1
                            // if none match.
                            if (startPos < 0) {
                                exceptionIndex = 0;
                                for(String[] aExceptionHead : exceptionHead) { // 查找异常帧头
                                    startPos = rcvStr.toString().indexOf(aExceptionHead[0]);
                                    if (startPos < 0) {
                                        isHeadFound = false;
                                        commQuality = -1;
                                        isExcetpion = false;
                                        exceptionIndex ++;
                                        continue;
                                    }
                                    // Error replies are 5 bytes, 10 hex characters.
                                    frameStrLen = 10;
                                    isHeadFound = true;
                                    isExcetpion = true;
                                    int minLen = 5;
                                    if (rcvStr.length() - startPos < minLen * 2) {
                                        // E.g. FF8601 at startPos 0 with nothing after it: 5 - 6 /
                                        // 2 = 2 bytes still needed.
                                        byteToRcv = minLen - (rcvStr.length() - startPos) / 2;// 继续接收
                                        commQuality = -2;
                                        break;
                                    }else {// 是异常帧，收完
                                        byteToRcv = 0;
                                        commQuality = 1;
                                        break;
                                    }
                                }
                            }else {
                                isHeadFound = true;
                                // 16 hex characters for the 8-byte reply.
                                frameStrLen = 16;
                                if(rcvStr.length() - startPos < frameStrLen) {
                                    // E.g. 8 characters from startPos on: 8 - 4 = 4 bytes still
                                    // needed.
                                    byteToRcv = 8 - (rcvStr.length() - startPos) / 2;// 继续接收
                                    commQuality = -2;
                                }else{
                                    commQuality = 1;
                                    break;
                                }
                            }
                        }
                        // Here the completeness test sits outside the header branches, so an
                        // incomplete frame or a missing header keeps polling while a complete
                        // frame breaks.
                        if (commQuality != 1) {
                            continue;
                        }
                        break;// 收到完整帧
                    }
                } catch (Exception e) {
                    throw e;
                }
                // ---------校验---------
                try {
                    // No bytes at all means no reply.
                    if(rcvStr.length() == 0)
                        commQuality = 0;
                    if (commQuality == 1) {
                        // Takes the 16- or 10-character frame from the header on and checks its
                        // CRC over all but the last four characters.
                        rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                        String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 4);
                        byte[] tmpBytes = hexStr2Bytes(tmpStr);
                        String crcResult = getVerifyStr(tmpBytes);
                        String crcRcv = rcvFrame.substring(rcvFrame.length() - 4);
                        // A matching CRC ends the retries; a mismatch sets -3 and resends.
                        if (crcResult.compareTo(crcRcv) == 0) {
                            commQuality = 1;
                            break;
                        } else {
                            commQuality = -3;
                            continue;
                        }
                    }
                }catch (Exception e) {
                    throw e;
                }
            }

            // Logs the poll and retry counters set in the loop update clauses.
            LogModel.i("YT**YTESRS232", "n:" + n + ",w:" + w);
        }catch (Exception e) {
            // Loop exceptions are rethrown with a stack-frame tag, as in read.
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e.toString());
        }

        // ---------收完---------
        if (commQuality != 1) {
            // Failure suffix from the last try, prefixed as a write: -3 CRC, -2 short frame, -1 no
            // header, 0 no reply.
            String errM = "write -";
            switch (commQuality) {
                case -3:
                    errM += "回文校验错误";
                    break;
                case -2:
                    errM += "回文长度不够";
                    break;
                case -1:
                    errM += "未找到报文头";
                    break;
                case 0:
                    errM += "未收到回复";
                    break;
            }
            throw new MyException(MyApplication.getContext().getString(R.string.board_error) + "（" + errM + "）");
        } else {
            // CRC-valid error reply: thrown with its table message, the request and the received
            // hex.
            if (isExcetpion) {
                throw new MyException(exceptionHead[exceptionIndex][1] +
                        "\nsend:" + bytes2String(send, 0, send.length - 1) +
                        "\nreceive:" + rcvStr);
            }
            // Returned without re-casing, since each chunk was uppercased as it was appended.
            return rcvFrame;
        }
    }

    /**
     * Performs the same write exchange as Write, expecting the 8-byte FF06 reply, but maps error
     * replies through the FF86 table also used by ReadSRF.
     */
    static synchronized String WriteSRF(byte[] send, @SuppressWarnings("SameParameterValue") int delay) throws Exception {
        if (send.length == 0)
            return null;

        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (null == mSerialPort || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        // Same rows as ReadSRF's table; the matched row's message is thrown for a valid error
        // reply.
        String[][] exceptionHead = {
                {"FF8601", "CRC校验错误。"},
                {"FF8602", "数据长度错误。"},
                {"FF8603", "读写功能码错误。"},
                {"FF8604", "从机地址错误。"},
                {"FF8605", "读取地址错误。"},
                {"FF8606", "读取数据长度错误。"},
                {"FF8607", "写入地址错误。"},
                {"FF8608", "参数写入地址错误。"},
                {"FF8609", "参数写入数据错误（不在最大值 和最小值之间）。"},
        };

        int i = 0;
        int commQuality = 0;

        boolean isExcetpion = false;
        int exceptionIndex = 0; // 异常索引
        int startPos = 0;
        boolean isHeadFound;    // 找到报文头
        int frameStrLen = 0;

        // ---------重试---------
        // n: 最后一次继续接收时的接收序号
        int n, w;
        n = w = 0;
        try {
            for (i = 0; i < 3; i++) {// 重试 3 次

                // ---------一个循环---------
                isHeadFound = false;
                commQuality = 0;
                startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";
                isExcetpion = false;
                // The full 8-byte reply is requested first on each try.
                int byteToRcv = 8;
                rcvStr.delete(0,rcvStr.length());

                try {
                    byte[] rBuf = new byte[1024];
                    // Drains stale input before the write.
                    mSerialPort.read(rBuf);
                    mSerialPort.write(send);
                }catch (Exception e) {
                    throw e;
                }
                Thread.sleep(10);
                // ---------接收---------
                try {
                    // 30 polls 10 ms apart; n records the last poll that ended by continue.
                    for (int x = 0; x < 30; n = x, x++) {
                        Thread.sleep(10);// 处理返回 WaitMill
                        byte[] rBuf = new byte[byteToRcv];
                        int Count = mSerialPort.read(rBuf);
                        if (Count <= 0) {
                            continue; // 未收到回复
                        }
                        String tmp = bytes2String(rBuf, 0, Count - 1);
                        if (tmp == null) {
                            continue;
                        }
                        rcvStr.append(tmp.toUpperCase());

                        if(isHeadFound) {
                            // Same completion test as Write: a read covering the remainder
                            // finishes, a shorter one lowers byteToRcv.
                            if(Count >= byteToRcv) {
                                commQuality = 1;
                                break;
                            }else{
                                byteToRcv -= Count;
                                commQuality = -2;
                                continue;
                            }
                        }else{
                            // 查找帧头
                            startPos = rcvStr.toString().indexOf("FF06");
                            // Falls back to the FF86 error headers when no FF06 header is present.
                            if (startPos < 0) {
                                exceptionIndex = 0;
                                for(String[] aExceptionHead : exceptionHead) { // 查找异常帧头
                                    startPos = rcvStr.toString().indexOf(aExceptionHead[0]);
                                    if (startPos < 0) {
                                        isHeadFound = false;
                                        commQuality = -1;
                                        isExcetpion = false;
                                        exceptionIndex ++;
                                        continue;
                                    }
                                    frameStrLen = 10;
                                    isHeadFound = true;
                                    isExcetpion = true;
                                    int minLen = 5;
                                    if (rcvStr.length() - startPos < minLen * 2) {
                                        // Bytes still missing from a 5-byte error frame.
                                        byteToRcv = minLen - (rcvStr.length() - startPos) / 2;// 继续接收
                                        commQuality = -2;
                                        break;
                                    }else {// 是异常帧，收完
                                        byteToRcv = 0;
                                        commQuality = 1;
                                        break;
                                    }
                                }
                            }else {
                                isHeadFound = true;
                                frameStrLen = 16;
                                if(rcvStr.length() - startPos < frameStrLen) {
                                    // Bytes still missing from the 8-byte reply, from the hex
                                    // characters held from the header on.
                                    byteToRcv = 8 - (rcvStr.length() - startPos) / 2;// 继续接收
                                    commQuality = -2;
                                }else{
                                    commQuality = 1;
                                    break;
                                }
                            }
                        }
                        // Only a complete frame reaches the break; anything else polls again.
                        if (commQuality != 1) {
                            continue;
                        }
                        break;// 收到完整帧
                    }
                } catch (Exception e) {
                    throw e;
                }
                // ---------校验---------
                try {
                    // No bytes received overrides the loop state as no reply.
                    if(rcvStr.length() == 0)
                        commQuality = 0;
                    if (commQuality == 1) {
                        rcvFrame = rcvStr.substring(startPos, startPos + frameStrLen);
                        String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 4);
                        byte[] tmpBytes = hexStr2Bytes(tmpStr);
                        String crcResult = getVerifyStr(tmpBytes);
                        String crcRcv = rcvFrame.substring(rcvFrame.length() - 4);
                        // A CRC match ends the retries; a mismatch retries with -3.
                        if (crcResult.compareTo(crcRcv) == 0) {
                            commQuality = 1;
                            break;
                        } else {
                            commQuality = -3;
                            continue;
                        }
                    }
                }catch (Exception e) {
                    throw e;
                }
            }

            // Logs n, and w, which this retry loop never reassigns and so stays 0.
            LogModel.i("YT**YTESRS232", "n:" + n + ",w:" + w);
        }catch (Exception e) {
            // Wraps loop exceptions with a stack-frame tag.
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e.toString());
        }

        // ---------收完---------
        if (commQuality != 1) {
            // Failure suffix from the last try, prefixed as a write.
            String errM = "write -";
            switch (commQuality) {
                case -3:
                    errM += "回文校验错误";
                    break;
                case -2:
                    errM += "回文长度不够";
                    break;
                case -1:
                    errM += "未找到报文头";
                    break;
                case 0:
                    errM += "未收到回复";
                    break;
            }
            throw new MyException(MyApplication.getContext().getString(R.string.board_error) + "（" + errM + "）");
        } else {
            // Valid FF86 error reply: throws its table message with the request and the received
            // hex.
            if (isExcetpion) {
                throw new MyException(exceptionHead[exceptionIndex][1] +
                        "\nsend:" + bytes2String(send, 0, send.length - 1) +
                        "\nreceive:" + rcvStr);
            }
            // The 16-character reply frame in uppercase hex.
            return rcvFrame;
        }
    }

    /**
     * Write without frame parsing: drains stale input, sends the request, waits delay
     * milliseconds, then reports whether any bytes at all arrived. The content and CRC of the
     * reply are not examined and there is no retry. Unlike the other exchanges it is not
     * synchronized, and its exceptions are not wrapped in a tagged Exception.
     */
    @SuppressWarnings("unused")
    static boolean WriteOnly(byte[] send, int delay) throws IOException, InterruptedException, MyException {

        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (null == mSerialPort || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        byte[] buffer = new byte[1024];
        // This read discards leftover input so the later read counts only bytes that arrive after
        // the write.
        mSerialPort.read(buffer);
        mSerialPort.write(send);

        // 延时验证
        Thread.sleep(delay);

        // Reuses the 1024-byte buffer; a positive count is taken as an acknowledgement, zero or
        // negative as none.
        int Recv_Ok = mSerialPort.read(buffer);
        return Recv_Ok > 0;// 判断回写正常
    }
}
