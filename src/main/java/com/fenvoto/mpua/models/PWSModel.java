/*
 * Reads and writes a value through a command word at 0x2001CC10 using Y15RW. A select command,
 * "8000" plus the address, comes first. For writes, an "8001" command with the address and data
 * follows. readPWS then polls 0x2001CC00 until the reply echoes the address, and the value is
 * taken from characters 10 to 14 of that reply.
 */
package com.fenvoto.mpua.models;

import zaltafen.yt.util.LogModel;

public class PWSModel
{
    //写入数据
    public static String writeModel(String addr, String w) throws Exception
    {
        Thread.sleep(100);

        Y15RW.writeAddr(0x2001CC10L, 4, "8000" + addr);

        Thread.sleep(100);

        //写入数据
        Y15RW.writeAddr(0x2001CC10L, 6, "8001" + addr + w);

        String re = readPWS(addr);

        // Returns the four characters after the echoed address, that is, the value read back after
        // the write.
        return re.substring(10, 14);
    }

    //读取数据
    public static String readModel(String groupAddr) throws Exception
    {
        // No write command here: the select is followed only by a 200 ms wait before polling.
        Y15RW.writeAddr(0x2001CC10L, 4, "8000" + groupAddr);

        Thread.sleep(200);

        String re = readPWS(groupAddr);

        return re.substring(10, 14);
    }

    //读取返回值
    public static String readPWS(String addr) throws Exception
    {
        String reply;

        int count = 0;

        // Polls up to 10 times, 10 ms apart, until chars 6 to 10 echo addr. Otherwise an
        // exception is thrown.
        do
        {
            reply = Y15RW.readAddr(0x2001CC00L, 4);

            LogModel.i("YT**PWSModel", "r1," + count + "," + reply.substring(6, 14));

            if (addr.equals(reply.substring(6, 10)))
                break;

            Thread.sleep(10);

            count++;
        }
        while (count < 10);

        // Checked again because the loop also ends after ten misses without breaking. The address
        // must be four characters long, or it can never equal substring(6, 10).
        if (!addr.equals(reply.substring(6, 10)))
            throw new Exception("PWS reply does not match address " + addr);

        return reply;
    }
}
