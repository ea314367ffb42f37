/*
 * Exchanges request frames with a serial device and returns its checked reply as an uppercase hex
 * string. send, read and write follow the same loop. Each purges the port, writes the raw frame,
 * then polls every 10 ms and appends each chunk as hex text. Polling stops when a known reply
 * header plus the expected byte count has arrived, or when an exception header is found instead.
 * The frame is then cut from the header, and its last two bytes are compared with a CRC-16 that
 * CRCCheck computes over the rest; up to three attempts are made before a MyException reports the
 * last status. The port is fetched from the application singleton on every call, and the three
 * synchronized methods share the class lock, so their exchanges never overlap.
 */
package zaltafen.yt.ytpmdr;

import java.io.IOException;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

/**
 * Holds no state; every method is static, so the constructor has nothing to set up.
 */
public class PMDRRS232 {
    public PMDRRS232() {
    }

    /**
     * Renders data[start..end], both ends inclusive, as uppercase hex with two digits per byte,
     * e.g. {0x0F, 0xA3} becomes "0FA3". Returns null when start is negative, when end lies past
     * the last index, or when end is before start.
     */
    private static String bytes2String(byte[] data, int start, int end) {
        if (start < 0 || end > (data.length - 1)) return null;
        int len = end - start + 1;
        if (len > 0) {
            //save read msg
            StringBuilder readSB = new StringBuilder();
            for (int i = 0; i < len; i++) {
                // Masking with 0xff turns a negative byte into 0..255 so it prints unsigned.
                // Values below 16 get a leading zero so every byte is exactly two characters,
                // which the callers' character-index arithmetic relies on.
                if ((data[start + i] & 0xff) < 16) {
                    readSB.append("0");
                    readSB.append( Long.toString(data[start + i] & 0xff, 16).toUpperCase() );
                } else {
                    readSB.append( Long.toString(data[start + i] & 0xff, 16).toUpperCase() );
                }
            }
            return readSB.toString();
        }
        return null;
    }

    /**
     * Inverse of bytes2String: each pair of hex digits becomes one byte, so "FF06" yields {0xFF,
     * 0x06}. An odd trailing character is dropped by the integer halving, and a pair that is not
     * hex makes parseInt throw NumberFormatException.
     */
    private static byte[] hexStr2Bytes(String str) {
        if (str == null || str.isEmpty()) return null;
        byte[] result = new byte[str.length()/2];
        for(int i=0; i<result.length; i++) {
            result[i] = (byte)(Integer.parseInt(str.substring(2*i, 2*i+2), 16) & 0xff);
        }
        return result;
    }

    /**
     * Returns the CRC as the four hex characters that end a reply, low byte first: a CRC of 0x1234
     * formats as "1234" and is swapped to "3412". The register never exceeds 0xFFFF, so the format
     * always yields four digits and both substrings are in range.
     */
    private static String getVerifyStr(byte[] toCheck) {
        if (toCheck == null) return null;
        String result = String.format("%04X", CRCCheck(toCheck)).toUpperCase();
        result = result.substring(2, 4)+result.substring(0, 2);
        return result;
    }

    /**
     * CRC-16 as used by Modbus RTU. The register starts at 0xFFFF, and each byte is XORed into its
     * low bits. Eight right shifts follow, each XORing the reflected polynomial 0xA001 when the
     * bit shifted out was 1. An empty array leaves 0xFFFF.
     */
    private static int CRCCheck(byte[] bytes) {
        int reg_crc = 0xFFFF;
        int flag;

        for (byte aByte : bytes) {
            reg_crc ^= aByte & 0xFF;//byte to int must "&0xff", otherwise a byte like 0xfc is sign-extended

            for (int j = 0; j < 8; j++) {
                flag = reg_crc & 0x01;
                if (flag == 1) reg_crc = (reg_crc >> 1) ^ 0xA001;
                else reg_crc = (reg_crc >> 1);
            }
        }

        return reg_crc;
    }


    //for RS232
    public static synchronized String send(byte[] send, int len, String HEAD_STR) throws Exception {
        // Sends a frame and waits for a reply of len bytes that begins with the hex text HEAD_STR,
        // returning the whole reply, CRC included, as hex. Only an empty frame gives null; after
        // that, every failure throws.
        if (send.length == 0) return null;
        // The port is looked up anew on each call and must report a connection; otherwise nothing
        // is written.
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        int SLEEP_TIME2 = 10;
        // n and w are only logged. n ends as the index of the last poll that did not break out,
        // and w as the index of the last attempt that failed.
        int n=0, m=3, w=0;
        int ECHO_BYTE_CNT = len;
        // Each row pairs a reply prefix with the message reported when that prefix is found in
        // place of HEAD_STR. Such replies are always treated as 5-byte frames.
        String exceptionHead[][] = new String[][] {
                {"FF8601", "数据内容值错误：数据内容值太大，不是驱动器所能辨识的内容值。"},
                {"FF8602", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8603", "密码锁定：参数不可改"},
                {"FF8604", "参数于运转中不可改。"},
                {"FF8610", "传输超时。"}
        };
        boolean isExcetpion = false;
        int indexerOfHEAD = 0;

        // Status codes for one attempt; after the loop, the last attempt's status picks the error
        // text.
        final int RCV_GOOD = 1, RCV_EMPTY = 0, RCV_LESS = -2, RCV_WRONG_HEAD = -1, RCV_CRC_ERROR = -3;
        int nBacklog = RCV_EMPTY;
        int startIndex = 0, rcvByteCnt = 0, Recv_sndStrPtr = 0;
        int byteToRcv = 0;

        try {
            // Every attempt resets the per-attempt state and the hex buffer, so a retry is judged
            // only on what came back after its own write.
            for (int i = 0; i < m/*retry times*/; i++) {
                isExcetpion = false;
                nBacklog = RCV_EMPTY;
                indexerOfHEAD = 0;
                rcvFrame = "";
                boolean isHeadFound = false;
                Recv_sndStrPtr = 0;
                startIndex = 0;

                rcvStr.delete(0, rcvStr.length());
                // Purging both hardware buffers before writing keeps bytes left over from an
                // earlier exchange out of this attempt's buffer.
                mSerialPort.purgeHwBuffers(true, true);
                mSerialPort.write(send);
                int byteCnt = 0;

                Thread.sleep(SLEEP_TIME2);//wait for data ready
                // The first read asks for up to 13 bytes whatever len is. Once the header is
                // found, the request shrinks to the bytes still missing.
                byteToRcv = 13;
                // At most 30 polls 10 ms apart, so an attempt waits roughly 300 ms plus read time
                // before giving up.
                for (int j = 0; j < 30; j++) {
                    Thread.sleep(SLEEP_TIME2);
                    byte[] rBuf = new byte[byteToRcv];
                    // A count of zero or less adds nothing, and the loop simply polls again.
                    byteCnt = mSerialPort.read(rBuf);
                    if (byteCnt > 0) {
                        String tmp = bytes2String(rBuf, 0, byteCnt - 1);
                        if (tmp != null) {
                            rcvStr.append(tmp.toUpperCase());

                            // After the header, completeness is judged by comparing this chunk's
                            // count with byteToRcv, the bytes still owed, rather than by
                            // re-measuring the buffer.
                            if (isHeadFound) {
                                if (byteCnt >= byteToRcv) {
                                    nBacklog = RCV_GOOD;
                                    break;
                                } else {
                                    byteToRcv -= byteCnt;
                                    nBacklog = RCV_LESS;
                                }
                            } else {//search for HEAD
                                // The search runs on hex text, so the index is in characters, two
                                // per byte.
                                Recv_sndStrPtr = rcvStr.toString().indexOf(HEAD_STR);
                                if (Recv_sndStrPtr < 0) {
                                    //search exception
                                    indexerOfHEAD = 0;
                                    // If the expected header is absent, each exception prefix is
                                    // tried in table order. The first one found stops the scan
                                    // with indexerOfHEAD left at its row. If none matches, the
                                    // status becomes RCV_WRONG_HEAD and later polls search the
                                    // grown buffer again.
                                    for (String[] anExceptionHead : exceptionHead) {
                                        Recv_sndStrPtr = rcvStr.toString().indexOf(anExceptionHead[0]);
                                        if (Recv_sndStrPtr >= 0) {
                                            rcvByteCnt = 5*2;
                                            isHeadFound = true;
                                            isExcetpion = true;
                                            if ((rcvStr.length()-Recv_sndStrPtr) >= rcvByteCnt) {
                                                byteToRcv = 0;
                                                nBacklog = RCV_GOOD;
                                            } else {
                                                // Example: a prefix found with 6 hex characters from
                                                // its start to the buffer end means 3 bytes are in,
                                                // so 5 - 3 = 2 more are requested.
                                                byteToRcv = 5 - (rcvStr.length()-Recv_sndStrPtr)/2;
                                                nBacklog = RCV_LESS;
                                            }
                                            break;
                                        }
                                        isHeadFound = false;
                                        nBacklog = RCV_WRONG_HEAD;
                                        isExcetpion = false;
                                        indexerOfHEAD++;
                                    }

                                } else {
                                    isHeadFound = true;
                                    // Expected length in hex characters. Example with len 8: a
                                    // header at index 4 of a 12-character buffer leaves 8
                                    // characters, which is 4 bytes. That gives RCV_LESS and
                                    // byteToRcv = 8 - 4 = 4.
                                    rcvByteCnt = ECHO_BYTE_CNT*2;
                                    if ((rcvStr.length()-Recv_sndStrPtr) >= rcvByteCnt) {
                                        nBacklog = RCV_GOOD;
                                    } else {
                                        nBacklog = RCV_LESS;
                                        byteToRcv = ECHO_BYTE_CNT - (rcvStr.length()-Recv_sndStrPtr)/2;
                                    }
                                }

                                if (nBacklog == RCV_GOOD) {
                                    break;
                                }
                            }
                        }
                    }
                    n = j;
                }

                //check
                if (rcvStr.length() == 0) nBacklog = RCV_EMPTY;
                // An empty buffer forces RCV_EMPTY just before this. A complete frame is cut from
                // the header position, and its last four hex characters are taken as the received
                // CRC. The CRC of everything before them must match, or the status becomes
                // RCV_CRC_ERROR.
                if (nBacklog == RCV_GOOD) {
                    boolean Result;
                    startIndex = Recv_sndStrPtr;
                    // Characters past the frame end, such as extra bytes from a larger chunk, are
                    // dropped here.
                    rcvFrame = rcvStr.substring(startIndex, startIndex + rcvByteCnt);

                    String checkStr = rcvFrame.substring(0, rcvFrame.length()-4);
                    byte[] checkBytes = hexStr2Bytes(checkStr);
                    String verifyString = getVerifyStr(checkBytes);

                    String rcvCrcStr = rcvFrame.substring(rcvFrame.length()-4);

                    // Both strings are uppercase hex, so plain equality decides. The
                    // low-byte-first swap in getVerifyStr is what lets it match the received
                    // order.
                    Result = verifyString.compareTo(rcvCrcStr) == 0;
                    if (Result) nBacklog = RCV_GOOD;
                    else nBacklog = RCV_CRC_ERROR;
                }

                // Only a CRC-valid frame ends the retries. An exception frame that passes the CRC
                // also counts as good here and is raised after the loop.
                if (nBacklog == RCV_GOOD) {
                    break;
                }
                w = i;
            }
            LogModel.i("YT##PMDRRS232" , "n:"+n+",w:"+w);
        } catch (Exception readEx) {
            // Rewraps any failure from the exchange, such as an IOException from the port or an
            // InterruptedException from sleep, in a plain Exception. It carries only the
            // original's toString text, so callers cannot catch it by its original type.
            throw new Exception(readEx.toString());
        }

        // The message joins the status-specific string resource with the sent and received hex. It
        // is then framed by the board-error and retry-later resources.
        if (nBacklog != RCV_GOOD) {
            String errM = "write ";
            switch (nBacklog) {
                case RCV_CRC_ERROR:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error03);
                    break;
                case RCV_LESS:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case RCV_WRONG_HEAD:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case RCV_EMPTY:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error00);
                    break;
            }

            errM = errM+"\nsend:"+bytes2String(send, 0, send.length-1);
            errM = errM+"\nreceive:"+rcvStr.toString();
            throw new MyException(MyApplication.getContext().getString(R.string.board_error)+
                    "（"+errM+"）\n"+MyApplication.getContext().getString(R.string.retry_later));
        }

        // Reached only when a CRC-valid frame started with an exception prefix; indexerOfHEAD
        // still names the matching row.
        if (isExcetpion) {
            throw new MyException(exceptionHead[indexerOfHEAD][1]+
                    "\nW send:"+bytes2String(send, 0, send.length-1)+
                    "\nreceive:"+rcvStr);
        }

        LogModel.i("YT##PMDRRS232", "s send:"+bytes2String(send, 0, send.length-1));
        LogModel.i("YT##PMDRRS232", "s receive:"+rcvFrame);
        // rcvFrame is already uppercase, because bytes2String emits uppercase digits.
        return rcvFrame.toUpperCase();
    }

    /**
     * Reads len*2 data bytes. The reply must start with "FF03" and the data byte count, and it
     * spans 3 header bytes, the data and 2 CRC bytes. Example: len 2 gives HEAD_STR "FF0304" and a
     * 9-byte, 18-character frame. Returns null for an empty frame or a negative len; otherwise the
     * flow matches send.
     */
    public static synchronized String read(byte[] send, int len, int delay) throws Exception {
        if (send.length == 0 || len < 0) return null;
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        int SLEEP_TIME2 = 10;
        int n=0, m=3, w=0;
        int ECHO_BYTE_CNT = 5 + len*2;
        // Only the low 8 bits of len*2 are formatted, so the header always has exactly two count
        // digits.
        String HEAD_STR = "FF03" + String.format("%02X", (len*2)&0xff);
        String exceptionHead[][] = new String[][] {
                {"FF8302", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8310", "传输超时"}
        };
        boolean isExcetpion = false;
        int indexerOfHEAD = 0;

        final int RCV_GOOD = 1, RCV_EMPTY = 0, RCV_LESS = -2, RCV_WRONG_HEAD = -1, RCV_CRC_ERROR = -3;
        int nBacklog = RCV_EMPTY;
        int startIndex = 0, rcvByteCnt = 0, Recv_sndStrPtr = 0;
        int byteToRcv = 0;

        try {
            for (int i = 0; i < m/*retry times*/; i++) {
                isExcetpion = false;
                nBacklog = RCV_EMPTY;
                indexerOfHEAD = 0;
                rcvFrame = "";
                boolean isHeadFound = false;
                Recv_sndStrPtr = 0;
                startIndex = 0;

                rcvStr.delete(0, rcvStr.length());
                mSerialPort.purgeHwBuffers(true, true);
                mSerialPort.write(send);
                int byteCnt = 0;

                Thread.sleep(SLEEP_TIME2);//wait for data ready
                // Unlike send, the first read already asks for the full expected frame.
                byteToRcv = ECHO_BYTE_CNT;
                for (int j = 0; j < 30; j++) {
                    Thread.sleep(SLEEP_TIME2);
                    byte[] rBuf = new byte[byteToRcv];
                    byteCnt = mSerialPort.read(rBuf);
                    if (byteCnt > 0) {
                        String tmp = bytes2String(rBuf, 0, byteCnt-1);
                        if (tmp != null) {
                            rcvStr.append(tmp.toUpperCase());

                                if (isHeadFound) {
                                    if (byteCnt >= byteToRcv) {
                                        nBacklog = RCV_GOOD;
                                        break;
                                    } else {
                                        byteToRcv -= byteCnt;
                                        nBacklog = RCV_LESS;
                                    }
                                } else {//search for HEAD
                                    Recv_sndStrPtr = rcvStr.toString().indexOf(HEAD_STR);
                                    if (Recv_sndStrPtr < 0) {
                                        //search exception
                                        indexerOfHEAD = 0;
                                        for (String[] anExceptionHead : exceptionHead) {
                                            Recv_sndStrPtr = rcvStr.toString().indexOf(anExceptionHead[0]);
                                            if (Recv_sndStrPtr >= 0) {
                                                rcvByteCnt = 5 * 2;
                                                isHeadFound = true;
                                                isExcetpion = true;
                                                if ((rcvStr.length() - Recv_sndStrPtr) >= rcvByteCnt) {
                                                    byteToRcv = 0;
                                                    nBacklog = RCV_GOOD;
                                                } else {
                                                    // Exception replies here are also treated as 5
                                                    // bytes, and the request shrinks by the bytes
                                                    // already buffered after the prefix.
                                                    byteToRcv = 5 - (rcvStr.length() - Recv_sndStrPtr) / 2;
                                                    nBacklog = RCV_LESS;
                                                }
                                                break;
                                            }
                                            isHeadFound = false;
                                            nBacklog = RCV_WRONG_HEAD;
                                            isExcetpion = false;
                                            indexerOfHEAD++;
                                        }

                                    } else {
                                        isHeadFound = true;
                                        rcvByteCnt = ECHO_BYTE_CNT * 2;
                                        if ((rcvStr.length() - Recv_sndStrPtr) >= rcvByteCnt) {
                                            nBacklog = RCV_GOOD;
                                        } else {
                                            nBacklog = RCV_LESS;
                                            // Example with len 2: a header at index 0 of a
                                            // 10-character buffer means 5 bytes are in, so 9 - 5 =
                                            // 4 more are requested.
                                            byteToRcv = ECHO_BYTE_CNT - (rcvStr.length() - Recv_sndStrPtr) / 2;
                                        }
                                    }

                                    if (nBacklog == RCV_GOOD) {
                                        break;
                                    }
                                }
                        }
                    }
                    n = j;
                }

                //check
                if (rcvStr.length() == 0) nBacklog = RCV_EMPTY;
                // As in send, the frame is cut from the header and its trailing four hex
                // characters must equal the computed, byte-swapped CRC.
                if (nBacklog == RCV_GOOD) {
                    boolean Result;
                    startIndex = Recv_sndStrPtr;
                    rcvFrame = rcvStr.substring(startIndex, startIndex + rcvByteCnt);

                    String checkStr = rcvFrame.substring(0, rcvFrame.length()-4);
                    byte[] checkBytes = hexStr2Bytes(checkStr);
                    String verifyString = getVerifyStr(checkBytes);

                    String rcvCrcStr = rcvFrame.substring(rcvFrame.length()-4);

                    Result = verifyString.compareTo(rcvCrcStr) == 0;
                    if (Result) nBacklog = RCV_GOOD;
                    else nBacklog = RCV_CRC_ERROR;
                }

                if (nBacklog == RCV_GOOD) {
                    break;
                }
                w = i;
            }
            LogModel.i("YT##PMDRRS232" , "n:"+n+",w:"+w);
        } catch (Exception readEx) {
            // Same rewrap as in send: the original exception type is reduced to its text.
            throw new Exception(readEx.toString());
        }

        // Unlike send and write, this error text carries no sent or received bytes.
        if (nBacklog != RCV_GOOD) {
            String errM = "read";
            switch (nBacklog) {
                case RCV_CRC_ERROR:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error03);
                    break;
                case RCV_LESS:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case RCV_WRONG_HEAD:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case RCV_EMPTY:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error00);
                    break;
            }

            throw new MyException(MyApplication.getContext().getString(R.string.board_error)+
                    "（"+errM+"）\n"+MyApplication.getContext().getString(R.string.retry_later));
        }

        // The table message is reported with the sent frame and the whole received buffer.
        if (isExcetpion) throw new MyException(exceptionHead[indexerOfHEAD][1]+
                "\nR send:"+bytes2String(send, 0, send.length-1)+
                "\nreceive:"+rcvStr);

        return rcvFrame.toUpperCase();
    }


    //for RS232
    public static synchronized String write(byte[] send, int delay) throws Exception {
        // Writes with a frame and expects a fixed 8-byte reply starting with "FF06", returned as
        // 16 hex characters. Retries, CRC checking and exception-prefix handling follow send
        // exactly.
        if (send.length == 0) return null;
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        String rcvFrame = "";
        StringBuilder rcvStr = new StringBuilder();
        int SLEEP_TIME2 = 10;
        int n=0, m=3, w=0;
        int ECHO_BYTE_CNT = 8;
        String exceptionHead[][] = new String[][] {
                {"FF8601", "数据内容值错误：数据内容值太大，不是驱动器所能辨识的内容值。"},
                {"FF8602", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8603", "密码锁定：参数不可改。"},
                {"FF8604", "参数于运转中不可改。"},
                {"FF8610", "传输超时"}
        };
        boolean isExcetpion = false;
        int indexerOfHEAD = 0;

        final int RCV_GOOD = 1, RCV_EMPTY = 0, RCV_LESS = -2, RCV_WRONG_HEAD = -1, RCV_CRC_ERROR = -3;
        int nBacklog = RCV_EMPTY;
        int startIndex = 0, rcvByteCnt = 0, Recv_sndStrPtr = 0;
        int byteToRcv = 0;

        try {
            for (int i = 0; i < m/*retry times*/; i++) {
                isExcetpion = false;
                nBacklog = RCV_EMPTY;
                indexerOfHEAD = 0;
                rcvFrame = "";
                boolean isHeadFound = false;
                Recv_sndStrPtr = 0;
                startIndex = 0;

                rcvStr.delete(0, rcvStr.length());
                mSerialPort.purgeHwBuffers(true, true);
                mSerialPort.write(send);
                int byteCnt = 0;

                Thread.sleep(SLEEP_TIME2);//wait for data ready
                // The first read asks for all 8 bytes of the reply.
                byteToRcv = ECHO_BYTE_CNT;
                for (int j = 0; j < 30; j++) {
                    Thread.sleep(SLEEP_TIME2);
                    byte[] rBuf = new byte[byteToRcv];
                    byteCnt = mSerialPort.read(rBuf);
                    if (byteCnt > 0) {
                        String tmp = bytes2String(rBuf, 0, byteCnt - 1);
                        if (tmp != null) {
                            rcvStr.append(tmp.toUpperCase());

                            if (isHeadFound) {
                                if (byteCnt >= byteToRcv) {
                                    nBacklog = RCV_GOOD;
                                    break;
                                } else {
                                    byteToRcv -= byteCnt;
                                    nBacklog = RCV_LESS;
                                }
                            } else {//search for HEAD
                                // The header is fixed here rather than passed in by the caller.
                                Recv_sndStrPtr = rcvStr.toString().indexOf("FF06");
                                if (Recv_sndStrPtr < 0) {
                                    //search exception
                                    indexerOfHEAD = 0;
                                    for (String[] anExceptionHead : exceptionHead) {
                                        Recv_sndStrPtr = rcvStr.toString().indexOf(anExceptionHead[0]);
                                        if (Recv_sndStrPtr >= 0) {
                                            rcvByteCnt = 5*2;
                                            isHeadFound = true;
                                            isExcetpion = true;
                                            if ((rcvStr.length()-Recv_sndStrPtr) >= rcvByteCnt) {
                                                byteToRcv = 0;
                                                nBacklog = RCV_GOOD;
                                            } else {
                                                byteToRcv = 5 - (rcvStr.length()-Recv_sndStrPtr)/2;
                                                nBacklog = RCV_LESS;
                                            }
                                            break;
                                        }
                                        isHeadFound = false;
                                        nBacklog = RCV_WRONG_HEAD;
                                        isExcetpion = false;
                                        indexerOfHEAD++;
                                    }

                                } else {
                                    isHeadFound = true;
                                    rcvByteCnt = ECHO_BYTE_CNT*2;
                                    if ((rcvStr.length()-Recv_sndStrPtr) >= rcvByteCnt) {
                                        nBacklog = RCV_GOOD;
                                    } else {
                                        nBacklog = RCV_LESS;
                                        // Example: a header at index 2 of a 10-character buffer
                                        // leaves 8 characters, which is 4 bytes, so 8 - 4 = 4 more
                                        // are requested.
                                        byteToRcv = ECHO_BYTE_CNT - (rcvStr.length()-Recv_sndStrPtr)/2;
                                    }
                                }

                                if (nBacklog == RCV_GOOD) {
                                    break;
                                }
                            }
                        }
                    }
                    n = j;
                }

                //check
                if (rcvStr.length() == 0) nBacklog = RCV_EMPTY;
                if (nBacklog == RCV_GOOD) {
                    boolean Result;
                    startIndex = Recv_sndStrPtr;
                    // The frame is always 16 characters from the header. Its last four must equal
                    // the byte-swapped CRC of the first twelve.
                    rcvFrame = rcvStr.substring(startIndex, startIndex + rcvByteCnt);

                    String checkStr = rcvFrame.substring(0, rcvFrame.length()-4);
                    byte[] checkBytes = hexStr2Bytes(checkStr);
                    String verifyString = getVerifyStr(checkBytes);

                    String rcvCrcStr = rcvFrame.substring(rcvFrame.length()-4);

                    Result = verifyString.compareTo(rcvCrcStr) == 0;
                    if (Result) nBacklog = RCV_GOOD;
                    else nBacklog = RCV_CRC_ERROR;
                }

                if (nBacklog == RCV_GOOD) {
                    break;
                }
                w = i;
            }
            LogModel.i("YT##PMDRRS232" , "n:"+n+",w:"+w);
        } catch (Exception readEx) {
            // Same rewrap as in send: the original exception type is reduced to its text.
            throw new Exception(readEx.toString());
        }

        if (nBacklog != RCV_GOOD) {
            String errM = "write ";
            switch (nBacklog) {
                case RCV_CRC_ERROR:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error03);
                    break;
                case RCV_LESS:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case RCV_WRONG_HEAD:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case RCV_EMPTY:
                    errM = errM+MyApplication.getContext().getString(R.string.comm_error00);
                    break;
            }

            errM = errM+"\nsend:"+bytes2String(send, 0, send.length-1);
            errM = errM+"\nreceive:"+rcvStr.toString();
            throw new MyException(MyApplication.getContext().getString(R.string.board_error)+
                    "（"+errM+"）\n"+MyApplication.getContext().getString(R.string.retry_later));
        }

        // Raised only for a CRC-valid exception frame, with the matching table message.
        if (isExcetpion) {
            throw new MyException(exceptionHead[indexerOfHEAD][1]+
                    "\nW send:"+bytes2String(send, 0, send.length-1)+
                    "\nreceive:"+rcvStr);
        }

        return rcvFrame.toUpperCase();
    }

    /**
     * Writes a frame without parsing the reply. A first read into a 1024-byte buffer discards
     * whatever is pending; then the frame is written, and after sleeping delay milliseconds a
     * second read decides the result. Any byte received gives true. No header or CRC is checked,
     * and there is no retry.
     */
    public static boolean WriteOnly(byte[] send, int delay) throws IOException, InterruptedException, MyException {
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }

        byte[] buffer = new byte[1024];
        // The count is ignored; this read only clears what the port already holds, so the later
        // read sees bytes that arrived after the write.
        mSerialPort.read(buffer);
        mSerialPort.write(send);
        Thread.sleep(delay);
        // Reuses the same buffer, so at most 1024 bytes are read, and only whether the count is
        // positive matters.
        int Recv_Ok = mSerialPort.read(buffer);
        return Recv_Ok > 0;
    }

}
