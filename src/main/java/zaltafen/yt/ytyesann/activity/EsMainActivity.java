/*
 * Connects the app to a controller board over a serial port, reads the board's id, and then lists
 * the board types and function pages that id may use, each page opening its own activity. Work is
 * split between two handlers. The main-looper handler shows dialogs, toasts, progress and the
 * ll_show panel. The HandlerThread-backed childHandler runs the connection, prepare and data
 * collection off the UI thread. A connect tap runs childHandler 1, then disposeBT, then prepare,
 * either directly or through DeviceListActivity's result and childHandler 2; prepare sets es_id
 * and loads submoduleCodes and functionCodes through showView. A tap on lv_main fills items and
 * pcbtp, which a later lv_item tap reads to choose the activity.
 */
package zaltafen.yt.ytyesann.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvoto.model.db.DbRemedy;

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
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytoffline.read.ReadActivity;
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
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsParamApi;

/**
 * Serves as the click listener for both buttons and the item listener for both list views, telling
 * the sources apart by view id.
 */
public class EsMainActivity extends BaseEsActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView lv_main, lv_item;
    private Button bt_modify, bt_connect;
    private TextView tv_type;
    private GridView gv_show;
    private LinearLayout ll_show;
    /**
     * Raw lists filled on showView's worker thread and read on the UI thread; the code only calls
     * contains on them, with codes such as "F_1" or "F_1_3".
     */
    private List submoduleCodes, functionCodes;
    /**
     * es_id is the id read from the board by prepare and again by save, and a value containing "*"
     * is refused by the More tile and by save; pcbtp is the text of the last tapped lv_main row
     * and starts empty, so no activity table matches before a board is picked.
     */
    private String es_id, pcbtp = "", olmGroup;
    /**
     * Labels shown in lv_item, in row order, so items[position] in onItemClick names the tapped
     * row.
     */
    private String[] items;
    /**
     * isAuth comes from the "auth" flag of the mfg info in prepare; isConnect is set true once
     * prepare has read the id.
     */
    private boolean isAuth,isConnect;

    /**
     * Created in initThread and quit in onDestroy; childHandler runs its messages one at a time on
     * this thread.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Message codes: 2 shows progress, 3 hides it, 9 and 80 show a dialog, 11 asks a yes/no
     * question, 21 shows ll_show, 90 and 91 show long and short toasts; text travels in the
     * message and goes to the helpers unchanged.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages once the activity is finishing, so no dialog or toast is shown on a
            // closing screen.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 2:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 3:
                        hideProgressDialog();
                        break;
                    case 9:
                    case 80:
                        DialogUtils.showDialog(EsMainActivity.this, msg);
                        break;

                    // The progress dialog is hidden before the question so the two don't overlap.
                    case 11:
                        hideProgressDialog();
                        CustomDialog.showAlertDialog(mContext, "扶梯是否正常运行？", "是",
                                "否", new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        // The yes answer runs childHandler case 3, so collectBase
                                        // runs on the worker thread with the current es_id.
                                        childHandler.sendMessage(childHandler.obtainMessage(3));
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    // prepare posts this from its finally block, so the panel appears after any
                    // connection attempt, whether it succeeded or failed.
                    case 21:
                        ll_show.setVisibility(View.VISIBLE);
                        break;

                    case 90:
                        ToastUtils.showLong(EsMainActivity.this, msg);
                        break;
                    case 91:
                        ToastUtils.showShort(EsMainActivity.this, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EsMainActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_es_main;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // Sets the application-wide id to null before this screen connects.
            MyApplication.getInstance().setMfg_no(null);
            // initView must run first because initListener attaches to the views it finds;
            // initListener also starts the worker thread, so childHandler exists before any button
            // can be tapped.
            initView();
            initListener();
            initGv();
        } catch (Exception e) {
            // A failure during setup is shown as a dialog with the exception text instead of
            // ending the activity.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * @Function : 初始化 GridView 控件
     **/
    private void initGv() {
        // Two tiles are built, one labelled connect1 and one labelled more; the click listener
        // below compares against the same string resources.
        List<GvEntity> entityList = new ArrayList<>();
        GvEntity entity = new GvEntity();
        entity.setName(getString(R.string.connect1));
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName(getString(R.string.more));
        entityList.add(entity);
        GvAdapter adapter = new GvAdapter(this, entityList);
        gv_show.setAdapter(adapter);

        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped tile is identified by its shown text, not by position, so the labels
                // must stay equal to the resource strings.
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                if (name.length() == 0) return;
                if (name.equals(getString(R.string.connect1))) {
                    Intent intent = new Intent(EsMainActivity.this, ReadActivity.class);
                    // The id is passed only when it is set and has no "*"; otherwise ReadActivity
                    // starts without the "mfg" extra.
                    if (es_id != null && !es_id.contains("*"))
                        intent.putExtra("mfg", es_id);
                    startActivity(intent);
                } else if (name.equals(getString(R.string.more))) {
                    // More needs a usable id, so a null, empty or "*"-containing id shows an error
                    // dialog instead.
                    if (es_id == null || es_id.length() == 0 || es_id.contains("*")) {
                        handler.sendMessage(handler.obtainMessage(80, "作番异常，请确认后重试"));
                        return;
                    }
                    Intent intent = new Intent(EsMainActivity.this, EsMoreActivity.class);
                    intent.putExtra("es_id", es_id);
                    startActivity(intent);
                }
            }
        });
    }

    private void initView() {
        lv_main = findViewById(R.id.lv_main);
        lv_item = findViewById(R.id.lv_item);
        tv_type = findViewById(R.id.tv_type);
        // The label stays hidden until a board row is tapped, and the panel until prepare ends.
        tv_type.setVisibility(View.INVISIBLE);
        ll_show = findViewById(R.id.ll_show);
        ll_show.setVisibility(View.GONE);
        bt_connect = findViewById(R.id.bt_connect);
        bt_modify = findViewById(R.id.bt_modify);
        gv_show = findViewById(R.id.gv_show);
    }

    /**
     * Loads the codes for mfg on a new plain thread and builds the board rows: F_1 adds SESMPUG,
     * then F_2 adds ESSRFG. With both codes the rows are [SESMPUG, ESSRFG]; with only F_2, ESSRFG
     * is row 0. If neither code is present it returns early and lv_main keeps its old adapter.
     */
    private void showView(String mfg) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ArrayList<HashMap<String, Object>> listmain = new ArrayList<>();
                    // These assignments are what update_lv_item waits for, since functionCodes is
                    // null until here.
                    submoduleCodes = FunctionModel.selectItem2(EsMainActivity.this, mfg);
                    functionCodes = FunctionModel.selectItem3(EsMainActivity.this, mfg);
                    String[] strings = new String[0];
                    if (submoduleCodes.contains("F_1"))
                        strings = StringUtils.insert(strings, "SESMPUG");
                    if (submoduleCodes.contains("F_2"))
                        strings = StringUtils.insert(strings, "ESSRFG");
                    // Also guards against insert returning null.
                    if (strings == null || strings.length <= 0)
                        return;
                    for (String string : strings) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("text", string);
                        listmain.add(map);
                    }

                    SimpleAdapter listItemAdapter = new SimpleAdapter(EsMainActivity.this, listmain, R.layout.es_mainitem,
                            new String[]{"text"}, new int[]{R.id.esmaintvln});
                    // The adapter is built on the worker thread, but setAdapter is posted to the
                    // main thread because it changes a view.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lv_main.setAdapter(listItemAdapter);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**EsMainActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }


    private void initListener() {
        // Both lists share this activity's onItemClick, which switches on the parent's id.
        lv_main.setOnItemClickListener(this);
        lv_item.setOnItemClickListener(this);
        bt_connect.setOnClickListener(this);
        bt_modify.setOnClickListener(this);
        initThread();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_connect:
                handler.sendMessage(handler.obtainMessage(91, "001"));
                // A missing permission only shows a toast; message 1 is queued in either case.
                boolean isLocation = PermitUtils.checkBTPermission(this);
                if (!isLocation) {
                    handler.sendMessage(handler.obtainMessage(91, getString(R.string.open_permission)));
                }
                handler.sendMessage(handler.obtainMessage(91, "001"));
                // The connection itself runs in disposeBT on the worker thread.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_modify:
                Intent intent = new Intent(this, EsModifyIdActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * @Function : 蓝牙连接过程
     **/
    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(this);
            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            // 已连接则直接切换并准备
            if (serialPort != null && serialPort.getConnectionStatus()) {
                serialModel.change(9);
                prepare();
            } else {
                //查找串口
                serialModel.findSerialPort(9, false, handler);
                // Read again because findSerialPort may have stored a new port in the application.
                serialPort = MyApplication.getInstance().getSerialPort();
                //usb串口--->有线连接使用
                if (serialPort instanceof UsbSerialPort) {
                    prepare();
                } else {
                    //打开设备列表选择蓝牙设备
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
            LogModel.printEx("YT**EsMainActivity", e);
            // On failure the serial helper is given the error text before the dialog is shown.
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        // Callback for the worker thread: 1 connects, 2 prepares after a device was picked, 3
        // collects base data for the current es_id.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Skips queued work once the activity is finishing.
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
                            // The bundle carries mfg_no set to es_id, node "3", tag "MPUG" and
                            // tag1 "1".
                            Bundle bundle = new Bundle();
                            bundle.putString("mfg_no", es_id);
                            bundle.putString("node", "3");
                            bundle.putString("tag", "MPUG");
                            bundle.putString("tag1", "1");
                            EsParamApi.collectBase(EsMainActivity.this, bundle);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**EsMainActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler's own handleMessage run afterwards, which here
                // does nothing more.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only a confirmed device choice continues; a cancelled list leaves the screen
                // unconnected with no message.
                if (resultCode == Activity.RESULT_OK)
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the worker thread. It shows progress, checks whether the modify button may show,
     * reads the id from the board and looks up its mfg info. If the info is not authorised, it
     * passes the id to IdModel.disposeControl. It then sets the title, starts showView and saves
     * the records through save.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(91, "003"));
            handler.sendMessage(handler.obtainMessage(2));
            // The callback posts the visibility change to the main thread, so the view is only
            // touched there.
            DbRemedy.checkMark(mContext, "es_id_modify", new DbRemedy.CallBack() {
                @Override
                public void onInfo(int code, String info) {
                    handler.sendMessage(handler.obtainMessage(90, info));
                }

                @Override
                public void onResult(boolean isHave, List stringList) {
                    if (isHave)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bt_modify.setVisibility(View.VISIBLE);
                            }
                        });
                }
            });

            // The id is read from the board here; save reads it again before storing records.
            es_id = EsMPUG.getNumES();
            handler.sendMessage(handler.obtainMessage(91, "mfg," + es_id));
            SharedUser shared = new SharedUser(mContext);
            olmGroup = shared.getGroup();
            isConnect = true;
            Bundle bundle = FunctionModel.selectMfgInfo(this, es_id);
            handler.sendMessage(handler.obtainMessage(91, "tag," + bundle.getString("tag")));
            // isAuth mirrors the "auth" flag; only the unauthorised case passes the id to
            // IdModel.disposeControl.
            if (bundle.getBoolean("auth")) {
                isAuth = true;
            } else {
                isAuth = false;
                Bundle bundle3 = new Bundle();
                bundle3.putString("mfg", es_id);
                IdModel.disposeControl(mContext, bundle3);
            }
            setTitle(getString(R.string.es), es_id, handler);
            // showView starts its own thread, so the lists load while save runs on this one.
            showView(es_id);
            save(EsMainActivity.this);
        } catch (Exception e) {
            LogModel.printEx("YT**EsMainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(3));
            handler.sendMessage(handler.obtainMessage(21));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            switch (parent.getId()) {
                case R.id.lv_main:
                    // Highlights the tapped row with shape_bt_off and its marker and resets the
                    // others; getChildAt counts laid-out rows, so child i matches position i while
                    // every row is on screen, as with the at most two rows showView builds.
                    for (int i = 0; i < parent.getCount(); i++) {
                        if (i != position) {
                            parent.getChildAt(i).setBackgroundResource(R.drawable.shape_bt_on);
                            ImageView im = parent.getChildAt(i).findViewById(R.id.esmainimln);
                            im.setVisibility(View.INVISIBLE);
                        } else {
                            view.setBackgroundResource(R.drawable.shape_bt_off);
                            ImageView im = view.findViewById(R.id.esmainimln);
                            im.setVisibility(View.VISIBLE);
                            // Rebuilds lv_item for the tapped board before pcbtp is updated below.
                            update_lv_item(position);
                        }
                    }
                    TextView tv = view.findViewById(R.id.esmaintvln);
                    tv_type.setText("PCB-->" + tv.getText().toString());
                    // The row text, SESMPUG or ESSRFG, later picks the activity table for lv_item
                    // taps.
                    pcbtp = tv.getText().toString();
                    tv_type.setVisibility(View.VISIBLE);
                    lv_item.setVisibility(View.VISIBLE);
                    break;
                case R.id.lv_item:
                    TextView tv1 = view.findViewById(R.id.esmaintvln);
                    ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
                    if (!tv1.getText().toString().equals("返回")) {
                        // Every function page needs a live serial connection; without one a dialog
                        // asks for the MPU connection first.
                        if (serialPort == null || !serialPort.getConnectionStatus()) {
                            handler.sendMessage(handler.obtainMessage(80, "请先进行MPU连接！"));
                            return;
                        }

                        for (int i = 0; i < parent.getCount() - 1; i++) {
                            if (i != position) {
                                parent.getChildAt(i).setBackgroundResource(R.drawable.shape_bt_on);
                                ImageView im = parent.getChildAt(i).findViewById(R.id.esmainimln);
                                im.setVisibility(View.INVISIBLE);
                            } else {
                                view.setBackgroundResource(R.drawable.shape_bt_off);
                                ImageView im = view.findViewById(R.id.esmainimln);
                                im.setVisibility(View.VISIBLE);
                            }
                        }
                        Intent intent = new Intent();
                        // Every page receives the current id as "mfg_no".
                        intent.putExtra("mfg_no", es_id);
                        // For example, with pcbtp "SESMPUG" and items ["基本信息", "故障信息"], a tap on
                        // position 1 opens FormErrInfo. Both tables send "参数读写" to FormESPara,
                        // with ParaType 0 for SESMPUG and 1 for ESSRFG.
                        if (pcbtp.equals("SESMPUG")) {
                            switch (items[position]) {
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
                                default:
                                    break;
                            }
                        } else if (pcbtp.equals("ESSRFG")) {
                            switch (items[position]) {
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
                                default:
                                    break;
                            }
                        }
                        startActivity(intent);
                    } else {
                        // A row reading "返回" clears and hides the function list and its label
                        // instead of opening a page.
                        lv_item.removeAllViewsInLayout();
                        lv_item.setVisibility(View.GONE);
                        tv_type.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**EsMainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Rebuilds items for the row tapped in lv_main: the SESMPUG row takes the F_1_* entries, the
     * ESSRFG row the F_2_* entries, and any other position returns with items left empty. The order of the
     * inserts fixes the row order, and onItemClick reads items[position] by that same index, so
     * the two must stay in step.
     */
    private void update_lv_item(int position) {
        // functionCodes is null until showView has loaded it, so a tap before then changes nothing.
        if (functionCodes == null) return;
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        items = new String[0];
        // Without F_1 the ESSRFG board is row 0, so that row maps to the F_2 entries.
        switch (position == 0 && !submoduleCodes.contains("F_1") ? 1 : position) {
            case 0:
                if (functionCodes.contains("F_1_1"))
                    items = StringUtils.insert(items, "基本信息");
                if (functionCodes.contains("F_1_2"))
                    items = StringUtils.insert(items, "状态监控");
                if (functionCodes.contains("F_1_3"))
                    items = StringUtils.insert(items, "故障信息");
                if (functionCodes.contains("F_1_4"))
                    items = StringUtils.insert(items, "故障次数");
                if (functionCodes.contains("F_1_5"))
                    items = StringUtils.insert(items, "故障履历");
                if (functionCodes.contains("F_1_6"))
                    items = StringUtils.insert(items, "参数读写");
                if (functionCodes.contains("F_1_7"))
                    items = StringUtils.insert(items, "其他");
                break;
            case 1:
                if (functionCodes.contains("F_2_1"))
                    items = StringUtils.insert(items, "基本信息");
                if (functionCodes.contains("F_2_2"))
                    items = StringUtils.insert(items, "状态监控");
                if (functionCodes.contains("F_2_3"))
                    items = StringUtils.insert(items, "故障信息");
                if (functionCodes.contains("F_2_4"))
                    items = StringUtils.insert(items, "故障履历");
                if (functionCodes.contains("F_2_5"))
                    items = StringUtils.insert(items, "参数读写");
                break;
            default:
                return;
        }

        // For example, with only F_2 in submoduleCodes and F_2_1 and F_2_5 in functionCodes, row 0
        // maps to case 1 and items becomes ["基本信息", "参数读写"].
        assert items != null;
        for (String item : items) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("text", item);
            map.put("pic", R.drawable.selected);
            list.add(map);
        }

        // Only the "text" key is bound, to esmaintvln, the same id onItemClick reads back.
        SimpleAdapter listItemAdapter = new SimpleAdapter(EsMainActivity.this, list, R.layout.es_mainitem,
                new String[]{"text"}, new int[]{R.id.esmaintvln});
        lv_item.setAdapter(listItemAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and only a confirmed dialog calls finish, so a single press
        // never leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomDialog.showAlertDialog(mContext, getString(R.string.confirm_exit), getString(R.string.confirm),
                    getString(R.string.cancel), new CustomDialog.CustomClickListener() {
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
        // Stops the worker looper; messages still queued on childHandler are not run.
        handlerThread.quit();
    }

    /**
     * Runs on the worker thread at the end of prepare, and its exceptions reach prepare's catch.
     * It reads the id again and stops with a toast if the id contains "*". Otherwise it builds one
     * bundle with mfg, the MPU version name (empty when null), user and page "88", and passes it
     * to the version, run and fault saves in that order.
     */
    private void save(Context context) throws Exception {
        // Also refreshes the shared es_id field that the UI tiles and lv_item pages read.
        es_id = EsMPUG.getNumES();
        if (es_id.contains("*")) {
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.mfg_abnormal)+es_id));
            return;
        }
        String ver = (String) EsMPUG.getMPUVersion().get("name");
        LogModel.i("YT**EsMainActivity", "ver:"+ver);
        SharedUser us = new SharedUser(mContext);
        String user = us.getUser();
        Bundle bundle = new Bundle();
        bundle.putString("mfg", es_id);
        bundle.putString("version_code", ver == null ? "" : ver);
        bundle.putString("user", user);
        bundle.putString("page", "88");
        EsMPUG.saveVersion(context, bundle);
        EsMPUG.saveRun(context, bundle);
        EsMPUG.saveFault(context, bundle);
    }

}
