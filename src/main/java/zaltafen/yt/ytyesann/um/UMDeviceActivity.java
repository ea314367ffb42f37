/*
 * Shows a dialog-style list of nearby Bluetooth devices, split into bonded and unbonded rows, and
 * opens an RFCOMM link to the device the user taps. Startup registers a receiver for found and
 * discovery-finished broadcasts and asks the system to turn Bluetooth on if needed; it then posts
 * message 2, which starts discovery and a timer. The receiver only collects raw devices into
 * list_paired and list_unpaired. While isstart is true, the timer posts message 0 every 800 ms so
 * the main-thread handler turns those devices into row text and addresses. A tap on a device whose
 * name starts with "BT" or "TB" runs BTConnect on a worker thread, which replaces the socket and
 * streams held in static MyBTSocket fields and reports back through handler message codes.
 */
package zaltafen.yt.ytyesann.um;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.Dialog1Activity;
import zaltafen.yt.zaltafen.MyBTSocket;
import zaltafen.yt.zaltafen.YTModel;

public class UMDeviceActivity extends Dialog1Activity {
    private TextView tv_info;
    private TextView tv_paired;
    private TextView tv_other;
    private ArrayAdapter pairedAdapter, unpairedAdapter;
    private ListView lv_paired, lv_unpaired;
    private Button bt_search;
    private LinearLayout ll_show, ll_wait;
    /**
     * Read from the "BT_NAME" intent extra, defaulting to 0, and handed to setBaudRate once a
     * connection succeeds. It stays 0 if initData throws before reaching that read.
     */
    private int eltype;
    /**
     * Runs task after message 2 schedules it. cleanSendTimerTask cancels it and sets it to null.
     */
    Timer timer = new Timer();

    /**
     * Raw BluetoothDevice objects for bonded devices, appended by the receiver on each
     * ACTION_FOUND. Message 0 converts them into rows.
     */
    final private List list_paired = new ArrayList();
    /**
     * Address of each paired row, at the same index as its text in name_paired. Message 0 uses it
     * to de-duplicate, and a tap uses it to look up the device.
     */
    final private List mac_paired = new ArrayList();
    /**
     * Backing list of pairedAdapter. Changing it and then calling notifyDataSetChanged is what
     * updates the visible rows.
     */
    final private List name_paired = new ArrayList();
    /**
     * For unpaired devices likewise, name_unpaired holds the row text backing unpairedAdapter, and
     * mac_unpaired holds the address at the same index.
     */
    final private List list_unpaired = new ArrayList();
    final private List name_unpaired = new ArrayList();
    final private List mac_unpaired = new ArrayList();
    /**
     * Set true when discovery starts and false when it finishes or a connection succeeds. The
     * timer thread reads it to decide whether to post a refresh.
     */
    private boolean isstart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_device_list);
        setWindow(0.8f);

        bt_search = findViewById(R.id.bt_search);
        // Each adapter wraps its name list directly, so adapter.clear() and direct edits to the
        // list change the same data.
        pairedAdapter = new ArrayAdapter(this, R.layout.bt_device_name, name_paired);
        unpairedAdapter = new ArrayAdapter(this, R.layout.bt_device_name, name_unpaired);
        lv_paired = findViewById(R.id.lv_paired);
        lv_paired.setAdapter(pairedAdapter);
        // Both lists share mDeviceClickListener, which tells them apart by view id. The unpaired
        // list gets the listener in initData.
        lv_paired.setOnItemClickListener(mDeviceClickListener);
        lv_unpaired = findViewById(R.id.lv_unpaired);
        lv_unpaired.setAdapter(unpairedAdapter);
        tv_info = findViewById(R.id.tv_info);
        tv_info.setText(R.string.app_name);
        ll_wait = findViewById(R.id.ll_wait);
        ll_show = findViewById(R.id.ll_show);
        tv_paired = findViewById(R.id.tv_paired);
        tv_other = findViewById(R.id.tv_other);

        // Runs after every view and adapter is bound, because initData and the handler messages it
        // posts use them.
        initData();
        initListener();
    }

    private void initData() {
        try {
            lv_unpaired.setOnItemClickListener(mDeviceClickListener);
            // One receiver handles both actions. onDestroy unregisters it once.
            IntentFilter ft_start = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, ft_start);
            ft_start = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, ft_start);
            // The default adapter is stored in the shared singleton for the other methods here. On
            // hardware without Bluetooth it is null, so isEnabled throws and the outer catch posts
            // message 91.
            MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is off, discovery waits until onActivityResult gets request code 0
            // back. Otherwise message 2 starts it at once.
            if (!MyBTSocket.getInstance().mBtAdapter.isEnabled()) {
                // 请求系统打开蓝牙，成功和失败都有返回结果，只是返回码不同
                try {
                    Intent btopen = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(btopen, 0);
                    // 使用这个方法需要处理回调结果，详见回调 onActivityResult
                } catch (Exception e) {
                    LogModel.printEx("YT**BtDeviceActivity", e);
                    // Message 3 only finishes the activity; the text attached to it is not shown.
                    handler.sendMessage(handler.obtainMessage(3, getString(R.string.manual_open_bt)));
                }
            } else {
                // Case 2 ignores the message object, so "2" here and "1" in onActivityResult
                // behave the same.
                handler.sendMessage(handler.obtainMessage(2, "2"));
            }
            eltype = getIntent().getIntExtra("BT_NAME", 0);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(91, e.toString()));
        }
    }

    private void initListener() {
        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ArrayAdapter.clear() empties the list it was built on (name_paired or
                    // name_unpaired). list_paired and list_unpaired are not cleared, so devices
                    // from earlier scans show up again on the next refresh.
                    pairedAdapter.clear();
                    mac_paired.clear();
                    name_paired.clear();
                    unpairedAdapter.clear();
                    name_unpaired.clear();
                    mac_unpaired.clear();
                    // The button hides while discovering and reappears on
                    // ACTION_DISCOVERY_FINISHED. The timer scheduled earlier keeps running, so
                    // setting isstart again in doDiscovery resumes the refreshes.
                    doDiscovery();
                    v.setVisibility(View.GONE);
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(91, e.toString()));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer before the receiver goes away. Calling it again after a successful
        // connection does nothing, because both fields are already null.
        cleanSendTimerTask();
        try {
            if (MyBTSocket.getInstance().mBtAdapter != null) {
                MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            }
            // Throws if the receiver was never registered, for example when initData failed early.
            // While the activity is finishing, the handler drops the message 90 posted below.
            this.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void doDiscovery() {
        try {
            tv_info.setText(getString(R.string.searching_device));
            // Cancelling a running scan first makes startDiscovery begin a fresh one.
            if (MyBTSocket.getInstance().mBtAdapter.isDiscovering()) {
                MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            }
            // Set before starting, so the timer's next tick already posts refreshes.
            isstart = true;
            MyBTSocket.getInstance().mBtAdapter.startDiscovery();
        } catch (Exception e) {
            LogModel.printEx("YT**BtDeviceActivity", e);
            handler.sendMessage(handler.obtainMessage(91, e.toString()));
        }
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView av, View v, int position, long arg3) {
            // Stops scanning before connecting. If a scan was running, this also delivers
            // ACTION_DISCOVERY_FINISHED, which clears isstart and shows the search button.
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            // The row text itself, used to recognise the device_not_found placeholder row.
            String info = ((TextView) v).getText().toString();
            BluetoothDevice device = null;
            switch (av.getId()) {
                case R.id.lv_paired:
                    // The tapped position indexes the address list aligned with the rows shown. A
                    // row past its end, such as the "not found" placeholder, leaves device null.
                    if (position < mac_paired.size()) {
                        device = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice((String) mac_paired.get(position));
                    }
                    break;
                case R.id.lv_unpaired:
                    if (position < mac_unpaired.size()) {
                        device = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice((String) mac_unpaired.get(position));
                    }
                    break;
            }
            // Example: after a scan that finds nothing, name_paired holds only the placeholder at
            // position 0 and mac_paired is empty. So 0 is not less than 0, device stays null, and
            // the check_adapter toast is shown.
            if (info.equals(getString(R.string.device_not_found)) || device == null) {
                Toast.makeText(UMDeviceActivity.this, getString(R.string.check_adapter), Toast.LENGTH_SHORT).show();
                return;
            }
            final String name = device.getName();
            final String address = device.getAddress();
            LogModel.i("YT**BtDeviceActivity", name + "," + address);
            // A null name also lands in the choose_ytbt branch.
            if ((name != null) && (name.startsWith("BT") || name.startsWith("TB"))) {
                // Keeps another tap from starting a second connection thread. Message 9 re-enables
                // the lists after a failure.
                lv_paired.setEnabled(false); //切换蓝牙时避免切换配对的设备
                lv_unpaired.setEnabled(false);
                ll_wait.setVisibility(View.VISIBLE);
                ll_show.setVisibility(View.GONE);
                // BTConnect blocks on socket connect, so it runs off the main thread after a 3 s
                // pause and reports back only through handler messages.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BTConnect(address);
                        // Runs after BTConnect returns whatever its outcome, storing the tapped
                        // address under "bt_address" in the "FLAG" preferences. apply() writes
                        // asynchronously.
                        SharedPreferences mySP = getSharedPreferences("FLAG", MODE_PRIVATE);
                        SharedPreferences.Editor myeditor = mySP.edit();
                        myeditor.putString("bt_address", address);
                        myeditor.apply();
                    }
                }).start();
            } else {
                Toast.makeText(UMDeviceActivity.this, getString(R.string.choose_ytbt), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Outcomes are message 1 on success, message 4 when the retry fails with service discovery
     * failed, and message 9 for exceptions reaching the outer catch.
     */
    private void BTConnect(String mac) {
        try {
            // Closes and clears any previous streams and socket in the static fields. If a close
            // throws, the outer catch posts message 9 and the fields after it keep their old
            // values.
            if (MyBTSocket.fsout != null) MyBTSocket.fsout.close();
            MyBTSocket.fsout = null;
            if (MyBTSocket.fsin != null) MyBTSocket.fsin.close();
            MyBTSocket.fsin = null;
            if (MyBTSocket.mmscoket != null) MyBTSocket.mmscoket.close();
            MyBTSocket.mmscoket = null;

            if (MyBTSocket.getInstance().mBtAdapter == null)
                MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();

            //获取socket连接，peDevice为被连接的蓝牙设备
            BluetoothDevice peDevice = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice(mac);

            //停止搜索
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();

            try {
                // The insecure RFCOMM socket is tried first. Any exception from creating it or
                // from connect switches to the secure attempt in the catch.
                MyBTSocket.mmscoket = peDevice.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
                MyBTSocket.mmscoket.connect();// 连接
            } catch (Exception e) {
                try {
                    // 非安全连接失败后，等待片刻改用安全连接重试
                    MyBTSocket.mmscoket.close();
                    MyBTSocket.mmscoket = null;
                    Thread.sleep(2000);
                    MyBTSocket.mmscoket = peDevice.createRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
                    MyBTSocket.mmscoket.connect();
                } catch (Exception e1) {
                    // Only this exact exception text ends the method with message 4. Any other
                    // retry failure is swallowed, and execution continues with the stream setup
                    // below.
                    if (e1.toString().equals("java.io.IOException: Service discovery failed")) {
                        handler.sendMessage(handler.obtainMessage(4, "Service discovery failed"));
                        return;
                    }
                }
            }

            // The streams go into static MyBTSocket fields, where code outside this activity can
            // reach the open link.
            MyBTSocket.fsin = MyBTSocket.mmscoket.getInputStream(); // 连接上就可以获取输入输出流了
            MyBTSocket.fsout = MyBTSocket.mmscoket.getOutputStream();
            MyBTSocket.fsout.flush(); //清空输出流缓存，强制输出
            // Marks the shared link as usable only after both streams are obtained and flushed
            // without an exception.
            MyBTSocket.ConnectOk = true;

            // Registers the connection with the application: eltype is the baud-rate argument and
            // the singleton is the serial port.
            MyApplication.getInstance().setBaudRate(eltype);
            MyApplication.getInstance().setSerialPort(MyBTSocket.getInstance());
            handler.sendMessage(handler.obtainMessage(1, getString(R.string.bt_connect_succeeded)));
        } catch (Exception e) {
            LogModel.printEx("YT**BtDeviceActivity", e);
            // Message 9 shows this text with the exception appended, then restores the list so the
            // user can pick again.
            handler.sendMessage(handler.obtainMessage(9, getString(R.string.blue_error) + "（" + e + "）"));
        }
    }

    /**
     * 广播接收者
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                assert device != null;
                // Bond state decides which raw list and section header the device goes to. A
                // device reported more than once is appended more than once, and message 0 merges
                // the copies by address.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    tv_other.setVisibility(View.VISIBLE);
                    list_unpaired.add(device);
                } else {
                    tv_paired.setVisibility(View.VISIBLE);
                    list_paired.add(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                tv_info.setText(getString(R.string.choose_device));
                // The placeholder is added only when no device was collected and no row exists. It
                // gets no address entry, which is why the tap handler checks positions against the
                // mac list size.
                if (list_unpaired.size() == 0 && name_unpaired.size() == 0) {
                    String noDevices = getString(R.string.device_not_found);
                    name_unpaired.add(noDevices);
                    unpairedAdapter.notifyDataSetChanged();
                }
                if (list_paired.size() == 0 && name_paired.size() == 0) {
                    String noDevices = getString(R.string.device_not_found);
                    name_paired.add(noDevices);
                    pairedAdapter.notifyDataSetChanged();
                }
                // Clearing isstart stops the timer from posting further refreshes until the next
                // search.
                bt_search.setVisibility(View.VISIBLE); //搜索结束后显示出按钮
                isstart = false;
            }
        }
    };

    /**
     * Runs on the Timer's own thread, first after 100 ms and then every 800 ms. It only posts
     * message 0, so all list and view work stays on the main thread.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            if (isstart)
                handler.sendMessage(handler.obtainMessage(0));
        }
    };

    /**
     * Bound to the main looper, so both the worker thread and the timer thread can post UI work
     * through it, keyed by msg.what.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, every message is dropped.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 2:
                        doDiscovery();
                        // Can only succeed once, because a TimerTask cannot be scheduled twice; a
                        // failure here lands in the catch below.
                        timer.schedule(task, 100, 800);
                        bt_search.setVisibility(View.GONE); //开始搜索后隐藏按钮
                        break;
                    // Rebuilds rows from the raw lists. An address already shown has its row text
                    // overwritten at the same index; a new one is appended to both the name and
                    // mac lists, keeping them aligned. Example: the same device collected twice
                    // yields one row, refreshed with its latest name. A null name appears as
                    // "null" in the concatenated text.
                    case 0:
                        BluetoothDevice device;
                        for (int i = 0; i < list_unpaired.size(); i++) {
                            device = (BluetoothDevice) list_unpaired.get(i);
                            if (!mac_unpaired.contains(device.getAddress())) {
                                name_unpaired.add(device.getName() + "\n" + device.getAddress() + getString(R.string.bt_unpaired));
                                mac_unpaired.add(device.getAddress());
                            } else {
                                int index = mac_unpaired.indexOf(device.getAddress());
                                name_unpaired.set(index, device.getName() + "\n" + device.getAddress() + getString(R.string.bt_unpaired));
                                mac_unpaired.set(index, device.getAddress());
                            }
                            unpairedAdapter.notifyDataSetChanged();
                        }
                        for (int i = 0; i < list_paired.size(); i++) {
                            device = (BluetoothDevice) list_paired.get(i);
                            if (!mac_paired.contains(device.getAddress())) {
                                name_paired.add(device.getName() + "\n" + device.getAddress() + getString(R.string.bt_paired));
                                mac_paired.add(device.getAddress());
                                pairedAdapter.notifyDataSetChanged();
                            } else {
                                int index = mac_paired.indexOf(device.getAddress());
                                name_paired.set(index, device.getName() + "\n" + device.getAddress() + getString(R.string.bt_paired));
                                mac_paired.set(index, device.getAddress());
                                pairedAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Finishes without setResult, so the caller sees RESULT_CANCELED.
                    case 4:
                        Toast.makeText(UMDeviceActivity.this, getString(R.string.retry_connection_failed), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 3:
                        finish();
                        break;
                    // Undoes the waiting state that the tap handler set up, so another device can
                    // be chosen.
                    case 9:
                        ll_wait.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                        Toast.makeText(UMDeviceActivity.this, YTModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        lv_paired.setEnabled(true);
                        lv_unpaired.setEnabled(true);
                        tv_info.setText(getString(R.string.choose_device));
                        break;
                    // Stops the refresh timer and returns RESULT_OK before closing.
                    case 1:
                        Toast.makeText(UMDeviceActivity.this, YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        ll_wait.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                        isstart = false;
                        cleanSendTimerTask(); //关闭sendTimerTask
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91:
                        ToastUtils.showLong(mContext, "蓝牙连接异常，" + LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BtDeviceActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Request code 0 matches the enable-Bluetooth request made in initData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                try {
                    // On success, message 2 starts discovery. On refusal, message 3 closes the
                    // activity.
                    if (resultCode == RESULT_OK) { //蓝牙开启成功
                        Toast.makeText(UMDeviceActivity.this, getString(R.string.bt_start_succeeded), Toast.LENGTH_SHORT).show();
                        handler.sendMessage(handler.obtainMessage(2, "1"));
                    } else {
                        Toast.makeText(UMDeviceActivity.this, getString(R.string.bt_start_failed), Toast.LENGTH_SHORT).show();
                        handler.sendMessage(handler.obtainMessage(3, getString(R.string.bt_start_failed) + "\n" + getString(R.string.manual_open_bt)));
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BtDeviceActivity", e);
                }
                break;
        }
    }

    private void cleanSendTimerTask() {
        if (task != null) {
            task.cancel();
            // Nulling both fields makes a later call skip them.
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
