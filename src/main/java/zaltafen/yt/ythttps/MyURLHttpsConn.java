package zaltafen.yt.ythttps;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens an HttpsURLConnection for a URL. The connection keeps the platform's default TLS trust
 * and host name check.
 */
public class MyURLHttpsConn {
	URL url;

	public MyURLHttpsConn(URL murl)
	{
		url=murl;
	}

	/**
	 * Not yet connected; the caller sets method, timeouts and output before connect(). A URL that is
	 * not https throws ClassCastException.
	 */
	public HttpsURLConnection SetHttpsConn() throws IOException
	{
		HttpsURLConnection urlconn=(HttpsURLConnection) url.openConnection();
		urlconn.setUseCaches(false);
		return urlconn;
	}
}
