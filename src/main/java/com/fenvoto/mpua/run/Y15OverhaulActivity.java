/*
 * Shows live controller status and drives manual up and down commands. A Timer ticks every 10 ms
 * after a 500 ms delay. Under rwLock, each tick either reads len units from addr2 or, while order
 * is 1 or 2, sends a direction command through Y15RW.overhaulW, and stores the returned hex string
 * in data. The tick then posts message 1, so refreshView parses data on the main thread into
 * floor, position, door and direction images, the status code text, the lamp list and the mode
 * switch. Touch listeners set order and write the matching stop command on release, and tapping
 * the mode row toggles the mode after confirmation; canRead pauses polling during startup reads,
 * mode toggles and pause.
 */
package com.fenvoto.mpua.run;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.allow.SCSTestCageLowSpdGDActivity;
import com.fenvoto.mpua.allow.SCSTestEleDeviceGDActivity;
import com.fenvoto.mpua.allow.SCSTestWeightLowSpdGDActivity;
import com.fenvoto.mpua.allow.UcmpTestingActivity;
import com.fenvoto.mpua.models.ACDInfo;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.RecordLog;

public class Y15OverhaulActivity extends LocalY15Activity {

    /**
     * Static, so shared by every instance of this screen; it is set while a timer tick is inside
     * its body, and a tick that finds it set returns at once without any I/O.
     */
    private static volatile boolean _running = false;
    private Timer timer;
    /**
     * Cleared by prepare, dealOverhaul, onPause and onDestroy; while it is false each timer tick
     * skips its read or write and posts nothing.
     */
    private volatile boolean canRead = true;//是否可读写数据

    /**
     * Last hex string returned by the controller, replaced by timer ticks, the stop writes and
     * dealOverhaul, and parsed by refreshView on the main thread; it stays empty until the first
     * reply arrives.
     */
    private volatile String data = "";
    /**
     * Held around every controller write and read, so commands from different threads reach the
     * controller one at a time and in order.
     */
    private final Object rwLock = new Object();
    /**
     * Address that overhaulW and overhaulRW write their command strings to; addr2 is the address
     * read back and len the length passed with it on every call.
     */
    private final long addr1 = 0x4071D0;
    private final long addr2 = 0x4071B0;
    private final int len = 18;
    /**
     * Direction the user is holding: 1 for up, 2 for down, 0 for none; each tick chooses its
     * command from it, and releasing run or resuming the screen resets it to 0.
     */
    private volatile int order = 0;

    private Switch sw_overhaul;//切换翻修检查
    private Button bt_dn, bt_run, bt_up;//手动操作
    private LinearLayout ll_overhaul;
    private ListView lv_lamp;
    private TextView tv_floor, tv_position, tv_acd, threadState;
    private ImageView dir, iv_f, iv_b;//运行方向，前后门
    private DialogList dialogList;
    private ACDInfo acdInfo;
    private String lamp;
    /**
     * sdsAmount is read once in prepare and sets how many SDS rows setLamp builds per direction;
     * it stays 0 if that read fails. callPage comes from the intent extra.
     */
    private int sdsAmount, callPage = 0;
    /**
     * True while the run button is held; up and down presses set order only when this is true.
     */
    private boolean isClickRun;
    private List itemList3;
    private String acd_info;

    /**
     * Starts this screen with no extras, so callPage stays 0 and back leads to Y15DrcActivity.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15OverhaulActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_overhaul;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Any exception is logged and the remaining setup steps are skipped; callPage is read
        // last, but the back handlers read it only when pressed.
        try {
            initView();
            initListener();
            initData();
            disposeTitle();
            callPage = getIntent().getIntExtra("callPage", 0);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OverhaulActivity", e);
        }
    }

    private void disposeTitle() {
        initTitle(getString(R.string.maintain));
        setTitle(null, handler);
        // The menu button runs disposeMore on a new thread, which queries FunctionModel there and
        // then posts the dialog to the main thread.
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });
        // Back returns to the screen chosen by callPage, where 1 to 4 pick the listed test screens
        // and any other value picks Y15DrcActivity, and then this screen finishes; onKeyDown
        // repeats the same mapping for the hardware back key.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                switch (callPage) {
                    case 1:
                        UcmpTestingActivity.jump(mContext);
                        break;
                    case 2:
                        SCSTestCageLowSpdGDActivity.jump(mContext);
                        break;
                    case 3:
                        SCSTestEleDeviceGDActivity.jump(mContext);
                        break;
                    case 4:
                        SCSTestWeightLowSpdGDActivity.jump(mContext);
                        break;
                    default:
                        Y15DrcActivity.jump(mContext);
                        break;
                }
                finish();
            }
        });
        // prepare performs controller reads, so it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }

    //处理多功能按钮
    private void disposeMore() {
        // Fetches the menu items on the calling thread, then, on the main thread, closes any open
        // list dialog and shows a new one; choosing an item logs it, lets Y15Dialog navigate and
        // finishes this screen.
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) dialogList.cancel();
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.operation))
                            .setList(y15Dialog.getItemOperation(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String click) {
                                    RecordLog.record(mContext,new RecordLog("Y15OverhaulA",click,LOG_TAG));
                                    y15Dialog.jumpOperation(click);
                                    if (dialogList != null) dialogList.cancel();
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OverhaulActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (callPage) {
                case 1:
                    UcmpTestingActivity.jump(mContext);
                    break;
                case 2:
                    SCSTestCageLowSpdGDActivity.jump(mContext);
                    break;
                case 3:
                    SCSTestEleDeviceGDActivity.jump(mContext);
                    break;
                case 4:
                    SCSTestWeightLowSpdGDActivity.jump(mContext);
                    break;
                default:
                    Y15DrcActivity.jump(mContext);
                    break;
            }
            finish();
            // Returning true consumes the back key, so the default handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    private void initData() {
        setTitle(null, handler);
        timer = new Timer();
        // The first tick runs after 500 ms and later ticks follow 10 ms apart; every tick runs on
        // the Timer's single background thread.
        timer.schedule(task, 500, 10);
        //FLS标志置为0
        SharedFlag sharedFlag = new SharedFlag(this);
        // Resets the FLS flag to 0; setLamp raises it to 1 or 2 when the first SDS lamp in either
        // direction lights.
        sharedFlag.setFLS(0);
    }

    //准备数据
    private void prepare() {
        // Ticks skip their I/O while this is false; finally restores it even when a read or a
        // parse throws.
        canRead = false;
        try {
            startRead(handler);
            acdInfo = new ACDInfo(this);
            // Characters 6 to 9 of the reply are parsed as hex, so for example "0003" gives 3 SDS
            // rows per direction; a short reply or non-hex text throws and leaves sdsAmount at 0.
            sdsAmount = Integer.parseInt(Y15RW.readAddr(0x407142, 2).substring(6, 10), 16);
            LogModel.i("YT**Y15OverhaulActivity", "sdsAmount:" + sdsAmount);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OverhaulActivity", e);
        } finally {
            canRead = true;
        }
    }

    private void initView() {
        tv_floor = (TextView) findViewById(R.id.tv_floor);
        tv_position = (TextView) findViewById(R.id.tv_position);
        tv_acd = (TextView) findViewById(R.id.tv_acd);
        dir = (ImageView) findViewById(R.id.y12crtdir);
        iv_f = (ImageView) findViewById(R.id.y12crtfordoor);
        iv_b = (ImageView) findViewById(R.id.y12crtbackdoor);
        lv_lamp = (ListView) findViewById(R.id.lv_lamp);
        threadState = (TextView) findViewById(R.id.threadstate);
        bt_up = (Button) findViewById(R.id.bt_up);
        bt_dn = (Button) findViewById(R.id.bt_dn);
        bt_run = (Button) findViewById(R.id.bt_run);
        ll_overhaul = (LinearLayout) findViewById(R.id.ll_overhaul);
        sw_overhaul = (Switch) findViewById(R.id.sw_overhaul);
    }

    private void initListener() {
        // Up or down takes effect only while run is held. Returning false lets the button's own
        // press handling continue. Releasing run restores the arrow images and also ends a held
        // up or down: order goes back to 0 and that direction's stop is written.
        bt_run.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogModel.i("YT**Y15OverhaulActivity", "bt_run," + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    isClickRun = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isClickRun = false;
                    // The held direction is captured before order is reset, so the stop command
                    // written matches the button that was active.
                    int held = order;
                    order = 0;
                    if (held == 1) clearUp();
                    if (held == 2) clearDn();
                    bt_up.setBackgroundResource(R.drawable.btnup);
                    bt_dn.setBackgroundResource(R.drawable.btndn);
                }
                return false;
            }
        });
        bt_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogModel.i("YT**Y15OverhaulActivity", "bt_up," + event.getAction());
                // Move events also reach this branch, so sliding onto up while run is held starts
                // up, and pressing up without run writes the stop command again on every move.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (isClickRun) {
                        bt_up.setBackgroundResource(R.drawable.btnup2);
                        order = 1;
                    } else {
                        order = 0;
                        bt_up.setBackgroundResource(R.drawable.btnup);
                        clearUp();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    order = 0;
                    bt_up.setBackgroundResource(R.drawable.btnup);
                    clearUp();
                }
                // Returning true consumes the events, so the button's own click handling does not
                // run.
                return true;
            }
        });
        // Mirrors the up button, using order 2, the down images and the down stop command.
        bt_dn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogModel.i("YT**Y15OverhaulActivity", "bt_dn," + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (isClickRun) {
                        order = 2;
                        bt_dn.setBackgroundResource(R.drawable.btndn2);
                    } else {
                        order = 0;
                        bt_dn.setBackgroundResource(R.drawable.btndn);
                        clearDn();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    order = 0;
                    bt_dn.setBackgroundResource(R.drawable.btndn);
                    clearDn();
                }
                return true;
            }
        });
        // Tapping the mode row asks for confirmation before dealOverhaul toggles the mode;
        // dismissing the dialog by either button sets canRead back to true.
        ll_overhaul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInfo dialog = new DialogInfo.Builder(mContext)
                        .setMessage(getString(R.string.want_to_continue))
                        .setPositive(getString(R.string.confirm))
                        .setNegative(getString(R.string.cancel))
                        .addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View view) {
                                dealOverhaul();
                            }

                            @Override
                            public void clickNegative(View view) {

                            }
                        })
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        canRead = true;
                    }
                });
                dialog.show();
                dialog.setSize(mContext);
            }
        });
    }

    /**
     * Each tick returns early while another tick is running. Otherwise, under rwLock and only if
     * canRead is true, it sends the direction command for order or does a plain read, stores the
     * reply in data and posts message 1. Exceptions are logged with a timestamp, and _running is
     * cleared in finally.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (_running) {
                    return;
                }
                _running = true;
                synchronized (rwLock) {
                    if (canRead) {
                        switch (order) {
                            case 1://上行
                                // While up is held, every tick writes "8001FFFF"; releasing writes
                                // "80010000" through clearUp.
                                data = Y15RW.overhaulW(addr1, "8001FFFF", addr2, len);
                                break;
                            case 2://下行
                                data = Y15RW.overhaulW(addr1, "8002FFFF", addr2, len);
                                break;
                            default://默认
                                data = Y15RW.readAddr(addr2, len);
                                break;
                        }
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                }
            } catch (Exception e) {
                LogModel.i("YT**Y15OverhaulActivity", e.toString() + System.currentTimeMillis());
            } finally {
                _running = false;
            }
        }
    };

    /**
     * Bound to the main looper, so every view update runs on the UI thread, and messages that
     * arrive after finish() are dropped. Message 1 refreshes from data, 2 shows the text carried
     * by the message in threadState, and 8 shows that text as a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        refreshView();
                        break;
                    case 2:
                        threadState.setText(LogModel.getMsg(msg));
                        break;
                    case 8:
                        Toast.makeText(mContext, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15OverhaulActivity", e);
            }
        }
    };

    /**
     * Writes the up stop command under rwLock so it never overlaps a tick; it is called on the
     * main thread from the touch handlers, which therefore wait for any tick in progress.
     */
    private void clearUp() {
        try {
            synchronized (rwLock) {
                data = Y15RW.overhaulW(addr1, "80010000", addr2, len);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OverhaulActivity", e);
        }
    }

    /**
     * Down counterpart of clearUp, writing "80020000".
     */
    private void clearDn() {
        try {
            synchronized (rwLock) {
                data = Y15RW.overhaulW(addr1, "80020000", addr2, len);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OverhaulActivity", e);
        }
    }

    private void refreshView() {
        try {
            // Replies shorter than 46 characters are ignored, which covers every field read below,
            // since the last one ends at index 41.
            if (data == null || data.length() < 46) return;
            // Fields sit at fixed character positions in the hex reply: mode state at 6 to 9,
            // status code at 12, direction at 16, floor at 20, front and back doors at 22 and 24,
            // position as 8 characters from 26, and the 8 lamp characters at 34 to 41.
            String floor = Y12Deal.S2IntS(data, 20, 2);//楼层
            String pos = Y12Deal.GetString(data, 26, 8);
            lamp = data.substring(34, 42);
            String acd = data.substring(12, 14);
            // acd_info keeps the last description that getACD returned, so a code that yields null
            // is shown beside the previous text.
            String ACDC = acdInfo.getACD(acd);
            if (ACDC != null) acd_info = ACDC;
            if (!TextUtils.isEmpty(floor)) tv_floor.setText(floor);
            if (!TextUtils.isEmpty(pos)) tv_position.setText(pos);
            Y15Model.GetDoorImg(data.substring(22, 24), iv_f);
            Y15Model.GetDoorImg(data.substring(24, 26), iv_b);
            Y15Model.GetDirectImg(data.substring(16, 18), dir);
            setLamp();

            // Code "05" shows the maintain label instead of a looked-up description.
            if ("05".equals(acd)) {
                tv_acd.setText(getString(R.string.maintain));
            } else {
                tv_acd.setText(acd_info + "（" + acd + "）");
            }

            String state = data.substring(6, 10);
            // "FFFF" in the state field turns the switch on and enables the jog buttons; any other
            // value disables them, and disabled buttons do not call their touch listeners, so
            // order cannot become 1 or 2 from them.
            if ("FFFF".equals(state)) {
                sw_overhaul.setChecked(true);
                bt_up.setEnabled(true);
                bt_dn.setEnabled(true);
            } else {
                sw_overhaul.setChecked(false);
                bt_up.setEnabled(false);
                bt_dn.setEnabled(false);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OverhaulActivity", e);
        }
    }

    /**
     * Rebuilds the whole list on each refresh from the lamp characters: pair 2–3 holds the ULS,
     * DLS and FML bits, pair 4–5 the up SDS bits and pair 6–7 the down SDS bits, each parsed as
     * hex. Rows run ULS, SDS1U to SDSnU, FML, SDSnD down to SDS1D, then DLS; with sdsAmount 2 that
     * makes seven rows.
     */
    private void setLamp() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int ls = Integer.parseInt(lamp.substring(2, 4), 16);
        Map<String, Object> map = new HashMap<>();
        map.put("txt", "ULS");
        if (Y15Model.isBitV1(ls, 2)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        int sds_u = Integer.parseInt(lamp.substring(4, 6), 16);
        for (int i = 0; i < sdsAmount; i++) {
            map = new HashMap<>();
            map.put("txt", "SDS" + (i + 1) + "U");
            // Up SDS lamps take bits from the top: SDS1U checks bit 7, SDS2U bit 6, and so on.
            if (Y15Model.isBitV1(sds_u, 7 - i)) {
                map.put("img", R.drawable.green);
                // A lit SDS1U sets FLS to 1; a lit SDS1D, handled later in the same pass, sets it
                // to 2, so 2 wins when both are lit.
                if (i == 0) {
                    SharedFlag sharedFlag = new SharedFlag(this);
                    sharedFlag.setFLS(1);
                }
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }
        map = new HashMap<>();
        map.put("txt", "FML");
        if (Y15Model.isBitV1(ls, 0)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);

        int sds_d = Integer.parseInt(lamp.substring(6, 8), 16);
        for (int i = sdsAmount; i > 0; i--) {
            map = new HashMap<>();
            map.put("txt", "SDS" + i + "D");
            // Down SDS lamps take bits from the bottom: SDSiD checks bit i-1, so SDS1D is bit 0.
            if (Y15Model.isBitV1(sds_d, i - 1)) {
                map.put("img", R.drawable.green);
                if (i == 1) {
                    SharedFlag sharedFlag = new SharedFlag(this);
                    sharedFlag.setFLS(2);
                }
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }

        Map<String, Object> map1 = new HashMap<>();
        map1.put("txt", "DLS");
        if (Y15Model.isBitV1(ls, 1)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.list_item_light, new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv});
        lv_lamp.setAdapter(simpleAdapter);
    }

    /**
     * Toggles the mode on a worker thread: the state field of data picks the command, "80000000"
     * when it is "FFFF" and "8000FFFF" otherwise, and the reply replaces data and is shown at once
     * through message 1.
     */
    private void dealOverhaul() {
        new Thread() {
            @Override
            public void run() {
                canRead = false;
                try {
                    synchronized (rwLock) {
                        // If no reply has been stored yet, data is empty and substring throws; the
                        // catch logs the error and shows it as a toast through message 8.
                        if (data.substring(6, 10).equals("FFFF")) {//原FFFF
                            data = Y15RW.overhaulRW(addr1, "80000000", addr2, len);
                        } else {
                            data = Y15RW.overhaulRW(addr1, "8000FFFF", addr2, len);
                        }
                    }
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15OverhaulActivity", e);
                    handler.sendMessage(handler.obtainMessage(8, e.toString()));
                } finally {
                    // Polling resumes in finally whether the write succeeded or not.
                    canRead = true;
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // I/O stops before the timer is cancelled; cancel lets a tick that is already running
        // finish but runs no more.
        canRead = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        canRead = true;
        // Clears any direction left from before the pause, so returning to the screen never
        // continues a jog.
        order = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ticks keep firing while paused but skip their I/O and post nothing.
        canRead = false;
    }
}
