/*
 * Holds the device memory addresses and byte counts used when reading and writing each numbered
 * frame, plus a few shared static settings. Each static GiemMode describes one frame: where to
 * read and how many bytes, where to write and how many bytes, and an optional parameter value.
 * SetGiemMode fills them with fixed values and must run before the frames are used; any field it
 * does not set stays 0, or null for Para2. Several frames share a write address, so a frame is
 * identified by the whole record and not by its address alone.
 */
package zaltafen.yt.ytgiem;

//*************************************使用的参数地址*************************************
public class MyMode { 
/**
 * A read-only frame leaves AddrW and LenW at 0, and a write-only frame leaves AddrR and LenR at 0.
 */
public static class GiemMode
{
 /**
  * Addresses are long because the values used are 24-bit, for example 0x4072F0.
  */
 public long AddrR=0;
 public long AddrW=0;
 public int  LenR=0;
 public int  LenW=0; 
 /**
  * Extra value tied to a frame; SetGiemMode sets it only for Mode02, Mode02_1 and Mode69.
  */
 public long Para=0;
 public String Para2; 
 
}
public static String ACD_Code;
public static String MFC_Code; 
public static int FloCnt=0;
public static String HOption; 
public static String DrStyle;  
/**
 * Each instance is created once when the class loads and is changed in place by SetGiemMode, so
 * code holding a reference sees the new values.
 */
public static GiemMode Mode00=new GiemMode();//用于检测一级程序是否能正常使用！
public static GiemMode Mode02=new GiemMode();//PI1运力統當前
public static GiemMode Mode02_1=new GiemMode();//PI1运力統當前目标
public static GiemMode Mode03=new GiemMode();//PI1仕様
public static GiemMode Mode04=new GiemMode();//功能
public static GiemMode Mode05=new GiemMode();//速度
public static GiemMode Mode05_1=new GiemMode();//速度参数
public static GiemMode Mode06=new GiemMode();//軸合わせ
public static GiemMode Mode06_1=new GiemMode();//軸合わせ合写
public static GiemMode Mode11=new GiemMode();//PI1运力統目标
public static GiemMode Mode12=new GiemMode();//PI1运力統当前
public static GiemMode Mode13=new GiemMode();//PA1仕様
public static GiemMode Mode13_1=new GiemMode();//升级状态机PA5
public static GiemMode Mode14=new GiemMode();//对时
public static GiemMode Mode15=new GiemMode();//门机状态PM3
public static GiemMode Mode16=new GiemMode();//内召共同地址
public static GiemMode Mode17=new GiemMode();//故障,运行,编码,轴合状态
public static GiemMode Mode69=new GiemMode();//运力1-8 内召权限地址
public static GiemMode ModeEE=new GiemMode();//运力內召设置：下行地址+上行呼梯URL按钮
public static GiemMode ModeFF=new GiemMode();//内呼地址功能配置状态
//--------------------------------------------------------------------------------------------
    public static void SetGiemMode()
    {
//	帧00
    	Mode00.AddrR=0x407120;
		Mode00.LenR=42;
//	帧02
		Mode02.AddrR=0x4072F0;
		Mode02.LenR=16;
		Mode02.AddrW=0x40730A;
		Mode02.LenW=2;
		// Mode02 and Mode02_1 write to the same address with the same length and differ only in
		// Para, 0x8000 against 0x8001.
		Mode02.Para=0x8000L;
//	帧02-1
		Mode02_1.AddrR=0x201000;
		Mode02_1.LenR=36;
		Mode02_1.AddrW=0x40730A;
		Mode02_1.LenW=2;
		Mode02_1.Para=0x8001L;
		
//	帧03
		Mode03.AddrR=0x407270;
		Mode03.LenR=8;
		Mode03.AddrW=0x407280;
		Mode03.LenW=4;
		
//	帧04
		Mode04.AddrR=0x407290;
		Mode04.LenR=2;
		Mode04.AddrW=0x4072A0;
		Mode04.LenW=4;
		
//	帧05
		Mode05.AddrR=0x404B60;
		Mode05.LenR=16;
		Mode05.AddrW=0x407230;
		Mode05.LenW=4;
		
//	帧06
		Mode06.AddrR=0x4072B0;
		Mode06.LenR=6;
		Mode06.AddrW=0x4072C0;
		Mode06.LenW=2;
		
//	帧06-1
		Mode06_1.AddrW=0x4072C0;
		Mode06_1.LenW=4;
		
//	帧11
		Mode11.AddrR=0x4072D0;
		Mode11.LenR=16;
		Mode11.AddrW=0x4072E0;
		Mode11.LenW=4;
		
		
//	帧12
		Mode12.AddrR=0x407310;
		Mode12.LenR=8;
		Mode12.AddrW=0x407320;
		Mode12.LenW=4;
								
//	帧13
		Mode13.AddrR=0x4076C4;
		Mode13.LenR=16;
//	帧13-1
		Mode13_1.AddrR=0x4079B2;
		Mode13_1.LenR=6;
		
//	帧14
		Mode14.AddrW=0x407540;
		Mode14.LenW=10;
						
//	帧15
		Mode15.AddrR=0x40144A;
		Mode15.LenR=4;
		
//	帧16
		Mode16.AddrR=0x401416;
		Mode16.LenR=2; 
		// Mode16 and ModeEE share this write address and length; Mode16 also has a read address,
		// ModeEE does not.
		Mode16.AddrW=0x407574;
		Mode16.LenW=8;
//	帧17
		Mode17.AddrR=0x4071B0;
		Mode17.LenR=18;
		Mode17.AddrW=0x4071D0;
		Mode17.LenW=4;
		
//	FF帧 只读
		ModeFF.AddrR=0x4071F8;
		ModeFF.LenR=2;
		
//	帧69
		Mode69.AddrW=0x407B00;
		Mode69.LenW=4;
		// Parsed as hex into a long because 0x8000FFFF is 2147549183, above Integer.MAX_VALUE, so
		// it would not fit in an int.
		Mode69.Para=Long.parseLong("8000FFFF",16);
		
		ModeEE.AddrW=0x407574;
		ModeEE.LenW=8;
    }
    
    
}
