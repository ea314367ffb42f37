/*
 * Exchanges commands with one of six modules through Y15RW, where index picks a write address and
 * a read address from two parallel arrays. For each index the read address sits 0x10 below the
 * write address. Writes are spaced by sleeps, and replies are confirmed by polling the read
 * address until it echoes the command. An index outside 0 to 5 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.fenvoto.mpua.models;

import zaltafen.yt.util.LogModel;

public class YESSModel {

    private static final int[] readAddress = new int[]{0x2001C390,0x2001C3B0,0x2001C3D0,0x2001C3F0,0x2001C410,0x2001C430};
    private static final int[] writeAddress = new int[]{0x2001C3A0,0x2001C3C0,0x2001C3E0,0x2001C400,0x2001C420,0x2001C440};

    public static String readYESS(String cmd, int index) throws Exception {
        String readR=null;
        int addr = readAddress[index];
        // Polls up to ten times, 10 ms apart, until characters 6 to 9 equal cmd, so only a
        // four-character cmd can match. If no reply matches, the last one is returned anyway.
        for(int num=0;num<10;num++) {
            readR = Y15RW.readAddr(addr, 4);
            LogModel.i("YT**YESSModel","r1," + num + "," + readR.substring(6,14));
            if (cmd.equals(readR.substring(6,10)))//命令字和PC指定的模块一致
                break;
            Thread.sleep(10);
        }
        return readR;
    }

    public static String writeModel(String cmd, String data, int index) throws Exception {
        Thread.sleep(100);
        int addr = writeAddress[index];
        LogModel.i("YT**YESSModel","writeModel," + String.format("%04x",addr)+","+data);
        Y15RW.writeAddr(addr, 4, "8000"+cmd);
        Thread.sleep(100);
        Y15RW.writeAddr(addr, 6, "8001FF004501");
        Thread.sleep(100);
        Y15RW.writeAddr(addr, 6, "8001FF014301");
        Thread.sleep(100);
        Y15RW.writeAddr(addr, 6, "8001FF025301");
        Thread.sleep(100);
        // Command and data go out only after the command-only write and the three fixed frames,
        // each followed by 100 ms.
        Y15RW.writeAddr(addr, 6, "8001"+cmd+data);
        Thread.sleep(100);

        data = readYESS(cmd, index);
        LogModel.i("YT**YESSModel",addr + "==>" + cmd + "==>" + data.substring(10,14));

        // The result is the four characters after the echoed command, positions 10 to 13 of the
        // reply.
        return data.substring(10,14);
    }
    public static String readModel(String cmd, int index) throws Exception {
        int addr = writeAddress[index];
        LogModel.i("YT**YESSModel","readModel," + String.format("%04x",addr));
        Y15RW.writeAddr(addr, 4, "8000"+cmd);
        Thread.sleep(200);
        String data = readYESS(cmd, index);
        return data.substring(10,14);
    }
    public static String DownLoadModel(int index) throws Exception {
        Thread.sleep(100);
        String cmd = "00";
        int addr = writeAddress[index];
        LogModel.i("YT**YESSModel","DownLoadModel," + String.format("%04x",addr));
        // Only the three fixed frames are sent; no reply is read, and 00 is returned every time.
        Y15RW.writeAddr(addr, 6, "8010FF004510");
        Thread.sleep(100);
        Y15RW.writeAddr(addr, 6, "8010FF014310");
        Thread.sleep(100);
        Y15RW.writeAddr(addr, 6, "8010FF025310");
        Thread.sleep(100);
        return cmd;
    }

}
