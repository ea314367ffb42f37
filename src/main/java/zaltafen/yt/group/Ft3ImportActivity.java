/*
 * Lets the user pick a factory number from the local group_control table, ask a server which
 * parameter sets (node codes) exist for it, and write a chosen set to the board. Button clicks
 * post message 1 (query nodes) or 2 (write) to childHandler, whose HandlerThread runs network and
 * board work one message at a time. Progress and results return as what-codes to the main-thread
 * handler. The fields mfg and node carry the two spinner choices to that worker, so a factory
 * number must be chosen before comparing and a set before writing.
 */
package zaltafen.yt.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;

/**
 * FT3X parameter import
 *
 */
public class Ft3ImportActivity extends BaseFt3Activity implements View.OnClickListener {

    /**
     * Position in mapList of the chosen factory number: the spinner position minus one, because
     * entry 0 is the prompt.
     */
    private int index;
    /**
     * Set by the spinner listeners on the main thread and read by the worker thread when it builds
     * requests; both stay null until a selection is made.
     */
    private String mfg, node;

    private Spinner sp_mfg, sp_base;
    private Button bt_burn, bt_compare;
    private LinearLayout ll_burn;
    private TextView tv_info;
    /**
     * One map per group_control row with keys txt and mfg_no, in cursor order.
     */
    List<Map<String, String>> mapList = new ArrayList<>();
    /**
     * Worker thread and its handler, created in initThread and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Starts this screen with no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3ImportActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_import;
    }

    @Override
    protected void initViews() {
        // Runs first so the title views are bound before initTitle shows the bar. Any setup
        // failure becomes a what-80 dialog.
        super.initViews();
        try {
            initView();
            initListener();
            initTitle();
            initThread();
            // Reads the database on the main thread and fills sp_mfg. The listeners are already
            // attached, and the position > 0 check ignores the prompt row.
            initData();
        }catch (Exception e){
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initTitle(){
        setTitle(getString(R.string.ft3_param_import),handler);
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        sp_mfg = (Spinner) findViewById(R.id.sp_mfg);
        bt_burn = (Button) findViewById(R.id.bt_burn);
        sp_base = (Spinner) findViewById(R.id.sp_base);
        bt_compare = (Button)findViewById(R.id.bt_compare);
        ll_burn = (LinearLayout) findViewById(R.id.ll_burn);
        tv_info = (TextView) findViewById(R.id.tv_info);

        TextView tv_tip = findViewById(R.id.tv_tip);
        tv_tip.setText("仅限FT_3X板\n1、若有现场修改仕样，请先FT3X仕样导入并且登录页面同步资料后再导入\n2、仕样导入现有资料将被覆盖，请谨慎操作或在专业人员指导下操作。");
    }

    private void initListener() {
        bt_burn.setOnClickListener(this);

        sp_mfg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  //厂番选择
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: choosing position 3 sets index 2 and reads mapList.get(2). That row's
                // txt goes to what 3 to fill tv_info.
                if (position > 0) {
                    index = position - 1;
                    bt_burn.setVisibility(View.VISIBLE);

                    String data = mapList.get(index).get("txt");
                    mfg = mapList.get(index).get("mfg_no");  //选择厂番
                    handler.sendMessage(handler.obtainMessage(3, data));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bt_compare.setOnClickListener(this);

        sp_base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  //基板选择
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is read from the row view, so rows must use a layout with tv_key. Two
                // labels share node code 1, and an unknown label leaves node unchanged.
                TextView tv_key = (TextView) view.findViewById(R.id.tv_key);
                String type = tv_key.getText().toString();
                LogModel.i("YT**Ft3ImportActivity","type:"+type);
                switch (type) {
                    case "出厂档":
                    case "设计档":
                        node = "1";
                        break;
                    case "交车档":
                        node = "2";
                        break;
                    case "当前档":
                        node = "3";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }



    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Both buttons only queue work. Compare hides the write bar, which reappears only after
        // disposeMfg receives a non-empty node list.
        switch (v.getId()) {
            case R.id.bt_burn:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_compare:
                ll_burn.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit discards pending messages, so a queued query or write is abandoned when the screen
        // closes.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Messages run in order on one thread, so a second click waits until the first request
        // finishes. Exceptions become a what-90 toast. Returning false lets Handler.handleMessage
        // run as well, which does nothing by default.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            disposeMfg();
                            break;
                        case 2:
                            disposeBurn();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**Ft3ImportActivity",e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    private void disposeMfg() throws Exception {
        // Opens a progress dialog labelled with the button text. The finally block sends 62 to
        // close it even when the request or parsing throws.
        handler.sendMessage(handler.obtainMessage(61, bt_compare.getText().toString()));
        try {
            Map<String, String> map = new HashMap<>();
            String user;
            user = new SharedUser(mContext).getUser();
            map.put("user", user);
            map.put("mfg_no", mfg);
            String param = JSON.toJSONString(map);
            final String data = Ft3xApi.requestNet(mContext, Ft3xApi.GROUP_NODES, param);

            // This is posted before message 62 is sent, so the spinner is filled before the
            // progress dialog closes. A reply without a "node" array throws here, on the worker
            // thread.
            JSONObject jsonObject = JSON.parseObject(data);
            final JSONArray node_array = jsonObject == null ? null : jsonObject.getJSONArray("node");
            if (node_array == null) {
                throw new Exception(getString(R.string.data_error));
            }
            // Runs on the main thread because it touches views. Each node code present adds one
            // label: for example, a node array of "1" and "3" yields two labels and shows the
            // write bar. An empty array leaves the bar hidden.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String[] base_type = new String[0];
                    if (node_array.contains("3")) {
                        base_type = StringUtils.insert(base_type, "当前档");
                    }
                    if (node_array.contains("2")) {
                        base_type = StringUtils.insert(base_type, "交车档");
                    }
                    if (node_array.contains("1")) {
                        base_type = StringUtils.insert(base_type, "设计档");
                    }

                    if (base_type != null && base_type.length > 0) {
                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, base_type);
                        sp_base.setAdapter(adapter1);
                        sp_base.setSelection(0, true);
                        ll_burn.setVisibility(View.VISIBLE);  //固件烧录bar
                    }
                }
            });

        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Unlike disposeMfg, this method catches its own errors and shows them as a what-80 dialog; 62
     * still closes the progress.
     */
    private void disposeBurn() {
        handler.sendMessage(handler.obtainMessage(61, bt_burn.getText().toString()));
        try {
            Map<String, String> map = new HashMap<>();
            String user;
            user = new SharedUser(mContext).getUser();
            map.put("user", user);
            map.put("nodes", node);
            map.put("mfg_no", mfg);
            String param = JSON.toJSONString(map);
            String data = Ft3xApi.requestNet(mContext, Ft3xApi.GROUP_DATA, param);

            // The board version picks the record size type, and the server data must hold at least
            // type*2-24 characters. Version 00 gives 256 and needs 488 characters, 01 needs 528,
            // and 02 needs 2048.
            String ver = Ft3xSend.getVersion();
            Thread.sleep(100);
            LogModel.i("YT**Ft3ImportActivity","ver:"+ver);
            int type;
            switch (ver) {
                case "00":
                    type = 256;
                    if (data == null || (data.length() < (type * 2 - 24))) {
                        handler.sendMessage(handler.obtainMessage(80, YTConstants.PLEASE_CONTACT + getString(R.string.enter) + getString(R.string.data_error) + "( -1 )"));
                        return;
                    }
                    break;
                case "01":
                    type = 276;
                    if (data == null||(data.length() < (type*2 - 24))) {
                        handler.sendMessage(handler.obtainMessage(80, YTConstants.PLEASE_CONTACT + getString(R.string.enter) + getString(R.string.data_error) + "( -2 )"));
                        return ;
                    }
                    break;
                case "02":
                    type = 1036;
                    if(data==null||(data.length() < (type*2 - 24))) {
                        handler.sendMessage(handler.obtainMessage(80, YTConstants.PLEASE_CONTACT + getString(R.string.enter) + getString(R.string.data_error) + "( -3 )"));
                        return ;
                    }
                    break;
                default:
                    handler.sendMessage(handler.obtainMessage(80, YTConstants.PLEASE_CONTACT + getString(R.string.enter) + "版本异常" + ver + "( -4 )"));
                    return ;
            }
            // Only the first type*2-24 characters are sent; any extra characters from the server
            // are dropped.
            String heard = data.substring(0, (type * 2 - 24));
            Ft3xSend.getData(heard, "F306", type);  //设置2SC

            // After a pause the board is read back, and the compared slice skips the reply's first
            // 4 characters. For type 256, burn.substring(4, 492) is 488 characters, the same
            // length as heard. A reply shorter than 492 characters throws and is reported as a
            // dialog.
            Thread.sleep(200);
            String burn = Ft3xSend.getData(heard, "F303", type);  //验证2SC
            if (heard.equals(burn.substring(4, (type * 2 - 20)))) {  //判断2SC是否有修改
                handler.sendMessage(handler.obtainMessage(80, bt_burn.getText().toString() + "\n" + getString(R.string.successfully)));
                // On success, the read-back reply fills tv_info through what 4.
                handler.sendMessage(handler.obtainMessage(4, burn));
            } else {
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed)));
            }
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ImportActivity",e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Main-thread handler for all setup and worker results. Code 80 closes the progress and shows
     * a dialog, 90 shows a long toast, 3 and 4 fill tv_info, and 61 and 62 show and hide the
     * progress dialog. Messages that arrive while the activity is finishing are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 80:
                        hideProgressDialog();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 3:     //信息对比
                        // Takes the fixed ranges 120–130 and 328–342, so the string must have at
                        // least 342 characters. A shorter one throws and becomes a what-90 toast.
                        String data1 = msg.obj.toString();
                        tv_info.setText(" 00\n 60 :" + data1.substring(120, 130) + "\n164:" + data1.substring(328, 342));
                        break;
                    case 4:
                        String data2 = msg.obj.toString();
                        tv_info.setText(" 01\n 60 :" + data2.substring(120, 130) + "\n164:" + data2.substring(328, 342));

                        break;
                    case 61:
                        showProgressDialog(msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                }
            }catch (Exception e){
                LogModel.printLog("YT**Ft3ImportActivity",e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };


    /**
     * Fills mapList from every group_control row, closing the cursor and the helper's link even on
     * failure. After a read error the spinner is still built, holding the prompt plus any rows
     * read before the error.
     */
    private void initData() {
        handler.sendMessage(handler.obtainMessage(1, ""));
        try {
            MyDBHelper dbHelper = MyDBHelper.getDBHelper(this);
            SQLiteDatabase db = dbHelper.openLink();
            String sql = "select * from  group_control";
            Cursor cursor = null;
            String txt, mfg_no;
            try {
                cursor = db.rawQuery(sql, new String[0]);
                int index_text = cursor.getColumnIndex("text");
                int index_mfg_no = cursor.getColumnIndex("mfg_no");
                while (cursor.moveToNext()) {
                    txt = cursor.getString(index_text);
                    mfg_no = cursor.getString(index_mfg_no);

                    Map<String, String> map = new HashMap<>();
                    map.put("txt", txt);
                    map.put("mfg_no", mfg_no);
                    mapList.add(map);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                MyDBHelper.getDBHelper(this).closeLink();
            }

        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ImportActivity",e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(2, ""));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getSpinner());
        sp_mfg.setAdapter(adapter);
    }


    /**
     * Returns the prompt followed by each mfg_no, so list position p+1 matches mapList entry p.
     */
    private List<String> getSpinner() {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.select_mfg));
        for (int i = 0; i < mapList.size(); i++) {
            list.add(mapList.get(i).get("mfg_no")); //获取基础data
        }
        return list;
    }


}
