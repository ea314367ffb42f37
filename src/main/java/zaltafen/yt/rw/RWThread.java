/*
 * Runs a write-then-read exchange over the static streams in MyBTSocket for as long as
 * MyBTSocket.ConnectOk stays true. Each round first drains any leftover input, then writes
 * sendData and flushes, then reads the reply. The reply bytes are appended to a local buffer as
 * uppercase two-digit hex. The first exception ends the loop and reports the exception text to the
 * handler as a message with what 9.
 */
package zaltafen.yt.rw;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import zaltafen.yt.zaltafen.MyBTSocket;

public class RWThread implements Runnable {

    private Handler hand;
    private byte[] sendData;

    /**
     * This constructor leaves hand null, but run calls hand.obtainMessage() before anything else,
     * so only the two-argument constructor gives a usable instance.
     */
    public RWThread() {
    }

    public RWThread(Handler hand, byte[] sendData) {
        this.hand = hand;
        this.sendData = sendData;
    }

    @Override
    public void run() {
        //读线程
        Message msg = hand.obtainMessage();
        StringBuffer receiveData = new StringBuffer();
        //循环读数据, 参数为定义的标志变量
        byte[] buffer = new byte[1024];

        // The flag is read again before each round, so clearing it stops the thread only after the
        // current write and read finish.
        while (MyBTSocket.ConnectOk) {
            try {
                //发送前先读掉残留数据
                int Recv_Ok = MyBTSocket.fsin.available();

                // The drain reads only when available() reports bytes, so it never blocks; one
                // read takes at most 1024 bytes and drops them.
                if (Recv_Ok != 0) {
                    MyBTSocket.fsin.read(buffer);
                }

                //write
                MyBTSocket.fsout.write(sendData);
                MyBTSocket.fsout.flush();

                // This read blocks until reply bytes arrive; a return of -1 at end of stream fails
                // the cnt check and is skipped.
                int cnt = MyBTSocket.fsin.read(buffer);
                if (cnt > 0) {
                    byte[] re = new byte[cnt];
                    System.arraycopy(buffer, 0, re, 0, cnt);
                    String temp;
                    for (int i = 0; i < cnt; ++i) {
                        // Masking with 0xff makes the byte unsigned, and values below 16 get a
                        // leading zero: 0x0A gives "A" and then "0A", while -1 becomes 255 and
                        // gives "FF".
                        if ((re[i] & 0xff) < 0x10)    //0~F前面补0
                            temp = "0" + Long.toString(re[i] & 0xff, 16).toUpperCase();
                        else {
                            temp = Long.toString(re[i] & 0xff, 16).toUpperCase();
                        }

                        receiveData.append(temp);
                        receiveData.toString();
                    }
                }

            } catch (Exception e) {
                Log.e("RWThread", "read error!!!!!!");
                // Message code 9 carries the exception text without its "java.lang.Exception:"
                // prefix, and the break ends the thread after the report.
                msg.what = 9;
                msg.obj = e.toString().replaceAll("java.lang.Exception:", "");
                hand.sendMessage(msg);
                break;
            }
        }
    }
}
