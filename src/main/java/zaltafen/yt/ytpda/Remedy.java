/*
 * Holds the context and mfg value that ApplyClickListener passes to ApplyActivity.
 */
package zaltafen.yt.ytpda;

import android.content.Context;

public class Remedy {
	
	Context mcontext;

	String mfg;

}
