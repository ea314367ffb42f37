/*
 * Manages one RFCOMM socket to a classic Bluetooth device, created through Builder. build()
 * returns at once while a background thread connects, starts a writer and a reader thread, then
 * notifies watchers. send() queues commands, and the writer takes them one at a time and writes
 * the bytes. For a command that expects a reply, the writer waits on writeLock until the reader
 * passes incoming bytes to that command's receiver and it accepts them, or until the timeout ends
 * and the command is retried or timed out. sendingCmd and writeLock are the state the two threads
 * share, and internalClose acts only once, notifying watchers and failing every pending command
 * with onTimeout.
 */
package com.garrilin.mnk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import zaltafen.yt.util.LogModel;

/**
 * 经典蓝牙连接
 */
public class BluetoothConnection {

    private static final String TAG = "YT**BluetoothConnection";

    /**
     * Commands waiting for the writer thread; created without a capacity bound, so add does not
     * block the caller.
     */
    private final LinkedBlockingQueue<Cmd> cmdQueue = new LinkedBlockingQueue<>();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private Thread writeThread, readThread;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Options globalOptions;
    /**
     * Set true by the connect thread in build; the thread loops and send check it, and
     * internalClose acts only while it is true and then clears it.
     */
    private boolean running = false;
    /**
     * Monitor for handing over sendingCmd: the writer waits on it for a reply and the reader
     * notifies it when a receiver accepts data.
     */
    private final Object writeLock = new Object();
    /**
     * Null whenever no reply is awaited; only commands whose options have responding set are
     * stored here.
     */
    private Cmd sendingCmd; //当前正在发送的Cmd. 回调回来时, 原Cmd对象可以用来做重试等处理
    private final List<ConnectionWatcher> watchers = new ArrayList<>();

    /**
     * When both are set, onMock swaps them in for the socket streams after a successful baud-rate
     * change; internalClose closes them.
     */
    private InputStream mockInputStream;
    private OutputStream mockOutputStream;

    /**
     * True while reset reopens the socket, so that the old read thread's IOException from the
     * closed socket ends that thread quietly instead of closing the connection.
     */
    boolean inReset = false;

    /**
     * Reopens the socket without ending the connection: it closes the current socket, connects a
     * new one, replaces both streams and starts a new read thread. The writer thread keeps running
     * and uses the new outputStream field on its next write. It does nothing once closed, and a
     * failed reconnect is only logged.
     */
    public void reset() {
        if (!running) {
            return;
        }

        inReset = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e1) {
                LogModel.printEx(TAG, e1);
            }
            socket = null;
        }

        try {
            // Connects on the caller's thread, so reset blocks until the connect succeeds or
            // fails.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream =  socket.getInputStream();

            createReadThread();
        } catch (IOException e) {
            LogModel.printEx(TAG, e);
        } finally {
            inReset = false;
        }
    }

    /**
     * Call build last, because it starts connecting at once; watchers should be added before that
     * so they are registered when the connect thread reports success or failure.
     */
    public static class Builder {
        private final BluetoothConnection bluetoothConnection = new BluetoothConnection();

        public Builder(BluetoothDevice device) {
            bluetoothConnection.device = device;
            bluetoothConnection.globalOptions = Options.defaultOptions();
        }

        public Builder setWatcher(ConnectionWatcher watcher) {
            bluetoothConnection.addWatcher(watcher);
            return this;
        }

        public BluetoothConnection build() {
            // Connecting blocks, so it runs on its own thread; a send made before running is set
            // fails at once with onTimeout.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set before connecting so that internalClose in the catch below still
                        // runs its cleanup and tells watchers about the failure.
                        bluetoothConnection.running = true;
                        bluetoothConnection.socket = bluetoothConnection.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        bluetoothConnection.socket.connect();
                        bluetoothConnection.outputStream = bluetoothConnection.socket.getOutputStream();
                        bluetoothConnection.inputStream =  bluetoothConnection.socket.getInputStream();
                        // Threads start before watchers hear onConnected, so commands sent from
                        // onConnected are picked up straight away.
                        bluetoothConnection.createThread();
                        for (ConnectionWatcher w : bluetoothConnection.watchers) {
                            w.onConnected(bluetoothConnection);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        // Any failure, including a refused connect, reaches watchers as
                        // onDisconnected with the exception message.
                        bluetoothConnection.internalClose(e);
                    }
                }
            }).start();
            return bluetoothConnection;
        }
    }

    /**
     * Private; instances come only from Builder.
     */
    private BluetoothConnection() {
    }

    public void addWatcher(ConnectionWatcher watcher) {
        watchers.add(watcher);
    }

    /**
     * Uses Options.defaultOptions(): 300 ms timeout, reply expected, up to 4 resends.
     */
    public void send(byte[] data, CmdReceiver receiver) {
        sendWithOptions(data, globalOptions, receiver);
    }

    /**
     * On a closed connection the receiver's onTimeout runs on the caller's thread and nothing is
     * queued; otherwise the receiver is bound to its Cmd first, so sendCmd can return it later.
     */
    public void sendWithOptions(byte[] data, Options options, CmdReceiver receiver) {
        if (!running) {
            receiver.onTimeout();
            return;
        }

        Cmd cmd = new Cmd(data, options, receiver);
        receiver.bindCmd(cmd);
        cmdQueue.add(cmd);
    }

    public void close() {
        internalClose(null);
    }

    /**
     * Watchers receive the given text as the onDisconnected message; close() passes null instead.
     */
    public void closeWithError(String error) {
        internalClose(new Exception(error));
    }

    public boolean isClosed() {
        return !running;
    }

    /**
     * The first call sends the AT command on the current socket, and every later call first
     * reopens the socket through reset.
     */
    boolean hasSetBaudRate = false;
    public void setBaudRate(BaudRate baudRate, int stopBit, int checkBit, final BaudRateCallback callback) {
        if (hasSetBaudRate) {
            reset();
        }
        hasSetBaudRate = true;

        // The rate is sent divided by 100; for example, B1152 with stop bit 1 and check bit 0
        // gives AT+CONNECT=1152,1,0 with CRLF on both sides.
        String cmd = String.format(Locale.US,
                "\r\nAT+CONNECT=%d,%d,%d\r\n", baudRate.data / 100, stopBit, checkBit);
        LogModel.i(TAG, "cmd," + cmd);
        send(ConvertUtils.string2Bytes(cmd), new CmdReceiver() {
            @Override
            public boolean onReceive(byte[] data) {
                // A received chunk that is not OK after trimming counts as a failure; the receiver
                // returns true either way, so the writer stops waiting and does not retry.
                String resp = ConvertUtils.bytes2String(data).trim();
                if (!"OK".equals(resp)) {
                    callback.onRawError("设置波特率响应错误: " + resp);
                } else {
                    callback.onRawChanged();

                    //测试
                    onMock();
                }
                return true;
            }

            @Override
            public void onTimeout() {
                // Reached once the first send and four resends have each waited 300 ms without an
                // accepted reply, or when the connection closes first.
                callback.onRawError("设置波特率超时");
            }
        });
    }

    /**
     * Replaces both active streams only when both mock streams are set; the reader and writer then
     * use them on their next read or write.
     */
    private void onMock() {
        if (mockInputStream == null || mockOutputStream == null) {
            return;
        }

        inputStream = mockInputStream;
        outputStream = mockOutputStream;
    }

    /**
     * The writer starts first; the reader only passes data to sendingCmd, which only the writer
     * sets.
     */
    private void createThread() {
        createWriteThread();
        createReadThread();
    }

    private void createWriteThread() {
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        try {
                            // Cleared on each pass so that a reply arriving while the queue is
                            // empty is dropped by the reader.
                            sendingCmd = null;
                            Cmd cmd = cmdQueue.take(); //阻塞, 直至拿到cmd
                            // Set under the lock before writing, so a reply that arrives right
                            // after the write still finds its command.
                            if (cmd.getOptions().responding) {
                                synchronized (writeLock) {
                                    sendingCmd = cmd;
                                }
                            }
                            outputStream.write(cmd.getSendData());
                            outputStream.flush();
                            LogModel.d(TAG, "cmd send ------> " + ConvertUtils.bytes2HexString(cmd.getSendData()));
                            if (cmd.getOptions().responding) {
                                // 同步等待或超时
                                synchronized (writeLock) {
                                    // Skips the wait if the reader already accepted a reply
                                    // between the write and this block; otherwise it waits at most
                                    // timeout ms, and notify from the reader ends the wait early.
                                    if (sendingCmd != null) {
                                        writeLock.wait(cmd.getOptions().timeout);
                                    }
                                    // 回调回来, 如果当前对象还存在, 表示超时
                                    if (sendingCmd != null) {
                                        // A retried command goes to the back of the queue, behind
                                        // anything queued meanwhile; once retries are used up, the
                                        // receiver gets onTimeout on this writer thread.
                                        if (cmd.retry()) {
                                            cmdQueue.put(cmd);
                                        } else {
                                            cmd.getReceiver().onTimeout();
                                        }
                                        sendingCmd = null;
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // abort interrupted request
                        }
                    }
                } catch (IOException e) {
                    // A failed write ends the writer and closes the whole connection.
                    whenThreadException(e);
                }
                LogModel.d(TAG, "write thread is end");
            }
        });
        writeThread.start();
    }

    private void createReadThread() {
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read passes on whatever bytes arrived, up to 1024. A reply split across
                // reads reaches onReceive in several pieces, and a receiver returns false to keep
                // waiting for more.
                byte[] buf = new byte[1024];
                int len;
                try {
                    while (running) {
                        len = inputStream.read(buf);
                        if (len > 0) {
                            byte[] receiveData = ArrayUtils.subArray(buf, 0, len);
                            LogModel.d(TAG, "cmd receive <------ " + ConvertUtils.bytes2HexString(receiveData));
                            synchronized (writeLock) {
                                // Bytes that arrive while no command awaits a reply are logged and
                                // dropped.
                                if (sendingCmd != null)
                                    if (sendingCmd.getReceiver().onReceive(receiveData)) {
                                        sendingCmd = null; //一条指令只有一次机会, 收到回调时, 释放发送指令对象
                                        writeLock.notify();
                                    }
                            }
                        } else {
                            // A result of 0 or less is logged, followed by a 200 ms pause before
                            // the next read while running stays true.
                            LogModel.i(TAG, "received zero bytes, len: " + len);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    // An exception caused by reset closing the old socket ends only this thread,
                    // and the connection stays open.
                    if (inReset) {
                        return;
                    }
                    whenThreadException(e);
                }
                LogModel.d(TAG, "read thread is end");
            }
        });
        readThread.start();
    }

    /**
     * 表示所有串口的收发操作都应该结束了
     */
    private void whenThreadException(Exception e) {
        LogModel.d(TAG, "Bluetooth connection exception: " + e.getMessage());
        internalClose(e);
    }

    /**
     * The running check means only the first call acts. Watchers are told first, then the writer
     * is interrupted out of take or wait, then the command in flight and every queued command get
     * onTimeout, and finally the socket and any mock streams are closed.
     */
    private void internalClose(Exception e) {
        if (!running) {
            return;
        }
        // Cleared before the interrupt so the writer's loop exits after catching
        // InterruptedException instead of taking again, and so send rejects new commands.
        running = false;

        // 回调
        for (ConnectionWatcher w : watchers) {
            // Watchers get the exception message, or null for a plain close().
            if (e != null)
                w.onDisconnected(e.getMessage());
            else
                w.onDisconnected(null);
        }

        // 结束线程
        if (writeThread != null) {
            writeThread.interrupt();
            readThread = null;
            // reading has no monitor lock, interrupt has no effect
        }

        // 处理正在发送的指令
        if (sendingCmd != null) {
            sendingCmd.getReceiver().onTimeout();
            sendingCmd = null;
        }

        // 处理队列重的指令
        for (Cmd cmd : cmdQueue) {
            // Queued receivers see the same onTimeout as an unanswered command, so the callback
            // alone does not tell a close from a timeout.
            cmd.getReceiver().onTimeout();
        }
        cmdQueue.clear();

        // 释放资源
        if (socket != null) {
            try {
                // Closing the socket unblocks the read thread; its IOException then reaches
                // internalClose again, which returns at the running check.
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            socket = null;
        }
        if (mockInputStream != null) {
            try {
                mockInputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            mockInputStream = null;
        }
        if (mockOutputStream != null) {
            try {
                mockOutputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            mockOutputStream = null;
        }
    }
}
