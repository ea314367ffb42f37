/*
 * Shows the fault records stored in a local SQLite table as a list, loading them on a background
 * thread each time the page is both resumed and visible to the user. initView binds the
 * RecyclerView to an adapter that shares the datas list, readFaultInfo queries the fault table off
 * the main thread, and the main thread then replaces the list contents and shows either the list
 * or the empty view. A second path sends a framed request over the activity's Bluetooth service
 * and parses fixed-position fields from the reply.
 */
package com.garrilin.step.ttoperator;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.model.bean.FaultInfo;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.adapter.FaultAdapter;
import com.garrilin.step.view.log.LogActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltafen.yt.R;

public class FaultRecordFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * The adapter holds this same list instance, so it is changed in place with clear and addAll
     * rather than reassigned, and only on the main thread.
     */
    private List<FaultInfo> datas;
    private TTOperateActivity activity;
    private FaultAdapter adapter;
    private QMUIEmptyView emptyView;

    /**
     * The activity is set on the field directly, so a fragment the system recreates through the
     * no-argument constructor has it null, which is why onCreateView falls back to getActivity().
     */
    public static FaultRecordFragment newInstance(TTOperateActivity activity) {
        FaultRecordFragment fragment = new FaultRecordFragment();
        fragment.activity=activity;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.f_parameter_view,container, false);
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        initView(view);
        return view;
    }


    private void initView(View view) {
        recyclerView=view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecor);
        datas=new ArrayList<>();
        adapter=new FaultAdapter(datas,activity);
        recyclerView.setAdapter(adapter);

        //空白页面
        emptyView=view.findViewById(R.id.empty_view);
        // Hidden until the first load decides whether there are any rows to show.
        emptyView.hide();
    }

    private void readFault() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    // Formatting 3 as two uppercase hex digits gives the payload "A103", which
                    // packageFrame then wraps into a full frame.
                    String data = String.format("A1%02X",3);
                    String write = Protocol.packageFrame(data);
                    // Blocking call made on this worker thread; a null result skips all parsing.
                    byte[] bytes = activity.getBtService().writeSync(write.getBytes(StandardCharsets.ISO_8859_1),300);
                    if (bytes!=null){
                       // ISO-8859-1 maps each byte to exactly one char, so the substring offsets
                       // below are byte offsets in the reply.
                       String ress=new String(bytes,StandardCharsets.ISO_8859_1);
                       // Characters 7 and 8 are read as a hex status, and a zero status leaves the
                       // remaining fields unparsed.
                       int status=Integer.valueOf(ress.substring(7,9),16);
                       if (status!=0){
                           int floor = Integer.valueOf(ress.substring(9, 11).trim(), 16);
                           Log.e("TAG","floor="+floor);
                           // Characters 11 to 22 are the twelve-digit timestamp that parseTime
                           // expects.
                           String time = parseTime(ress.substring(11, 23));
                           String zhi = ress.substring(23, 26).trim();
                           String s1 = Protocol.swapStr(zhi);
                           String speed = Protocol.swapStr(ress.substring(26, 30).trim());
                           try {
                               // For example, a swapped value of "03E8" parses to 1000, divides to
                               // 1.0 and formats as "1.000 m/s"; if parsing fails, speed keeps the
                               // raw hex text.
                               int parseInt = Integer.parseInt(speed, 16);
                               float v=parseInt/1000.f;
                               speed=String.format("%.3f m/s",v);
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("TAG","故障报错:"+e.getCause());
                    Log.e("TAG","故障报错:"+e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Reformats a twelve-digit yyMMddHHmmss string into yyyy-MM-dd HH:mm:ss; if parsing throws,
     * the input is returned unchanged.
     */
    private String parseTime(String data) {
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            Date date = sdf.parse(data);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf2.format(date);
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }

    /**
     * True only between onResume and onPause, so loads are not started while the fragment is in
     * the background.
     */
    private boolean isResume=false;
    @Override
    public void onResume() {
        super.onResume();
        isResume=true;
        // Inside a pager the hint is false for off-screen pages, so only the visible page loads;
        // setUserVisibleHint covers a page that becomes visible after it has resumed.
        if (getUserVisibleHint()&&isResume){
            readFaultInfo();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        isResume=false;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every switch to this page while it is resumed, so the list is re-read each time
        // it is shown.
        if (isVisibleToUser&&isResume){
            readFaultInfo();
        }
    }

    private void readFaultInfo() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Rows are read into a list of their own; the adapter's list is only changed on
                // the main thread below.
                List<FaultInfo> rows = new ArrayList<>();
                Cursor c=null;
                DBHelper dbHelper = new DBHelper(activity,"dataUpload.db");
                String sql = "select faultCode, NowFlr, Speed, Load, faultDate, faultsubCode from "+dbHelper.tblFaultInfo;
                c=dbHelper.getDataRow(sql);
                try {
                    // A false result means the query returned no rows; both outcomes are logged
                    // before any row is read.
                    boolean isFirst = c.moveToFirst();
                    if(isFirst){
                        LogActivity.addLog("数据库中有故障","读取故障表");
                    }else{
                        LogActivity.addLog("数据库中没有有故障","读取故障表");
                    }
                    if (isFirst){
                        do{
                            // Inserting at index 0 reverses the cursor order, so the row the
                            // cursor returns last is shown at the top.
                            rows.add(0,new FaultInfo(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5)));
                        }while(c.moveToNext());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    LogActivity.addLog("读取故障异常："+e.getMessage()+"|"+e.getCause(),"读取故障表");
                    Log.e("TAGGG","error="+e.getCause());
                    Log.e("TAGGG","error="+e.getMessage());
                }finally {
                    try{
                        // Any exception from close is caught, so the UI update below still runs.
                        c.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Runs even after a query error, in which case rows holds only what was read
                // before the failure, and the empty view appears if that is nothing.
                activity.runOnUiThread(() -> {
                    datas.clear();
                    datas.addAll(rows);
                    if (datas.isEmpty()){
                        recyclerView.setVisibility(View.GONE);
                        emptyView.show("",activity.getString(R.string.no_fault));
                    }else{
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.hide();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }



}
