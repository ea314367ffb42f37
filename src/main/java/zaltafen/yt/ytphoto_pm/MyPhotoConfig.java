/*
 * Holds mutable public static settings shared by the photo screens: the camera request code, the
 * photo directory under external storage, server settings and the department code used in file
 * names.
 */
package zaltafen.yt.ytphoto_pm;

import android.os.Environment;

import java.io.File;

public class MyPhotoConfig {
	public static int TYPE_FILE_IMAGE = 1;
	public static int TYPE_FILE_VIDEO = 2;
	public static int SYSTEM_CARERA_REQUESTCODE = 1;
	public static String filepath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "SchedulePic" + File.separator;
	public static String serverAddress = "photo.example";
	public static int serverPort = 8787;
	public static String Depart_Code = "02";
}
