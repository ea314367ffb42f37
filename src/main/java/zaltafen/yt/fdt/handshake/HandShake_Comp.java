package zaltafen.yt.fdt.handshake;

/**
 * Reply check of the handshake steps: a reply matches only when it holds exactly the expected
 * bytes, in the same order and with the same length.
 */
public class HandShake_Comp {

	/**
	 * @param recv   the bytes read back from the chip (null when nothing arrived)
	 * @param expect the reply the step waits for
	 * @return true when both hold the same bytes; a null on either side never matches
	 */
	public static boolean ByteCompare(byte[] recv, byte[] expect) {
		if (recv == null || expect == null) {
			return false;
		}
		if (recv.length != expect.length) {
			return false;
		}
		for (int i = 0; i < recv.length; i++) {
			if (recv[i] != expect[i]) {
				return false;
			}
		}
		return true;
	}
}
