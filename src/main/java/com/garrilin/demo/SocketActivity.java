/*
 * Lets the user drive a line-based TCP exchange with a fixed server by hand. The connect, receive
 * and send clicks each run their socket work on a cached thread pool, while disconnect closes the
 * streams and the socket on the UI thread. receive reads one line into the shared response field
 * and posts message 0 so the main-looper handler can show it in tv_receive. Connect must succeed
 * before send or receive, since both use socket. The TimerTask field pairs a fixed send with a
 * receive whenever isRun is true.
 */
package com.garrilin.demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/* TCP Socket通信 */

public class SocketActivity extends AppCompatActivity implements View.OnClickListener {
    private Button bt_connect;
    private Button bt_disconnect;
    private Button bt_receive;
    private Button bt_send;
    private EditText et_send;
    private TextView tv_receive;
    /**
     * Replaced by each successful connect, and read by both pool threads and the UI thread.
     */
    private Socket socket;
    private ExecutorService threadPool;
    /**
     * Set after a successful connect and cleared on disconnect; it gates the TimerTask.
     */
    private boolean isRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        threadPool = Executors.newCachedThreadPool();
        Timer timer = new Timer();
    }

    private void initView() {
        bt_connect = findViewById(R.id.bt_connect);
        bt_disconnect = findViewById(R.id.bt_disconnect);
        bt_receive = findViewById(R.id.bt_receive);
        bt_send = findViewById(R.id.bt_send);
        et_send = findViewById(R.id.et_send);
        tv_receive = findViewById(R.id.tv_receive);
    }

    /**
     * The streams are held in fields so the disconnect handler can close them.
     */
    OutputStream outputStream;
    BufferedReader br;
    InputStream is;
    InputStreamReader isr;

    // 发送字符串
    private void send(String s) throws IOException {
        outputStream = socket.getOutputStream();
        outputStream.write(s.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    // 等待接收
    private void receive() throws IOException {
        // The reader is built once per connection, since connect resets br to null so each new
        // socket gets a fresh reader.
        if (br == null) {
            is = socket.getInputStream();
            // With no charset given, the reader uses the platform default, which on Android is
            // UTF-8.
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
        }
        // readLine blocks the pool thread until a newline arrives; at end of stream it returns
        // null, and the text view then shows empty.
        response = br.readLine();
        LogModel.i("YT**SocketActivity", "r," + response);
        // response is written on the worker thread before the message is posted, and the handler
        // reads it on the main thread.
        handler.sendMessage(handler.obtainMessage(0));
    }

    // 按下事件
    private void initListener() {
        bt_connect.setOnClickListener(new View.OnClickListener() {// 连接按钮点击事件回调
            @Override
            public void onClick(View view) {
                // The Socket constructor does network I/O, which Android rejects on the main
                // thread, so it runs on the pool.
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {// 耗时操作在子线程
                        try {
                            socket = new Socket("10.21.42.69", 2445);// 连接到服务器
                            // Drops any reader tied to an earlier socket so that receive rebuilds
                            // it on the new stream.
                            br = null;
                            LogModel.i("YT**SocketActivity", "Connected," + socket.isConnected());
                            isRun = true;
                        } catch (IOException e) {
                            LogModel.printEx("YT**SocketActivity", e);
                        }
                    }
                });
            }
        });
        bt_receive.setOnClickListener(new View.OnClickListener() {// 接收按钮点击事件回调
            @Override
            public void onClick(View view) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            receive();
                        } catch (Exception e) {
                            LogModel.printEx("YT**SocketActivity", e);
                        }
                    }
                });
            }
        });
        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sends the typed text as one complete line, then waits on the same
                            // worker for a single reply line.
                            send(et_send.getText().toString() + "\n");
                            receive();
                        } catch (Exception e) {
                            LogModel.printEx("YT**SocketActivity", e);
                        }
                    }
                });
            }
        });
        bt_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the socket makes a pool thread blocked in readLine fail with a
                // SocketException, which its catch logs. isConnected keeps reporting true after
                // close if the socket was ever connected, so this log shows true.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                    socket.close();
                    isRun = false;
                    LogModel.i("YT**SocketActivity", "Connected," + socket.isConnected());
                } catch (IOException e) {
                    LogModel.printEx("YT**SocketActivity", e);
                }
            }
        });
    }

    String response;
    private String s = "123";
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Message 0 copies the last line stored by receive into the text view.
            switch (msg.what) {
                case 0:
                    tv_receive.setText(response);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
    }

    /**
     * Each run, while isRun is true, hands a send of "123" and a blocking receive to the pool, so
     * the timer thread itself never waits on the socket.
     */
    final TimerTask task = new TimerTask() {
        public void run() {
            if (isRun) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            send("123");
                            receive();
                        } catch (Exception e) {
                            LogModel.printEx("YT**SocketActivity", e);
                        }
                    }
                });
            }
        }
    };
}
