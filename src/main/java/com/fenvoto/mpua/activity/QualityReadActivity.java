/*
 * Reads quality records for one channel from the device, stores them in the local quality_data
 * table and draws them as two line series. Tapping a point shows that record's fields in a grid.
 * Slow work runs on a background HandlerThread whose handler takes message 0 (prepare, sent once
 * at setup) and message 1 (read, sent by the read button). That work reports back to the
 * main-thread handler with codes: 61 and 62 show and hide the progress dialog, 1 redraws the
 * chart, 80 shows a dialog and 90 a toast. The chart and the grid both use qualityEntities, whose
 * order matches the chart's x positions.
 */
package com.fenvoto.mpua.activity;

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
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;

public class QualityReadActivity extends LocalY15Activity implements View.OnClickListener {
    private GridView gv_show;
    private LineChart lineChart;
    /**
     * Spinner position, 0 to 3 for the four channels; set on the main thread and read by read() on
     * the background thread to pick the device address block.
     */
    private int channel;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Runs on the main thread, so every view change from background work goes through here;
     * messages that arrive once the activity is finishing are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 61:
                        // Uses its own string, so any text carried in the message object is
                        // ignored.
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 1:
                        showView();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                // A failure in any case is logged and turned into a toast by posting code 90 back
                // to this same handler.
                LogModel.printEx("YT**QualitySetActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Rebuilt by showView in the same order as the chart entries, so a point's x value is its
     * index here; the list has no type argument, hence the cast when a point is selected.
     */
    private List qualityEntities = new ArrayList<>();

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
     * Fills the channel spinner with four labels; the selected position is stored as channel
     * directly, with no other mapping.
     */
    private void initListener() {
        String[] tbs = {getString(R.string.channel1),
                getString(R.string.channel2),
                getString(R.string.channel3),
                getString(R.string.channel4)};
        Spinner sp = (Spinner) findViewById(R.id.sp1);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(mContext,
                R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp.setAdapter(adapter4);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                channel = position;
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_read:
                // Hiding the grid first keeps the details of a record from the previous chart from
                // showing while a new read runs; initGv makes it visible again.
                gv_show.setVisibility(View.INVISIBLE);
                // The click only queues the read; the database and device work run on the
                // background thread.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        // Title setup failures are only logged, so the thread below still starts.
        try {
            initTitle(getString(R.string.quality_connect) + getString(R.string.read));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
        }
        // The thread must be started and childHandler built before message 0 is sent on the next
        // line, and before a button click can send message 1.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Starts this screen from any context; no extras are passed.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, QualityReadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() stops the looper without running queued messages, so a read still waiting in the
        // queue is dropped.
        if (handlerThread != null) handlerThread.quit();
    }

    private void initThread() {
        // One thread handles both messages in order, so a read queued while prepare runs starts
        // only after prepare finishes.
        handlerThread = new HandlerThread("record");
        handlerThread.start();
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
                // Returning false lets the handler's own handleMessage run too; that is the
                // default one, which does nothing here.
                return false;
            }
        });
    }

    /**
     * Runs once at setup; the progress dialog stays up while startRead runs with the main handler,
     * and the finally hides it whether or not that call throws.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void read() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            // The connection comes from the shared helper and is released through closeLink in the
            // inner finally.
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            try {
                sql.beginTransaction();
                // The table is emptied inside the same transaction, so afterwards it holds only
                // this read's rows, or on failure the rows of the last read that succeeded.
                String del = "delete from quality_data";
                sql.execSQL(del);
                // Each channel owns a 0x200 block above a base that depends on chip type; for
                // channel 2 on a chip other than type 32, ad_s = 2 * 0x200 + 0x6007700 =
                // 0x6007B00, and on a type-32 chip 0x20037B00.
                long ad_s = channel * 0X200L + 0X6007700L;
                if (MyApplication.getInstance().getChipType() == 32)
                    ad_s = channel * 0X200L + 0X20037700L;
                LogModel.i("YT**QualitySetActivity", "ad," + String.format("%08X", ad_s));
                LogModel.i("YT**QualitySetActivity", "channel," + channel);
                // Four reads of 0x80 each cover the channel's 0x200 block.
                for (int i = 0; i < 4; i++) {
                    // The reply is handled as a hex string: the first 6 characters are skipped and
                    // the next 256 kept, which is 128 bytes, matching the 0x80 requested; a
                    // shorter reply makes substring throw and the transaction rolls back.
                    String data = Y15RW.readAddr(ad_s + i * 0x80, 0x80).substring(6, 262);
                    for (int n = 0; n < 8; n++) {
                        // Each record is 32 hex characters, so a block holds 8 and a full read
                        // stores 32 rows; fields are cut at fixed offsets: 2 characters for id, 2
                        // for tbs, 4 for time, then 8 each for the send, right and wrong counts.
                        String temp = data.substring(n * 32, n * 32 + 32);
                        LogModel.i("YT**QualitySetActivity", "temp," + temp);
                        String sid = temp.substring(0, 2);
                        String stb = temp.substring(2, 4);
                        String time = temp.substring(4, 8);
                        String send = temp.substring(8, 16);
                        String r_right = temp.substring(16, 24);
                        String r_wrong = temp.substring(24, 32);
                        // Stored as an 8-digit uppercase hex string built from the same ad_s,
                        // block and record counters.
                        String address = String.format("%08X", ad_s + i * 0x80 + n * 32);
                        LogModel.i("YT**QualitySetActivity", "address," + address);
                        ContentValues cv = new ContentValues();
                        cv.put("ids", sid);
                        cv.put("tbs", stb);
                        cv.put("time", time);
                        cv.put("send", send);
                        cv.put("r_right", r_right);
                        cv.put("r_wrong", r_wrong);
                        cv.put("address", address);
                        // insertOrThrow turns a failed insert into an exception, which skips
                        // setTransactionSuccessful and so also undoes the delete.
                        sql.insertOrThrow("quality_data", null, cv);
                    }
                }
                // Reached only after all 32 rows are inserted.
                sql.setTransactionSuccessful();
            } finally {
                // The link is closed even when parsing or an insert fails partway; the
                // transaction is then rolled back, keeping the rows of the previous read.
                if (sql.inTransaction()) sql.endTransaction();
                LocalHelper.getDBHelper(mContext).closeLink();
            }
            // The chart is only redrawn on success; a failed read shows a toast, and the previous
            // chart stays.
            handler.sendMessage(handler.obtainMessage(1));
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }finally {
            handler.sendMessage(handler.obtainMessage(62));

        }
    }

    /**
     * Runs on the main thread for message 1 and rebuilds both series, the labels and
     * qualityEntities from whatever the table holds.
     */
    private void showView() {
        try {
            List<Entry> list1 = new ArrayList<>();
            List<Entry> list2 = new ArrayList<>();
            List<String> xValue = new ArrayList<>();
            Cursor cursor = null;
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            try {
                // Rows come out sorted by the time column as text, highest first, and x counts up
                // from 0 in that order.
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
                // Reset on each redraw so its indices line up with the new entries.
                qualityEntities = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String sid = cursor.getString(i_id);
                    String stb = cursor.getString(i_tb);
                    String time = cursor.getString(i_time);
                    LogModel.i("YT**QualitySetActivity", "time," + time);
                    String send = cursor.getString(i_send);
                    String r_right = cursor.getString(i_r_right);
                    String r_wrong = cursor.getString(i_r_wrong);
                    String address = cursor.getString(i_address);
                    QualityEntity entity = new QualityEntity();
                    entity.setIds(sid);
                    entity.setTbs(stb);
                    entity.setTime(time);
                    entity.setSend(send);
                    entity.setR_right(r_right);
                    entity.setR_wrong(r_wrong);
                    qualityEntities.add(entity);

                    xValue.add(time);
                    // The counts are stored as hex text; the wrong count becomes the second series
                    // as is.
                    long l_w = Long.parseLong(r_wrong, 16);
                    list2.add(new Entry(x, l_w));
                    // The first series is the part of the send count received neither right nor
                    // wrong: for send 0x64, r_right 0x5A and r_wrong 0x03 it is 100 - 90 - 3 = 7.
                    long l_d = Long.parseLong(send, 16) - Long.parseLong(r_right, 16) - l_w;
                    list1.add(new Entry(x, l_d));
                    x++;
                }
            } finally {
                if (cursor != null) cursor.close();
                LocalHelper.getDBHelper(mContext).closeLink();
            }
            // The two strings are the legend labels of the difference series and the receive-error
            // series; the colors set below tell the lines apart.
            LineDataSet one = new LineDataSet(list1, "差值");
            LineDataSet two = new LineDataSet(list2, "接收错误");
            one.setHighlightEnabled(true);
            //设置节点颜色
            one.setCircleColor(Color.parseColor("#FFAA33"));
            //设置线颜色
            one.setColor(Color.parseColor("#FFAA33"));
            one.setDrawCircleHole(true);
            one.setDrawValues(true);

            //设置节点颜色
            two.setCircleColor(Color.parseColor("#EA2935"));
            //设置线颜色
            two.setColor(Color.parseColor("#EA2935"));
            two.setDrawCircleHole(true);
            two.setDrawCircles(true);
            two.setDrawValues(true);
            // Granularity 1 together with the label formatter gives each x step the time text of
            // one row.
            XAxis xAxis = lineChart.getXAxis();
            //设置X轴颜色
            xAxis.setAxisLineColor(Color.parseColor("#DDDDDD"));
            xAxis.setTextColor(Color.parseColor("#FF666666"));
            xAxis.setGridColor(Color.parseColor("#F5F5F5"));//竖线
            //设置X轴位置
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            //设置X轴坐标之间的最小间隔
            xAxis.setGranularity(1f);
            //设置X轴的范围
            xAxis.setAxisMinimum(0);
            xAxis.setAxisMaximum(xValue.size());
            //设置X轴值为字符串
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // Axis values are floats; truncating to int maps each whole step back to its
                    // row in xValue.
                    int index = (int) value;
                    // the axis runs one step past the last point, which has no label
                    if (index < 0 || index >= xValue.size()) {
                        return "";
                    }
                    return xValue.get(index);
                }
            });
            LineData lineData = new LineData();
            lineData.addDataSet(one);
            lineData.addDataSet(two);
            lineChart.setData(lineData);
            lineChart.invalidate();
            // A new listener is set on each redraw; it runs when a point is tapped.
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, Highlight highlight) {
                    LogModel.i("YT**QualitySetActivity", entry.toString());
                    LogModel.i("YT**QualitySetActivity", "x," + entry.getX());
                    LogModel.i("YT**QualitySetActivity", "y," + entry.getY());
                    // Entry x came from the row counter, so it indexes qualityEntities as long as
                    // both were filled by the same showView call.
                    QualityEntity entity = (QualityEntity) qualityEntities.get((int) entry.getX());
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
     * Turns one record into six name/value pairs for the grid: id and the three counts are
     * converted from hex to decimal, time is shown as stored, and the time-slice code goes through
     * getTB. A field that is not valid hex throws, shows a toast and leaves the grid unchanged.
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
            entity.setName("号机");
            entity.setContent(String.valueOf(Long.parseLong(ids, 16)));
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
            Info11Adapter adapter1 = new Info11Adapter(mContext, list);
            // Posting to the main handler sets the adapter and shows the grid once the current
            // callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_show.setAdapter(adapter1);
                    gv_show.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Decodes a one-byte code into a count and unit suffix: below 60 is minutes (分), 60 to 89 is
     * hours (时) counted from 60, 90 to 129 is days (日) counted from 90 (0x5A), and 130 (0x82) and
     * up is months (月) counted from 130; for "5C" (92) it returns "2日".
     */
    private String getTB(String tb) {
        // Returned unchanged when tb is not valid hex, since the parse throws before any branch
        // assigns a new value.
        String granularity = "1分";
        try {

            int value = Integer.parseInt(tb, 16);
            if (value < 60)
                granularity = value + "分";
            else if (value < 90)
                granularity = value - 0x3c + "时";
            else if (value < 0x82)
                granularity = value - 0x5a + "日";
            else
                granularity = value - 0x82 + "月";
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
        }
        return granularity;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
