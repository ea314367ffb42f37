/*
 * Lets the user pick a stored mfg number, ask the server which parameter sets exist for it, then
 * download the chosen set, send it through Ft3xSend and check it by reading it back. Rows of
 * group_control fill mapList and the sp_mfg spinner, and picking one sets mfg and index. The
 * compare and burn buttons each post a message to a worker HandlerThread, which runs disposeMfg or
 * disposeBurn off the main thread. Workers report back only through messages to the main-looper
 * handler, whose codes drive the progress dialog (61/62), the info text (3/4), dialogs (80) and
 * toasts (90).
 */
package zaltafen.yt.group.activity;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.group.Ft3xApi;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.group.LocalFt3Activity;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;

/**
 * FT3X仕样导入
 *
 */

public class Ft3ImportActivity extends LocalFt3Activity implements View.OnClickListener {
    private Spinner sp_mfg;
    private Button bt_burn;
    private Spinner sp_base;
    private Button bt_compare;
    /**
     * Raw list of maps with keys "txt" and "mfg_no", one per group_control row, in the same order
     * as sp_mfg entries after its placeholder at position 0.
     */
    List mapList = new ArrayList();
    private String mfg;
    private int index;
    private LinearLayout ll_burn;
    private TextView tv_info;
    /**
     * Node code "1", "2" or "3" chosen in sp_base; it stays null until a recognised label is
     * selected, and disposeBurn sends whatever it holds.
     */
    private String node;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so disposeMfg and disposeBurn run off the main thread.
     */
    private Handler childHandler;

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3ImportActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_import;
    }

    /**
     * Runs from the base onCreate before initEvents; initView must come first because the
     * listeners and initData touch those views, and handler already exists because field
     * initializers run at construction.
     */
    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
            initTitle();
            initThread();
            initData();
        } catch (Exception e) {
            // Any setup failure is shown as a dialog through message 80, leaving later steps such
            // as initThread or initData undone.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        initTitle(getString(R.string.ft3_param_import));
        initBack(new TCallback() {
            @Override
            public void click(View view) {
                finish();
            }
        });
    }

    private void initView() {
        sp_mfg = findViewById(R.id.sp_mfg);
        bt_burn = findViewById(R.id.bt_burn);
        sp_base = findViewById(R.id.sp_base);
        bt_compare = findViewById(R.id.bt_compare);
        ll_burn = findViewById(R.id.ll_burn);
        tv_info = findViewById(R.id.tv_info);
        TextView tv_tip = findViewById(R.id.tv_tip);
        tv_tip.setText("仅限FT_3X板\n"
                + "1、若有现场修改仕样，请先FT3X仕样导入并且登录页面同步资料后再导入\n"
                + "2、仕样导入现有资料将被覆盖，请谨慎操作或在专业人员指导下操作。");
    }

    private void initListener() {
        bt_burn.setOnClickListener(this);
        sp_mfg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder added by getSpinner, so it is ignored; position 3,
                // for example, maps to mapList index 2.
                if (position > 0) {
                    index = position - 1;
                    bt_burn.setVisibility(View.VISIBLE);
                    String data = (String) ((Map) mapList.get(index)).get("txt");
                    mfg = (String) ((Map) mapList.get(index)).get("mfg_no");
                    setTitle(mfg, handler);
                    // Message 3 slices txt at characters 120–129 and 328–341, so a txt shorter
                    // than 342 characters throws inside the handler and ends as a toast.
                    handler.sendMessage(handler.obtainMessage(3, data));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        bt_compare.setOnClickListener(this);
        sp_base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label comes from the adapter built in disposeMfg; a label not matched below
                // leaves node unchanged.
                TextView tv_key = view.findViewById(R.id.tv_key);
                String type = tv_key.getText().toString();
                LogModel.i("YT**Ft3ImportActivity", "type:" + type);
                switch (type) {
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
        switch (v.getId()) {
            case R.id.bt_compare:
                // Hides the burn panel until disposeMfg posts fresh choices and shows it again.
                ll_burn.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_burn:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initViews failed before initThread ran.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * 初始化子线程
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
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
                    LogModel.printEx("YT**Ft3ImportActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing by default.
                return false;
            }
        });
    }

    /**
     * 查询网络获取可用的档类型
     *
     * @throws Exception e
     */
    private void disposeMfg() throws Exception {
        // The progress dialog shows the button's label; the finally below always hides it through
        // message 62, even when the request throws.
        handler.sendMessage(handler.obtainMessage(61, bt_compare.getText().toString()));
        try {
            //网络请求
            Map<String, String> map = new HashMap<>();
            final String user = new SharedUser(mContext).getUser();
            map.put("user", user);
            map.put("mfg_no", mfg);
            final String json = JSON.toJSONString(map);
            final String data = Ft3xApi.requestNet(mContext, Ft3xApi.GROUP_NODES, json);
            //解析返回数据
            // A reply without a "node" array throws here, on the worker thread.
            JSONObject object = JSON.parseObject(data);
            // A null parse result or a missing "node" array both become a data_error exception,
            // which reaches the catch in initThread and is shown as a toast.
            final JSONArray array = object == null ? null : object.getJSONArray("node");
            if (array == null) {
                throw new Exception(getString(R.string.data_error));
            }
            // Adapter and view changes are posted to the main thread because this code runs on the
            // worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String[] base_type = {};
                    // contains uses equals, so only string elements "3", "2", "1" count; the same
                    // values sent as numbers add no label.
                    if (array.contains("3")) {
                        base_type = StringUtils.insert(base_type, "当前档");
                    }
                    if (array.contains("2")) {
                        base_type = StringUtils.insert(base_type, "交车档");
                    }
                    if (array.contains("1")) {
                        base_type = StringUtils.insert(base_type, "设计档");
                    }
                    // With no matching codes, sp_base and ll_burn are left untouched, so the burn
                    // panel stays hidden.
                    if (base_type != null && base_type.length > 0) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, base_type);
                        sp_base.setAdapter(adapter);
                        sp_base.setSelection(0, true);
                        ll_burn.setVisibility(View.VISIBLE);
                    }
                }
            });
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * 选择档类型点击下载，并刷参数
     */
    private void disposeBurn() {
        handler.sendMessage(handler.obtainMessage(61, bt_burn.getText().toString()));
        try {
            //网络请求
            Map<String, String> map = new HashMap<>();
            final String user = new SharedUser(mContext).getUser();
            map.put("user", user);
            map.put("nodes", node);
            map.put("mfg_no", mfg);
            final String json = JSON.toJSONString(map);
            String data = Ft3xApi.requestNet(mContext, Ft3xApi.GROUP_DATA, json);
            // The board's version string decides the expected frame length len; the server data
            // must hold at least len*2-24 characters and is cut to exactly that.
            String ver = Ft3xSend.getVersion();
            Thread.sleep(100L);
            LogModel.i("YT**Ft3ImportActivity", "ver:" + ver);
            int len;
            switch (ver) {
                case "00":
                    // Example: "00" gives len 256, so data needs at least 512-24 = 488 characters
                    // and keeps the first 488.
                    len = 256;
                    if (data != null && data.length() >= len * 2 - 24) {
                        data = data.substring(0, len * 2 - 24);
                    } else {
                        handler.sendMessage(handler.obtainMessage(80,
                                YTConstants.PLEASE_CONTACT + getString(R.string.enter) + getString(R.string.data_error) + "( -1 )"));
                        // Returning here still runs the finally, and message 80 also hides the
                        // progress dialog before the error dialog shows.
                        return;
                    }
                    break;
                case "01":
                    // "01" gives len 276, needing and keeping 528 characters.
                    len = 276;
                    if (data != null && data.length() >= len * 2 - 24) {
                        data = data.substring(0, len * 2 - 24);
                    } else {
                        handler.sendMessage(handler.obtainMessage(80,
                                YTConstants.PLEASE_CONTACT + getString(R.string.enter) + getString(R.string.data_error) + "( -2 )"));
                        return;
                    }
                    break;
                case "02":
                    // "02" gives len 1036, needing and keeping 2048 characters.
                    len = 1036;
                    if (data != null && data.length() >= len * 2 - 24) {
                        data = data.substring(0, len * 2 - 24);
                    } else {
                        handler.sendMessage(handler.obtainMessage(80,
                                YTConstants.PLEASE_CONTACT + getString(R.string.enter) + getString(R.string.data_error) + "( -3 )"));
                        return;
                    }
                    break;
                default:
                    handler.sendMessage(handler.obtainMessage(80,
                            YTConstants.PLEASE_CONTACT + getString(R.string.enter) + "版本异常" + ver + "( -4 )"));
                    return;
            }
            //下载
            Ft3xSend.getData(data, "F306", len);
            Thread.sleep(200L);
            String ret = Ft3xSend.getData(data, "F303", len);
            //比较
            if (data.equals(ret.substring(4, len * 2 - 20))) {
                handler.sendMessage(handler.obtainMessage(80, bt_burn.getText().toString() + "\n" + getString(R.string.successfully)));
                // On success the info text is refreshed from the read-back reply through message
                // 4.
                handler.sendMessage(handler.obtainMessage(4, ret));
            } else {
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed)));
            }

        } catch (Exception e) {
            LogModel.printEx("YT**Ft3ImportActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Created at construction on the main looper, so the worker thread and initViews can both post
     * to it; every view update goes through here.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving while the activity is finishing are dropped, so no dialog or view
            // is touched on a closing screen.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 3: {
                        String data = msg.obj.toString();
                        tv_info.setText(" 00\n 60 :" + data.substring(60 * 2, 60 * 2 + 10) + "\n164:" + data.substring(164 * 2, 164 * 2 + 14));
                    }
                    break;
                    case 4: {
                        String data = msg.obj.toString();
                        tv_info.setText(" 01\n 60 :" + data.substring(60 * 2, 60 * 2 + 10) + "\n164:" + data.substring(164 * 2, 164 * 2 + 14));
                    }
                    break;
                    case 90: {
                        ToastUtils.showLong(mContext, msg);
                    }
                    break;
                    case 80: {
                        // Hides any progress dialog first so the result dialog is not shown
                        // beneath it.
                        hideProgressDialog();
                        DialogUtils.showDialog(mContext, msg);
                    }
                    break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Ft3ImportActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * 初始化查询
     */
    private void initData() {
        handler.sendMessage(handler.obtainMessage(1, ""));
        try {
            //查询数据库
            SQLiteDatabase sql = MyDBHelper.getDBHelper(this).openLink();
            Cursor cursor = null;
            try {
                String sel = "select * from  group_control";
                cursor = sql.rawQuery(sel, new String[]{});
                // Column indexes are looked up once; a missing column gives -1, and the getString
                // call then throws into the outer catch, which shows a dialog.
                int index_text = cursor.getColumnIndex("text");
                int index_mfg_no = cursor.getColumnIndex("mfg_no");
                while (cursor.moveToNext()) {
                    String txt = cursor.getString(index_text);
                    String mfg_no = cursor.getString(index_mfg_no);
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
            LogModel.printEx("YT**Ft3ImportActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(2, ""));
        }
        // Built even after a failed query, so the spinner then holds only the placeholder.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getSpinner());
        sp_mfg.setAdapter(adapter);
    }

    /**
     * Placeholder first, then each mfg_no in mapList order; with rows A and B the list is
     * [select_mfg, A, B], which is why onItemSelected subtracts 1.
     */
    private List getSpinner() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.select_mfg));
        for (int i = 0; i < mapList.size(); i++) {
            list.add((String) ((Map) mapList.get(i)).get("mfg_no"));
        }
        return list;
    }
}
