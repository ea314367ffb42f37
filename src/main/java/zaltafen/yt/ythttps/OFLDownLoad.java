package zaltafen.yt.ythttps;

import android.os.Environment;

import java.io.File;

//离线包
public class OFLDownLoad {
	
	/** 数据保存路径 SDCard */
	static public  final String DB_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "andPath"
			+ File.separator +"ythttps";
}
