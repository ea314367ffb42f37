/*
 * Logs the device in by collecting the user and device identifiers from SharedUser and posting
 * them as JSON to the login endpoint. It returns the whole response text only when that text is
 * JSON and its code is 0. Otherwise it throws, with either the localized network error text or the
 * server's message and code. The returned text carries fields such as token and expireTime for the
 * caller to read.
 */
package com.fenvoto.model.https;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.OkHttpModel;

public class HttpApi {

    public static String getToken(Context context) throws Exception {
        HashMap<String, Object> maps = new HashMap<>();
        SharedUser sharedUser = new SharedUser(context);
        String user = sharedUser.getUser();
        // A missing or empty user is only logged; the request is still sent with that value.
        if (user == null || user.isEmpty()) {
            LogModel.i("YT**HttpApi", "user," + user);
        }
        maps.put("empl", user);
        String imei = sharedUser.getIMEI();
        maps.put("imei", imei);
        String sIMSI = sharedUser.getIMSI();
        maps.put("imsi", sIMSI);
        String sSIM = sharedUser.getSIM();
        maps.put("sim", sSIM);
        String ver = sharedUser.getVer();
        maps.put("cver", ver);
        String model = sharedUser.getModel();
        maps.put("model", model);
        String sdk = sharedUser.getSDK();
        maps.put("sdk", sdk);
        // The same fixed tag is sent with every login request.
        String tag = "257261126";
        maps.put("tag", tag);
        String json = JSON.toJSONString(maps);
        OkHttpModel okHttpModel = OkHttpModel.init();
        String url = HttpSettings.YT_LOGIN;
        // The call waits for the response before the checks below run.
        String getData = okHttpModel.postSync(url, json);
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }
        JSONObject jsonObject = JSON.parseObject(getData);
        // getInteger yields an Integer, so a response without "code" fails when it is unboxed
        // here.
        int code = jsonObject.getInteger("code");
        String errorMsg = jsonObject.getString("message");
        if (code != 0) {
            throw new Exception(errorMsg + "," + code);
        }
        String token = jsonObject.getString("token");
        String expireTime = jsonObject.getString("expireTime");

        // The full response is returned rather than the token alone.
        return getData;
    }


}
