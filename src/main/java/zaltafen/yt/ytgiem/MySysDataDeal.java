/*
 * Helper conversions between decimal, hexadecimal and binary text, and fixed-width slicing of hex
 * strings such as the replies from the serial reads. Most methods take a string and return early
 * with "0", "" or 0 when it is empty. The bit helpers go through D2B, so they work on an 8-bit,
 * most-significant-first string.
 */
package zaltafen.yt.ytgiem;

import java.text.DecimalFormat;

public class MySysDataDeal {

	/**
	 * Pads on the left with the character "0" until the length is reached; a string already that
	 * long or longer is returned unchanged.
	 */
	public static String PadLeft(String str, int length, String addstr) {
		String strdata = str;
		while (strdata.length() < length) {
			strdata = "0" + strdata;
		}
		return strdata;
	}
		
	/**
	 * Keeps only the low 8 bits and gives two uppercase digits, for example "300" → 300 & 0xFF =
	 * 44 → "2C"; an empty input returns the single character "0".
	 */
	public static String D2H(String data) {
		if (data.length() == 0) {
			return "0";
		}
		String BD = Integer.toHexString(Integer.parseInt(data,10)& 0xFF);
		while (BD.length()<2) {
			BD="0" + BD;
		}
		return BD.toUpperCase();
	}
	/**
	 * Gives eight binary digits for the low byte, for example "5" → "00000101".
	 */
	public static String D2B(String data) {
		if (data.length() == 0) {
			return "0";
		}
		String BD = Integer.toBinaryString(Integer.parseInt(data,10)& 0xFF);
		while (BD.length()<8) {
			BD="0" + BD;
		}
		return BD.toUpperCase();
	}
	public static String B2D(String data) {
		if (data.length() == 0) {
			return "0";
		}
		return String.valueOf(Integer.parseInt(data,2));
	}
					
	public static String GetString(String data,int start,int length) {
		if (data.length() == 0) {
			return "";
		}
		return data.substring(start, start+length);
	}
	
	/**
	 * Reads length hex characters from start as one number, for example "1A2B" with start 0 and
	 * length 2 gives 26.
	 */
	public static int S2Int(String data,int start,int length)	{
		if (data.length() == 0) {
			return 0;
		}
		return Integer.parseInt(data.substring(start, start+length), 16);
	}
	
	public static String S2IntS(String data,int start,int length)	{
		if (data.length() == 0) {
			return "";
		}
		return String.valueOf(Integer.parseInt(data.substring(start, start+length), 16));
	}

	/**
	 * Builds "20YY-MM-DD hh:mm:ss" from a slice of at least 14 characters: 0–5 give year, month
	 * and day, 8–13 give the time, and the two characters at 6–7 are skipped.
	 */
	public static String GetDateTime(String data,int start,int length)	{
		if (data.length() == 0) {
			return "";
		}

		String date = data.substring(start, start+length);
		String dateTime = "20"+date.substring(0, 2)+"-"+date.substring(2, 4)+"-"+date.substring(4, 6)
											+" "+date.substring(8, 10)+":"+date.substring(10, 12)+":"+date.substring(12, 14);
		return dateTime;
	}
	
	/**
	 * Divides x by y in float and prints z decimal places, for example 1234, 100, 2 → "12.34"; z =
	 * 0 gives the pattern "0.", which prints no fraction.
	 */
	public static String FormatPara(int x,int y,int z) {
        String fmt="";
        for(int i=0;i<z;i++) {
            fmt+="0";
        }
        DecimalFormat dformat=new DecimalFormat("0."+fmt);
        return dformat.format((float)x / y);
    } 

	/**
	 * Index 0 is the most significant bit: data 5 is "00000101", so start 5 with length 1 gives
	 * "1".
	 */
	public static String GetBit(int data,int start,int length) {
        String bitdata=D2B(String.valueOf(data));
        return bitdata.substring(start,start+length);
    }
    /**
     * Puts str in place of one bit and returns the result as decimal text, for example data 5,
     * start 0, "1" → "10000101" → "133".
     */
    public static String SetBit(int data,int start,String str) {
    	StringBuffer bitdata = new StringBuffer();
    	bitdata.append(D2B(String.valueOf(data))); 
    	bitdata.replace(start, start+1, str);
        return B2D(bitdata.toString().trim());
    }
    
    /**
     * Only code 0 gives "IM"; every other value gives "PM".
     */
    public static String Dr_Type(int code) {
        String ttp;
        if (code == 0)
        {
            ttp = "IM";
        }
        else
        {
            ttp = "PM";
        }
        return ttp;
    }
    
    /**
     * Only the exact string "0" picks the first message key; any other text picks the second.
     */
    public static String Dr_state(String mode) {
        return Messages.getString(mode.equals("0")?"MySysDataDeal.34":"MySysDataDeal.35");
    }
}
