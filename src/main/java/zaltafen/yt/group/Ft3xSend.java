/*
 * Builds the request frames for the device and passes each to Ft3xReceive.receive with the
 * expected reply size and head. Every frame starts with a command (F3 plus a code) or a longer
 * header and ends with Ft3xCRC's checksum, low byte first. All methods are static synchronized on
 * the class, so only one exchange through them uses the serial port at a time. readData and
 * getData also carry a weekday and time stamp before the checksum.
 */
package zaltafen.yt.group;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.YTModel;

public class Ft3xSend {
    /**
     * The 14-byte frame is header F3 FA 01, the length 0x000C, code 0x10, a four-byte big-endian
     * address, a two-byte big-endian len, then the CRC. The reply is expected to be len+14 bytes
     * with length len+12 and code 0x11; for example, len 0x20 gives head "F3FA01002C11" and 46
     * bytes.
     */
    public static synchronized String read1(String address, int len) throws Exception {
        int sLen = 0x0C;
        int rLen = sLen + len;
        String sHead = "F3FA01" + String.format("%04X", sLen) + "10";
        String rHead = "F3FA01" + String.format("%04X", rLen) + "11";

        byte[] sendBytes = new byte[sLen + 2];
        for (int j = 0; j < sHead.length() / 2; j++) {
            sendBytes[j] = (byte) (Integer.parseInt(sHead.substring(j * 2, j * 2 + 2), 16) & 0xFF);
        }
        // The address is parsed as hex and zero-padded to eight digits, so "1A" becomes 00 00 00
        // 1A.
        String strAd = String.format("%08X", Long.parseLong(address, 16));
        sendBytes[6] = (byte) (Integer.parseInt(strAd.substring(0, 2), 16) & 0xFF);
        sendBytes[7] = (byte) (Integer.parseInt(strAd.substring(2, 4), 16) & 0xFF);
        sendBytes[8] = (byte) (Integer.parseInt(strAd.substring(4, 6), 16) & 0xFF);
        sendBytes[9] = (byte) (Integer.parseInt(strAd.substring(6, 8), 16) & 0xFF);

        String strLen = String.format("%04X", len);
        sendBytes[10] = (byte) (Integer.parseInt(strLen.substring(0, 2), 16) & 0xFF);
        sendBytes[11] = (byte) (Integer.parseInt(strLen.substring(2, 4), 16) & 0xFF);

        String crcCheck = Ft3xCRC.getCRC(sendBytes);

        sendBytes[12] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        sendBytes[13] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);

        LogModel.d("YT##Ft3xSend", YTModel.byteArrayToHexStr(sendBytes));

        String reString = Ft3xReceive.receive(sendBytes, rLen + 2, rHead);

        LogModel.d("YT##Ft3xSend", "reString:" + reString);
        return reString;
    }

    /**
     * The 6-byte frame is F3 13, two address bytes and the CRC; the reply is expected to be 7
     * bytes starting with F313.
     */
    public static synchronized String read(String address) throws Exception {
        String head = "F313";

        int sLen = 0x06;

        byte[] sendBytes = new byte[sLen];

        sendBytes[0] = (byte) (Integer.parseInt(head.substring(0, 2), 16) & 0xFF);
        sendBytes[1] = (byte) (Integer.parseInt(head.substring(2, 4), 16) & 0xFF);

        // Short addresses are left-padded to four hex digits, so "1A" becomes 00 1A; only the
        // first four digits of a longer one are used.
        StringBuilder addressBuilder = new StringBuilder(address);
        while (addressBuilder.length() < 4) {
            addressBuilder.insert(0, "0");
        }
        String address1 = addressBuilder.toString();

        sendBytes[2] = (byte) (Integer.parseInt(address1.substring(0, 2), 16) & 0xFF);
        sendBytes[3] = (byte) (Integer.parseInt(address1.substring(2, 4), 16) & 0xFF);

        String crcCheck = Ft3xCRC.getCRC(sendBytes);

        sendBytes[sLen - 2] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        sendBytes[sLen - 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);

        return Ft3xReceive.receive(sendBytes, sLen + 1, head);
    }

    /**
     * The 7-byte frame is F3 16, two address bytes, one value byte and the CRC; the reply is
     * expected to be 7 bytes starting with F316.
     */
    public static synchronized String write(String address, String value) throws Exception {
        String head = "F316";

        int sLen = 0x07;

        byte[] sendBytes = new byte[sLen];

        sendBytes[0] = (byte) (Integer.parseInt(head.substring(0, 2), 16) & 0xFF);
        sendBytes[1] = (byte) (Integer.parseInt(head.substring(2, 4), 16) & 0xFF);

        StringBuilder addressBuilder = new StringBuilder(address);
        while (addressBuilder.length() < 4) {
            addressBuilder.insert(0, "0");
        }
        String address1 = addressBuilder.toString();
        sendBytes[2] = (byte) (Integer.parseInt(address1.substring(0, 2), 16) & 0xFF);
        sendBytes[3] = (byte) (Integer.parseInt(address1.substring(2, 4), 16) & 0xFF);


        // value is parsed as hex and only its low byte is sent, so "1FF" goes out as 0xFF.
        value = String.format("%02X", Integer.parseInt(value, 16));
        sendBytes[4] = (byte) (Integer.parseInt(value, 16) & 0xFF);

        String crcCheck = Ft3xCRC.getCRC(sendBytes);

        sendBytes[sLen - 2] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        sendBytes[sLen - 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);


        return Ft3xReceive.receive(sendBytes, sLen, head);
    }

    /**
     * Sends F3 50 plus the CRC and returns the third reply byte as two hex digits. Any failure is
     * logged and yields "00", which readBase maps to the 256-byte layout.
     */
    public static synchronized String getVersion() {
        String ver = "00";
        try {
            int sLen = 0x04;
            byte[] sendBytes = new byte[sLen];
            sendBytes[0] = (byte) 0xF3;
            sendBytes[1] = (byte) 0x50;

            String crcCheck = Ft3xCRC.getCRC(sendBytes);

            sendBytes[sLen - 2] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
            sendBytes[sLen - 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);

            String get = Ft3xReceive.receive(sendBytes, 5, "F350");
            LogModel.d("YT##Ft3xSend", "ver:" + get);
            ver = get.substring(4, 6);
        } catch (Exception e) {
            LogModel.i("YT##Ft3xSend", e.toString());
        }

        return ver;
    }

    /**
     * Sends a frame of length bytes under F3 03 with a zero payload and the time trailer, and
     * expects a reply of the same length.
     */
    public static synchronized String readData(int length) throws Exception {

        byte[] sendBytes = new byte[length];
        sendBytes[0] = (byte) 0xF3;
        sendBytes[1] = 0x03;

        // Payload bytes stay zero; the last ten positions hold the trailer set below.
        for (int j = 0; j < length - 13; j++) {
            sendBytes[j + 2] = 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the byte is 0 for Sunday through 6
        // for Saturday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        sendBytes[length - 10] = (byte) w;

        // The order is seconds, minutes, hours, day, month, then a two-digit year. Each decimal
        // pair is parsed as hex, so 45 seconds is sent as 0x45.
        SimpleDateFormat formatter = new SimpleDateFormat("ssmmHHddMMyy");
        String date = formatter.format(new Date());

        // date and time digits are sent as BCD bytes
        for (int i = 0; i < 6; i++) {
            sendBytes[length - 9 + i] = (byte) (Integer.parseInt(date.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        }
        // Byte length-3 holds the fixed value 32, and the CRC then covers everything except the
        // final two bytes.
        sendBytes[length - 3] = 32;
        String crcCheck = Ft3xCRC.getCRC(sendBytes);

        sendBytes[length - 2] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        sendBytes[length - 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);

        return Ft3xReceive.receive(sendBytes, length, "F303");
    }

    /**
     * Sends the first length-12 bytes of the hex data under the two-byte head; shorter data throws
     * and extra data is ignored. For length 1036 that is 1024 bytes (2048 hex characters),
     * followed by the same weekday, time and fixed-byte trailer as readData.
     */
    public static synchronized String getData(String data, String head, int length) throws Exception {

        int len = data.length() / 2;
        if (len < (length - 12)) {
            throw new Exception("error date length=" + len);
        }

        byte[] sendBytes = new byte[length];

        for (int h = 0; h < 2; h++) {
            sendBytes[h] = (byte) (Integer.parseInt(head.substring(h * 2, h * 2 + 2), 16) & 0xFF);
        }

        for (int j = 0; j < length - 12; j++) {
            sendBytes[j + 2] = (byte) (Integer.parseInt(data.substring(j * 2, j * 2 + 2), 16) & 0xFF);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The weekday and time are read from two separate new Date() calls, so both describe the
        // moment the frame is built.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        sendBytes[length - 10] = (byte) w;

        SimpleDateFormat formatter = new SimpleDateFormat("ssmmHHddMMyy");
        String date = formatter.format(new Date());

        // date and time digits are sent as BCD bytes
        for (int i = 0; i < 6; i++) {
            sendBytes[length - 9 + i] = (byte) (Integer.parseInt(date.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        }
        sendBytes[length - 3] = 32;
        String crcCheck = Ft3xCRC.getCRC(sendBytes);

        sendBytes[length - 2] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xFF);
        sendBytes[length - 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xFF);

        return Ft3xReceive.receive(sendBytes, length, head);
    }
}
