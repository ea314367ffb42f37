/*
 * Posts the user's device ID, the elevator number and the user name as JSON to the package
 * endpoint and returns the raw reply bytes. If the reply parses as the server's code/message
 * object, it means there is no package: the callback gets NoPackage with the server's message and
 * null is returned. An I/O failure or a missing body gives a Network error and null. Callers must
 * check for null because every error path has already notified the callback.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.parameterPackage.LoadCallback;
import com.garrilin.mnk.model.NetResponse;
import com.garrilin.mnk.model.PackageRequest;
import com.garrilin.mnk.model.database.User;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class ReadPackageLoader {

    static byte[] download(User user, String elevNo, LoadCallback callback) {
        ObjectMapper mapper = new ObjectMapper();
        PackageRequest model = new PackageRequest(user.getDeviceID(),elevNo,user.getUser());
        byte[] data;
        String urlParam = "https://service.example/phone/param/downloadPackage.do";
        try {
            byte[] body = mapper.writeValueAsBytes(model);
            //用OKhttp用post方法传json到服务器
            OkHttpClient client = new OkHttpClient();
            String charset = "UTF-8";
            MediaType contentType = MediaType.parse("application/json;" + "charset=" + charset);
            Request request = new Request.Builder()
                    .url(urlParam)
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(body, contentType))
                    .build();
            // execute() is synchronous and blocks the calling thread until the reply arrives.
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                // Handled by the catch below, so an empty reply is reported as a Network error.
                throw new IOException("response body is null");
            }
            data = responseBody.bytes();
        } catch (IOException e) {
            LogModel.printEx("YT**ReadPackageLoader", e);
            callback.onError(PackageErrors.Network, ActivityUtils.getString(R.string.network_failed));
            return null;
        }
        try {
            // a code/msg reply means the server has no package for this elevator
            NetResponse dto = mapper.readValue(data, NetResponse.class);
            callback.onError(PackageErrors.NoPackage, dto.getMessage());
            return null;
        } catch (Exception e) {
            LogUtils.d("not code/msg format data");
            String format = StringUtils.format("got data from url: %s", urlParam);
            LogUtils.d(format);
            return data;
        }
    }
}
