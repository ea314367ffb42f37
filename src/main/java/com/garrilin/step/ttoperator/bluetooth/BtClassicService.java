package com.garrilin.step.ttoperator.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.log.LogActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Classic Bluetooth transport: an SPP (RFCOMM) socket to the board's Bluetooth-UART bridge. A reader
 * thread cuts the byte stream into STX..ETX frames and hands each one to decode(byte[]), so both
 * transports feed the same frame path. Connection changes are posted on EventBus as ConnectStatue.
 */
public class BtClassicService extends BaseBtService {
    private static final String TAG = "YT**BtClassicService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BtClassicService btClassicService;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile int state = STATE_NONE;

    public static BtClassicService getInstance() {
        if (btClassicService == null) {
            btClassicService = new BtClassicService();
        }
        return btClassicService;
    }

    public BtClassicService() {
        ttProtocol = new TTProtocol(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void connect(BluetoothDevice device) {
        stop();
        this.device = device;
        setState(STATE_CONNECTING);
        new Thread(() -> {
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Held in the field while connecting, so stop() or disconnect() can close it and end
                // the pending connect().
                synchronized (BtClassicService.this) {
                    socket = tmp;
                }
                tmp.connect();
                synchronized (BtClassicService.this) {
                    if (socket != tmp) throw new IOException("connect stopped");
                    inputStream = tmp.getInputStream();
                    outputStream = tmp.getOutputStream();
                }
            } catch (Exception e) {
                Log.e(TAG, "connect failed: " + e.getMessage());
                try {
                    if (tmp != null) tmp.close();
                } catch (IOException ignored) {
                }
                synchronized (BtClassicService.this) {
                    // stopped or replaced by a newer connect, which has set the state itself
                    if (socket != tmp) return;
                    socket = null;
                }
                setState(STATE_CONNECT_FAILED);
                return;
            }
            setState(STATE_CONNECTED);
            readLoop(inputStream);
        }, "BtClassicConnect").start();
    }

    /**
     * Reads until the socket closes. A 0x02 starts a frame (dropping any partial one) and a 0x03
     * ends it; bytes outside a frame, such as the bridge's "OK" to AT+CONNECT, are dropped.
     */
    private void readLoop(InputStream in) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                for (int i = 0; i < n; i++) {
                    byte b = buffer[i];
                    if (b == 0x02) {
                        frame.reset();
                        inFrame = true;
                    }
                    if (!inFrame) {
                        continue;
                    }
                    frame.write(b);
                    if (b == 0x03) {
                        inFrame = false;
                        decode(frame.toByteArray());
                        frame.reset();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read ended: " + e.getMessage());
        }
        boolean wasConnected;
        synchronized (this) {
            // a newer connect may already hold the fields: leave them to it
            wasConnected = inputStream == in;
            if (wasConnected) closeSocket();
        }
        if (wasConnected) {
            setState(STATE_NONE);
        }
    }

    private void setState(int newState) {
        state = newState;
        EventBus.getDefault().post(new ConnectStatue(newState, getBtName()));
    }

    @Override
    public boolean isConnected() {
        return state == STATE_CONNECTED && socket != null;
    }

    @Override
    public void disconnect() {
        boolean wasOpen;
        synchronized (this) {
            wasOpen = socket != null;
            closeSocket();
        }
        if (wasOpen) {
            setState(STATE_NONE);
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            closeSocket();
        }
        state = STATE_NONE;
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public String getBtName() {
        if (device == null) return "";
        String name = device.getName();
        return name == null ? device.getAddress() : name;
    }

    @Override
    public boolean writeByte(byte[] out) {
        OutputStream os = outputStream;
        if (os == null) {
            return false;
        }
        try {
            os.write(out);
            os.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized byte[] writeSync(byte[] out) {
        return writeSync(out, 400);
    }

    @Override
    public void writeSync(byte[] out, long timeout, BtUtil btUtil) {
        btUtil.onStart();
        byte[] data = writeSync(out, timeout);
        if (data == null) {
            btUtil.onError("写入协议：没有得到回复");
        } else {
            btUtil.onSuccess(data);
        }
    }

    /**
     * The latch is armed before the write, so a reply that comes back at once is not missed.
     */
    @Override
    public synchronized byte[] writeSync(byte[] out, long timeout) {
        LogActivity.addLog(ByteUtil.bytesToHexString(out), "spp发送数据");
        if (!isConnected()) {
            return null;
        }
        CountDownLatch latch = new CountDownLatch(1);
        readData = null;
        countDownLatch = latch;
        if (!writeByte(out)) {
            countDownLatch = null;
            return null;
        }
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }

    @Override
    public synchronized byte[] writeSync(byte[] out, long timeout, String order) {
        return writeSync(out, timeout);
    }
}
