/*
 * Maps numeric codes to Chinese display labels for equipment type, run mode, running state and SRF
 * state, one switch per method, with no shared state.
 */
package zaltafen.yt.ytyesann;

public class YTESINFO {
	/** 1=标准；2=全变频；3=旁路变频；4=公交标准；5=公交全变频；6=公交旁路变频； */
	public static String GetType(int val) {
		switch (val) {
		case 1:
			return "标准";
		case 2:
			return "全变频 ";
		case 3:
			return "旁路变频";
		case 4:
			return "公交标准";
		case 5:
			return "公交全变频";
		case 6:
			return "公交旁路变频";
		}
		// Codes outside 1–6 fall through to null, so callers must check for null before showing
		// the label.
		return null;
	}

	/**
	 * 0=系统禁止；1=故障；2=安全回路动作；3=变频器自学习；4=保养；5=手动运转；6=自动运转；
	 */
	public static String GetRunMode(int val) {
		switch (val) {
		case 0:
			return "系统禁止";
		case 1:
			return "故障";
		case 2:
			return "安全回路动作";
		case 3:
			return "变频器自学习";
		case 4:
			return "保养";
		case 5:
			return "手动运转";
		case 6:
			return "自动运转";
		}
		// Any code outside 0–6 yields null.
		return null;
	}

	/** 1=上行；2=下行；3=保养；4=停机；5=故障；6=急停；  */
	public static String GetStates(int val) {
		switch (val) {
		case 1:
			return "上行";
		case 2:
			return "下行";
		case 3:
			return "保养";
		case 4:
			return "停机";
		case 5:
			return "故障";
		case 6:
			return "急停";
		}
		return null;
	}

	public static String GetSrfStates(int val){
		// Starts empty, so codes other than 1–4 return an empty string rather than null, unlike
		// the other lookups.
		String result = "";
		switch (val) {
		case 1:
			result = "上行";
			break;
		case 2:
			result = "下行";
			break;
		case 3:
			result = "停机";
			break;
		case 4:
			result = "故障";
			break;
		}
		return result;
	}
}
