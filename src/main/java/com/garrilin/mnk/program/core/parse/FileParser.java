package com.garrilin.mnk.program.core.parse;

import com.a.a.b.ag;
import com.a.a.b.ci;
import com.a.a.b.g;
import com.garrilin.mnk.program.tools.AesCipher;
import com.garrilin.mnk.program.tools.ByteUtils;
import com.garrilin.mnk.program.tools.Md5Utils;

import java.util.Objects;

public class FileParser {

    private final String cipherKey = Md5Utils.md5(Md5Utils.decodeText("6d6e6b536f66747761726556657273696f6e456e6372797074")).toLowerCase();

    //读取密钥段的长度
    private int readVersion(byte[] datas) {
        return ByteUtils.bytesToInt(g.a(datas, 2, 6), true);
    }

    //验证文件头是否为YD
    private boolean isYdHeader(byte[] datas) {
        return datas.length > 2 && Objects.equals(ag.d(g.a(datas, 0, 2)), "YD");
    }

    //验证合并文件头
    private boolean isMergeFile(byte[] datas) {
        return datas.length > 20 && ci.a("Inovance-MergeFile++", ag.d(g.a(datas, 0, 20)));
    }

    private ProgramFile parseFile(byte[] fileData) {
        if (isMergeFile(fileData)) {
            int dIndex = ByteUtils.bytesToInt(g.a(fileData, 27, 31), false);

            if (dIndex != fileData.length + 2) return null;

            int aIndex;
            aIndex = 0x1f;

            ProgramFile block = null;
            ProgramFile nextBlock = null;

            while (aIndex < dIndex) {
                int cIndex = ByteUtils.bytesToInt(g.a(fileData, aIndex, aIndex + 4), false);

                if (cIndex < 0) break;

                aIndex = aIndex + 4;

                int bIndex = cIndex + aIndex;

                if (bIndex < dIndex) {
                    byte[] bufferA = g.a(fileData, aIndex, bIndex);

                    aIndex = bIndex;

                    if (nextBlock == null) {
                        nextBlock = new ProgramFile(bufferA);

                        block = nextBlock;
                    } else {
                        nextBlock.setNext(new ProgramFile(bufferA));

                        nextBlock = nextBlock.getNext();
                    }
                }
            }

            return block;
        } else {
            return new ProgramFile(fileData);
        }
    }

    public ProgramFile parse(byte[] data) throws Exception {
        if (!isYdHeader(data)) {
            return null;
        } else {
            int version = readVersion(data);

            if (version <= 0) throw new Exception("version error");

            int keyStart = 6;
            int keyEnd = version + 6;

            byte[] encryptedKey = g.a(data, keyStart, keyEnd);

            int dataStart = keyEnd;
            int dataEnd = data.length;

            byte[] srcData = g.a(data, dataStart, dataEnd);

            byte[] keyBytes = AesCipher.decrypt(cipherKey.getBytes(), encryptedKey);

            String keySeed = new String(keyBytes) + Md5Utils.decodeText("6b7869323330686341");

            String dataKey = Md5Utils.md5(keySeed).toLowerCase();

            byte[] plainData = AesCipher.decrypt(dataKey.getBytes(), srcData);

            return parseFile(plainData);
        }
    }
}
