/*
 * Maps two-character, upper-case hexadecimal code strings to display text taken from the Messages
 * resource bundle. There are two independent static lookups, one for acd codes and one for mfc
 * codes. Each walks a chain of exact string comparisons and, on the first match, either fetches a
 * bundle entry under a "MyXMLDataGet.<n>" key or returns an empty string directly. There is no
 * shared state, so the two methods can be called in any order and as often as needed, with
 * Messages as the only outside dependency.
 */
package zaltafen.yt.ytgiem;

/**
 * Holds only static methods and no fields, so callers use it without creating an instance and
 * nothing carries over between calls.
 */
public class MyXMLDataGet {
	
	/**
	 * Returns the bundle text for an acd code from "00" through "3F", or "" for anything else.
	 * Matching uses String.equals, so it is exact and case-sensitive and nothing is trimmed: "0a",
	 * " 0A" and "A" all miss and fall through to the empty result. The input must not be null.
	 */
	public static String GetACD(String acd)
	{
		// The first comparison dereferences acd, so a null argument throws NullPointerException
		// here before any branch can match.
		if(acd.equals("00"))
		{
			// The key number is twice the code's hexadecimal value plus one, so "00" gives key 1.
			// The $NON-NLS-1$ marker tells Eclipse's string externalization tooling to leave the
			// key literal in source rather than move it into the bundle.
			return Messages.getString("MyXMLDataGet.1"); //$NON-NLS-1$
		}
		else if(acd.equals("01"))
		{
			// Following the 2n+1 rule, "01" (value 1) reads key MyXMLDataGet.3. The even key
			// numbers in this range are never read by this method.
			return Messages.getString("MyXMLDataGet.3"); //$NON-NLS-1$
		}
		else if(acd.equals("02"))
		{
			return Messages.getString("MyXMLDataGet.5"); //$NON-NLS-1$
		}
		else if(acd.equals("03"))
		{
			return Messages.getString("MyXMLDataGet.7"); //$NON-NLS-1$
		}
		else if(acd.equals("04"))
		{
			return Messages.getString("MyXMLDataGet.9"); //$NON-NLS-1$
		}
		else if(acd.equals("05"))
		{
			return Messages.getString("MyXMLDataGet.11"); //$NON-NLS-1$
		}
		else if(acd.equals("06"))
		{
			return Messages.getString("MyXMLDataGet.13"); //$NON-NLS-1$
		}
		else if(acd.equals("07"))
		{
			return Messages.getString("MyXMLDataGet.15"); //$NON-NLS-1$
		}
		else if(acd.equals("08"))
		{
			return Messages.getString("MyXMLDataGet.17"); //$NON-NLS-1$
		}
		else if(acd.equals("09"))
		{
			return Messages.getString("MyXMLDataGet.19"); //$NON-NLS-1$
		}
		else if(acd.equals("0A"))
		{
			// "0A" is hex 10, so the key is 2*10+1 = 21. A lower-case "0a" reaches none of these
			// branches because the comparison is case-sensitive.
			return Messages.getString("MyXMLDataGet.21"); //$NON-NLS-1$
		}
		else if(acd.equals("0B"))
		{
			return Messages.getString("MyXMLDataGet.23"); //$NON-NLS-1$
		}
		else if(acd.equals("0C"))
		{
			return Messages.getString("MyXMLDataGet.25"); //$NON-NLS-1$
		}
		else if(acd.equals("0D"))
		{
			return Messages.getString("MyXMLDataGet.27"); //$NON-NLS-1$
		}
		else if(acd.equals("0E"))
		{
			return Messages.getString("MyXMLDataGet.29"); //$NON-NLS-1$
		}
		else if(acd.equals("0F"))
		{
			return Messages.getString("MyXMLDataGet.31"); //$NON-NLS-1$
		}
		else if(acd.equals("10"))
		{
			// "10" is hex 16, not decimal ten, giving key 2*16+1 = 33. Adding or renaming entries
			// in the bundle has to follow this hex-based numbering, or codes will show the wrong
			// text.
			return Messages.getString("MyXMLDataGet.33"); //$NON-NLS-1$
		}
		else if(acd.equals("11"))
		{
			return Messages.getString("MyXMLDataGet.35"); //$NON-NLS-1$
		}
		else if(acd.equals("12"))
		{
			return Messages.getString("MyXMLDataGet.37"); //$NON-NLS-1$
		}
		else if(acd.equals("13"))
		{
			return Messages.getString("MyXMLDataGet.39"); //$NON-NLS-1$
		}
		else if(acd.equals("14"))
		{
			return Messages.getString("MyXMLDataGet.41"); //$NON-NLS-1$
		}
		else if(acd.equals("15"))
		{
			return Messages.getString("MyXMLDataGet.43"); //$NON-NLS-1$
		}
		else if(acd.equals("16"))
		{
			return Messages.getString("MyXMLDataGet.45"); //$NON-NLS-1$
		}
		else if(acd.equals("17"))
		{
			return Messages.getString("MyXMLDataGet.47"); //$NON-NLS-1$
		}
		else if(acd.equals("18"))
		{
			return Messages.getString("MyXMLDataGet.49"); //$NON-NLS-1$
		}
		else if(acd.equals("19"))
		{
			return Messages.getString("MyXMLDataGet.51"); //$NON-NLS-1$
		}
		else if(acd.equals("1A"))
		{
			return Messages.getString("MyXMLDataGet.53"); //$NON-NLS-1$
		}
		else if(acd.equals("1B"))
		{
			return Messages.getString("MyXMLDataGet.55"); //$NON-NLS-1$
		}
		else if(acd.equals("1C"))
		{
			return Messages.getString("MyXMLDataGet.57"); //$NON-NLS-1$
		}
		else if(acd.equals("1D"))
		{
			return Messages.getString("MyXMLDataGet.59"); //$NON-NLS-1$
		}
		else if(acd.equals("1E"))
		{
			return Messages.getString("MyXMLDataGet.61"); //$NON-NLS-1$
		}
		else if(acd.equals("1F"))
		{
			return Messages.getString("MyXMLDataGet.63"); //$NON-NLS-1$
		}
		else if(acd.equals("20"))
		{
			// "20" is hex 32, giving key 65. Each literal code appears once in this chain, so
			// moving branches around does not change which text a code gets.
			return Messages.getString("MyXMLDataGet.65"); //$NON-NLS-1$
		}
		else if(acd.equals("21"))
		{
			return Messages.getString("MyXMLDataGet.67"); //$NON-NLS-1$
		}
		else if(acd.equals("22"))
		{
			return Messages.getString("MyXMLDataGet.69"); //$NON-NLS-1$
		}
		else if(acd.equals("23"))
		{
			return Messages.getString("MyXMLDataGet.71"); //$NON-NLS-1$
		}
		else if(acd.equals("24"))
		{
			return Messages.getString("MyXMLDataGet.73"); //$NON-NLS-1$
		}
		else if(acd.equals("25"))
		{
			return Messages.getString("MyXMLDataGet.75"); //$NON-NLS-1$
		}
		else if(acd.equals("26"))
		{
			return Messages.getString("MyXMLDataGet.77"); //$NON-NLS-1$
		}
		else if(acd.equals("27"))
		{
			return Messages.getString("MyXMLDataGet.79"); //$NON-NLS-1$
		}
		else if(acd.equals("28"))
		{
			return Messages.getString("MyXMLDataGet.81"); //$NON-NLS-1$
		}
		else if(acd.equals("29"))
		{
			return Messages.getString("MyXMLDataGet.83"); //$NON-NLS-1$
		}
		else if(acd.equals("2A"))
		{
			return Messages.getString("MyXMLDataGet.85"); //$NON-NLS-1$
		}
		else if(acd.equals("2B"))
		{
			return Messages.getString("MyXMLDataGet.87"); //$NON-NLS-1$
		}
		else if(acd.equals("2C"))
		{
			return Messages.getString("MyXMLDataGet.89"); //$NON-NLS-1$
		}
		else if(acd.equals("2D"))
		{
			return Messages.getString("MyXMLDataGet.91"); //$NON-NLS-1$
		}
		else if(acd.equals("2E"))
		{
			return Messages.getString("MyXMLDataGet.93"); //$NON-NLS-1$
		}
		else if(acd.equals("2F"))
		{
			return Messages.getString("MyXMLDataGet.95"); //$NON-NLS-1$
		}
		else if(acd.equals("30"))
		{
			// "30" is hex 48, giving key 2*48+1 = 97.
			return Messages.getString("MyXMLDataGet.97"); //$NON-NLS-1$
		}
		else if(acd.equals("31"))
		{
			return Messages.getString("MyXMLDataGet.99"); //$NON-NLS-1$
		}
		else if(acd.equals("32"))
		{
			return Messages.getString("MyXMLDataGet.101"); //$NON-NLS-1$
		}
		else if(acd.equals("33"))
		{
			return Messages.getString("MyXMLDataGet.103"); //$NON-NLS-1$
		}
		else if(acd.equals("34"))
		{
			return Messages.getString("MyXMLDataGet.105"); //$NON-NLS-1$
		}
		else if(acd.equals("35"))
		{
			return Messages.getString("MyXMLDataGet.107"); //$NON-NLS-1$
		}
		else if(acd.equals("36"))
		{
			return Messages.getString("MyXMLDataGet.109"); //$NON-NLS-1$
		}
		else if(acd.equals("37"))
		{
			return Messages.getString("MyXMLDataGet.111"); //$NON-NLS-1$
		}
		else if(acd.equals("38"))
		{
			return Messages.getString("MyXMLDataGet.113"); //$NON-NLS-1$
		}
		else if(acd.equals("39"))
		{
			return Messages.getString("MyXMLDataGet.115"); //$NON-NLS-1$
		}
		else if(acd.equals("3A"))
		{
			return Messages.getString("MyXMLDataGet.117"); //$NON-NLS-1$
		}
		else if(acd.equals("3B"))
		{
			return Messages.getString("MyXMLDataGet.119"); //$NON-NLS-1$
		}
		else if(acd.equals("3C"))
		{
			return Messages.getString("MyXMLDataGet.121"); //$NON-NLS-1$
		}
		else if(acd.equals("3D"))
		{
			return Messages.getString("MyXMLDataGet.123"); //$NON-NLS-1$
		}
		else if(acd.equals("3E"))
		{
			return Messages.getString("MyXMLDataGet.125"); //$NON-NLS-1$
		}
		else if(acd.equals("3F"))
		{
			// "3F" (hex 63) is the highest acd code handled and maps to key 127. Any code from
			// "40" upward ends in the final else.
			return Messages.getString("MyXMLDataGet.127"); //$NON-NLS-1$
		}
		else
			return ""; //$NON-NLS-1$
	}
	
	/**
	 * Returns the bundle text for an mfc code from "00" through "FF", or "" for the many codes
	 * that have no text and for anything unrecognised. For codes that do have a lookup, the key
	 * number is 130 plus twice the hex value, and numbering keeps advancing across codes that
	 * return "", so each key stays tied to its code's value. The same exact, case-sensitive
	 * matching applies, and null input throws NullPointerException at the first comparison.
	 */
	public static String GetMFC(String mfc)
	{
		// "00" is matched explicitly but returns "" without touching the bundle, so its result
		// cannot be told apart from an unknown code.
		if(mfc.equals("00"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("01"))
		{
			// "01" is hex 1, so the key is 130+2*1 = 132. This offset of 130 keeps the mfc keys
			// clear of the 1 to 127 range used by GetACD.
			return Messages.getString("MyXMLDataGet.132"); //$NON-NLS-1$
		}
		else if(mfc.equals("02"))
		{
			return Messages.getString("MyXMLDataGet.134"); //$NON-NLS-1$
		}
		else if(mfc.equals("03"))
		{
			return Messages.getString("MyXMLDataGet.136"); //$NON-NLS-1$
		}
		else if(mfc.equals("04"))
		{
			return Messages.getString("MyXMLDataGet.138"); //$NON-NLS-1$
		}
		else if(mfc.equals("05"))
		{
			return Messages.getString("MyXMLDataGet.140"); //$NON-NLS-1$
		}
		else if(mfc.equals("06"))
		{
			return Messages.getString("MyXMLDataGet.142"); //$NON-NLS-1$
		}
		else if(mfc.equals("07"))
		{
			return Messages.getString("MyXMLDataGet.144"); //$NON-NLS-1$
		}
		else if(mfc.equals("08"))
		{
			return Messages.getString("MyXMLDataGet.146"); //$NON-NLS-1$
		}
		else if(mfc.equals("09"))
		{
			return Messages.getString("MyXMLDataGet.148"); //$NON-NLS-1$
		}
		else if(mfc.equals("0A"))
		{
			return Messages.getString("MyXMLDataGet.150"); //$NON-NLS-1$
		}
		else if(mfc.equals("0B"))
		{
			return Messages.getString("MyXMLDataGet.152"); //$NON-NLS-1$
		}
		else if(mfc.equals("0C"))
		{
			return Messages.getString("MyXMLDataGet.154"); //$NON-NLS-1$
		}
		else if(mfc.equals("0D"))
		{
			return Messages.getString("MyXMLDataGet.156"); //$NON-NLS-1$
		}
		else if(mfc.equals("0E"))
		{
			return Messages.getString("MyXMLDataGet.158"); //$NON-NLS-1$
		}
		else if(mfc.equals("0F"))
		{
			// "0F" is hex 15, giving key 130+30 = 160. This is the last code in an unbroken run of
			// lookups that began at "01".
			return Messages.getString("MyXMLDataGet.160"); //$NON-NLS-1$
		}
		else if(mfc.equals("10"))
		{
			// "10" and "11" return "" directly, so keys 162 and 164, which their values would
			// produce, are never read by this method.
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("11"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("12"))
		{
			// "12" is hex 18, giving 130+36 = 166. The numbering skipped the two empty codes
			// before it rather than closing the gap, which confirms that keys follow the code
			// value and not the position in the chain.
			return Messages.getString("MyXMLDataGet.166"); //$NON-NLS-1$
		}
		else if(mfc.equals("13"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("14"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("15"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("16"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("17"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("18"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("19"))
		{
			// "19" is hex 25, giving key 180. This starts the next run of lookups after the empty
			// codes "13" through "18".
			return Messages.getString("MyXMLDataGet.180"); //$NON-NLS-1$
		}
		else if(mfc.equals("1A"))
		{
			return Messages.getString("MyXMLDataGet.182"); //$NON-NLS-1$
		}
		else if(mfc.equals("1B"))
		{
			return Messages.getString("MyXMLDataGet.184"); //$NON-NLS-1$
		}
		else if(mfc.equals("1C"))
		{
			return Messages.getString("MyXMLDataGet.186"); //$NON-NLS-1$
		}
		else if(mfc.equals("1D"))
		{
			return Messages.getString("MyXMLDataGet.188"); //$NON-NLS-1$
		}
		else if(mfc.equals("1E"))
		{
			return Messages.getString("MyXMLDataGet.190"); //$NON-NLS-1$
		}
		else if(mfc.equals("1F"))
		{
			return Messages.getString("MyXMLDataGet.192"); //$NON-NLS-1$
		}
		else if(mfc.equals("20"))
		{
			return Messages.getString("MyXMLDataGet.194"); //$NON-NLS-1$
		}
		else if(mfc.equals("21"))
		{
			// "21" is hex 33, giving key 130+66 = 196.
			return Messages.getString("MyXMLDataGet.196"); //$NON-NLS-1$
		}
		else if(mfc.equals(Messages.getString("MyXMLDataGet.197"))) //$NON-NLS-1$
		{
			return Messages.getString("MyXMLDataGet.198"); //$NON-NLS-1$
		}
		else if(mfc.equals("23"))
		{
			// "23" is hex 35, giving key 130+70 = 200.
			return Messages.getString("MyXMLDataGet.200"); //$NON-NLS-1$
		}
		else if(mfc.equals("24"))
		{
			return Messages.getString("MyXMLDataGet.202"); //$NON-NLS-1$
		}
		else if(mfc.equals("25"))
		{
			return Messages.getString("MyXMLDataGet.204"); //$NON-NLS-1$
		}
		else if(mfc.equals("26"))
		{
			return Messages.getString("MyXMLDataGet.206"); //$NON-NLS-1$
		}
		else if(mfc.equals("27"))
		{
			return Messages.getString("MyXMLDataGet.208"); //$NON-NLS-1$
		}
		else if(mfc.equals("28"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("29"))
		{
			return Messages.getString("MyXMLDataGet.212"); //$NON-NLS-1$
		}
		else if(mfc.equals("2A"))
		{
			return Messages.getString("MyXMLDataGet.214"); //$NON-NLS-1$
		}
		else if(mfc.equals("2B"))
		{
			return Messages.getString("MyXMLDataGet.216"); //$NON-NLS-1$
		}
		else if(mfc.equals("2C"))
		{
			return Messages.getString("MyXMLDataGet.218"); //$NON-NLS-1$
		}
		else if(mfc.equals("2D"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("2E"))
		{
			return Messages.getString("MyXMLDataGet.222"); //$NON-NLS-1$
		}
		else if(mfc.equals("2F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("30"))
		{
			return Messages.getString("MyXMLDataGet.226"); //$NON-NLS-1$
		}
		else if(mfc.equals("31"))
		{
			return Messages.getString("MyXMLDataGet.228"); //$NON-NLS-1$
		}
		else if(mfc.equals("32"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("33"))
		{
			return Messages.getString("MyXMLDataGet.232"); //$NON-NLS-1$
		}
		else if(mfc.equals("34"))
		{
			return Messages.getString("MyXMLDataGet.234"); //$NON-NLS-1$
		}
		else if(mfc.equals("35"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("36"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("37"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("38"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("39"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("3A"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("3B"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("3C"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("3D"))
		{
			return Messages.getString("MyXMLDataGet.252"); //$NON-NLS-1$
		}
		else if(mfc.equals("3E"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("3F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("40"))
		{
			// "40" is hex 64, giving key 130+128 = 258. This begins the run from "40" through
			// "44".
			return Messages.getString("MyXMLDataGet.258"); //$NON-NLS-1$
		}
		else if(mfc.equals("41"))
		{
			return Messages.getString("MyXMLDataGet.260"); //$NON-NLS-1$
		}
		else if(mfc.equals("42"))
		{
			return Messages.getString("MyXMLDataGet.262"); //$NON-NLS-1$
		}
		else if(mfc.equals("43"))
		{
			return Messages.getString("MyXMLDataGet.264"); //$NON-NLS-1$
		}
		else if(mfc.equals("44"))
		{
			return Messages.getString("MyXMLDataGet.266"); //$NON-NLS-1$
		}
		else if(mfc.equals("45"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("46"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("47"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("48"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("49"))
		{
			// "49" is hex 73, giving key 276. It is the only lookup between "45" and "4D"; the
			// codes on either side of it return "".
			return Messages.getString("MyXMLDataGet.276"); //$NON-NLS-1$
		}
		else if(mfc.equals("4A"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("4B"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("4C"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("4D"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("4E"))
		{
			return Messages.getString("MyXMLDataGet.286"); //$NON-NLS-1$
		}
		else if(mfc.equals("4F"))
		{
			return Messages.getString("MyXMLDataGet.288"); //$NON-NLS-1$
		}
		else if(mfc.equals("50"))
		{
			return Messages.getString("MyXMLDataGet.290"); //$NON-NLS-1$
		}
		else if(mfc.equals("51"))
		{
			return Messages.getString("MyXMLDataGet.292"); //$NON-NLS-1$
		}
		else if(mfc.equals("52"))
		{
			return Messages.getString("MyXMLDataGet.294"); //$NON-NLS-1$
		}
		else if(mfc.equals("53"))
		{
			return Messages.getString("MyXMLDataGet.296"); //$NON-NLS-1$
		}
		else if(mfc.equals("54"))
		{
			return Messages.getString("MyXMLDataGet.298"); //$NON-NLS-1$
		}
		else if(mfc.equals("55"))
		{
			return Messages.getString("MyXMLDataGet.300"); //$NON-NLS-1$
		}
		else if(mfc.equals("56"))
		{
			return Messages.getString("MyXMLDataGet.302"); //$NON-NLS-1$
		}
		else if(mfc.equals("57"))
		{
			return Messages.getString("MyXMLDataGet.304"); //$NON-NLS-1$
		}
		else if(mfc.equals("58"))
		{
			return Messages.getString("MyXMLDataGet.306"); //$NON-NLS-1$
		}
		else if(mfc.equals("59"))
		{
			return Messages.getString("MyXMLDataGet.308"); //$NON-NLS-1$
		}
		else if(mfc.equals("5A"))
		{
			return Messages.getString("MyXMLDataGet.310"); //$NON-NLS-1$
		}
		else if(mfc.equals("5B"))
		{
			return Messages.getString("MyXMLDataGet.312"); //$NON-NLS-1$
		}
		else if(mfc.equals("5C"))
		{
			return Messages.getString("MyXMLDataGet.314"); //$NON-NLS-1$
		}
		else if(mfc.equals("5D"))
		{
			return Messages.getString("MyXMLDataGet.316"); //$NON-NLS-1$
		}
		else if(mfc.equals("5E"))
		{
			return Messages.getString("MyXMLDataGet.318"); //$NON-NLS-1$
		}
		else if(mfc.equals("5F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("60"))
		{
			// "60" is hex 96, giving key 322. It is surrounded by empty results from "5F" and from
			// "61" through "6F".
			return Messages.getString("MyXMLDataGet.322"); //$NON-NLS-1$
		}
		else if(mfc.equals("61"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("62"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("63"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("64"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("65"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("66"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("67"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("68"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("69"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("6A"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("6B"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("6C"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("6D"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("6E"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("6F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("70"))
		{
			// "70" is hex 112, giving key 354. This starts the run of lookups from "70" through
			// "76".
			return Messages.getString("MyXMLDataGet.354"); //$NON-NLS-1$
		}
		else if(mfc.equals("71"))
		{
			return Messages.getString("MyXMLDataGet.356"); //$NON-NLS-1$
		}
		else if(mfc.equals("72"))
		{
			return Messages.getString("MyXMLDataGet.358"); //$NON-NLS-1$
		}
		else if(mfc.equals("73"))
		{
			return Messages.getString("MyXMLDataGet.360"); //$NON-NLS-1$
		}
		else if(mfc.equals("74"))
		{
			return Messages.getString("MyXMLDataGet.362"); //$NON-NLS-1$
		}
		else if(mfc.equals("75"))
		{
			return Messages.getString("MyXMLDataGet.364"); //$NON-NLS-1$
		}
		else if(mfc.equals("76"))
		{
			return Messages.getString("MyXMLDataGet.366"); //$NON-NLS-1$
		}
		else if(mfc.equals("77"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("78"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("79"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("7A"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("7B"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("7C"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("7D"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("7E"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("7F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("80"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("81"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("82"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("83"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("84"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("85"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("86"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("87"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("88"))
		{
			// "88" is hex 136, giving 130+272 = 402. This is one of the few codes from "77"
			// through "9A" that has text.
			return Messages.getString("MyXMLDataGet.402"); //$NON-NLS-1$
		}
		else if(mfc.equals("89"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("8A"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("8B"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("8C"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("8D"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("8E"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("8F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("90"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("91"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("92"))
		{
			return Messages.getString("MyXMLDataGet.422"); //$NON-NLS-1$
		}
		else if(mfc.equals("93"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("94"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("95"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("96"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("97"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("98"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("99"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("9A"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("9B"))
		{
			// "9B" is hex 155, giving key 130+310 = 440.
			return Messages.getString("MyXMLDataGet.440"); //$NON-NLS-1$
		}
		else if(mfc.equals("9C"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("9D"))
		{
			return Messages.getString("MyXMLDataGet.444"); //$NON-NLS-1$
		}
		else if(mfc.equals("9E"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("9F"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("A0"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("A1"))
		{
			// "A1" is hex 161, giving key 452. This begins the run from "A1" through "A6", whose
			// keys go up to 462.
			return Messages.getString("MyXMLDataGet.452"); //$NON-NLS-1$
		}
		else if(mfc.equals("A2"))
		{
			return Messages.getString("MyXMLDataGet.454"); //$NON-NLS-1$
		}
		else if(mfc.equals("A3"))
		{
			return Messages.getString("MyXMLDataGet.456"); //$NON-NLS-1$
		}
		else if(mfc.equals("A4"))
		{
			return Messages.getString("MyXMLDataGet.458"); //$NON-NLS-1$
		}
		else if(mfc.equals("A5"))
		{
			return Messages.getString("MyXMLDataGet.460"); //$NON-NLS-1$
		}
		else if(mfc.equals("A6"))
		{
			return Messages.getString("MyXMLDataGet.462"); //$NON-NLS-1$
		}
		else if(mfc.equals("A7"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("A8"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("A9"))
		{
			return Messages.getString("MyXMLDataGet.468"); //$NON-NLS-1$
		}
		else if(mfc.equals("AA"))
		{
			return Messages.getString("MyXMLDataGet.470"); //$NON-NLS-1$
		}
		else if(mfc.equals("AB"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("AC"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("AD"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("AE"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("AF"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("B0"))
		{
			return Messages.getString("MyXMLDataGet.482"); //$NON-NLS-1$
		}
		else if(mfc.equals("B1"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("B2"))
		{
			return Messages.getString("MyXMLDataGet.486"); //$NON-NLS-1$
		}
		else if(mfc.equals("B3"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("B4"))
		{
			return Messages.getString("MyXMLDataGet.490"); //$NON-NLS-1$
		}
		else if(mfc.equals("B5"))
		{
			return Messages.getString("MyXMLDataGet.492"); //$NON-NLS-1$
		}
		else if(mfc.equals("B6"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("B7"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("B8"))
		{
			// "B8" is hex 184, giving key 498. It is followed by "B9" at 500 and "BA" at 502.
			return Messages.getString("MyXMLDataGet.498"); //$NON-NLS-1$
		}
		else if(mfc.equals("B9"))
		{
			return Messages.getString("MyXMLDataGet.500"); //$NON-NLS-1$
		}
		else if(mfc.equals("BA"))
		{
			return Messages.getString("MyXMLDataGet.502"); //$NON-NLS-1$
		}
		else if(mfc.equals("BB"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("BC"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("BD"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("BE"))
		{
			return Messages.getString("MyXMLDataGet.510"); //$NON-NLS-1$
		}
		else if(mfc.equals("BF"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C0"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C1"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C2"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C3"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C4"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C5"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C6"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C7"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C8"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("C9"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("CA"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("CB"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("CC"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("CD"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("CE"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("CF"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D0"))
		{
			// "D0" is hex 208, giving key 546. It is the only lookup between "BF" and "D8".
			return Messages.getString("MyXMLDataGet.546"); //$NON-NLS-1$
		}
		else if(mfc.equals("D1"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D2"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D3"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D4"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D5"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D6"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D7"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D8"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("D9"))
		{
			return Messages.getString("MyXMLDataGet.564"); //$NON-NLS-1$
		}
		else if(mfc.equals("DA"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("DB"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("DC"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("DD"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("DE"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("DF"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E0"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E1"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E2"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E3"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E4"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E5"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E6"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E7"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("E8"))
		{
			// "E8" is hex 232, giving 130+464 = 594. This is the last mfc code that reads the
			// bundle; every code after it returns "".
			return Messages.getString("MyXMLDataGet.594"); //$NON-NLS-1$
		}
		else if(mfc.equals("E9"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("EA"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("EB"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("EC"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("ED"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("EE"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("EF"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F0"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F1"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F2"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F3"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F4"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F5"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F6"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F7"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F8"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("F9"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("FA"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("FB"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("FC"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("FD"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("FE"))
		{
			return ""; //$NON-NLS-1$
		}
		else if(mfc.equals("FF"))
		{
			// "FF" returns the same "" as the final else, so inputs outside "00" to "FF",
			// lower-case forms and wrong lengths all produce the same empty result as the listed
			// codes that have no text.
			return ""; //$NON-NLS-1$
		}
		else
			return ""; //$NON-NLS-1$
	}
}
