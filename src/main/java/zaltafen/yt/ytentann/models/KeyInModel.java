/*
 * Simulates key presses on a device through YTRS232.Read. Each key method sends that key's byte
 * pattern, waits, and then sends the KEY_NOR pattern, so every press is followed by a release.
 * MODE builds on these: it parses a two-character hex string, opens mode entry with MODE2, and
 * steps each digit into place with counted UP or DOWN presses, with a RIGHT press between the two
 * digits.
 */
package zaltafen.yt.ytentann.models;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytentann.YTKEY;
import zaltafen.yt.ytentann.YTRS232;

public class KeyInModel {
	/**
	 * Holds the pattern MODE2 last sent. It is a static field, so every caller of MODE2 shares it.
	 */
	private static volatile byte[] key_send;


	/**
	 * Presses MODE for 20 ms, then releases. Unlike the other key methods, it logs any exception
	 * instead of throwing it, so MODE carries on to the digit presses even if this step fails.
	 */
	public static void MODE2() {

		key_send = YTKEY.KEY_VALUE.KEY_MODE.getbyte();

		try{

			YTRS232.Read(key_send, 0, 70);
			
			Thread.sleep(20);

			key_send = YTKEY.KEY_VALUE.KEY_NOR.getbyte();

			YTRS232.Read(key_send, 0, 70);

		}catch(Exception ex){
			LogModel.printEx("YT**KeyInModel", ex);
		}
	}


	public static void UP() throws Exception{

		// Holds UP for 50 ms before the release. DOWN, RIGHT, LEFT, ESC and Enter follow the same
		// pattern with their own key bytes.
		YTRS232.Read(YTKEY.KEY_VALUE.KEY_UP.getbyte(), 0, 70);

		Thread.sleep(50);

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
	}

	public static void DOWN() throws Exception{

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_DOWN.getbyte(), 0, 70);

		Thread.sleep(50);

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
	}

	public static void RIGHT() throws Exception{

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_RIGHT.getbyte(), 0, 70);

		Thread.sleep(50);

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
	}

	public static void LEFT()throws Exception{

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_LEFT.getbyte(), 0, 70);

		Thread.sleep(50);

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
	}

	public static void ESC() throws Exception{

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_ESC.getbyte(), 0, 70);

		Thread.sleep(50);

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
	}

	public static void Enter()throws Exception{

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_ENTER.getbyte(), 0, 70);

		Thread.sleep(50);

		YTRS232.Read(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
	}


	/**
	 * Needs at least two hex characters. A shorter string throws StringIndexOutOfBoundsException,
	 * and a non-hex character throws NumberFormatException, both before any key is sent. For
	 * example, "A3" gives 6 DOWN presses, then RIGHT, then 1 UP press.
	 */
	public static void MODE(String strMode) throws Exception {
		
		int intFirstKeyIn, intSecondKeyIn;
		String strFirstKey  = strMode.substring(0,1);
		String strSecondKey = strMode.substring(1,2);

		intFirstKeyIn  = Integer.parseInt(strFirstKey,16);
		intSecondKeyIn = Integer.parseInt(strSecondKey,16);

		MODE2();

		int cnt_First, cnt_Second;
		
		// First digit 9..F takes 16-x DOWN presses (A gives 6), 1..8 takes x UP presses, and 0
		// takes none.
		if(intFirstKeyIn > 8 && intFirstKeyIn < 16){
			cnt_First = 16 - intFirstKeyIn;
			for(int i=0; i<cnt_First; i++){
				DOWN();
			}
		}else if(intFirstKeyIn > 0 && intFirstKeyIn < 9){
			cnt_First = intFirstKeyIn;
			for(int i=0; i<cnt_First; i++){
				UP();
			}
		}

		RIGHT();
		
		// The second digit is counted from 2. Digit 0 or 1 takes 2-x DOWN presses, A..F takes 18-x
		// DOWN presses (E gives 4), 3..9 takes x-2 UP presses, and 2 takes none.
		if(intSecondKeyIn > -1 && intSecondKeyIn < 2){
			cnt_Second = 2 - intSecondKeyIn;
			for(int i=0; i<cnt_Second; i++){
				DOWN();
			}
		}else if(intSecondKeyIn > 9 && intSecondKeyIn < 16){
			cnt_Second = 18 - intSecondKeyIn;
			for(int i=0; i<cnt_Second; i++){
				DOWN();
			}
		}else if(intSecondKeyIn > 2 && intSecondKeyIn < 10){
			cnt_Second = intSecondKeyIn -2;
			for(int i=0; i<cnt_Second; i++){
				UP();
			}
		}

	}

}
