/*
 * Shows a dialog that scans for Bluetooth devices, lists them split into bonded and unbonded, and
 * connects to the one the user picks over RFCOMM. Discovery broadcasts fill the device lists.
 * While a scan runs, a Timer task posts message 0 to the main-looper handler every 800 ms, and the
 * handler rebuilds the shown rows from those lists. A row click starts a worker thread that opens
 * the socket in the shared MyBTSocket fields, sends the command chosen by the "BT_NAME" extra and
 * waits for an OK reply. Results reach the UI only as handler messages, and the code in msg.what
 * picks the screen change.
 */
package zaltafen.yt.ytoffline;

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

public class BtDeviceActivity extends Dialog1Activity {

    private Button bt_search;
    private ListView lv_paired, lv_unpaired;
    private TextView tv_info, tv_other, tv_paired;
    /**
     * Bonded devices as reported by discovery, in arrival order. Each refresh turns them into rows
     * of name_paired, and mac_paired keeps the address at the same index so a clicked position
     * maps back to an address.
     */
    private final List<BluetoothDevice> list_paired = new ArrayList<>();
    private final List<String> mac_paired = new ArrayList<>();
    private final List<String> name_paired = new ArrayList<>();

    private ArrayAdapter pairedAdapter;
    /**
     * name_unpaired holds the shown text, and mac_unpaired holds the addresses used as keys at the
     * same index.
     */
    private final List<BluetoothDevice> list_unpaired = new ArrayList<>();
    private final List<String> name_unpaired = new ArrayList<>();
    private final List<String> mac_unpaired = new ArrayList<>();
    private ArrayAdapter unpairedAdapter;

    /**
     * Runs task. cleanSendTimerTask cancels it and sets it to null, and it is not created again
     * for this instance.
     */
    Timer timer = new Timer();
    /**
     * True while a scan runs. doDiscovery sets it; the discovery-finished broadcast or a
     * successful connection clears it. Each timer tick checks it before posting a refresh.
     */
    private boolean isstart = false;
    /**
     * Taken from the "BT_NAME" extra, 0 when absent. It picks the command BTConnect sends and is
     * passed to setBaudRate after an OK reply.
     */
    private int eltype;
    private LinearLayout ll_wait;
    private LinearLayout ll_show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bt_device_list);
        setWindow(0.8f);

        bt_search = (Button) findViewById(R.id.bt_search);

        // Both adapters show the name lists directly, so the handler calls notifyDataSetChanged
        // after changing them.
        pairedAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name, name_paired);
        unpairedAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name, name_unpaired);

        lv_paired = (ListView) findViewById(R.id.lv_paired);
        lv_paired.setAdapter(pairedAdapter);
        // initData gives the unbonded list the same listener, which tells the two lists apart by
        // view id.
        lv_paired.setOnItemClickListener(mDeviceClickListener);

        lv_unpaired = (ListView) findViewById(R.id.lv_unpaired);
        lv_unpaired.setAdapter(unpairedAdapter);

        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_info.setText(R.string.app_name);
        ll_wait = (LinearLayout) findViewById(R.id.ll_wait);
        ll_show = (LinearLayout) findViewById(R.id.ll_show);

        tv_paired = (TextView) findViewById(R.id.tv_paired);
        tv_other = (TextView) findViewById(R.id.tv_other);

        // initData may post message 2 before initListener runs. The handler deals with it on the
        // main looper only after onCreate returns, so the button listener is already set by then.
        initData();
        initListener();

    }

    private void initData() {

        try {
            lv_unpaired.setOnItemClickListener(mDeviceClickListener);
            // The same receiver is registered once per action, and the single unregister call in
            // onDestroy removes it for both.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            this.registerReceiver(mReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.registerReceiver(mReceiver, filter);

            // On a device without Bluetooth the default adapter is null, so the isEnabled call
            // throws into the outer catch, which reports message 91.
            MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // When the adapter is off, the scan waits for the enable dialog's result in
            // onActivityResult. When it is on, message 2 starts discovery and the refresh timer at
            // once. If the enable request cannot be started, message 3 closes the dialog, and the
            // handler does not show the text that message carries.
            if (!MyBTSocket.getInstance().mBtAdapter.isEnabled()) {
                try {
                    Intent btopen = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(btopen, 0);// 等待对话框返回值。
                } catch (Exception e) {
                    LogModel.printEx("YT**BtDeviceActivity", e);
                    handler.sendMessage(handler.obtainMessage(3, getString(R.string.manual_open_bt)));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(2, "2"));
            }
            // Read after the enable request is sent; only the connect thread uses it, after a row
            // click.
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
                    // Only the shown rows and addresses are emptied. list_paired and list_unpaired
                    // keep their devices, so the next timer tick rebuilds their rows alongside the
                    // new results.
                    pairedAdapter.clear();
                    mac_paired.clear();
                    name_paired.clear();
                    unpairedAdapter.clear();
                    name_unpaired.clear();
                    mac_unpaired.clear();
                    doDiscovery();
                    // The button stays hidden until the discovery-finished broadcast shows it
                    // again.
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
            // Timer, discovery and receiver are stopped in that order. An exception skips the
            // steps after it and is posted as message 90.
            cleanSendTimerTask();
            if (MyBTSocket.getInstance().mBtAdapter != null) {
                MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            }

            this.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void doDiscovery() {
        try {
            tv_info.setText(getString(R.string.searching_device));
            // A running scan is cancelled first so that startDiscovery begins a fresh one.
            if (MyBTSocket.getInstance().mBtAdapter.isDiscovering()) {
                MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();
            }
            // Set before startDiscovery so timer ticks post refreshes as soon as the first
            // found-device broadcasts arrive.
            isstart = true;
            MyBTSocket.getInstance().mBtAdapter.startDiscovery();
        } catch (Exception e) {
            LogModel.printEx("YT**BtDeviceActivity", e);
            handler.sendMessage(handler.obtainMessage(91, e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the enable request from initData. On success, message 2 starts the
        // scan; otherwise message 3 closes the dialog.
        switch (requestCode) {
            case 0:
                try {
                    if (resultCode == RESULT_OK) {
                        Toast.makeText(this, getString(R.string.bt_start_succeeded), Toast.LENGTH_SHORT).show();
                        handler.sendMessage(handler.obtainMessage(2, "1"));
                    } else {
                        Toast.makeText(this, getString(R.string.bt_start_failed), Toast.LENGTH_SHORT).show();
                        handler.sendMessage(handler.obtainMessage(3, getString(R.string.bt_start_failed) + "\n" + getString(R.string.manual_open_bt)));
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BtDeviceActivity", e);
                }
                break;
            default:
                break;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A found device is only appended to the matching device list here. Message 0 builds
            // the row text on the next timer tick. A device reported twice is appended twice but
            // shown once, because rows are keyed by address.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        tv_other.setVisibility(View.VISIBLE);
                        list_unpaired.add(device);
                    } else {
                        tv_paired.setVisibility(View.VISIBLE);
                        list_paired.add(device);
                    }
                } else {
                    throw new AssertionError();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                tv_info.setText(getString(R.string.choose_device));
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
                // With isstart cleared, timer ticks stop posting refreshes, but the timer keeps
                // running until cleanSendTimerTask.
                isstart = false;
            }
        }
    };
    /**
     * Runs on the Timer's own thread, so it only posts message 0 and leaves all list and view work
     * to the main-looper handler.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (isstart) {
                handler.sendMessage(handler.obtainMessage(0));//刷新设备列表
            }
        }
    };
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish, such as a late result from the connect thread,
            // are dropped.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 1:// 连接成功，关闭界面
                        Toast.makeText(BtDeviceActivity.this, YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        ll_wait.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                        isstart = false;
                        // Refreshes and the timer stop before the dialog closes. RESULT_OK tells
                        // the caller a connection was made, while the close through message 3 or 4
                        // leaves the default canceled result.
                        cleanSendTimerTask();
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 2:
                        doDiscovery();
                        // First tick after 100 ms, then every 800 ms. A TimerTask can be scheduled
                        // only once, so this case relies on message 2 being posted once per
                        // instance, either from initData or from onActivityResult.
                        timer.schedule(task, 100, 800);
                        bt_search.setVisibility(View.GONE);
                        break;
                    case 0:// 刷新设备列表
                        // Rows are keyed by address: a new address appends a row, and a known one
                        // rewrites its row in place. Example: devices A, B, A in list_unpaired
                        // give two rows, and the second A only refreshes the text of the first
                        // row.
                        for (int i = 0; i < list_unpaired.size(); i++) {
                            BluetoothDevice device = list_unpaired.get(i);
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
                        // The same merge for bonded devices, using the paired suffix string.
                        for (int i = 0; i < list_paired.size(); i++) {
                            BluetoothDevice device = list_paired.get(i);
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
                    case 9:// 连接失败，恢复设备选择界面

                        Toast.makeText(BtDeviceActivity.this, YTModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        ll_wait.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                        // Re-enables the lists that the click listener disabled, so the user can
                        // pick another device.
                        lv_paired.setEnabled(true);
                        lv_unpaired.setEnabled(true);
                        tv_info.setText(getString(R.string.choose_device));
                        break;
                    case 4:// 蓝牙连接失败
                        Toast.makeText(BtDeviceActivity.this, getString(R.string.retry_connection_failed), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91:// 蓝牙异常提示
                        ToastUtils.showLong(mContext, "蓝牙连接异常，" + LogModel.getMsg(msg));
                        break;
                    case 3:// 关闭界面
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BtDeviceActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            // Discovery stops on every click, including rows that are then rejected.
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();

            String info;
            BluetoothDevice device;
            info = ((TextView) view).getText().toString();

            switch (adapterView.getId()) {
                case R.id.lv_paired:
                    device = position < list_paired.size() ? list_paired.get(position) : null;
                    break;
                case R.id.lv_unpaired:
                    device = position < list_unpaired.size() ? list_unpaired.get(position) : null;
                    break;
                default:
                    break;
            }
            // The placeholder row carries the not-found text and has no address behind it, so it
            // is turned away before any address lookup.
            if (!info.equals(getString(R.string.device_not_found))) {
                // Only names starting with one of these prefixes are accepted. The address is the
                // one kept in mac_paired or mac_unpaired at the row's index, whatever the name's
                // length.
                if (info.startsWith("YTBT") || info.startsWith("BT") || info.startsWith("TB") || info.startsWith("MNK")) {
                    // Both lists are disabled and the wait view shown until message 9 restores
                    // them or message 1 closes the dialog.
                    lv_paired.setEnabled(false);
                    lv_unpaired.setEnabled(false);
                    ll_wait.setVisibility(View.VISIBLE);
                    ll_show.setVisibility(View.GONE);

                    // 取该行的蓝牙地址
                    info = (adapterView.getId() == R.id.lv_paired ? mac_paired : mac_unpaired).get(position);
                    // 新建线程进行连接
                    final String address = info;
                    // Connecting and waiting for the reply block, so they run off the main thread.
                    // After a fixed 3 s pause the thread connects, then stores the address under
                    // "bt_address" in the "FLAG" preferences once BTConnect returns, whether or
                    // not the reply was OK.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                LogModel.printEx("YT**BtDeviceActivity",e);
                            }
                            BTConnect(address);
                            // 保存蓝牙地址
                            SharedPreferences pref = getSharedPreferences("FLAG", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("bt_address", address);
                            editor.apply();
                        }
                    }).start();
                } else {
                    Toast.makeText(BtDeviceActivity.this, getString(R.string.choose_ytbt), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(BtDeviceActivity.this, getString(R.string.check_adapter), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs on the worker thread and reports only through handler messages. It sends 1 on an OK
     * reply, 4 when the secure retry fails with a service discovery error, and 9 for the other
     * failures it reports. It first closes and clears MyBTSocket's static streams and socket, then
     * fills them again for the new device.
     */
    private void BTConnect(String mac) {
        try {
            // 释放原来的连接资源，避免因重复连接而出现问题
            if (MyBTSocket.fsout != null) {
                MyBTSocket.fsout.close();
            }
            MyBTSocket.fsout = null;

            if (MyBTSocket.fsin != null) {
                MyBTSocket.fsin.close();
            }
            MyBTSocket.fsin = null;

            if (MyBTSocket.mmscoket != null) {
                MyBTSocket.mmscoket.close();
            }
            MyBTSocket.mmscoket = null;

            // initData sets the adapter, but it is looked up again here if still null.
            if (MyBTSocket.getInstance().mBtAdapter == null) {
                MyBTSocket.getInstance().mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            BluetoothDevice device = MyBTSocket.getInstance().mBtAdapter.getRemoteDevice(mac);
            MyBTSocket.getInstance().mBtAdapter.cancelDiscovery();//停止扫描
            try {
                // An insecure RFCOMM socket is tried first. If that fails, the socket is closed
                // and, after 2 s, a secure socket is tried with the same service UUID.
                MyBTSocket.mmscoket = device.createInsecureRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
                MyBTSocket.mmscoket.connect();
            } catch (Exception e) {
                try {
                    MyBTSocket.mmscoket.close();
                    MyBTSocket.mmscoket = null;
                    Thread.sleep(2000);
                    // 非安全连接失败，改用安全连接重试
                    MyBTSocket.mmscoket = device.createRfcommSocketToServiceRecord(MyBTSocket.MY_UUID);
                    MyBTSocket.mmscoket.connect();
                } catch (Exception ex) {
                    // Only this exact exception text ends the call with message 4. Any other retry
                    // failure falls through to the stream setup below.
                    if (ex.toString().equals("java.io.IOException: Service discovery failed")) {
                        handler.sendMessage(handler.obtainMessage(4, "Service discovery failed"));
                        return;
                    }
                }
            }

            // 发出连接指令
            String Send = null;//指令
            // Maps eltype to the command string. A value with no case leaves Send null, and the
            // check below then stops the call before anything is written.
            switch (eltype) {
                case 0:
                    Send = MyBTSocket.Con_eNTES();
                    break;
                case 1:
                    Send = MyBTSocket.Con_Supro();
                    break;
                case 2:
                    Send = MyBTSocket.Con_FDT();
                    break;
                case 192:
                    Send = MyBTSocket.CONNECT_192();
                    break;
                case 576:
                    Send = MyBTSocket.CONNECT_576N81();
                    break;
                case 384:
                    Send = MyBTSocket.CONNECT_384N81();
                    break;
                case 9:
                    Send = MyBTSocket.CONNECT_96();
                    break;
                case 15:
                    Send = MyBTSocket.CONNECT_576E81();
                    break;
                default:
                    break;
            }
            MyBTSocket.fsin = MyBTSocket.mmscoket.getInputStream();
            MyBTSocket.fsout = MyBTSocket.mmscoket.getOutputStream();
            MyBTSocket.fsout.flush();
            byte bytes[] = new byte[1024];
            String data_receiver;

            int n = 0;
            // 不可删除，清除接收缓冲区数据
            int bytesAvailable = MyBTSocket.fsin.available();
            // At most 1024 bytes are drained, and only when some are already waiting, so that the
            // reply read below comes after the command.
            if (bytesAvailable != 0) {
                MyBTSocket.fsin.read(bytes);
            }

            if (Send == null) {
                throw new AssertionError();
            }
            MyBTSocket.fsout.write(Send.getBytes());
            // The reply wait is 100 ms, then up to 20 checks 10 ms apart, about 300 ms in all
            // before giving up with message 9. The first read that finds bytes ends the loop.
            Thread.sleep(100);

            for (int i = 0; i < 20; i++) {//判断20次，若没有，判断是否连接失败
                bytesAvailable = MyBTSocket.fsin.available();
                if (bytesAvailable != 0) {
                    n = MyBTSocket.fsin.read(bytes);// 若接收没有收到设备的响应，则判断连接失败
                    break;
                }
                Thread.sleep(10);
            }
            if (n > 0) {
                data_receiver = new String(bytes, 0, n);
            } else {

                handler.sendMessage(handler.obtainMessage(9, getString(R.string.bt_connect_failed)));
                return;
            }
            // Only the bytes from that single read are searched for the OK line. Any other reply
            // is shown to the user as the failure text of message 9.
            if (data_receiver.contains("\r\nOK\r\n")) {
                MyBTSocket.ConnectOk = true;
            } else {
                MyBTSocket.ConnectOk = false;
                handler.sendMessage(handler.obtainMessage(9, data_receiver));
                return;
            }
            // The connection is handed to the application only after the OK reply, with eltype
            // passed as the baud rate.
            MyApplication.getInstance().setBaudRate(eltype);
            MyApplication.getInstance().setSerialPort(MyBTSocket.getInstance());
            handler.sendMessage(handler.obtainMessage(1, getString(R.string.bt_connect_succeeded)));

        } catch (Exception e) {
            LogModel.printEx("YT**BtDeviceActivity",e);
            handler.sendMessage(handler.obtainMessage(9, getString(R.string.blue_error) + "（" + e.toString() + "）"));
        }
    }

    /**
     * The null checks make every call after the first do nothing. It runs on a successful
     * connection and again in onDestroy.
     */
    private void cleanSendTimerTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

}
