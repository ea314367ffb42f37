/*
 * Lets the user pick one Bluetooth device from a list supplied by the caller, pair with it and
 * return its address as the activity result. Callers start it through jump, which puts the devices
 * in the DEVICES extra; onCreate shows them with a pairing button. Pressing the button either
 * finishes at once for an already bonded device or registers a BluetoothBondReceiver and then
 * calls createBond, whose callbacks update the button or finish with RESULT_OK. While the activity
 * is started, EventBus device events replace the displayed list.
 */
package com.garrilin.mnk.controller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garrilin.mnk.adapter.BluetoothDeviceAdapter;
import com.garrilin.mnk.bluetooth.BluetoothKit;
import com.garrilin.mnk.broadcast.BluetoothBondReceiver;
import com.garrilin.mnk.model.event.OnBluetoothDeviceEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zaltafen.yt.R;

public class BluetoothActivity extends DebugBaseActivity {


    /**
     * The result arrives in the caller's onActivityResult under requestCode, with the address in
     * the DEVICE_ADDRESS extra when pairing succeeds.
     */
    public static void jump(Activity activity, int requestCode, ArrayList<BluetoothDevice> devices) {
        Intent intent = new Intent(activity, BluetoothActivity.class);
        intent.putParcelableArrayListExtra("DEVICES", devices);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Passed to the device adapter and later cleared and refilled in place by
     * onBluetoothDeviceEvent before notifyDataSetChanged.
     */
    private final List bluetoothDeviceList = new ArrayList();
    private BluetoothDeviceAdapter bluetoothAdapter;


    /**
     * Created lazily by startBondListen and unregistered in onDestroy; null means no receiver has
     * been registered.
     */
    private BluetoothBondReceiver deviceReceiver;


    public ListView bluetoothDevices;
    public Button boundButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        List<BluetoothDevice> devices = getIntent().getParcelableArrayListExtra("DEVICES");
        // Assumes the DEVICES extra is present, as jump always supplies it.
        bluetoothDeviceList.addAll(devices);

        displayActionBar(R.string.access_devices);
        bluetoothDevices = (ListView)findViewById(R.id.listDevice);
        boundButton = (Button)findViewById(R.id.btnBound);
        bluetoothAdapter = new BluetoothDeviceAdapter(this, bluetoothDeviceList);
        bluetoothDevices.setAdapter(bluetoothAdapter);
        bluetoothDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Selection only marks the device; pairing waits for the button.
                bluetoothAdapter.selectDevice(bluetoothAdapter.getItem(i));
            }
        });
        boundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { boundDevice(); }
        });


        // Leaving without pairing returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    void boundDevice() {
        // 取消蓝牙扫描
        BluetoothKit.bluetoothAdapter().cancelDiscovery();

        // 尝试与设备绑定
        BluetoothDevice device = bluetoothAdapter.getSelectedDevice();
        // Nothing happens when no device is selected.
        if (device == null) return;
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            // An already bonded device needs no pairing, so the result is returned immediately.
            onBondDevice(device);
        } else {
            // 配对蓝牙设备
            startBondListen();
            device.createBond();
        }
    }

    void startBondListen() {
        // Guards against registering a second receiver when the button is pressed again after a
        // failed attempt.
        if (deviceReceiver != null) return ;
        deviceReceiver = new BluetoothBondReceiver(new BluetoothBondReceiver.OnBluetoothBondState() {
            @Override
            public void onState(BluetoothDevice device, int state) {
                Log.d("bluetooth activity", device.getName() + " bond get state:" + state);
                if (state == BluetoothDevice.BOND_BONDED) {
                    onBondDevice(device);
                }
                if (state == BluetoothDevice.BOND_BONDING) {
                    matching();
                }
                // BOND_NONE after an attempt re-enables the button so the user can retry.
                if (state == BluetoothDevice.BOND_NONE) {
                    unMatched();
                }
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(deviceReceiver, filter);
    }

    void onBondDevice(BluetoothDevice device) {
        Intent intent  = new Intent();
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        // Overrides the RESULT_CANCELED set in onCreate before finishing.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the pairing-in-progress text and disables the button so createBond is not called again
     * during bonding.
     */
    void matching() {
        boundButton.setText(R.string.device_matching);
        boundButton.setEnabled(false);
    }

    void unMatched() {
        boundButton.setText(R.string.device_match);
        boundButton.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothDeviceEvent(OnBluetoothDeviceEvent event){
        // The event's list replaces the current one completely rather than being merged.
        bluetoothDeviceList.clear();
        bluetoothDeviceList.addAll(event.devices);
        bluetoothAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * EventBus delivery is limited to the started period: registered here, unregistered in onStop.
     */
    @Override
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver is called only when startBondListen actually registered a receiver.
        if (deviceReceiver != null) {
            unregisterReceiver(deviceReceiver);
        }
    }
}
