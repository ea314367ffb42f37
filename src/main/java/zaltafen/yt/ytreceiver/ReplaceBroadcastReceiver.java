/*
 * Acts only on PACKAGE_REPLACED broadcasts whose data names the package zaltafen.yt. It then
 * clears log documents, restarts GPSService and posts a notification whose text and title come
 * from Messages. The removed and added actions match but do nothing.
 */
package zaltafen.yt.ytreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyNotify;
import zaltafen.yt.ytloc.GPSService;

public class ReplaceBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) { 
        } else if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) { 
        } else if(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
        	// Package broadcasts carry data in the form "package:<name>", so only a replacement of
        	// this exact package name reaches the block.
        	if(intent.getDataString().equals("package:zaltafen.yt")){

            	try
        		{
        					MyLog.DocumentDel();
        					Intent myIntent = new Intent(context, GPSService.class);
        					context.startService(myIntent);
        					
        					String notifyText = Messages.getString("ReplaceBroadcastReceiver.4");
        					String titletext =  Messages.getString("ReplaceBroadcastReceiver.5");
        					MyNotify mn = new MyNotify(context,
        							notifyText, titletext, 0, 1);
        					// Any failure in clearing, starting the service or notifying is
        					// logged, and the steps after it are skipped.
        					mn.showNotify();

        		} catch (Exception ex)
        		{
        			LogModel.printEx("YT**ReplaceBroadcastReceiver", ex);
        		}
        	}
  
        } 

	}
}
