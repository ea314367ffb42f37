/*
 * Builds a six-byte request for one memory block, sends it through UMYTESRS232 and returns the
 * device's reply as uppercase hex.
 */
package zaltafen.yt.ytyesann.um;

import zaltafen.yt.util.LogModel;

public class UMYTESRW {
     public static String readUM(String strAddress) throws Exception{
        LogModel.i("****s",System.currentTimeMillis()+"start");
        byte[] send_data = new byte[6];
        send_data[0] = 1;
        send_data[1] = 3;
        // Bytes 2 and 3 are the two halves of the address, e.g. 010A gives 0x01 then 0x0A.
        send_data[2]=(byte )(Integer.parseInt(strAddress.substring(0,2),16) & 0xff);
        send_data[3]=(byte )(Integer.parseInt(strAddress.substring(2,4),16) & 0xff);
        //得到crc校验码
        String crcCheck = UMYTESRS232.calculateCrc16(send_data);
        // The CRC is computed while bytes 4 and 5 are still zero; its last two hex chars are sent
        // first.
        send_data[4]=(byte )(Integer.parseInt(crcCheck.substring(2,4),16) & 0xff);
        send_data[5]=(byte )(Integer.parseInt(crcCheck.substring(0,2),16) & 0xff);
        String recv_data = UMYTESRS232.Read(send_data);
        recv_data=recv_data.toUpperCase();
         LogModel.i("****e",System.currentTimeMillis()+"end");
         return recv_data;
   }
}
