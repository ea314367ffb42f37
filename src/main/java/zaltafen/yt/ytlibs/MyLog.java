/*
 * Writes and reads small text files under external storage. The TxtOutput overloads write either a
 * tag|message line, appending or replacing, or raw text. readLog returns a file's first line, and
 * uploadLogOutput stores a sourceid,position record that readUploadLog splits back to the
 * sourceid. Both readers return null when the file is absent; write failures are swallowed, while
 * read errors propagate to the caller.
 */
package zaltafen.yt.ytlibs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import zaltafen.yt.util.LogModel;

/**
 * All files live under external storage in ZaltaFen; upload logs go in its uploadLog subfolder.
 */
public class MyLog {
	/**
	 * filepath ends with a separator so file names are appended directly, while dirpath names the
	 * same folder for mkdirs and delete.
	 */
	private static String filepath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"ZaltaFen"+File.separator;
	private static String dirpath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"ZaltaFen";
	private static String logpath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"ZaltaFen"+File.separator+"uploadLog"+File.separator;

	public static void TxtOutput(String filename,String tag,String message,boolean mod)
	{
		FileOutputStream out;
		String msg;
		try{
		File destDir=new File(dirpath);
        if(!destDir.exists()){
         destDir.mkdirs();
         }
        
		LogModel.i(tag,message);
		
		 File log =new File(filepath+filename);
		 // With mod true the line is appended; with false it replaces the file's contents.
		 out=new FileOutputStream(log,mod);
		 msg=tag+"|"+message+"\r\n";
		 // getBytes uses the platform default charset, which is UTF-8 on Android.
		 out.write(String.valueOf(msg) .getBytes());
		 out.close();
		}
		catch(Exception e)
		{
		}
	}
	
	public static void TxtOutput(String filename,String message)
	{
		FileOutputStream out;
		String msg;
		try{
		File destDir=new File(dirpath);
        if(!destDir.exists()){
         destDir.mkdirs();
         }
        
		 File log =new File(filepath+filename);
		 // Always overwrites and adds no line ending, so readLog returns the whole text only if it
		 // has no line break.
		 out=new FileOutputStream(log,false);
		 msg=message;
		 out.write(String.valueOf(msg) .getBytes());
		 out.close();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * File.delete removes only an empty directory, so this has no effect while ZaltaFen still
	 * holds files.
	 */
	public static void DocumentDel()
	{
		File destDir=new File(dirpath);
        if(destDir.exists()){
         destDir.delete();
         }
	}
	
	public static String readLog(String filename) throws IOException
	{
		String msg="";
		FileInputStream fsin;
		InputStreamReader fsreader;
		BufferedReader bfreader;
		File log =new File(filepath+filename);
		if(log.exists())
		{
				fsin=new FileInputStream(log);
				fsreader=new InputStreamReader(fsin);
				bfreader=new BufferedReader(fsreader);
				try {
					// Only the first line is read; an empty file makes readLine return null, the
					// same result as a missing file.
					msg=bfreader.readLine();
				} finally {
					bfreader.close();
				}
		}
		else
		{
			msg=null;
		}
		return msg;
	}
	
	public static void deleteLog(String filename)
	{
		File log =new File(filepath+filename);
		if(log.exists())
		{
			log.delete();
		}
	}
	public static void uploadLogOutput(String filename,String sourceid,int position)
	{
		FileOutputStream out;
		String msg;
		try{
		File destDir=new File(logpath);
        if(!destDir.exists()){
         destDir.mkdirs();
         }
		 File log =new File(logpath+filename);
		 out=new FileOutputStream(log,false);
		 // For sourceid A7 and position 3 this writes A7,3 plus CRLF, and readUploadLog later
		 // returns A7.
		 msg=sourceid+","+position+"\r\n";
		 out.write(String.valueOf(msg) .getBytes());
		 out.close();
		}
		catch(Exception e)
		{
		}
	}
	public static String readUploadLog(String filename) throws IOException
	{
		String msg="";
		FileInputStream fsin;
		InputStreamReader fsreader;
		BufferedReader bfreader;
		File log =new File(logpath+filename);
		if(log.exists())
		{
				fsin=new FileInputStream(log);
				fsreader=new InputStreamReader(fsin);
				bfreader=new BufferedReader(fsreader);
				try {
					msg=bfreader.readLine();
					// Keeps the text before the first comma, so sourceid "A,B" reads back as "A";
					// an empty file gives a null line and a NullPointerException here.
					msg = msg.split(",")[0];
				} finally {
					bfreader.close();
				}
		}
		else
		{
			msg=null;
		}
		return msg;
	}
	
	public static void deleteUploadLog(String filename)
	{
		File log =new File(logpath+filename);
		if(log.exists())
		{
			log.delete();
		}
	}
}
