/*
 * Static helpers that convert hex strings read through Y15RW into numbers, bit strings, dates and
 * drawable ids, plus two methods that read SDS data through Y15RW.readAddr. Most converters take a
 * hex or decimal string and return another string, and they return "0" or "" for an empty input
 * instead of failing. D2B masks its value to the low eight bits, so GetBit and SetBit work on an
 * eight-character bit string whose index 0 is the most significant bit. SDSRefresh stores the SDS
 * count it reads in the shared Y15INFO.SdsCnt before using it.
 */
package com.fenvoto.mpua.models;

import java.lang.reflect.Array;

import zaltafen.yt.R;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytlibs.MyApplication;

public class Y12Deal {
    public static boolean is_verCheck = false;

    /**
     *  左側補0
     */
    public static String PadLeft(String value, int length, String character) {
        // Prepends the character 0 until the length is reached, so ("7", 3, ...) gives "007"; a
        // value already that long or longer comes back unchanged.
        String outData = value;
        while (outData.length() < length)
            outData = "0" + outData;

        return outData;
    }

    /**
     *  十六進位字串轉二進位字串
     */
    public static String H2B(String value) {
        String outData = "";
        if (value.length() == 0)
            return "0";

        // The value is masked to its low eight bits and then zero-padded to four binary digits per
        // hex digit, so "0F" gives "00001111" and "A" gives "1010".
        outData = Integer.toBinaryString(Integer.parseInt(value,16)&0xFF);
        while (outData.length() < value.length()*4)
            outData = "0"+outData;

        return outData.toUpperCase();
    }

    /**
     *  十進位字串轉十六進位字串
     */
    public static String D2H(String value) {

        String outData = "";
        if (value.length() == 0)
            return "0";
        // Masking with 0xFF wraps values above 255, so "255" gives "FF", "10" gives "0A" and "256"
        // gives "00".
        outData = Integer.toHexString(Integer.parseInt(value,10)&0xFF);

        while (outData.length() < 2) {
            outData = "0"+outData;  //  只能用2位 超過2位以上 進位會失真
        }

        return outData.toUpperCase();
    }

    /**
     *  十六進位字串轉十進位字串
     */
    public static String H2D(String value) {

        String outData = "";
        if (value.length() == 0)
            return "0";

        // Parses the whole string as hex within int range, so "FF" gives "255"; non-hex input
        // throws NumberFormatException.
        outData = String.valueOf(Integer.parseInt(value,16));

        return outData;
    }

    /**
     *  十進位字串轉二進位字串
     */
    public static String D2B(String value) {

        String outData = "";
        if (value.length() == 0)
            return "0";

        // The mask and the left padding make the result eight characters for any parsable input:
        // "5" gives "00000101", and "261" also gives "00000101".
        outData = Integer.toBinaryString(Integer.parseInt(value,10)&0xFF);
        while (outData.length() < 8)
            outData = "0"+outData;

        return outData.toUpperCase();
    }

    /**
     *  二進位字串轉十進位字串
     */
    public static String B2D(String value) {

        String outData = "";
        if (value.length() == 0)
            return "0";

        // For example, "10000101" gives "133".
        outData = String.valueOf(Integer.parseInt(value,2));

        return outData;
    }

    /**
     *  取子字串
     */
    public static String GetString(String value, int idx, int len) {
        String outData = "";
        if (value.length() == 0)
            return "";

        // idx and len count characters, not bytes; a slice past the end throws
        // StringIndexOutOfBoundsException.
        outData = value.substring(idx, idx+len);

        return outData;
    }

    /**
     *  十六進位子字串轉十進位整數
     */
    public static int S2Int(String value, int idx, int len) {
        int outData = 0;
        if (value.length() == 0)
            return 0;

        // Reads len hex characters from character idx, so ("00FF12", 2, 2) gives 255; "FFFFFFFF"
        // exceeds int and throws here.
        outData  = Integer.parseInt(value.substring(idx, idx+len),16);

        return outData;
    }

    /**
     *  十六進位子字串轉十進位字串
     */
    public static String S2IntS(String value, int idx, int len) {
        String outData = "";
        if (value.length() == 0)
            return "";

        outData  = String.valueOf(Integer.parseInt(value.substring(idx, idx+len),16));

        return outData;
    }

    /**
     *  十六進位子字串轉Long後以十進位字串顯示
     */
    public static String S2LongS(String value, int idx, int len) {
        String outData = "";
        if (value.length() == 0)
            return "";

        // Long parsing takes wider fields than S2Int, so "FFFFFFFF" gives "4294967295".
        outData  = String.valueOf(Long.parseLong(value.substring(idx, idx+len),16));

        return outData;
    }

    /**
     *  日期及時間顯示
     */
    public static String GetDateTime(String value, int idx, int len) {
        String weekdayName = "";
        if (value.length() == 0)
            return "";

        // The slice holds fixed two-character fields: year (prefixed with "20"), month, day, a
        // weekday code at characters 6-7, then hour, minute and second, so len must be at least
        // 14.
        String tmp = value.substring(idx, idx+len);
        // Codes 01 to 07 map to Sunday through Saturday through string resources; any other code
        // leaves the name empty, so the output then has two spaces between the date and the time.
        if (tmp.substring(6,8).equals("01")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Sunday);
        }

        if (tmp.substring(6,8).equals("02")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Monday);
        }

        if (tmp.substring(6,8).equals("03")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Tuesday);
        }

        if (tmp.substring(6,8).equals("04")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Wednesday);
        }

        if (tmp.substring(6,8).equals("05")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Thursday);
        }

        if (tmp.substring(6,8).equals("06")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Friday);
        }

        if (tmp.substring(6,8).equals("07")) {
            weekdayName = MyApplication.getInstance().getString(R.string.Saturday);
        }

        String outData = "20" + tmp.substring(0,2) + "-" + tmp.substring(2,4) + "-" + tmp.substring(4,6) + " "
                + weekdayName + " " + tmp.substring(8,10) + ":" + tmp.substring(10,12) + ":" + tmp.substring(12,14);

        return outData;
    }

    /**
     *  累計時間顯示
     */
    public static String GetTotalTime(String value, int idx, int len) {
        String outData = "";
        if (value.length() == 0)
            return "";

        String tmp = value.substring(idx, idx+len);
        // Fields are hex: eight digits of hours, then two digits each of minutes, seconds and a
        // last field, so "0000000A0B0C0D" gives "10hr11'12''13".
        outData = String.valueOf(S2Int(tmp, 0,8))+"hr"+String.valueOf(S2Int(tmp, 8,2))+"'"
                +String.valueOf(S2Int(tmp, 10,2))+"''"+String.valueOf(S2Int(tmp, 12,2));

        return outData;
    }


    /**
     *  換算後指定小數
     */
    public static float FormatPara(int Original, int times) {
        // The cast to float comes before the division, so the fraction is kept: (1234, 10) gives
        // 123.4, and times of zero gives Infinity or NaN instead of throwing.
        return (float)Original/times;
    }

    /**
     *  取得某個無符號Byte值其中的某個Bit值
     */
    public static String GetBit(int Src, int idx, int len) {
        String bitdata = "";
        /* convert decimal integer to binary digits of string type integer
         */
        bitdata = D2B(String.valueOf(Src));
        // idx counts from the most significant bit, so GetBit(5, 5, 1) reads "00000101" at index 5
        // and returns "1".
        return bitdata.substring(idx, idx+len);
    }

    /**
     *  設定某個無符號Byte值其中的某個Bit值
     */
    public static String SetBit(int Src, int idx, String NewBit) {
        // Replaces one character of the eight-bit string and converts the result back to decimal:
        // SetBit(5, 0, "1") turns "00000101" into "10000101" and returns "133".
        StringBuffer bitdata = new StringBuffer();
        /* convert decimal integer to binary digits of string type integer */
        bitdata.append(D2B(String.valueOf(Src)));
        //將bitdata指定的位元替換為1或0
        bitdata.replace(idx, idx+1, NewBit);
        /* convert binary digits of string type integer to decimal integer and return it */
        return B2D(bitdata.toString().trim());
    }

    /**
     *  行進方向代號轉圖示
     */
    public static int GetDirect(int dirCode) {
        int Result = 0;
        // Codes 0 and 3 both give the blank image; any code outside 0..3 returns 0, which is not a
        // valid resource id.
        switch (dirCode) {
            case 0:
                Result = R.drawable.bmpnull;
                break;
            case 1:
                Result = R.drawable.arwup;
                break;
            case 2:
                Result = R.drawable.arwdn;
                break;
            case 3:
                Result = R.drawable.bmpnull;
                break;
        }
        return Result;
    }


    /**
     *  門鎖狀態代號轉圖示
     */
    public static int GetDoor(int doorCode) {
        int Result = 0;
        // Any code outside 0..3 returns 0, which is not a valid resource id.
        switch (doorCode) {
            case 0:
                Result = R.drawable.drop;
                break;
            case 1:
                Result = R.drawable.drcl;
                break;
            case 2:
                Result = R.drawable.droping;
                break;
            case 3:
                Result = R.drawable.drcling;
                break;
        }
        return Result;
    }

    /**
     *  由第15位往前找第一個為1的位元位置
     */
    public static int WordOperation(String data) {
        byte[] arrByte = new byte[2];
        char[] tmp;
        int i=0;

        // Takes the two bytes at characters 6-9 of the reply, after its six leading characters.
        arrByte[0] = (byte)(Integer.parseInt(data.substring(6,8),16) & 0xff);
        arrByte[1] = (byte)(Integer.parseInt(data.substring(8,10),16) & 0xff);

        String sumBin = "";
        String val0 = Y15RW.byteToBit(arrByte[0]);
        String val1 = Y15RW.byteToBit(arrByte[1]);
        sumBin = val0+val1;

        tmp = sumBin.toCharArray();
        // Scans from index 15 toward 0, where index 0 is the first character of the first byte's
        // bits; with eight characters per byte, bytes 01 00 give 7 and two zero bytes give -1. If
        // the combined string is shorter than 16 characters, the loop does not run and 15 is
        // returned.
        i=15;
        while(i >= 0 && i<tmp.length && tmp[i] != '1') {
            i--;
        }
        return i;
    }

    /**
     *  取得SDS資料
     *  ================================================
     *  傳入值：無
     *  傳回值：SDS指定字串
     *  ================================================
     */
    public static String SDSInfo() throws Exception {
        String strRtnValue = "";
        String tmp = "";

        //取得 SDS指定資料 (402BA0H)
        tmp= Y15RW.readAddr(0x402BA0, 2);
        byte arrByte[] = new byte[1];

        // Only the first data byte of the two-byte read is used, taken after the six leading reply
        // characters.
        arrByte[0] = (byte)(Integer.parseInt(tmp.substring(6,8),16) & 0xFF);

        tmp = Y15RW.byteToBit(arrByte[0]);

        // Character 0 of the bit string picks the U or D suffix and characters 4-7 give the
        // number, so bits "10000101" yield "SDS5U". Any other first character leaves the format
        // empty and returns "".
        String strNum = tmp.substring(4,8);
        int binnum = Integer.parseInt(strNum,2);
        int pv = 0;

        if( "1".equals(tmp.substring(0,1)) ) {
            pv = binnum;
            strRtnValue = "SDS%SU";
        }
        if( "0".equals(tmp.substring(0,1)) ) {
            strRtnValue = "SDS%SD";
            pv = binnum;
        }
        strRtnValue = String.format(strRtnValue,pv);
        return strRtnValue;
    }

    /**
     * 讀取各SDS的位置資料
     */
    public static String[][] SDSRefresh() throws Exception {
        int li;
        int shi;
        int zou;
        int Num;
        // One 0x60-byte read holds three blocks of 64 hex characters starting at characters 6, 70
        // and 134, one block each for li, shi and zou.
        String retw = Y15RW.readAddr(0x407A80, 0x60);
        String SDS[][]=new String[16][4];

        String[] U = {"0","0","0","0","0","0","0","0","0"};
        String[] L = {"0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0"};
        String[] D = {"0","0","0","0","0","0","0","0","0"};

        int H_Num,Cnt,Txt01;

        // The count is four hex characters at offset 74 of the Mode00 read, and it is written to
        // the shared Y15INFO.SdsCnt before use.
        Y15INFO.SdsCnt = S2Int(Y15RW.readAddr(Y15INFO.Mode00.AddrR, Y15INFO.Mode00.LenR),74,4);

        Cnt = Y15INFO.SdsCnt;
        H_Num = Y15INFO.SdsCnt;


        // Names fill indexes 1..count; index 0 keeps "0".
        for (Txt01=1;Txt01<=H_Num;Txt01++) {

            U[Txt01]="SDS"+Txt01+"U";
        }


        for (Txt01=H_Num;Txt01>=1;Txt01--) {
            D[Txt01]="SDS"+Txt01+"D";
        }


        // 先排上行,再由高到低排下行
        for (Txt01=1; Txt01<=Cnt*2; Txt01++) {
            // H_Num shrinks as downward names are placed, so a count of 2 gives SDS1U, SDS2U,
            // SDS2D, SDS1D at indexes 1 to 4, and H_Num ends at 0.
            if (Txt01 <= H_Num) {
                L[Txt01] = U[Txt01];
            } else {
                L[Txt01] = D[H_Num];
                H_Num = H_Num - 1;
            }
        }


        if(H_Num<9) {
            Num = 0;
            for (Txt01=1; Txt01<=Cnt*2; Txt01++) {
                if (Txt01 <= Cnt) {
                    // Upward entry k reads the word k positions back from the end of each block: k
                    // = 1 reads offsets 66, 130 and 194.
                    li = Integer.parseInt(GetString(retw, 70 - Txt01*4, 4),16);
                    shi = Integer.parseInt(GetString(retw, 134 - Txt01*4, 4),16);
                    zou = Integer.parseInt(GetString(retw, 198 - Txt01*4, 4),16);
                } else {
                    // Downward entries read from the start of each block: with a count of 2, SDS2D
                    // reads offsets 10, 74 and 138, and SDS1D reads 6, 70 and 134.
                    li = Integer.parseInt(GetString(retw, (Cnt*2 - Txt01)*4 + 6, 4),16);
                    shi = Integer.parseInt(GetString(retw, (Cnt*2 - Txt01)*4 + 70, 4),16);
                    zou = Integer.parseInt(GetString(retw, (Cnt*2 - Txt01)*4 + 134, 4),16);
                }
                // Rows 0 to 2*count-1 are filled in list order; the remaining rows of the 16-row
                // array stay null.
                SDS[Num][0] = L[Txt01];
                SDS[Num][1] = String.valueOf(li);
                SDS[Num][2] = String.valueOf(shi);
                SDS[Num][3] = String.valueOf(zou);


                Num += 1;

            }
        }
        return SDS;
    }

}
