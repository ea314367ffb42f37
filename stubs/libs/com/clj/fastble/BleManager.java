// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x), written from its callers in this project: only the
// members they use. Connects to BLE peripherals over Android's BluetoothGatt, enables notifications and writes
// data split into 20-byte packets. GATT operations of a device run one at a time from a queue (Android allows only
// one outstanding operation), each with a timeout; every callback is delivered on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager INSTANCE = new BleManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Context context;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        if (context == null && app != null) context = app.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        if (time > 0) connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(long time) {
        if (time > 0) operateTimeout = time;
        return this;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /**
     * Connects to the device; the callback hears onStartConnect at once, then onConnectSuccess (services
     * discovered) or onConnectFail, and later onDisConnected. Returns the BluetoothGatt, or null when it could not
     * be opened.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            if (callback != null) {
                callback.onStartConnect();
                callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            }
            return null;
        }
        if (context == null) throw new IllegalStateException("BleManager.init(Application) must be called first");
        Connection old;
        synchronized (connections) {
            old = connections.remove(bleDevice.getMac());
        }
        if (old != null) old.close();
        Connection c = new Connection(bleDevice, callback);
        synchronized (connections) {
            connections.put(bleDevice.getMac(), c);
        }
        return c.connect();
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection c = find(bleDevice);
        return c != null && c.state == Connection.CONNECTED;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection c = find(bleDevice);
        if (c != null) runOnMain(c::disconnect);
    }

    public void disconnectAllDevice() {
        Connection[] all;
        synchronized (connections) {
            all = connections.values().toArray(new Connection[0]);
        }
        for (Connection c : all) runOnMain(c::disconnect);
    }

    /** Enables notifications of a characteristic; each notification goes to onCharacteristicChanged. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection c = find(bleDevice);
        if (c == null || c.state != Connection.CONNECTED) {
            runOnMain(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!")));
            return;
        }
        runOnMain(() -> c.enableNotify(uuidService, uuidNotify, callback));
    }

    /** Writes data to a characteristic in packets of at most 20 bytes, one onWriteSuccess per packet. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        if (data == null) {
            runOnMain(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is Null!")));
            return;
        }
        Connection c = find(bleDevice);
        if (c == null || c.state != Connection.CONNECTED) {
            runOnMain(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!")));
            return;
        }
        final byte[] copy = data.clone();
        runOnMain(() -> c.write(uuidService, uuidWrite, copy, callback));
    }

    private Connection find(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getDevice() == null) return null;
        synchronized (connections) {
            return connections.get(bleDevice.getMac());
        }
    }

    /** One GATT operation of the queue. */
    private abstract static class Op {
        /** Starts the operation; false when it could not be started. */
        abstract boolean start();

        abstract void fail(BleException e);
    }

    /** The link to one device; all methods run on the main thread. */
    private final class Connection extends BluetoothGattCallback {
        static final int CONNECTING = 1;
        static final int CONNECTED = 2;
        static final int DISCONNECTED = 3;

        final BleDevice device;
        final BleGattCallback callback;
        volatile int state = CONNECTING;
        boolean activeDisconnect;
        BluetoothGatt gatt;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final ArrayDeque<Op> queue = new ArrayDeque<>();
        Op current;
        final Runnable opTimeout = () -> finishCurrent(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
        final Runnable connectTimeout = () -> {
            if (state == CONNECTING) {
                closeGatt();
                failConnect(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGatt connect() {
            if (callback != null) callback.onStartConnect();
            try {
                gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException e) {
                gatt = null;
            }
            if (gatt == null) {
                runOnMain(() -> failConnect(new BleException(BleException.ERROR_CODE_OTHER, "GattException: could not open gatt")));
                return null;
            }
            main.postDelayed(connectTimeout, connectOverTime);
            return gatt;
        }

        void failConnect(BleException e) {
            main.removeCallbacks(connectTimeout);
            state = DISCONNECTED;
            remove();
            if (callback != null) callback.onConnectFail(device, e);
        }

        void remove() {
            synchronized (connections) {
                if (connections.get(device.getMac()) == this) connections.remove(device.getMac());
            }
        }

        void closeGatt() {
            if (gatt == null) return;
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {
            }
        }

        /** Closes without telling the callback (a new connect to the same device replaced this one). */
        void close() {
            runOnMain(() -> {
                state = DISCONNECTED;
                main.removeCallbacks(connectTimeout);
                failAll(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
                closeGatt();
            });
        }

        void disconnect() {
            if (state == DISCONNECTED) return;
            activeDisconnect = true;
            if (gatt == null) return;
            try {
                gatt.disconnect();
            } catch (SecurityException e) {
                onLinkLost(BluetoothGatt.GATT_FAILURE);
            }
        }

        // ---- GATT events (binder thread) handed to the main thread ----

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && state == CONNECTING) {
                    try {
                        if (!g.discoverServices()) {
                            closeGatt();
                            failConnect(new BleException(BleException.ERROR_CODE_GATT, "GattException: discoverServices failed"));
                        }
                    } catch (SecurityException e) {
                        closeGatt();
                        failConnect(new BleException(BleException.ERROR_CODE_OTHER, "no Bluetooth permission"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (state == CONNECTING) {
                        closeGatt();
                        failConnect(new BleException(BleException.ERROR_CODE_GATT, "GattException: gatt status " + status));
                    } else {
                        onLinkLost(status);
                    }
                }
            });
        }

        void onLinkLost(int status) {
            if (state == DISCONNECTED) return;
            state = DISCONNECTED;
            remove();
            failAll(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            closeGatt();
            if (callback != null) callback.onDisConnected(activeDisconnect, device, gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (state != CONNECTING) return;
                main.removeCallbacks(connectTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    state = CONNECTED;
                    if (callback != null) callback.onConnectSuccess(device, g, status);
                } else {
                    closeGatt();
                    failConnect(new BleException(BleException.ERROR_CODE_GATT, "GattException: discover services status " + status));
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            UUID uuid = ch.getUuid();
            main.post(() -> {
                BleNotifyCallback cb = notifies.get(uuid);
                if (cb != null) cb.onCharacteristicChanged(value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            main.post(() -> finishCurrent(status == BluetoothGatt.GATT_SUCCESS ? null
                    : new BleException(BleException.ERROR_CODE_GATT, "GattException: write status " + status)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> finishCurrent(status == BluetoothGatt.GATT_SUCCESS ? null
                    : new BleException(BleException.ERROR_CODE_GATT, "GattException: descriptor status " + status)));
        }

        // ---- operation queue (main thread) ----

        void enqueue(Op op) {
            queue.add(op);
            if (current == null) next();
        }

        void next() {
            while (current == null && !queue.isEmpty()) {
                Op op = queue.poll();
                if (state != CONNECTED) {
                    op.fail(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
                    continue;
                }
                current = op;
                boolean started;
                try {
                    started = op.start();
                } catch (SecurityException e) {
                    started = false;
                }
                if (started) {
                    main.postDelayed(opTimeout, operateTimeout);
                } else {
                    current = null;
                    op.fail(new BleException(BleException.ERROR_CODE_OTHER, "gatt operation could not be started"));
                }
            }
        }

        /** Ends the running operation: e null means success. */
        void finishCurrent(BleException e) {
            main.removeCallbacks(opTimeout);
            Op op = current;
            current = null;
            if (op instanceof WriteOp) ((WriteOp) op).done(e);
            else if (op instanceof NotifyOp) ((NotifyOp) op).done(e);
            next();
        }

        void failAll(BleException e) {
            main.removeCallbacks(opTimeout);
            Op op = current;
            current = null;
            if (op != null) op.fail(e);
            while (!queue.isEmpty()) queue.poll().fail(e);
        }

        BluetoothGattCharacteristic characteristic(String service, String uuid) {
            if (gatt == null || service == null || uuid == null) return null;
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(UUID.fromString(uuid));
        }

        void enableNotify(String service, String uuid, BleNotifyCallback cb) {
            BluetoothGattCharacteristic ch = characteristic(service, uuid);
            if (ch == null || (ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
                cb.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!"));
                return;
            }
            enqueue(new NotifyOp(ch, cb));
        }

        void write(String service, String uuid, byte[] data, BleWriteCallback cb) {
            BluetoothGattCharacteristic ch = characteristic(service, uuid);
            if (ch == null || (ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                cb.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!"));
                return;
            }
            int total = Math.max(1, (data.length + splitWriteNum - 1) / splitWriteNum);
            WriteGroup group = new WriteGroup(cb);
            for (int i = 0; i < total; i++) {
                int from = i * splitWriteNum;
                int to = Math.min(data.length, from + splitWriteNum);
                byte[] packet = new byte[to - from];
                System.arraycopy(data, from, packet, 0, packet.length);
                enqueue(new WriteOp(ch, packet, i + 1, total, group));
            }
        }

        /** The packets of one write: after a failed packet the rest are dropped. */
        final class WriteGroup {
            final BleWriteCallback cb;
            boolean failed;

            WriteGroup(BleWriteCallback cb) {
                this.cb = cb;
            }
        }

        final class WriteOp extends Op {
            final BluetoothGattCharacteristic ch;
            final byte[] packet;
            final int index, total;
            final WriteGroup group;

            WriteOp(BluetoothGattCharacteristic ch, byte[] packet, int index, int total, WriteGroup group) {
                this.ch = ch;
                this.packet = packet;
                this.index = index;
                this.total = total;
                this.group = group;
            }

            @Override
            @SuppressWarnings("deprecation")
            boolean start() {
                if (group.failed) {
                    // an earlier packet failed: skip this one without reporting again
                    main.post(() -> finishCurrent(null));
                    return true;
                }
                ch.setValue(packet);
                return gatt.writeCharacteristic(ch);
            }

            void done(BleException e) {
                if (group.failed) return;
                if (e == null) {
                    group.cb.onWriteSuccess(index, total, packet);
                } else {
                    fail(e);
                }
            }

            @Override
            void fail(BleException e) {
                if (group.failed) return;
                group.failed = true;
                group.cb.onWriteFailure(e);
            }
        }

        final class NotifyOp extends Op {
            final BluetoothGattCharacteristic ch;
            final BleNotifyCallback cb;

            NotifyOp(BluetoothGattCharacteristic ch, BleNotifyCallback cb) {
                this.ch = ch;
                this.cb = cb;
            }

            @Override
            @SuppressWarnings("deprecation")
            boolean start() {
                if (!gatt.setCharacteristicNotification(ch, true)) return false;
                notifies.put(ch.getUuid(), cb);
                BluetoothGattDescriptor d = ch.getDescriptor(CLIENT_CONFIG);
                if (d == null) {
                    // nothing to write: notifications are on already
                    main.post(() -> finishCurrent(null));
                    return true;
                }
                boolean indicate = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                d.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
            }

            void done(BleException e) {
                if (e == null) cb.onNotifySuccess();
                else fail(e);
            }

            @Override
            void fail(BleException e) {
                notifies.remove(ch.getUuid());
                cb.onNotifyFailure(e);
            }
        }
    }
}
