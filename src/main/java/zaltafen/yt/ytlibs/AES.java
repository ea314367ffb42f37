/*
 * Declares only a private static seed string and no methods.
 */
package zaltafen.yt.ytlibs;

public class AES {
	private static String seed="YOUR_SEED_HERE";//密钥
}
