/*
 * Builds the byte frames sent for key presses. buffer fills an 8-byte frame with a fixed six-byte
 * header, the key code's low byte and a closing XOR checksum. Each KEY_VALUE constant passes its
 * own code to buffer, so every getbyte call returns a new array.
 */
package zaltafen.yt.ytentann;

public class YTKEY {

    private static byte[] buffer(int keyCode) {
        byte[] send = new byte[8];
        send[0] = 0x01;
        send[1] = 0x02;
        send[2] = (byte) 0xd7;
        send[3] = (byte) 0xEC;
        send[4] = 0x00;
        send[5] = 0x01;
        send[6] = (byte) (keyCode & 0xFF);
        byte bcc = 0x00;
        // The checksum is the XOR of bytes 0 to 6. The header alone gives 0x39, so KEY_NOR's code
        // 0xFF gives 0x39 ^ 0xFF = 0xC6.
        for (int j = 0; j < (send.length - 1); j++) {
            bcc = (byte) ((send[j] & 0xFF) ^ (bcc & 0xFF));
            bcc = (byte) (bcc & 0xff);
        }
        send[send.length - 1] = (byte) (bcc & 0xFF);
        return send;
    }

    /**
     * Returns a fixed seven-byte frame that is written out literally rather than built by buffer;
     * each call creates a new array.
     */
    public static byte[] lcd_show() {
        byte[] send = {0x01, 0x01, (byte) 0xD7, (byte) 0xD0, 0x00, 0x11, 0x16};
        return send;
    }

    public enum KEY_VALUE {

        KEY_ESC {
            @Override
            public byte[] getbyte() {
                return buffer(254);
            }
        },
        KEY_UP {
            @Override
            public byte[] getbyte() {
                return buffer(253);
            }
        },
        KEY_DOWN {
            @Override
            public byte[] getbyte() {
                return buffer(223);
            }
        },
        KEY_LEFT {
            @Override
            public byte[] getbyte() {
                return buffer(239);
            }
        },
        KEY_RIGHT {
            @Override
            public byte[] getbyte() {
                return buffer(191);
            }
        },
        KEY_ENTER {
            @Override
            public byte[] getbyte() {
                return buffer(127);
            }
        },
        KEY_DRC {
            @Override
            public byte[] getbyte() {
                return buffer(251);
            }
        },
        KEY_MODE {
            @Override
            public byte[] getbyte() {
                return buffer(247);
            }
        },
        KEY_NOR {
            @Override
            public byte[] getbyte() {
                return buffer(255);
            }
        };

        public abstract byte[] getbyte();
    }
}
