/*
 * A test screen that wires buttons on activity_test to small experiments and logs what they
 * produce. One button writes a fixed hex string through DataModel.save under the name "mfg", one
 * XORs a user-typed hex number with a constant and shows the result, and one builds nested
 * fastjson structures on a background thread. onCreate inflates the layout and sets the first
 * listener, then getAddress, getBase and test attach the rest, so every view id they look up must
 * exist in that layout.
 */
package zaltafen.yt.zaltafen.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.DataModel;
import zaltafen.yt.util.LogModel;

public class TestActivity extends LocalActivity {

    /**
     * Bound to the main looper; handleMessage only defers to the default behaviour.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Holds the spinner choice as a 1-based string, so "1" matches the first item before any
     * selection arrives.
     */
    private String node = "1";
    /**
     * Set to true by the start button and to false by the stop button.
     */
    boolean isStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Button bt_test = findViewById(R.id.bt_test);
        LogModel.i("YT**TestActivity", "".replace("\n", ",").trim());
        bt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //回车换成“，”，去掉首尾空格后以“，”分隔
                String s = "".replace("\n", ",").trim();
                // The normalised text is split on commas and only the number of pieces is logged.
                String[] strings = s.split(",");
                LogModel.i("YT**TestActivity", "len:" + strings.length);
                String st="CE78314133393536368112818115169566191A1B1C1D1E1F2041CE780081810081000055AA8100FFFF81000000000000000000000000000C00CE000000000000000000002106212106210000000000000000000000000000000055AA5A55AA9566EDF6008100195123770000000037A5000000000000000046000C00CE000000000000000000005344414141335233534443414232524100000000000000000000000000000000444C4E41433252494D50555342375241535542534234523244535053433352300C00CE140240210621213833210323173833210323210611143039008181810021062114114781";
                StringBuilder sb=new StringBuilder();
                // The loop cuts the hex string into two-character pairs, one per line, so "AB12"
                // becomes "AB\n12\n"; length()/2 rounds down, so an odd trailing character would
                // be dropped.
                for (int i=0;i<st.length()/2;i++){
                    sb.append(st.substring(i*2,i*2+2)).append("\n");
                }
                try {
                    // The bytes use the platform default charset; a failed save is only logged and
                    // the click ends normally.
                    DataModel.save(sb.toString().getBytes(), "mfg");
                } catch (Exception e) {
                    LogModel.printEx("YT**TestActivity", e);
                }
            }
        });
        // Each call finds its own views and attaches listeners, so the order only matters in that
        // all must run after setContentView.
        getAddress();
        getBase();
        test();
    }

    private void getBase() {
        EditText et_mfg = findViewById(R.id.et_mfg);
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // The adapter position i is 0-based, so selecting the third item stores "3".
                node = (i + 1) + "";
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
        Button bt_base = findViewById(R.id.bt_base);
        bt_base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread() {
                    @Override
                    public void run() {

                    }
                }.start();
            }
        });
    }

    private void getAddress() {
        EditText et_input = findViewById(R.id.et_input);
        Button bt_ok = findViewById(R.id.bt_ok);
        TextView tv_show = findViewById(R.id.tv_show);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String temp = et_input.getText().toString();
                String param;
                // Empty text, non-hex characters or a value beyond Long.MAX_VALUE throw
                // NumberFormatException; the handler logs it and returns, leaving tv_show
                // unchanged.
                try {
                    param = getParam(temp);
                } catch (NumberFormatException e) {
                    LogModel.printEx("YT**TestActivity", e);
                    return;
                }
                tv_show.setText("" + param);
            }
        });
    }

    /**
     * Parses the text as base-16, XORs it with the constant and formats at least eight uppercase
     * hex digits, zero-padded: "0" gives "036F6C60" and "36F6C60" gives "00000000". A negative
     * input such as "-1" yields a negative long, which %X prints as sixteen two's-complement
     * digits.
     */
    public static String getParam(String param) {
        long input = Long.parseLong(param, 16);
        long baseAddress = 0x36F6C60;
        String s = String.format("%08X", input ^ baseAddress);
        LogModel.i("YT**TestActivity", s);
        return s;
    }

    private void test() {
        Button bt_start = findViewById(R.id.bt_start);
        bt_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isStart = true;
                // The JSON work runs off the UI thread; any exception is logged and the thread
                // ends.
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            Map<String, Object> map2 = new HashMap<>();


                            List<Object> data = new ArrayList<>();

                            // Two entries are built, with "mfg" set to "RD0" and "RD1".
                            for (int j = 0; j < 2; j++) {
                                Map<String, Object> map3 = new HashMap<>();
                                map3.put("mfg", "RD" + j);

                                String temp = "101112131415";

                                // The pair split turns "101112131415" into six strings, "10"
                                // through "15".
                                int len = temp.length() / 2;
                                List<String> crFunc = new ArrayList<>();
                                for (int i = 0; i < len; i++) {
                                    crFunc.add(temp.substring(i * 2, i * 2 + 2));
                                }
                                JSON.parseArray(JSON.toJSONString(crFunc));
                                String toJSONString = JSON.toJSONString(crFunc);
                                LogModel.i("YT**TestActivity", toJSONString);
                                // The singleton list holds just the JSON text, so the loop logs
                                // that string once more.
                                List<String> singletonList = Collections.singletonList(toJSONString);
                                for (int i = 0; i < singletonList.size(); i++) {
                                    LogModel.i("YT**TestActivity", singletonList.get(i));
                                }

                                // Stored as a parsed array rather than the JSON string, so it
                                // nests as an array in the final output.
                                map3.put("data", JSON.parseArray(toJSONString));
                                data.add(map3);
                            }
                            JSONArray parseArray = JSON.parseArray(JSON.toJSONString(data));

                            map2.put("data", parseArray);

                            // Removing every backslash from the serialised map strips any
                            // escaping, giving output shaped like
                            // {"data":[{"mfg":"RD0","data":["10",...]},...]}, with key order
                            // following the HashMap.
                            String s = JSON.toJSONString(map2).replace("\\", "");
                            LogModel.i("YT**TestActivity", s);
                        } catch (Exception e) {
                            LogModel.printEx("YT**TestActivity", e);
                        }
                    }
                }.start();
            }
        });
        Button bt_stop = findViewById(R.id.bt_stop);
        bt_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isStart = false;
            }
        });
    }
}
