/*
 * Sends encrypted requests to two server endpoints and returns the decrypted replies. Both methods
 * parse a JSON string holding a token and an encoded key, and recover the AES key through
 * NativeHandler.DecryptServerData. They encrypt the map as JSON with that key and YTConstants.IV,
 * then POST it as {"data": ...} with the token as the Authorization header. The reply must carry
 * code 0; its data field is decrypted with the same key and IV and returned.
 */
package com.fenvoto.import_base;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.https.HttpModel;
import com.fenvoto.model.https.HttpSettings;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ythttps.OkHttpModel;

public class HttpImportApi {

    /**
     * Posts to HttpSettings.CHECK_MPU. A network failure, a non-2xx status, a nonzero code or an
     * AES error each surface as an Exception with shown text; the first two are prefixed with the
     * localized retry_net_error string.
     */
    public static String checkMPU(Context mActivity, String get, HashMap map) throws Exception {
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        LogModel.i("YT**HttpImportApi","key:"+tempKey);
        String key= NativeHandler.DecryptServerData(mActivity,tempKey);
        String json= JSON.toJSONString(map);
        String encryptJson = AESModel.encrypt(json,key,YTConstants.IV);
        HashMap<String,Object> hashMap = new HashMap<String,Object>();
        hashMap.put("data",encryptJson+"");
        String bodyJson = JSON.toJSONString(hashMap);
        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(bodyJson,mediaType);
        Request request = new Request.Builder()
                .url(HttpSettings.CHECK_MPU)
                .addHeader("Authorization",token)
                .post(body)
                .build();

        // execute() blocks until the reply arrives, so on Android this must run off the main
        // thread, where network calls throw NetworkOnMainThreadException.
        Call call = OkHttpModel.init().okHttpClient.newCall(request);
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            LogModel.printEx("YT**HttpImportApi", e);
            throw new Exception(mActivity.getString(R.string.retry_net_error) + e.getMessage());
        }
        if (!response.isSuccessful()) {
            throw new Exception(mActivity.getString(R.string.retry_net_error) + "Unexpected code " + response);
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null)
        {
            throw new AssertionError();
        }
        else
        {
            //得到相应字符串
            String getData = responseBody.string();
            // The body text is read before both are closed, since the stream cannot be read after
            // closing.
            responseBody.close();
            response.close();

            if (!HttpModel.isJson(get)) {
                throw new Exception(mActivity.getString(R.string.net_data_error) + get);
            }

            JSONObject object = JSON.parseObject(getData);
            Integer code = object.getInteger("code");
            String message = object.getString("message");
            // code is unboxed here, so a reply without a code field throws NullPointerException
            // rather than the server message.
            if (code != 0) {
                LogModel.i("YT**HttpImportApi", "message:" + message);
                throw new Exception(message);
            }

            String data = object.getString("data");
            // Reuses the key and IV from the request.
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**HttpImportApi", "decryptData:" + decryptData);

            return decryptData;
        }

    }

    /**
     * Same exchange as checkMPU, sent to HttpSettings.BURN_DATA; the plaintext request JSON and
     * the decrypted reply are also written to the log.
     */
    public static String getBurnData(Context mActivity, String get, HashMap map) throws Exception {
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        LogModel.i("YT**HttpImportApi","key:"+tempKey);
        String key= NativeHandler.DecryptServerData(mActivity,tempKey);
        String json= JSON.toJSONString(map);
        LogModel.i("YT**HttpImportApi","json:"+json);
        String encryptJson = AESModel.encrypt(json,key,YTConstants.IV);
        HashMap<String,Object> hashMap = new HashMap<String,Object>();
        hashMap.put("data",encryptJson+"");
        String bodyJson = JSON.toJSONString(hashMap);
        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(bodyJson,mediaType);
        Request request = new Request.Builder()
                .url(HttpSettings.BURN_DATA)
                .addHeader("Authorization",token)
                .post(body)
                .build();

        Call call = OkHttpModel.init().okHttpClient.newCall(request);
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            LogModel.printEx("YT**HttpImportApi", e);
            throw new Exception(mActivity.getString(R.string.retry_net_error) + e.getMessage());
        }
        if (!response.isSuccessful()) {
            throw new Exception(mActivity.getString(R.string.retry_net_error) + "Unexpected code " + response);
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null)
        {
            throw new AssertionError();
        }
        else
        {
            //得到相应字符串
            String getData = responseBody.string();
            responseBody.close();
            response.close();

            if (!HttpModel.isJson(get)) {
                throw new Exception(mActivity.getString(R.string.net_data_error) + get);
            }

            JSONObject object = JSON.parseObject(getData);
            Integer code = object.getInteger("code");
            String message = object.getString("message");
            if (code != 0) {
                LogModel.i("YT**HttpImportApi", "message:" + message);
                throw new Exception(message);
            }

            String data = object.getString("data");
            object.getString("data1");
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**HttpImportApi", "decryptData:" + decryptData);
            // Logs the reply again in 1000-character slices, writing only whole slices. A
            // 2500-character reply gives slices 0 to 1000 and 1000 to 2000, so its last 500
            // characters appear only in the full line above.
            for (int i = 0;i<decryptData.length()/1000;i++)
                LogModel.i("YT**HttpImportApi", "decryptData:" + decryptData.substring(i*1000,i*1000+1000));

            return decryptData;
        }

    }
}
