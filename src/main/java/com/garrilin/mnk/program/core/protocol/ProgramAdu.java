package com.garrilin.mnk.program.core.protocol;

import com.a.a.b.ag;
import com.a.a.b.ci;
import com.a.a.b.g;
import com.garrilin.mnk.program.tools.CrcUtil;

public class ProgramAdu {
    public static int optionsStation = 0x1;

    public int station;
    public int funcCode;
    public byte[] subData;

    public byte[] rawData;

    public static byte[] assembleCRC(byte[] data) {
        int crc = CrcUtil.crc16(data, data.length);
        byte crcH = (byte) ((crc >> 8) & 0xFF);
        byte crcL = (byte) (crc & 0xFF);

        byte[] bytes = new byte[2];

        bytes[0] = crcL;
        bytes[1] = crcH;

        return g.b(data, bytes);
    }

    public static byte[] bigEndianCrcToLowEndian(byte[] bits) {
        byte[] payload = g.a(bits, 0, bits.length - 2);
        byte[] crc = g.a(bits, bits.length - 2, bits.length);
        g.b(crc);

        return g.b(payload, crc);
    }

    public static ProgramAdu from(byte[] buf) {
        ProgramAdu adu = new ProgramAdu();

        adu.station = buf[0] & 0xff;
        adu.funcCode = buf[1] & 0xff;
        adu.subData = g.a(buf, 2, buf.length - 2);

        adu.rawData = buf;

        return adu;
    }

    public static ProgramAdu multiWrite(int addr, int count, byte[] data) {
        byte[] bufA = new byte[]{(byte) optionsStation, 0x10, (byte) (addr >> 8), (byte) addr,
                (byte) (count >> 8), (byte) count, (byte) (count * 2)};

        byte[] bufB = g.b(bufA, data);

        byte[] buf = g.b(bufB, new byte[]{0, 0});

        if (buf == null) throw new AssertionError();

        int crc = CrcUtil.crc16(buf, buf.length - 2);

        buf[buf.length - 2] = (byte) crc;
        buf[buf.length - 1] = (byte) (crc >> 8);

        return from(buf);
    }

    public static ProgramAdu program(int addr, int funcCode, byte[] data) {
        byte[] bufA = new byte[]{(byte) addr, (byte) funcCode};

        byte[] bufB = g.b(bufA, data);

        if (bufB == null) throw new AssertionError();
        int crc = CrcUtil.crc16(bufB, bufB.length);

        byte[] buf = g.b(bufB, new byte[]{(byte) crc, (byte) (crc >> 8)});

        if (buf == null) throw new AssertionError();
        return from(buf);
    }

    public static ProgramAdu read(int addr, int count) {
        return read(3, addr, count);
    }

    public static ProgramAdu read(int func, int addr, int count) {
        byte[] buf = new byte[]{(byte) optionsStation, (byte) func, (byte) (addr >> 8), (byte) addr,
                (byte) (count >> 8), (byte) count, 0, 0};

        int crc = CrcUtil.crc16(buf, 6);

        buf[6] = (byte) crc;
        buf[7] = (byte) (crc >> 8);

        return from(buf);
    }

    public static ProgramAdu write(int addr, int value) {
        byte[] buf = new byte[]{(byte) optionsStation, 6, (byte) (addr >> 8), (byte) addr,
                (byte) (value >> 8), (byte) value, 0, 0};

        int crc = CrcUtil.crc16(buf, 6);

        buf[6] = (byte) crc;
        buf[7] = (byte) (crc >> 8);

        return from(buf);
    }

    public static ProgramAdu write(int addr, int regCount, byte[] value) {
        if (regCount == 1) {
            int realVal = 0;

            if (!ci.a(value)) {
                if (value.length >= 2)
                    realVal = ((value[0] & 0xff) << 8) + (value[1] & 0xff);
                else
                    realVal = value[0] & 0xff;
            }

            return write(addr, realVal);
        } else return multiWrite(addr, regCount, value);
    }

    public byte[] pack() {
        return rawData;
    }

    @Override
    public String toString() {
        return ag.c(rawData);
    }
}
