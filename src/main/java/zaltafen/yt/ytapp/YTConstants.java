package zaltafen.yt.ytapp;

import java.util.concurrent.atomic.AtomicInteger;

public final class YTConstants {

    /**
     * The shared counter of YTInstance (set to 6 by the help screen's survey-assist entry and
     * used up one unit per use), under its older name.
     */
    public static final AtomicInteger atomicInteger = YTInstance.getInstance().atomicInteger;

    public static String IV = "qaEDrfYHjhoiPJ*&";
    public static String PLEASE_CONTACT = "请截图并联系辖区主管确认";
    public static String PASSWORD_CONTACT = "请输入9876或6666确认本次操作";

    /**
     * 5 × 60 × 1000 = 300000 ms (five minutes); GPS_SPAN is 60000 ms.
     */
    public static long TIME_TOLERANCE = 5 * 60 * 1000L;
    public static long GPS_SPAN = 60 * 1000L;

    /**
     * These arrays are final, but their elements can still be changed.
     */
    public static final String[] INV_ADR_LIMIT = {"0005"};

    public static final String[] ACCOUNT = {"30656"};

    public static final String[] ACCOUNT_DR1 = {"00717", "30656"};

    public static final String[] ACCOUNT_DR = {"00717", "76761", "76781", "49507", "50809", "YT002","YT006","YT007","YT008","74484"};

    public static final String[] SIMULATE_DR_FAULT = {"23338", "74484"};
}
