/*
 * Performs one request/reply exchange over the application's serial port and returns the reply as
 * uppercase hex. receive writes a frame and gathers bytes until a reply of the expected length
 * starting with the given head arrives. It then checks the reply's trailing CRC with Ft3xCRC. A
 * failed exchange is retried up to three times, after which it becomes an exception whose text
 * carries the last failure code.
 */
package zaltafen.yt.group;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

class Ft3xReceive {
    /**
     * Turns pairs of hex digits into bytes. Null or empty input gives null, and an odd trailing
     * digit is ignored.
     */
    private static byte[] hexStr2Bytes(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String subStr = str.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) (Integer.parseInt(subStr, 16) & 0xFF);
        }
        return bytes;
    }

    /**
     * len is the expected reply size in bytes, and head is its leading hex, e.g. "F303".
     */
    static String receive(byte[] send, int len, String head) throws Exception {
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new Exception(MyApplication.getInstance().getString(R.string.comm_error));
        }

        if (send.length == 0) {
            throw new Exception("send error");
        }

        StringBuilder reSB;
        int reResult = 0;
        String receive = "";

        int n = 0, n1 = 0, w = 0, w1 = 0;

        for (w = 0; w < 3; w++) {
            int m;

            reSB = new StringBuilder();

            // One read into a throwaway buffer before writing discards whatever it returns, so
            // that input is not parsed as the reply.
            byte[] buffer = new byte[1024];
            mSerialPort.read(buffer);

            Thread.sleep(10);
            mSerialPort.write(send);

            byte[] recv = new byte[len];

            // Each attempt polls 60 times at 10 ms intervals, about 600 ms, so three failed
            // attempts take roughly two seconds before the exception.
            for (n = 0; n < 60; n++) {
                Thread.sleep(10);
                int rData = mSerialPort.read(recv);

                for (m = 0; m < rData; m++) {
                    String getHex = String.format("%02X", recv[m] & 0x000000ff);

                    reSB.append(getHex);

                    // Whenever head appears, everything before it is dropped, so leading noise or
                    // an earlier partial frame does not count toward the length.
                    int isSID = reSB.toString().indexOf(head);
                    if (isSID >= 0) {
                        reSB = new StringBuilder(reSB.toString().substring(isSID));
                    }
                }

                int sbtLen = reSB.toString().length();
                if (sbtLen < len * 2) {
                    reResult = -2;
                    n1 = n;
                    continue;
                }
                int isHeart = reSB.toString().indexOf(head);
                if (isHeart < 0) {
                    reResult = -1;
                    n1 = n;
                    continue;
                }
                // Bytes beyond len are discarded; with head at position 0 this yields exactly
                // len*2 characters.
                receive = reSB.toString().substring(isHeart, len * 2);

                // If head sits past position 0 the cut comes out short. The partial frame is kept,
                // and polling continues.
                if (receive.length() != len * 2) {
                    reSB = new StringBuilder(receive);
                    n1 = n;
                    continue;
                }

                String crcGet = receive.substring(receive.length() - 4);

                byte[] bytes = hexStr2Bytes(receive);

                if (bytes == null) {
                    throw new AssertionError();
                }

                String result = Ft3xCRC.getCRC(bytes);
                // The frame carries its CRC low byte first, so the computed string is swapped
                // before comparing: computed "1234" must match a trailing "3412".
                String result1 = result.substring(2, 4) + result.substring(0, 2);

                if (!crcGet.equals(result1)) {
                    reResult = -3;
                    n1 = n;
                    continue;
                }
                reResult = 1;
                break;
            }
            if (reResult == 1) {
                break;
            }
            w1 = w;
        }

        LogModel.i("YT##Ft3xReceive", "w：" + w1 + "，n：" + n1);

        // Codes are -1 for head not found, -2 for too few bytes, -3 for a CRC mismatch and 0 when
        // no check set a code. Only the last poll's code is reported.
        if (reResult != 1) {
            String err = MyApplication.getContext().getString(R.string.comm_error) + "\n";
            switch (reResult) {
                case 0:
                    err += MyApplication.getContext().getString(R.string.comm_error00);
                    break;
                case -1:
                    err += MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case -2:
                    err += MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case -3:
                    err += MyApplication.getContext().getString(R.string.comm_error03);
                    break;
            }
            err += "(" + reResult + ")";
            throw new Exception(err + "\n" + MyApplication.getContext().getString(R.string.retry_later));
        }
        return receive;
    }

}
