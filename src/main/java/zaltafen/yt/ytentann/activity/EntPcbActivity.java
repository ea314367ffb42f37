/*
 * Runs a board-number replacement task on a connected unit. It reads the unit's number, U31
 * version and current board number, gets a code from a two-step HTTP exchange and enters that code
 * on the unit. It then writes the new board number, either by simulated key presses on the unit's
 * menus or by direct register writes, depending on the U31 prefix. All work runs on one background
 * HandlerThread fed messages 0 to 3, and every UI change is posted as a numbered message to the
 * main-thread handler. Fields such as mfg, u31, cmCode and isNetError carry state between steps,
 * and results are recorded through save.
 */
package zaltafen.yt.ytentann.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.view.dialog.DialogInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyHttp;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.models.KeyInModel;

public class EntPcbActivity extends Local09Activity implements View.OnClickListener {

    /**
     * Worker thread and its handler; every device and network step is queued here, so steps run
     * one at a time in the order their messages arrive.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    private TextView tv_msg, tv_info;
    private Button bt_start, bt_sync, bt_set;

    /**
     * pcb_old and pcb_new come from the "data" extra split on '#'; mfg, pcb and u31 are read from
     * the unit and overwritten by later reads.
     */
    private String mfg, pcb_old, pcb_new, pcb, u31;
    private String tCode, cmCode, tSeq, tMfg;
    private String name;

    /**
     * Set only when the token request fails in stepRead and never cleared here, so once true,
     * every later getData also posts the prompts for the set button.
     */
    private boolean isNetError;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ent_pcb;
    }

    @Override
    protected void initViews() {

        super.initViews();
        try {
            initView();

            initListener();

            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**EntPcbActivity", e);
        }
    }

    private void initSwipe() {

        //刷新控件初始化
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        // Pulling down re-reads the unit number and board number on a new plain thread, not on the
        // worker, so it can run at the same time as a queued worker step.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {

                        // prepare shows and hides its own progress dialog; the spinner itself is
                        // cleared 100 ms after prepare returns.
                        prepare();

                        //100ms后关闭刷新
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

    @Override
    protected void initEvents() {

        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        initData();

        // The worker must exist before message 0 is sent; message 0 runs prepare to fill mfg, pcb
        // and the title.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initData() {
        Intent intent = getIntent();
        // tCode and tSeq are only passed through to save, while tMfg is checked against the unit
        // in stepRead.
        String data = intent.getStringExtra("data");
        tCode = intent.getStringExtra("tCode");
        name = intent.getStringExtra("name");
        tSeq = intent.getStringExtra("tSeq");
        tMfg = intent.getStringExtra("tMfg");

        LogModel.i("YT**EntPcbActivity", "name," + name);
        // Expects "old#new"; with no '#', strings[1] throws, pcb_old keeps the whole string,
        // pcb_new stays null and the error is shown as a toast via message 90.
        if (data != null) {
            try {
                String[] strings = data.split("#");
                pcb_old = strings[0];
                pcb_new = strings[1];
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
        // 设置标题
        initTitle(name, handler);
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_start = findViewById(R.id.bt_start);
        bt_sync = findViewById(R.id.bt_sync);
        bt_set = findViewById(R.id.bt_set);
        tv_msg = findViewById(R.id.tv_msg);
    }

    private void initListener() {

        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {

        // Only the three buttons are registered with this listener, so the cast holds for every
        // click routed here.
        Button bt = (Button) view;
        //日志记录
        RecordLog.record(mContext, new RecordLog("EntPcbA", bt.getText().toString(), LOG_TAG));

        switch (view.getId()) {

            // Start hides the sync and set buttons; they reappear only when stepRead or getData
            // posts message 11 or 12.
            case R.id.bt_start:
                tv_info.setText("");
                bt_sync.setVisibility(View.GONE);
                bt_set.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;

            // Sync runs only getData and set runs only setParam, so each depends on fields left by
            // earlier steps.
            case R.id.bt_sync:
                // 埋点  EntPcbA手动同步
                LogCollect.collectLog(mContext, "0035",LOG_TAG,"EntPcbA手动同步");
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;

            case R.id.bt_set:
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;

            default:
                break;
        }
    }

    private void initThread() {

        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        // Messages 1 to 3 first show a progress dialog naming the operation; any exception becomes
        // an error dialog (80), and the finally block always posts 62 so a failed step never
        // leaves the progress dialog open.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Messages that arrive while the activity is finishing are dropped before any UI
                // message is posted.
                if (isFinishing()) {
                    return false;
                }

                try {
                    switch (msg.what) {

                        case 0:
                            prepare();
                            break;

                        case 1:
                            handler.sendMessage(handler.obtainMessage(61, name + " (R)\n"
                                    + getString(R.string.please_wait) + "\n\n请勿退出此页面，直至提示成功"));
                            stepRead();
                            break;

                        case 2:
                            handler.sendMessage(handler.obtainMessage(61, name + " (G)\n"
                                    + getString(R.string.please_wait) + "\n\n请勿退出此页面，直至提示成功"));
                            getData();
                            break;

                        case 3:
                            handler.sendMessage(handler.obtainMessage(61, name + " (S)\n"
                                    + getString(R.string.please_wait) + "\n\n请勿退出此页面，直至提示成功"));
                            setParam();
                            break;

                        default:
                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**EntPcbActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));

                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }

                return false;
            }
        });
    }

    /**
     * Quitting the looper discards steps still queued on the worker; a step already running
     * continues on its thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Main-thread side of the message protocol: 1 sets tv_msg; 11, 12 and 21 set tv_info, with 11
     * also revealing the sync button and 12 the set button; 61 and 62 show and hide the progress
     * dialog; 80 shows an error dialog; 81 shows a confirm dialog; 90 shows a long toast.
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

                    case 1:
                        tv_msg.setText(LogModel.getMsg(msg));
                        break;

                    case 11:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_sync.setVisibility(View.VISIBLE);
                        break;

                    case 12:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_set.setVisibility(View.VISIBLE);
                        break;

                    case 21:
                        tv_info.setText(LogModel.getMsg(msg));
                        break;

                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;

                    case 62:
                        hideProgressDialog();
                        break;

                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    case 81:
                        // Confirming finishes the activity, while the negative click does nothing.
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(msg.obj.toString())
                                .setPositive(getString(R.string.confirm)).setNegative(null).
                                        addClick(new DialogInfo.ClickListener() {
                                            @Override
                                            public void clickPositive(View view) {
                                                finish();
                                            }

                                            @Override
                                            public void clickNegative(View view) {

                                            }
                                        }).
                                        create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;

                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EntPcbActivity", e);
                // A failure while updating the UI is reported as a toast by posting back to this
                // same handler.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Called on the worker at start and from the refresh thread; fills mfg and pcb from the unit
     * and puts the number into the title, reporting errors as a toast rather than throwing.
     */
    private void prepare() {
        try {

            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));

            mfg = EntModel.getNumEnt();
            pcb = EntModel.getPcbNo();

            setTitle(mfg, handler);

        } catch (Exception e) {
            LogModel.printEx("YT**EntPcbActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));

        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Full start sequence: check the unit, check the board and version, check the network, then
     * fetch the code and write the board. Any throw ends the sequence and the worker shows it as
     * an error dialog.
     */
    private void stepRead() throws Exception {
        mfg = EntModel.getNumEnt();
        // tMfg comes from the launching intent, so the task only proceeds on the unit it was
        // created for.
        if (!mfg.equals(tMfg)) {
            throw new Exception("作番不匹配，请返回重试");
        }

        u31 = EntModel.getU31();
        String pcb = EntModel.getPcbNo();
        handler.sendMessage(handler.obtainMessage(1, "\nU31 : " + u31 + "\n" + "PCB : " + pcb));

        // An empty board number passes; a non-empty one must equal pcb_old, otherwise the result
        // is recorded with code 2 and the page closes after confirmation, without anything
        // written.
        if (!"".equals(pcb) && !pcb.equals(pcb_old)) {
            save("2," + pcb + ",板号不一致");
            handler.sendMessage(handler.obtainMessage(81, getString(R.string.pcb_code_error_1)));
            return;
        }

        // These three exact versions are rejected before any network call; other MPUSB6R values
        // pass on.
        if ("MPUSB6R0".equals(u31) || "MPUSB6R1".equals(u31) || "MPUSB6R2".equals(u31)) {
            save("5," + pcb + ",版本不支持");
            throw new Exception("请升级U31版本至5P4 \n" + YTConstants.PLEASE_CONTACT);
        }

        //判断能否联网
        try {
            // Used only as a connectivity check, its result is discarded. On failure the sync
            // button is revealed so the user can run getData later from a better network.
            HttpApi.getToken(mContext);
        } catch (Exception ne) {
            isNetError = true;
            String info = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            throw new Exception(info);
        }

        getData();
        setParam();
    }

    /**
     * Requests the code and keeps it in cmCode for setParam; reached from stepRead or directly
     * from the sync button.
     */
    private void getData() throws Exception {

        // mfg is filled by prepare or stepRead; a value containing '*' is rejected as well, asking
        // the user to press start again.
        if (mfg == null || mfg.contains("*")) {
            String info = "请点击 " + bt_start.getText().toString() + " 按钮";
            throw new Exception(info);
        }
        cmCode = apply();
        // After an earlier network failure the set button is revealed, since stepRead stopped
        // before reaching setParam.
        if (isNetError) {
            String info = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    /**
     * Enters cmCode on the unit, then writes the board number; the U31 prefix picks the method,
     * e.g. "MPUSB5R..." goes to setPcbOld and "MPUSB7R..." to setPcbNew. u31 is only set by
     * stepRead.
     */
    private void setParam() throws Exception {

        // An empty code means getData has not succeeded yet, so the user is pointed to the sync
        // button.
        if (null == cmCode || cmCode.isEmpty()) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }

        boolean input = false;
        try {
            mfg = EntModel.getNumEnt();
            // The unit number is re-read so the code is entered for the unit now connected; an
            // exception here leaves input false, so the else branch below also runs.
            input = KeyModel.inputEnt(mContext, mfg, cmCode, handler);
        } catch (Exception e) {
            save("7," + pcb + LogModel.getMsg(e.toString()));
        }

        if (input) {
            if (u31.startsWith("MPUSB2R") || u31.startsWith("MPUSB4R") || u31.startsWith("MPUSB5R")) {
                //写旧板号
                setPcbOld();

            } else if (u31.startsWith("MPUSB6R") || u31.startsWith("MPUSB7R")) {
                //写新板号
                setPcbNew();

            } else {
                // Any other U31 prefix gets code 5, the same as the blocked versions in stepRead,
                // and nothing is written.
                save("5," + pcb + ",版本不支持");
            }

        } else {
            // A false result from inputEnt is recorded with code 7 and no board write is tried.
            save("7," + pcb + ",确认码输入失败");
        }
    }

    /**
     * Writes the new board number through the unit's menu: after mode "EE", each address 2702 to
     * 2706 is selected with keyAdr, opened with Enter, set with keyValue, confirmed with Enter and
     * left with ESC. For pcb_new "XX1A2B3C4DE" the values are "1A", "2B", "3C", "04" and "DE"; the
     * first two characters are not written. pcb_new needs at least 11 characters or substring
     * throws, recorded as code 9.
     */
    private void setPcbOld() {
        try {
            KeyInModel.MODE("EE");
            EntModel.getLcdShow();
            KeyInModel.Enter();
            EntModel.getLcdShow();

            keyAdr("2702");
            KeyInModel.Enter();
            keyValue("2702", pcb_new.substring(2, 4));
            KeyInModel.Enter();
            KeyInModel.ESC();

            keyAdr("2703");
            KeyInModel.Enter();
            keyValue("2703", pcb_new.substring(4, 6));
            KeyInModel.Enter();
            KeyInModel.ESC();

            keyAdr("2704");
            KeyInModel.Enter();
            keyValue("2704", pcb_new.substring(6, 8));
            KeyInModel.Enter();
            KeyInModel.ESC();

            keyAdr("2705");
            KeyInModel.Enter();
            // Only one character is left for this byte, so a leading '0' makes it two hex digits.
            keyValue("2705", "0" + pcb_new.charAt(8));
            KeyInModel.Enter();
            KeyInModel.ESC();

            keyAdr("2706");
            KeyInModel.Enter();
            keyValue("2706", pcb_new.substring(9, 11));
            KeyInModel.Enter();
            KeyInModel.ESC();

            // Leaves the menu before saveBoard reads the board number back.
            KeyInModel.MODE2();
            KeyInModel.ESC();

            saveBoard();

        } catch (Exception e) {
            LogModel.printEx("YT**EntPcbActivity", e);
            save("9," + pcb + LogModel.getMsg(e.toString()));
        }
    }

    /**
     * Moves the address shown on the display to adr one hex digit at a time: it compares adr's
     * digits with display characters 4 to 7, presses UP or DOWN by the difference and RIGHT to
     * reach the next digit. For adr "2702" and display "Adr 2700", the first three differences are
     * 0 and the last is 2, so UP is pressed twice on the fourth digit.
     */
    private void keyAdr(String adr) throws Exception {

        int retry = 0;
        String lcd;
        // Up to five display reads are tried, with no pause between them, until the display starts
        // with "Adr"; the adjustment then runs once and breaks out.
        do {
            lcd = EntModel.getLcdShow();
            if (lcd.startsWith("Adr")) {
                int intKeyIn1 = Integer.parseInt(adr.substring(0, 1), 16);
                int intKeyIn2 = Integer.parseInt(adr.substring(1, 2), 16);
                int intKeyIn3 = Integer.parseInt(adr.substring(2, 3), 16);
                int intKeyIn4 = Integer.parseInt(adr.substring(3, 4), 16);

                int intLcd4 = Integer.parseInt(lcd.substring(4, 5), 16);
                int intLcd5 = Integer.parseInt(lcd.substring(5, 6), 16);
                int intLcd6 = Integer.parseInt(lcd.substring(6, 7), 16);
                int intLcd7 = Integer.parseInt(lcd.substring(7, 8), 16);

                // One key press moves a digit one step, so the press count equals the digit
                // difference; target 2 shown as 7 gives -5, so five DOWN presses.
                int key = (intKeyIn1 - intLcd4);
                if (key > 0) {
                    for (int i = 0; i < key; i++) {
                        KeyInModel.UP();
                    }
                } else if (key < 0) {
                    key = -key;
                    for (int i = 0; i < key; i++) {
                        KeyInModel.DOWN();
                    }
                }

                lcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + lcd);

                KeyInModel.RIGHT();
                key = (intKeyIn2 - intLcd5);
                if (key > 0) {
                    for (int i = 0; i < key; i++) {
                        KeyInModel.UP();
                    }
                } else if (key < 0) {
                    key = -key;
                    for (int i = 0; i < key; i++) {
                        KeyInModel.DOWN();
                    }
                }
                lcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + lcd);

                KeyInModel.RIGHT();
                key = (intKeyIn3 - intLcd6);
                if (key > 0) {
                    for (int i = 0; i < key; i++) {
                        KeyInModel.UP();
                    }
                } else if (key < 0) {
                    key = -key;
                    for (int i = 0; i < key; i++) {
                        KeyInModel.DOWN();
                    }
                }

                lcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + lcd);

                KeyInModel.RIGHT();
                key = (intKeyIn4 - intLcd7);
                if (key > 0) {
                    for (int i = 0; i < key; i++) {
                        KeyInModel.UP();
                    }
                } else if (key < 0) {
                    key = -key;
                    for (int i = 0; i < key; i++) {
                        KeyInModel.DOWN();
                    }
                }

                lcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + lcd);
                break;
            }

            // Reaching five means the prompt never appeared, so the exception carries code 11 and
            // the last display text.
            retry++;
        } while (retry != 5);

        if (retry == 5) {
            throw new Exception("11," + lcd);
        }
    }

    /**
     * Sets a two-hex-digit value once the display shows "Adr. Val" plus adr, taking display
     * characters 13 and 14 as the current high and low digits. LEFT reaches the low digit, which
     * is adjusted first, then LEFT again the high digit. For value "1A" shown as "0F", the low
     * difference is A-F = -5 (five DOWN) and the high is 1-0 = 1 (one UP).
     */
    private void keyValue(String adr, String value) throws Exception {

        LogModel.i("YT**EntPcbActivity", "keyValue," + adr + "," + value);
        int retry = 0;
        String lcd;
        do {
            lcd = EntModel.getLcdShow();
            LogModel.i("YT**EntPcbActivity", "lcd," + lcd);
            // Requiring adr in the prompt confirms keyAdr and Enter reached the intended entry
            // before any value is changed.
            if (lcd.startsWith("Adr. Val" + adr)) {

                int intKeyIn1 = Integer.parseInt(value.substring(0, 1), 16);
                int intKeyIn2 = Integer.parseInt(value.substring(1, 2), 16);

                int intLcd15 = Integer.parseInt(lcd.substring(13, 14), 16);
                int intLcd16 = Integer.parseInt(lcd.substring(14, 15), 16);


                KeyInModel.LEFT();
                String newLcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + newLcd);
                int key2 = (intKeyIn2 - intLcd16);

                LogModel.i("YT**EntPcbActivity", "key2," + key2);
                if (key2 > 0) {
                    for (int i = 0; i < key2; i++) {
                        KeyInModel.UP();
                    }
                } else if (key2 < 0) {
                    key2 = -key2;
                    for (int i = 0; i < key2; i++) {
                        KeyInModel.DOWN();
                    }
                }

                newLcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + newLcd);


                KeyInModel.LEFT();
                int key1 = (intKeyIn1 - intLcd15);
                LogModel.i("YT**EntPcbActivity", "key1," + key1);
                if (key1 > 0) {
                    for (int i = 0; i < key1; i++) {
                        KeyInModel.UP();
                    }
                } else if (key1 < 0) {
                    key1 = -key1;
                    for (int i = 0; i < key1; i++) {
                        KeyInModel.DOWN();
                    }
                }

                newLcd = EntModel.getLcdShow();
                LogModel.i("YT**EntPcbActivity", "lcd," + newLcd);

                break;
            }
            retry++;
        } while (retry != 5);

        // As in keyAdr, five failed reads throw, here with code 12.
        if (retry == 5) {
            throw new Exception("12," + lcd);
        }
    }

    /**
     * For U31 prefixes MPUSB6R and MPUSB7R the board number is written directly: the same five
     * slices of pcb_new go to CA40 to CA44, and CA45 to CA47 get the hex of the ASCII letters P, C
     * and B. Any failure is recorded with code 9 instead of thrown.
     */
    private void setPcbNew() {
        try {
            LogModel.i("YT**EntPcbActivity", "pcb_new," + pcb_new);
            EntRW.write10("CA40", 1, pcb_new.substring(2, 4));
            EntRW.write10("CA41", 1, pcb_new.substring(4, 6));
            EntRW.write10("CA42", 1, pcb_new.substring(6, 8));
            String pcb43 = "0" + pcb_new.charAt(8);
            EntRW.write10("CA43", 1, pcb43);
            EntRW.write10("CA44", 1, pcb_new.substring(9, 11));
            EntRW.write10("CA45", 1, StringUtils.AsciiToHex("P"));
            EntRW.write10("CA46", 1, StringUtils.AsciiToHex("C"));
            EntRW.write10("CA47", 1, StringUtils.AsciiToHex("B"));

            saveBoard();

        } catch (Exception e) {
            LogModel.printEx("YT**EntPcbActivity", e);
            save("9," + pcb + LogModel.getMsg(e.toString()));
        }
    }

    /**
     * Reads the result back and records it; the one-second pause comes between the last write and
     * the read-back.
     */
    private void saveBoard() throws Exception {

        TimeUnit.SECONDS.sleep(1);

        // The first read's value is discarded. Local mfg and pcb hide the fields of the same name,
        // while save below still reports the field mfg.
        EntModel.getNumEnt();
        String mfg = EntModel.getNumEnt();
        String pcb = EntModel.getPcbNo();
        LogModel.i("YT**EntPcbActivity", "pcb," + pcb);
        SQLiteDatabase sql = MTDBHelper.getDBHelper(mContext).openLink();
        try {

            // Deleting before inserting keeps at most one mpugb row per unit number from this
            // method, stamped with the current user and time.
            String del = "delete from mpugb where mfg_no=? ";
            sql.execSQL(del, new String[]{mfg});

            ContentValues cv = new ContentValues();
            cv.put("mfg_no", mfg);
            cv.put("empl", new SharedUser(mContext).getUser());
            cv.put("mpugb_no", pcb);
            cv.put("keyin_date", TimeModel.getCurrentTime(20));
            sql.insert("mpugb", null, cv);

        } finally {
            MTDBHelper.getDBHelper(mContext).closeLink();
        }


        String sb = "U31 : " + u31 + "\n" + "PCB : " + pcb;
        handler.sendMessage(handler.obtainMessage(1, sb));

        // Code 0 is recorded when the read-back number equals pcb_new, code 1 when it differs.
        if (pcb.equals(pcb_new)) {
            save("0," + pcb);

        } else {
            save("1," + pcb);
        }

    }

    /**
     * Marks the task and stores a result line whose info starts with a numeric code and the board
     * number, e.g. "0,<pcb>". Every call, failure codes included, posts message 81, whose confirm
     * closes the page.
     */
    private void save(String info) {
        LogModel.i("YT**EntPcbActivity", mfg + "," + tCode);
        TaskModel.updateTask(mContext, mfg, "1", tCode);
        TaskEntity entity = new TaskEntity();
        entity.setMfg(mfg);
        entity.setSeq(tSeq);
        entity.setCode(tCode);
        // Stored as "pcb_old,pcb_new,ENT,info,u31", so a mismatch record carries the expected old,
        // the intended new and the found board numbers.
        entity.setData_up(pcb_old + "," + pcb_new + "," + "ENT" + "," + info + "," + u31);
        TaskModel.saveTaskData(mContext, entity);

        handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful)));
    }

    // 申请服务
    public String apply() throws Exception {

        // First step of a two-step exchange: posts a fastjson-encoded request with the unit number
        // and current user, requires status "0", takes sn from the nested data object and passes
        // it to acquire, whose result is returned as the code. A null response, unparsable JSON or
        // another status throws with a readable message.
        Map<String, String> map = new HashMap<>();
        map.put("tag", "pcb_exception");
        map.put("empl", new SharedUser(mContext).getUser());
        map.put("form_id", "cms_moblie");
        map.put("mfg", mfg);

        map.put("cmtype", "F");
        map.put("cmmodify", "Y");
        map.put("cmfunc", "N");
        map.put("apply_reson", "1");

        // 转换类型
        String data = JSON.toJSONString(map);

        // Post请求
        String mess = KeyHttp.apply(mContext, data);

        //解析结果
        if (null == mess) {
            String temp = getString(R.string.apply) + getString(R.string.failed);
            throw new Exception(temp + getString(R.string.enter) + getString(R.string.service_data_null));
        }

        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(mess);
        } catch (Exception e) {
            LogModel.printEx("YT**EntPcbActivity", e);
            throw new Exception(getString(R.string.service_data_erro) + " ( json )");
        }

        //服务异常
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("message");
        if (!status.equals("0")) {
            String temp = getString(R.string.apply) + getString(R.string.failed);
            throw new Exception(temp + " (" + status + ")" + getString(R.string.enter) + message);
        }

        //解析数据
        String data1 = jsonObject.getString("data");
        String sn = JSON.parseObject(data1).getString("sn");

        LogModel.i("YT**EntPcbActivity", "status:" + status + ",message:" + message + ",sn:" + sn);

        // 开始申领
        return acquire(sn);
    }

    // 申领数据
    public String acquire(String sn) throws Exception {
        // Second step: sends sn with the unit number and user, plus, when a read_code_data row
        // exists for mfg, a data object of five stored values from that row. Only the first
        // matching row is used.
        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn);
        map.put("form_id", "cms_moblie");
        map.put("mfg", mfg);
        map.put("empl", new SharedUser(mContext).getUser());

        SQLiteDatabase sql = YTDBHelper.getDBHelper(mContext).openLink();
        Cursor cr = null;
        try {
            String sql_cr = "select * from read_code_data where mfg =? ";
            cr = sql.rawQuery(sql_cr, new String[]{mfg});
            if (cr.moveToNext()) {
                // 获取MPU信息
                String cmcrc = cr.getString(cr.getColumnIndex("cmcrc"));
                String cmsort = cr.getString(cr.getColumnIndex("cmsort"));
                String cmver = cr.getString(cr.getColumnIndex("cmver"));
                String authcrc = cr.getString(cr.getColumnIndex("authcrc"));
                String mpuver = cr.getString(cr.getColumnIndex("mpuver"));

                Map<String, Object> map1 = new HashMap<>();
                map1.put("cmcrc", cmcrc);
                map1.put("cmsort", cmsort);
                map1.put("cmver", cmver);
                map1.put("authcrc", authcrc);
                map1.put("mpuver", mpuver);
                // 转成json
                JSONObject data = new JSONObject(map1);
                map.put("data", data);
            }

        } catch (Exception e) {
            // A database error is shown as a toast but does not stop the request, which is then
            // sent without the data object.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));

        } finally {
            if (cr != null) {
                cr.close();
            }
            YTDBHelper.getDBHelper(mContext).closeLink();
        }

        String postData = JSON.toJSONString(map);

        // Post请求
        String getData = KeyHttp.generate(mContext, postData);
        LogModel.i("YT**EntPcbActivity", "getData," + getData);

        // A null reply throws; otherwise the reply is parsed for the code.
        if (null == getData) {
            throw new Exception(getString(R.string.acquire) + getString(R.string.failed) + "\n"
                    + getString(R.string.service_data_null));
        }

        return parserData(getData);
    }

    // 解析数据
    private String parserData(String json) throws Exception {
        // Returns data.cmcode when status is "0", which is null if that field is absent. Any other
        // status throws with the message and status; unparsable text raises HintException instead.
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(json);
        } catch (Exception e) {
            LogModel.printEx("YT**EntPcbActivity", e);
            throw new HintException(getString(R.string.service_data_erro) + "json");
        }

        //服务异常
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("message");

        String cmcode = null;

        if ("0".equals(status)) {
            String data = jsonObject.getString("data");
            LogModel.i("YT**EntPcbActivity", "data," + data);
            JSONObject jsonObject1 = JSON.parseObject(data);

            // 维护码
            cmcode = jsonObject1.getString("cmcode");

            jsonObject1.getString("cmtype");
            jsonObject1.getString("mpuver");
            jsonObject1.getString("in_cmcrc");
            jsonObject1.getString("in_cmsort");

        } else {

            switch (status) {


                // These six statuses share one message that also appends the to_read_data text.
                case "-301":
                case "-302":
                case "-303":
                case "-304":
                case "-305":
                case "-306":
                    String temp = getString(R.string.acquire) + getString(R.string.failed);
                    throw new Exception(temp + "\n" + message + "\t" + "("
                            + status + ")" + "\n" + getString(R.string.to_read_data));

                default:
                    temp = getString(R.string.acquire) + getString(R.string.failed);
                    throw new Exception(temp + "\n" + message + "\t" + "(" + status + ")");
            }
        }

        return cmcode;
    }
}
