package zaltafen.yt.ythttps;

import android.content.Context;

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
	 * Returns early while myLock is set or no network is available; nothing else runs after these
	 * checks.
	 */
	synchronized public void UpLoadOFLData()
	{
		try{
			if(myLock)
			{
				return;
			}
			//判断网络
			MyNetwork myn=new MyNetwork(mcontext);
			if(!myn.isNetworkAvailable()){return;}
			
		}
		finally{		}

	}
	
}
