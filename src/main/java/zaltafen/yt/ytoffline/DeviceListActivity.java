/*
 * Shows a dialog-style activity that searches for Bluetooth devices, lets the user pick one, and
 * opens an RFCOMM serial link to it. After the Bluetooth permission is granted, initData registers
 * a discovery receiver and makes sure the adapter is on; handler message 2 then starts discovery
 * and a timer. While discovery runs, the timer asks the handler to turn the raw device lists
 * filled by the receiver into display rows every 800 ms. A click starts a worker thread that runs
 * BTConnect, which stores the socket and streams in MyBTSocket's static fields and reports back
 * through numbered handler messages. All UI changes happen in the main-looper handler.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.Dialog1Activity;
import zaltafen.yt.zaltafen.MyBTSocket;
import zaltafen.yt.zaltafen.YTModel;

public class DeviceListActivity extends Dialog1Activity {
    private TextView tv_info = null;
    private LinearLayout ll_wait = null;
    private LinearLayout ll_show = null;
    private TextView tv_paired = null;
    private TextView tv_other = null;
    private Button bt_search = null;
    private ListView lv_paired, lv_unpaired = null;
    private ArrayAdapter pairedAdapter, unpairedAdapter = null;
    /**
     * Read from the "type" extra in initData, with a default of 0. BTConnect uses it to choose the
     * AT command, and it is passed to setBaudRate when the connection succeeds.
     */
    private int type = 0;
    /**
     * cleanSendTimerTask cancels this timer and sets it to null, so it cannot schedule again after
     * a successful connection or after onDestroy.
     */
    Timer timer = new Timer();
    /**
     * list_paired and list_unpaired hold the raw BluetoothDevice objects from the receiver and may
     * contain repeats. Handler case 0 removes repeats by address and writes the results into the
     * name and mac lists.
     */
    private final List list_paired = new ArrayList();
    private final List mac_paired = new ArrayList();
    private final List name_paired = new ArrayList();
    private final List list_unpaired = new ArrayList();
    private final List name_unpaired = new ArrayList();
    private final List mac_unpaired = new ArrayList();
    /**
     * Set in doDiscovery and cleared when discovery finishes or the connection succeeds. The timer
     * task posts refresh messages only while this is true.
     */
    private boolean isstart = false;

    /**
     * Callers should start this intent for a result: a successful connection finishes with
     * RESULT_OK, and every other exit leaves the default result.
     */
    public static Intent initIntent(Context content, int type) {
        Intent intent = new Intent(content, DeviceListActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_device_list);
        setWindow(0.8f);
        bt_search = findViewById(R.id.bt_search);

        pairedAdapter = new ArrayAdapter(this, R.layout.bt_device_name, name_paired);
        // The unpaired list shows name_unpaired, which handler case 0 fills with display text,
        // while mac_unpaired holds the addresses used to find rows. The paired side likewise uses
        // name_paired for text and mac_paired for addresses.
        unpairedAdapter = new ArrayAdapter(this, R.layout.bt_device_name, name_unpaired);
        lv_paired = findViewById(R.id.lv_paired);
        lv_paired.setAdapter(pairedAdapter);
        lv_paired.setOnItemClickListener(mDeviceClickListener);
        lv_unpaired = findViewById(R.id.lv_unpaired);
        lv_unpaired.setAdapter(unpairedAdapter);
        tv_info = findViewById(R.id.tv_info);
        tv_info.setText(R.string.app_name);
        ll_wait = findViewById(R.id.ll_wait);
        ll_show = findViewById(R.id.ll_show);
        tv_paired = findViewById(R.id.tv_paired);
        tv_other = findViewById(R.id.tv_other);
        //注册广播接收
        if (PermitUtils.checkBTPermission(this)) initData();
        initListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from a cancelled request, leaves granted false and closes the
        // dialog through message 3. Every entry must be PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) granted &= r == PackageManager.PERMISSION_GRANTED;
        if (granted) initData();
        else handler.sendMessage(handler.obtainMessage(3, ""));
    }

    /**
     * 初始化蓝牙设备
     **/
    private void initData() {
        try {
            //注册点击事件
            lv_unpaired.setOnItemClickListener(mDeviceClickListener);
            //注册发现设备广播接收
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // One receiver is registered for two actions. onDestroy unregisters it with a single
            // call.
            this.registerReceiver(mReceiver, filter);
            //注册搜索结束广播接收
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.registerReceiver(mReceiver, filter);
            //获取本机蓝牙适配器
            MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            //判断蓝牙是否打开，没打开提示开启
            if (!MyBTSocket.getInstance().mBtAdapter.isEnabled()) {
                try {
                    Intent openIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer arrives in launcherOpen, which posts message 2 only if
                    // Bluetooth was turned on. Discovery therefore never starts on a disabled
                    // adapter.
                    launcherOpen.launch(openIntent);
                } catch (Exception e) {
                    LogModel.printEx("YT**DeviceListActivity", e);
                    handler.sendMessage(handler.obtainMessage(3, getString(R.string.manual_open_bt)));
                }
            } else {
                // Case 2 does not read the message object. The "2" payload only marks that the
                // adapter was already on.
                handler.sendMessage(handler.obtainMessage(2, "2"));
            }
            // This runs on the main thread before the queued message 2 is handled. type is read
            // only later, in BTConnect, on the worker thread.
            type = getIntent().getIntExtra("type", 0);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(91, e.toString()));
        }
    }

    private void initListener() {
        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // list_paired and list_unpaired are not cleared here. The next case 0 refresh
                    // therefore rebuilds rows from devices found in earlier searches as well.
                    pairedAdapter.clear();
                    mac_paired.clear();
                    name_paired.clear();
                    unpairedAdapter.clear();
                    name_unpaired.clear();
                    mac_unpaired.clear();

                    doDiscovery();
                    // The button stays hidden until ACTION_DISCOVERY_FINISHED shows it again. The
                    // timer scheduled in case 2 is still running, so setting isstart in
                    // doDiscovery is enough to resume refreshing.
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
        try {
            cleanSendTimerTask();
            if (MyBTSocket.getInstance().mBtAdapter != null) MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();//关闭蓝牙的扫描
            //关闭 广播
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * One listener serves both lists. av.getId() selects which address list pos is looked up in.
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            //停止扫描
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            // pos indexes mac_paired or mac_unpaired, the addresses at the same index as the rows
            // shown. A row past their end, such as the "not found" placeholder, leaves device null.
            String info = ((TextView) v).getText().toString();
            BluetoothDevice device = null;

            switch (av.getId()) {
                case R.id.lv_paired:
                    device = pos < mac_paired.size() ? MyBTSocket.getInstance().mBtAdapter.getRemoteDevice((String) mac_paired.get(pos)) : null;
                    break;
                case R.id.lv_unpaired:
                    device = pos < mac_unpaired.size() ? MyBTSocket.getInstance().mBtAdapter.getRemoteDevice((String) mac_unpaired.get(pos)) : null;
                    break;
            }
            // This catches the placeholder row added when discovery finds nothing, as well as any
            // row without an address.
            if (info.equals(getString(R.string.device_not_found)) || device == null) {
                Toast.makeText(mContext, getString(R.string.check_adapter), Toast.LENGTH_SHORT).show();
                return;
            }

            String name = device.getName();
            String address = device.getAddress();

            LogModel.i("YT**DeviceListActivity", name + "," + address);
            // Only names that begin with "YTBT" or "MNK" are accepted. A device whose name is
            // unknown (null) is rejected.
            if (name == null || !(name.startsWith("YTBT") || name.startsWith("MNK"))) {
                Toast.makeText(mContext, getString(R.string.choose_ytbt), Toast.LENGTH_SHORT).show();
                return;
            }
            // The lists are disabled so a second click cannot start another connect thread. Case 9
            // turns them back on, and case 1 closes the activity.
            lv_paired.setEnabled(false);
            lv_unpaired.setEnabled(false);
            ll_wait.setVisibility(View.VISIBLE);
            ll_show.setVisibility(View.GONE);
            // 开启连接蓝牙设备线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        LogModel.printEx("YT**DeviceListActivity", e);
                    }
                    BTConnect(address);

                    // The address is saved under "bt_address" in the "FLAG" preferences once
                    // BTConnect returns, whether or not the connection succeeded.
                    SharedPreferences pref = getSharedPreferences("FLAG", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("bt_address", address);
                    editor.apply();
                }
            }).start();
        }
    };

    /**
     * 搜索蓝牙设备
     **/
    private void doDiscovery() {
        try {
            tv_info.setText(getString(R.string.searching_device));
            // Any discovery already in progress is cancelled first, so startDiscovery always
            // begins a fresh search.
            if (MyBTSocket.getInstance().mBtAdapter.isDiscovering()) {
                MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            }
            // isstart is set before discovery starts so the timer task begins posting refresh
            // messages at once.
            isstart = true;
            MyBTSocket.getInstance().mBtAdapter.startDiscovery();
        } catch (Exception e) {
            LogModel.printEx("YT**DeviceListActivity", e);
            handler.sendMessage(handler.obtainMessage(91, e.toString()));
        }
    }

    /**
     * 连接蓝牙
     */
    private void BTConnect(String Mac) {
        try {
            // Any earlier link is torn down in order (output stream, input stream, socket), and
            // each static field is nulled so a failed connect never leaves stale streams behind.
            if (MyBTSocket.fsout != null) MyBTSocket.fsout.close();
            MyBTSocket.fsout = null;
            if (MyBTSocket.fsin != null) MyBTSocket.fsin.close();
            MyBTSocket.fsin = null;
            if (MyBTSocket.mmscoket != null) MyBTSocket.mmscoket.close();
            MyBTSocket.mmscoket = null;
            // The adapter is fetched again if the singleton has none yet.
            if (MyBTSocket.getInstance().mBtAdapter == null) {
                MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            BluetoothDevice device = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice(Mac);
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();//关闭蓝牙的扫描
            try {
                // An insecure RFCOMM socket is tried first. If that fails, a secure socket is
                // tried after a 2 s pause.
                MyBTSocket.mmscoket = device.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);// 得到BluetoothSocket
                MyBTSocket.mmscoket.connect();// 打开Socket连接
            } catch (Exception e) {
                try {
                    MyBTSocket.mmscoket.close();
                    MyBTSocket.mmscoket = null;
                    Thread.sleep(2000);
                    MyBTSocket.mmscoket = device.createRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
                    MyBTSocket.mmscoket.connect();// 打开Socket连接
                } catch (Exception e2) {
                    // Only an exception whose toString is exactly this text leads to message 4,
                    // which closes the dialog instead of allowing another choice.
                    if (e2.toString().equals("java.io.IOException: Service discovery failed")) {
                        handler.sendMessage(handler.obtainMessage(4, "Service discovery failed"));
                        return;
                    }
                }
            }
            String str_data = "";
            // Type 15 selects a command whose third field differs. Any type not listed, including
            // the default 0, gets the same command as type 9.
            switch (type) {
                case 9:
                    str_data = "\r\nAT+CONNECT=96,1,0\r\n";
                    break;
                case 15:
                    str_data = "\r\nAT+CONNECT=576,1,2\r\n";
                    break;
                case 192:
                    str_data = "\r\nAT+CONNECT=192,1,0\r\n";
                    break;
                case 384:
                    str_data = "\r\nAT+CONNECT=384,1,0\r\n";
                    break;
                case 576:
                    str_data = "\r\nAT+CONNECT=576,1,0\r\n";
                    break;
                case 1152:
                    str_data = "\r\nAT+CONNECT=1152,1,0\r\n";
                    break;
                default:
                    str_data = "\r\nAT+CONNECT=96,1,0\r\n";
                    break;
            }
            MyBTSocket.fsin = MyBTSocket.mmscoket.getInputStream();
            MyBTSocket.fsout = MyBTSocket.mmscoket.getOutputStream();
            MyBTSocket.fsout.flush();
            byte[] buffer = new byte[1024];
            int RecvLen = 0;
            int RecvOK = 0;

            // Bytes left over from earlier traffic are drained with a single read of up to 1024
            // bytes, so the reply read below starts after them.
            RecvOK = MyBTSocket.fsin.available();//处理上一次不间断发送的
            if (RecvOK != 0) {
                MyBTSocket.fsin.read(buffer);
            }
            MyBTSocket.fsout.write(str_data.getBytes());
            Thread.sleep(100);
            // After the first 100 ms wait, input is checked up to 20 times, 10 ms apart, so about
            // 300 ms in total. Only the first available chunk is read; an "OK" that arrives in a
            // later chunk is not seen.
            for (int i = 0; i < 20; i++) {
                RecvOK = MyBTSocket.fsin.available();
                if (RecvOK == 0) {
                    Thread.sleep(10);
                } else {
                    RecvLen = MyBTSocket.fsin.read(buffer);
                    break;
                }
            }
            
            // RecvLen stays 0 when nothing arrived in the polling window, and that is reported as
            // a connection failure. Received bytes are decoded with the platform default charset.
            if (RecvLen > 0) {
                String data_receiver = new String(buffer, 0, RecvLen);
                if (data_receiver.contains("\r\nOK\r\n")) {
                    // The reply must contain "\r\nOK\r\n", for example "\r\nOK\r\n" alone. On
                    // success, ConnectOk is set and the singleton is registered with the
                    // application as its serial port.
                    MyBTSocket.ConnectOk = true;
                    MyApplication.getInstance().setBaudRate(type);
                    MyApplication.getInstance().setSerialPort(MyBTSocket.getInstance());
                    handler.sendMessage(handler.obtainMessage(1, getString(R.string.bt_connect_succeeded)));
                } else {
                    MyBTSocket.ConnectOk = false;
                    // Any other reply is shown to the user as received, through case 9.
                    handler.sendMessage(handler.obtainMessage(9, data_receiver));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(9, getString(R.string.bt_connect_failed)));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DeviceListActivity", e);
            handler.sendMessage(handler.obtainMessage(9, getString(R.string.blue_error) + "（" + e.toString() + "）"));
        }
    }

    /**
     * Bonded devices go to list_paired and all others to list_unpaired. Only the raw lists change
     * here; display rows are rebuilt in handler case 0.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    tv_other.setVisibility(View.VISIBLE);
                    list_unpaired.add(device);
                } else {
                    tv_paired.setVisibility(View.VISIBLE);
                    list_paired.add(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 搜索结束
                tv_info.setText(getString(R.string.choose_device));
                // The placeholder text row is added only when neither the raw list nor the display
                // list has anything. mac_unpaired stays empty, so clicking the placeholder leaves
                // device null.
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
                bt_search.setVisibility(View.VISIBLE);
                // Clearing isstart stops the timer task from posting further refreshes.
                isstart = false;
            }
        }
    };
    /**
     * Runs on the Timer thread. It only posts message 0, so the list work happens on the main
     * thread.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            if (isstart) {
                handler.sendMessage(handler.obtainMessage(0));
            }
        }
    };

    /**
     * Messages from the worker thread, the timer, the receiver and the result launcher all arrive
     * here on the main looper. Once the activity is finishing, they are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 0: // 刷新设备列表
                        // Each raw device is matched by address. A new address is appended to
                        // name_unpaired and mac_unpaired at the same index; a known address
                        // rewrites its row in place. For example, a device found three times
                        // becomes one row showing its latest name.
                        for (int i = 0; i < list_unpaired.size(); i++) {
                            BluetoothDevice device = (BluetoothDevice) list_unpaired.get(i);
                            if (!mac_unpaired.contains(device.getAddress())) {
                                name_unpaired.add(device.getName() + "\n" + device.getAddress() + getString(R.string.bt_unpaired));
                                mac_unpaired.add(device.getAddress());
                            } else {
                                int c = mac_unpaired.indexOf(device.getAddress());
                                name_unpaired.set(c, device.getName() + "\n" + device.getAddress() + getString(R.string.bt_unpaired));
                                mac_unpaired.set(c, device.getAddress());
                            }
                            unpairedAdapter.notifyDataSetChanged();
                        }
                        for (int i = 0; i < list_paired.size(); i++) {
                            BluetoothDevice device = (BluetoothDevice) list_paired.get(i);
                            if (!mac_paired.contains(device.getAddress())) {
                                name_paired.add(device.getName() + "\n" + device.getAddress() + getString(R.string.bt_paired));
                                mac_paired.add(device.getAddress());
                                pairedAdapter.notifyDataSetChanged();
                            } else {
                                int c = mac_paired.indexOf(device.getAddress());
                                name_paired.set(c, device.getName() + "\n" + device.getAddress() + getString(R.string.bt_paired));
                                mac_paired.set(c, device.getAddress());
                                pairedAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 2: // 蓝牙已打开，开始搜索
                        doDiscovery();//开启寻找未绑定蓝牙设备的线程
                        // The first refresh comes after 100 ms and then repeats every 800 ms until
                        // cleanSendTimerTask runs. A tick posts only while isstart is true.
                        timer.schedule(task, 100, 800);
                        bt_search.setVisibility(View.GONE);
                        break;
                    case 3: // 蓝牙未打开
                        // finish() is called without setResult, so the caller receives the default
                        // cancelled result.
                        finish();
                        break;
                    case 1: // 连接成功
                        Toast.makeText(DeviceListActivity.this, YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        ll_wait.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                        // Refreshing and the timer are stopped before the activity finishes with
                        // RESULT_OK.
                        isstart = false;
                        cleanSendTimerTask();
                        setResult(RESULT_OK);
                        DeviceListActivity.this.finish();
                        break;
                    case 4: // 服务发现失败
                        Toast.makeText(DeviceListActivity.this, getString(R.string.retry_connection_failed), Toast.LENGTH_SHORT).show();
                        DeviceListActivity.this.finish();
                        break;
                    case 9: // 连接失败
                        // The list view is restored so the user can pick again. The socket state
                        // already written to MyBTSocket stays as BTConnect left it.
                        ll_wait.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                        Toast.makeText(DeviceListActivity.this, YTModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        lv_paired.setEnabled(true);
                        lv_unpaired.setEnabled(true);
                        tv_info.setText(getString(R.string.choose_device));
                        break;
                    case 90:
                        // Code 90 reports errors from onDestroy and from this handler. Code 91
                        // reports setup and discovery errors behind a fixed prefix.
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91:
                        ToastUtils.showLong(mContext, "\u84dd\u7259\u8fde\u63a5\u5f02\u5e38\uff0c" + LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception ex) {
                // An exception in any case is logged and posted again as message 90, so it reaches
                // the user as a toast.
                LogModel.printEx("YT**DeviceListActivity", ex);
                handler.sendMessage(handler.obtainMessage(90, ex.toString()));
            }
        }
    };

    /**
     * Both objects are cancelled and then nulled, so a second call from onDestroy after case 1
     * does nothing.
     */
    private void cleanSendTimerTask() {
        if (task != null) {
            task.cancel();//将原任务从队列中移除
            task = null;
        }
        if (timer != null) {
            timer.cancel();//停止计时器
            timer.purge();
            timer = null;
        }
    }

    /**
     * Registered as a field initializer, which means it runs before onCreate, because
     * registerForActivityResult must be called before the activity is started.
     */
    private final ActivityResultLauncher<Intent> launcherOpen = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i("YT**DeviceListActivity", "launcherOpen");
            // A granted request posts message 2 to begin discovery. A refusal posts message 3,
            // which closes the dialog.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Toast.makeText(DeviceListActivity.this.mContext, getString(R.string.bt_start_succeeded), Toast.LENGTH_SHORT).show();
                handler.sendMessage(handler.obtainMessage(2, "1"));
            } else {
                Toast.makeText(DeviceListActivity.this.mContext, getString(R.string.bt_start_failed), Toast.LENGTH_SHORT).show();
                handler.sendMessage(handler.obtainMessage(3, getString(R.string.bt_start_failed) + "\n" + getString(R.string.manual_open_bt)));
            }
        }
    });
}
