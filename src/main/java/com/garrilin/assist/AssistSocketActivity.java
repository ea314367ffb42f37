/*
 * Runs a remote assist session: it opens a WebSocket to a server, announces itself, keeps the link
 * alive with heartbeats, and carries out the server's read and write commands on an MPU device
 * through Y15RW, sending each result back. A main-looper handler drives the UI, toasts and the
 * repeating read loop, and a HandlerThread runs connect, disconnect and device setup. Incoming
 * text goes through parseFunction, which dispatches on its function field. Replies echo the last
 * msgNo and sender. msgNo, toSth, jsonCmd, interval and lastTime are shared by the socket
 * callback, worker, timer and main threads.
 */
package com.garrilin.assist;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.assist.adapter.AssistInfoAdapter;
import com.garrilin.assist.adapter.AssistInfoUtil;
import com.garrilin.assist.model.AssistModel;
import com.garrilin.local.LocalMainActivity;
import com.garrilin.view.dialog.DialogInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.Md5Model;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.util.UserException;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * 功能：socket 接口用
 */
public class AssistSocketActivity extends LocalMainActivity implements View.OnClickListener {
    private Button bt_connect;
    private Button bt_disconnect;
    private Button bt_heart;
    private TextView tv_receive;
    private Button bt_mpu;
    private LinearLayout ll_socket;

    private TextView tv_status;
    private ListView lv_info;

    private AssistInfoAdapter adapter;
    private AssistInfoUtil util;
    /**
     * Log entries shown in lv_info. Each setListView call appends one on the main thread, then the
     * list is re-sorted so the entry with the highest id comes first.
     */
    private List utils;
    /**
     * Counter for log entries. It is incremented before each new entry, so ids start at 1 and
     * never repeat within one activity instance.
     */
    private int id;

    /**
     * Main-looper handler. what 1 shows the last received payload, 21 is the polling tick for
     * repeated MPU reads, 90 shows a long toast, 100 sends the connect announcement and 101
     * reconnects.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    tv_receive.setText("r:" + msg.obj.toString());
                    break;
                case 21:
                    // The tick reschedules itself only while isLoop is set and interval is
                    // positive. parseCmd clears isLoop and closeWebSocket drops pending messages,
                    // and either one ends the loop. Example: interval 500 posts a read to the
                    // worker thread every 500 ms.
                    if (interval>0&&isLoop){
                        // read() talks to the device and the socket, so it runs on the worker
                        // thread rather than blocking the main looper.
                        childHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                read();
                            }
                        });
                        handler.sendEmptyMessageDelayed(21,interval);
                    }
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 100:
                    // Sent once from onOpen, so the server receives the connect announcement
                    // before anything else this side writes.
                    String info = infoContent();
                    LogModel.i("YT**SocketAssistActivity", "info," + info);
                    sendData(info);
                    break;
                case 101:
                    connectWebSocket();
                    break;
            }
        }
    };
    /**
     * Set in onOpen and cleared on disconnect or destroy. The heartbeat task sends nothing while
     * it is false.
     */
    private boolean isHeart;
    /**
     * True while a repeated MPU read is running. The what-21 tick checks it.
     */
    private boolean isLoop;
    /**
     * Time of the last outgoing send or incoming parsed text message. A heartbeat goes out only
     * after more than 10 s without either.
     */
    private long lastTime;
    private Timer timer;
    /**
     * Runs every second on the Timer thread, as scheduled in initEvents. Example: with last
     * traffic at t=0 s, the check at t=11 s sends a heartbeat. That send resets lastTime, so the
     * next heartbeat goes out no sooner than about 10 s later.
     */
    private final TimerTask taskHeart = new TimerTask() {
        @Override
        public void run() {
            if (isHeart && (System.currentTimeMillis() - lastTime) > 10 * 1000) {
                String infoHeart = infoHeart();
                sendData(infoHeart);
            }
        }
    };
    /**
     * Worker thread and its handler for connect, disconnect and device setup. Both are created in
     * initEvents, and the button clicks depend on that having run.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    private String user;
    private String idCode;
    /**
     * Polling period in milliseconds, taken from the last command's content. It is volatile
     * because the socket callback thread, the worker thread and the main thread all read or write
     * it.
     */
    private volatile int interval;
    /**
     * Whole envelope of the most recent read or write command. read() and write() reparse its
     * content on every run, so a polling loop always uses the latest command.
     */
    private JSONObject jsonCmd;
    /**
     * msgNo of the last incoming message. It is echoed in connect, cmd and notice replies so they
     * can be paired with that message, and it is null until the first message arrives.
     */
    private String msgNo;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_web_socket;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
    }

    /**
     * Reads the session id passed in the launching Intent. It prefixes the stored user with "u" to
     * form the from field of every outgoing message.
     */
    private void initData() {
        idCode = getIntent().getStringExtra("id_code");
        LogModel.i("YT**SocketAssistActivity", "idCode," + idCode);
        SharedUser sharedUser = new SharedUser(mContext);
        user = "u" + sharedUser.getUser();
        utils = new ArrayList();
    }

    /**
     * Adds one log line on the main thread, newest first. Example: with entries 1 and 2 shown, the
     * next call gets id 3 and the list reads 3, 2, 1. A new adapter is built over the same list on
     * every call.
     */
    private void setListView(String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogModel.i("YT**SocketAssistActivity", "ListView,"+info);
                id++;
                util = new AssistInfoUtil();
                util.setId(id);
                util.setInfo(info);
                util.setTime(TimeModel.getCurrentTime(20));
                utils.add(util);
                utils.sort(new Comparator<AssistInfoUtil>() {
                    @Override
                    public int compare(AssistInfoUtil o1, AssistInfoUtil o2) {
                        return o2.getId() - o1.getId();
                    }
                });
                adapter = new AssistInfoAdapter(mContext, utils);
                lv_info.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Order matters. Data comes first so idCode and user exist before any message is built. The
     * worker thread comes next so button clicks have a handler. Last is the heartbeat timer, with
     * a 1 s delay and a 1 s period.
     */
    @Override
    protected void initEvents() {
        super.initEvents();
        initData();
        initThread();
        timer = new Timer();
        timer.schedule(taskHeart, 1000, 1000);
    }

    private void initView() {
        bt_connect = findViewById(R.id.bt_connect);
        bt_disconnect = findViewById(R.id.bt_disconnect);
        bt_heart = findViewById(R.id.bt_heart);
        tv_receive = findViewById(R.id.tv_receive);

        ll_socket = findViewById(R.id.ll_socket);
        bt_mpu = findViewById(R.id.bt_mpu);
        tv_status = findViewById(R.id.tv_status);
        lv_info = findViewById(R.id.lv_info);
    }

    private void initListener() {
        bt_connect.setOnClickListener(this);
        bt_disconnect.setOnClickListener(this);
        bt_heart.setOnClickListener(this);
        bt_mpu.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect:
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.bt_disconnect:
                isHeart = false;
                childHandler.sendMessage(childHandler.obtainMessage(12));
                break;
            case R.id.bt_mpu:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
        }
    }

    /**
     * Any exception thrown by a worker task is logged and shown as a toast via what 90, instead of
     * escaping the handler callback.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        //写数据需要子线程
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            disposeBT();
                            break;
                        case 2:
                            readMpu();
                            break;
                        case 11:
                            connectWebSocket();
                            break;
                        case 12:
                            closeWebSocket();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**SocketAssistActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the worker thread and the heartbeat timer before closing the socket.
        // closeWebSocket also drops every pending main-handler message, so no tick or toast runs
        // after destroy.
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        isHeart = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        closeWebSocket();
    }

    private OkHttpClient okHttpClient = null;
    private WebSocket socket = null;
    private boolean isClose = false;
    /**
     * Counter used only for the heartbeat msgNo. It starts at 0, so the first heartbeat carries 1.
     */
    private int msgId = 0;
    /**
     * Recipient for cmd and notice replies. It starts as "Server" and is replaced by the from
     * field of each incoming message, so replies go back to the sender of the latest one.
     */
    private String toSth = "Server";

    /**
     * 链接到服务器
     */
    private void connectWebSocket() {
        //先断开已打开的连接，否则服务器的每条命令在每个连接上各执行一次
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        //创建 okHttpClient对象
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)  //设置读取超时
                .writeTimeout(60, TimeUnit.SECONDS) //设置写入超时
                .connectTimeout(20, TimeUnit.SECONDS)   //连接超时
                .build();
        //创建一个Request
        Request request = new Request.Builder()
                .url("wss://cloud.example:2443/WebSocket")
                .build();
        //创建WebSocket
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Listener callbacks run on an OkHttp thread, not the main thread. onOpen stores
                // the live socket, enables heartbeats, cancels a pending what-101 reconnect and
                // queues the connect announcement as what 100.
                socket = webSocket;
                isHeart = true;
                LogModel.d("YT**SocketAssistActivity", "Socket连接成功！");
                handler.removeMessages(101);
                handler.sendEmptyMessage(100);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogModel.i("YT**SocketAssistActivity", "onMessage," + text);
                // Every non-empty text is shown in tv_receive. The text is then parsed as JSON so
                // it can be dispatched on its function field.
                if (!TextUtils.isEmpty(text)) {
                    onGetMsg(text);
                }
                //解析
                parseFunction(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are only shown as hex and are never parsed.
                LogModel.i("YT**SocketAssistActivity", "bytes," + bytes.hex());
                if (!TextUtils.isEmpty(bytes.hex())) {
                    onGetMsg(bytes.hex());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                LogModel.i("YT**SocketAssistActivity", "onClosing(),code," + code + ",reason," + reason);
                // Answers the server's close with normal-closure code 1000 so the close handshake
                // can complete.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogModel.i("YT**SocketAssistActivity", "onClosed(),code,code," + code + ",reason," + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket,  Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // A failure is only logged here.
                LogModel.i("YT**SocketAssistActivity", "Socket连接失败！");
            }
        });
        // Shuts down the dispatcher executor of this per-call client once the socket has been
        // started.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * 显示收到的信息
     *
     * @param json
     */
    private void onGetMsg(String json) {
        // Hands the text to the main handler as what 1, because views may only be touched on the
        // main thread.
        Message obtain = Message.obtain();
        obtain.what = 1;
        obtain.obj = json;
        handler.sendMessage(obtain);
    }

    /**
     * 发送信息
     *
     * @param info
     */
    private void sendData(String info) {
        // Drops the message silently when there is no socket or the text is empty. Otherwise it
        // stamps lastTime before sending, so the heartbeat task counts this send as traffic.
        if (socket != null) {
            LogModel.i("YT**SocketAssistActivity", "info," + info);
            if (!TextUtils.isEmpty(info)) {
                lastTime = System.currentTimeMillis();
                //发送信息
                socket.send(info);
            }
        }
    }

    /**
     * 关闭 关闭WebSocket
     */
    public void closeWebSocket() {
        // Code 1000 is normal closure. Clearing socket turns later sendData calls into no-ops.
        // removeCallbacksAndMessages(null) empties the main queue, which ends a polling loop and
        // discards pending toasts and the connect announcement.
        if (socket != null) {
            socket.close(1000, "Goodbye!");
            socket = null;
        }
        if (okHttpClient != null) {
            okHttpClient = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 信息内容
     *
     * @return
     */
    private String infoContent() {
        // Builds the connect announcement sent on open. It holds the routing fields, a nested
        // msgContent, a millisecond timestamp and a signature.
        String function = "connect";
        long timeStamp = System.currentTimeMillis();

        HashMap hashMap = new HashMap();
        hashMap.put("idCode", idCode);
        hashMap.put("msgNo", msgNo);
        hashMap.put("from", user);
        hashMap.put("to", "Server");
        hashMap.put("function", function);
        HashMap msgContent = new HashMap();
        msgContent.put("message", "connect");
        msgContent.put("mark", "App");
        hashMap.put("msgContent", msgContent);
        hashMap.put("timestamp", timeStamp);
        // The signature input is msgNo, function and timestamp joined together, with idCode as the
        // other argument. For example, msgNo "7" and timestamp 123 give "7connect123". Before any
        // message has arrived msgNo is null, so the text starts with "null".
        String signature = AssistModel.aesEncrypt(idCode, msgNo + function + timeStamp);
        hashMap.put("signature", signature);
        return JSON.toJSONString(hashMap);
    }

    /**
     * 心数内容
     *
     * @return
     */
    private String infoHeart() {
        // A heartbeat carries its own increasing msgNo from msgId rather than the echoed one. It
        // has no signature and no body.
        HashMap hashMap = new HashMap();
        String function = "heartbeat";
        long timestamp = System.currentTimeMillis();

        hashMap.put("idCode", idCode);
        msgId++;
        hashMap.put("msgNo", msgId);
        hashMap.put("from", user);
        hashMap.put("to", "Server");
        hashMap.put("function", function);
        hashMap.put("timestamp", timestamp);
        return JSON.toJSONString(hashMap);
    }

    /**
     * 数据交互
     *
     * @param map
     * @return
     */
    private String infoCmd(HashMap map) {
        // Wraps a device result map as responseData in a cmd envelope addressed to toSth. The
        // envelope echoes msgNo, so the reply matches the command that caused it.
        HashMap hashMap = new HashMap();
        String function = "cmd";
        long timestamp = System.currentTimeMillis();

        hashMap.put("idCode", idCode);
        hashMap.put("msgNo", msgNo);
        hashMap.put("from", user);
        hashMap.put("to", toSth);
        hashMap.put("function", function);
        hashMap.put("timestamp", timestamp);
        hashMap.put("responseData", map);
        return JSON.toJSONString(hashMap);
    }

    /**
     * 解析结果
     *
     * @param data
     */
    private void parseFunction(String data) {
        // msgNo and toSth are updated from every message before dispatch, even for unknown
        // functions, so a later reply always refers to the latest incoming message. lastTime is
        // refreshed as well, which delays the next heartbeat.
        JSONObject jsonObject = JSON.parseObject(data);
        String idCode = jsonObject.getString("idCode");
        msgNo = jsonObject.getString("msgNo");
        toSth = jsonObject.getString("from");
        String to = jsonObject.getString("to");
        String function = jsonObject.getString("function");
        LogModel.i("YT**SocketAssistActivity", "function," + function);
        lastTime = System.currentTimeMillis();
        // A message without a function field stops here, after the shared fields have been
        // updated.
        if (function == null) return;
        switch (function) {
            case "connect":
                parseConnect(jsonObject);
                break;
            case "connectstatus":
                parseConnectStatus(jsonObject);
                break;
            case "cmd":
                parseCmd(jsonObject);
                break;
            case "heartbeat":
                parseHeart(jsonObject);
                break;
            case "noticedata":
                parseNotice(jsonObject);
                break;
        }
    }

    /**
     * 连接信息
     *
     * @param jsonObject
     */
    private void parseConnect(JSONObject jsonObject) {
        // status holds a nested JSON object, and its msg text becomes a log entry.
        if (jsonObject.containsKey("status")) {
            String statuses = jsonObject.getString("status");
            JSONObject statusObj = JSON.parseObject(statuses);
            String msg = statusObj.getString("msg");
            String status = statusObj.getString("status");
            LogModel.i("YT**SocketAssistActivity", status + "," + msg);
            setListView(msg);
        }
    }

    /**
     * 状态
     *
     * @param jsonObject
     */
    private void parseConnectStatus(JSONObject jsonObject) {
        // msgContent is a nested object whose remark and message are logged as one entry. Only
        // message "notice-online" turns the status label green, with the remark as its text.
        if (jsonObject.containsKey("msgContent")) {
            String msgContent = jsonObject.getString("msgContent");
            LogModel.i("YT**SocketAssistActivity", "msgContent," + msgContent);
            JSONObject contentObj = JSON.parseObject(msgContent);
            String remark = contentObj.getString("remark");
            String message = contentObj.getString("message");
            LogModel.i("YT**SocketAssistActivity", remark + "," + message);
            setListView(remark + "-" + message);
            if ("notice-online".equals(message)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_status.setText(remark);
                        tv_status.setBackgroundResource(R.drawable.btn_shape_green);
                    }
                });
            }
        }
    }

    /**
     * 消息通知
     *
     * @param jsonObject
     */
    private void parseNotice(JSONObject jsonObject) {
        // Only mark "check" shows a dialog, which is built on the main thread. The answer goes
        // back as a noticedata reply: "ok" for the confirm button, "-1" for the negative button
        // and "-2" whenever the dialog is dismissed.
        try {
            if (jsonObject.containsKey("msgContent")) {
                String msgContent = jsonObject.getString("msgContent");
                JSONObject contentObj = JSON.parseObject(msgContent);
                String message = contentObj.getString("message");
                String mark = contentObj.getString("mark");
                String remark = contentObj.getString("remark");
                if ("check".equals(mark)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogInfo dialog = new DialogInfo.Builder(mContext)
                                    .setMessage(message)
                                    .setPositive(getString(R.string.confirm))
                                    .setNegative(null)
                                    .addClick(new DialogInfo.ClickListener() {
                                        @Override
                                        public void clickPositive(View view) {
                                            LogModel.i("YT**SocketAssistActivity", "0K");
                                            backNotice("ok");
                                        }

                                        @Override
                                        public void clickNegative(View view) {
                                            backNotice("-1");
                                        }
                                    })
                                    .create();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    backNotice("-2");
                                }
                            });
                            dialog.show();
                            dialog.setSize(mContext);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SocketAssistActivity", e);
        }
    }

    /**
     * 反馈消息
     *
     * @param backMsg
     */
    private void backNotice(String backMsg) {
        // Uses the msgNo and toSth that are current when the user answers, not those from when the
        // notice arrived. A message received in between therefore changes where the reply goes.
        HashMap map = new HashMap();
        map.put("idCode", idCode);
        map.put("msgNo", msgNo);
        map.put("from", user);
        map.put("to", toSth);
        map.put("function", "noticedata");
        map.put("timestamp", System.currentTimeMillis());

        HashMap hashMap = new HashMap();
        hashMap.put("callbackMsg", backMsg);
        hashMap.put("mark", "");
        map.put("callbackData", hashMap);
        String info = JSON.toJSONString(map);
        sendData(info);
    }

    /**
     * 心数信息
     *
     * @param jsonObject
     */
    private void parseHeart(JSONObject jsonObject) {
        // A heartbeat reply becomes both a log entry and a toast of the form heart-msg-status. For
        // example, msg "ok" and status "1" give "heart-ok-1".
        try {
            if (jsonObject.containsKey("status")) {
                String statuses = jsonObject.getString("status");
                JSONObject statusObj = JSON.parseObject(statuses);
                String msg = statusObj.getString("msg");
                String status = statusObj.getString("status");
                String getHeart = "heart" + "-" + msg + "-" + status;
                setListView(getHeart);
                handler.sendMessage(handler.obtainMessage(90, getHeart));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SocketAssistActivity", e);
        }
    }

    /**
     * 数据传递
     *
     * @param jsonObject
     */
    private void parseCmd(JSONObject jsonObject) {
        // Every command first stops a running poll by clearing isLoop, then sleeps for five of the
        // old intervals on this callback thread so the last tick has passed. For example, interval
        // 200 waits 1000 ms. readStop ends here and leaves the loop stopped.
        try {
            if (jsonObject.containsKey("content")) {
                isLoop = false;
                Thread.sleep(5L*interval);
                String content = jsonObject.getString("content");
                JSONObject obj = JSON.parseObject(content);
                String address = obj.getString("address");
                String func = obj.getString("func");
                String len = obj.getString("len");
                String pcbType = obj.getString("pcbType");
                String devNo = obj.getString("devNo");
                String cmd = obj.getString("cmd");
                setListView(cmd);
                if ("readStop".equals(cmd)) {
                    return;
                }
                String interval1 = obj.getString("interval");
                // A non-numeric interval throws NumberFormatException, which the catch below logs.
                // The command then goes no further than its log entry.
                interval = Integer.parseInt(interval1);
                // Stored only after interval parses, so read() and write() always work on a
                // command that got this far.
                jsonCmd = jsonObject;

                // An MPU read with a positive interval starts the what-21 tick, which posts read()
                // to the worker thread. An interval of 0 or less reads once here on the callback
                // thread. write runs once here, and other func values do nothing.
                switch (func) {
                    case "read":
                        if ("MPU".equals(pcbType)) {
                            if (interval > 0) {
                                isLoop = true;
                                handler.sendMessage(handler.obtainMessage(21, interval));
                            } else {
                                read();
                            }
                        }
                        break;
                    case "write":
                        write();
                        break;
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SocketAssistActivity", e);
        }
    }

    /**
     * Reparses the stored command on every tick, which also refreshes interval. A device error
     * does not stop the reply: the data field becomes "##" plus the exception message.
     */
    private void read() {
        try {
            if (jsonCmd != null && jsonCmd.containsKey("content")) {
                String content = jsonCmd.getString("content");
                JSONObject obj = JSON.parseObject(content);
                String address = obj.getString("address");
                String func = obj.getString("func");
                String len = obj.getString("len");
                String pcbType = obj.getString("pcbType");
                String devNo = obj.getString("devNo");
                String cmd = obj.getString("cmd");
                String interval1 = obj.getString("interval");
                interval = Integer.parseInt(interval1);

                if ("MPU".equals(pcbType)) {
                    String data="";
                    String md5;
                    try {
                        data = Y15RW.readAddr1(address, len);
                    } catch (Exception e) {
                        data = "##" + e.getMessage();
                    }
                    //返回数据
                    HashMap map = new HashMap();
                    map.put("devNo", devNo);
                    map.put("func", func);
                    map.put("cmd", cmd);
                    map.put("address", address);
                    map.put("len", len);
                    map.put("cmdData", data);
                    // The checksum covers address, len and data joined together. For example,
                    // address "10", len "4" and data "ABCD" hash the string "104ABCD".
                    md5 = Md5Model.MD5(address + len + data);
                    map.put("md5", md5);
                    String info = infoCmd(map);
                    sendData(info);
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SocketAssistActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Builds the same reply envelope as read(). cmd MPUWrite passes cmdData to
     * AssistModel.writeRemedy, and any other cmd writes cmdData at address and len. The reply's
     * cmdData is "80" when the call returns normally, otherwise the exception message.
     */
    private void write() {
        try {
            if (jsonCmd != null && jsonCmd.containsKey("content")) {
                String content = jsonCmd.getString("content");
                JSONObject obj = JSON.parseObject(content);
                String address = obj.getString("address");
                String func = obj.getString("func");
                String len = obj.getString("len");
                String pcbType = obj.getString("pcbType");
                String devNo = obj.getString("devNo");
                String cmd = obj.getString("cmd");
                String cmdData = obj.getString("cmdData");
                String interval1 = obj.getString("interval");
                interval = Integer.parseInt(interval1);

                if ("MPU".equals(pcbType)) {
                    String data = "";
                    if("MPUWrite".equals(cmd)){
                        try {
                            AssistModel.writeRemedy(mContext,cmdData);
                            data = "80";
                        } catch (UserException e) {
                            handler.sendMessage(handler.obtainMessage(80,e.getMessage()));
                            // A UserException whose message equals the restart_mpu string is
                            // reported with the same "80" as a normal return. Any other
                            // UserException message is sent as it is.
                            data = getString(R.string.restart_mpu).equals(e.getMessage()) ? "80" : e.getMessage();
                        } catch (Exception e) {
                            data = e.getMessage();
                        }
                    }else {
                        try {
                            Y15RW.writeAddr1(address, len, cmdData);
                            data = "80";
                        } catch (Exception e) {
                            data = e.getMessage();
                        }
                    }
                    //返回数据
                    HashMap map = new HashMap();
                    map.put("devNo", devNo);
                    map.put("func", func);
                    map.put("cmd", cmd);
                    map.put("address", address);
                    map.put("len", len);
                    map.put("cmdData", data);
                    String md5 = Md5Model.MD5(address + len + data);
                    map.put("md5", md5);
                    String info = infoCmd(map);
                    LogModel.i("YT**SocketAssistActivity", "info," + info);
                    sendData(info);
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SocketAssistActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    // 蓝牙连接打开
    private final ActivityResultLauncher launcherBt = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result from the device list moves on to readMpu, via what 2 on
                    // the worker thread. Any other result sends nothing to the worker thread.
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**SocketAssistActivity", "launcherBt");
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });

    /**
     * 打开蓝牙
     */
    private void disposeBT() {
        // Runs on the worker thread. If a port is already connected, it calls change(15) and
        // initializes at once. Otherwise it tries findSerialPort: a USB port initializes directly,
        // and anything else opens DeviceListActivity on the main thread, with setup continuing in
        // launcherBt.
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(15);
                readMpu();
            } else {
                serialModel.findSerialPort(15, false, handler);
                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    //串口
                    readMpu();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 15);
                            launcherBt.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SocketAssistActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 读写
     */
    private void readMpu() {
        // Initializes device access through Y15RW and Y15Model. Only when both return does
        // ll_socket become visible, and that change is posted to the main thread.
        try {
            Y15RW.initContent(false);
            Y15Model.getNumY15();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ll_socket.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

}
