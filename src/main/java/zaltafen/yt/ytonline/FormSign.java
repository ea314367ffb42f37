/*
 * An Activity subclass that declares no fields or behaviour of its own.
 */
package zaltafen.yt.ytonline;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("HandlerLeak")
public class FormSign extends Activity   {

}
