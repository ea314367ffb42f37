/*
 * Reads sixteen fixed-width quality records from the device region picked by the channel spinner,
 * stores them in the local quality_data table and charts them. initEvents starts a worker
 * HandlerThread and queues message 0 (prepare); the read button queues message 1, whose read()
 * replaces the table rows and then posts 1 to the main-thread handler so showView() can query the
 * rows back and draw two line series. Tapping a chart point looks up the matching record by its x
 * index in qualityEntities and fills the grid through initGv. Worker code talks to the UI only
 * through handler codes: 61/62 show and hide progress, 80 shows a dialog, 90 shows a toast.
 */
package zaltafen.yt.group.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.mpua.adapter.Info11Adapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.entity.QualityEntity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.group.LocalFt3Activity;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class Ft3QualityReadActivity extends LocalFt3Activity implements View.OnClickListener {
    private LineChart lineChart;
    private GridView gv_show;

    /**
     * Runs on the main looper, so worker code reaches views only through it. The isFinishing check
     * drops late messages once the activity is closing. Any exception while handling is turned
     * into a code 90 toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        showView();
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**QualitySetActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_quality_read;
    }

    @Override
    protected void initViews() {
        super.initViews();
        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);

        lineChart = findViewById(R.id.lineChart);
        gv_show = findViewById(R.id.gv_show);

        initListener();
    }

    /**
     * Hex start address of the region read() fetches. The spinner sets it on the main thread and
     * the worker reads it, so a read uses whichever channel was selected at the moment it runs.
     * Channels sit 0x200 apart, starting at channel 1.
     */
    private String baseAddress = "00101000";
    /**
     * Fills the spinner with four channel labels and keeps baseAddress in step with the selection.
     */
    private void initListener() {
        String[] tbs = {
                getString(R.string.channel1),
                getString(R.string.channel2),
                getString(R.string.channel3),
                getString(R.string.channel4),
        };
        Spinner sp = findViewById(R.id.sp1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Positions 0 to 3 match the four entries in tbs; any other position leaves the
                // previous address unchanged.
                switch (position) {
                    case 0:{
                        baseAddress = "00101000";
                    }break;
                    case 1:{
                        baseAddress = "00101200";
                    }break;
                    case 2:{
                        baseAddress = "00101400";
                    }break;
                    case 3:{
                        baseAddress = "00101600";
                    }break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_read:{
                // Hides the detail grid so details from a previous read stay hidden until a point
                // of the new chart is tapped.
                gv_show.setVisibility(View.INVISIBLE);
                // The device read and the database writes happen on the worker thread, not here on
                // the UI thread.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            }
        }
    }


    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new LocalFt3Activity.TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        try {
            initTitle(getString(R.string.quality_connect) + getString(R.string.read));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
        }

        // childHandler is created in initThread, so it must run before any message is sent to it;
        // sending first would throw a NullPointerException.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Starts this screen with a bare intent and no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3QualityReadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the worker thread; messages still queued for it are dropped.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private HandlerThread handlerThread;
    private Handler childHandler;
    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();

        // Each message runs to completion on the single worker thread, so reads never overlap.
        // Returning false lets the Handler's own handleMessage run as well. Failures reach the
        // user as a code 90 toast.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            read();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**QualitySetActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Both 61 and 62 go into the same queue in order, so the progress dialog opens and closes
     * again straight away; 62 is sent from finally, so it is sent even if 61 fails.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Replaces the table with one fresh read of sixteen records and, only if every step succeeds,
     * tells the main thread to redraw.
     */
    private void read() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            try {
                // Old rows are deleted first, so the chart only ever shows the latest read.
                String del = "delete from quality_data";
                sql.execSQL(del);

                LogModel.i("YT**QualitySetActivity", "ad," + baseAddress);
                // The reply is a hex string: the first 24 characters are skipped, then 0x200 = 512
                // characters are kept, which is 16 records of 32 characters. A shorter reply makes
                // substring throw; the outer catch shows it as a toast, and the rows already
                // deleted stay gone.
                String data = Ft3xSend.read1(baseAddress, 0x100).substring(24, 24 + 0x200);
                for (int n = 0; n < 0x10; n++) {
                    // Record n covers characters n*32 to n*32+32. The fixed layout is id (2), tbs
                    // (2), time (4), send (8), right (8) and wrong (8), which adds up to 32.
                    String temp = data.substring(n * 32, n * 32 + 32);
                    LogModel.i("YT**QualitySetActivity", "temp," + temp);
                    String sid = temp.substring(0, 2);
                    String stb = temp.substring(2, 4);
                    String time = temp.substring(4, 8);
                    String send = temp.substring(8, 16);
                    String r_right = temp.substring(16, 24);
                    String r_wrong = temp.substring(24, 32);
                    // Stored address is the base plus n*32, written as 8 upper-case hex digits.
                    // For example, base 00101000 and n = 1 give 0x00101000 + 32 = 00101020.
                    String address = String.format("%08X", (Long.parseLong(baseAddress, 16) + (n * 32)));
                    LogModel.i("YT**QualitySetActivity", "address," + address);

                    ContentValues cv = new ContentValues();
                    // 左边为table的列名，右边为值
                    cv.put("ids", sid);
                    cv.put("tbs", stb);
                    cv.put("time", time);
                    cv.put("send", send);
                    cv.put("r_right", r_right);
                    cv.put("r_wrong", r_wrong);
                    cv.put("address", address);

                    sql.insert("quality_data", null, cv);
                }
            } finally {
                // The connection is closed even if an insert throws, and before the redraw is
                // posted, so showView opens its own link.
                LocalHelper.getDBHelper(mContext).closeLink();
            }
            // Posted only when the read and all inserts succeed; on an exception the catch sends a
            // toast instead.
            handler.sendMessage(handler.obtainMessage(1));
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Sent from finally, so the progress dialog started by 61 closes on success and
            // failure alike.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Runs on the main thread through handler code 1. It rebuilds the chart data and
     * qualityEntities in one pass, so chart x index n and list position n refer to the same row.
     */
    private void showView() {
        try {
            List<Entry> list1 = new ArrayList<>();
            List<Entry> list2 = new ArrayList<>();
            List<String> xValue = new ArrayList<>();
            Cursor cursor = null;
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            try {
                String sel = "select * from quality_data order by time desc ";
                cursor = sql.rawQuery(sel, new String[]{});
                int i_id = cursor.getColumnIndex("ids");
                int i_tb = cursor.getColumnIndex("tbs");
                int i_time = cursor.getColumnIndex("time");
                int i_send = cursor.getColumnIndex("send");
                int i_r_right = cursor.getColumnIndex("r_right");
                int i_r_wrong = cursor.getColumnIndex("r_wrong");
                int i_address = cursor.getColumnIndex("address");
                int x = 0;
                LogModel.i("YT**QualitySetActivity", "count," + cursor.getCount());
                // Replaced on every redraw; the chart listener reads it later, so it must match
                // the entries built in this loop.
                qualityEntities = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String sid = cursor.getString(i_id);
                    String stb = cursor.getString(i_tb);
                    String time = cursor.getString(i_time);
                    LogModel.i("YT**QualitySetActivity", "time," + time);
                    String send = cursor.getString(i_send);
                    String r_right = cursor.getString(i_r_right);
                    String r_wrong = cursor.getString(i_r_wrong);
                    cursor.getString(i_address);

                    QualityEntity entity = new QualityEntity();
                    entity.setIds(sid);
                    entity.setTbs(stb);
                    entity.setTime(time);
                    entity.setSend(send);
                    entity.setR_right(r_right);
                    entity.setR_wrong(r_wrong);
                    qualityEntities.add(entity);

                    xValue.add(time);
                    // The counters are hex strings. A value that is not hex throws, and the catch
                    // shows it as a toast without drawing a chart.
                    long l_w = Long.parseLong(r_wrong, 16);
                    list2.add(new Entry(x, l_w));
                    // Plots how many sends were neither received right nor received wrong. For
                    // example, send 64 (100), right 5A (90) and wrong 03 (3) plot as 7.
                    long l_d = Long.parseLong(send, 16) - Long.parseLong(r_right, 16) - l_w;
                    list1.add(new Entry(x, l_d));

                    x ++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                LocalHelper.getDBHelper(mContext).closeLink();
            }

            // list1 holds the differences and list2 the receive errors, both keyed by the same x
            // index; the Chinese labels are the legend text.
            LineDataSet one = new LineDataSet(list1,"差值");
            LineDataSet two = new LineDataSet(list2,"接收错误");
            one.setHighlightEnabled(true);
            one.setCircleColor(Color.parseColor("#FFAA33"));
            one.setColor(Color.parseColor("#FFAA33"));
            one.setDrawCircleHole(true);
            one.setDrawValues(true);
            two.setCircleColor(Color.parseColor("#EA2935"));
            two.setColor(Color.parseColor("#EA2935"));
            one.setDrawCircleHole(true);
            two.setDrawCircles(true);
            two.setDrawValues(true);

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setAxisLineColor(Color.parseColor("#DDDDDD"));
            xAxis.setTextColor(Color.parseColor("#FF666666"));
            xAxis.setGridColor(Color.parseColor("#F5F5F5"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            xAxis.setAxisMinimum(0);
            // The maximum is the record count, so the last point does not sit on the right edge.
            xAxis.setAxisMaximum(xValue.size());
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // Axis labels show the record's time string for each integer x index. The
                    // maximum is one past the last index, which gets an empty label.
                    int index = (int) value;
                    return index >= 0 && index < xValue.size() ? xValue.get(index) : "";
                }
            });

            LineData lineData = new LineData();
            lineData.addDataSet(one);
            lineData.addDataSet(two);
            lineChart.setData(lineData);
            lineChart.invalidate();
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    LogModel.i("YT**QualitySetActivity", e.toString());
                    LogModel.i("YT**QualitySetActivity", "x," + e.getX());
                    LogModel.i("YT**QualitySetActivity", "y," + e.getY());

                    // Entry x was set from the loop counter, so a point from either series maps
                    // back to the record built in the same iteration.
                    QualityEntity entity = (QualityEntity) qualityEntities.get((int) e.getX());
                    initGv(entity);
                }

                @Override
                public void onNothingSelected() {

                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Raw list that holds QualityEntity objects, hence the cast where it is read.
     */
    private List qualityEntities = new ArrayList();
    /**
     * Builds six label/value pairs for the grid. The id and the three counters are decoded from
     * hex to decimal, time is shown as stored, and tbs goes through getTB. A parse failure shows a
     * toast and leaves the grid as it was.
     */
    private void initGv(QualityEntity qualityEntity) {
        try {
            String ids = qualityEntity.getIds();
            String tbs = qualityEntity.getTbs();
            String time = qualityEntity.getTime();
            String send = qualityEntity.getSend();
            String r_right = qualityEntity.getR_right();
            String r_wrong = qualityEntity.getR_wrong();

            List<Info11Entity> list = new ArrayList<>();
            Info11Entity entity = new Info11Entity();
            entity.setName("电梯");
            // For example, id "0A" is shown as 10 followed by the elevator suffix.
            entity.setContent(Long.parseLong(ids, 16) + "号梯");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("发送次数");
            entity.setContent(String.valueOf(Long.parseLong(send, 16)));
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("时间片");
            entity.setContent(getTB(tbs));
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("接收正确");
            entity.setContent(String.valueOf(Long.parseLong(r_right, 16)));
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("时间点");
            entity.setContent(time);
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("接收错误");
            entity.setContent(String.valueOf(Long.parseLong(r_wrong, 16)));
            list.add(entity);

            Info11Adapter adapter = new Info11Adapter(mContext, list);
            // The adapter is set and the grid shown through the main handler, which makes the grid
            // visible again after onClick hid it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_show.setAdapter(adapter);
                    gv_show.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Turns a hex granularity code into a count plus unit: below 60 it is minutes, 60–89 hours
     * (value − 60), 90–129 days (value − 90), and 130 or more months (value − 130). For example,
     * "5A" is 90, which gives "0日". When parsing fails it logs the error and returns the default
     * "1分".
     */
    private String getTB(String tb) {
        String granularity = "1分";
        try {
            int value = Integer.parseInt(tb, 16);
            if (value < 60) {
                granularity = value + "分";
            } else if (value < 90) {
                granularity = (value - 60) + "时";
            } else if (value < 130) {
                granularity = (value - 90) + "日";
            } else {
                granularity = (value - 130) + "月";
            }
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
        }
        return granularity;
    }

}
