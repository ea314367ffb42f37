/*
 * Finds nearby Bluetooth devices whose names begin with "YT" and lets the user pick one to connect
 * to. onCreate binds the views, registers a receiver for found-device and discovery-finished
 * broadcasts, then starts discovery. Found devices fill datas, which DeviceAdapter shows in the
 * list. Picking a device stops discovery, chooses a BLE or classic service by device type, stores
 * that service in the application, starts the connection and closes the screen.
 */
package com.garrilin.step.ttoperator;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.clj.fastble.BleManager;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BleService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

public class ScanDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    TextView stopTV;
    Toolbar toolbar;
    TextView titleTV;
    private QMUILoadingView loadingView;
    ListView listView;

    /**
     * Holds found devices in arrival order, without repeats. It is shared by the receiver, the
     * click handler and DeviceAdapter, all running on the main thread.
     */
    private List<BluetoothDevice> datas;
    private DeviceAdapter adapter;
    private BluetoothAdapter mBluetoothAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_device);
        // initView and initBt must both run before search: search uses loadingView, datas and
        // adapter from the first and mBluetoothAdapter from the second.
        initView();
        initBt();
        search();
    }

    public void initBt() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered under two filters, and the single unregisterReceiver
        // call in onDestroy removes it for both.
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

    }

    @SuppressLint("MissingPermission")
    public void initView() {
        stopTV = findViewById(R.id.tv_stop);
        stopTV.setOnClickListener(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.back_row);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        titleTV = findViewById(R.id.tv_title);
        loadingView = findViewById(R.id.loading);
        listView = findViewById(R.id.device_list);

        datas = new ArrayList<>();
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            BluetoothDevice device = datas.get(position);
            // Discovery is cancelled before the connection starts, since an ongoing scan slows
            // connecting.
            mBluetoothAdapter.cancelDiscovery();
            BaseBtService btService;
            // Only devices reporting DEVICE_TYPE_LE use the BLE service, and BleManager is
            // initialised first. Classic, dual-mode and unknown types use the classic service.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                BleManager.getInstance().init(MyApplication.getInstance());
                btService = BleService.getInstance();
            } else {
                btService = BtClassicService.getInstance();
            }
            MyApplication.getInstance().setBtService(btService);
            btService.connect(device);

            // The screen closes right after the connection starts, without waiting for its result.
            finish();
        });
    }

    @SuppressLint("MissingPermission")
    public void search() {
        // With Bluetooth off, a toast is shown and no scan starts.
        if (!mBluetoothAdapter.isEnabled()) {
            ToastUtils.showToast(this, "蓝牙不可用");
            return;
        }

        // The wait after cancelling runs on a worker thread, so the 250 ms sleep does not block
        // the UI; startDiscovery itself is then called back on the UI thread.
        new Thread(() -> {
            // If we're already discovering, stop it
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Request discover from BluetoothAdapter
            runOnUiThread(() -> {
                boolean isStart = mBluetoothAdapter.startDiscovery();
                // A false return shows the dialog with the open_gps message; otherwise the spinner
                // is shown and the list is emptied for the new scan.
                if (!isStart) {
                    new QMUIDialog.MessageDialogBuilder(this)
                            .setMessage(getString(R.string.open_gps))
                            .addAction(R.string.close, (dialog, index) -> dialog.dismiss())
                            .create().show();
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    datas.clear();
                    adapter.notifyDataSetChanged();
                }
            });

        }).start();
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        loadingView.setVisibility(View.GONE);
        try {
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only stopTV uses this listener, so a tap on it restarts the search.
        search();
    }

    // The BroadcastReceiver that listens for discovered devices and
    // hides the loading view when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Repeat broadcasts for a device already listed are ignored; BluetoothDevice
                // equality compares addresses.
                if (datas.contains(device)) return;
                String name = device.getName();
                // Only list devices whose name starts with "YT"
                if (name == null || !name.toUpperCase().startsWith("YT")) {
                    return;
                }
                datas.add(device);
                adapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Hides the spinner however discovery ended, including after cancelDiscovery.
                loadingView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    @SuppressLint("MissingPermission")
    public void onDestroy() {
        super.onDestroy();
        if (mBluetoothAdapter != null) {
            // Discovery belongs to the adapter, not the activity, so it is cancelled here or it
            // would keep running after the screen closes.
            mBluetoothAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners
        unregisterReceiver(mReceiver);
    }

    /**
     * Reads datas directly, so every change to datas must be followed by notifyDataSetChanged.
     */
    public class DeviceAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("MissingPermission")
        public View getView(int position, View view, ViewGroup viewGroup) {
            DeviceHolder holder = null;
            // Rows are reused: a row is inflated only when none is recycled, and its two text
            // views are cached in a DeviceHolder tag so later binds skip findViewById.
            if (view == null) {
                holder = new DeviceHolder();
                view = getLayoutInflater().inflate(R.layout.bluetooth_item, viewGroup, false);
                holder.deviceName = view.findViewById(R.id.name_tv);
                holder.deviceAddress = view.findViewById(R.id.address_tv);
                view.setTag(holder);
            } else {
                holder = (DeviceHolder) view.getTag();
            }

            BluetoothDevice device = datas.get(position);
            holder.deviceName.setText(device.getName());
            holder.deviceAddress.setText(device.getAddress());
            return view;
        }

        public class DeviceHolder {
            TextView deviceName;
            TextView deviceAddress;
        }
    }
}
