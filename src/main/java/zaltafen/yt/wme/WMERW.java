/*
 * Builds binary request frames and passes them to WMERS232. write turns a caller's hex string into
 * bytes, and readData builds a fixed 14-byte read request from a 4-digit hex address and a 4-digit
 * hex length. Both put the CRCCheck result into the last two bytes, low byte first; CRCCheck
 * leaves those two bytes out of its sum. readID parses a fixed hex string and sends it with no
 * CRC.
 */
package zaltafen.yt.wme;

import com.fenvoto.mpua.models.Y15RW;

public class WMERW {
    /**
     * CRC效验
     */
    private static int CRCCheck(byte[] bytes){
        // This is the standard CRC-16/Modbus loop, starting at 0xFFFF with polynomial 0xA001. The
        // value never exceeds 16 bits, so %04x always gives exactly four digits. An array of two
        // bytes or fewer returns 0xFFFF.
        int len = bytes.length - 2;
        int reg_crc = 0xffff;
        for(int i = 0;i<len;i++){
            reg_crc ^= bytes[i] & 0xff;
            for(int j = 0;j<8;j++){
                if((reg_crc & 0x01) == 1){
                    reg_crc = (reg_crc >>1) ^ 0xa001;
                }else {
                    reg_crc >>= 1;
                }
            }
        }
        return reg_crc;
    }
    /**
     * 写入数据（十六进制字符串），末尾附加CRC
     */
    public static String write(String data) throws Exception {
        // Integer division drops a trailing odd character. data needs at least 22 hex digits for
        // the substring below, and a non-hex pair throws NumberFormatException.
        int len = data.length()/2;
        byte[] send = new byte[len + 2];
        for (int j = 0; j < len; j++) {
            send[j] = (byte) (Integer.parseInt(data.substring(j * 2, (j * 2 + 2)), 16) & 0xff);
        }
        String crcCheck = String.format("%04x", CRCCheck(send));
        // With a CRC of 0x1234 the string is "1234", so 0x34 goes to send[len] and 0x12 after it.
        send[len] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xff);
        send[len + 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xff);
        return WMERS232.receive(send,"00",data.substring(0, 22));
    }
    public static String readData(String code,String len)throws Exception{
        byte[] send = new byte[14];
        //起始
        send[0] = '1';
        send[1] = '2';
        send[2] = '3';
        send[3] = '4';
        send[4] = '5';
        send[5] = '6';
        send[6] = '7';
        send[7] = '#';//35
        //地址码
        if(code == null || code.length() != 4)throw new Exception("code error");
        send[8] = (byte) (Integer.parseInt(code.substring(0,2), 16) & 0xff);
        send[9] = (byte) (Integer.parseInt(code.substring(2,4), 16) & 0xff);
        //长度
        if(len == null || len.length() != 4)throw new Exception("length error");
        send[10] = (byte) (Integer.parseInt(len.substring(0,2), 16) & 0xff);
        send[11] = (byte) (Integer.parseInt(len.substring(2,4), 16) & 0xff);
        //crc
        String crcCheck = String.format("%04x", CRCCheck(send));
        send[12] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xff);
        send[13] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xff);
        return WMERS232.receive(send,len,Y15RW.byteArrayToHexStr(send).substring(0,24));
    }
    static String readID() throws Exception {
        byte[] send = new byte[9];
        String head = "41542B47455449440D";
        for (int i = 0; i < 9; i++) {
            send[i] = (byte) (Integer.parseInt(head.substring(i * 2, (i * 2 + 2)), 16) & 0xff);
        }
        return WMERS232.receiveID(send);
    }
}
