/*
 * Raises an alert. VibStart takes a fresh MySettings.currentId for a notification, vibrates once
 * with the pattern, wakes the screen through MyAlarmManage, and plays the default ringtone unless
 * the shared MyMedia player is already playing. ring puts a new player in MyMedia.mediaPlayer,
 * turns the music stream to full volume and plays the tone once, returning whether playback
 * started.
 */
package zaltafen.yt.ytlibs;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import zaltafen.yt.ytalarm.MyAlarmManage;
import zaltafen.yt.zaltafen.MySettings;

public class MyMusic {
    Vibrator vib;
    Context mContext;
    /**
     * Vibrator reads this as alternating off and on times in ms: wait 100, buzz 1000, pause 200,
     * buzz 500, pause 200, buzz 1000; repeat -1 plays it once.
     */
    long pattern []={100,1000,200,500,200,1000}; // 停止 开启 停止 开启
    public MyMusic(Context context)
    {
    	mContext=context;
    }
    public void VibStart(String NotifMess)
    {
    	MySettings.currentId++;
    	MyNotify notify=new MyNotify(mContext,Messages.getString("MyMusic.0"),NotifMess, 1,MySettings.currentId);
    	notify.showNotify();	
    	if(vib==null){ vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);}
    	{
    		vib.vibrate(pattern,-1);
    	}

    	MyAlarmManage.AlarmManageWakeBright(mContext);
    	try
    	{
    		if(MyMedia.mediaPlayer!=null&&MyMedia.mediaPlayer.isPlaying()){}
    		else
    		{
    			ring();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public boolean ring()
    {
    	MyMedia.mediaPlayer=new MediaPlayer();
    	Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		try 
		{
			MyMedia.mediaPlayer.setDataSource(mContext,ringToneUri);
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
			// If the stream still reads 0 after being set to maximum, nothing plays and ring
			// returns false.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				MyMedia.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				MyMedia.mediaPlayer.setLooping(false);
				MyMedia.mediaPlayer.prepare();
				MyMedia.mediaPlayer.start();
				return true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return false;
    }
}
