/*
 * Implements the BLE transport on the FastBle BleManager. One shared instance connects to a
 * device, subscribes to a notify characteristic, and writes to a write characteristic of the same
 * service. Connection progress is posted on EventBus as ConnectStatue events, and STATE_CONNECTED
 * is posted only after the notify subscription succeeds. Every notification goes to decode(byte[])
 * in the base class, which fills readData and releases the latch the writeSync methods wait on.
 * The synchronized write methods share the instance lock, so only one of them runs at a time.
 */
package com.garrilin.step.ttoperator.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.log.LogActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BleService extends BaseBtService {
    private static BleService bleService;
    private BleDevice bleDevice;
    private static final String uuid_service = "f033fff0-0111-0808-0427-00001016ffff";
    private static final String uuid_characteristic_notify = "f033fff2-0111-0808-0427-00001016ffff";
    private static final String uuid_characteristic_write = "f033fff1-0111-0808-0427-00001016ffff";

    /**
     * Created on the first call and reused afterwards.
     */
    public static BleService getInstance() {
        if (bleService == null) {
            bleService = new BleService();
        }
        return bleService;
    }

    public BleService() {
        // Binds a TTProtocol to this service, which decode(StringBuffer) forwards complete frames
        // to.
        ttProtocol = new TTProtocol(this);
    }

    @Override
    public void connect(BluetoothDevice device) {

        // Connecting runs asynchronously, and every result arrives only through the callbacks
        // below.
        BleManager.getInstance().connect(new BleDevice(device),
                new BleGattCallback() {

                    @Override
                    public void onStartConnect() {
                        EventBus.getDefault().post(new ConnectStatue(STATE_CONNECTING));
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        EventBus.getDefault().post(new ConnectStatue(STATE_CONNECT_FAILED));
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        // The device is stored only on success; until then getBtName() returns "".
                        BleService.this.bleDevice = bleDevice;
                        initNotify(bleDevice);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        // Posted for both requested and unexpected disconnects.
                        EventBus.getDefault().post(new ConnectStatue(STATE_NONE));

                    }
                });
    }

    @Override
    public String getBtName() {
        return bleDevice == null ? "" : bleDevice.getName();
    }


    @Override
    public synchronized byte[] writeSync(byte[] out) {
        // Uses a 400 ms reply timeout; the nested call re-enters the same lock.
        return writeSync(out, 400);
    }

    @Override
    public void writeSync(byte[] out, long timeout, BtUtil btUtil) {
        btUtil.onStart();
        byte[] data = writeSplit(out, timeout);
        if (data == null) {
            btUtil.onError("写入协议：没有得到回复");
        } else {
            btUtil.onSuccess(data);
        }
    }

    @Override
    public synchronized boolean writeByte(byte[] out) {
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                out,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("TAGGG", "发送成功" + ByteUtil.bytesToHexString(justWrite));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("TAGGG", "发送失败" + exception.getDescription());

                    }
                });
        return true;
    }

    @Override
    public synchronized byte[] writeSync(byte[] out, long timeout) {
        LogActivity.addLog(ByteUtil.bytesToHexString(out), "ble发送数据");
        if (!isConnected()) {
            return null;
        }
        readData = null;
        CountDownLatch latch = countDownLatch = new CountDownLatch(1);
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                out,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogActivity.addLog(ByteUtil.bytesToHexString(justWrite), "ble发送数据");
                        Log.e("TAGGG", "ble蓝牙发送数据成功:" + new String(justWrite));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogActivity.addLog(exception.getDescription(), "ble蓝牙发送数据异常");
                        Log.e("TAGGG", "ble蓝牙发送数据异常:" + exception.getCode());
                        Log.e("TAGGG", "ble蓝牙发送数据异常:" + exception.getDescription());
                    }
                });
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }

    @Override
    public synchronized byte[] writeSync(byte[] out, long timeout, String desc) {
        readData = null;
        CountDownLatch latch = countDownLatch = new CountDownLatch(1);
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                out,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("TAGGG", "ble蓝牙发送数据成功:" + new String(justWrite));
                        Log.e("TAGGG", "ble蓝牙发送数据成功:" + ByteUtil.bytesToHexString(justWrite));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("TAGGG", "ble蓝牙发送数据异常:" + exception.getCode());
                        Log.e("TAGGG", "ble蓝牙发送数据异常:" + exception.getDescription());
                    }
                });
        if (out[1] == 0x06 || !TextUtils.isEmpty(desc)) {
        }

        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readData;
    }

    /**
     * Every notification chunk goes to decode(byte[]). A notify failure posts CONNECT_FAILED and
     * drops the connection.
     */
    private void initNotify(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                uuid_service,
                uuid_characteristic_notify,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        EventBus.getDefault().post(new ConnectStatue(STATE_CONNECTED));
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        EventBus.getDefault().post(new ConnectStatue(STATE_CONNECT_FAILED));
                        BleManager.getInstance().disconnect(bleDevice);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        decode(data);
                    }
                });
    }

    @Override
    public boolean isConnected() {
        // Asks BleManager about the device stored by the last successful connection.
        return BleManager.getInstance().isConnected(bleDevice);
    }

    @Override
    public void disconnect() {
        BleManager.getInstance().disconnect(bleDevice);
    }

    @Override
    public void stop() {

    }
}
