/*
 * Holds the fixed values the burning code shares: the serial baud rates with their rate in bits
 * per second, plus command labels, error codes and function codes, all as int constants.
 * ProgramProcessImpl restores the link with BaudRate.B384.data, and ProgramOptions carries one
 * BaudRate.
 */
package com.garrilin.mnk.program;

public class Constants {

    /**
     * The selectable fixed rates from slowest to fastest; ADAPTIVE is left out because its data is
     * 0 rather than a real rate.
     */
    public static BaudRate[] baudRates = new BaudRate[]{BaudRate.B96, BaudRate.B192, BaudRate.B384, BaudRate.B576, BaudRate.B1152, BaudRate.B1M};

    public enum BaudRate {
        ADAPTIVE(0),
        B96(9600),
        B192(19200),
        B384(38400),
        B576(57600),
        B1152(115200),
        B1M(1000000);

        /**
         * Public and not final, so a write here changes the rate every user sees, including the
         * value restoreBaudRate sends.
         */
        public int data;

        BaudRate(int data) {
            this.data = data;
        }
    }

    public interface OemNumber {
        /**
         * An unset ProgramOptions.binOemNumber is 0, the same as this value.
         */
        int standardOemNumber = 0;
    }

    public interface Label {
        int SCAN_APP_EID = 1001;
        int SCAN_BOOT_EID = 1002;
        int ADJUST_BAUD_RATE = 1003;
        int CHANGE_BAUD_RATE = 1004;
        int READ_MACHINE_STATE = 1010;
        int JUMP_TO_BOOT = 1011;
        int PROGRAM_SECTION = 1012;
    }

    public interface ProgramErrorCode {
        int others = 10000;
        int setBaudRate = 10001;
        int notFoundAppEid = 10002;
        int unmatchedAppEid = 10005;
        int unreachedRunState = 10006;
        int notFoundBootEid = 10008;
        int unmatchedBootEid = 10009;
        int setStation = 10011;
        int setHost = 10012;
        int setRandom = 10013;
        int setStartAddress = 10014;
        int setBinLength = 10015;
        int erase = 10016;
        int notFoundAppBootEid = 10020;
        int bootFrame80Error = 10024;
        int jumpToBootError = 12013;
        int rebootError = 12014;
    }

    public interface FunctionCodesConstants {
        int WRITE = 6;
        int ERROR = 197;
        int EID = 69;
        int MULTI_WRITE = 16;
        int READ = 3;
        int CHANGE_STATION = 115;
        int BOOT_BAUD = 96;
        int BOOT_READ = 98;
        int BIN_LENGTH = 101;
        int ERASE = 102;
        int RAND_NUM = 103;
        int CRC32 = 104;
        int HOST = 99;
        int START_ADDRESS = 100;
        int PROGRAM = 105;
        int REBOOT = 112;
    }

}
