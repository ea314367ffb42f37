/*
 * Lets a user enter a seven-character id, connect to the device over a serial port, check the id's
 * record, and then open detail screens for the chosen board and function. Button clicks hand work
 * to childHandler on a background HandlerThread, which runs disposeBT and prepare. Those methods
 * reach the UI only through messages to handler on the main looper: 2 shows the wait dialog, 3 or
 * 11 closes it, 21 reveals ll_show, 9 or 80 show a dialog, and 90 shows a toast. prepare starts
 * showView, whose own thread fills submoduleCodes and functionCodes. A tap on lv_main then builds
 * lv_item from functionCodes, and a tap on lv_item maps pcbtp and items[i] to a target activity,
 * so es_id, pcbtp and items are the state these steps share.
 */
package zaltafen.yt.ytyesann.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytyesann.EsBaseActivity;
import zaltafen.yt.ytyesann.EsOtherActivity;
import zaltafen.yt.ytyesann.EsStateActivity;
import zaltafen.yt.ytyesann.FormESPara;
import zaltafen.yt.ytyesann.FormErrCNT;
import zaltafen.yt.ytyesann.FormErrInfo;
import zaltafen.yt.ytyesann.FormErrInfoSrf;
import zaltafen.yt.ytyesann.FormErrRec;
import zaltafen.yt.ytyesann.FormErrRecSrf;
import zaltafen.yt.ytyesann.SrfBaseActivity;
import zaltafen.yt.ytyesann.SrfRealtimeActivity;
import zaltafen.yt.ytyesann.model.EsParamApi;

public class EpMainActivity extends BaseEsActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Runs on handlerThread's looper, so port handling and prepare's record lookups stay off the
     * main thread. It is created in initThread, at the end of listener setup.
     */
    private Handler childHandler;
    /**
     * Started in initThread and quit in onDestroy.
     */
    private HandlerThread handlerThread;

    private ListView lv_main, lv_item;
    private TextView tv_type;
    private LinearLayout ll_show;
    private Button bt_connect;
    private EditText et_mfg;
    private AlertDialog dialog;
    /**
     * Label of the last board tapped in lv_main. onItemClick compares it with "SESMPUG" and
     * "ESSRFG" to pick the screen family, and it stays empty until the first board tap.
     */
    private String pcbtp = "";
    /**
     * Upper-cased id taken from et_mfg, set only when the trimmed text is exactly seven
     * characters. prepare stops without it, and each screen opened from lv_item receives it as
     * mfg_no.
     */
    private String es_id;
    private String olmGroup;
    /**
     * Labels shown in lv_item, in display order, so items[i] matches the tapped position i.
     * update_lv_item rebuilds it.
     */
    private String[] items;

    /**
     * Set by prepare from the record's auth flag. isConnect becomes true once the id has passed
     * prepare's length check.
     */
    private boolean isAuth;
    private boolean isConnect;

    /**
     * Assigned from showView's background thread, so both stay null until that thread has run.
     * submoduleCodes decides which boards appear, and functionCodes decides which functions
     * appear.
     */
    private List submoduleCodes, functionCodes;

    /**
     * Main-thread sink for every UI change requested from background threads. Messages run in the
     * order they were sent, so a dialog opened by 2 is closed by a later 3. It ignores messages
     * once the activity is finishing, and any exception while showing UI is only logged.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 2:
                        // Kept in the field so that messages 3 and 11, or the dialog's own cancel
                        // button, can close it.
                        dialog = MyProgressDialog.showAlertDialog(
                                EpMainActivity.this,
                                getString(R.string.please_wait),
                                new MyProgressDialog.CustomClickListener() {
                                    @Override
                                    public void clickNegative() {
                                        dialog.cancel();
                                    }
                                });
                        break;
                    case 3:
                    case 11:
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        break;
                    case 21:
                        ll_show.setVisibility(View.VISIBLE);
                        break;
                    case 9:
                    case 80:
                        // Both codes show the message text in a dialog. This class sends 80 for
                        // errors and invalid input.
                        DialogUtils.showDialog(EpMainActivity.this, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(EpMainActivity.this, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EpMainActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ep_main;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // Resets the application-wide mfg_no to null each time this screen builds its views.
            MyApplication.getInstance().setMfg_no(null);
            initView();
            initListener();
        } catch (Exception e) {
            // A failure while finding or wiring views is reported as an error dialog through
            // message 80 and does not crash the activity.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initView() {
        lv_main = (ListView) findViewById(R.id.lv_main);
        lv_item = (ListView) findViewById(R.id.lv_item);

        tv_type = (TextView) findViewById(R.id.tv_type);
        // tv_type appears only after a board is tapped in lv_main.
        tv_type.setVisibility(View.INVISIBLE);

        ll_show = (LinearLayout) findViewById(R.id.ll_show);
        // ll_show stays hidden until prepare finishes and sends message 21.
        ll_show.setVisibility(View.GONE);

        bt_connect = (Button) findViewById(R.id.bt_connect);
        et_mfg = (EditText) findViewById(R.id.et_mfg);

    }

    private void showView(String mfg) {
        // Loads the code lists on a new thread and posts the adapter back with handler.post,
        // because lv_main may only be changed on the main thread. Each prepare call starts another
        // such thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ArrayList<HashMap<String, Object>> listmain = new ArrayList<>();
                    // functionCodes is filled here in the background. Until this finishes, update_lv_item
                    // sees null and leaves lv_item unchanged.
                    submoduleCodes = FunctionModel.selectItem2(EpMainActivity.this, mfg);
                    functionCodes = FunctionModel.selectItem3(EpMainActivity.this, mfg);
                    // "ESSRFG" is the only entry that can be added, and only when submoduleCodes has "F_2".
                    // With nothing added, no adapter is set and lv_main keeps whatever it showed
                    // before.
                    String[] strings = new String[]{};
                    if (submoduleCodes.contains("F_2")) {
                        strings = StringUtils.insert(strings, "ESSRFG");
                    }
                    if (strings != null && strings.length > 0) {
                        for (String string : strings) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("text", string);
                            listmain.add(map);
                        }
                        final SimpleAdapter listItemAdapter = new SimpleAdapter(EpMainActivity.this,
                                listmain,
                                R.layout.es_mainitem,
                                new String[]{"text"},
                                new int[]{R.id.esmaintvln});
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                lv_main.setAdapter(listItemAdapter);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**EpMainActivity", e);
                    // Failures in the lookup appear as a long toast (message 90), not as a dialog.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }

            }
        }.start();
    }

    private void initListener() {
        lv_main.setOnItemClickListener(this);
        lv_item.setOnItemClickListener(this);
        bt_connect.setOnClickListener(this);
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only a trimmed length of exactly seven updates es_id, and shorter or longer text
                // keeps the previous value. For example, typing " abc1234" stores "ABC1234", and
                // deleting a character afterwards still leaves "ABC1234".
                String temp = charSequence.toString().trim();
                if (!TextUtils.isEmpty(temp) && temp.length() == 7) {
                    es_id = charSequence.toString().toUpperCase().trim();
                    LogModel.i("YT**EpMainActivity", "es_id:" + es_id);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The worker thread starts here, before any click can be delivered to bt_connect.
        initThread();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_connect:
                boolean isLocation = PermitUtils.checkBTPermission(this);
                LogModel.i("YT**EpMainActivity", "isLocation:" + isLocation);
                // A missing Bluetooth permission only produces a toast. The connect attempt below
                // is queued in either case.
                if (!isLocation) {
                    Toast.makeText(this, getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                }
                // Message 1 makes the worker thread run disposeBT.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
        }
    }

    /**
     * 切换蓝牙/外接设备
     */
    private void disposeBT() {
        // Three paths lead to prepare. A port that is already connected is switched with change(9)
        // and used at once. Otherwise findSerialPort searches, and a USB port it leaves in the
        // application object is used directly. In any other case DeviceListActivity opens with
        // request code 1, and prepare runs only after onActivityResult receives RESULT_OK.
        try {
            SerialModel serialModel = new SerialModel(this);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(9);
                prepare();
            } else {
                serialModel.findSerialPort(9, false, handler);
                // Read again after the search, so a port it found is seen here.
                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    prepare();
                } else {
                    // Posted to the main thread because disposeBT runs on the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 9);
                            startActivityForResult(intent, 1);
                        }
                    });
                }
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();

        // Message 1 runs disposeBT, and 2 runs prepare after a device was picked. Message 3 sends
        // collectBase for es_id with fixed node "3", tag "MPUG" and tag1 "1". Returning false
        // passes the message on to Handler.handleMessage, which does nothing here.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing, queued work is skipped so no port or record call
                // starts for a closing screen.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            disposeBT();
                            break;
                        case 2:
                            prepare();
                            break;
                        case 3:
                            Bundle bundle = new Bundle();
                            bundle.putString("mfg_no", es_id);
                            bundle.putString("node", "3");
                            bundle.putString("tag", "MPUG");
                            bundle.putString("tag1", "1");
                            EsParamApi.collectBase(EpMainActivity.this, bundle);
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**EpMainActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only a confirmed device choice continues. A cancelled picker leaves the screen
                // as it was.
                if (resultCode == RESULT_OK) {
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                }
                break;
        }
    }

    private void prepare() {
        // Runs on the worker thread. Message 2 opens the wait dialog first, and the finally block
        // always sends 3 and 21, so the dialog closes and ll_show appears even when the id is
        // invalid or the record check throws. An error dialog sent from catch is queued ahead of
        // them.
        try {
            handler.sendMessage(handler.obtainMessage(2));
            // Stops with an error dialog when no valid seven-character id was typed before
            // connecting. The finally block still runs.
            if (TextUtils.isEmpty(es_id) || es_id.length() != 7) {
                handler.sendMessage(handler.obtainMessage(80, "作番异常，请重新输入"));
                return;
            }
            SharedUser sharedUser = new SharedUser(this);
            olmGroup = sharedUser.getGroup();
            isConnect = true;

            Bundle bundle1 = FunctionModel.selectMfgInfo(this, es_id);
            // Shows the id and the record's tag, joined by a comma, as a long toast.
            handler.sendMessage(handler.obtainMessage(90, es_id + "," + bundle1.getString("tag")));
            if (bundle1.getBoolean("auth")) { // 有查看权限
                isAuth = true;
            } else { // 无查看权限
                isAuth = false;
                Bundle b = new Bundle();
                b.putString("mfg", es_id);
                // Without view permission, the id is passed to IdModel.disposeControl, and the
                // flow still goes on to the model check.
                IdModel.disposeControl(mContext, b);
            }
            String spec1 = bundle1.getString("spec1");
            String spec = bundle1.getString("spec");
            // Only records whose spec1 is "EP" may continue, and a null spec1 also fails here. Any
            // other value ends in catch with a dialog naming spec1 and spec, so showView is never
            // reached.
            if (!"EP".equals(spec1)) {
                throw new Exception("此页面不适用该机型 - " + spec1 + " -- " + spec);
            }

            setTitle(getString(R.string.ep), es_id, handler);

            showView(es_id);

        } catch (Exception e) {
            LogModel.printEx("YT**EpMainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(3));
            handler.sendMessage(handler.obtainMessage(21));
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // Dispatches on which list was tapped. Any exception during handling is logged and shown
        // as a dialog.
        try {
            switch (adapterView.getId()) {
                case R.id.lv_main:
                    // Marks the chosen board, then rebuilds lv_item from functionCodes before showing the
                    // board name.
                    view.setBackgroundResource(R.drawable.shape_bt_off);
                    ImageView im = (ImageView) view.findViewById(R.id.esmainimln);
                    im.setVisibility(View.VISIBLE);
                    update_lv_item();
                    TextView tv = (TextView) view.findViewById(R.id.esmaintvln);
                    tv_type.setText("PCB-->" + tv.getText().toString());
                    pcbtp = tv.getText().toString();
                    tv_type.setVisibility(View.VISIBLE);
                    lv_item.setVisibility(View.VISIBLE);
                    break;
                case R.id.lv_item:
                    TextView tv0 = (TextView) view.findViewById(R.id.esmaintvln);
                    ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                    // Every label except 返回 opens a screen, and only while the shared serial port
                    // reports connected. Otherwise message 80 asks for an MPU connection first.
                    if (!tv0.getText().toString().equals("返回")) {
                        if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                            // Marks the tapped row and resets the others. The loop covers
                            // positions 0 to count-2, so the last row is left as it is.
                            for (int j = 0; j < adapterView.getCount() - 1; j++) {
                                if (j != i) {
                                    adapterView.getChildAt(j).setBackgroundResource(R.drawable.shape_bt_on);
                                    ImageView im0 = (ImageView) adapterView.getChildAt(j).findViewById(R.id.esmainimln);
                                    im0.setVisibility(View.INVISIBLE);
                                } else {
                                    view.setBackgroundResource(R.drawable.shape_bt_off);
                                    ImageView im0 = (ImageView) view.findViewById(R.id.esmainimln);
                                    im0.setVisibility(View.VISIBLE);
                                }
                            }
                            Intent intent = new Intent();
                            intent.putExtra("mfg_no", es_id);
                            // pcbtp selects the screen family, and items[i] selects the screen
                            // within it. The same label opens different activities for the two
                            // boards, and FormESPara learns which board through ParaType 0 or 1.
                            if (pcbtp.equals("SESMPUG")) {
                                switch (items[i]) {
                                    case "基本信息":
                                        intent.setClass(this, EsBaseActivity.class);
                                        break;
                                    case "状态监控":
                                        intent.setClass(this, EsStateActivity.class);
                                        break;
                                    case "故障信息":
                                        intent.setClass(this, FormErrInfo.class);
                                        break;
                                    case "故障次数":
                                        intent.setClass(this, FormErrCNT.class);
                                        break;
                                    case "故障履历":
                                        intent.setClass(this, FormErrRec.class);
                                        break;
                                    case "参数读写":
                                        Bundle bd = new Bundle();
                                        bd.putInt("ParaType", 0);
                                        intent.putExtras(bd);
                                        intent.setClass(this, FormESPara.class);
                                        break;
                                    case "其他":
                                        intent.setClass(this, EsOtherActivity.class);
                                        break;
                                }
                            } else if (pcbtp.equals("ESSRFG")) {
                                switch (items[i]) {
                                    case "基本信息":
                                        intent.setClass(this, SrfBaseActivity.class);
                                        break;
                                    case "状态监控":
                                        intent.setClass(this, SrfRealtimeActivity.class);
                                        break;
                                    case "故障信息":
                                        intent.setClass(this, FormErrInfoSrf.class);
                                        break;
                                    case "故障履历":
                                        intent.setClass(this, FormErrRecSrf.class);
                                        break;
                                    case "参数读写":
                                        Bundle bd = new Bundle();
                                        bd.putInt("ParaType", 1);
                                        intent.putExtras(bd);
                                        intent.setClass(this, FormESPara.class);
                                        break;
                                }
                            }
                            startActivity(intent);
                        } else {
                            handler.sendMessage(handler.obtainMessage(80, "请先进行MPU连接！"));
                        }

                    } else {
                        // Clears the rows of lv_item and hides it together with the board label,
                        // which returns the view to the board list.
                        lv_item.removeAllViewsInLayout();
                        lv_item.setVisibility(View.GONE);
                        tv_type.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**EpMainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void update_lv_item() {
        // The insertion order below fixes the index of each label. onItemClick relies on this by
        // reading items[i] with the clicked position. For example, if functionCodes holds F_2_1 and F_2_4,
        // items becomes [基本信息, 故障履历], and position 1 opens the fault record screen.
        if (functionCodes == null) return;
        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
        // Reset on every call, so labels from an earlier board tap are not carried over.
        items = new String[]{};
        if (functionCodes.contains("F_2_1")) {
            items = StringUtils.insert(items, "基本信息");
        }
        if (functionCodes.contains("F_2_2")) {
            items = StringUtils.insert(items, "状态监控");
        }
        if (functionCodes.contains("F_2_3")) {
            items = StringUtils.insert(items, "故障信息");
        }
        if (functionCodes.contains("F_2_4")) {
            items = StringUtils.insert(items, "故障履历");
        }
        if (functionCodes.contains("F_2_5")) {
            items = StringUtils.insert(items, "参数读写");
        }
        if (items == null) {
            throw new AssertionError();
        }
        for (String string : items) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("text", string);
            map.put("pic", R.drawable.selected);
            arrayList.add(map);
        }
        SimpleAdapter listItemAdapter = new SimpleAdapter(this,
                arrayList,
                R.layout.es_mainitem,
                new String[]{"text"},
                new int[]{R.id.esmaintvln});
        // Called only from the lv_main tap, so this runs on the main thread.
        lv_item.setAdapter(listItemAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and shows a confirmation dialog. Only the positive button finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomDialog.showAlertDialog(mContext, getString(R.string.confirm_exit),
                    getString(R.string.confirm), getString(R.string.cancel),
                    new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            finish();
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker looper. Messages still queued for childHandler are dropped without
        // being handled.
        handlerThread.quit();
    }
}
