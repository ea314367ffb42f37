/*
 * Activity that stops any shared media playback and shows the message from the xmpp intent extra
 * after a localized prefix.
 */
package zaltafen.yt.ytlibs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import zaltafen.yt.R;

public class MyXmppAlarm extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The title bar is removed before setContentView, because window features must be
			// requested before the content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}
		setContentView(R.layout.ofl_xmpp);
		
		if (MyMedia.mediaPlayer !=null){
			if (MyMedia.mediaPlayer.isPlaying()){
				MyMedia.mediaPlayer.stop();
			}
		}
		
		TextView message = findViewById(R.id.xmppmessage);
		String alarmMessage = getIntent().getStringExtra("xmpp");
		alarmMessage = Messages.getString("MyXmppAlarm.1") + alarmMessage; //$NON-NLS-1$
		message.setText(alarmMessage);

	}
}
