/*
 * Enumerates parameter-package errors with codes 6001 to 6007, each holding a message string
 * written as Unicode escapes; code and message are fixed per constant and read through the
 * getters.
 */
package com.garrilin.mnk.constants;

public enum PackageErrors {

    ElevNo(6001, "\u83b7\u53d6\u7535\u68af\u7f16\u53f7\u5931\u8d25"),
    Network(6002, "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668"),
    Parse(6003, "\u89e3\u6790\u53c2\u6570\u5305\u9519\u8bef"),
    NoPackage(6004, "\u65e0\u53ef\u7528\u53c2\u6570\u5305"),
    ReadBasic(6005, "\u83b7\u53d6\u4e3b\u677f\u57fa\u7840\u6570\u636e\u5931\u8d25"),
    UnsupportedBoard(6006, "\u4e0d\u652f\u6301\u7684\u4e3b\u677f"),
    /**
     * EmptyElevNo carries its own code, 6007, separate from ElevNo's 6001, so callers can tell the
     * two cases apart by code.
     */
    EmptyElevNo(6007, "\u83b7\u53d6\u7535\u68af\u7f16\u53f7\u5931\u8d25"),
    ;

    private final int errorCode;
    private final String message;

    PackageErrors(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()  { return errorCode; }
    public String getMessage() { return message; }
}
