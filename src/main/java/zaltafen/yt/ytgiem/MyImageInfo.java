/*
 * Loads a fixed set of status icons from app resources into static fields and maps small numeric
 * codes to those images or their resource ids. SetImagePath must run once with a Context before
 * any Get...Img call, because until then every cached Drawable is null. The Drawable getters and
 * the id getters use the same code-to-image tables, so the two kinds of lookup stay in step.
 */
package zaltafen.yt.ytgiem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import zaltafen.yt.R;

public class MyImageInfo {
	public static Drawable bmpNull;
	public static Drawable bmpDirUP;
	public static Drawable bmpDirDN;
	public static Drawable bmpDoorCL;
	public static Drawable bmpDoorCLing;
	public static Drawable bmpDoorOP;
	public static Drawable bmpDoorOPing;
	public static Drawable bmpDzStop;
	public static Drawable bmpDzUD;
	/**
	 * Replaces all nine cached Drawables in one pass, so calling it again, for example with a
	 * different Context, refreshes them all together.
	 */
	public static void SetImagePath(Context context)
	{
		Resources res=context.getResources();
		bmpNull=res.getDrawable(R.drawable.bmpnull);
		bmpDirUP=res.getDrawable(R.drawable.arwup);
		bmpDirDN=res.getDrawable(R.drawable.arwdn);
		bmpDoorCL=res.getDrawable(R.drawable.drcl);
		bmpDoorCLing=res.getDrawable(R.drawable.drcling);
		bmpDoorOP=res.getDrawable(R.drawable.drop);
		bmpDoorOPing=res.getDrawable(R.drawable.droping);
		bmpDzStop=res.getDrawable(R.drawable.dzstop);
		bmpDzUD=res.getDrawable(R.drawable.dzud);
		
	}
	
	/**
	 * Codes 0 and 3 both give the blank image, 1 gives the up arrow and 2 the down arrow; any
	 * other code returns null.
	 */
	public static Drawable GetDirectImg(int code)
	{
		Drawable bmp=null;
    	switch(code)
    	{
    	case 0:
    	    bmp=bmpNull;
    		break;
    	case 1:
    		bmp=bmpDirUP;
    		break;
    	case 2:
    		bmp=bmpDirDN;
    		break;
    	case 3:
    		bmp=bmpNull;
    		break;
    	}
    	return bmp;
	}
	
	/**
	 * Returns a resource id rather than a Drawable, for callers that set images by id; any code
	 * outside 0 to 3 returns 0, which is not a valid resource id.
	 */
	public static int GetDirect(int code)
	{
		int bmp=0;
    	switch(code)
    	{
    	case 0:
    	    bmp=R.drawable.bmpnull;
    		break;
    	case 1:
    		bmp=R.drawable.arwup;
    		break;
    	case 2:
    		bmp=R.drawable.arwdn;
    		break;
    	case 3:
    		bmp=R.drawable.bmpnull;
    		break;
    	}
    	return bmp;
	}
	
	/**
	 * Codes 0 to 3 map to open, closed, opening and closing in that order; any other code returns
	 * null.
	 */
	public static Drawable GetDoorImg(int code)
	{
		Drawable bmp=null;
    	switch(code)
    	{
    	case 0:
    		bmp=bmpDoorOP;
    		break;
    	case 1:
    		bmp=bmpDoorCL;
    		break;
    	case 2:
    		bmp=bmpDoorOPing;
    		break;
    	case 3:
    		bmp=bmpDoorCLing;
    		break;
    	}
    	return bmp;
	}
	
	/**
	 * Uses the same code order as GetDoorImg but returns resource ids, or 0 for an unknown code.
	 */
	public static int GetDoor(int code)
	{
		int bmp=0;
    	switch(code)
    	{
    	case 0:
    		bmp=R.drawable.drop;
    		break;
    	case 1:
    		bmp=R.drawable.drcl;
    		break;
    	case 2:
    		bmp=R.drawable.droping;
    		break;
    	case 3:
    		bmp=R.drawable.drcling;
    		break;
    	}
    	return bmp;
	}
	
	/**
	 * Only the exact value 65535 (0xFFFF) selects bmpDzStop; every other value, including
	 * negatives, falls to bmpDzUD, so this never returns null once the images are loaded.
	 */
	public static Drawable GetDZImg(int code)
	{
		Drawable bmp=null;
    	switch(code)
    	{
    	case 65535:
    		bmp=bmpDzStop;
    		break;
    		
    	default:
    		bmp=bmpDzUD;
    		break;
    	}
    	return bmp;
	}

}
