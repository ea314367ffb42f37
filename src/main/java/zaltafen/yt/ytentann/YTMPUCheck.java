package zaltafen.yt.ytentann;

import zaltafen.yt.util.LogModel;

/**
 * State checks and clears of the ENT (09) MPU, all over EntRW (serial code 9). Every method needs
 * a live port and throws the EntRW error otherwise.
 * <ul>
 * <li>FFBC×2: board id in ASCII, e.g. "B7". An id 'B' with a second character of '7' or more is
 * the new MPU, the same rule EntRW.writeProtect uses to choose the password place CA4D over CA37.
 * Only the new MPU has the extended fault area E800, the authorisation bytes E199.. and the mode-59
 * code entry with the E16D/E150 check.</li>
 * <li>E152: "81" = not yet delivered (交付), "00" = delivered (EntModel.isDeliver, handleFault).</li>
 * <li>CA03: "00" = E-stop switch on (InputActivity survey).</li>
 * <li>D100/E800: 90 fault-count bytes, one per TCD (byte i = TCD i+10).</li>
 * </ul>
 */
public class YTMPUCheck {

    private static final String TAG = "YT**YTMPUCheck";
    /** Fault-count bytes in D100 and in E800. */
    private static final int COUNT_LEN = 90;

    /** True for the new MPU: board id 'B' with second character '7' or above. */
    public static boolean isNewVer() throws Exception {
        String mid = EntRW.read("FFBC", 2, 80);
        char c1 = (char) Integer.parseInt(mid.substring(0, 2), 16);
        char c2 = (char) Integer.parseInt(mid.substring(2, 4), 16);
        boolean isNew = c1 == 'B' && c2 >= '7';
        LogModel.i(TAG, "id:" + c1 + c2 + ",new:" + isNew);
        return isNew;
    }

    /** True once the lift is delivered: E152 reads anything but 81. */
    public static boolean isDelivery() throws Exception {
        String e152 = EntRW.read("E152", 1, 100);
        return !"81".equals(e152);
    }

    /** E152 as a number (0x81 = not delivered, 0 = delivered). */
    public static int deliver() throws Exception {
        String e152 = EntRW.read("E152", 1, 100);
        return Integer.parseInt(e152, 16);
    }

    /** True when the E-stop switch is on (CA03 = 00). */
    public static boolean Estop() throws Exception {
        String ca03 = EntRW.read("CA03", 1, 100);
        return "00".equals(ca03);
    }

    /** Clears the 90 fault counters at D100 (writes 00 to each). */
    public static void clearD100() throws Exception {
        clear("D100");
    }

    /** Clears the 90 extended fault counters at E800 (new MPU only). */
    public static void clearE800() throws Exception {
        clear("E800");
    }

    private static void clear(String address) throws Exception {
        StringBuilder zero = new StringBuilder();
        for (int i = 0; i < COUNT_LEN; i++) {
            zero.append("00");
        }
        EntRW.writeProtect();
        Thread.sleep(20);
        EntRW.write(address, COUNT_LEN, zero.toString(), 150);
        Thread.sleep(50);
        // The clear counts only when the counters read back as zero.
        String back = EntRW.read(address, COUNT_LEN, 150);
        if (!zero.toString().equals(back)) {
            throw new Exception(address + " clear failed");
        }
    }

    /** Reads the lift number (2709×7) and keeps it in the application (EntModel.getNumEnt). */
    public static void mfg_no_read() throws Exception {
        EntModel.getNumEnt();
    }

    /** MPU board number "YT" + 9 characters from 2702×5 (EntModel.getPcbNo). */
    public static String MPU_GB() throws Exception {
        return EntModel.getPcbNo();
    }

    /**
     * IC versions in the order EntModel.saveVersion maps them: 0 hlan_u1, 1 mpu_u34, 2 sdc_u4,
     * 3 opb_u1, 4 cpi_u1, 5 mpu_u35, 6 mpu_u31, 7 mpu_u30, 8 mpu_u36. Only the MPU main chip U31
     * has a known version address (FFB8×8, EntModel.getU31); the others are left empty.
     */
    public static String[] GetICVer() throws Exception {
        String[] ver = new String[]{"", "", "", "", "", "", "", "", ""};
        ver[6] = EntModel.getU31();
        return ver;
    }

    /**
     * Kind of confirmation-code entry the MPU takes in mode 59: 1 = old MPU (6 digits),
     * 2 = new MPU (6 digits, checked against E16D).
     */
    public static int PWD_VER() throws Exception {
        return isNewVer() ? 2 : 1;
    }
}
