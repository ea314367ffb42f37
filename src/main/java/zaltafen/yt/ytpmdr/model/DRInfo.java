/*
 * Looks up the text for a fault code in JSON files loaded through YTModel.getJsonStr. The instance
 * method searches Data.XDR in xdr.yt, and the static one searches Data.XDR in dr.json. Both return
 * the first exact match, and return "" when the file text is empty, nothing matches or parsing
 * throws; exceptions are only logged.
 */
package zaltafen.yt.ytpmdr.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.YTModel;

public class DRInfo {

	private final  Context context;
	private int lang = 1;

	public DRInfo(Context context) {
		this.context = context;
		// The language is read once at construction, so a later change to CH_EN is not seen by an
		// existing instance.
		SharedPreferences flag = context.getSharedPreferences("FLAG",Context.MODE_PRIVATE);
		lang = flag.getInt("CH_EN", 1);
	}
	
	
	/**
	 * DR内板返回的故障代码解析
	 * @param code 内板返回的故障代码
     *
	 */
	public String getInfo(String code) {
		String strJson = YTModel.getJsonStr("xdr.yt", context);
		if ("".equals(strJson)) {
			return "";
		}
		String strXDR = "";
		try {
			JSONObject objRoot = new JSONObject(strJson);
			JSONObject objData = objRoot.getJSONObject("Data");
			// Only lang 1 or 2 reach the search, and both use the same array; any other value
			// falls through and returns "".
			switch (lang){
				case 1:
				case 2:
					JSONArray objxdr = objData.getJSONArray("XDR");
					for (int i = 0; i < objxdr.length(); i++) {
						JSONObject object = objxdr.getJSONObject(i);
						String hex = object.getString("hex");
						// getString throws when "dec" is missing, which ends the whole search with
						// "" even if a later entry would match.
						object.getString("dec");
						String content = object.getString("content");
						// The comparison is exact and case-sensitive; a null code throws here, and
						// that exception is caught and logged.
						if (code.equals(hex)) {
							return content;
						}
					}
			}
		} catch (Exception e) {
			LogModel.i("YT**XDRInfo", e.toString());
		}

		return strXDR;
	}
	
	public static String getDrInfo(Context context, String code) {
		String strJson = YTModel.getJsonStr("dr.json", context);
		if ("".equals(strJson)) {
			return "";
		}
		String strXDR = "";
		try {
			JSONObject objRoot = new JSONObject(strJson);
			JSONObject objData = objRoot.getJSONObject("Data");
			JSONArray objxdr = objData.getJSONArray("XDR");

			for (int i = 0; i < objxdr.length(); i++) {
				JSONObject object = objxdr.getJSONObject(i);
				String code1 = object.getString("code");
				String info = object.getString("info");
				// Every entry scanned before the match is logged, not only the one returned.
				LogModel.i("YT**XDRInfo", info);
				if (code.equals(code1)) {
					return info;
				}
			}

		} catch (Exception e) {
			LogModel.i("YT**XDRInfo", e.toString());
		}

		return strXDR;
	}
}
