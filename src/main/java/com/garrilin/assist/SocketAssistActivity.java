/*
 * Runs a button-driven WebSocket session: connect, disconnect and a one-off heartbeat each run as
 * a task on a cached thread pool, so network setup stays off the main thread. When OkHttp reports
 * the socket open, the listener posts message 100 to the main-thread handler, which builds the
 * signed connect JSON and sends it. Incoming frames are posted as message 1 and shown in the text
 * view, and text frames are also parsed. The socket field, the isClose flag and the handler are
 * shared by the pool threads, OkHttp's callback threads and the main thread. initData must have
 * run before any button is pressed, because the tasks use threadPool and the messages are signed
 * with idCode and carry user.
 */
package com.garrilin.assist;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
import com.garrilin.assist.model.AssistModel;
import com.garrilin.local.LocalMainActivity;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;

public class SocketAssistActivity extends LocalMainActivity implements View.OnClickListener {
    private static final String TAG = "YT**SocketAssistActivity";
    private Button bt_connect, bt_disconnect, bt_heart;
    private TextView tv_receive;
    private boolean isHeart;
    private long lastTime;
    private String idCode;
    private String user;
    private ExecutorService threadPool;
    /**
     * Bound to the main looper so tv_receive is only touched on the UI thread; what 1 shows
     * received text, 100 sends the connect message after open, and 101 starts a new connection.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is always the String passed by onGetMsg, so toString() returns the
                    // frame text itself.
                    tv_receive.setText("r:" + msg.obj.toString());
                    break;
                case 100:
                    String info = connectInfo();
                    LogModel.i(TAG, "info," + info);
                    sendData(info);
                    break;
                case 101:
                    connectWebSocket();
                    break;
            }
        }
    };

    private String socketURL;
    private final TimerTask taskHeart = new TimerTask() {
        @Override
        public void run() {
            if (isClose) {
                return;
            }
            if (isHeart) {
                long diff = System.currentTimeMillis() - lastTime;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_web_socket;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // FLAG_KEEP_SCREEN_ON holds the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Views are looked up first because initListener dereferences the buttons; data comes last
        // but still before any click can arrive.
        initView();
        initListener();
        initData();
    }

    private void initData() {
        idCode = getIntent().getStringExtra("id_code");
        // Falls back to a built-in default when the starter passed no id_code, so signing never
        // gets a null key.
        if (idCode == null) idCode = "YOUR_ID_CODE_16B";
        // Prefixes the stored user with "u", so a stored user 42 is sent as "u42" in the From/from
        // field.
        user = "u" + new SharedUser(mContext).getUser();
        // A cached pool makes threads on demand and reuses idle ones, so rapid presses run their
        // tasks concurrently rather than queuing.
        threadPool = Executors.newCachedThreadPool();
    }

    private void initView() {
        bt_connect = findViewById(R.id.bt_connect);
        bt_disconnect = findViewById(R.id.bt_disconnect);
        bt_heart = findViewById(R.id.bt_heart);
        tv_receive = findViewById(R.id.tv_receive);
    }

    private void initListener() {
        bt_connect.setOnClickListener(this);
        bt_disconnect.setOnClickListener(this);
        bt_heart.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect:
                // The flag is set on the main thread before the task is scheduled, so the flag has
                // already changed by the time the background work starts.
                isClose = false;
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        connectWebSocket();
                    }
                });
                break;
            case R.id.bt_disconnect:
                isClose = true;
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeWebSocket();
                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                        }
                    }
                });
                break;
            case R.id.bt_heart:
                // The heartbeat is sent at once; sendData drops it when no socket is open.
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendData(heartInfo());
                    }
                });
                break;
        }
    }

    /**
     * Destination written into the To/to field of every outgoing message.
     */
    private final String toSth = "Server";

    private void connectWebSocket() {
        // A fresh client per connect: 10 s to connect, 45 s per read or write.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        String socketURL = "wss://assist-server.example:2443/WebSocket";
        Request request = new Request.Builder().url(socketURL).build();
        // Closes any earlier session with normal-closure code 1000 so repeated connect presses
        // don't leave two sockets open.
        if (socket != null) {
            socket.close(1000, null);
        }
        // newWebSocket returns at once and connects in the background; all listener callbacks run
        // on OkHttp threads, which is why UI work goes through handler.
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                super.onOpen(webSocket, response);
                socket = webSocket;
                LogModel.d(TAG, "Socket连接成功！");
                // A queued reconnect is cancelled once a socket is open, then the connect message
                // is sent from the main thread; WebSocket.send only enqueues, so it does not block
                // there.
                handler.removeMessages(101);
                handler.sendEmptyMessage(100);
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                super.onMessage(webSocket, text);
                LogModel.i(TAG, "receive text," + text);
                // Non-empty text is shown on screen through the handler.
                if (!TextUtils.isEmpty(text)) {
                    onGetMsg(text);
                }
                parseData(text);
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are shown as lowercase hex, e.g. bytes 0x01 0xAB become "01ab".
                LogModel.i(TAG, "bytes," + bytes.hex());
                if (!TextUtils.isEmpty(bytes.hex())) {
                    onGetMsg(bytes.hex());
                }
            }

            @Override
            public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                super.onClosing(webSocket, code, reason);
                LogModel.i(TAG, "onClosing(),code," + code + ",reason," + reason);
                // Answers the peer's close with 1000 to finish the closing handshake; onClosed
                // follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                super.onClosed(webSocket, code, reason);
                LogModel.i(TAG, "onClosed(),code,code," + code + ",reason," + reason);
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
                super.onFailure(webSocket, t, response);
                LogModel.i(TAG, "Socket连接失败！");
            }
        });
        // shutdown() lets already submitted work run but accepts no new tasks, so this client's
        // dispatcher starts nothing further; each connect builds its own client.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before closing so any task that checks it sees the session as ended.
        isClose = true;
        // closeWebSocket also clears queued handler messages, so none reaches tv_receive after the
        // activity is gone.
        closeWebSocket();
        super.onDestroy();
    }

    /**
     * Called on OkHttp's thread; obtainMessage(1, json) carries the text to the main thread.
     */
    private void onGetMsg(String json) {
        LogModel.i(TAG, "receive," + json);
        handler.sendMessage(handler.obtainMessage(1, json));
    }

    private void sendData(String info) {
        // Does nothing while disconnected, and empty strings are never sent.
        if (socket != null) {
            LogModel.i(TAG, socketURL + "," + info);
            if (!TextUtils.isEmpty(info)) {
                socket.send(info);
            }
        }
    }

    public void closeWebSocket() {
        if (socket != null) {
            // Normal closure with a reason; nulling socket makes later sendData calls no-ops and
            // stops the next connect from closing it again.
            socket.close(1000, "Goodbye!");
            socket = null;
        }
        if (okHttpClient != null) {
            okHttpClient = null;
        }
        // Passing null removes every pending message and callback, including a queued 100 connect
        // send or 101 reconnect.
        handler.removeCallbacksAndMessages(null);
    }

    private OkHttpClient okHttpClient = null;
    /**
     * The current session: set by connectWebSocket and onOpen, cleared by closeWebSocket, read by
     * the main and pool threads.
     */
    private WebSocket socket = null;
    private boolean isClose = false;

    private String connectInfo() {
        String msgNo = "0";
        String function = "connect";
        long timeStamp = System.currentTimeMillis();
        String key = idCode;
        // The connect message uses capitalised keys (MsgNo, From, To, Function) and a nested
        // msgContent; heartInfo uses lower-case ones.
        HashMap<String, Object> map = new HashMap<>();
        map.put("idCode", idCode);
        map.put("MsgNo", msgNo);
        map.put("From", user);
        map.put("To", toSth);
        map.put("Function", function);
        HashMap<String, Object> msgContent = new HashMap<>();
        msgContent.put("message", "connect");
        msgContent.put("mark", "App");
        map.put("msgContent", msgContent);
        map.put("timestamp", timeStamp);
        // signature: msgNo + function + timestamp, AES-encrypted with the id code as key
        String msg = msgNo + function + timeStamp;
        // With timestamp 12345 the signed text is "0connect12345"; aesEncrypt returns null when
        // encryption fails, e.g. for a key of invalid AES length.
        String signature = AssistModel.aesEncrypt(key, msg);
        map.put("signature", signature);
        return JSON.toJSONString(map);
    }

    /**
     * Builds the heartbeat JSON with msgNo "4", signing msgNo + function + timestamp (e.g.
     * "4heartbeat12345") with idCode and YTConstants.IV; if encryption throws, the Signature entry
     * is left out.
     */
    private String heartInfo() {
        HashMap<String, Object> map = new HashMap<>();
        String msgNo = "4";
        String function = "heartbeat";
        long timestamp = System.currentTimeMillis();
        map.put("idCode", idCode);
        map.put("msgNo", msgNo);
        map.put("from", user);
        map.put("to", toSth);
        map.put("function", function);
        map.put("timestamp", timestamp);
        try {
            String signature = AESModel.encrypt(msgNo + function + timestamp, idCode, YTConstants.IV);
            map.put("Signature", signature);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        return JSON.toJSONString(map);
    }

    /**
     * Reads the reply's fields, decrypts its signature with the idCode the reply itself carries,
     * and compares that with msgNo + function + timestamp rebuilt from the same reply.
     */
    private void parseData(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String idCode = jsonObject.getString("idCode");
        String msgNo = jsonObject.getString("msgNo");
        String from = jsonObject.getString("from");
        String to = jsonObject.getString("to");
        String function = jsonObject.getString("function");
        // Only connect and heartbeat replies carry the status object; others carry msgContent
        JSONObject msgContent = jsonObject.getJSONObject("status");
        // Both stay null when the reply has no status object.
        String status = msgContent == null ? null : msgContent.getString("status");
        String msg = msgContent == null ? null : msgContent.getString("msg");
        String timestamp = jsonObject.getString("timestamp");
        String signature = jsonObject.getString("signature");
        String decrypt = "";
        try {
            // decrypt stays "" when decryption throws, so the comparison below is false.
            decrypt = AESModel.decrypt(signature, idCode, YTConstants.IV);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        String encrypt = msgNo + function + timestamp;
        boolean equals = encrypt.equals(decrypt);
        LogModel.i(TAG, "function," + function);
        switch (function) {
            case "connect":
                break;
            case "heartbeat":
                break;
            case "cmd":

                break;
            default:
                break;
        }
    }
}
