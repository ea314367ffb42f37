/*
 * Holds the toast text and duration and builds a toast centred on the screen.
 */
package zaltafen.yt.ytlibs;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import zaltafen.yt.util.LogModel;

public class MyToast {
	Context context;
	CharSequence text;
	int duration;
	public MyToast(Context context, CharSequence text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration;
	}

	public Toast NewToast() {
		Toast ts = null;
		try {
			ts = Toast.makeText(context, text, duration);// 以下是显示在中央
			ts.setGravity(Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			LogModel.printEx("YT**MyToast", e);
		}
		// The toast is returned unshown, and it is null if building it threw, so callers must
		// check before calling show.
		return ts;
	}
}
