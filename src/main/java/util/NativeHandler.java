/*
 * Declares static native entry points backed by the "native-lib" library. The class holds no Java
 * state, so callers invoke these methods directly and each call crosses into native code through
 * JNI.
 */
package util;

import android.content.Context;

public class NativeHandler {
    static {
        // Runs once when the class is first initialized, so the library is bound before any method
        // here is called; if it cannot be loaded, initialization fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    public native static String DecryptServerData(Context context, String checkstr);

    public native static byte[] SerialMessage(Context context, int headFlag, String cmd, String data, int msgid);

    public native static int DecMessage(Context context, byte[] msg, int m_msgId);

    public native static int SetCode(byte code1, byte code2);

    public native static int SetPcbType(int pcbType);

    public native static int EncMessage(Context context, byte[] msg, int m_msgId);

    public native static String TransferBaseString(Context context, int index, String cmd_buf, int msgIn);

    public native static int SetBasePcbType(int pcbType);

    public native static String Transfer09(Context context, int index, String cmd_buf, int msgId);

    public native static String parseMOT(Context context, byte[] realData);

    public native static String getIDCode(Context context, String cbsCmdIn, int msgIn);
}
