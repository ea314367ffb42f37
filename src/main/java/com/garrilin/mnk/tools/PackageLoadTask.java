/*
 * Builds a list of address/value pairs from a JSON map of hex strings and hands it, sorted by
 * address, to the callback. In mock mode the map is read from a bundled asset. Otherwise the bytes
 * come from ReadPackageLoader.download, which reports its own failures and returns null. The
 * fields context, user, elevNo and callback must be set before run is called. Any exception while
 * reading or parsing ends in a Parse error on the callback, and onPackage is not called.
 */
package com.garrilin.mnk.tools;

import android.content.Context;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.parameterPackage.LoadCallback;
import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.database.User;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

class PackageLoadTask implements Runnable {
    Context context;
    User user;
    String elevNo;
    LoadCallback callback;

    @Override
    public void run() {
        ObjectMapper mapper = new ObjectMapper();
        List<PackageElement> list = new ArrayList<>();
        try {
            Map<String, String> params;
            if (DebugContext.getGlobalContext().isMock()) {
                InputStream inputStream = context.getAssets().open("parameter_package.param");
                params = mapper.readerFor(new TypeReference<Map<String, String>>() {
                }).readValue(inputStream);
            } else {
                byte[] source = ReadPackageLoader.download(user, elevNo, callback);
                // A null result means download has already sent a Network or NoPackage error to
                // the callback, so returning here avoids reporting twice.
                if (source == null) return;
                params = mapper.readerFor(new TypeReference<Map<String, String>>() {
                }).readValue(source);
            }
            for (String key : params.keySet()) {
                // Keys and values are both hex strings; for example, the key "1A" gives address
                // 26.
                int address = ConvertUtils.hexString2Int(key);
                LogModel.i("YT**ReadPackageLoader", "address" + ":" + address);
                String hexValue = params.get(key);
                // A missing value falls into the catch below and is reported as a parse error.
                if (hexValue == null) throw new AssertionError();
                int value = ConvertUtils.hexString2Int(hexValue);
                list.add(new PackageElement(address, value));
            }
            // Orders the elements by ascending address, so address 0x10 comes before 0x1A.
            Collections.sort(list, new Comparator<PackageElement>() {
                @Override
                public int compare(PackageElement o1, PackageElement o2) {
                    return o1.address - o2.address;
                }
            });
            callback.onPackage(list);
        } catch (Exception e) {
            LogUtils.e(e);
            callback.onError(PackageErrors.Parse, ActivityUtils.getString(R.string.parse_param_package));
        }
    }
}
