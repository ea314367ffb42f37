package zaltafen.yt.ythttps;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts name/value pairs as an application/x-www-form-urlencoded form (UTF-8) over HTTPS.
 */
public class MyPost {

	/**
	 * Returns the reply body as UTF-8 text. Pairs are sent in list order, a null value as empty,
	 * e.g. [a=1, b=null] gives "a=1&b=". A reply outside 2xx throws.
	 */
	public String doPost(String path, List<NameValuePair> params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : params) {
			if (form.length() != 0) {
				form.append("&");
			}
			String value = pair.getValue() == null ? "" : pair.getValue();
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		byte[] data = form.toString().getBytes("UTF-8");

		HttpsURLConnection urlconn = new MyURLHttpsConn(new URL(path)).SetHttpsConn();
		try {
			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setConnectTimeout(10000);
			urlconn.setReadTimeout(30000);
			urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			urlconn.setFixedLengthStreamingMode(data.length);
			OutputStream out = urlconn.getOutputStream();
			out.write(data);
			out.flush();
			out.close();

			int code = urlconn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new Exception("HTTP " + code + " " + urlconn.getResponseMessage());
			}
			InputStream in = urlconn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} finally {
			urlconn.disconnect();
		}
	}
}
