/*
 * Fetches a parameter package for one elevator on a new thread and passes it to a LoadCallback as
 * PackageElement values sorted by address. In mock mode the package is read from a bundled asset
 * instead of being downloaded. The package is a JSON object whose keys and values are hex strings,
 * and each pair becomes one element. The download posts a JSON request, and a reply that parses as
 * a NetResponse is reported as having no package. Results and errors are delivered on the worker
 * thread.
 */
package com.garrilin.mnk.controller;

import android.content.Context;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.parameterPackage.LoadCallback;
import com.garrilin.mnk.model.NetResponse;
import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.PackageRequest;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.DebugContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;

public class ImportPackageLoader {

    /**
     * Returns at once. The callback is invoked from the new thread, so callers must move UI work
     * to the main thread themselves.
     */
    public static void load(final Context context, final User user, final String elevNo, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ObjectMapper mapper = new ObjectMapper();
                List<PackageElement> elementList = new ArrayList<>();

                try {
                    Map<String, String> data;

                    if (DebugContext.getGlobalContext().isMock()) {
                        InputStream inputStream = context.getAssets().open("parameter_package.param");
                        data = mapper.readerFor(new TypeReference<Map<String, String>>() {
                        }).readValue(inputStream);
                    } else {
                        final byte[] dn = download(user, elevNo, callback);
                        // A null result means download has already reported the error, so the
                        // thread returns without a second callback.
                        if (dn == null) {
                            return;
                        }

                        LogModel.i("YT**ParameterPackageLoader", "dn," + StringUtils.ByteArrayToString(dn));
                        data = mapper.readerFor(new TypeReference<Map<String, String>>() {
                        }).readValue(dn);
                    }


                    for (String key : data.keySet()) {
                        // For example, key "1A" with value "FF" becomes address 26 with value 255.
                        // A string that is not valid hex throws and ends in the parse-error
                        // branch.
                        int address = ConvertUtils.hexString2Int(key);
                        String s = data.get(key);
                        assert s != null;
                        int value = ConvertUtils.hexString2Int(s);
                        elementList.add(new PackageElement(address, value));
                    }

                    Collections.sort(elementList, new Comparator<PackageElement>() {
                        @Override
                        public int compare(PackageElement o1, PackageElement o2) {
                            // Sorts in ascending address order. For example, addresses 5 and 3
                            // give 2, so address 3 comes first.
                            return o1.address - o2.address;
                        }
                    });

                    callback.onPackage(elementList);
                } catch (Exception e) {
                    LogUtils.e(e);
                    LogModel.printEx("YT**ParameterPackageLoader", e);
                    // Every failure caught here, including a failed asset read, is reported as a
                    // parse error with the same generic message.
                    callback.onError(PackageErrors.Parse, ActivityUtils.getString(R.string.parse_param_package));
                }
            }
        }).start();
    }

    /**
     * Sends the device id, elevator number and user name as JSON in a blocking POST, so this must
     * run off the main thread, as load does. Returns the raw body bytes. After reporting NoPackage
     * or Network it returns null instead.
     */
    private static byte[] download(User user, String elevNo, LoadCallback callback) {
        ObjectMapper mapper = new ObjectMapper();
        PackageRequest request = new PackageRequest(user.getDeviceID(), elevNo, user.getUser());
        try {
            LogUtils.d("start download package", mapper.writeValueAsString(request));

            byte[] get = mapper.writeValueAsBytes(request);
            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(get, MediaType.get("application/json"));
            Request getRequest = new Request.Builder()
                    .url("https://service.example/phone/param/downloadPackage.do")
                    .header("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Response response = client.newCall(getRequest).execute();

            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("response body is null");
            }
            final byte[] rawData = body.bytes();

            // A code/msg response means the server has no package for this elevator
            try {
                // If the bytes deserialize into a NetResponse, its message is reported as
                // NoPackage. Any exception here means the body is kept as package data.
                final NetResponse resp = mapper.readValue(rawData, NetResponse.class);
                callback.onError(PackageErrors.NoPackage, resp.getMessage());
                LogModel.i("YT**ParameterPackageLoader", "NetResponse," + resp.getMessage());
                return null;
            } catch (Exception ignored) {
                LogUtils.d("not code/msg format data");
            }

            LogUtils.d(com.blankj.utilcode.util.StringUtils.format("got data from url: %s", "https://service.example/phone/param/downloadPackage.do"));
            return rawData;
        } catch (IOException e) {
            // Any IOException is reported as a network failure. This covers a request that fails
            // to serialize, a failed call and a null body.
            callback.onError(PackageErrors.Network, ActivityUtils.getString(R.string.network_failed));
            return null;
        }
    }
}
