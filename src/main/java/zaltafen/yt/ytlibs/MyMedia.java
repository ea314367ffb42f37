/*
 * Holds one public static MediaPlayer, which MyMusic.ring replaces and VibStart checks before
 * playing.
 */
package zaltafen.yt.ytlibs;

import android.media.MediaPlayer;

public class MyMedia {
	public static MediaPlayer mediaPlayer;//静态
}
