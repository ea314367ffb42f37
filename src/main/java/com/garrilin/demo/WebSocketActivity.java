/*
 * Lets the user open and close one WebSocket connection from two buttons, and shows the most
 * recent received message on screen. Button clicks hand the connect and close work to a thread
 * pool. A main-looper Handler drives two repeating timers: message 100 sends a heartbeat every
 * five seconds once the socket opens, and message 101 retries the connection every five seconds
 * after a failure. The OkHttp listener forwards received text to that Handler, which is the only
 * code that writes the TextView. The fields socket, okHttpClient and isClose are read and written
 * by the click tasks, the listener callbacks and the Handler.
 */
package com.garrilin.demo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvoto.model.https.SSLManager;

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
import zaltafen.yt.util.LogModel;

public class WebSocketActivity extends AppCompatActivity implements View.OnClickListener {

    private Button bt_connect, bt_disconnect;
    private TextView tv_receive;

    // WebSocket连接使用线程池
    private ExecutorService threadPool;
    /**
     * This handler runs on the main thread, so it can update tv_receive, and the timed messages it
     * posts to itself form the heartbeat and reconnect loops.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Replaces the previous text, so only the latest message stays visible; obj is
                    // the String queued by onGetMsg.
                    tv_receive.setText("r:" + msg.obj.toString());
                    break;
                case 100 :
                    // 发送心跳包
                    sendData("ping,ST70347");
                    // Reposting itself repeats the heartbeat every 5000 ms until onClosing,
                    // onFailure or closeWebSocket removes message 100.
                    handler.sendEmptyMessageDelayed(100, 5 * 1000);
                    break;
                case 101:
                    // 开启socket链接线程
                    connectWebSocket();
                    // Removing any pending 101 before reposting keeps at most one retry queued.
                    // While an attempt is still pending, socket is non-null and connectWebSocket
                    // does nothing. The loop ends when onOpen removes 101.
                    handler.removeMessages(101);
                    handler.sendEmptyMessageDelayed(101, 5 * 1000);
                    break;
            }
        }
    };
    private String socketURL;
    private OkHttpClient okHttpClient = null;
    private WebSocket socket = null;
    /**
     * True once a close was requested by the user or by onDestroy; onFailure schedules a reconnect
     * only while this is false.
     */
    private boolean isClose = false;    // 主动close or 被动close

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_socket);
        //  保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        threadPool = Executors.newCachedThreadPool();
    }

    private void initView() {
        bt_connect = (Button) findViewById(R.id.bt_connect);
        bt_disconnect = (Button) findViewById(R.id.bt_disconnect);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
    }

    private void initListener() {
        bt_connect.setOnClickListener(this);
        bt_disconnect.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect:
                // Clearing the flag before connecting turns automatic reconnect after a failure
                // back on.
                isClose = false;
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        connectWebSocket();
                    }
                });
                break;
            case R.id.bt_disconnect:
                // Set before the close task runs, so a failure reported during shutdown does not
                // start the retry loop.
                isClose = true;
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeWebSocket();
                        } catch (Exception e) {
                            LogModel.printEx("YT**WebSocketActivity", e);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds the client once and opens a socket only when none exists, so repeated calls while
     * connected or connecting have no effect. newWebSocket returns at once and reports the outcome
     * through the listener callbacks. Any exception is logged and swallowed.
     */
    private void connectWebSocket() {
        try {
            // 1.创建OkHttpClient客户端, 创建出 OkHttpClient 实例。这是 OkHttp 3 的入门点
            if (okHttpClient == null) {
                // The client is reused across reconnects until closeWebSocket sets it to null;
                // connect, read and write each time out after 45 seconds.
                okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(45L, TimeUnit.SECONDS)  // 设置读取超时时间
                        .writeTimeout(45L, TimeUnit.SECONDS) // 设置写的超时时间
                        .connectTimeout(45L, TimeUnit.SECONDS) // 设置连接超时时间
                        .sslSocketFactory(SSLManager.getSSLSocketFactory(), SSLManager.getX509TrustManager())
                        .hostnameVerifier(SSLManager.getHostnameVerifier())
                        .build();

            }
            if (socket == null) {
                socketURL = "wss://push.example:2443/WebSocket";
                // 创建Request请求
                Request request = new Request.Builder().url(socketURL).build();
                LogModel.i("YT**WebSocketActivity", request.toString());
                // 建立WebSocket连接
                socket = okHttpClient.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        super.onOpen(webSocket, response);
                        // 连接成功回调
                        LogModel.d("YT**WebSocketActivity", "Socket连接成功！" + socketURL);
                        // Stops the retry loop and posts 100 with no delay, so the first ping goes
                        // out at once and later ones follow every five seconds.
                        handler.removeMessages(101);
                        handler.sendEmptyMessage(100);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        super.onMessage(webSocket, text);
                        LogModel.i("YT**WebSocketActivity", "text");
                        if (!TextUtils.isEmpty(text))
                            onGetMsg(text);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        super.onMessage(webSocket, bytes);
                        // Binary frames are shown as a lowercase hex string; for example, bytes
                        // 0x01 0xFF become "01ff".
                        if (!TextUtils.isEmpty(bytes.hex()))
                            onGetMsg(bytes.hex());
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        super.onClosing(webSocket, code, reason);
                        LogModel.i("YT**WebSocketActivity", "onClosing()," +
                                "code," + code + "," +
                                "reason," + reason);
                        // Answers the peer's close with the normal code 1000. The identity check
                        // keeps a late close from an older socket from clearing a newer socket or
                        // stopping its heartbeat. This path does not schedule a reconnect.
                        webSocket.close(1000, null);
                        if (socket == webSocket) {
                            socket = null;
                            handler.removeMessages(100);
                        }
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        super.onClosed(webSocket, code, reason);
                        LogModel.i("YT**WebSocketActivity", "onClosed()," +
                                "code,code," + code + "," +
                                "reason," + reason);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        super.onFailure(webSocket, t, response);
                        LogModel.i("YT**WebSocketActivity", "Socket连接失败！" + socketURL);
                        // Clearing socket lets the next connectWebSocket call create a fresh
                        // connection instead of skipping.
                        if (socket != null) {
                            socket.close(1000, "Goodbye!");
                            socket = null;
                        }
                        // Reconnects only when no close was requested: it stops the heartbeat and
                        // starts the retry chain, unless a retry is already queued.
                        if (!isClose) {
                            handler.removeMessages(100);
                            if (!handler.hasMessages(101))
                                handler.sendEmptyMessage(101);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogModel.printEx("YT**WebSocketActivity", e);
        }
    }

    // 处理接收到的数据
    private void onGetMsg(String json) {
        // Listener callbacks run off the main thread, so the text is handed to the handler as
        // message 1 and displayed there.
        LogModel.i("YT**WebSocketActivity", "receive," + json);
        handler.sendMessage(handler.obtainMessage(1, json));
    }

    // 传递send()方法
    private void sendData(String info) {
        // Does nothing when there is no open socket or the text is empty. send only queues the
        // frame, and its boolean result is ignored.
        if (socket != null) {
            LogModel.i("YT**WebSocketActivity", socketURL + "," + info);
            if (!TextUtils.isEmpty(info))
                socket.send(info);
        }
    }

    // 关闭WebSocket
    public void closeWebSocket() {
        // Dropping the client makes the next connect build a new one. Removing every handler
        // message stops the heartbeat and the retry loops and discards messages that have not been
        // shown yet.
        if (socket != null) {
            socket.close(1000, "Goodbye!");
            socket = null;
        }
        if (okHttpClient != null) {
            okHttpClient = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // isClose is set first so that a failure callback arriving during teardown does not queue
        // a reconnect. shutdownNow interrupts any running pool tasks.
        isClose = true;
        closeWebSocket();
        threadPool.shutdownNow();
        super.onDestroy();
    }

}
