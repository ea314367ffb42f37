/*
 * Reads quality records for one of four channels from a device, stores them in the local
 * quality_data table and charts them. A background HandlerThread runs prepare() when the screen
 * opens and read() when the read button is pressed. read() empties the table, makes four 128-long
 * reads for the selected channel, splits each reply into eight 32-character records and inserts
 * them. It then posts message 1 to the main-thread handler, whose showView() queries the table,
 * plots two lines and keeps the rows in qualityEntities. Tapping a chart point looks up that row
 * by its x index and fills the detail grid through initGv().
 */
package zaltafen.yt.ytpmdr.activity;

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
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class DrQualityReadActivity extends LocalY15Activity implements View.OnClickListener{
    /**
     * Background thread whose looper runs childHandler, so device reads and database writes stay
     * off the main thread; onDestroy quits it.
     */
    private HandlerThread handlerThread;
    /**
     * Null until initThread() runs; onClick sends to it without a check, so the read button relies
     * on initEvents() having already created it.
     */
    private Handler childHandler;

    private LineChart lineChart;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_quality_read;
    }

    @Override
    protected void initViews() {
        super.initViews();
        Button bt_read=findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);

        lineChart=findViewById(R.id.lineChart);

        gv_show=findViewById(R.id.gv_show);

        initListener();
    }

    /**
     * 初始化数据监听
     */
    private void initListener() {
        // Spinner positions 0 to 3 become channel, which read() multiplies by 512 to pick that
        // channel's start address.
        String[] tbs = {"通道1", "通道2","通道3","通道4"};
        Spinner sp = findViewById(R.id.sp1);
        ArrayAdapter<String> adapter4 =
                new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key,tbs);
        sp.setAdapter(adapter4);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only stored here; the new channel takes effect on the next press of the read
                // button.
                channel=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_read:
                // Hides the detail grid because it shows a row of the previous data; a tap on the
                // redrawn chart makes it visible again.
                gv_show.setVisibility(View.INVISIBLE);
                // Message 1 makes the background thread run read().
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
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

        // Title setup failures are logged and swallowed so the thread setup below still runs.
        try{
            initTitle(getString(R.string.quality_connect)+getString(R.string.read));
            setTitle(null,handler);
        }catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity",e);
        }
        // The thread and childHandler must exist before any message is sent; message 0 then runs
        // prepare() on that thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }
    public static void jump(Context context){
        Intent intent = new Intent(context, DrQualityReadActivity.class);
        context.startActivity(intent);
    }
    @SuppressLint("SetTextI18n")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(isFinishing())
                return;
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
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**QualitySetActivity",e);
                // Errors raised while handling a message come back through this same handler as a
                // toast.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Quitting stops the looper, so messages still queued, such as a pending read, are not
            // processed after the screen is destroyed.
            handlerThread.quit();
        }
    }
    private void initThread() {
        //子线程
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Returning false below lets the Handler's own handleMessage run afterwards, which does
        // nothing for this plain Handler.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            read();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**QualitySetActivity",e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Shows the progress dialog, calls startRead with the main handler, and hides the dialog in
     * finally whether or not startRead throws.
     */
    private void prepare()
    {
        try
        {
            handler.sendMessage(handler.obtainMessage(61,getString(R.string.please_wait)));
            startRead(handler);
        } catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity",e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
    //清空旧数据后读取所选通道的记录并存入数据库
    private void read() {
        try {
            handler.sendMessage(handler.obtainMessage(61 ));
            // Each openLink here is paired with the closeLink in the inner finally, so the link is
            // closed even when a read or insert fails.
            SQLiteDatabase sql= LocalHelper.getDBHelper(mContext).openLink();
            try{
                // Old rows go first so the table afterwards holds only the selected channel's
                // records.
                String del="delete from quality_data";
                sql.execSQL(del);
                // Each channel's region is 512 long, so channel 2 starts 1024 above channel 0, and
                // the four 128-long reads below cover exactly those 512.
                long ad_s=100693760L +channel*512L;

                LogModel.i("YT**QualitySetActivity","ad,"+String.format("%08X",ad_s));
                LogModel.i("YT**QualitySetActivity","channel,"+channel);
                for(int i=0;i<4;i++)
                {
                    // The first 6 characters of each reply are skipped and the next 256 kept,
                    // enough for eight 32-character records; a reply shorter than 262 characters
                    // makes substring throw, which ends the read with no redraw.
                    String data=Y15RW.readAddr(ad_s+i*128,128).substring(6,134+128);//134+128=262
                    for(int n=0;n<8;n++)
                    {
                        // Record layout by character offset: 0-2 ids, 2-4 tbs, 4-8 time, 8-16
                        // send, 16-24 r_right, 24-32 r_wrong; all of these but time are later
                        // parsed as hexadecimal.
                        String temp=data.substring(n*32,n*32+32);
                        LogModel.i("YT**QualitySetActivity","temp,"+temp);
                        String sid=temp.substring(0,2);
                        String stb=temp.substring(2,4);
                        String time=temp.substring(4,8);
                        String send=temp.substring(8,16);
                        String r_right=temp.substring(16,24);
                        String r_wrong=temp.substring(24,32);
                        // ad_s plus 32 per record position, as eight uppercase hex digits; for
                        // example n = 3 adds 96 (0x60).
                        String address=String.format("%08X",ad_s+n*32L);
                        LogModel.i("YT**QualitySetActivity","address,"+address);
                        ContentValues cv = new ContentValues();
                        cv.put("ids",sid);
                        cv.put("tbs",stb);
                        cv.put("time",time);
                        cv.put("send",send);
                        cv.put("r_right",r_right);
                        cv.put("r_wrong",r_wrong);
                        cv.put("address",address);
                        sql.insert("quality_data", null, cv);
                    }
                }

            }finally {
                LocalHelper.getDBHelper(mContext).closeLink();
            }
            // Only reached when every read and insert succeeded; the main thread then redraws the
            // chart from the table.
            handler.sendMessage(handler.obtainMessage(1));
        }catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity",e);
        }finally {
            // Hides the progress dialog on both the success and the failure path.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Rows of the last drawn chart in chart order: the row at index i belongs to the points with x
     * = i, which the selection listener relies on.
     */
    private List<QualityEntity> qualityEntities=new ArrayList<>();
    /**
     * Runs on the main thread through handler message 1, so the query and the chart update happen
     * there.
     */
    private void showView() throws Exception
    {
        try{
            List<Entry>list1=new ArrayList<>();
            List<Entry>list2=new ArrayList<>();
            List<String>xValue=new ArrayList<>();

            Cursor cursor=null;
            SQLiteDatabase sql=LocalHelper.getDBHelper(mContext).openLink();
            try{
                // Rows are ordered by the stored 4-character time text, descending, and chart x
                // positions follow that order.
                String sel="select * from quality_data order by time desc ";
                cursor =sql.rawQuery(sel,new String[]{});
                int i_id=cursor.getColumnIndex("ids");
                int i_tb=cursor.getColumnIndex("tbs");
                int i_time=cursor.getColumnIndex("time");
                int i_send=cursor.getColumnIndex("send");
                int i_r_right=cursor.getColumnIndex("r_right");
                int i_r_wrong=cursor.getColumnIndex("r_wrong");
                int i_address=cursor.getColumnIndex("address");
                LogModel.i("YT**QualitySetActivity","count,"+cursor.getCount());
                qualityEntities=new ArrayList<>();
                // x counts rows, so each entry's x equals the row's index in qualityEntities and
                // xValue.
                int x=0;
                while(cursor.moveToNext())
                {
                    String sid=cursor.getString(i_id);
                    String stb=cursor.getString(i_tb);
                    String time=cursor.getString(i_time);
                    LogModel.i("YT**QualitySetActivity","time,"+time);
                    String send=cursor.getString(i_send);
                    String r_right=cursor.getString(i_r_right);
                    String r_wrong=cursor.getString(i_r_wrong);
                    cursor.getString(i_address);

                    QualityEntity entity=new QualityEntity();
                    entity.setIds(sid);
                    entity.setTbs(stb);
                    entity.setTime(time);
                    entity.setSend(send);
                    entity.setR_right(r_right);
                    entity.setR_wrong(r_wrong);
                    qualityEntities.add(entity);

                    xValue.add(time);

                    long l_w=Long.parseLong(r_wrong,16);
                    list2.add(new Entry(x,l_w));

                    // The plotted difference is sent minus received correctly minus received in
                    // error: send 00000064 (100), r_right 0000005A (90) and r_wrong 00000003 (3)
                    // give 7. A non-hex string throws, and the outer catch shows it as a toast.
                    long l_d=Long.parseLong(send,16)-Long.parseLong(r_right,16)-l_w;
                    list1.add(new Entry(x,l_d));
                    x++;
                }
            }finally {
                if(cursor!=null)
                    cursor.close();
                LocalHelper.getDBHelper(mContext).closeLink();
            }

            // Series one plots that difference and series two the receive-error count, each with
            // its Chinese legend label.
            LineDataSet one =new LineDataSet(list1,"差值");
            LineDataSet two =new LineDataSet(list2,"接收错误");
            one.setHighlightEnabled(true);
            one.setCircleColor(Color.parseColor("#FFAA33"));
            one.setColor(Color.parseColor("#FFAA33"));
            one.setDrawCircleHole(true);
            one.setDrawValues(true);
            two .setCircleColor(Color.parseColor("#EA2935"));
            two .setColor(Color.parseColor("#EA2935"));
            one.setDrawCircleHole(true);
            two.setDrawCircles(true);
            two.setDrawValues(true);

            XAxis xAxis=lineChart.getXAxis();
            xAxis.setAxisLineColor(Color.parseColor("#DDDDDD"));
            xAxis.setTextColor(Color.parseColor("#FF666666"));
            xAxis.setGridColor(Color.parseColor("#F5F5F5"));

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Granularity 1 with a range from 0 to the row count gives at most one label per
            // integer x, matching the row indices.
            xAxis.setGranularity(1f);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(xValue.size());
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {

                    // The axis maximum is xValue.size(), one past the last index, so a label
                    // request at that value, or any label request with no rows, gets an empty
                    // label.
                    int index=(int) value;
                    if(index<0||index>=xValue.size())
                        return "";
                    return xValue.get(index);
                }
            });

            LineData lineData=new LineData();
            lineData.addDataSet(one);
            lineData.addDataSet(two);
            lineChart.setData(lineData);
            // Forces a redraw so the new data appears at once.
            lineChart.invalidate();

            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, Highlight highlight) {
                    LogModel.i("YT**QualitySetActivity",entry.toString());
                    LogModel.i("YT**QualitySetActivity","x,"+entry.getX());
                    LogModel.i("YT**QualitySetActivity","y,"+entry.getY());
                    // The tapped point's x is truncated to a row index; both series share the same
                    // x values, so a point on either line selects the same row.
                    QualityEntity entity=qualityEntities.get((int)entry.getX());
                    initGv(entity);
                }

                @Override
                public void onNothingSelected() {

                }
            });
        }catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    private int channel;
    private GridView gv_show;
    /**
     * Builds six name/value cells for the grid from one record, turning the hexadecimal ids, send,
     * r_right and r_wrong into decimal, tbs into a count and unit via getTB, and showing time as
     * stored; for example send "0000000A" shows as 10.
     */
    private void initGv(QualityEntity qualityEntity)
    {
        try{
            String ids=qualityEntity.getIds();//号机
            String tbs=qualityEntity.getTbs();
            String time=qualityEntity.getTime();
            String send=qualityEntity.getSend();
            String r_right=qualityEntity.getR_right();
            String r_wrong=qualityEntity.getR_wrong();

            List<Info11Entity> list=new ArrayList<>();
            Info11Entity entity=new Info11Entity();
            entity.setName("号机");
            entity.setContent(String.valueOf(Long.parseLong(ids,16)));
            list.add(entity);

            entity=new Info11Entity();
            entity.setName("发送次数");
            entity.setContent(String.valueOf(Long.parseLong(send,16)));
            list.add(entity);

            entity=new Info11Entity();
            entity.setName("时间片");
            entity.setContent(getTB(tbs));
            list.add(entity);

            entity=new Info11Entity();
            entity.setName("接收正确");
            entity.setContent(String.valueOf(Long.parseLong(r_right,16)));
            list.add(entity);

            entity=new Info11Entity();
            entity.setName("时间点");
            entity.setContent(time);
            list.add(entity);

            entity=new Info11Entity();
            entity.setName("接收错误");
            entity.setContent(String.valueOf(Long.parseLong(r_wrong,16)));
            list.add(entity);

            Info11Adapter adapter =new Info11Adapter(mContext,list);
            // Posting through the main handler means the grid is always updated on the main
            // thread, whatever thread calls initGv.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_show.setAdapter(adapter);
                    gv_show.setVisibility(View.VISIBLE);
                }
            });
        }catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Maps a hexadecimal time-slice code to a count and unit: below 60 it is minutes, 60 to 89
     * hours after subtracting 60, 90 to 129 days after subtracting 90, and 130 or more months
     * after subtracting 130. For example "46" is 70 and gives "10时", and "8C" is 140 and gives
     * "10月". A code that fails to parse is logged and the default "1分" is returned.
     */
    private String getTB(String tb)
    {
        String granularity="1分";
        try {
            int ds=Integer.parseInt(tb,16);
            if (ds<60)
                granularity=ds+"分";
            else if(ds<90)
            {
                ds=ds-60;
                granularity=ds+"时";
            }
            else if(ds<130)
            {
                ds=ds-90;
                granularity=ds+"日";
            }
            else
            {
                ds=ds-130;
                granularity=ds+"月";
            }
        }catch (Exception e) {
            LogModel.printLog("YT**QualitySetActivity",e);
        }
        return granularity;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }
}
