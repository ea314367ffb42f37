/*
 * POSTs a body to a fixed HTTPS path through MyURLHttpsConn and returns a reader over the
 * gzip-decoded gb2312 response. An unknown host becomes a localized error, and other failures are
 * wrapped in a plain Exception.
 */
package zaltafen.yt.ythttps;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class MyURLBuffer {
	String path;
	
	public MyURLBuffer(String mpath)
	{
		path=mpath;
	}

	public BufferedReader HttpsPostDL(String postStr) throws Exception
	{
		BufferedReader in;
		
		try
		{
				URL url=new URL(path);
				//Https
				MyURLHttpsConn myhttpsconn=new MyURLHttpsConn(url);
				HttpsURLConnection urlconn =myhttpsconn.SetHttpsConn();

				urlconn.setDoOutput(true);
				urlconn.setDoInput(true);
				urlconn.setRequestMethod("POST");
				
				// Connecting may take at most 10 s, but reading may wait up to 300 s.
				urlconn.setConnectTimeout(10000);//设置超时为10秒
				urlconn.setReadTimeout(300000);//设置超时为300秒
				urlconn.connect();
			
				DataOutputStream out=new DataOutputStream(urlconn.getOutputStream());
				// writeBytes keeps only the low byte of each char, so the body must already be
				// ASCII, as a URL-encoded form is.
				out.writeBytes(postStr);
				out.flush();
				out.close();
				
				in = new BufferedReader( new InputStreamReader(new GZIPInputStream(urlconn.getInputStream()),"gb2312"));
		}
		catch(UnknownHostException e)
		{
			throw new Exception(Messages.getString("MyURLBuffer.10"));
		}
		catch(Exception er)
		{
			throw new Exception(er);
		}
		return in;
          
		}
}
