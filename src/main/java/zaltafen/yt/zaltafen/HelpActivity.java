/*
 * Hosts a help and maintenance screen. A grid of shortcuts opens other screens, and an overflow
 * popup offers maintenance actions: a timeout multiplier, a split-download flag, re-downloading
 * MOT files, wiping local data and a shared-counter setting. The popup and the grid pick their
 * action from the text of the tapped row. Slow work is posted to a background HandlerThread as
 * message 1 or 2, and that thread reports back by posting numbered messages to the main-thread
 * handler, which shows toasts, dialogs or a progress dialog. The ID button shows device details
 * and the phone ID, and a successful return from the fault screen opens the clearing screen.
 */
package zaltafen.yt.zaltafen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.db.DbModel;
import com.fenvoto.model.https.DownApi2;
import com.garrilin.local.LocalActivity;
import com.garrilin.syi.SyiMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import zaltafen.yt.R;
import zaltafen.yt.model.DataModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.DeleteUtil;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.util.UserUtil;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytloc.location.LocationActivity;
import zaltafen.yt.zaltafen.activity.PermissionsActivity;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.zaltafen.activity.UpgradeActivity;
import zaltafen.yt.zaltafen.activity.WebVersionActivity;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;

/**
 * Implements OnClickListener so one onClick serves both the back icon and the ID button.
 */
public class HelpActivity extends LocalActivity implements View.OnClickListener {
    private ImageView iv_back;
    private Button bt_id;
    private TextView tv_id, tv_show;
    private String phoneId;
    /**
     * Worker thread that runs downloadMot and deleteData off the UI thread; it is started in
     * initThread and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Posts to handlerThread's looper: what 1 downloads MOT and what 2 deletes data. It is only
     * set after initThread has run.
     */
    private Handler childHandler;
    /**
     * Main-thread handler that background code uses to reach the UI: 90 shows msg as a toast, 80
     * as a dialog, 61 shows and 62 hides the progress dialog; other codes fall through the switch.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can arrive after the user has left, so UI work is skipped once the activity
            // is finishing.
            if (isFinishing()) return;
            switch (msg.what) {
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 61: //show progressDialog
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62: //hide progressDialog
                    hideProgressDialog();
                    break;
            }
        } };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // initView binds the text views and starts the worker thread that popup and grid actions
        // later post to.
        initView();
        initPopup();
        initListener();
    }

    private void initView() {
        iv_back=findViewById(R.id.iv_back);
        bt_id=findViewById(R.id.bt_id);
        tv_id=findViewById(R.id.tv_id);
        tv_show=findViewById(R.id.tv_show);
        initGV();
        initThread();
    }

    private void initPopup(){
        // The root is null because the view is owned by the PopupWindow rather than attached to a
        // parent here.
        View popView = LayoutInflater.from(this).inflate(R.layout.layout_pop, null);
        PopupWindow popupWindow=new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that, with outside touch enabled, a tap outside the
        // popup dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        ListView popListView = (ListView) popView.findViewById(R.id.lv_pop);
        ArrayList valueList = setPopItem();
        // Each row map's "name" value is bound to tv_key in list_item_one.
        SimpleAdapter adapter=new SimpleAdapter(this,valueList,R.layout.list_item_one,
                new String[]{"name"}, new int[]{R.id.tv_key});
        popListView.setAdapter(adapter);
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Old output is cleared before any action so text from an earlier action is not
                // mistaken for the new one.
                tv_show.setText("");
                tv_id.setText("");
                popupWindow.dismiss();
                TextView textView = view.findViewById(R.id.tv_key);
                // The action is chosen from the row's visible text, not its position.
                String name = textView.getText().toString();
                disposePopItem(name);
            }
        });
        ImageView iv_more = findViewById(R.id.iv_more);
        iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the popup anchored below the overflow icon each time the icon is tapped.
                popupWindow.showAsDropDown(iv_more);
            }
        });
    }

    /**
     * A new map per row is needed because the list keeps references, so reusing one map would make
     * every row show the last label. These labels must match the strings disposePopItem compares
     * against, or the row does nothing.
     */
    private ArrayList setPopItem(){
        ArrayList<Map<String, String>> valueList = new ArrayList();
        Map<String, String> map = new HashMap<>();
        map.put("name", "删除 DATA");
        valueList.add(map);
        map = new HashMap<>();
        map.put("name", "下载 MOT");
        valueList.add(map);
        map = new HashMap<>();
        map.put("name", "调查协助");
        valueList.add(map);
        map = new HashMap<>();
        map.put("name", "分表下载");
        valueList.add(map);
        map = new HashMap<>();
        map.put("name", "超时设置");
        valueList.add(map);
        return valueList;
    }

    /**
     * Each branch compares an exact label, so at most one matches and an unknown label does
     * nothing. The dialogs are asynchronous, so this returns before the user answers.
     */
    private void disposePopItem(String name){
        if ("超时设置".equals(name)) {
            Bundle bundle = new Bundle();
            bundle.putString("title","超时设置");
            bundle.putString("hint","请输入");
            bundle.putString("unit","倍");
            bundle.putString("positive",getString(R.string.confirm));
            bundle.putString("negative",getString(R.string.cancel));
            CustomDialog.showAlertDialogByET1(mContext,bundle, new CustomDialog.CustomClickListener1() {
                @Override
                public void clickPositive(String value) {
                    // The default 1 is kept if parsing fails. For example, input "abc" shows an
                    // error toast yet still sets the multiple to 1, while "3 " is trimmed and
                    // gives 3.
                    int v = 1;
                    try{
                        v = Integer.parseInt(value.trim());
                    }catch (Exception e){
                        LogModel.printEx("YT**HelpActivity",e);
                        handler.sendMessage(handler.obtainMessage(90,"输入值异常\n"+e));
                    }
                    // The multiple is stored first, then the HTTP model is set up again; a failure
                    // in that second step is only logged and the stored multiple stays.
                    YTInstance.getInstance().setMultiple(v);
                    try{
                        OkHttpModel.init().setOkHttpModel();
                    }catch (Exception e){
                        LogModel.printEx("YT**HelpActivity",e);
                    }
                }
                @Override
                public void clickNegative(String value) {
                }
            });
        }
        if ("分表下载".equals(name)) {
            CustomDialog.showAlertDialog(mContext, "确定要分表下载资料吗？", getString(R.string.yes),
                    getString(R.string.no), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            // Both answers write the flag, so choosing no also clears an earlier
                            // yes.
                            YTInstance.getInstance().setSub(true);
                        }
                        @Override
                        public void clickNegative() {
                            YTInstance.getInstance().setSub(false);
                        }
                    });
        }
        if ("下载 MOT".equals(name)) {
            CustomDialog.showAlertDialog(mContext, "确认要重新下载mot文件吗？", getString(R.string.confirm),
                    getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            // Posted as what 1 so downloadMot runs on the worker thread; the
                            // dialog callback itself returns at once.
                            childHandler.sendMessage(childHandler.obtainMessage(1));
                        }
                        @Override
                        public void clickNegative() {
                        }
                    });
        }
        if ("删除 DATA".equals(name)) {
            CustomDialog.showAlertDialog(mContext, "确认要删除吗？请在专业人员指导下操作！",
                    getString(R.string.confirm),
                    getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            // Posted as what 2 so deleteData runs on the worker thread, not on the
                            // UI thread.
                            childHandler.sendMessage(childHandler.obtainMessage(2));
                        }
                        @Override
                        public void clickNegative() {
                        }
                    });
        }
        if ("调查协助".equals(name)) {
            CustomDialog.showAlertDialog(mContext, "协助调查使用，请在专业人员指导下操作！",
                    getString(R.string.confirm),
                    getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            // Sets the shared counter to 6 directly; nothing else changes here.
                            YTInstance.getInstance().atomicInteger.set(6);
                        }
                        @Override
                        public void clickNegative() {
                        }
                    });
        }
        if("".equals(name)){
            new Thread(){
                public void run(){
                    handler.sendMessage(handler.obtainMessage(61));
                    try{
                        DataModel.copyDBToSD(HelpActivity.this,"ANDDB");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            LogModel.printEx("YT**HelpActivity",e);
                        }
                    }finally {
                        handler.sendMessage(handler.obtainMessage(62));
                    }
                }
            }.start();

        }
    }

    private void initListener() {
        iv_back.setOnClickListener(this);
        bt_id.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_id:
                getPhoneId();
                break;
        }
    }

    private void getPhoneId(){
        try {
            // Reading the phone ID needs READ_PHONE_STATE. If it is missing, the permission is
            // requested with code 1 and this tap only shows an error text, so a later tap, after
            // granting, reads the ID.
            int permission = ContextCompat.checkSelfPermission( this,
                    Manifest.permission.READ_PHONE_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                tv_show.setText("READ_PHONE_STATE permission error");
                return;
            }
            // idShow must run before the check below because it assigns phoneId as a side effect.
            // When reading the ID fails, phoneId keeps its earlier value (null on first use) and
            // tv_id is left unchanged.
            tv_show.setText(String.valueOf(idShow()));
            if (!TextUtils.isEmpty(phoneId)) {
                tv_id.setText("ID：" + phoneId);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**HelpActivity",e);
            tv_show.setText(String.valueOf(e));
        }
    }

    private void  initThread(){
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Exceptions are caught per message, so one failed action does not stop the
                // looper; the error text is shown as a toast through handler.
                try {
                    switch (message.what) {
                        case 1:
                            downloadMot();
                            break;
                        case 2:
                            deleteData();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**HelpActivity",e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
                // Returning false lets the Handler's own handleMessage run as well, and that does
                // nothing here.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit stops the looper and drops queued messages that have not started; a download or
        // delete already running finishes on that thread, and its UI messages are then skipped by
        // the isFinishing check.
        if (handlerThread!=null) handlerThread.quit();
    }

    private void downloadMot(){
        // The network check comes before message 61, so an early return leaves no progress dialog
        // to hide.
        if(!YTModel.isNetWorkConnected(this)){
            handler.sendMessage(handler.obtainMessage(80,getString(R.string.network_confirm)));
            return;
        }
        handler.sendMessage(handler.obtainMessage(61));
        try{
            // Runs synchronously on the worker thread. The success dialog is sent only if this
            // returns without throwing, and errors are only logged, with no message to the user.
            DownApi2.downloadMot(this,true);
            handler.sendMessage(handler.obtainMessage(80,getString(R.string.successfully)));
        }catch (Exception e){
            LogModel.printEx("YT**HelpActivity",e);
        }finally {
            // finally hides the progress dialog on both success and failure.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void deleteData(){
        handler.sendMessage(handler.obtainMessage(61));
        try{
            // Four locations are deleted in order, then initDB sets the database up again. An
            // exception at any step skips the remaining steps and the success dialog.
            String path = Environment.getExternalStorageDirectory().getPath()+"/andPath/";
            DeleteUtil.delete(path);
            path = Environment.getExternalStorageDirectory().getPath()+"/aSurvey/";
            DeleteUtil.delete(path);
            path = PathModel.getDbPAth(mContext);
            DeleteUtil.delete(path);
            path = PathModel.getSdPath(mContext);
            DeleteUtil.delete(path);
            // initDB runs after the deletes so the database is set up again once its path has been
            // cleared.
            DbModel.initDB(mContext);
            handler.sendMessage(handler.obtainMessage(80,getString(R.string.successfully)));
        }catch (Exception e){
            LogModel.printEx("YT**HelpActivity",e);
        }finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Builds the text for tv_show in three independent sections, each with its own try, so a
     * failure in one still lets the others appear. Layout: version name, a dot, the version code
     * and a fixed number in brackets; brand and model; SDK and release; a blank line; "Phone Id :
     * " with the ID or the exception; then the current time.
     */
    private StringBuffer idShow() {
        StringBuffer sb = new StringBuffer();
        //设备信息
        try {
            sb.append(PhoneModel.getVersionName(mContext));
            sb.append(".");
            sb.append(PhoneModel.getVersionCode(mContext));
            sb.append("(");
            sb.append("257261126");
            sb.append(")\n");
            sb.append(Build.BRAND);
            sb.append("  ");
            sb.append(Build.MODEL);
            sb.append("\n");
            sb.append("SDK - ");
            sb.append(Build.VERSION.SDK);
            sb.append("  ");
            sb.append("Android - ");
            sb.append(Build.VERSION.RELEASE);
            sb.append("\n");
        } catch (Exception e) {
            sb.append("Phone Info: ");
            sb.append(e);
            sb.append("\n");
        }
        sb.append("\n");
        //phoneId
        try {
            // Writes the field that getPhoneId reads after this method returns.
            phoneId = PhoneModel.getPhoneId(mContext);
            sb.append("Phone Id : ");
            sb.append(phoneId);
            sb.append("\n");
        } catch (Exception e) {
            sb.append("Phone Id : ");
            sb.append(e);
            sb.append("\n");
            LogModel.printEx("YT**HelpActivity",e);
        }
        //currentTime
        try {
            // Time failures are only logged, so the time line is simply left out.
            sb.append(TimeModel.getCurrentTime(20));
            sb.append("\n");
        } catch (Exception e) {
            LogModel.printEx("YT**HelpActivity",e);
        }
        return sb;
    }

    /**
     * Fills the grid with four labelled entries. Taps are dispatched by the tapped cell's text, so
     * a case runs only when its label is present in entityList.
     */
    private void initGV(){
        try{
            final List<GvEntity> entityList = new ArrayList<>();//存放GvEntity对象的集合
            GvEntity entity;//声明一个GvEntity对象
            entity = new GvEntity();//实例化
            entity.setName("权限管理");
            entityList.add(entity);
            entity = new GvEntity();
            entity.setName("检查更新");
            entityList.add(entity);
            entity = new GvEntity();
            entity.setName("定位");
            entityList.add(entity);
            entity = new GvEntity();
            entity.setName("故障处理");
            entityList.add(entity);
            GridView gv_show=findViewById(R.id.gv_show);
            GvAdapter adapter = new GvAdapter(this, entityList);//适配器传输数据
            gv_show.setAdapter(adapter);//绑定数据
            gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    TextView tv = view.findViewById(R.id.tv);
                    String name = tv.getText().toString();   // 由Item文字决定操作
                    // Empty labels are ignored before the switch.
                    if (!name.isEmpty()) {
                        switch (name) {
                            case "db":
                                LogModel.i("YT**HelpActivity","db");
                                DbModel.saveUpHelper(HelpActivity.this,"upload_factory");
                                break;
                            case "down":
                                downOld();
                                break;
                            case "test":
                                // Example run: ConvertListLayer("-3,-1") logs "-3,-1". The byte
                                // swap of 0xE809 gives 0x09E80000, which %04X logs as 9E80000.
                                ConvertListLayer("-3,-1");
                                LogModel.i("YT**HelpActivity",String.format("%04X",convertToNetworkByteOrder(Integer.parseInt("E809",16))));
                                break;
                            case "默纳克":
                                SyiMainActivity.jump(mContext);
                                break;
                            case "版本说明":
                                WebVersionActivity.jump(HelpActivity.this);
                                break;
                            case "检查更新":
                                UpgradeActivity.jump(HelpActivity.this);
                                break;
                            case "定位":
                                LocationActivity.jump(mContext);
                                break;
                            case "权限管理":
                                PermissionsActivity.jump(HelpActivity.this);
                                break;
                            case "故障处理":
                                // The manual fault action is recorded before the protect screen
                                // opens with flag 2; request code 11004 is matched in
                                // onActivityResult.
                                RecordLog.record(mContext, new RecordLog("HelpActivity", "手动故障处理", ""));
                                Intent protectIntent = new Intent(HelpActivity.this, ProtectActivity.class);
                                protectIntent.putExtra("flag", 2);
                                startActivityForResult(protectIntent,11004);
                                break;
                            case "WebSocket":
                                new Thread(){
                                    public void run(){
                                        try{
                                            connectWebSocket();
                                        }catch (Exception e){
                                            LogModel.printEx("YT**HelpActivity",e);
                                        }
                                    }
                                };
                                break;
                            default:break;
                        }
                    }

                }
            });
        }catch (Exception e){
            // Any setup failure is logged and shown as a toast rather than ending onCreate.
            LogModel.printEx("YT**HelpActivity",e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    /**
     * Reverses the byte order of an int: the lowest byte moves to the top, the second byte to the
     * third, and so on. Example: 0x0000E809 becomes 0x09E80000, since 0x09 shifts left 24, 0xE8
     * lands in the third byte, and the two zero high bytes move down.
     */
    public static int convertToNetworkByteOrder(int hostOrderValue) {
        return (hostOrderValue & 0x000000FF) << 24 |
                (hostOrderValue & 0x0000FF00) << 8  |
                (hostOrderValue & 0x00FF0000) >> 8  |
                (hostOrderValue & 0xFF000000) >> 24;
    }

    /**
     * Expands a comma-separated list of numbers and ranges into single values and logs them joined
     * by commas. Full-width commas are first turned into ASCII commas. Plain items such as "7" or
     * "-3" pass through unchanged, "1-3" gives 1,2,3, and a negative start such as "-3-1" gives
     * -3,-2,-1,0,1.
     */
    public void ConvertListLayer(String Layer){
        //* 全角改半角
        //* 处理负数
        //* split处理
        if (Layer.contains("，")) {
            Layer = Layer.replaceAll("，", ",");
        }
        if (Layer.contains("-")) {
            Layer = Layer.replaceAll("-", "-");
        }
        String[] strings = Layer.split(",");
        List<String> list = new ArrayList();
        String temp = "";
        int l1 = 0, startI = 0, endI = 0;
        for (String s : strings) {
            if(s.startsWith("-")) {
                // One dash means a plain negative number; more than one means a range whose start
                // is negative.
                if(countStr(s,"-") == 1){
                    list.add(s);
                }else {
                    // The leading dash is stripped so indexOf finds the range separator, and the
                    // start is negated back. Example: "-3--1" gives temp "3--1", start -3 and end
                    // parseInt("-1") = -1, so -3,-2,-1.
                    temp = s.substring(1);
                    l1 = temp.indexOf("-");
                    startI = -Integer.parseInt(temp.substring(0, l1));
                    endI = Integer.parseInt(temp.substring(l1 + 1));
                    LogModel.i("YT**HelpActivity",startI+","+endI);
                    // The do-while adds the start even when it exceeds the end, so "5-2" yields
                    // just 5.
                    do {
                        list.add(String.valueOf(startI));
                    } while (++startI <= endI);
                }
            }
            else if(s.contains("-")){
                String[] s1 = s.split("-");
                // Only a split into exactly two parts counts as a range; other forms such as
                // "1-2-3" add nothing.
                if(s1.length == 2) {
                    startI = Integer.parseInt(s1[0]);
                    endI = Integer.parseInt(s1[1]);
                    do {
                        list.add(String.valueOf(startI));
                    } while (++startI <= endI);
                }

            }
            else{
                // Items without a dash are kept as text, not parsed, so non-numeric tokens pass
                // through unchanged.
                list.add(s);
            }
        }
        String join = String.join(",", list);
        LogModel.i("YT**HelpActivity",join);
    }

    /**
     * Counts occurrences by how much shorter the string gets when target is removed. This equals
     * the count only for a one-character target; for example, countStr("-3-1","-") is 2. Longer
     * targets give the count times the target length.
     */
    public static int countStr(String source, String target) {
        if(!source.contains(target)){
            return 0;
        }
        int count = source.length() - source.replace(target, "").length();
        return count;
    }

    private void downOld(){
        new Thread(){
            @Override
            public void run() {
                super.run();
            }
        }.start();
    }

    /**
     * Set in onOpen once the connection is established; connectWebSocket sends through it.
     */
    WebSocket socket;
    private void connectWebSocket(){
        // Reads and writes time out after 45 seconds, and connecting times out after 10.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(45, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(45, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                .build();
        Request request = new Request.Builder().url("wss://cloud.example:2443/WebSocket").build();
        // Every callback only logs, except onOpen, which also stores the socket.
        WebSocketListener webSocketListener = new WebSocketListener(){
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                socket = webSocket;
                LogModel.d("YT**HelpActivity","Socket连接成功！");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogModel.i("YT**HelpActivity","receive text,"+text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are logged as hex.
                LogModel.i("YT**HelpActivity","bytes,"+bytes.hex());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                LogModel.i("YT**HelpActivity","onClosing(),code,"+code+",reason,"+reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogModel.i("YT**HelpActivity","onClosed(),code"+","+"code,"+code+",reason,"+reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                LogModel.i("YT**HelpActivity","Socket连接失败！");
            }
        };
        //创建连接
        client.newWebSocket(request, webSocketListener);
        //关闭调度线程池
        client.dispatcher().executorService().shutdown();
        // Two text frames are sent in order: a plain string, then a command string.
        socket.send("HBLIFT1");
        socket.send("{\"id\":\"lift1\",\"cmd\":\"spd\",param:\"0.034\"}");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Result of the protect screen started with flag 2 from the grid.
            case 11004:
                if(resultCode== RESULT_OK){
                    try {
                        // If no user info is found, an error message is posted and userNo stays
                        // empty, so the clearing screen still opens with an empty userName.
                        String userNo = "";
                        UserUtil userUtil = UserUtil.selUserInfo(mContext);
                        if (userUtil == null) {
                            handler.sendMessage(handler.obtainMessage(31, getString(R.string.data_error10) + "(02)"));
                        } else {
                            userNo = userUtil.getEmployee_no();
                        }
                        Intent intent = new Intent(HelpActivity.this, MainClearActivity.class);
                        // The employee number is passed upper-cased as userName.
                        intent.putExtra("userName", userNo.toUpperCase());
                        startActivity(intent);
                        LogModel.d("YT**HelpActivity", userNo.toUpperCase());
                    }catch (Exception e){
                        handler.sendMessage(handler.obtainMessage(9,e.toString()));
                    }
                }
                break;
        }
    }
}
