/*
 * Reads len bytes at a hex address and drops a six-character reply prefix.
 */
package com.fenvoto.mpua.remote;

import com.fenvoto.mpua.models.Y15RW;

public class RemoteModel {
    public static String readAdr(String adr, int len) throws Exception {
        String data = Y15RW.readAddr(Long.parseLong(adr, 16), len);
        return data.substring(6, len * 2 + 6);
    }
}
