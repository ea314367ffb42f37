/*
 * Builds the text frames sent to the controller and converts numbers into fixed-width hex text.
 * packageFrame wraps a command with STX, "FF", a tail byte, an XOR checksum and ETX. The helpers
 * pad hex strings and swap character pairs, which is how InitUtil builds addresses and reads
 * replies.
 */
package com.garrilin.step.ttoperator.util;

import com.garrilin.step.tool.bind.ByteProtoUtil;

import java.nio.charset.StandardCharsets;

import zaltafen.yt.util.LogModel;

public class Protocol {

	private static final char ETX= 0x03;
	private static final char STX= 0x02;
	private static final String TAG = "YT**Protocol";

	/**
	 * Prints the hex bytes of an "A0" frame.
	 */
	public static void main(String[]args){

		String str = Protocol.packageFrame("A0");
		byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
		System.out.println(ByteUtil.bytesToHexString(bytes));
	}

	/**
	 * Frame: STX + "FF" + command + the tail byte + checksum + ETX. The checksum covers everything
	 * between STX and the checksum itself.
	 */
	public static String packageFrame(String cmdData, int tail){
		StringBuilder sb = new StringBuilder(cmdData);
		try{
			// 尾字节由 tail 指定
			byte[] byMonitoring = { (byte) tail };
			String sMonitoring = new String(byMonitoring,StandardCharsets.ISO_8859_1);
			sb.append(sMonitoring);
		}catch(Exception e){
			e.printStackTrace();
		}
		String cmd = sb.toString();
		// For "A0" with tail 246, the XOR of "FF", "A0" and the tail character is 0x87, giving a
		// nine-character frame.
		String inmesg = STX+"FF"+cmd+calcSum("FF"+cmd)+ETX;
		LogModel.i(TAG,"frame,"+inmesg);
		return inmesg;
	}

	/**
	 * Every InitUtil call uses this form.
	 */
	public static String packageFrame(String cmdData){
		return packageFrame(cmdData, 246);
	}

	/**
	 * 所有字符的异或和（8位），以两位十六进制返回
	 * @param substring
	 */
	public static String calcSum(String substring) {
		int sum = 0;
		for(int i=0; i<substring.length(); i++){
			sum ^= (int)substring.charAt(i);
		}
		// Only the low 8 bits are kept, so the result is always two hex digits.
		return String.format("%02X",sum&0xff);
	}


	/**
	 * 地址倒序
	 * @param str 地址
	 */
	public static String swapStr(String str){
		// Pairs are taken from the end: "1234" → "3412". With an odd length the first character is
		// dropped, e.g. "12345" → "4523".
		int len = str.length();
		StringBuffer sb = new StringBuffer(len);
		for(int i = len -2; i >=0; i-=2)
			sb.append(str.substring(i, i+2));
		return sb.toString();
	}

	/**
	 * 地址从ascii码转16进制
	 * @param ascii ascii码地址 倒替后
	 */
	public static int asciiToDecimal(String ascii){
		return Integer.parseInt(ByteProtoUtil.reverse(ascii),16);
	}

	/**
	 * 地址转ascii码
	 * @param data 地址从10进制
	 * @param len 返回地址长度
	 */
	public static String decimalToAscii(int data, int len){
		// 177 gives "b1", padded to "00b1", then goes through ByteProtoUtil.reverse and
		// upper-casing; a value needing more than len digits is not cut.
		String s = Integer.toHexString(data);
		s = addZero(s, len);
		return ByteProtoUtil.reverse(s).toUpperCase();
	}

	/**
	 * 前面补0
	 */
	public static String addZero(String source, int len){
		return addSymbol(source, "0", len);
	}

	public static String addSymbol(String source, String symbol, int len){
		// Null, or text already len long or more, comes back unchanged: ("b1", "0", 4) → "00b1",
		// while ("12345", "0", 4) → "12345".
		if(source==null || source.length()>=len) return source;
		int rep = len - source.length();
		for(int i=0; i<rep; i++)
			source = symbol + source;
		return source;
	}
}
