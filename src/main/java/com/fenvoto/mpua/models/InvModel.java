/*
 * Drives inverter parameters through a command and response area in controller memory via Y15RW,
 * and loads inverter lookup tables from app assets. A read or write puts a command word plus the
 * parameter code at 0x4078E0, waits, then polls 0x4078D0 in readInv until the code is echoed back.
 * The value is the four hex digits after the echoed code. The asset helpers join a file's lines
 * into one string. They decrypt every file except inv_fault.yt before parsing, then scan the JSON
 * array for matching entries.
 */
package com.fenvoto.mpua.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvoto.model.base.AESModel;
import com.fenvoto.mpua.Y15Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;

/**
 * 变频器操作
 */
public class InvModel {

    /**
     * Requires DIP switch SW1 according to Y15Model.isSW1 before writing the "8004" command. It
     * never returns normally: both outcomes reach the caller as an exception whose message is a
     * localized string, and the second one is the success text.
     */
    public static void upload(Context context) throws Exception {

        if (!Y15Model.isSW1()) {
            throw new Exception(context.getString(R.string.dip_sw1_on));
        }

        long addr = 0x4078E0L;
        Y15RW.writeAddr(addr, 2, "8004");
        Thread.sleep(100);

        throw new Exception(context.getString(R.string.successfully));
    }

    /**
     * 填写参数，返回读回的参数值
     */
    public static String writeModel(String code, String value) throws Exception {

        // First selects the parameter with "8002" + code, as a read does, then writes "8000" +
        // code + value as 6 bytes. Code and value must therefore be four hex digits each. The
        // returned string is the value read back after the write.
        Thread.sleep(100);
        long addr = 0x4078E0L;
        Y15RW.writeAddr(addr, 4, "8002" + code);
        Thread.sleep(100);
        Y15RW.writeAddr(addr, 6, "8000" + code + value);
        return readInv(code).substring(10, 14);
    }

    /**
     * Read the value of parameter
     */
    public static String readModel(String code) throws Exception {

        // Normalizes the code to four uppercase hex digits, so "1a" becomes "001A" and matches the
        // echo compared in readInv. It waits 200 ms before polling.
        String mCode = String.format("%04X", Integer.parseInt(code, 16));
        Thread.sleep(100);
        long addr = 0x4078E0L;
        Y15RW.writeAddr(addr, 4, "8002" + mCode);
        Thread.sleep(200);
        return readInv(mCode).substring(10, 14);
    }

    /**
     * 读取参数（短延时）
     */
    public static String readModel1(String code) throws Exception {

        // Uses the same sequence as readModel with 40 ms waits. It does no normalization, so the
        // caller must pass exactly four uppercase hex digits.
        Thread.sleep(40);
        long addr = 0x4078E0L;
        Y15RW.writeAddr(addr, 4, "8002" + code);
        Thread.sleep(40);
        return readInv(code).substring(10, 14);
    }

    /**
     * Response layout: characters 6 to 10 echo the code and 10 to 14 hold the value. Each pass
     * reads up to 10 times, 10 ms apart, stopping at a match. The second pass re-reads, so even
     * after an early match the returned string comes from a fresh read. If no read matches, the
     * last read is returned as it is.
     */
    public static String readInv(String code) throws Exception {
        int i = 0;
        String mRead;
        do {
            mRead = Y15RW.readAddr(0x4078D0L, 4);
            LogModel.i("YT**InvModel", "r1," + i + "," + mRead.substring(6, 14));
            if (code.equals(mRead.substring(6, 10))) {
                break;
            }
            Thread.sleep(10);
            i++;
        } while (i < 10);
        i = 0;
        do {
            mRead = Y15RW.readAddr(0x4078D0L, 4);
            LogModel.i("YT**InvModel", "r2," + i + "," + mRead.substring(6, 14));
            if (code.equals(mRead.substring(6, 10))) {
                break;
            }
            Thread.sleep(10);
            i++;
        } while (i < 10);
        return mRead;
    }

    /**
     * 获取故障，原因及处理方式
     *
     * @param context 上下文
     * @param code    故障代码
     */
    public static Map getContent(Context context, String code) throws IOException, JSONException {

        // inv_fault.yt is parsed as plain JSON without decryption. The whole array is scanned, so
        // a later entry with the same code overwrites an earlier one. The map is empty when the
        // code is not found.
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager
                .open("inv_fault.yt")));
        String line;
        while ((line = bf.readLine()) != null) {
            sb.append(line);
        }
        String json = sb.toString();
        JSONArray array = new JSONArray(json);
        JSONObject obj;
        for (int i = 0; i < array.length(); i++) {
            obj = array.getJSONObject(i);
            String des = obj.getString("code");
            if (!TextUtils.isEmpty(des) && des.equals(code)) {
                map.put("content", obj.getString("content"));
                map.put("way", obj.getString("way"));
            }
        }
        return map;
    }

    /**
     * 读取电流名称,标签名称，单位，具体参数，地址
     * cp_current
     */
    public static Bundle getCurrent(Context context, String currentName) throws IOException, JSONException {

        Bundle bundle = new Bundle();
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager
                .open("cp_current")));
        String line;
        while ((line = bf.readLine()) != null) {
            sb.append(line);
        }
        String json = sb.toString();
        // cp_current is stored encrypted and must be decrypted before it parses as a JSON array.
        json = AESModel.decrypt(json, YTConstants.IV, YTConstants.IV);
        JSONArray array = new JSONArray(json);
        LogModel.i("YT**InvModel", json);
        JSONObject obj;
        for (int i = 0; i < array.length(); i++) {
            obj = array.getJSONObject(i);
            String currentName1 = obj.getString("name");
            // A match fills name, mpu, inv, parse, unit, min and max. The last matching entry
            // wins, and an unknown name returns an empty Bundle.
            if (!TextUtils.isEmpty(currentName1) && currentName1.equals(currentName)) {
                bundle.putString("name", currentName);
                bundle.putString("mpu", obj.getString("mpu"));
                bundle.putString("inv", obj.getString("inv"));
                bundle.putString("parse", obj.getString("parse"));
                bundle.putString("unit", obj.getString("unit"));
                bundle.putString("min", obj.getString("min"));
                bundle.putString("max", obj.getString("max"));
            }
        }
        return bundle;
    }

    /**
     * Follows the same pattern as getCurrent on the decrypted inv_state asset, keeping only name,
     * inv, parse and unit for the matching entry.
     */
    public static Bundle getInvState(Context context, String stateName) throws IOException, JSONException {

        Bundle bundle = new Bundle();
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager
                .open("inv_state")));
        String line;
        while ((line = bf.readLine()) != null) {
            sb.append(line);
        }
        String json = sb.toString();
        json = AESModel.decrypt(json, YTConstants.IV, YTConstants.IV);
        JSONArray array = new JSONArray(json);
        LogModel.i("YT**InvModel", json);
        JSONObject obj;
        for (int i = 0; i < array.length(); i++) {
            obj = array.getJSONObject(i);
            String currentName1 = obj.getString("name");
            if (!TextUtils.isEmpty(currentName1) && currentName1.equals(stateName)) {
                bundle.putString("name", stateName);
                bundle.putString("inv", obj.getString("inv"));
                bundle.putString("parse", obj.getString("parse"));
                bundle.putString("unit", obj.getString("unit"));
            }
        }
        return bundle;
    }

    /**
     * Returns the whole decrypted inv_state array, so a caller can list every state instead of
     * looking one up by name.
     */
    public static JSONArray getInvState(Context context) throws IOException, JSONException {

        Bundle bundle = new Bundle();
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager
                .open("inv_state")));
        String line;
        while ((line = bf.readLine()) != null) {
            sb.append(line);
        }
        String json = sb.toString();
        json = AESModel.decrypt(json, YTConstants.IV, YTConstants.IV);
        return new JSONArray(json);
    }

    /**
     * 16进制地址
     */
    public static List getInvLearn(Context context) throws IOException, JSONException {

        // Collects the non-empty "inv" strings from the decrypted inv_learn asset in file order.
        // Entries with an empty value are skipped.
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager
                .open("inv_learn")));
        String line;
        while ((line = bf.readLine()) != null) {
            sb.append(line);
        }
        String json = sb.toString();
        json = AESModel.decrypt(json, YTConstants.IV, YTConstants.IV);
        JSONArray array = new JSONArray(json);
        LogModel.i("YT**InvModel", json);
        JSONObject obj;
        for (int i = 0; i < array.length(); i++) {
            obj = array.getJSONObject(i);
            String addr = obj.getString("inv");
            if (!TextUtils.isEmpty(addr)) {
                list.add(addr);
            }
        }
        return list;
    }

}
