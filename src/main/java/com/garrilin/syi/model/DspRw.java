package com.garrilin.syi.model;

/**
 * Word read/write of the DSP registers for RwDspActivity, through the MCB (station 01) on the shared
 * serial port. Unlike SyiRw.readM, the whole reply frame is returned as hex text, so the value of a
 * one-word read is at characters 8 to 12 (01 03 00 02 VVVV CRC).
 */
public class DspRw {

    /**
     * 读DSP参数
     *
     * @param ad  地址（4位, 16进制）
     * @param len 字数
     * @return 完整应答（16进制，带头和校验）
     */
    public static String readDsp(String ad, int len) throws Exception {
        return SyiRw.write0("0103" + ad + String.format("%04X", len), len * 2 + 6);
    }

    /**
     * 写DSP参数
     *
     * @param ad    地址（4位, 16进制）
     * @param value 参数（4位, 16进制）
     * @return 应答值（8字节回显）
     */
    public static String writeDsp(String ad, String value) throws Exception {
        return SyiRw.write0("0106" + ad + String.format("%04X", Long.parseLong(value, 16)), 8);
    }
}
