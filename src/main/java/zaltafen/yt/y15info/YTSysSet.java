/*
 * Holds process-wide mutable defaults as public statics: a version string, wait values, flag and
 * password addresses, an error record count, upper and lower limit pairs, and two show flags.
 */
package zaltafen.yt.y15info;

import android.graphics.drawable.Drawable;

//功能类
public class YTSysSet
{
    public static String Version = "PADSC1P0";
    public static int CommTimeWaitM = 50;
    public static int CommTimeWaitS = 30;
    public static int CommTimeWaitT = 5;
    public static int AllowTimeWait = 500;
    /**
     * The flag addresses are not in name order. DD, GG, CC and FF are 0x407920 to 0x407923, BB is
     * 0x407924, AA is 0x407928, EE is 0x40792C, and the password is at 0x407930.
     */
    public static long AddrFlagDD = 0x407920;
    public static long AddrFlagGG = 0x407921;
    public static long AddrFlagCC = 0x407922;
    public static long AddrFlagFF = 0x407923;
    public static long AddrFlagEE = 0x40792C;
    public static long AddrFlagBB = 0x407924;
    public static long AddrFlagAA = 0x407928;
    public static long AddrPswd = 0x407930;
    public static int ErrRecordCnt = 0xFF;
    public static int UpLimitLevelSet = 250;
    public static int DnLimitLevelSet = 0;
    public static int UpLimitLoadSet = 200;
    public static int DnLimitLoadSet = 0;
    public static int UpLimitOverLoadSet = 200;
    public static int DnLimitOverLoadSet = 0;
    public static int IsShowErrDr = 0;
    public static int IsShowLoad = 0;

    /**
     * Starts as null, so readers must check it before use.
     */
    public static Drawable btControl = null;
}
