/*
 * Drives a device menu by sending key frames through YTRS232. Each key method sends its key's
 * frame, waits 10 ms, then sends the KEY_NOR frame. MODE and ValueSet turn target hex digits into
 * counts of UP and DOWN presses, taking the shorter way around a 16-step cycle, and move on with
 * RIGHT.
 */
package zaltafen.yt.ytentann;

public class YTANNSet {

    public static void Enter() throws Exception {

        YTRS232.Read(YTKEY.KEY_VALUE.KEY_ENTER.getbyte(), 0, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);

    }

    public static void Esc() throws Exception {

        YTRS232.Read(YTKEY.KEY_VALUE.KEY_ESC.getbyte(), 0, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void MODE2() throws Exception {
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_MODE.getbyte(), 0, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void UP() throws Exception {
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_UP.getbyte(), 0, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void DOWN() throws Exception {
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_DOWN.getbyte(), 0, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void LEFT() throws Exception {
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_LEFT.getbyte(), 1, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 1, 70);
    }

    public static void RIGHT() throws Exception {
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_RIGHT.getbyte(), 0, 70);
        Thread.sleep(10);
        YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * @param strMode   must Hex string
     */
    public static void MODE(String strMode) throws Exception {

        // Only the first two characters are used; a shorter string throws
        // StringIndexOutOfBoundsException and a non-hex character throws NumberFormatException.
        int intFirstKeyIn = Integer.parseInt(strMode.substring(0, 1), 16);
        int intSecondKeyIn = Integer.parseInt(strMode.substring(1, 2), 16);
        int cnt_First, cnt_Second;

        MODE2();

        // First digit: 9 to 15 take 16 minus the digit in DOWN presses, 1 to 8 take the digit in
        // UP presses, and 0 takes none; "A3" gives 6 DOWN.
        if (intFirstKeyIn > 8 && intFirstKeyIn < 16) {
            cnt_First = 16 - intFirstKeyIn;
            for (int i = 0; i < cnt_First; i++) {
                DOWN();
            }

        } else if (intFirstKeyIn > 0 && intFirstKeyIn < 9) {
            cnt_First = intFirstKeyIn;
            for (int i = 0; i < cnt_First; i++) {
                UP();
            }
        }
        RIGHT();
        // Second-digit counts are measured from 2: 0 and 1 take 2 minus the digit in DOWN presses,
        // 10 to 15 take 18 minus the digit in DOWN presses, 3 to 9 take the digit minus 2 in UP
        // presses, and 2 takes none. So "A3" gives 1 UP and "AF" gives 3 DOWN.
        if (intSecondKeyIn > -1 && intSecondKeyIn < 2) {
            cnt_Second = 2 - intSecondKeyIn;
            for (int i = 0; i < cnt_Second; i++) {
                DOWN();
            }

        } else if (intSecondKeyIn > 9 && intSecondKeyIn < 16) {
            cnt_Second = 18 - intSecondKeyIn;
            for (int i = 0; i < cnt_Second; i++) {
                DOWN();
            }

        } else if (intSecondKeyIn > 2 && intSecondKeyIn < 10) {
            cnt_Second = intSecondKeyIn - 2;
            for (int i = 0; i < cnt_Second; i++) {
                UP();
            }
        }
    }

    /**
     * Steps six hex digits left to right, each from its StrValueInitial digit to its StrValueKeyIn
     * digit; StrValueKeyIn must hold at least six hex characters.
     */
    public static void ValueSet(String StrValueKeyIn, String StrValueInitial) throws Exception {

        int movecnt = 0;

        int intOld, intNew;

        int intCNTMove;

        // pad to 6 hex digits
        while (StrValueInitial.length() < 6) {
            StrValueInitial = "0" + StrValueInitial;
        }

        do {

            for (int i = 0; i < 6; i++) {

                intOld = Integer.parseInt(StrValueInitial.substring(i, i + 1), 16);

                intNew = Integer.parseInt(StrValueKeyIn.substring(i, i + 1), 16);

                // A rise of up to 8 goes UP; a larger rise goes DOWN the other way round, so old 2
                // and new E give 2 + 16 - 14 = 4 DOWN.
                if (intOld < intNew) {
                    if ((intNew - intOld) <= 8) {
                        intCNTMove = intNew - intOld;
                        for (int j = 0; j < intCNTMove; j++) {
                            UP();
                        }

                        RIGHT();

                    } else {
                        // 下方向

                        intCNTMove = (intOld + 16) - intNew;

                        for (int j = 0; j < intCNTMove; j++) {
                            DOWN();
                        }

                        RIGHT();
                    }

                } else if (intOld > intNew) {

                    // A fall of 8 or more goes UP through the wrap, so old E and new 2 give 2 + 16
                    // - 14 = 4 UP. A gap of exactly 8 therefore goes UP in both directions.
                    if ((intOld - intNew) >= 8) {
                        // 上方向
                        intCNTMove = (intNew + 16) - intOld;

                        for (int j = 0; j < intCNTMove; j++) {
                            UP();
                        }

                        RIGHT();

                    } else {
                        // 下方向
                        intCNTMove = intOld - intNew;

                        for (int j = 0; j < intCNTMove; j++) {
                            DOWN();
                        }

                        RIGHT();
                    }

                } else {
                    RIGHT();
                }

                ++movecnt;
                // After every second digit one extra RIGHT is sent, so six digits send nine RIGHT
                // presses in all.
                if (movecnt == 2) {
                    RIGHT();

                    movecnt = 0;
                }
            }

        } while (false);

    }

}
