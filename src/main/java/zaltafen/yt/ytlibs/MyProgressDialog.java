/*
 * Builds a ProgressDialog from the given style, indeterminate flag, cancelability, message and
 * title, but does not show it; the caller shows and dismisses the returned dialog.
 */
package zaltafen.yt.ytlibs;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog {

	Context context;

	public MyProgressDialog(Context context) {
		this.context = context;
	}

	public ProgressDialog creatDialog(int ProStyle, boolean isIndet,
			boolean isCancel, CharSequence message, CharSequence title) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProStyle);
		pd.setIndeterminate(isIndet);
		pd.setCancelable(isCancel);
		pd.setMessage(message);
		pd.setTitle(title);
		return pd;
	}

}
