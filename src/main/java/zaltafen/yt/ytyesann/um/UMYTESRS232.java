package zaltafen.yt.ytyesann.um;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

/**
 * Serial exchange with the UM recorder unit (UMYTESRW.readUM).
 * Request: 01 03 AH AL CRCL CRCH (6 bytes, no count).
 * Reply: the request head 01 03 AH AL echoed, 96 data bytes, CRC-16/MODBUS low byte first
 * (102 bytes in all). The data bytes are 10 records of 8 bytes (tcd, h, m, s, Y, M, D, code),
 * then the run count (4 bytes), the run time (4 bytes) and the number (8 ASCII bytes), so the
 * records start at hex character 8 of the returned text and the count at character 168.
 */
public class UMYTESRS232 {

    /** Data bytes in one reply. */
    static final int DATA_LEN = 96;
    /** Whole reply: 4-byte head, data, 2-byte CRC. */
    static final int FRAME_LEN = 4 + DATA_LEN + 2;

    /**
     * CRC-16/MODBUS over all bytes except the last two (kept for the CRC itself), as four upper-case
     * hex digits high byte first: characters 0-1 are the high byte, 2-3 the low byte, which goes on
     * the line first.
     */
    public static String calculateCrc16(byte[] data) {
        int reg_crc = 0xFFFF;
        int length = data.length - 2;
        for (int i = 0; i < length; i++) {
            reg_crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x01) == 1) {
                    reg_crc = (reg_crc >> 1) ^ 0xA001;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }
        return String.format("%04X", reg_crc & 0xFFFF);
    }

    private static String bytes2String(byte[] data, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Sends the request and returns the whole checked reply as upper-case hex (204 characters).
     * Three attempts, each polling up to 100 × 10 ms; the head must equal the first 4 request bytes
     * and the CRC must match. Throws MyException when the port is missing or no good reply came.
     */
    public static synchronized String Read(byte[] send) throws Exception {
        ISerialPort port = MyApplication.getInstance().getSerialPort();
        if (port == null || !port.getConnectionStatus()) {
            throw new MyException("串口异常！");
        }
        String head = bytes2String(send, 4);
        String err = "未收到回复";
        for (int attempt = 0; attempt < 3; attempt++) {
            StringBuilder rcv = new StringBuilder();
            byte[] drain = new byte[1024];
            // Drop bytes left from an earlier reply before sending.
            port.read(drain);
            port.write(send);
            int start = -1;
            for (int x = 0; x < 100; x++) {
                Thread.sleep(10);
                byte[] buf = new byte[FRAME_LEN];
                int count = port.read(buf);
                if (count <= 0) {
                    continue;
                }
                rcv.append(bytes2String(buf, count));
                start = rcv.indexOf(head);
                if (start >= 0 && rcv.length() - start >= FRAME_LEN * 2) {
                    break;
                }
            }
            if (rcv.length() == 0) {
                err = "未收到回复";
                continue;
            }
            if (start < 0) {
                err = "未找到报文头";
                continue;
            }
            if (rcv.length() - start < FRAME_LEN * 2) {
                err = "回文长度不够";
                continue;
            }
            String frame = rcv.substring(start, start + FRAME_LEN * 2);
            byte[] bytes = new byte[FRAME_LEN];
            for (int i = 0; i < FRAME_LEN; i++) {
                bytes[i] = (byte) Integer.parseInt(frame.substring(i * 2, i * 2 + 2), 16);
            }
            String crc = calculateCrc16(bytes);
            // CRC on the line is low byte first.
            String crcLine = crc.substring(2, 4) + crc.substring(0, 2);
            if (crcLine.equals(frame.substring(frame.length() - 4))) {
                LogModel.i("YT**UMYTESRS232", "receive:" + frame);
                return frame;
            }
            err = "回文校验错误";
        }
        throw new MyException(MyApplication.getContext().getString(R.string.board_error) + "（read -" + err + "）");
    }
}
