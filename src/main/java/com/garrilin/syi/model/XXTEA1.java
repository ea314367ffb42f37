package com.garrilin.syi.model;

/**
 * XXTEA (corrected block TEA) used by the board handshake: the 8-byte challenge read from 9A80
 * (bytes swapped per word) is encrypted with the 16-byte key, and the cipher text is written back
 * to 9A91 behind the authority type. Bytes are packed into 32-bit words little-endian; the length is
 * not stored, so the cipher text has the length of the plain text.
 */
public class XXTEA1 {

    private static final int DELTA = 0x9E3779B9;

    /**
     * data: a multiple of 4 bytes, at least 8; key: 16 bytes. Returns a new array of data.length
     * bytes. Shorter or uneven data is returned unchanged (copied), as XXTEA needs two words.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        if (data == null || data.length < 8 || data.length % 4 != 0 || key == null || key.length < 16) {
            return data == null ? null : data.clone();
        }
        int[] v = toInts(data);
        int[] k = toInts(java.util.Arrays.copyOf(key, 16));
        int n = v.length - 1;
        int q = 6 + 52 / (n + 1);
        int z = v[n];
        int y;
        int sum = 0;
        int e;
        int p;
        while (q-- > 0) {
            sum += DELTA;
            e = (sum >>> 2) & 3;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
            y = v[0];
            z = v[n] += mx(sum, y, z, p, e, k);
        }
        return toBytes(v);
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] toInts(byte[] b) {
        int[] r = new int[b.length / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = (b[i * 4] & 0xFF)
                    | (b[i * 4 + 1] & 0xFF) << 8
                    | (b[i * 4 + 2] & 0xFF) << 16
                    | (b[i * 4 + 3] & 0xFF) << 24;
        }
        return r;
    }

    private static byte[] toBytes(int[] v) {
        byte[] r = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            r[i * 4] = (byte) v[i];
            r[i * 4 + 1] = (byte) (v[i] >>> 8);
            r[i * 4 + 2] = (byte) (v[i] >>> 16);
            r[i * 4 + 3] = (byte) (v[i] >>> 24);
        }
        return r;
    }
}
