/*
 * Reads one block of quality-connection counters from the device for the channel picked in the
 * spinner, stores it in the local quality_data table, and plots it as two line series. initEvents
 * starts a worker HandlerThread, and the read button sends message 1 to it. read() then clears the
 * table, fetches 256 bytes at the channel address, splits them into 16 records and inserts them,
 * and asks the main-thread handler to run showView. showView queries the rows back, rebuilds
 * qualityEntities and draws the chart. Tapping a point looks up the entity by the point's x index
 * and fills the grid through initGv. The spinner writes ad on the main thread and read() reads it
 * on the worker.
 */
package zaltafen.yt.group;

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

import androidx.annotation.NonNull;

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
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.Info11Adapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.entity.QualityEntity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

/**
 * 质量连接功能查询
 */
public class Ft3QualityReadActivity extends LocalY15Activity implements View.OnClickListener {
    private HandlerThread handlerThread;//读取值
    private Handler childHandler;//子线程handler
    private LineChart lineChart;
    private GridView gv_show;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_quality_read;
    }

    @Override
    protected void initViews() {
        // The base setup runs first, then the button listener is attached; the button only works
        // after initEvents has created childHandler.
        super.initViews();
        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);
        lineChart = findViewById(R.id.lineChart);
        // The detail grid for a tapped chart point; onClick hides it and initGv shows it again
        // with new content.
        gv_show = findViewById(R.id.gv_show);
        initListener();
    }

    private void initListener() {
        String[] tbs = {
                getString(R.string.channel1),
                getString(R.string.channel2),
                getString(R.string.channel3),
                getString(R.string.channel4)};
        Spinner sp = findViewById(R.id.sp1);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key,
                tbs);
        sp.setAdapter(adapter4);
        // Each position maps to a fixed start address held in ad, which read() uses as the device
        // address and as the base for each record's stored address.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        ad = "00101000";
                        break;
                    }
                    case 1: {
                        ad = "00101200";
                        break;
                    }
                    case 2: {
                        ad = "00101400";
                        break;
                    }
                    case 3: {
                        ad = "00101600";
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_read: {
                // Hides details from the previous read, since the chart is about to be rebuilt and
                // the old selection no longer applies.
                gv_show.setVisibility(View.INVISIBLE);
                // The read runs on the worker thread so the device I/O and database writes stay
                // off the UI thread.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            }
            default:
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
        try {
            // A failure in title setup is only logged, so the screen still opens and the worker
            // thread still starts.
            initTitle(getString(R.string.quality_connect) + getString(R.string.read));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity", e);
        }
        // The worker must exist before message 0 is sent; onClick uses the same childHandler, so
        // it also depends on this call.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3QualityReadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quit() stops the worker looper and drops any read still queued, so no work continues
            // after the screen is gone.
            handlerThread.quit();
        }
    }

    /**
     * Runs UI work on the main looper for the numeric codes the worker sends: 61 shows the
     * progress dialog, 62 hides it, 1 draws the chart, 80 opens a dialog and 90 shows a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Skips UI work once the activity is finishing, because showing dialogs or touching
            // views at that point can fail.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61: {
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    }
                    case 1: {
                        showView();
                        break;
                    }
                    case 80: {
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    }
                    case 62: {
                        hideProgressDialog();
                        break;
                    }
                    case 90: {
                        ToastUtils.showLong(mContext, msg);
                        break;
                    }
                }
            } catch (Exception e) {
                LogModel.printLog("YT**QualitySetActivity", e);
                // Failures here are reported by posting another message 90, so the toast is shown
                // on a later pass through this handler.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        //子线程handler
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
                    switch (message.what) {
                        case 0: {
                            prepare();
                            break;
                        }
                        case 1: {
                            read();
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**QualitySetActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Hex start address of the selected channel. It defaults to the first channel's value, so a
     * read before any spinner event still has an address.
     */
    private String ad = "00101000";

    /**
     * Replaced on each showView. Its list index equals the chart x value of the same row, which
     * the point listener depends on.
     */
    private List<QualityEntity> qualityEntities = new ArrayList<>();

    private void prepare() {
        try {
            // Sends 61 and then always 62 from finally, so the progress dialog is shown and then
            // hidden again in queue order.
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));

        } catch (
                Exception e) {
            LogModel.printLog("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void read() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            try {
                String del = "delete from quality_data";
                // Every row is deleted first, so the table and the chart only hold the latest read
                // and never mix channels.
                sql.execSQL(del);
                LogModel.i("YT**QualitySetActivity", "ad," + ad);
                //从地址  读取256个字节
                String data = Ft3xSend.read1(ad, 256).substring(24, 536);
                for (int n = 0; n < 16; n++) {
                    //32个字符表示一组
                    String temp = data.substring(n * 32, n * 32 + 32);
                    LogModel.i("YT**QualitySetActivity", "temp," + temp);
                    //02
                    String sid = temp.substring(0, 2);
                    //00
                    String stb = temp.substring(2, 4);
                    //0000
                    String time = temp.substring(4, 8);
                    //0012
                    String send = temp.substring(8, 16);
                    //0010
                    String r_right = temp.substring(16, 24);
                    //0002
                    String r_wrong = temp.substring(24, 32);

                    // Address of record n is ad plus n*32 as an eight-digit upper-case hex string;
                    // for ad "00101000" and n = 1 this gives 0x101020, stored as "00101020".
                    String address = String.format("%08X", Long.parseLong(ad, 16) + n * 32);
                    LogModel.i("YT**QualitySetActivity", "address," + address);

                    ContentValues cv = new ContentValues();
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
                // The link is closed even if a substring or insert fails.
                LocalHelper.getDBHelper(mContext).closeLink();
            }
            // Message 1 is sent only when all 16 records were parsed and inserted; on failure the
            // error is only logged and the chart keeps its old data.
            handler.sendMessage(handler.obtainMessage(1));
        } catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity", e);
        } finally {
            // Sent on success and on failure, so the progress dialog from 61 is always dismissed.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Runs on the main thread through handler code 1 and reads back the rows that read() just
     * inserted.
     */
    private void showView() throws Exception {
        try {
            List<Entry> list1 = new ArrayList<>();
            List<Entry> list2 = new ArrayList<>();
            final List<String> xValue = new ArrayList<>();//x轴名字
            Cursor cursor = null;
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            try {
                // time is stored as text, so rows are ordered as strings; read() always stores it
                // as exactly four hex characters.
                String sel = "select * from quality_data order by time desc ";
                cursor = sql.rawQuery(sel, new String[]{});
                int i_id = cursor.getColumnIndex("ids");
                int i_tb = cursor.getColumnIndex("tbs");
                int i_time = cursor.getColumnIndex("time");
                int i_send = cursor.getColumnIndex("send");
                int i_r_right = cursor.getColumnIndex("r_right");
                int i_r_wrong = cursor.getColumnIndex("r_wrong");
                int i_address = cursor.getColumnIndex("address");
                // x counts rows in cursor order. The entity list is appended in the same order, so
                // a chart x value is also the index into qualityEntities.
                int x = 0;
                LogModel.i("YT**QualitySetActivity", "count," + cursor.getCount());
                qualityEntities = new ArrayList<>();
                while (cursor.moveToNext()) {
                    //将十六进制的数据转成十进制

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
                    // The counts are parsed as hex. A non-hex value throws, is caught below, and
                    // is shown as a toast.
                    long l_w = Long.parseLong(r_wrong, 16);
                    list2.add(new Entry(x, l_w));
                    // The first series is sent minus right minus wrong, the part counted neither
                    // way; with send "00000012", r_right "00000010" and r_wrong "00000002" this is
                    // 18 - 16 - 2 = 0.
                    long l_d = Long.parseLong(send, 16) - Long.parseLong(r_right, 16) - l_w;
                    list1.add(new Entry(x, l_d));
                    x++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                LocalHelper.getDBHelper(mContext).closeLink();
            }

            // Both series use the same x positions, so tapping either line selects the same
            // record.
            LineDataSet one = new LineDataSet(list1, "差值");
            LineDataSet two = new LineDataSet(list2, "接收错误");
            //设置是否能高亮显示，默认为TRUE
            one.setHighlightEnabled(true);
            //设置圆点颜色
            one.setCircleColor(Color.parseColor("#FFAA33"));
            //设置线的颜色
            one.setColor(Color.parseColor("#FFAA33"));
            //决定圆点中心是否是空的
            one.setDrawCircleHole(true);
            //是否绘制数据（值）
            one.setDrawValues(true);

            //设置圆点颜色
            two.setCircleColor(Color.parseColor("#EA2935"));
            //设置线的颜色
            two.setColor(Color.parseColor("#EA2935"));
            //决定圆点中心是否是空的
            one.setDrawCircleHole(true);
            //是否绘制圆点
            two.setDrawCircles(true);
            two.setDrawValues(true);
            XAxis xAxis = lineChart.getXAxis();
            //设置轴线的颜色
            xAxis.setAxisLineColor(Color.parseColor("#DDDDDD"));
            //设置标签颜色
            xAxis.setTextColor(Color.parseColor("#FF666666"));
            //设置网格背景颜色
            xAxis.setGridColor(Color.parseColor("#F5F5F5"));
            //x坐标的位置设置为底部
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            //最小的区间间隔
            xAxis.setGranularity(1f);
            //起始的坐标横坐标起始点设置为0
            xAxis.setAxisMinimum(0);

            // The maximum is one past the last index, so the axis may ask for a label at
            // xValue.size(). The formatter returns an empty label for that index.
            xAxis.setAxisMaximum(xValue.size());
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {

                    int index = (int) value;
                    return index >= 0 && index < xValue.size() ? xValue.get(index) : "";
                }
            });
            LineData lineData = new LineData();
            lineData.addDataSet(one);
            lineData.addDataSet(two);
            lineChart.setData(lineData);
            // invalidate() redraws the chart with the new data at once.
            lineChart.invalidate();
            //折线点集点的监听
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    LogModel.i("YT**QualitySetActivity", e.toString());
                    LogModel.i("YT**QualitySetActivity", "x," + e.getX());
                    LogModel.i("YT**QualitySetActivity", "y," + e.getY());
                    // e.getX() is a float x index from the loop above, so truncating it gives the
                    // row's index in qualityEntities.
                    QualityEntity qualityEntity = qualityEntities.get((int) e.getX());
                    initGv(qualityEntity);
                }

                @Override
                public void onNothingSelected() {

                }
            });
        } catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Builds six name/value pairs for one record. The id and counts are converted from hex to
     * decimal, the time is shown as stored, and the time slice is passed through getTB.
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
            Info11Entity entity;
            entity = new Info11Entity();
            entity.setName("电梯");
            // An id of "02" parses to 2 and shows as "2号梯".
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
            Info11Adapter adapter1 = new Info11Adapter(mContext, list);
            // The adapter is swapped and the grid made visible through the main handler, so the
            // grid is always updated on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_show.setAdapter(adapter1);
                    gv_show.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Decodes the one-byte time slice into a count and unit. Below 60 it is minutes, 60 to 89
     * hours (minus 60), 90 to 129 days (minus 90), and 130 or more months (minus 130). For example
     * "46" is 70, which gives "10时".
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
            LogModel.printLog("YT**QualitySetActivity", e);
        }
        // If the hex value cannot be parsed, the default "1分" is returned instead of failing the
        // grid.
        return granularity;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
