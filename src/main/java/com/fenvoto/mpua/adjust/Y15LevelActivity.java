/*
 * Screen for level adjustment: it reads the floor count and a configuration word from the
 * controller through Y15RW, then shows either a sensor-vendor panel or a list of adjustment
 * inputs. Work for the UI thread goes through handler: codes 61 and 62 show and hide progress, 90
 * shows a toast, and 80 and 9 show dialogs. Device I/O runs on a HandlerThread through
 * childHandler, whose codes 0, 5, 11 and 12 load, apply, check and clear. Applying visits floors
 * one at a time: it waits until the car stops at the floor, writes the APS value, patches the
 * 586-byte block read from 0x38000, recomputes its CRC, writes the block back and compares a
 * read-back. Both threads share page, fl_num, list and apsList; loading must finish before
 * applying, and checking (11) must come before clearing (12).
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.import_base.ConvertModel;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.LevelAdapter;
import com.fenvoto.mpua.adapter.LevelEntity;
import com.fenvoto.mpua.models.HighModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.util.UserException;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Activity whose onClick serves bt_set, bt_clear, bt_factory and bt_adjust, told apart by view id;
 * most fields below are written on the worker thread and read on the UI thread.
 */
public class Y15LevelActivity extends LocalY15Activity implements View.OnClickListener {
    private Button bt_adjust;
    private HandlerThread handlerThread;
    private Handler childHandler;
    private Button bt_set, bt_clear;
    private String factoryCode;
    /**
     * Display mode: 0 shows ll_level, 11 uses one shared row for every floor, and 12 uses one row
     * per floor.
     */
    private int page;
    private LinearLayout ll_level, ll_aps;
    private Button bt_factory;
    private ListView lv;
    private RadioGroup rg;
    /**
     * Floor count, parsed in prepare from hex chars 68–69 of the 0x407120 read; a count of zero
     * gives an empty list and makes the floor loops do nothing.
     */
    private int fl_num;
    private LevelAdapter adapter;
    /**
     * Rebuilt by getList; apsList is filled by child message 11 and consumed by message 12.
     */
    private List list;
    private List apsList;
    private List itemList3;
    private DialogList dialogList;
    /**
     * Blocks are read and written in chunks: 4×120 + 106 = 586 bytes, which is 1172 hex chars, and
     * the last four chars (1168–1171) hold the CRC.
     */
    private final int averageLength=120;
    private final int surplusLength=106;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_level;
    }

    @Override
    protected void initViews() {
        // initLevel and initView must run before initListener, because the listeners are attached
        // to the buttons and the RadioGroup those two look up.
        super.initViews();
        try {
            initLevel();
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15LevelActivity", e);
        }

    }



    /**
     * The refresh listener reads childHandler only when a refresh actually happens, so it relies
     * on initThread having run by then.
     */
    private void initSwipe() {
        SwipeRefreshLayout srl=findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true,400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //在工作线程上重新读取后通过handler调用setRefreshing(false)
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A posted Runnable is dispatched without going through the
                        // Handler.Callback, so prepare runs here directly on the worker thread,
                        // skipping the isFinishing check and the switch.
                        prepare();

                        //通知srl停止刷新
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main looper about 100 ms after the reads end, also
                                // when they failed, because prepare catches its own exceptions and
                                // does not rethrow.
                                srl.setRefreshing(false);
                            }
                        },100L);
                    }
                });
            }
        });
    }

    /**
     * UI-thread dispatcher for messages sent from the worker thread; msg.obj carries the text for
     * codes 90, 80 and 9.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no dialog is shown on a closing
            // activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 9:
                        // Code 9 shows an alert whose two buttons only close it.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                                getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {

                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15LevelActivity", e);
            }
        }
    };



    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.level_test));
        setTitle(null, handler);
        // The title-bar back action does the same as the hardware back key in onKeyDown.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15HighActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });
        // childHandler exists only after initThread, so it must be created before message 0 starts
        // the first load.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Builds and shows the list dialog of other adjustment screens; choosing an entry opens it and
     * closes this activity.
     */
    private void disposeMore() {
        try {
            // selectItem3 runs on the calling thread, and only the dialog work is posted to the
            // main looper.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A dialog still open from an earlier click is cancelled first, so only one
                    // list dialog is shown at a time.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String msg) {
                                    // The choice is logged, y15Dialog opens the matching screen,
                                    // and this activity finishes.
                                    RecordLog.record(mContext, new RecordLog("Y15LevelA", msg, LOG_TAG));
                                    y15Dialog.jumpA(msg);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15LevelActivity", e);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to Y15HighActivity instead of just popping this activity, and consuming the
        // event stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15HighActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Starts this activity from any Context; no extras are passed.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15LevelActivity.class);
        context.startActivity(intent);
    }

    /**
     * Looks up the list-mode views; rg, bt_set and bt_clear get their listeners in initListener.
     */
    private void initView() {
        rg = findViewById(R.id.rg);
        lv = findViewById(R.id.lv);
        bt_set = findViewById(R.id.bt_set);
        bt_clear = findViewById(R.id.bt_clear);
        TextView tv_show = findViewById(R.id.tv_show);


    }




    /**
     * Loads the data that decides the mode; page and fl_num must be set before set() or the APS
     * check can work.
     */
    private void prepare() {
        try {
            // Runs off the UI thread, on childHandler for message 0 and for the swipe refresh.
            // Progress is shown with 61 and always hidden with 62 in the finally block.
            handler.sendMessage(handler.obtainMessage(61));
            startRead(handler);
            // The code takes hex chars 86–89 as the word para and chars 68–69 as fl_num, so "0A"
            // at 68–69 gives 10 floors.
            String str = Y15RW.readAddr(0x407120L, 195);
            int para = Integer.parseInt(str.substring(86, 90), 16);
            fl_num = Integer.parseInt(str.substring(68, 70), 16);
            LogModel.i("YT**Y15LevelActivity", "48:" + para);
            // When bit 8 of para passes isBitV1, the per-floor list is shown; otherwise the panel
            // is shown and the vendor code is read.
            if (Y15Model.isBitV1(para, 8)) {
                page = 12;
            } else {
                page = 0;
                str = Y15RW.readAddr(0x801106L, 2);
                // The two hex chars at 6–7 of the 2-byte read; onClick compares them with "FB" and
                // "02", and outside mode 0 the value stays unset.
                factoryCode = str.substring(6, 8);
            }
            LogModel.i("YT**Y15LevelActivity", "fl_num:" + fl_num);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // prepare only leaves page at 0 or 12; the case 11 label shares the list
                    // branch, which forces page to 12.
                    switch (page) {
                        case 0:
                            ll_aps.setVisibility(View.GONE);
                            ll_level.setVisibility(View.VISIBLE);
                            break;
                        case 11:
                        case 12:
                            ll_aps.setVisibility(View.VISIBLE);
                            ll_level.setVisibility(View.GONE);
                            page = 12;
                            list = getList();
                            adapter = new LevelAdapter(mContext, list);
                            lv.setAdapter(adapter);
                            break;
                    }

                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15LevelActivity", e);
            // A failed load is reported as a toast carrying the exception text; the view mode is
            // left as it was.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));

        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }



    /**
     * One worker thread serializes all device I/O, so load, apply, check and clear never overlap.
     */
    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once finishing, queued messages are ignored; returning false lets the Handler
                // continue its own dispatch.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 5:
                            set();
                            break;
                        // Reads the APS entries that are out of range for fl_num; if there are
                        // any, the user is asked to confirm, otherwise a toast says no clearing is
                        // needed.
                        case 11:
                            handler.sendMessage(handler.obtainMessage(61));
                            apsList = HighModel.getApsScope(fl_num);
                            if (!apsList.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String listToString = String.join(",", apsList);
                                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                                .setMessage(listToString + " 阶调整值异常，确认清零吗？")
                                                .setPositive(getString(R.string.confirm))
                                                .setNegative(null)
                                                .addClick(new DialogInfo.ClickListener() {
                                                    @Override
                                                    public void clickPositive(View v) {
                                                        // Confirming queues message 12, which clears the
                                                        // same apsList that was just found.
                                                        childHandler.sendMessage(childHandler.obtainMessage(12));
                                                    }

                                                    @Override
                                                    public void clickNegative(View v) {
                                                    }
                                                }).create();
                                        dialog.show();
                                        dialog.setSize(mContext);
                                    }
                                });
                            } else {
                                handler.sendMessage(handler.obtainMessage(90, "无异常，无需清零"));
                            }
                            break;
                        // Clears whatever apsList the most recent message 11 stored.
                        case 12:
                            handler.sendMessage(handler.obtainMessage(61));
                            HighModel.clearApsScope(apsList);
                            handler.sendMessage(handler.obtainMessage(90, getString(R.string.successfully)));
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15LevelActivity", e);
                    // Errors from any worker step end in dialog 80, and the finally block still
                    // hides the progress.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false is ignored by the Handler in this case; the message has already
                // been handled here.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit drops the messages still queued, so pending reads and writes do not run after the
        // activity is gone.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The cast relies on every registered view being a Button; its text is recorded before
        // dispatch.
        Button button = (Button) v;
        String str = button.getText().toString();
        RecordLog.record(mContext, new RecordLog("Y15LevelA", str, LOG_TAG));
        switch (v.getId()) {
            case R.id.bt_set:
                childHandler.sendMessage(childHandler.obtainMessage(5));
                break;
            case R.id.bt_factory:
                Y15Level1Activity.jump(mContext);
                break;
            case R.id.bt_clear:
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.bt_adjust:
                String msg;
                // The vendor code from prepare picks the question shown; any other value, or no
                // value, gives the unknown-vendor message.
                if ("FB".equals(factoryCode)) {
                    msg = "平层感应器厂商是否为 " + getString(R.string.level_factory_fb) + " ?";
                } else if ("02".equals(factoryCode)) {
                    msg = "平层感应器厂商是否为 " + getString(R.string.level_factory_02) + " ?";
                } else {
                    msg = "平层感应器厂商未知";
                }
                // The positive button opens vendor selection (Y15Level1Activity) and the confirm
                // button opens Y15Level2Activity.
                DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                        .setMessage(msg)
                        .setPositive("选择厂商")
                        .setNegative(getString(R.string.confirm))
                        .addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                                Y15Level1Activity.jump(mContext);
                            }

                            @Override
                            public void clickNegative(View v) {
                                Y15Level2Activity.jump(mContext);
                            }
                        }).create();
                dialogInfo.show();
                dialogInfo.setSize(mContext);
                break;
        }

    }

    private void initListener() {
        // Switching between all floors (11) and single floors (12) rebuilds the list and drops any
        // values entered before.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                LogModel.i("YT**Y15LevelActivity", "i:" + i);
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_all:
                        page = 11;
                        list = getList();
                        adapter = new LevelAdapter(mContext, list);
                        lv.setAdapter(adapter);
                        break;
                    case R.id.rb_only:
                        page = 12;
                        list = getList();
                        adapter = new LevelAdapter(mContext, list);
                        lv.setAdapter(adapter);
                        break;
                }
            }
        });
        bt_set.setOnClickListener(this);
        bt_clear.setOnClickListener(this);
        bt_factory.setOnClickListener(this);
        bt_adjust.setOnClickListener(this);
    }

    /**
     * Also replaces the field list; a page other than 11 or 12 gives an empty list.
     */
    private List getList() {
        list = new ArrayList();
        switch (page) {
            case 11:
                LevelEntity entity = new LevelEntity();
                entity.setName("统一");
                list.add(entity);
                break;
            case 12:
                // With fl_num 3 the rows are named "1F", "2F" and "3F", and row i-1 belongs to
                // floor i.
                for (int i = 0; i < fl_num; i++) {
                    entity = new LevelEntity();
                    entity.setName((i + 1) + "F");
                    list.add(entity);
                }
                break;
        }
        return list;
    }


    /**
     * Reads the 586-byte block in five chunks and returns 1172 hex chars.
     */
    private StringBuilder readLevel() throws Exception {
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<5;i++){
            int length=averageLength;
            if(i==4){
                length=surplusLength;
            }
            // The chunk addresses are 0x38000, 0x38078, 0x380F0, 0x38168 and 0x381E0.
            String dataStr=Y15RW.readAddr(Long.parseLong("00038000",16)+(i*averageLength),length);
            // The first six chars of each response are skipped, then two hex chars per byte are
            // kept.
            sb.append(dataStr.substring(6, 6+(length*2)));
        }
        return sb;
    }


    /**
     * Same chunking as readLevel, but from the given base address.
     */
    private StringBuilder readLevel1(long addr) throws Exception {
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<5;i++){
            int length=averageLength;
            if(i==4){
                length=surplusLength;
            }
            String dataStr=Y15RW.readAddr(addr+(i*averageLength),length);
            sb.append(dataStr.substring(6, 6+(length*2)));
        }
        return sb;
    }

    /**
     * Checks the preconditions, enables adjust mode, then adjusts each floor, beginning at the end
     * nearer the car.
     */
    private void setAPS() throws Exception {
        startRead(handler);
        // Any out-of-range APS entry stops the run before anything is written.
        List<String> list = HighModel.getApsScope(fl_num);
        if (!list.isEmpty()) {
            String listToString = String.join(",", list);
            throw new UserException(listToString + " 阶调整值超出范围，请手动清零后重试");
        }
        String str;
        str = Y15RW.readAddr(0x407126L, 8);
        String b26 = str.substring(6, 10);
        LogModel.i("YT**Y15LevelActivity", "b26:" + b26);
        // Only "0101" at 0x407126 lets the run continue; anything else asks the user to make sure
        // the door is fully closed.
        if(!"0101".equals(b26)){
            throw new UserException("请确认门关到底后，重试");
        }
        str = Y15RW.readAddr(0x407270L, 8);
        String b40 = str.substring(6, 10);
        try {
        // 0x407280 is set only when 0x407270 reads "0000", yet the finally block resets it either
        // way.
        if ("0000".equals(b40)) {
            Y15RW.writeAddr(0x407280L, 4, "8000FFFF");
        }
        Y15RW.writeAddr(0x407230L, 4, "8010FFFF");
        str = Y15RW.readAddr(0x407123L, 1);
        String upDown = str.substring(6, 8);
        int fl_c = Integer.parseInt(upDown, 16);
        LogModel.i("YT**Y15LevelActivity", "fl_c:" + fl_c);
            // The current floor comes from 0x407123; with fl_num 10 and the car at 3, floors run 1
            // to 10, and at 6 they run 10 down to 1.
            if (fl_c < fl_num / 2) {
                for (int i = 1; i <= fl_num; i++) {
                    setAPS_FL(i);
                }
            } else {
                for (int i = fl_num; i >= 1; i--) {
                    setAPS_FL(i);
                }
            }
        } finally {
            // These writes undo the two FFFF writes made above, also when a floor fails.
            Y15RW.writeAddr(0x407280L, 4, "80000000");
            Y15RW.writeAddr(0x407230L, 4, "80100000");
        }
    }

    /**
     * Adjusts floor i: move there, write the APS value, patch the block, rewrite it, and verify;
     * on a failed verify it tries to undo the APS value and throws.
     */
    private void setAPS_FL(int i) throws Exception {
        // In mode 11 every floor reads row 0; in mode 12 floor i reads row i-1.
        int index = page == 11 ? 0 : i - 1;
        LevelEntity entity = (LevelEntity) list.get(index);
        String fl_name = page == 11 ? i + "F" : entity.getName();
        String value = entity.getValue();
        boolean isLow = entity.isChanged();
        LogModel.i("YT**Y15LevelActivity", fl_name + "," + value + "," + isLow);
        // A floor with an empty input is skipped without moving the car.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The block is read here, before any write for this floor, so the offsets below patch the
        // values as they were.
        StringBuilder sb =readLevel();
        LogModel.i("YT**Y15LevelActivity",sb.toString());
        int value_int = Integer.parseInt(value);


        // Inputs outside 0–30 clear that row's text and stop the whole run.
        if (value_int < 0 || value_int > 30) {
            final int finalIndex = index;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyPositionChange(lv, finalIndex, "");
                    }
                }
            });
            throw new UserException(fl_name + getString(R.string.out_range));
        }
        // Floor number as two hex digits, so floor 12 gives "0C"; it is compared with the arrival
        // byte below.
        String fl = String.format("%02X", i);
        LogModel.i("YT**Y15LevelActivity", "fl," + fl);
        Y15RW.writeAddr(0x407230L, 4, "800000" + fl);
        handler.sendMessage(handler.obtainMessage(90, fl_name + " 调整中"));

        String str;
        String d12;
        int count = 0;
        String d10;
        // Each pass sleeps one second first, so with the cap of 70 passes the wait lasts a little
        // over 70 seconds.
        while (true) {
            Thread.sleep(1000L);
            str = Y15RW.readAddr(0x4071E2L, 2);
            d12 = str.substring(8, 10);
            str = Y15RW.readAddr(0x407314L, 3);
            d10 = str.substring(6, 10);
            String stopMode = Y15RW.readAddr(0x40712CL, 2);
            stopMode = stopMode.substring(6, 10);
            LogModel.i("YT**Y15LevelActivity", d12 + "," + d10);
            // Arrival needs d12 equal to fl and both stop values equal to "0000"; after 200 ms
            // both stop values are read again, and if either has changed the pass counts as
            // another try.
            if (fl.equals(d12) && "0000".equals(d10) && "0000".equals(stopMode)) {
                // 到达后稍等，再确认一次停止状态
                Thread.sleep(200L);
                str = Y15RW.readAddr(0x407314L, 3);
                d10 = str.substring(6, 10);
                str = Y15RW.readAddr(0x40712CL, 2);
                String sM = str.substring(6, 10);
                if ("0000".equals(d10) && "0000".equals(sM)) {
                    break;
                }
            }
            count++;
            if (count >= 70) {
                break;
            }
        }

        // The loop can also end at the cap, so the floor and stop state are checked again here.
        if (!fl.equals(d12)) {
            throw new UserException("电梯未到达" + fl_name);
        }
        if (!"0000".equals(d10)) {
            throw new UserException("电梯未停止");
        }

        // For floor 3 and value 5, value_str is "030005" and value_str_change is "03FFFB", since
        // 65536 - 5 = 65531 = 0xFFFB.
        String value_str = fl + String.format("%04X", Integer.parseInt(value));
        String value_str_change = fl + String.format("%04X", 65536 - Integer.parseInt(value));

        String needWriteValue;
        // The isChanged flag picks the raw value or its 16-bit complement; the undo path below
        // uses the other one.
        if (isLow) {
            needWriteValue=value_str;
        } else {
            needWriteValue=value_str_change;
        }

        LogModel.i("YT**Y15LevelActivity", "valueAps,"  + needWriteValue);

        count = 0;
        String d16;
        // Each try writes the command to 0x407320, waits one second and reads the status byte at
        // 0x407316; "00" ends the loop, and after three tries the last status is kept in d16.
        while (true) {
            Y15RW.writeAddr(0x407320L, 8, "8010FFFF00" + needWriteValue);
            Thread.sleep(1000L);
            str = Y15RW.readAddr(0x407316L, 1);
            d16 = str.substring(6, 8);
            LogModel.i("YT**Y15LevelActivity", "d16," + d16);
            if ("00".equals(d16)) {
                break;
            }
            count++;
            if (count >= 3) {
                break;
            }
        }
        // Only status "04" aborts here; any other status left after three tries still lets the
        // block update go ahead.
        if ("04".equals(d16)) {
            throw new UserException("APS写入失败，请关送电后重试，若仍失败，请更换APS");
        }

        // Each floor owns an 8-char (4-byte) slot at offset i*8, so floor 3 uses chars 24–31.
        int fl_num_int = i * 8;
        String  old_value = sb.toString().substring(fl_num_int,fl_num_int+8);
        String new_value = getNewValue(isLow, old_value, value_int);

        LogModel.i("YT**Y15LevelActivity", "old ," + old_value);
        LogModel.i("YT**Y15LevelActivity", "new ," + new_value);

        if (!old_value.equals(new_value)) {
            sb.replace(fl_num_int,fl_num_int+8, new_value);
            LogModel.i("YT**Y15LevelActivity", fl_name + "," + old_value + "-" + new_value);
        }

        // The first floor also shifts slot 0 by the same amount.
        if ("1F".equals(fl_name)) {
            String  ddl_old = sb.toString().substring(0,8);
            String ddl = getNewValue(isLow, ddl_old, value_int);
            sb.replace(0,8, ddl);
            LogModel.i("YT**Y15LevelActivity", "DLS," + ddl_old + "-" + ddl);
        }

        String  fl_num_F = fl_num + "F";


        // The top floor also shifts the slot after its own; with fl_num 10 that is chars 88–95,
        // next to 80–87.
        if (fl_num_F.equals(fl_name)) {
            int  fl_number_int1 = i * 8 + 8;
            String uls_old = sb.toString().substring(fl_number_int1,fl_number_int1+8);
            String uls = getNewValue(isLow, uls_old, value_int);
            sb.replace(fl_number_int1,fl_number_int1+8, uls);
            LogModel.i("YT**Y15LevelActivity", "ULS," + uls_old + "-" + uls);
        }


        // Outside chip type 32, the CRC is taken over all 1172 chars as bytes, including the old
        // CRC field at the end.
        if (MyApplication.getInstance().getChipType()!=32){
            LogModel.i("YT**Y15LevelActivity", "crcCheck," + MyApplication.getInstance().getChipType());
            byte[] bytes = hexStr2Bytes(sb.toString());
            str = String.format("%04X", Y15RW.crcCheck(bytes));
        }else {
            /* 按32位字转换字节序后再计算CRC */
            LogModel.i("YT**Y15LevelActivity", "crcCheck," + MyApplication.getInstance().getChipType());
            String sbb = sb.toString();
            LogModel.i("YT**Y15LevelActivity", "sb.toString():" + sbb);
            for (int k = 0; k < 146; k++) {
                String ssb = sbb.substring(k * 8, k * 8 + 8);
                String ssb1 = ConvertModel.convertBig2Little(ssb);
                sb.replace(k * 8, k * 8 + 8, ssb1);
            }
            str = String.format("%04X", Y15RW.crcCheck(hexStr2Bytes(sb.toString())));
        }
        // The four-digit CRC is stored low byte first, so "ABCD" becomes "CDAB".
        String crc=str.substring(2, 4) + str.substring(0, 2);
        LogModel.i("YT**Y15LevelActivity", "crc:" + crc);
        // Chars 1168–1171 are the last two bytes of the 586-byte block, just past the 146
        // four-byte words.
        sb.replace(1168,1172,crc);
        LogModel.i("YT**Y15LevelActivity", "sb.toString():" + sb.toString());
        String oldSB = sb.toString();
        // This write and writeProtectAddr come before the block writes; oldSB keeps the exact text
        // to compare with the read-back.
        Y15RW.writeAddr(0x37320L, 4, "8005FFFF");
        Y15RW.writeProtectAddr();
        for (int k = 0; k < 5; k++) {
            int length=averageLength;
            if(k==4){
                length=surplusLength;
            }
            // Chunk k writes chars k*240 up to k*240+length*2 to 0x38000+k*120, the same layout
            // readLevel reads: four chunks of 240 chars, then one of 212.
            Y15RW.writeAddr(Long.parseLong("00038000",16)+(k*averageLength),length,sb.toString().substring(k * 240,k * 240 + (length * 2)));
        }

        // After three seconds the block is read back for comparison with oldSB.
        Thread.sleep(3000L);
        StringBuilder newSb=readLevel();
        // For chip type 32 the read-back words are swapped the same way as before writing, and the
        // CRC chars also pass through convertBig2Little.
        if(MyApplication.getInstance().getChipType() ==32){
            String sbbnew=newSb.toString();
            for (int k = 0; k < 146; k++) {
                String ssb1new = ConvertModel.convertBig2Little(sbbnew.substring(k * 8, k * 8 + 8));
                newSb.replace(k * 8, k * 8 + 8, ssb1new);
            }
            String ssb1newCrc = ConvertModel.convertBig2Little(sbbnew.substring(1168, 1172));
            newSb.replace(1168, 1172, ssb1newCrc);
        }
        LogModel.i("YT**Y15LevelActivity", "newSB," + newSb.toString());



        String newSB=newSb.toString();

        // These two blocks are read with the same layout and only written to the log.
        String newSBBB=readLevel1(0x20022000L).toString();
        String newSBBB1=readLevel1(0x20028000L).toString();

        LogModel.i("YT**Y15LevelActivity", "newSBBB," + newSBBB);
        LogModel.i("YT**Y15LevelActivity", "newSBBB1," + newSBBB1);


        // A read-back equal to what was written counts as success: a per-floor input is cleared
        // (the shared row is kept) and the next floor follows.
        if (!TextUtils.isEmpty(oldSB) && oldSB.equals(newSB)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && page != 11) {
                        adapter.notifyPositionChange(lv, index, "");
                    }
                }
            });
            return;
        }

        // The read-back did not match, so the opposite value is sent with the same command to
        // reverse this floor's APS write before failing.
        if (!isLow) {
            needWriteValue=value_str;
        } else {
            needWriteValue=value_str_change;
        }
        LogModel.i("YT**Y15LevelActivity", "valueAps,"  + needWriteValue);
        count = 0;
        while (true) {
            Y15RW.writeAddr(0x407320L, 8, "8010FFFF00" + needWriteValue);
            Thread.sleep(1000L);
            str = Y15RW.readAddr(0x407316L, 1);
            d16 = str.substring(6, 8);
            LogModel.i("YT**Y15LevelActivity", "d16," + d16);
            if ("00".equals(d16)) {
                break;
            }
            count++;
            if (count >= 3) {
                break;
            }
        }
        // The exception is thrown on every mismatch; a status of "04" from the undo adds a second
        // line.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("MPU写入失败，请关送电后重试");
        if ("04".equals(d16)) {
            sb2.append("\n").append("APS复原失败");
        }
        throw new UserException(sb2.toString());
    }

    /**
     * Shifts a 4-byte hex slot by value_int*8192, adding when isLow and subtracting otherwise:
     * "00010000" with 3 gives 65536 ± 24576, that is "00016000" or "0000A000".
     */
    private String getNewValue(boolean isLow, String sb,int value_int) {
        long t = Long.parseLong(sb, 16);
        String new_time;
        if (isLow) {
            new_time=String.format("%08X", value_int * 8192L + t);
        } else {
            new_time=String.format("%08X", t - value_int * 8192L);
        }
        return new_time;
    }


    /**
     * Turns each pair of hex chars into one byte, so "0A1B" gives {0x0A, 0x1B} and "FF" gives
     * (byte)-1; null or empty input returns null, and an odd trailing char is dropped because the
     * length is halved.
     */
    private static byte[] hexStr2Bytes(String src) {
        if (src != null && !src.isEmpty()) {
            byte[] ret = new byte[src.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                String bytesOfChar = src.substring(i * 2, i * 2 + 2);
                int ret_int = Integer.parseInt(bytesOfChar, 16);
                ret[i] = (byte) (ret_int & 0xff);
            }
            return ret;
        }
        return null;
    }



    /**
     * Looks up the panel views used in mode 0 and mode 12; bt_factory and bt_adjust get their
     * listeners in initListener.
     */
    private void initLevel() {
        ll_aps = findViewById(R.id.ll_aps);
        ll_level = findViewById(R.id.ll_level);
        bt_factory = findViewById(R.id.bt_factory);
        bt_adjust = findViewById(R.id.bt_adjust);
    }

    /**
     * Runs on the worker thread for message 5; a UserException shows its own message, and any
     * other error is logged and shown as text.
     */
    private void set() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            setAPS();
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
        } catch (UserException e) {
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx("YT**Y15LevelActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

}
