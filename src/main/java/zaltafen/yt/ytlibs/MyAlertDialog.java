/*
 * Builds an AlertDialog with the given title and message and adds the localized positive and
 * negative buttons only when their listeners are non-null, so passing both as null gives a dialog
 * with no buttons.
 */
package zaltafen.yt.ytlibs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyAlertDialog {
	Context context;
	public MyAlertDialog(Context context)
	{
		this.context=context;
	}
	public AlertDialog creatDialog(CharSequence message,CharSequence title,DialogInterface.OnClickListener posi,DialogInterface.OnClickListener navi)
	{
		AlertDialog.Builder al=new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message);
		if(posi!=null)
		{al.setPositiveButton(Messages.getString("MyAlertDialog.0"), posi);}
		if(navi!=null)
		{al.setNegativeButton(Messages.getString("MyAlertDialog.1"), navi);}
		return al.create();
	}
}
