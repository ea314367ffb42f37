package zaltafen.yt.ytentann;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytcallback.ProgressCallBack1;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

/*
 * ENT读写函数，方便通讯操作，已包含命令头解析与处理。数据字符型
 * 必须引入YTRS232
 */
public class EntRW {
	public static String read(String address,int rlen) throws Exception{//ENT标准读取。单指命令头多嵌套
		String rechar;//返回值总字符串 0102040000028806
		String rdata="";//返回的读取数据字符串
		byte[] Send=new byte[7];
		String rcnt=String.format("%04X", rlen);
		Send[0]=01;	Send[1]=01;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		Send[6]=Sum(Send);
		rechar=YTRS232.ReadCRC(Send, rlen);
		if(rechar==null||rechar.length()<(6+rlen)*2)	throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
		rdata = rechar.substring(12, rlen*2+12);
		return rdata;
	}
	public static String read(String address,int rlen,int delayms) throws Exception{//ENT标准读取。单指命令头多嵌套
		String rechar;//返回值总字符串 0102040000028806
		String rdata="";//返回的读取数据字符串
		byte[] Send=new byte[7];
		String rcnt=String.format("%04x", rlen);
		Send[0]=01;	Send[1]=01;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		Send[6]=Sum(Send);
		rechar=YTRS232.ReadCRC(Send, rlen);
		if(rechar==null||rechar.length()<(6+rlen)*2)	throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
		rdata = rechar.substring(12, rlen*2+12);
		return rdata;
	}
	public static void writeProtect() throws Exception{//ENT读ID和开密码
		String data="AA55A0";
		String mid=EntRW.read("FFBC", 2, 80);
		String mid1 = (char)Integer.parseInt(mid.substring(0, 2),16)+"";
		String mid2 = (char)Integer.parseInt(mid.substring(2, 4),16)+"";
		String what="CA37";//设密位置
		if("B".equals(mid1)&&"7".compareTo(mid2)<=0)
			what = "CA4D";	
		byte[] Send=new byte[7+3];
		String rcnt=String.format("%04x", 3);
		Send[0]=01;	Send[1]=02;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(what.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(what.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(int i=0;i<3;i++)
			Send[6+i]=(byte) (Integer.parseInt(data.substring(i*2, i*2+2),16)&0xff);
		Send[6+3]=Sum(Send);
		String rechar=YTRS232.ReadCRC(Send, 0);
		if(rechar==null||rechar.length()!=14)	
			throw new MyException(MyApplication.getContext().getString(R.string.re_data_error_length));
	}
	private static void sendProtect(String addr) throws Exception{
		if("2".equals(addr.substring(0,1)))	writeProtect();
	}
	public static String write(String address,int wlen,String wdata,int TimeOut) throws Exception{//ENT标准写入。encode不带ffh,这里直接送汉字串
		String rechar;
		int i;
		byte[] Send=new byte[7+wlen];
		String rcnt=String.format("%04X", wlen);
		sendProtect(address);
		
		Send[0]=01;	Send[1]=02;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(i=0;i<wlen;i++)
			Send[i+6]=(byte) (Integer.parseInt(wdata.substring(i*2, i*2+2),16)&0xff);
		Send[6+wlen]=Sum(Send);
		rechar=YTRS232.ReadCRC(Send, 0);
		if(rechar==null||rechar.length()!=14)	
			throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
		return rechar.substring(12,14);
	}
	public static String write10(String address,int wlen,String wdata) throws Exception{//ENT标准写入。encode不带ffh,这里直接送汉字串
		String rechar;
		int i;
		byte[] Send=new byte[7+wlen];
		String rcnt=String.format("%04X", wlen);
		sendProtect(address);
		Send[0]=01;	Send[1]=02;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(i=0;i<wlen;i++)
			Send[i+6]=(byte) (Integer.parseInt(wdata.substring(i*2, i*2+2),16)&0xff);
		Send[6+wlen]=Sum(Send);
		rechar=YTRS232.ReadCRC(Send, 0);
		if(rechar==null||rechar.length()!=14)	
			throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
		return rechar.substring(12,14);
	}
	public static void write20(String address,int wlen,String wdata,int TimeOut) throws Exception{//执行感应返回功能，是EntRW.write的特例，忽略仪表返回
		String rechar;
		int i;
		byte[] Send=new byte[7+wlen];
		String rcnt=String.format("%04X", wlen);
		
		Send[0]=01;	Send[1]=02;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(i=0;i<wlen;i++)
			Send[i+6]=(byte) (Integer.parseInt(wdata.substring(i*2, i*2+2),16)&0xff);
		Send[6+wlen]=Sum(Send);
		rechar=YTRS232.readCRC(Send, 0,TimeOut);
		if(rechar==null||rechar.length()!=14)	
			throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
	}
	public static void write20(String address,int wlen,String wdata,int TimeOut,ProgressCallBack1 gg) throws Exception{//执行感应返回功能，是EntRW.write的特例，进度条
		String temp = address+","+wlen+","+wdata;
		LogModel.collectData(temp);
		String rechar;
		int i;
		byte[] Send=new byte[7+wlen];
		String rcnt=String.format("%04X", wlen);
		Send[0]=01;	Send[1]=02;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(i=0;i<wlen;i++)
			Send[i+6]=(byte) (Integer.parseInt(wdata.substring(i*2, i*2+2),16)&0xff);
		Send[6+wlen]=Sum(Send);
		rechar=YTRS232.readCRC(Send, 0,TimeOut,gg);//'F30100C946CA'
		if(rechar==null||rechar.length()!=14)	
			throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
	}
	
	public static byte[] Write3(String address,int wlen,String wdata,int TimeOut) throws Exception{//ENT标准写入。encode不带ffh,这里直接送汉字串
		String rechar;
		int i;
		byte[] Send=new byte[7+wlen];
		String rcnt=String.format("%04x", wlen);
		
		Send[0]=01;	Send[1]=03;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(i=0;i<wlen;i++)
			Send[i+6]=(byte) (Integer.parseInt(wdata.substring(i*2, i*2+2),16)&0xff);
		Send[6+wlen]=Sum(Send);
		rechar=YTRS232.ReadCRC(Send, 0);
		if(rechar==null||rechar.length()!=14)	
			throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
		return Send;
	}
	public static byte[] Write4(String address,int wlen,String wdata,int TimeOut) throws Exception{//ENT标准写入。encode不带ffh,这里直接送汉字串
		String rechar;
		int i;
		byte[] Send=new byte[7+wlen];
		String rcnt=String.format("%04x", wlen);
		
		Send[0]=01;	Send[1]=04;//起始字节和类型
		Send[2]=(byte) (Integer.parseInt(address.substring(0,2),16)&0xff);//行地址
		Send[3]=(byte) (Integer.parseInt(address.substring(2,4),16)&0xff);//列地址
		Send[4]=(byte) (Integer.parseInt(rcnt.substring(0,2),16)&0xff);//字节数高
		Send[5]=(byte) (Integer.parseInt(rcnt.substring(2,4),16)&0xff);//字节数低
		for(i=0;i<wlen;i++)
			Send[i+6]=(byte) (Integer.parseInt(wdata.substring(i*2, i*2+2),16)&0xff);
		Send[6+wlen]=Sum(Send);
		rechar=YTRS232.ReadCRC(Send, 0);
		if(rechar==null||rechar.length()!=14)	
			throw new Exception(MyApplication.getContext().getString(R.string.re_data_error_length));
		return Send;
	}

	private static byte Sum(byte[] Send){
		byte sums=0;
		for(int i=0;i<Send.length;i++)
			sums=(byte) ((Send[i]^sums)&0xff);
		return sums;
	}
}
