/*
 * Builds and holds frames made of a station byte, a function code, a payload and a two-byte CRC16.
 * The factories read (code 3 or a given code), write (code 6) and multiWrite (code 16) each
 * assemble a frame and fill in the CRC over every byte before it. They then hand the frame to
 * from, which splits it into fields and keeps the whole array as rawData for pack. The station
 * comes from the shared static globalStation, so changing it affects every frame built afterwards.
 */
package com.garrilin.mnk.protocol;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.garrilin.mnk.tools.CRC16;

import zaltafen.yt.util.LogModel;

public class Adu {
    public static int globalStation = 1;
    public int station;
    public int funcCode;
    public byte[] subData;
    public byte[] rawData;

    public static Adu from(byte[] data) {
        Adu adu = new Adu();
        adu.station = data[0] & 0xFF;
        adu.funcCode = data[1] & 0xFF;
        // subData is everything between the function code and the two CRC bytes, so data must hold
        // at least four bytes.
        adu.subData = ArrayUtils.subArray(data, 2, data.length - 2);
        adu.rawData = data;
        return adu;
    }

    public byte[] pack() {
        return rawData;
    }

    public static Adu read(int startAddr, int val) {
        LogModel.i("YT**Adu", String.format("%04X", startAddr) + "," + startAddr + "," + val);
        byte funcCode = 3;
        return read(funcCode, startAddr, val);
    }

    public static Adu read(int funcCode, int startAddr, int val) {
        // Address and count are stored big-endian. For example, startAddr 0x0102 and val 2 give
        // bytes 01 02 00 02 after the station and function code.
        byte[] data = new byte[]{(byte) globalStation, (byte) funcCode, (byte) (startAddr >> 8), (byte) startAddr,
                (byte) (val >> 8), (byte) val, 0, 0};
        int crc = CRC16.GetCrc16(data, data.length - 2);
        // The CRC is stored low byte first, matching the little-endian read in
        // AduParser.crc16Check.
        data[data.length - 2] = (byte) (crc);
        data[data.length - 1] = (byte) (crc >> 8);
        return from(data);
    }

    public static Adu write(int addr, int val) {
        byte functionCode = 6;
        byte[] data = new byte[]{(byte) globalStation, functionCode, (byte) (addr >> 8), (byte) addr,
                (byte) (val >> 8), (byte) val, 0, 0};
        int crc = CRC16.GetCrc16(data, data.length - 2);
        data[data.length - 2] = (byte) (crc);
        data[data.length - 1] = (byte) (crc >> 8);
        return from(data);
    }

    public static Adu multiWrite(int startAddr, int count, byte[] data) {
        byte funcCode = 16;
        byte[] p = new byte[]{(byte) globalStation, funcCode, (byte) (startAddr >> 8), (byte) startAddr,
                (byte) (count >> 8), (byte) count, (byte) (count * 2)};
        byte[] res = ArrayUtils.add(p, data);
        res = ArrayUtils.add(res, new byte[]{0, 0});
        if (res == null)
            throw new AssertionError();
        int crc = CRC16.GetCrc16(res, res.length - 2);
        res[res.length - 2] = (byte) crc;
        res[res.length - 1] = (byte) (crc >> 8);
        return from(res);
    }

    private Adu() {
    }

    @Override
    public String toString() {
        return ConvertUtils.bytes2HexString(rawData);
    }
}
