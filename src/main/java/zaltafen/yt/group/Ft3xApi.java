/*
 * Sends an encrypted JSON request to a server endpoint and returns the decrypted data field of the
 * reply. A token and a wrapped key are fetched first, and the key is unwrapped through
 * NativeHandler. The same key and YTConstants.IV both encrypt the request and decrypt the
 * response, so the two halves of one call share that key.
 */
package zaltafen.yt.group;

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

public class Ft3xApi {

    public static String GROUP_NODES = "https://api.service.example:8443/clientApi/phone/public/index.php/getGroupMfgNodes";
    public static String GROUP_DATA = "https://api.service.example:8443/clientApi/phone/public/index.php/getGroupDataByNodes";

    public static String requestNet(Context context, String url, String json) throws Exception {
        String get = HttpApi.getToken(context);

        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");

        String key = NativeHandler.DecryptServerData(context, tempKey);

        // The posted body is {"data": <ciphertext>}, and the token is passed to postSync2
        // separately.
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", encryptJson);

        String bodyJson = JSON.toJSONString(hashMap);

        String getData = OkHttpModel.init().postSync2(url, bodyJson, token);

        // A reply that is not JSON throws with the raw reply appended, so the message shows what
        // came back.
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

        JSONObject object = JSON.parseObject(getData);
        int code = object.getInteger("code");
        String message = object.getString("message");
        // Any nonzero code throws as "code,message"; only code 0 reaches the decrypt step.
        if (code != 0) {
            LogModel.i("YT**Ft3xApi", "message," + message);
            throw new Exception(code + "," + message);
        }
        String data = object.getString("data");


        String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
        LogModel.i("YT**Ft3xApi", "decryptData," + decryptData);
        return decryptData;

    }
}
