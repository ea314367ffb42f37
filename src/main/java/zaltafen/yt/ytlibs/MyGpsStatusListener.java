/*
 * Stores each new GPS status event in the linked MyGPS object, updating it only when the event
 * differs from the last one; the first-fix and satellite cases take no further action.
 */
package zaltafen.yt.ytlibs;

import android.location.GpsStatus;

class MyGpsStatusListener implements GpsStatus.Listener
{
	MyGPS gps;
	@Override
	public void onGpsStatusChanged(int event)
	{
    	try
    	{
    		if(gps.gpssta!=event)
    		{
    			gps.gpssta=event;
    			switch(event)
    			{
    				case GpsStatus.GPS_EVENT_FIRST_FIX:
    				{
    					break;
    				}
    				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
    				{
    					break;
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
         
    	}
    }
}
