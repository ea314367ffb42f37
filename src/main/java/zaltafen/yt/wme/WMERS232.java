/*
 * Sends request frames over the application's shared serial port and returns the reply as
 * uppercase hex text, retrying when no valid frame arrives. receive() expects a reply whose size
 * comes from the caller, that starts two bytes before a given header and ends in a low-byte-first
 * CRC-16. receiveID() expects a fixed 17-byte reply that starts at a fixed header and has no CRC
 * check. Both methods are static synchronized, so one exchange at a time uses the port. After
 * three failed attempts, both throw with a coded reason.
 */
package zaltafen.yt.wme;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class WMERS232 {

    /**
     * Turns each pair of hex digits into one byte, so 0A1B gives {0x0A, 0x1B}. Null or empty input
     * returns null, an odd trailing digit is dropped, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hexStr2Bytes(String hexStr) {
        // 十六进制字符串转字节数组
        if (hexStr == null || hexStr.isEmpty()) return null;

        int len = hexStr.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        }

        return result;
    }

    // CRC-16（初值 0xFFFF，多项式 0xA001）
    private static int CRCCheck(byte[] by) {
        // Each byte is folded into the low 8 bits and then shifted out one bit at a time, so the
        // register never exceeds 16 bits.
        int reg_crc = 65535;

        for (byte aBy : by) {
            reg_crc ^= aBy & 0xff;

            for (int j = 0; j < 8; j++) {
                int shrRes = reg_crc & 1;

                if (shrRes == 1) {
                    reg_crc = (reg_crc >> 1) ^ 0xA001;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }

        return reg_crc;
    }

    /**
     * Needs a connected port, a non-empty frame and a non-null header. length is parsed as hex, so
     * a non-hex value throws NumberFormatException.
     */
    public static synchronized String receive(byte[] send, String length, String head) throws Exception {
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus())
            throw new MyException(MyApplication.getInstance().getString(R.string.comm_error));

        if (send.length == 0)
            throw new Exception("send error");
        if (head == null)
            throw new Exception("head error");

        // Expected reply size in bytes is the hex length plus 16. For example, length 0010 gives
        // 16 + 16 = 32 bytes, which is matched below as 64 hex characters. The read buffer holds
        // 16 bytes more than that.
        int len = Integer.parseInt(length, 16) + 16;
        int reResult = 0;
        int w1 = 0, n1 = 0;
        String receive = "";
        l1:
        for (int w = 0; w < 3; w++) {
            StringBuffer reSB = new StringBuffer();
            //清空接收缓存区
            byte[] buffer = new byte[1024];
            // This read into a throwaway buffer drains stale bytes, so they are not taken as part
            // of this reply.
            mSerialPort.read(buffer);

            int rCount = len + 16;
            Thread.sleep(10);
            mSerialPort.write(send);
            byte[] recv = new byte[rCount];
            int rData;
            // Polls up to 30 times, 10 ms apart, per attempt, and appends every chunk to reSB, so
            // a frame may arrive in pieces.
            for (int n = 0; n < 30; n++) {
                Thread.sleep(10);
                rData = mSerialPort.read(recv);

                for (int m = 0; m < rData; m++) {
                    String getHex = String.format("%02X", (recv[m] & 0xFF));
                    reSB.append(getHex);
                }

                int sbtLen = reSB.toString().length();
                int headIndex;
                if (sbtLen < head.length()) {
                    n1 = n;
                    reResult = -2;
                    continue;
                }

                headIndex = reSB.toString().indexOf(head);
                // The frame begins 4 hex characters (two bytes) before the header. A header found
                // at index 0 to 3 therefore cannot start a whole frame, so the loop waits for more
                // data and keeps the previous reResult.
                if (headIndex < 4) {
                    n1 = n;
                    if (headIndex == -1) {
                        reResult = -1;
                    }
                    continue;
                }
                receive = reSB.toString().substring(headIndex - 4);

                // Only the exact length is accepted. A shorter frame waits for more bytes, and
                // this check records no reason code.
                if (receive.length() != len * 2) {
                    n1 = n;
                    continue;
                }

                String crcGet = receive.substring(receive.length() - 4);
                String result = String.format("%04x", CRCCheck(hexStr2Bytes(receive.substring(0, receive.length() - 4)))).toUpperCase();
                // CRCCheck's value is printed high byte first, so the two bytes are swapped to
                // match the frame. A CRC of 0x1234 prints as 1234 and becomes 3412.
                result = result.substring(2, 4) + result.substring(0, 2);

                if (!crcGet.equals(result)) {
                    n1 = n;
                    reResult = -3;
                    continue;
                }
                reResult = 1;
                break l1;
            }
            w1 = w;
        }

        // w1 holds the last attempt that ran out of polls, and n1 holds the last poll that failed
        // a check.
        LogModel.i("**WMERS232", "w：" + w1 + "，n：" + n1);

        // Reason codes are -3 for a CRC mismatch, -2 for too few characters to hold the header, -1
        // for no header found, and 0 when none of these was recorded. Each code adds its message,
        // and the code itself is appended in brackets.
        if (reResult != 1) {
            String err = MyApplication.getContext().getString(R.string.comm_10_erro) + "\n";
            switch (reResult) {
                case -3:
                    err += MyApplication.getContext().getString(R.string.comm_03_erro);
                    break;
                case -2:
                    err += MyApplication.getContext().getString(R.string.comm_02_erro);
                    break;
                case -1:
                    err += MyApplication.getContext().getString(R.string.comm_01_erro);
                    break;
                case 0:
                    err += MyApplication.getContext().getString(R.string.comm_00_erro);
                    break;
            }
            err += "(" + reResult + ")";
            throw new Exception(err);
        }
        return receive;
    }

    /**
     * Follows the same exchange as receive(), but with a fixed 17-byte reply (34 hex characters)
     * read into a 34-byte buffer. The reply starts at the header itself and has no CRC check, so
     * only codes -2, -1 and 0 can be reported.
     */
    synchronized static String receiveID(byte[] send) throws Exception {
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus())
            throw new MyException(MyApplication.getInstance().getString(R.string.comm_error));

        if (send.length == 0)
            throw new Exception("send error");

        int len = 17;
        int reResult = 0;
        int w1 = 0, n1 = 0;
        String receive = "";
        l1:
        for (int w = 0; w < 3; w++) {
            StringBuffer reSB = new StringBuffer();
            //清空接收缓存区
            byte[] buffer = new byte[1024];
            mSerialPort.read(buffer);

            int rCount = len * 2;
            Thread.sleep(10);
            mSerialPort.write(send);
            byte[] rBytes = new byte[rCount];
            int rData;
            String head = "49443A";
            for (int n = 0; n < 30; n++) {
                Thread.sleep(10);
                rData = mSerialPort.read(rBytes);

                for (int m = 0; m < rData; m++) {
                    String getHex = String.format("%02X", (rBytes[m] & 0xFF));
                    reSB.append(getHex);
                }

                int sbLen = reSB.toString().length();
                int headIndex;
                if (sbLen < head.length()) {
                    n1 = n;
                    reResult = -2;
                    continue;
                }
                headIndex = reSB.toString().indexOf(head);
                if (headIndex == -1) {
                    n1 = n;
                    reResult = -1;
                    continue;
                }
                // Unlike receive(), the frame is taken from the header position itself, and it
                // must be exactly 34 hex characters long.
                receive = reSB.toString().substring(headIndex);
                if (receive.length() != len * 2) {
                    n1 = n;
                    continue;
                }
                reResult = 1;
                break l1;
            }
            w1 = w;
        }

        LogModel.i("**WMERS232", "w:" + w1 + ",n:" + n1);

        if (reResult != 1) {
            String err = MyApplication.getContext().getString(R.string.comm_10_erro) + "\n";
            switch (reResult) {
                case -2:
                    err += MyApplication.getContext().getString(R.string.comm_02_erro);
                    break;
                case -1:
                    err += MyApplication.getContext().getString(R.string.comm_01_erro);
                    break;
                case 0:
                    err += MyApplication.getContext().getString(R.string.comm_00_erro);
                    break;
            }
            err += "(" + reResult + ")";
            throw new Exception(err);
        }
        return receive;
    }
}
