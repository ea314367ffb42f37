/*
 * Sends an app-supplied JSON payload to one of six server endpoints and returns the server's
 * decrypted reply. Every method runs the same sequence of steps. It gets a token and an encrypted
 * session key from HttpApi.getToken, and turns that key into a usable one with
 * NativeHandler.DecryptServerData. It AES-encrypts the payload with that key and YTConstants.IV,
 * wraps the result as {"data": ...} and posts it with the token. It then checks that the reply is
 * JSON and decrypts the reply's "data" field with the same key.
 */
package zaltafen.yt.authkey;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.model.https.HttpModel;

import java.util.HashMap;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ythttps.OkHttpModel;

/**
 * All methods are static and keep no fields. Each call fetches its own token and key, so calls do
 * not rely on one another or on any order.
 */
public class KeyHttp {

    /**
     * Posts the payload to the epoCmsApply path and returns the decrypted reply text. The other
     * five methods repeat these exact steps and differ only in the path, so a change to the steps
     * has to be made in all six.
     */
    public static String applySyi(Context context, String json) throws Exception {

        String get = HttpApi.getToken(context);
        // getToken's result must be a JSON object holding "token" and "key". If it is not JSON,
        // the parse throws here, before any request is sent.
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        // 服务器发来的加密后的密钥
        String tempKey = jsonObject.getString("key");

        // 解密出的密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // 服务器生成的key,token 用于加密请求参数data
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        // Only the ciphertext goes in the body; the token travels as a separate argument to
        // postSync2. A null encryptJson becomes the literal string "null" through the
        // concatenation. For example, a ciphertext of abc gives the body {"data":"abc"}.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        // The call returns the reply body as a string, and that string is checked for JSON before
        // it is parsed, so the request and response are handled in one step here.
        String getData = OkHttpModel.init()
                .postSync2("https://cloud.example:8443/clientApi/phone/public/index.php/epoCmsApply",
                        bodyJson, token);
        // The raw reply is appended to the localized error text, so the caller's exception message
        // shows what the server actually sent.
        if (!HttpModel.isJson(getData)) {
            // 返回数据不是JSON
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        } else {

            // The reply is decrypted with the key from this same getToken call. The request and
            // its reply therefore have to stay within one method call that shares the key.
            JSONObject object = JSON.parseObject(getData);
            String data = object.getString("data");
            // 解密返回参数
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**KeyHttp", "decryptData," + decryptData);


            // The caller gets the decrypted plaintext string, not a parsed object, and must parse
            // it itself if it holds JSON.
            return decryptData;
        }
    }

    /***
     *  申请key
     */
    public static String apply(Context context, String json) throws Exception {

        // Same steps as applySyi, but the payload is posted to the cmsApply path.
        String get = HttpApi.getToken(context);
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        // 服务器发来的加密后的密钥
        String tempKey = jsonObject.getString("key");

        // 解密出的密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // 服务器生成的key,token 用于加密请求参数data
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);

        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init()
                .postSync2("https://cloud.example:8443/clientApi/phone/public/index.php/cmsApply",
                        bodyJson, token);
        if (!HttpModel.isJson(getData)) {
            // 返回数据不是JSON
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        } else {

            JSONObject object = JSON.parseObject(getData);
            String data = object.getString("data");
            // 解密返回参数
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**KeyHttp", "decryptData," + decryptData);
            return decryptData;
        }
    }

    /**
     * Same steps as applySyi, but the payload is posted to the epoCmsGenerate path.
     */
    public static String generateSyi(Context context, String json) throws Exception {

        String get = HttpApi.getToken(context);
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        // 服务器发来的加密后的密钥
        String tempKey = jsonObject.getString("key");

        // 解密出的密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // 服务器生成的key,token 用于加密请求参数data
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init()
                .postSync2("https://cloud.example:8443/clientApi/phone/public/index.php/epoCmsGenerate",
                        bodyJson, token);
        if (!HttpModel.isJson(getData)) {
            // 返回数据不是JSON
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        } else {

            JSONObject object = JSON.parseObject(getData);
            String data = object.getString("data");
            // 解密返回参数
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**KeyHttp", "decryptData," + decryptData);

            return decryptData;
        }
    }

    /***
     * 生成 key
     */
    public static String generate(Context context, String json) throws Exception {

        // Same steps as applySyi, but the payload is posted to the cmsGenerate path.
        String get = HttpApi.getToken(context);
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        // 服务器发来的加密后的密钥
        String tempKey = jsonObject.getString("key");

        // 解密出的密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // 服务器生成的key,token 用于加密请求参数data
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init()
                .postSync2("https://cloud.example:8443/clientApi/phone/public/index.php/cmsGenerate",
                        bodyJson, token);
        if (!HttpModel.isJson(getData)) {
            // 返回数据不是JSON
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        } else {

            JSONObject object = JSON.parseObject(getData);
            String data = object.getString("data");
            // 解密返回参数
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**KeyHttp", "decryptData," + decryptData);

            return decryptData;
        }
    }

    /**
     * Same steps as applySyi, but the payload is posted to the authGenerate path.
     */
    public static String authGenerate(Context context, String json) throws Exception {

        String get = HttpApi.getToken(context);
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        // 服务器发来的加密后的密钥
        String tempKey = jsonObject.getString("key");

        // 解密出的密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // 服务器生成的key,token 用于加密请求参数data
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init()
                .postSync2("https://cloud.example:8443/clientApi/phone/public/index.php/authGenerate",
                        bodyJson, token);
        // A reply that is not JSON ends the call with an exception, so no decryption is attempted
        // on it.
        if (!HttpModel.isJson(getData)) {
            // 返回数据不是JSON
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        } else {

            JSONObject object = JSON.parseObject(getData);
            String data = object.getString("data");
            // 解密返回参数
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**KeyHttp", "decryptData," + decryptData);

            return decryptData;
        }
    }

    /***
     * 将参数回写至服务器
     */
    public static String backParams(Context context, String json) throws Exception {

        // Same steps as applySyi, but the payload is posted to the paramsBack path. This method
        // also logs the outgoing plaintext before encrypting it.
        String get = HttpApi.getToken(context);
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        // 服务器发来的加密后的密钥
        String tempKey = jsonObject.getString("key");

        // 解密出的密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // 服务器生成的key,token 用于加密请求参数data
        LogModel.i("YT**KeyHttp", "json," + json);
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init()
                .postSync2("https://cloud.example:8443/clientApi/phone/public/index.php/paramsBack",
                        bodyJson, token);
        if (!HttpModel.isJson(getData)) {
            // 返回数据不是JSON
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        } else {

            // The reply's "data" field is read from the outer JSON and decrypted with the key
            // obtained at the top of this method.
            JSONObject object = JSON.parseObject(getData);
            String data = object.getString("data");
            // 解密返回参数
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            LogModel.i("YT**KeyHttp", "decryptData," + decryptData);

            return decryptData;
        }
    }
}
