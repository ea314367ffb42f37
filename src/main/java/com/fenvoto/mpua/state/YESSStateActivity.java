/*
 * Shows a screen of red and green status lights decoded from device memory, with a radio group
 * that switches the second grid between three sets of labels. A Timer thread reads a block of
 * device memory into bData every 50 ms while ifRun is true and posts message 10. The main-thread
 * handler then runs freshState, which parses that hex string and rebuilds both grids through
 * getMaps. prepare runs on worker threads, clearing ifRun while it reads. It decides through
 * isDkYess whether the third radio button is shown, and onPause, onResume and onDestroy also
 * toggle ifRun or stop the timer.
 */
package com.fenvoto.mpua.state;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;

public class YESSStateActivity extends LocalY15Activity implements RadioGroup.OnCheckedChangeListener {

    private TextView title, tv_info;
    private GridView gv_led, gv_panel;
    private RadioGroup radioGroup;
    private RadioButton rbPanl, rbCage, rbPit;
    /**
     * Read by the timer thread on every tick and written from the main thread and from worker
     * threads; when false the tick skips the read but the timer keeps running.
     */
    boolean ifRun = true;
    /**
     * Hex string from the last polling read; freshState slices it by character position, so each
     * byte occupies two characters.
     */
    private String bData = "";
    private List itemList3;
    /**
     * Selects the second grid's decoder in freshState: 1 uses getPanelState, 2 getCageState, 3
     * getPitState.
     */
    private int type = 1;
    /**
     * Set by prepare from a second memory read; it controls both the pit button's visibility and
     * whether choosing pit changes type.
     */
    private boolean isDkYess = false;
    /**
     * Recomputed only while type is 1; in the other modes it keeps its last value, so tv_info's
     * visibility stays as it was.
     */
    private boolean isEROFault = false;
    private Timer timer;
    private DialogList dialogList;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_yess_state;
    }

    @Override
    protected void initViews() {
        // Any exception from the view setup is reported to the user through message 80 rather than
        // ending the activity.
        super.initViews();
        try {
            initView();
            initSwipe();
            disposeTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**YESSStateActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        timer = new Timer();
        // First tick after 1000 ms, then every 50 ms measured from the end of the previous run,
        // since Timer.schedule uses fixed delay.
        timer.schedule(task, 1000, 50);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare does blocking reads, so it runs off the main thread; the spinner is
                // hidden through the handler 100 ms after prepare returns.
                new Thread() {
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    /**
     * title区域跳转
     */
    private void disposeTitle() {

        initTitle(getString(R.string.yess_state));
        setTitle(null, handler);
        initMore(new TCallback() {
            @Override
            public void click(View v) {

                new Thread() {
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        // Initial call of prepare, made once the title is set up, so the pit button's visibility
        // is decided before the user can pick it.
        new Thread() {
            public void run() {
                prepare();
            }
        }.start();

    }

    private void prepare() {
        try {
            // Pauses polling while startRead runs; the finally block turns it back on even if a
            // read throws.
            ifRun = false;
            startRead(handler);
            LogModel.i("YT**YESSStateActivity", "LOG_TAG," + LOG_TAG);
            // Characters 6 to 10 of the returned hex string; all zeros means no pit unit, so the
            // pit button is hidden by message 11.
            if ("0000".equals(Y15RW.readAddr(0x801280L, 2).substring(6, 10))) {
                isDkYess = false;
            } else {
                isDkYess = true;
            }

            handler.sendMessage(handler.obtainMessage(11, "flush"));
        } catch (Exception e) {
            LogModel.printEx("YT**YESSStateActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            ifRun = true;
        }
    }

    private void disposeMore() {
        try {
            // Loaded on the calling worker thread; only the dialog building is posted to the main
            // thread.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismisses a dialog left from an earlier tap so that only one list is open.
                    if (dialogList != null)
                        dialogList.cancel();
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);

                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.yess_state))
                            .setList(y15Dialog.getListItem(1, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String item) {
                                    // Picking an entry logs it, opens the chosen screen and then
                                    // closes this activity.
                                    RecordLog.record(mContext, new RecordLog("YESSStateA", item, LOG_TAG));
                                    y15Dialog.jump(item);
                                    if (dialogList != null)
                                        dialogList.cancel();
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**YESSStateActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Launch helper that starts this activity from any Context.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, YESSStateActivity.class);
        context.startActivity(intent);
    }

    /**
     * 实例化布局变量
     */
    private void initView() {
        title = (TextView) findViewById(R.id.textTitle);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_info.setVisibility(View.GONE);

        gv_led = (GridView) findViewById(R.id.gv_yess_led);
        gv_panel = (GridView) findViewById(R.id.gv_yess_panel);
        radioGroup = (RadioGroup) findViewById(R.id.rg_yess);
        radioGroup.setOnCheckedChangeListener(this);
        rbPanl = (RadioButton) findViewById(R.id.rb_panel);
        // Checking the panel button here, after the listener is set, fires onCheckedChanged, so
        // type starts as 1.
        rbPanl.setChecked(true);
        rbCage = (RadioButton) findViewById(R.id.rb_cage);
        rbPit = (RadioButton) findViewById(R.id.rb_pit);
    }

    /**
     * 填充数据
     */
    private void freshState() {
        // Byte n of the array comes from hex characters 2n to 2n+2, so byte 9 is characters 18-20
        // and byte 14 is characters 28-30.
        byte[] inputByte2 = StringUtils.hexStr2Bytes(bData);
        // The first grid gets two cells per label, one from byte 9 and one from byte 14.
        List<Map<String, Object>> listMain = getMainState(inputByte2[9], inputByte2[14]);
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                listMain,
                R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        gv_led.setAdapter(simpleAdapter);

        List<Map<String, Object>> listPanel = new ArrayList<>();
        int byte1;
        int byte2;
        switch (type) {
            case 1:
                // Builds a 24-bit value whose top byte is characters 20-22 and whose low 16 bits
                // are characters 14-18. For example "80" and "0000" give 0x800000, with the top
                // byte holding the bits 22 and 23 that this mode checks.
                byte1 = Integer.parseInt(bData.substring(20, 22) + bData.substring(14, 18), 16);
                byte2 = Integer.parseInt(bData.substring(30, 32) + bData.substring(24, 28), 16);
                listPanel = getPanelState(byte1, byte2);
                // Bit 23 of either value makes tv_info visible on the same redraw.
                if (Y15Model.isBitV1(byte1, 23) || Y15Model.isBitV1(byte2, 23)) {
                    isEROFault = true;
                } else {
                    isEROFault = false;
                }
                break;
            case 2:
                // Cage and pit modes take two plain 16-bit words: characters 32-40 for cage and
                // 40-48 for pit.
                byte1 = Integer.parseInt(bData.substring(32, 36), 16);
                byte2 = Integer.parseInt(bData.substring(36, 40), 16);
                listPanel = getCageState(byte1, byte2);
                break;
            case 3:
                byte1 = Integer.parseInt(bData.substring(40, 44), 16);
                byte2 = Integer.parseInt(bData.substring(44, 48), 16);
                listPanel = getPitState(byte1, byte2);
                break;

            // Any other value leaves listPanel empty, which clears the second grid.
            default:
                break;
        }
        SimpleAdapter subsimpleAdapter = new SimpleAdapter(this,
                listPanel,
                R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        gv_panel.setAdapter(subsimpleAdapter);
    }


    /**
     * Only bit indexes 0 to 7 are used, so the sign extension of the byte arguments does not
     * affect the result.
     */
    private List getMainState(byte high, byte low) {
        String[] txtArray = {"门锁回路闭合", "安全回路", "层门锁闭合", "轿门锁闭合", "无人工操作"};
        // Entries line up by index with txtArray; defVal is 1 throughout, so a set bit shows
        // green.
        int[] bitArray = {0, 1, 6, 7, 2};
        int[] defVal = {1, 1, 1, 1, 1};
        List<Map<String, Object>> listyms = getMaps(high, low, txtArray, bitArray, defVal);
        return listyms;
    }


    private List getPanelState(int byte1, int byte2) {
        String[] txtArray = {"层门旁路", "轿门旁路", "GOV链路断开", "机房急停", "紧急电动", "紧急电动上", "紧急电动下", "前层门闭合", "后层门闭合", "FLS断开", "GWS断开", "ERO黏着", "平层开关"};
        int[] bitArray = {0, 1, 2, 8, 9, 10, 11, 12, 13, 14, 15, 23, 22};
        // The 0 and 2 codes both show red for a set bit; the labels with code 1 show green when
        // set.
        List<Map<String, Object>> listyms = getMaps(byte1, byte2, txtArray, bitArray, new int[]{2, 2, 2, 2, 2, 0, 0, 1, 1, 2, 2, 2, 2});
        return listyms;
    }

    private List getCageState(int byte1, int byte2) {
        String[] txtArray = {"门区动作", "下平层动作", "上平层动作", "轿顶急停", "轿顶检修", "轿顶检修上", "轿顶检修下", "前轿门锁闭合", "后轿门锁闭合", "安全钳", "HMS链路动作"};
        int[] bitArray = {0, 1, 2, 8, 9, 10, 11, 12, 13, 14, 15};
        List<Map<String, Object>> listyms = getMaps(byte1, byte2, txtArray, bitArray, new int[]{1, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2});
        return listyms;
    }

    private List getPitState(int byte1, int byte2) {
        String[] txtArray = {"底坑预留入力1", "底坑预留入力2", "底坑急停", "底坑检修", "底坑检修上", "底坑检修下", "底坑极限开关", "底坑断绳开关", "停放位置(检修平台时)", "工作位置(检修平台时)"};
        int[] bitArray = {0, 1, 8, 9, 10, 11, 12, 13, 14, 15};
        List<Map<String, Object>> listyms = getMaps(byte1, byte2, txtArray, bitArray, new int[]{1, 1, 2, 2, 0, 0, 2, 2, 1, 1});
        return listyms;
    }

    /**
     * Returns two cells per label, the first from byte1 and the second from byte2, so a grid laid
     * out two columns wide shows one label per row. The three arrays must have equal length or the
     * loop throws. The img value is green for code 1 when the bit is set, and red for codes 0 and
     * 2 when it is set. For example, with code 1, bit 0 and byte1 = 0x01, the first cell is green;
     * with byte2 = 0 the second cell is red.
     */
    private static List getMaps(int byte1, int byte2, String[] txtArray, int[] bitArray, int[] defVal) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < txtArray.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", txtArray[i]);
            if (defVal[i] == 1) {
                if (Y15Model.isBitV1(byte1, bitArray[i])) {
                    map.put("img", R.drawable.green);
                } else {
                    map.put("img", R.drawable.red);
                }
            } else if (defVal[i] == 0) {
                if (Y15Model.isBitV1(byte1, bitArray[i])) {
                    map.put("img", R.drawable.red);
                } else {
                    map.put("img", R.drawable.green);
                }
            } else if (defVal[i] == 2) {
                if (Y15Model.isBitV1(byte1, bitArray[i])) {
                    map.put("img", R.drawable.red);
                } else {
                    map.put("img", R.drawable.green);
                }
            }
            list.add(map);

            // A new map is needed because SimpleAdapter keeps a reference to each map added to the
            // list.
            map = new HashMap<>();
            map.put("txt", txtArray[i]);
            if (defVal[i] == 1) {
                if (Y15Model.isBitV1(byte2, bitArray[i])) {
                    map.put("img", R.drawable.green);
                } else {
                    map.put("img", R.drawable.red);
                }
            } else if (defVal[i] == 0) {
                if (Y15Model.isBitV1(byte2, bitArray[i])) {
                    map.put("img", R.drawable.red);
                } else {
                    map.put("img", R.drawable.green);
                }
            } else if (defVal[i] == 2) {
                if (Y15Model.isBitV1(byte2, bitArray[i])) {
                    map.put("img", R.drawable.red);
                } else {
                    map.put("img", R.drawable.green);
                }
            }
            list.add(map);
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops the polling thread; clearing ifRun also stops a tick that is
        // already running before it does its read.
        ifRun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Resumes polling; this also restarts it after a read failure in the timer task.
        ifRun = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ifRun = false;
    }

    /**
     * The new type is only picked up by the next redraw, within about one timer period.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == radioGroup) {
            switch (checkedId) {
                case R.id.rb_panel:
                    title.setText(getString(R.string.yess_state_panel));
                    type = 1;
                    break;
                case R.id.rb_cage:
                    title.setText(getString(R.string.yess_state_cage));
                    type = 2;
                    break;
                case R.id.rb_pit:
                    // Without a pit unit this branch changes nothing, so type and the title keep
                    // their previous values.
                    if (isDkYess) {
                        title.setText(getString(R.string.yess_state_pit));
                        type = 3;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the Timer's own thread; it only reads memory and posts messages, leaving all view
     * changes to the handler.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            try {

                LogModel.i("YT**YESSStateActivity", "ifRun," + ifRun);
                if (ifRun) {
                    bData = Y15RW.readAddr(0x2001C450L, 21);
                    handler.sendMessage(handler.obtainMessage(10));
                }
            } catch (Exception e) {
                // Polling stops after a failed read until prepare or onResume sets ifRun again.
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    /**
     * Bound to the main looper so views are only touched on the UI thread. Messages: 10 redraws,
     * 11 shows or hides the pit button, 90 shows a toast, 80 shows a dialog.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after finish() was called, such as ticks posted just
            // before the timer stopped.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 10:
                        freshState();
                        if (isEROFault) {
                            tv_info.setVisibility(View.VISIBLE);
                        } else {
                            tv_info.setVisibility(View.GONE);
                        }
                        break;
                    case 11:
                        rbPit.setVisibility(isDkYess ? View.VISIBLE : View.GONE);
                        break;

                    case 90:
                        ToastUtils.showLong(mContext,msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext,msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**YESSStateActivity", e);
                // Errors while drawing are shown as a dialog, and polling carries on.
                handler.sendMessage(handler.obtainMessage(80,e.toString()));
            }
        }
    };
}
