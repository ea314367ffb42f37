/*
 * Shows live elevator status: building height, the current fault code with its text from a JSON
 * code list, unit identifiers, and an SDS table comparing target and measured pulse positions. A
 * one-second Timer runs initData() on a background thread, which reads registers through EntRW
 * into shared fields and then posts message 1. The main-looper handler copies those fields into
 * the views. The isStop flag, set by lifecycle callbacks and by errors, suspends the polling
 * without cancelling the timer. prepare() loads the fault-code JSON and the title on a separate
 * thread, and getACD() relies on that JSON once it is loaded.
 */
package zaltafen.yt.ytentann.activity;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.SDSUtil;
import zaltafen.yt.ytentann.SdsAdapter;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytpda.YTFunction;

public class EntStateActivity extends Local09Activity {
    /**
     * Set from the timer thread, the handler path and lifecycle callbacks; while true the timer
     * keeps firing but each tick does nothing.
     */
    private boolean isStop = false;
    private Timer timer;
    private TextView tv_height, tv_acd, tv_version, tv_acd_info;
    private ListView lv_sds;
    private String height, acd, acdInfo, auth;
    /**
     * Rebuilt on every tick by sdsInfo() and handed to a new SdsAdapter in handler case 1; the
     * first row is a header of column labels.
     */
    private List list;
    private String strJson;
    /**
     * Replaced on each tick with the unit identifiers and shown in tv_version; when a read fails
     * midway it holds only the lines appended so far.
     */
    private StringBuilder sb = new StringBuilder();
    private String mfg_no="";

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ent_state;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            timer = new Timer();
            // The first poll runs one second after setup and then repeats every second on the
            // timer's own thread.
            timer.schedule(task, 1000, 1000);
            initTitle(getString(R.string.el_statue), handler);
            prepare();
        } catch (Exception e) {
            // A setup failure stops polling before any tick runs and reports the error through the
            // dialog path (message 81).
            isStop = true;
            handler.sendMessage(handler.obtainMessage(81, e.toString()));
        }
    }

    //加载ACD数据并设置作番标题
    private void prepare() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // strJson stays unset until this thread finishes, so getACD() calls from early
                    // ticks can find no fault text.
                    strJson = YTModel.getJsonStr("acd.yt", EntStateActivity.this);
                    mfg_no = EntModel.getNumEnt();
                    setTitle(mfg_no,handler);
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    private void initView() {
        tv_height = (TextView) findViewById(R.id.tv_height);
        lv_sds = (ListView) findViewById(R.id.lv_sds);
        tv_acd = (TextView) findViewById(R.id.tv_acd);
        tv_acd_info = (TextView) findViewById(R.id.tv_acd_info);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendMessage(handler.obtainMessage(2));
            }
        });
    }

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // When initData() throws, polling stops and the error is shown as a dialog; only
            // onResume() clears the flag again.
            if (!isStop) {
                try {
                    initData();
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                }
            }
        }
    };

    private void initData() throws Exception {
        String str = new YTFunction(mContext).getBuildingHeight("ENT");
        // The reading is divided by 1000 and rounded half-up to three decimals, so "2500" becomes
        // "2.500 m". A non-numeric string throws and stops polling.
        double i = Double.parseDouble(str) / 1000;
        BigDecimal bd = new BigDecimal(i);
        height = bd.setScale(3, RoundingMode.HALF_UP) + " m";
        // ACDの情報
        acd = EntRW.read("C90D", 1, 80); // 故障ACD
        //根据acd获取对应的错误信息
        acdInfo = getACD(acd);

        // Failures in this block are only logged, so a bad identifier or authentication read does
        // not stop polling or the SDS update below.
        try {
            sb = new StringBuilder();
            sb.append("作番："+EntModel.getNumEnt());
            sb.append("\nU31："+EntModel.getU31());
            sb.append("\nPCB："+EntModel.getPcbNo());
            // 認証終了状態
            auth = EntRW.read("E199", 3, 80);
        } catch (Exception e) {
            LogModel.printEx("YT**EntStateActivity", e);
        }
        
        // SDS
        sdsInfo();
    }

    /*
     * 1.目標値を計算する
     * 2.SDS実測値を読み込む
     * 3.目標値とSDS実測値比較し、調整をすべきかを判断
     * 4.表示するリストを作成する
     *
     * */
    private void sdsInfo() throws Exception {
        // The table order is the header, SDS1U, then SDS2U and SDS2D only on two-stage units, then
        // SDS1D.
        list = new ArrayList<SDSUtil>();
        SDSUtil sdsUtil = new SDSUtil();
        sdsUtil.setName("SDS");
        sdsUtil.setValue_t(getString(R.string.theoretical_value));
        sdsUtil.setValue_a(getString(R.string.actual_value));
        sdsUtil.setValue_c(getString(R.string.corrected_value));
        list.add(sdsUtil);
        // The value "81" at this address turns on the second-stage rows below.
        String s2343 = EntRW.read("2343", 1, 80);

        //2001 : 階数
        String strFloor = EntRW.read("2001", 1, 80);
        // The floor count is read as hex and later selects the last per-floor position entry.
        int fl = Integer.valueOf(strFloor,16);

        //20D9 : LOWS平均値
        String strLowS = EntRW.read("20D9", 2, 80);
        //20E0 : 1ステージ スタート完了パルス
        String strLows123 = EntRW.read("20E0", 6, 80);
        // The two bytes are swapped before parsing, so "E803" becomes 0x03E8 = 1000; this value is
        // the divisor for every pulse conversion.
        int lows = Integer.parseInt(strLowS.substring(2, 4) + strLowS.substring(0, 2), 16);
        int low1 = getValue(strLows123.substring(0, 6), lows);
        int low2 = getValue(strLows123.substring(6, 12), lows);
        // The two start-complete pulses are averaged and snapped to a target. For example, 280 and
        // 340 average to 310, which snaps to 300.
        int tv1 = (low1 + low2) / 2;
        tv1 = getValue(tv1);
        // The tolerance is 60% of the smaller distance from the target to either pulse. With 280
        // and 340 against 300 it is min(20, 40) * 0.6 = 12.
        int dev1 = (int)(Math.min(Math.abs(tv1 - low1), Math.abs(low2 - tv1))*0.6);

        //SDS実測値-Up
        String strSds1u = EntRW.read("D300", 6, 80); //SDS1実測値
        String strUpDB = EntRW.read("2003", 3, 80);
        // Position entries are three bytes each from 0x2003, so fl = 10 gives 0x2003 + 27 =
        // 0x201E. The address is formatted as lowercase hex ("201e").
        int stage1u = 0x2003 + (fl - 1) * 0x03;
        String hex1u = String.format("%x", stage1u);
        String strUp = EntRW.read(hex1u, 3, 80);
        // The measured up value is the last-floor position minus the second 3-byte half of the
        // SDS1 reading, both converted with the same divisor.
        int av1u = getValue(strUp.substring(0, 6), lows) - getValue(strSds1u.substring(6, 12), lows);
        String val1u = "";
        // A correction text is produced only when the measured value is outside the tolerance.
        // With target 300 and tolerance 12, a measurement of 320 needs correction and 310 does
        // not.
        if (Math.abs(av1u - tv1) > dev1) {
            val1u = getCorrection(tv1,av1u,2);
        } else {
            val1u = getString(R.string.no_need);
        }
        SDSUtil sdsUtil1u = new SDSUtil();
        sdsUtil1u.setName("SDS1U");
        sdsUtil1u.setValue_t(tv1+"");
        sdsUtil1u.setValue_a(av1u+"");
        sdsUtil1u.setValue_c(val1u+"");
        list.add(sdsUtil1u);
        if ("81".equals(s2343)) {
            // 2ステージ
            String strLows2 = EntRW.read("20E6", 6, 80);
            int low1_2 = getValue(strLows2.substring(0, 6), lows);
            int low2_2 = getValue(strLows2.substring(6, 12), lows);
            int tv2 = (low1_2 + low2_2) / 2;
            tv2 = getValue(tv2);
            int dev2 = (int)(Math.min(Math.abs(tv2 - low1_2), Math.abs(low2_2 - tv2))*0.6);

            String strSds2u = EntRW.read("D306", 6, 80);
            // The second stage uses the same last-floor position as stage one but the SDS2 reading
            // and stage-two target and tolerance.
            int av2u = getValue(strUp.substring(0, 6), lows) - getValue(strSds2u.substring(6, 12), lows);
            String val2u = "";
            if(Math.abs(av2u - tv2) > dev2 ){
                val2u = getCorrection(tv2,av2u,2);
            } else {
                val2u = getString(R.string.no_need);
            }
            SDSUtil sdsUtil2u = new SDSUtil();
            sdsUtil2u.setName("SDS2U");
            sdsUtil2u.setValue_t(tv2+"");
            sdsUtil2u.setValue_a(av2u+"");
            sdsUtil2u.setValue_c(val2u+"");
            list.add(sdsUtil2u);

            // The down value is the first half of the SDS reading minus the first entry of the
            // position table (0x2003).
            int av2d = getValue(strSds2u.substring(0,6),lows) - getValue(strUpDB.substring(0, 6),lows);
            String val2d;
            if(Math.abs(av2d -tv2) > dev2) {
                val2d = getCorrection(tv2,av2d,1);
            } else {
                val2d = getString(R.string.no_need);
            }
            SDSUtil sdsUtil2d = new SDSUtil();
            sdsUtil2d.setName("SDS2D");
            sdsUtil2d.setValue_t(tv2+"");
            sdsUtil2d.setValue_a(av2d+"");
            sdsUtil2d.setValue_c(val2d+"");
            list.add(sdsUtil2d);
        }

        //SDS実測値-Down
        int av1d = getValue(strSds1u.substring(0,6),lows) - getValue(strUpDB.substring(0, 6),lows);
        // The first-stage down value computed just above is checked against the stage-one target
        // and tolerance, in the same way as SDS1U.
        String val1d;
        if(Math.abs(av1d -tv1) > dev1) {
            val1d = getCorrection(tv1,av1d,1);
        } else {
            val1d = getString(R.string.no_need);
        }
        SDSUtil sdsUtil1d = new SDSUtil();
        sdsUtil1d.setName("SDS1D");
        sdsUtil1d.setValue_t(tv1+"");
        sdsUtil1d.setValue_a(av1d+"");
        sdsUtil1d.setValue_c(val1d+"");
        list.add(sdsUtil1d);
    }


    //3バイトのパルス値（リトルエンディアン）を換算する
    private int getValue(String value, int coef) {
        // The 3-byte hex string is reversed byte by byte, then scaled by 125/coef. For example,
        // "E80300" becomes 0x0003E8 = 1000, and with coef 1000 the result is 125. Even 0xFFFFFF *
        // 125 still fits in an int. A coef of 0 throws, which stops polling.
        StringBuilder str = new StringBuilder();
        for (int i = 3; i > 0; i--) {
            str.append(value.substring(i * 2 - 2, i * 2));
        }
        return Integer.parseInt(str.toString(), 16) * 125 / coef;
    }

    //目標値を設定する
    private int getValue(int oldValue){
        // Only averages inside one of these bands are snapped to a target. Values between bands,
        // such as 470, are returned unchanged.
        if (150 <= oldValue && oldValue <= 450) {
            return 300;
        }
        if (500 <= oldValue && oldValue <= 700) {
            return 600;
        }
        if (800 <= oldValue && oldValue <= 1000) {
            return 900;
        }
        if (1900 <= oldValue && oldValue <= 2100) {
            return 2000;
        }
        if (2400 <= oldValue && oldValue <= 2600) {
            return 2500;
        }
        return oldValue;
    }

    private String getCorrection(int tv,int av,int flag){
        // Flag 1 (down rows) reports "down" when the measurement exceeds the target; flag 2 (up
        // rows) reverses this. For target 300 and measurement 320, flag 1 gives down by 20 and
        // flag 2 gives up by 20.
        if (flag == 1){
            if(av > tv){
                return String.format(getString(R.string.down),av-tv);
            } else {
                return String.format(getString(R.string.up),tv-av);
            }
        } else {
            if(av > tv){
                return String.format(getString(R.string.up),av-tv);
            } else {
                return String.format(getString(R.string.down),tv-av);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses the ticks; the timer thread keeps running until onDestroy().
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restarts polling, even after an error had stopped it.
        isStop = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Cancelling the timer ends the background ticks; the null check covers a destroy that
        // happens before initViews() created the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Bound to the main looper, so all view updates here run on the UI thread whatever thread
     * posted the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity starts finishing are dropped, so no dialog
            // or view update targets a closing screen.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        tv_height.setText(height);
                        tv_acd.setText(acd);
                        tv_acd_info.setText(acdInfo);
                        // A new adapter is built on every tick from the list most recently
                        // produced by the timer thread.
                        SdsAdapter adapter = new SdsAdapter(EntStateActivity.this, list);
                        lv_sds.setAdapter(adapter);
                        tv_version.setText(sb.toString());
                        break;
                    case 2:
                        ToastUtils.showLong(mContext, auth);
                        break;
                    case 80:
                    case 81:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                // Any failure while handling a message is shown as a toast instead of propagating
                // out of the looper.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };



    /**
     * ACD一覧から該当するACDの内容を取得する
     */
    private String getACD(String code) {
        String data = "";
        // An empty JSON string means no code list, so the fault text stays empty.
        if("".equals(strJson)){
            return data;
        }
        SharedPreferences preferences = getSharedPreferences("FLAG", MODE_PRIVATE);
        // The language flag defaults to 1; 1 selects the "ENT" array and 2 selects "ENT_en". Any
        // other value matches no case and returns an empty string.
        int flag = preferences.getInt("CH_EN", 1);

        try {
            JSONObject jsonObject = new JSONObject(strJson).getJSONObject("Data");
            String ent = "ENT";
            String ent_en = "ENT_en";

            switch (flag) {
                case 1:
                    JSONArray jsonArray = jsonObject.getJSONArray(ent);
                    // A linear search that returns the Content of the first entry whose ACD equals
                    // the code.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject acdItem = jsonArray.getJSONObject(i);
                        String acd = acdItem.getString("ACD");
                        if (code.equals(acd)) {
                            data = acdItem.getString("Content");
                            return data;
                        }
                    }
                    break;
                case 2:
                    JSONArray jsonArray_en = jsonObject.getJSONArray(ent_en);
                    for (int i = 0; i < jsonArray_en.length(); i++) {
                        JSONObject acdItem = jsonArray_en.getJSONObject(i);
                        String acd = acdItem.getString("ACD");
                        if (code.equals(acd)) {
                            data = acdItem.getString("Content");
                            return data;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**EntStateActivity", e);
        }
        // Reached when no entry matches or when parsing failed (the error is logged), so callers
        // get an empty string rather than an exception.
        return data;
    }

}
