package zaltafen.yt.ythttps;

import android.content.Context;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.model.https.UpApi1;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyNetwork;

public class MyOFLUpload {
	private static boolean myLock=false;
	Context mcontext;
	
	int falsecnt=0;
	
	public MyOFLUpload(Context context)
	{
		mcontext=context;
	}
	
	/**
	 * Returns early while myLock is set or no network is available; otherwise sends the waiting
	 * offline rows as sign-in does, holding myLock until it ends.
	 */
	synchronized public void UpLoadOFLData()
	{
		if(myLock)
		{
			return;
		}
		//判断网络
		MyNetwork myn=new MyNetwork(mcontext);
		if(!myn.isNetworkAvailable()){return;}
		try{
			myLock=true;
			UpApi1.upData(mcontext, HttpApi.getToken(mcontext));
		}
		catch(Exception e)
		{
			falsecnt++;
			LogModel.printEx("YT**MyOFLUpload", e);
		}
		finally{
			myLock=false;
		}

	}
	
}
