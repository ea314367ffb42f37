package com.garrilin.step.tool.bind;

/**
 * Constants of the IoT binary protocol.
 */
public final class ProtoTypeConstant {
    /** ASCII codes of the hex digits 0-9, A-F, by digit value (checksum characters). */
    public static final byte[] AsciiToHex = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
            0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};

    private ProtoTypeConstant() {
    }
}
