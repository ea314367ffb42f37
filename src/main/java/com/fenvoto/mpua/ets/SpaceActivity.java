/*
 * Polls a device through ETSData once a second on a Timer thread and shows twenty hex readings as
 * decimal millimetres in a two-section list. flag chooses which ten are read on each tick: readA
 * fills the fields ending in _a, readB fills the others, and the two state buttons switch flag.
 * After every tick the task posts message 11, and the UI-thread handler rebuilds the ListView from
 * getList1 or getList2 for the current flag, while messages 0 and 10 carry errors. stop is set
 * from the UI thread and the lifecycle callbacks; it makes the task skip ticks and cuts a read
 * pass short between requests.
 */
package com.fenvoto.mpua.ets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;

public class SpaceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private Button bt_a_state, bt_b_state;
    private ListView lv_space;
    /**
     * Progress view. It is made visible when polling starts or the tab changes, and hidden when
     * the handler processes message 0, message 10 or message 11 with flag 1 or 2.
     */
    private View show;

    /**
     * Each reading is kept as display text such as "500 mm"; the _a fields belong to flag 1 and
     * the rest to flag 2. All start null, and a read that fails or returns other than four
     * characters leaves the previous text in place.
     */
    private String d1_d2, d1_d2_a, d2_d3, d2_d3_a, u1_u2, u1_u2_a, u2_u3, u2_u3_a,
            ua1_ub1, ua1_ub1_a, ua2_ub2, ua2_ub2_a, ua3_ub3, ua3_ub3_a,
            da1_db1, da1_db1_a, da2_db2, da2_db2_a, da3_db3, da3_db3_a;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_space);
    }

    @Override
    public void initViews() {
        show = findViewById(R.id.show);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        bt_a_state = (Button) findViewById(R.id.bt_a_state);
        bt_b_state = (Button) findViewById(R.id.bt_b_state);
        lv_space = (ListView) findViewById(R.id.lv_space);
    }

    @Override
    public void initListeners() {
        iv_back.setOnClickListener(this);
        bt_a_state.setOnClickListener(this);
        bt_b_state.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The progress view stays up until the handler processes the outcome of the first tick.
        show.setVisibility(View.VISIBLE);
        timer = new Timer();
        // First run after one second, then one run every second. Runs happen on the Timer's own
        // thread, so their results reach the views only through handler.
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Set before finish so that a pass already under way stops at its next check
                // instead of issuing further requests.
                stop = true;
                finish();
                break;
            case R.id.bt_a_state:
                // Only the flag changes here. The next tick reads through readA, and the 11
                // message after it shows getList1; until then the list keeps the other tab's rows
                // behind the progress view.
                flag = 1;
                show.setVisibility(View.VISIBLE);
                bt_a_state.setBackgroundResource(R.drawable.btn_shape_open);
                bt_b_state.setBackgroundResource(R.drawable.btn_shape_close);
                break;
            case R.id.bt_b_state:
                // The next tick reads through readB, and its 11 message shows getList2.
                flag = 2;
                show.setVisibility(View.VISIBLE);
                bt_a_state.setBackgroundResource(R.drawable.btn_shape_close);
                bt_b_state.setBackgroundResource(R.drawable.btn_shape_open);
                break;
        }
    }


    /**
     * Read on the Timer thread and written on the UI thread. While true, every tick does nothing,
     * and readA or readB returns at its next check.
     */
    private boolean stop = false;
    private int flag = 1;// 1:init  A  state   2: B state
    private Timer timer;

    /**
     * Scheduled directly by initData. onResume schedules a new TimerTask that delegates to this
     * one, because a TimerTask instance can be scheduled only once.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (!stop) {
                try {
                    switch (flag) {
                        case 1:
                            readA();
                            break;
                        case 2:
                            readB();
                            break;
                        default:
                            break;
                    }
                } catch (ETSException e) {
                    // An ETSException only produces a toast; the timer keeps running and the next
                    // tick tries again.
                    handler.sendMessage(handler.obtainMessage(0, e.toString()));
                } catch (Exception e) {
                    // Any other exception stops polling through message 10. That includes a
                    // NumberFormatException from H2D on a reply with a non-hex character.
                    handler.sendMessage(handler.obtainMessage(10, e.toString()));
                }

                // Sent after every tick, even a failed one, so message 11 follows any 0 or 10 from
                // the same tick and the list is redrawn with whatever values the fields hold.
                handler.sendMessage(handler.obtainMessage(11));
            }
        }
    };

    /**
     * Created on the UI thread, so handleMessage runs there and may touch views; it receives
     * messages from the Timer thread in the order they were sent.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    show.setVisibility(View.GONE);
                    // Removes any "java.lang.Exception:" text from the toString result before
                    // showing it; any other class-name prefix stays in the toast.
                    Toast.makeText(SpaceActivity.this, msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    show.setVisibility(View.GONE);
                    // Sets stop and cancels the timer so no further ticks run. The dialog's button
                    // then closes every activity through ActivityCollector.finishAll.
                    stop = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    new AlertDialog.Builder(SpaceActivity.this)
                            .setTitle(Messages.getString("SpaceActivity.2"))
                            .setMessage(Messages.getString("SpaceActivity.3") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
                            .setPositiveButton(Messages.getString("SpaceActivity.6"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCollector.finishAll();
                                }
                            }).show();
                    break;
                case 11:
                    // flag is read when the message is handled, not when the tick ran. A tab
                    // switch between the tick and this message therefore shows the new tab's
                    // values, which may still be null.
                    switch (flag) {
                        case 1:
                            show.setVisibility(View.GONE);
                            // The from keys must match the keys getList1 puts into each row map,
                            // and each key maps to the view id at the same index.
                            SimpleAdapter adapter1 = new SimpleAdapter(SpaceActivity.this,
                                    getList1(), R.layout.list_item_simp,//需要绑定的数据（List）、子布局文件、Item中组件的名称、组件id
                                    new String[]{"name", "content"},//映射数组，从该map中取的数据
                                    new int[]{R.id.tv_i1, R.id.tv_i2}//视图组件id，显示到哪个组件
                            );
                            lv_space.setAdapter(adapter1);
                            break;
                        case 2:
                            show.setVisibility(View.GONE);
                            SimpleAdapter adapter2 = new SimpleAdapter(SpaceActivity.this,
                                    getList2(), R.layout.list_item_simp,//需要绑定的数据（List）、子布局文件、Item中组件的名称、组件id
                                    new String[]{"name", "content"},//映射数组，从该map中取的数据
                                    new int[]{R.id.tv_i1, R.id.tv_i2}//视图组件id，显示到哪个组件
                            );
                            lv_space.setAdapter(adapter2);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // Clears stop and, if onStop cancelled the timer, schedules a fresh one that runs the same
        // task body.
        stop = false;
        if (timer == null) {
            timer = new Timer();
            // The wrapper is needed because initData already scheduled timerTask, and a TimerTask
            // can be scheduled only once. Since the body is shared, stop and flag govern both
            // timers the same way.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, 1000, 1000);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // stop is set before cancelling so a tick already running ends at its next check. Setting
        // timer to null lets onResume build a new one.
        stop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as onStop. Cancelling a Timer that is already cancelled, for example by
        // message 10, has no further effect.
        stop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the rows last built by getList1 or getList2; each call replaces it with a new list.
     */
    private List mapList;

    /**
     * Creates a fresh ETSData for each pass and requests ten values in a fixed order, checking
     * stop before each request. stop is passed by value, so getString sees its value at the moment
     * of the call, not later changes. Example: the reply "01F4" passes the length check, H2D gives
     * "500", and "500 mm" is stored.
     */
    private void readA() throws Exception {
        ETSData etsDate = new ETSData();

        if (stop) {
            return;
        }
        String result = etsDate.getString("2920", stop);
        // Only replies of exactly four characters are used; any other reply, null included, leaves
        // the field unchanged.
        if (result != null && result.length() == 4) {
            d1_d2_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2922", stop);
        if (result != null && result.length() == 4) {
            d2_d3_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }

        result = etsDate.getString("2924", stop);
        if (result != null && result.length() == 4) {
            u1_u2_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2926", stop);
        if (result != null && result.length() == 4) {
            u2_u3_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2940", stop);
        if (result != null && result.length() == 4) {
            ua1_ub1_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2942", stop);
        if (result != null && result.length() == 4) {
            ua2_ub2_a = H2D(result) + " mm";
        }

        if (stop) {
            return;
        }
        result = etsDate.getString("2944", stop);
        if (result != null && result.length() == 4) {
            ua3_ub3_a = H2D(result) + " mm";
        }

        if (stop) {
            return;
        }
        result = etsDate.getString("2946", stop);
        if (result != null && result.length() == 4) {
            da1_db1_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2948", stop);
        if (result != null && result.length() == 4) {
            da2_db2_a = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("294A", stop);
        if (result != null && result.length() == 4) {
            da3_db3_a = H2D(result) + " mm";
        }
    }

    /**
     * Same steps as readA, with a second set of keys. It stores into the fields without the _a
     * suffix, which getList2 shows.
     */
    private void readB() throws Exception {
        ETSData etsDate = new ETSData();
        if (stop) {
            return;
        }
        String result = etsDate.getString("2930", stop);
        if (result != null && result.length() == 4) {
            d1_d2 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2932", stop);
        if (result != null && result.length() == 4) {
            d2_d3 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }

        result = etsDate.getString("2934", stop);
        if (result != null && result.length() == 4) {
            u1_u2 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2936", stop);
        if (result != null && result.length() == 4) {
            u2_u3 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2950", stop);
        if (result != null && result.length() == 4) {
            ua1_ub1 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2952", stop);
        if (result != null && result.length() == 4) {
            ua2_ub2 = H2D(result) + " mm";
        }

        if (stop) {
            return;
        }
        result = etsDate.getString("2954", stop);
        if (result != null && result.length() == 4) {
            ua3_ub3 = H2D(result) + " mm";
        }

        if (stop) {
            return;
        }
        result = etsDate.getString("2956", stop);
        if (result != null && result.length() == 4) {
            da1_db1 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("2958", stop);
        if (result != null && result.length() == 4) {
            da2_db2 = H2D(result) + " mm";
        }
        if (stop) {
            return;
        }
        result = etsDate.getString("295A", stop);
        if (result != null && result.length() == 4) {
            da3_db3 = H2D(result) + " mm";
        }
    }

    /**
     * Builds twelve rows for flag 1: a header row from space1 with empty content, four value rows,
     * a header row from space2, then six value rows. The values come from the _a fields and may
     * still be null before the first successful read.
     */
    private List getList1() {
        mapList = new ArrayList();
        Map<String, String> map0 = new HashMap<String, String>();
        map0.put("name", getString(R.string.space1));
        map0.put("content", "");
        mapList.add(map0);
        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("name", getString(R.string.d1_d2));
        map1.put("content", d1_d2_a);
        mapList.add(map1);
        Map<String, String> map2 = new HashMap<String, String>();
        map2.put("name", getString(R.string.d2_d3));
        map2.put("content", d2_d3_a);
        mapList.add(map2);
        Map<String, String> map3 = new HashMap<String, String>();
        map3.put("name", getString(R.string.u1_u2));
        map3.put("content", u1_u2_a);
        mapList.add(map3);
        Map<String, String> map4 = new HashMap<String, String>();
        map4.put("name", getString(R.string.u2_u3));
        map4.put("content", u2_u3_a);
        mapList.add(map4);
        Map<String, String> mapn = new HashMap<String, String>();
        mapn.put("name", getString(R.string.space2));
        mapn.put("content", "");
        mapList.add(mapn);
        Map<String, String> map5 = new HashMap<String, String>();
        map5.put("name", getString(R.string.ua1_b1));
        map5.put("content", ua1_ub1_a);
        mapList.add(map5);
        Map<String, String> map6 = new HashMap<String, String>();
        map6.put("name", getString(R.string.ua2_b2));
        map6.put("content", ua2_ub2_a);
        mapList.add(map6);
        Map<String, String> map7 = new HashMap<String, String>();
        map7.put("name", getString(R.string.ua3_b3));
        map7.put("content", ua3_ub3_a);
        mapList.add(map7);
        Map<String, String> map8 = new HashMap<String, String>();
        map8.put("name", getString(R.string.da1_b1));
        map8.put("content", da1_db1_a);
        mapList.add(map8);
        Map<String, String> map9 = new HashMap<String, String>();
        map9.put("name", getString(R.string.da2_b2));
        map9.put("content", da2_db2_a);
        mapList.add(map9);
        Map<String, String> map10 = new HashMap<String, String>();
        map10.put("name", getString(R.string.da3_b3));
        map10.put("content", da3_db3_a);
        mapList.add(map10);

        return mapList;
    }

    /**
     * Same twelve-row layout as getList1, filled from the fields that readB writes.
     */
    private List getList2() {
        mapList = new ArrayList();
        Map<String, String> map0 = new HashMap<String, String>();
        map0.put("name", getString(R.string.space1));
        map0.put("content", "");
        mapList.add(map0);
        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("name", getString(R.string.d1_d2));
        map1.put("content", d1_d2);
        mapList.add(map1);
        Map<String, String> map2 = new HashMap<String, String>();
        map2.put("name", getString(R.string.d2_d3));
        map2.put("content", d2_d3);
        mapList.add(map2);
        Map<String, String> map3 = new HashMap<String, String>();
        map3.put("name", getString(R.string.u1_u2));
        map3.put("content", u1_u2);
        mapList.add(map3);
        Map<String, String> map4 = new HashMap<String, String>();
        map4.put("name", getString(R.string.u2_u3));
        map4.put("content", u2_u3);
        mapList.add(map4);
        Map<String, String> mapn = new HashMap<String, String>();
        mapn.put("name", getString(R.string.space2));
        mapn.put("content", "");
        mapList.add(mapn);
        Map<String, String> mapa1 = new HashMap<String, String>();
        mapa1.put("name", getString(R.string.ua1_b1));
        mapa1.put("content", ua1_ub1);
        mapList.add(mapa1);
        Map<String, String> mapa2 = new HashMap<String, String>();
        mapa2.put("name", getString(R.string.ua2_b2));
        mapa2.put("content", ua2_ub2);
        mapList.add(mapa2);
        Map<String, String> mapa3 = new HashMap<String, String>();
        mapa3.put("name", getString(R.string.ua3_b3));
        mapa3.put("content", ua3_ub3);
        mapList.add(mapa3);
        Map<String, String> mapa4 = new HashMap<String, String>();
        mapa4.put("name", getString(R.string.da1_b1));
        mapa4.put("content", da1_db1);
        mapList.add(mapa4);
        Map<String, String> mapa5 = new HashMap<String, String>();
        mapa5.put("name", getString(R.string.da2_b2));
        mapa5.put("content", da2_db2);
        mapList.add(mapa5);
        Map<String, String> mapa6 = new HashMap<String, String>();
        mapa6.put("name", getString(R.string.da3_b3));
        mapa6.put("content", da3_db3);
        mapList.add(mapa6);

        return mapList;
    }

    /**
     * Returns "0" for null or empty input; otherwise it parses base 16 and prints base 10, so
     * "00FF" gives "255". With four-digit input the largest result is "FFFF", 65535, far inside
     * int range. A non-hex character throws NumberFormatException.
     */
    private String H2D(String data) {
        if (data == null || data.equals("")) {
            return "0";
        }
        int ten = Integer.parseInt(data, 16);// 把16进制转化为10进制
        return String.valueOf(ten);
    }

}
