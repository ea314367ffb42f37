/*
 * Builds 8-byte Modbus RTU request frames and passes them to YTESRS232 for sending. Each frame has
 * device address 0xFF and a function byte: 0x03 to read registers or 0x06 to write one. Bytes 2–5
 * come from 4-digit hex strings, and a CRC-16/MODBUS follows, low byte first. The methods only
 * assemble frames; waiting, transport and reply parsing happen in YTESRS232. No state is kept
 * between calls.
 */
package zaltafen.yt.ytyesann;

import java.io.IOException;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytlibs.MyException;

public class YTESRW {

    /**
     * CRC校验码（CRC-16/MODBUS，不含最后两个字节）
     */
    private static int CRCCheck(byte[] bit) {
        // Leaves out the two CRC slots, which are still zero when this is called, so the checksum
        // covers bytes 0–5.
        int len = bit.length - 2;
        int reg_crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // The 0xFF mask stops a negative byte such as (byte)0xFF from sign-extending into the
            // upper bits of the register.
            reg_crc ^= bit[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x1) == 1) {
                    // 0xA001 is the reflected form of the Modbus polynomial, applied LSB first;
                    // the register starts at 0xFFFF and only shifts right, so the result always
                    // fits in 16 bits.
                    reg_crc = (reg_crc >> 1) ^ 0xA001;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }
        return reg_crc;
    }

    /**
     * 读电机控制板函数
     *
     * @param StrAddress  读写地址,4位十六进制,0000--FFFF
     * @param CntAddress  读取个数,不超过16
     * @param TimeWait    等待时间
     * @param mode        为0且地址以"0"开头时,读取个数加0x90
     */
    public static String ReadMPU(String StrAddress, int CntAddress, int TimeWait, int mode) throws Exception {
        // Only the upper limit is enforced; zero or negative counts are not rejected here.
        if (CntAddress > 16) {
            throw new Exception("读取个数超出限制范围！");
        }
        // The original count is kept, so YTESRS232.read is given the unadjusted count even when
        // the frame carries count plus 0x90.
        int readcnt = CntAddress;
        byte[] send_data = new byte[8];
        send_data[0] = (byte) 0xFF;
        send_data[1] = (byte) 0x03;
        // StrAddress needs at least four hex characters: "1A2B" gives bytes 0x1A and 0x2B, a
        // shorter string throws StringIndexOutOfBoundsException, and non-hex text throws
        // NumberFormatException.
        send_data[2] = (byte) (Integer.parseInt(StrAddress.substring(0, 2), 16) & 0xFF);
        send_data[3] = (byte) (Integer.parseInt(StrAddress.substring(2, 4), 16) & 0xFF);
        String Read_count;
        // Example: address "0100", count 5, mode 0 gives count field 0x0095 (bytes 0x00, 0x95);
        // address "1100" with the same count sends 0x0005.
        if (StrAddress.substring(0, 1).equals("0") && mode == 0) {
            Read_count = String.format("%04X", (CntAddress + 0x90));
        } else {
            Read_count = String.format("%04X", CntAddress);
        }
        send_data[4] = (byte) (Integer.parseInt(Read_count.substring(0, 2), 16) & 0xFF);
        send_data[5] = (byte) (Integer.parseInt(Read_count.substring(2, 4), 16) & 0xFF);
        // %04X pads the CRC to four hex digits, so both substrings below always exist even for a
        // small CRC.
        String crcCheck = String.format("%04X", CRCCheck(send_data));
        // The low CRC byte is written before the high byte, the order a Modbus RTU frame uses.
        send_data[6] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        send_data[7] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);
        LogModel.i("YT##YTESRW", StrAddress + ":" + StringUtils.ByteArrayToString(send_data));
        return YTESRS232.read(send_data, readcnt, TimeWait);
    }


    /**
     * 读SRF函数
     *
     * @param StrAddress  读写地址,4位十六进制,0000--FFFF
     * @param CntAddress  读取个数,不超过16
     * @param TimeWait    等待时间
     * @throws Exception
     */
    public static String ReadSRF(String StrAddress, int CntAddress, int TimeWait) throws Exception {
        if (CntAddress > 16) {
            throw new Exception("读取个数超出限制范围！");
        }
        int readcnt = CntAddress;
        byte[] send_data = new byte[8];
        send_data[0] = (byte) 0xFF;
        send_data[1] = (byte) 0x03;
        send_data[2] = (byte) (Integer.parseInt(StrAddress.substring(0, 2), 16) & 0xFF);
        send_data[3] = (byte) (Integer.parseInt(StrAddress.substring(2, 4), 16) & 0xFF);
        // Lowercase hex parses the same way, so this frame matches ReadMPU's when no 0x90 offset
        // applies; only the transport call differs.
        String Read_count = String.format("%04x", (CntAddress));
        send_data[4] = (byte) (Integer.parseInt(Read_count.substring(0, 2), 16) & 0xFF);
        send_data[5] = (byte) (Integer.parseInt(Read_count.substring(2, 4), 16) & 0xFF);
        String crcCheck = String.format("%04x", CRCCheck(send_data));
        send_data[6] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        send_data[7] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);
        return YTESRS232.ReadSRF(send_data, readcnt, TimeWait);
    }

    /**
     * 写电机控制板函数
     *
     * @param Address   地址 4位十六进制,0000--FFFF
     * @param Data      数据 4位十六进制,0000--FFFF
     * @param TimeWait  等待时间
     * @throws Exception
     */
    public static String WriteMPU(String Address, String Data, int TimeWait) throws Exception {
        byte[] send_data = new byte[8];
        send_data[0] = (byte) 0xFF;
        // Function 0x06 writes one register, and bytes 4–5 carry the value: Data "00FF" becomes
        // 0x00, 0xFF.
        send_data[1] = (byte) 0x06;
        send_data[2] = (byte) (Integer.parseInt(Address.substring(0, 2), 16) & 0xFF);
        send_data[3] = (byte) (Integer.parseInt(Address.substring(2, 4), 16) & 0xFF);
        send_data[4] = (byte) (Integer.parseInt(Data.substring(0, 2), 16) & 0xFF);
        send_data[5] = (byte) (Integer.parseInt(Data.substring(2, 4), 16) & 0xFF);

        String crcCheck = String.format("%04x", CRCCheck(send_data));
        send_data[6] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        send_data[7] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);
        // The returned string is whatever YTESRS232.Write produces from the reply.
        return YTESRS232.Write(send_data, TimeWait);
    }

    /**
     * 写SRF函数
     *
     * @param Address   地址 4位十六进制,0000--FFFF
     * @param Data      数据 4位十六进制,0000--FFFF
     * @param TimeWait  等待时间
     * @throws Exception
     */
    public static String WriteSRF(String Address, String Data, int TimeWait) throws Exception {
        byte[] send_data = new byte[8];
        send_data[0] = (byte) 0xFF;
        send_data[1] = (byte) 0x06;
        send_data[2] = (byte) (Integer.parseInt(Address.substring(0, 2), 16) & 0xFF);
        send_data[3] = (byte) (Integer.parseInt(Address.substring(2, 4), 16) & 0xFF);
        send_data[4] = (byte) (Integer.parseInt(Data.substring(0, 2), 16) & 0xFF);
        send_data[5] = (byte) (Integer.parseInt(Data.substring(2, 4), 16) & 0xFF);

        String crcCheck = String.format("%04x", CRCCheck(send_data));
        send_data[6] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        send_data[7] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);
        // Same frame layout as WriteMPU; the only difference is the SRF transport method.
        return YTESRS232.WriteSRF(send_data, TimeWait);
    }

    /**
     * Write MPU 写指令无返回值
     */
    public static boolean WriteOnly(String Address, String Data, int TimeWait) throws IOException, InterruptedException, MyException {
        byte[] send_data = new byte[8];
        send_data[0] = (byte) 0xFF;
        send_data[1] = (byte) 0x06;
        send_data[2] = (byte) (Integer.parseInt(Address.substring(0, 2), 16) & 0xFF);
        send_data[3] = (byte) (Integer.parseInt(Address.substring(2, 4), 16) & 0xFF);
        send_data[4] = (byte) (Integer.parseInt(Data.substring(0, 2), 16) & 0xFF);
        send_data[5] = (byte) (Integer.parseInt(Data.substring(2, 4), 16) & 0xFF);

        String crcCheck = String.format("%04x", CRCCheck(send_data));
        send_data[6] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        send_data[7] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);

        // The frame is identical to WriteMPU's; the boolean comes from YTESRS232.WriteOnly rather
        // than from a parsed reply.
        return YTESRS232.WriteOnly(send_data, TimeWait);
    }
}
