/*
 * Runs a fixed remedy-data request on a background thread and logs fields cut from each returned
 * record. It fills a Bundle with set mfg, version, func and remark values, passes it with the
 * activity's context to RemedyModel.getDataFunc, parses the returned msg_content string as JSON
 * and walks that object's msg_content array.
 */
package zaltafen.yt.zaltafen;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.mpua.models.RemedyModel;

import zaltafen.yt.util.LogModel;

class RemedyThread extends Thread {

    /**
     * Must be assigned before start(), since run reads its mContext.
     */
    HelpActivity activity;

    @Override
    public void run() {
        super.run();
        try {
            String mfg = "3J86376";
            String remark = "INVSF2R10.00.0,YV,1B";
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("mpu_version", "MPBSF3R19.00.0");
            bundle.putString("func", "F005");
            bundle.putString("remark", remark);
            Bundle bundle1 = RemedyModel.getDataFunc(activity.mContext, bundle);
            String msg_content = bundle1.getString("msg_content");
            JSONObject object = JSON.parseObject(msg_content);
            JSONArray array = object.getJSONArray("msg_content");

            // log fixed-position fields of each returned record
            for (int i = 0; i < array.size(); i++) {
                String content = array.getString(i);
                // Fields are taken at fixed offsets, so each record needs at least 40 characters;
                // a shorter one throws and is rethrown as a RuntimeException, ending the thread.
                String temp = content.substring(22, 26);
                LogModel.i("YT**HelpActivity",temp+","+content);
                String address = content.substring(30, 38);
                String value = content.substring(38, 40);
                LogModel.i("YT**HelpActivity", address + "," + value);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }
}
