/*
 * Holds global settings as public static fields: version text, serial port and baud rate, wait
 * times, addresses and limit values. None is final, so any class may change them at run time.
 */
package zaltafen.yt.ytgiem;

public class GiemSetting 
{
	//***********************名称定义*****************/
	public static String MyVersion = "PADSB1P0";
	
	public static String ComPort = "COM1"; /****************串口号配置修改*****************/
	public static int BaudRate = 57600; 	/***************波特率配置修改*****************/
	
	public static int CommTimeWaitM = 50;         //通信等待时间 毫秒
	public static int CommTimeWaitS = 20;         //通信等待时间 秒
	public static int CommTimeWaitT = 5;         //通信等待时间 秒	
	public static int AllowTimeWait = 500;    //允许读取间隔
    
    /**
     * The flag address is kept as a number, the password address as an eight-digit hex string.
     */
    public static long AddrFlagEE = 0x40C286;  //组态是否保存标志
    public static String AddrPswd = "0040C200";  //密码地址
	//*******************位置定义********************/
		
	//**************************************
	public static int ErrRecordCnt = 0xff; 
	
	public static int UpLimitLevelSet = 250; 
	public static int DnLimitLevelSet = 0; 
	
	public static int UpLimitLoadSet = 200; 
	public static int DnLimitLoadSet = 0; 
	
	public static int UpLimitOverLoadSet = 200; 
	public static int DnLimitOverLoadSet = 0; 
	
	public static int IsShowErrDr = 0; 
	
	public static int IsShowLoad = 0; 
}
