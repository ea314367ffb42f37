package com.garrilin.mnk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import com.garrilin.mnk.bluetooth.BaudRate;
import com.garrilin.mnk.bluetooth.BaudRateCallback;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.bluetooth.BluetoothKit;
import com.garrilin.mnk.bluetooth.ConnectState;
import com.garrilin.mnk.bluetooth.ConnectionWatcher;
import com.garrilin.mnk.broadcast.BluetoothDeviceReceiver;
import com.garrilin.mnk.model.event.OnBluetoothDeviceEvent;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.TaskUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Set;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;

/**
 * Opens the Bluetooth link to the board (M0): bonded and discovered devices go to
 * BluetoothActivity, the picked address is connected over SPP, the BT-UART bridge is set to
 * 38400 8N1 (AT+CONNECT=384,1,0), and then the connection is put into DebugContext for the debug
 * screens. Subclasses follow the state through onConnectStateChanged (main thread) and may
 * override onConnected / onDisconnected (called on the connection's thread; call super).
 */
public class BluetoothBaseActivity extends DebugBaseActivity implements ConnectionWatcher {

    private static final String TAG = "YT**BluetoothBaseActivity";

    private static final int REQUEST_ENABLE = 0x201;
    private static final int REQUEST_DEVICE = 0x202;

    private ConnectState connectState = ConnectState.disconnect;
    private BluetoothConnection connection;
    private BluetoothDeviceReceiver deviceReceiver;
    private final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    public ConnectState getConnectState() {
        return connectState;
    }

    /**
     * 开始连接：检查蓝牙与权限，打开设备列表。Does nothing while connecting or connected.
     */
    public void startBluetooth() {
        if (connectState != ConnectState.disconnect) {
            return;
        }
        if (!BluetoothKit.isBlueToothSupport()) {
            Toast.makeText(this, R.string.bluetooth_not_open, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing permission starts the request; the user taps again after answering.
        if (!PermitUtils.checkBTPermission(this)) {
            Toast.makeText(this, R.string.permission_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BluetoothKit.isBluetoothEnable()) {
            BluetoothKit.enableBluetooth(this, REQUEST_ENABLE);
            return;
        }
        showDevices();
    }

    private void showDevices() {
        foundDevices.clear();
        try {
            Set bonded = BluetoothKit.getBondedDevices();
            if (bonded != null) {
                for (Object o : bonded) {
                    foundDevices.add((BluetoothDevice) o);
                }
            }
            startDiscovery();
        } catch (SecurityException e) {
            LogModel.printEx(TAG, e);
        }
        BluetoothActivity.jump(this, REQUEST_DEVICE, new ArrayList<>(foundDevices));
    }

    /**
     * Discovered devices are added to the bonded ones and the whole list is posted to
     * BluetoothActivity (OnBluetoothDeviceEvent).
     */
    private void startDiscovery() {
        if (deviceReceiver == null) {
            deviceReceiver = new BluetoothDeviceReceiver(new BluetoothDeviceReceiver.OnDeviceFound() {
                @Override
                public void onFound(BluetoothDevice device) {
                    if (device == null || foundDevices.contains(device)) {
                        return;
                    }
                    foundDevices.add(device);
                    EventBus.getDefault().post(new OnBluetoothDeviceEvent(new ArrayList<>(foundDevices)));
                }
            }, new BluetoothDeviceReceiver.OnBluetoothState() {
                @Override
                public void onState(int state) {
                    LogModel.i(TAG, "bluetooth state," + state);
                }
            });
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(deviceReceiver, filter);
        }
        BluetoothAdapter adapter = BluetoothKit.bluetoothAdapter();
        if (adapter != null && !adapter.isDiscovering()) {
            adapter.startDiscovery();
        }
    }

    private void stopDiscovery() {
        try {
            if (BluetoothKit.bluetoothAdapter() != null) {
                BluetoothKit.stopDiscovery();
            }
        } catch (SecurityException e) {
            LogModel.printEx(TAG, e);
        }
        if (deviceReceiver != null) {
            unregisterReceiver(deviceReceiver);
            deviceReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE) {
            if (BluetoothKit.isBluetoothEnable()) {
                showDevices();
            } else {
                Toast.makeText(this, R.string.bluetooth_not_open, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_DEVICE) {
            stopDiscovery();
            // BluetoothActivity returns RESULT_OK with an empty address when left without pairing.
            String address = data == null ? null : data.getStringExtra("DEVICE_ADDRESS");
            if (resultCode != RESULT_OK || TextUtils.isEmpty(address)) {
                return;
            }
            connect(address);
        }
    }

    private void connect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Toast.makeText(this, R.string.blue_address_invalide, Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothDevice device = BluetoothKit.bluetoothAdapter().getRemoteDevice(address);
        changeState(ConnectState.connecting);
        connection = new BluetoothConnection.Builder(device).setWatcher(this).build();
    }

    /**
     * 连接成功(连接线程)：设置蓝牙串口波特率38400，成功后才算已连接。
     */
    @Override
    public void onConnected(final BluetoothConnection connection) {
        LogModel.i(TAG, "socket connected");
        connection.setBaudRate(BaudRate.B384, 1, 0, new BaudRateCallback() {
            @Override
            public void onChanged() {
                DebugContext context = DebugContext.getGlobalContext();
                if (context != null) {
                    context.connection = connection;
                }
                changeState(ConnectState.connected);
            }

            @Override
            public void onError(String msg) {
                LogModel.i(TAG, "baud rate," + msg);
                Toast.makeText(BluetoothBaseActivity.this, R.string.bt_connect_failed, Toast.LENGTH_SHORT).show();
                connection.closeWithError(msg);
            }
        });
    }

    /**
     * 连接断开(连接线程)：error is null after a plain close().
     */
    @Override
    public void onDisconnected(String error) {
        LogModel.i(TAG, "disconnected," + error);
        DebugContext context = DebugContext.getGlobalContext();
        if (context != null && context.connection == connection) {
            context.connection = null;
        }
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                changeState(ConnectState.disconnect);
            }
        });
    }

    /**
     * 连接中断提示
     */
    public void connectionBreak() {
        if (isFinishing()) {
            return;
        }
        Toast.makeText(this, R.string.connection_break, Toast.LENGTH_LONG).show();
    }

    /**
     * Called on the main thread after every state change.
     */
    public void onConnectStateChanged() {
    }

    private void changeState(ConnectState state) {
        connectState = state;
        if (isDestroyed()) {
            return;
        }
        onConnectStateChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDiscovery();
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
        connection = null;
    }
}
