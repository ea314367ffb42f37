/*
 * Enumerates debug-flow errors as numeric codes 5001 to 5014, each paired with a message string
 * given as Unicode escapes. Code and message are fixed per constant and read through the two
 * getters.
 */
package com.garrilin.mnk.constants;

public enum DebugErrors {

    /**
     * Codes run consecutively in declaration order, one per constant; callers can rely on
     * getErrorCode rather than ordinal for a stable number.
     */
    BluetoothDisconnect(5001, "\u84dd\u7259\u672a\u8fde\u63a5"),
    DeviceNoResponse(5002, "\u4e0b\u53d1\u6307\u4ee4\u65e0\u54cd\u5e94"),
    AbnormalData(5003, "\u6536\u5230\u5f02\u5e38\u6570\u636e"),
    NoParameterTable(5004, "\u672a\u627e\u5230\u53c2\u6570\u8868"),
    SetBaudRate(5005, "\u8bbe\u7f6e\u6ce2\u7279\u7387\u5931\u8d25"),
    ElevNo(5006, "\u83b7\u53d6\u7535\u68af\u7f16\u53f7\u5931\u8d25"),
    WriteTask(5007, "\u6267\u884c\u5199\u5165\u4efb\u52a1\u5931\u8d25"),
    ReadTask(5008, "\u6267\u884c\u8bfb\u53d6\u4efb\u52a1\u5931\u8d25"),
    ReadFaultCount(5009, "\u83b7\u53d6\u6545\u969c\u6b21\u6570\u5931\u8d25"),
    ReadBasic(5010, "\u83b7\u53d6\u4e3b\u677f\u57fa\u7840\u6570\u636e\u5931\u8d25"),
    /**
     * PackageErrors has constants with the same names (ElevNo, ReadBasic, UnsupportedBoard) but
     * codes in the 6000 range, so the enum type decides which code is reported.
     */
    UnsupportedBoard(5011, "\u4e0d\u652f\u6301\u7684\u4e3b\u63a7\u677f"),
    ShakeHand(5012, "\u63e1\u624b\u5931\u8d25"),
    ReleaseAuth(5013, "\u89e3\u9664\u4e3b\u63a7\u677f\u6743\u9650\u5931\u8d25"),
    RecoveryAuth(5014, "\u6062\u590d\u4e3b\u63a7\u677f\u6743\u9650\u5931\u8d25")
    ;

    private final int errorCode;
    private final String message;

    DebugErrors(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()  { return errorCode; }
    public String getMessage() { return message; }
}
