/*
 * Sends a request over the application's serial port and polls for a reply. A reply is accepted
 * only when it contains the expected head, has exactly the expected length and carries a CRC
 * matching SyiRw.getCRC. Replies are collected as uppercase hex text, so each byte becomes two
 * characters. The method is synchronized on the class, so only one exchange runs at a time. It
 * resends up to three times and reports the last failing check as a coded exception.
 */
package com.garrilin.syi.model;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class Syi232 {

    /**
     * Converts hex text to bytes two characters at a time; null or empty input gives null, and an
     * odd final character is ignored.
     */
    private static byte[] hexStr2Bytes(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }

        int len = str.length() / 2;

        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        return result;
    }

    /**
     * 发送并等待回复COM端口。
     *
     * @param send 发送内容
     * @param rCount 应答长度
     * @param head 应答头
     * @return 应答内容
     * @throws Exception 通讯错误
     */
    public synchronized static String receive(byte[] send, int rCount, String head) throws Exception {
        // The port must exist and report a live connection, otherwise a MyException with the
        // localized comm error is thrown before anything is sent.
        ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
        if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
            throw new MyException(MyApplication.getInstance().getString(R.string.comm_error));
        }
        if (send.length == 0) {
            throw new Exception( "send error");
        }
        if (head == null) {
            throw new Exception( "head error");
        }
        String reSB;
        // 错误应答头
        String errorHead = head + "80";
        // Holds 1 on success, otherwise the code of the latest failed check (-1 head missing, -2
        // too short, -3 CRC mismatch); it stays 0 if none of those checks fired.
        int reResult = 0;

        String receive = "";
        // Each send gets up to 200 reads 2 ms apart, so roughly 400 ms of sleeping plus read time
        // pass before the next of three sends.
        int WAIT_TIME = 2;
        int RETRY_OUT = 3;
        int RETRY_IN = 200;

        int n = 0;
        int n1 = 0;
        int w = 0;
        int w1 = 0;
        w1:
        for (w = 0; w < RETRY_OUT; w++) {
            // 每次重发时清空已接收内容，同一次发送内的多次读取累加
            reSB = "";
            // Both hardware buffers are purged before writing, so bytes left from an earlier
            // exchange cannot be taken for this reply.
            mSerialPort.purgeHwBuffers(true, true);
            mSerialPort.write(send);
            // Each read fills at most rCount bytes, and bytes from successive reads are appended
            // to reSB as hex.
            byte[] recv = new byte[rCount];
            for (n = 0; n < RETRY_IN; n++) {
                Thread.sleep(WAIT_TIME);
                int rData = mSerialPort.read(recv);

                for (int m = 0; m < rData; m++) {
                    String getHex = String.format("%02X", (recv[m] & 0xff));
                    reSB = reSB + getHex;
                }

                int sbtLen = reSB.length();
                // Too few characters to hold the head yet, so the loop keeps reading.
                if (sbtLen < head.length()) {
                    reResult = -2;
                    n1 = n;
                    continue;
                }
                // The head may appear anywhere, so leading noise is skipped by cutting receive
                // from the head's first occurrence.
                int isHeart = reSB.indexOf(head);
                if (isHeart < 0) {
                    reResult = -1;
                    n1 = n;
                    continue;
                }
                receive = reSB.substring(isHeart);
                //错误内容
                if (receive.startsWith(errorHead)) {
                    throw new Exception( MyApplication.getInstance().getString(R.string.comm_error) + "\n" + receive);
                }
                // The length must match exactly: rCount 10 means 20 hex characters, and a shorter
                // reply keeps reading.
                if (receive.length() != rCount * 2) {
                    n1 = n;
                    continue;
                }
                //校验
                String crcGet = receive.substring(receive.length() - 4);
                String crcResult = SyiRw.getCRC(hexStr2Bytes(receive));
                if (!crcGet.equals(crcResult)) {
                    reResult = -3;
                    n1 = n;
                    continue;
                }
                reResult = 1;
                break;
            }
            if (reResult == 1) {
                break w1;
            }
            // w1 and n1 only record the indices of the last failed attempt, for the log line
            // below.
            w1 = w;
        }

        LogModel.i("YT##SyiRS232", "w：" + w1 + "，n：" + n1);

        if (reResult != 1) {
            /*
             * 异常代码：<br>
* 10: 接收指定次数；<br>
* 01: 接收到的应答头有错误； <br>
* 02: 接收到的应答长度太短；<br>
* 03: 接收到的应答CRC错；<br>
* 00: 接收不到应答。<br>
             */
            String err = MyApplication.getContext().getString(R.string.comm_10_erro) + "\n";
            switch (reResult) {
                case -3 :
                    err += MyApplication.getContext().getString(R.string.comm_03_erro);
                    break;
                case -2 :
                    err += MyApplication.getContext().getString(R.string.comm_02_erro);
                    break;
                case -1 :
                    err += MyApplication.getContext().getString(R.string.comm_01_erro);
                    break;
                case 0 :
                    err += MyApplication.getContext().getString(R.string.comm_00_erro);
                    break;
                default:
                    break;
            }
            err += "(" + reResult + ")";
            throw new Exception(err);
        }

        LogModel.i("YT##SyiRS232", "re," + receive);
        return receive;
    }
}
