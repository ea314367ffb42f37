/*
 * Wraps PMDRRW single-register reads and writes with reply-length checks, retries and address
 * remapping. read1 reads a block and strips the framing around the payload. read2 first writes a
 * remapped address through writePda, waits, then reads register "2502" and accepts the reply only
 * if it echoes that address. write1 pads short hex values to four digits before writing.
 */
package zaltafen.yt.ytpmdr.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytpmdr.PMDRRW;

public class DrRwModel {
	/**
	 * The reply must be exactly 4*len+10 chars, with 4 hex chars per word starting at offset 6;
	 * for len=1 a 14-char reply yields chars 6..10, and null or any other length throws.
	 */
	public static String read1(String addr, int len) throws Exception {
		String r = PMDRRW.ReadSingle(addr, len, 120);
		if (r ==null || r.length() != 4*len + 10){
			throw new Exception("数据异常，请稍后重试");			
		}
		return r.substring(6, 4*len+6);
	}
	
	/**
	 * ad must be hex or parseLong throws; it is widened to 8 upper-case digits, so "3000A" becomes
	 * "0003000A", which type 15 then maps to "0040000A".
	 */
	public static Bundle read2(String ad, int type) throws Exception {
		// Counts failed attempts; breaking when r reaches 2 gives three tries in all before the
		// exception.
		int r = 0;
		while (true) {

			Bundle bundle = new Bundle();
			long adNumber = Long.parseLong(ad, 16);
			String mappedAd = String.format("%08X", adNumber);
			mappedAd = parseAd(mappedAd, type);
			LogModel.i("YT**DrRwModel", "p ad,"+mappedAd);
			String data = PMDRRW.writePda(mappedAd);
			LogModel.i("YT**DrRwModel", "r data,"+data);
			// Gives the read-back a fixed 200 ms after the address write, on the calling thread.
			TimeUnit.MILLISECONDS.sleep(200);
			String rData = PMDRRW.ReadSingle("2502", 4, 120);
			LogModel.i("YT**DrRwModel", "g Data,"+rData);
			// A valid reply is 26 chars. Chars 6..14 must echo the requested mappedAd, and chars
			// 14..22 hold the value.
			if(rData != null && rData.length() == 26 && rData.substring(6).startsWith(mappedAd)){
				bundle.putString("ad", rData.substring(6, 14));
				bundle.putString("value", rData.substring(14, 22));
				return bundle; 
			}else{
				LogModel.i("YT**DrRwModel", "rData,"+rData);
				if( r == 2){
					break;
				}else{
					r++;
				}
			}

		}
		throw new Exception("数据异常，请稍后重试");
	}
	
	/**
	 * Types 15 and 20 are inverse mappings of the top four hex digits, and the low four are kept;
	 * any other type or prefix returns ad unchanged.
	 */
	private static String parseAd(String ad, int type){
		switch(type){
		case 15:
			if(ad.startsWith("0600")){
				return "0020" + ad.substring(4, 8);
			}else if(ad.startsWith("0003")){
				return "0040" + ad.substring(4, 8);
			}else if(ad.startsWith("0010")){
				return "0080" + ad.substring(4, 8);
			}
			break;
		case 20:
			if(ad.startsWith("0020")){
				return "0600" + ad.substring(4, 8);
			}else if(ad.startsWith("0040")){
				return "0003" + ad.substring(4, 8);
			}else if(ad.startsWith("0080")){
				return "0010" + ad.substring(4, 8);
			}
			break;
		}
		return ad;
	}
	
	public static String write1(String addr, String value) throws Exception {
		// Null or empty values skip padding; values under 4 chars are parsed as hex and
		// zero-padded, so "a" becomes "000A", while longer values pass unchanged.
		if(!TextUtils.isEmpty(value)){
			if(value.length() < 4){
				value = String.format("%04X", Long.parseLong(value, 16));
			}
		}
		LogModel.i("YT**DrRwModel", "w,"+addr+","+value);
		return PMDRRW.WriteSingle(addr, value, 120);
	}

}
