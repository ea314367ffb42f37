/*
 * Builds request frames and sends them through Syi232.receive, which returns the validated reply
 * as hex. The fixed 8-byte frames hold a device address, a function code, two address bytes and
 * two value bytes. A reflected CRC-16 of the Modbus form is appended. readM and writeM use device
 * 0x01 and readB and writeB use device 0x02, with code 0x03 for the read methods and 0x06 for the
 * write methods. write0 sends any hex frame the caller supplies. The read methods cut off the
 * reply's leading bytes and return only the data part.
 */
package com.garrilin.syi.model;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;

public class SyiRw {
    /**
     *
     * @param bytes 带16进制CRC校验的数组。最后2位为校验位。
     * @return 校验值（16进制）。
     */
    public static String getCRC(byte[] bytes) {
        // Skips the last two bytes, which are the CRC slot, so a frame can be built with the slot
        // zeroed or checked with it filled.
        int len = bytes.length - 2;
        // Starts at 0xFFFF and shifts right, XORing 0xA001 whenever the low bit was set; this is
        // the CRC-16 used by Modbus.
        int reg_crc=0xFFFF;
        for(int i=0;i<len;i++){
            reg_crc=reg_crc^(bytes[i]&0xFF);
            for(int n=0;n<8;n++){
                if((reg_crc&0x0001)==1){
                    reg_crc=(reg_crc>>1)^0xa001;
                }
                else{
                    reg_crc=reg_crc>>1;
                }
            }
        }
        String crc = String.format("%04X", reg_crc);

        // Low byte first: a register value 0x1234 becomes "3412", the order in which frame bytes
        // and the received CRC text appear.
        return crc.substring(2, 4) + crc.substring(0, 2);
    }

    /**
     *写数据。
     * @param data 准备存入参数地址数据（带设备地址）
     * @param rCount 应答长度。
     * @return 应答值
     * @throws Exception 通讯错误
     */
    public static String write0(String data, int rCount) throws Exception {
        int len = data.length() / 2;
        // Two spare bytes are reserved for the CRC, e.g. "0106000A0001" gives 6 data bytes and an
        // 8-byte frame.
        byte[] send = new byte[len + 2];
        for (int i = 0; i < len; i++) {
            send[i] = (byte)(Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        // The CRC is taken while the spare bytes are still zero, which getCRC skips anyway.
        String crc = SyiRw.getCRC(send);
        send[len] = (byte)(Integer.parseInt(crc.substring(0, 2), 16) & 0xff);
        send[len + 1] = (byte)(Integer.parseInt(crc.substring(2, 4), 16) & 0xff);
        LogModel.i("YT**SyiRW", "send," + StringUtils.ByteArrayToString(send));
        // The first two bytes of data, device and function code, become the reply head.
        return Syi232.receive(send, rCount, data.substring(0, 4));
    }
    /**
     * 读模块参数内容(16进制）
     *
     * @param ad 地址（4位, 16进制）
     * @param len 长度
     * @return 不带头结果。
     * @throws Exception 通讯错误
     */
    public static String readM(String ad, int len) throws Exception{
        byte[] send = new byte[8];
        // 设备地址(0x01)
        send[0] = (byte)0x01;
        // 功能码
        send[1] = (byte)0x03;
        // 地址（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            send[2 + i] = (byte)(Integer.parseInt(ad.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        // 长度
        String l = String.format("%04X", len);
        // 长度（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            // Copies the padded length: len 10 was formatted as "000A" and goes out as 0x00 then
            // 0x0A.
            send[4 + i] = (byte)(Integer.parseInt(l.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        String crc = SyiRw.getCRC(send);
        // CRC bytes go in low byte first, as getCRC returns them. Reply example: len 2 expects 10
        // bytes (20 hex characters), and characters 8 to 15 are returned, the four bytes after the
        // first four.
        send[6] = (byte)(Integer.parseInt(crc.substring(0, 2), 16) & 0xff);
        send[7] = (byte)(Integer.parseInt(crc.substring(2, 4), 16) & 0xff);
        //设备地址+功能码+应答长度+长度+校验高位、低位
        String re = Syi232.receive(send, len * 2 + 6, "0103");
        //参数（也有地址）
        return re.substring(8, len * 4 + 8);
    }
    /**
     * 写Word数据（16进制）
     *
     * @param ad 地址（4位, 16进制）
     * @param value 参数
     * @return 应答值
     * @throws Exception 通讯错误
     */
    public static String writeM(String ad, String value) throws Exception {
        byte[] send = new byte[8];
        // 设备地址(0x01)
        send[0] = (byte)0x01;
        // 功能码
        send[1] = (byte)0x06;
        // 地址（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            send[2 + i] = (byte)(Integer.parseInt(ad.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        // 参数
        String l = String.format("%04X", Long.parseLong(value, 16));
        // 参数（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            // Copies the padded value: "1F" was formatted as "001F" and is sent as 0x00 then 0x1F.
            send[4 + i] = (byte)(Integer.parseInt(l.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        String crc = SyiRw.getCRC(send);
        send[6] = (byte)(Integer.parseInt(crc.substring(0, 2), 16) & 0xff);
        send[7] = (byte)(Integer.parseInt(crc.substring(2, 4), 16) & 0xff);
        // The reply must be exactly 8 bytes starting with head 0106, and it is returned whole.
        LogModel.i("YT**SyiRW", "send1," + StringUtils.ByteArrayToString(send));
        // 应答长度8字节
        return Syi232.receive(send, 8, "0106");
    }
    /**
     * 读数据位（2进制）
     *
     * @param ad 地址（4位, 16进制）
     * @param len 长度
     * @return 不带头结果（16进制）。
     * @throws Exception 通讯错误
     */
    public static String readB(String ad, int len) throws Exception {
        // Same frame and reply handling as readM, but for device 0x02 and reply head 0203.
        byte[] send = new byte[8];
        // 设备地址(0x02)
        send[0] = (byte)0x02;
        // 功能码
        send[1] = (byte)0x03;
        // 地址（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            send[2 + i] = (byte)(Integer.parseInt(ad.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        // 长度
        String l = String.format("%04X", len);
        // 长度（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            send[4 + i] = (byte)(Integer.parseInt(l.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        String crc = SyiRw.getCRC(send);
        send[6] = (byte)(Integer.parseInt(crc.substring(0, 2), 16) & 0xff);
        send[7] = (byte)(Integer.parseInt(crc.substring(2, 4), 16) & 0xff);
        //设备地址+功能码+应答长度+长度+校验高位、低位
        String re = Syi232.receive(send, len * 2 + 6, "0203");
        //参数（也有地址）
        return re.substring(8, len * 4 + 8);
    }

    /**
     * 写数据位（16进制）
     *
     * @param ad 地址（4位, 16进制）
     * @param value 参数
     * @return 应答值
     * @throws Exception 通讯错误
     */
    public static String writeB(String ad, String value) throws Exception {
        // Mirrors writeM for device 0x02; the whole 8-byte reply under head 0206 is returned.
        byte[] send = new byte[8];
        // 设备地址(0x02)
        send[0] = (byte)0x02;
        // 功能码
        send[1] = (byte)0x06;
        // 地址（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            send[2 + i] = (byte)(Integer.parseInt(ad.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        // 参数
        String l = String.format("%04X", Long.parseLong(value, 16));
        // 参数（4位, 16进制）
        for (int i = 0; i < ad.length() / 2; i++) {
            send[4 + i] = (byte)(Integer.parseInt(l.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        String crc = SyiRw.getCRC(send);
        send[6] = (byte)(Integer.parseInt(crc.substring(0, 2), 16) & 0xff);
        send[7] = (byte)(Integer.parseInt(crc.substring(2, 4), 16) & 0xff);
        LogModel.i("YT**SyiRW", "send1," + StringUtils.ByteArrayToString(send));
        return Syi232.receive(send, 8, "0206");
    }
}
