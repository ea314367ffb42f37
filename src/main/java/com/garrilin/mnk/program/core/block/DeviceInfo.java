package com.garrilin.mnk.program.core.block;

/**
 * The nine 16-bit words that identify a board for programming, either read from the board by
 * BaudDetector or taken from a firmware file header by ProgramFile. The builder names each word
 * twice: by index (word0..word8) and by meaning (vendorId, serial, partNo, boardId, bootVersion,
 * softwareVersion, deviceType, hardwareVersion, customerId, in that order). A file matches a board
 * when serial (word1), partNo (word2) and hardwareVersion (word7, 0 in the file = any) agree.
 */
public class DeviceInfo {

    private final int word0;
    private final int word1;
    private final int word2;
    private final int word3;
    private final int word4;
    private final int word5;
    private final int word6;
    private final int word7;
    private final int word8;

    DeviceInfo(int word0, int word1, int word2, int word3, int word4, int word5, int word6, int word7, int word8) {
        this.word0 = word0;
        this.word1 = word1;
        this.word2 = word2;
        this.word3 = word3;
        this.word4 = word4;
        this.word5 = word5;
        this.word6 = word6;
        this.word7 = word7;
        this.word8 = word8;
    }

    public int getWord0() {
        return word0;
    }

    public int getWord1() {
        return word1;
    }

    public int getWord2() {
        return word2;
    }

    public int getWord3() {
        return word3;
    }

    public int getWord4() {
        return word4;
    }

    public int getWord5() {
        return word5;
    }

    public int getWord6() {
        return word6;
    }

    public int getWord7() {
        return word7;
    }

    public int getWord8() {
        return word8;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "word0=" + String.format("%04X", word0) +
                ", word1=" + String.format("%04X", word1) +
                ", word2=" + String.format("%04X", word2) +
                ", word3=" + String.format("%04X", word3) +
                ", word4=" + String.format("%04X", word4) +
                ", word5=" + String.format("%04X", word5) +
                ", word6=" + String.format("%04X", word6) +
                ", word7=" + String.format("%04X", word7) +
                ", word8=" + String.format("%04X", word8) +
                '}';
    }

    public static class DeviceInfoBuilder {
        private int word0;
        private int word1;
        private int word2;
        private int word3;
        private int word4;
        private int word5;
        private int word6;
        private int word7;
        private int word8;

        public DeviceInfoBuilder() {
        }

        public DeviceInfoBuilder word0(int word0) {
            this.word0 = word0;
            return this;
        }

        public DeviceInfoBuilder word1(int word1) {
            this.word1 = word1;
            return this;
        }

        public DeviceInfoBuilder word2(int word2) {
            this.word2 = word2;
            return this;
        }

        public DeviceInfoBuilder word3(int word3) {
            this.word3 = word3;
            return this;
        }

        public DeviceInfoBuilder word4(int word4) {
            this.word4 = word4;
            return this;
        }

        public DeviceInfoBuilder word5(int word5) {
            this.word5 = word5;
            return this;
        }

        public DeviceInfoBuilder word6(int word6) {
            this.word6 = word6;
            return this;
        }

        public DeviceInfoBuilder word7(int word7) {
            this.word7 = word7;
            return this;
        }

        public DeviceInfoBuilder word8(int word8) {
            this.word8 = word8;
            return this;
        }

        /** Same as word0. */
        public DeviceInfoBuilder vendorId(int vendorId) {
            return word0(vendorId);
        }

        /** Same as word1. */
        public DeviceInfoBuilder serial(int serial) {
            return word1(serial);
        }

        /** Same as word2. */
        public DeviceInfoBuilder partNo(int partNo) {
            return word2(partNo);
        }

        /** Same as word3. */
        public DeviceInfoBuilder boardId(int boardId) {
            return word3(boardId);
        }

        /** Same as word4. */
        public DeviceInfoBuilder bootVersion(int bootVersion) {
            return word4(bootVersion);
        }

        /** Same as word5. */
        public DeviceInfoBuilder softwareVersion(int softwareVersion) {
            return word5(softwareVersion);
        }

        /** Same as word6. */
        public DeviceInfoBuilder deviceType(int deviceType) {
            return word6(deviceType);
        }

        /** Same as word7. */
        public DeviceInfoBuilder hardwareVersion(int hardwareVersion) {
            return word7(hardwareVersion);
        }

        /** Same as word8. */
        public DeviceInfoBuilder customerId(int customerId) {
            return word8(customerId);
        }

        public DeviceInfo build() {
            return new DeviceInfo(word0, word1, word2, word3, word4, word5, word6, word7, word8);
        }
    }
}
