/*
 * POSTs a map as a form body to the HTTPS path given at construction, then hands the encoded
 * string to MyURLBuffer and returns its response reader.
 */
package zaltafen.yt.ythttps;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class MyHTTPSCon {

	String path;
	
	public MyHTTPSCon(String mpath)
	{
		path=mpath;
	}
	
	public BufferedReader DownLoadPost(HashMap hashmap) throws Exception
	{
		BufferedReader in=null;
		MyURLBuffer myurlbuffer=new MyURLBuffer(path);
		in=myurlbuffer.HttpsPostDL(HashMapDeal(hashmap));
		return in;	
	}
	

	private String HashMapDeal(HashMap hashmap) throws UnsupportedEncodingException {
		StringBuilder hashdate = new StringBuilder("");
		for(Object key:hashmap.keySet()){
			if (hashdate.length() != 0)
			{
				hashdate.append("&");
			}
			Object obj=hashmap.get(key);
			if(obj==null)obj="";
			// Both key and value are encoded in gb2312, so {a=1, b=null} becomes a=1&b=, with
			// pairs in map iteration order.
			hashdate.append(URLEncoder.encode(key.toString(),"gb2312")+"="+URLEncoder.encode(obj.toString(),"gb2312"));
		}
		return hashdate.toString();
	}
}
