/*
 * Looks up the description text for a fault code in the JSON returned by YTModel.getJsonStr for
 * "acd.yt", choosing the entry array from the language setting in SharedFlag. Every failure path
 * gives an empty string: missing data, no matching code, a language value other than 1 or 2, and
 * any parse error, which is logged first.
 */
package com.fenvoto.mpua.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.YTModel;

/**
 * 根据 ACD 代码查询说明
 */
public class ACDInfo {

    private final Context context;

    public ACDInfo(Context context) {
        this.context = context;
    }

    /**
     * 根据代码获取信息
     *
     * @param ACD 故障代码
     * @return 根据代码返回对应的信息
     */
    public String getACD(String ACD) {
        // The data is expected to hold a root object with a "Data" object inside it. That object
        // carries one array of {ACD, Content} entries per language.
        String s = YTModel.getJsonStr("acd.yt", context);
        if ("".equals(s)) {
            return "";
        }
        try {
            JSONObject object = new JSONObject(s).getJSONObject("Data");
            JSONObject obj;
            // Language 1 searches "ACD" and language 2 searches "ACD_EN". Any other value skips
            // the search and ends at the final empty return.
            switch (new SharedFlag(context).getLang()) {
                case 1:
                    JSONArray acd = object.getJSONArray("ACD");
                    for (int i = 0; i < acd.length(); i++) {
                        obj = acd.getJSONObject(i);
                        String mACD = obj.getString("ACD");
                        // The first entry whose code matches exactly is returned. A null ACD
                        // throws inside the try block and also ends as an empty string.
                        if (ACD.equals(mACD)) {
                            return obj.getString("Content");
                        }
                    }
                    break;
                case 2:
                    acd = object.getJSONArray("ACD_EN");
                    for (int i = 0; i < acd.length(); i++) {
                        obj = acd.getJSONObject(i);
                        String mACD = obj.getString("ACD");
                        if (ACD.equals(mACD)) {
                            return obj.getString("Content");
                        }
                    }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**ACDInfo", e);
        }
        return "";
    }
}
