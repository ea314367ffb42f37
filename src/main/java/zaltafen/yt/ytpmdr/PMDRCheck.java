package zaltafen.yt.ytpmdr;

/**
 * Small helpers for the legacy PMDR screens.
 */
public class PMDRCheck {

	/**
	 * Returns a new array with the characters in reverse order; the argument is left unchanged.
	 * PMDRMain reverses the binary digits of the warning byte with it, so that index n is bit n:
	 * "000100" gives "001000", whose first '1' is at index 2 (bit 2).
	 */
	public static char[] ArrayReverse(char[] arr) {
		if (arr == null) {
			return null;
		}
		char[] reversed = new char[arr.length];
		for (int i = 0; i < arr.length; i++) {
			reversed[i] = arr[arr.length - 1 - i];
		}
		return reversed;
	}
}
