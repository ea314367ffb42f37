/*
 * Reports whether a string parses as a JSON object, returning false for null or any parse failure
 * and logging the error; a JSON array such as "[1]" also returns false.
 */
package com.fenvoto.model.https;

import com.alibaba.fastjson.JSON;

import zaltafen.yt.util.LogModel;

public class HttpModel {

    /**
     * 是否Json数据
     */
    public static boolean isJson(String resultString) {
        if (resultString == null) {
            return false;
        }
        try {
            JSON.parseObject(resultString);
            return true;
        } catch (Exception e) {
            LogModel.i("YT**HttpModel", e.toString());
            return false;
        }
    }
}
