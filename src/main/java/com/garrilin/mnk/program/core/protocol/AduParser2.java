package com.garrilin.mnk.program.core.protocol;

import com.a.a.b.g;
import com.garrilin.mnk.program.tools.ByteUtils;
import com.garrilin.mnk.program.tools.CrcUtil;

import java.util.ArrayList;
import java.util.List;

public class AduParser2 {
    List<Byte> buffer;


    public static boolean isValidReply(ProgramAdu adu) {
        if (adu.funcCode == 0xc5) return true;

        return ( (adu.subData[0] & 0xff) == 0x80 );
    }

    public static boolean isResponseTo(ProgramAdu request, ProgramAdu response) {
        if (request.funcCode != response.funcCode && (request.funcCode | 0x80) != response.funcCode) return false;

        if (request.funcCode == 3) {
            if (request.subData.length != 4 || response.subData.length < 2) return false;

            if (AduParser2.isValidReply(response)) return true;

            int expectedLen = ByteUtils.bytesToInt(g.a(request.subData, 2, 4), true);

            int realLen = ByteUtils.bytesToInt(g.a(response.subData, 0, 2), true);

            return expectedLen * 2 == realLen;
        }

        return true;
    }

    private byte[] toByteArray(List bytes) {
        byte[] arr = new byte[bytes.size()];

        for (int i = 0; i < bytes.size(); i++) {
            Byte b = (Byte) bytes.get(i);

            arr[i] = b;
        }

        return arr;
    }

    public static int getResponseValue(ProgramAdu replayData) {
        assert isValidReply(replayData);

        int i;
        if (replayData.funcCode == 0xc5) {
            i = replayData.subData[0] & 0xff;
        } else {
            i = replayData.subData[3] & 0xff;
        }

        return i;
    }

    private void appendBytes(byte[] bytes) {
        if (buffer == null) buffer = new ArrayList();

        for (byte b: bytes) {
            buffer.add(b);
        }
    }

    private boolean checkCrc(List frame) {
        int frameLen = frame.size();

        int validValue = ByteUtils.bytesToInt(toByteArray(frame.subList(frameLen - 2, frameLen)), false);

        int actualValue = CrcUtil.crc16(toByteArray(frame), frameLen - 2);

        return actualValue == validValue;
    }

    public static int getAddress(ProgramAdu adu) {
        int i;

        if (adu.funcCode == 0x45) {
            i = ((adu.subData[1] & 0xff) << 8) + (adu.subData[2] & 0xff);
        } else {
            i = ((adu.subData[2] & 0xff) << 8) + (adu.subData[3] & 0xff);
        }

        return i;
    }

    public static byte[] getPayload(ProgramAdu adu) {
        if (adu.funcCode == 0x45) {
            return g.a(adu.subData, 1, adu.subData.length);
        } else if (adu.funcCode == 0x62) {
            return adu.subData;
        }

        return g.a(adu.subData, 2, adu.subData.length);
    }

    public ProgramAdu feed(byte[] data) {
        appendBytes(data);

        if (buffer.size() < 4) return null;

        int code = (int) buffer.get(1) & 0xff;

        int subCode = (int) buffer.get(2) & 0xff;

        int frameLen = 8;

        if (subCode != 0x80) {
            switch (code) {
                case 3:
                    int expectLen = ByteUtils.bytesToInt(toByteArray(buffer.subList(2, 4)), true);

                    frameLen = 6 + expectLen;

                    break;
                case 6:
                case 0x45:
                    frameLen = ((int) buffer.get(2) & 0xff) + 5;

                    break;
                case 98:
                    frameLen = 20;

                    break;
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 0x70:
                case 115:

                    break;
                case 197:
                    frameLen = 5;

                    break;
                default:
                    buffer.clear();

                    return null;
            }
        }

        if (buffer.size() < frameLen) return null;

        List frameData = buffer.subList(0, frameLen);

        if (!checkCrc(frameData)) {
            buffer.clear();

            return null;
        }

        ProgramAdu adu = ProgramAdu.from(toByteArray(frameData));

        buffer.clear();

        return adu;
    }
}
