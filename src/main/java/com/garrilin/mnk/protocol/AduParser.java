/*
 * Reassembles response frames from chunks that arrive piecemeal. Each parse call appends bytes to
 * a shared cache and works out the expected frame length from the function code. Once enough bytes
 * have arrived and the CRC matches, it returns an Adu. The cache is cleared after a frame is
 * returned, after a CRC mismatch and on an unknown function code, so bytes past the frame are
 * dropped. The static helpers compare a response with its request and pull error codes and
 * register values out of the payload.
 */
package com.garrilin.mnk.protocol;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.tools.CRC16;
import com.garrilin.mnk.tools.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AduParser {
    List cacheBytes;

    public Adu parse(byte[] bytes) {
        cacheData(bytes);
        // Four bytes are needed before the length can be known, because code 3 reads its length
        // from bytes 2 and 3.
        if (cacheBytes.size() < 4)
            return null;
        int cmdLen;
        int funcCode = (Byte) cacheBytes.get(1) & 0xFF;
        int funcByte = (Byte) (cacheBytes.get(2));
        // A byte 0x80 right after the function code marks an error reply, which is always 8 bytes
        // long.
        if (((funcByte & 0xFF) == 0x80)) {
            cmdLen = 8;
        } else
            switch (funcCode) {
                case 3:
                    // For code 3, a big-endian byte count sits in bytes 2-3. Station, code, the
                    // count itself and the CRC add 6, so a count of 4 gives a 10-byte frame.
                    cmdLen = CommonUtils.bytesToInt(listToArray(cacheBytes.subList(2, 4)), true);
                    cmdLen += 6;
                    break;
                case 69:
                    // Code 69 has a one-byte length, plus 5 for station, code, length and CRC.
                    cmdLen = (Byte) (cacheBytes.get(2)) & 0xFF;
                    cmdLen += 5;
                    break;
                case 6:
                case 16:
                    cmdLen = 8;
                    break;
                case 197:
                    cmdLen = 5;
                    break;
                default:
                    LogUtils.w("Function code is not supported: " + funcCode);
                    cacheBytes.clear();
                    return null;
            }
        // The frame is still incomplete, so the cache is kept until the next chunk arrives.
        if (cacheBytes.size() < cmdLen)
            return null;
        List<Byte> aduBytes = cacheBytes.subList(0, cmdLen);
        if (!crc16Check(aduBytes)) {
            cacheBytes.clear();
            return null;
        }
        Adu adu = Adu.from(listToArray(aduBytes));
        cacheBytes.clear();
        return adu;
    }

    public static boolean match(Adu send, Adu response) {
        // A response whose code is the request's code with the high bit set also counts as a
        // match.
        if ((send.funcCode != response.funcCode)
                && ((send.funcCode | 0x80) != response.funcCode))
            return false;
        if (send.funcCode == 3) {
            // A read request carries exactly the start address and the register count, four bytes
            // in all.
            if (send.subData.length != 4)
                return false;
            if (response.subData.length < 2)
                return false;
            if (isError(response))
                return true;
            int regCnt = CommonUtils.bytesToInt(
                    ArrayUtils.subArray(send.subData, 2, 4),
                    true);
            int byteCnt = CommonUtils.bytesToInt(
                    ArrayUtils.subArray(response.subData, 0, 2),
                    true);
            // Each register is two bytes, so a request for 3 registers needs a byte count of 6.
            return regCnt * 2 == byteCnt;
        }
        return true;
    }

    public static boolean isError(Adu adu) {
        // Reads subData[0], so the payload must not be empty.
        if (adu.funcCode == 197
                || (adu.subData[0] & 0xFF) == 0x80)
            return true;
        return false;
    }

    public static int errorCode(Adu adu) {
        if (!isError(adu))
            throw new AssertionError();
        // Code 197 carries the error in the first payload byte; the 0x80 form carries it in the
        // fourth.
        if (adu.funcCode == 197)
            return adu.subData[0] & 0xFF;
        else
            return adu.subData[3] & 0xFF;
    }

    public static int singleReadValue(Adu adu) {
        int val;
        // The value is taken big-endian from payload bytes 2-3, after the two-byte count.
        val = (adu.subData[2] & 0xFF) << 8;
        val += (adu.subData[3] & 0xFF);
        return val;
    }

    public static byte[] multiReadValue(Adu adu) {
        // Code 69 has a one-byte length prefix and other codes a two-byte one; the prefix is
        // skipped.
        if (adu.funcCode == 69)
            return ArrayUtils.subArray(adu.subData, 1, adu.subData.length);
        else
            return ArrayUtils.subArray(adu.subData, 2, adu.subData.length);
    }

    private void cacheData(byte[] newData) {
        // The cache is created on first use and lives across calls, so partial frames persist.
        if (cacheBytes == null)
            cacheBytes = new ArrayList();
        for (Byte b : newData) {
            cacheBytes.add(b);
        }
    }

    private byte[] listToArray(List list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
            bytes[i] = (byte) list.get(i);
        return bytes;
    }

    private boolean crc16Check(List list) {
        int size = list.size();
        // The last two bytes are read little-endian, matching the low-byte-first CRC that Adu
        // writes.
        int val = CommonUtils.bytesToInt(listToArray(list.subList(size - 2, size)), false);
        int crc = CRC16.GetCrc16(listToArray(list), (size - 2));
        return crc == val;
    }
}
