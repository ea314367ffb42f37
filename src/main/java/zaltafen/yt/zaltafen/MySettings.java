/*
 * Process-wide mutable settings held in public static fields, which any class can read and change.
 * They cover the scan stop flag, a password attempt limit, GPS and upload flags, server endpoints,
 * the SMS inbox URI and reset counters.
 */
package zaltafen.yt.zaltafen;

import android.net.Uri;

public class MySettings {
	public static boolean stop = false;//停止扫描页面运行标识
	/**
	 * Per its comment, the number of password attempts allowed, starting at four.
	 */
	public static int PwdCnt = 4;//允许输入四次
	public static boolean IsGpsStart = false;
	public static String DESKey = "DES_KEY_PLACEHOLDER";//密钥
	public static String PMBASEOutput = "bw.txt";
	public static String appInterface = "https://app.example/phone/interface/appInterface.php";//修改权限用
	public static String onlineUrl_mt = "https://app.example/phone/mtphone_new/olm_login.php";//登录验证
	public static String onlineUrl_pm = "https://app.example/phone/pmphone/index.php";//登录验证
	public static String getDataInterface = "https://app.example/phone/interface/ytinterface_mt.php";//从服务器得到数据

	public static int currentId = 5;
	public static Uri SMS_INBOX = Uri.parse("content://sms/");//找到短信存放的URI
	public static long SMSID = 0;
	public static int GsReset = 0;
	/**
	 * Upper limit paired with the GsReset counter; this class only declares both.
	 */
	public static int MaxGsReset = 5;

	public static boolean IsUploadSatrt = false;//是否开始上传过程
}
