/*
 * Shows the name and version strings that Y15Model reports for the device's modules, and keeps
 * them up to date. initEvents starts a background HandlerThread and posts message 1 to it, which
 * runs prepare; prepare reads two configuration bytes into hasDKYESS and isTh. A Timer then runs
 * task 1 s later and every 10 s after that. Each run reads the strings into fields off the main
 * thread and sends message codes to the main-looper handler, which copies them into the EditTexts.
 * The shared isRun flag gates each timer run, and pulling to refresh repeats prepare on a new
 * thread.
 */
package com.fenvoto.mpua.system;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

public class Y15SystemActivity extends LocalY15Activity {

    /**
     * Created in initEvents and cancelled and cleared in onDestroy.
     */
    private Timer timer;
    /**
     * Checked at the start of every timer run. It is false while prepare reads, after a failed run
     * and after onDestroy, and set back to true by onResume and by prepare's finally block.
     */
    boolean isRun = true;

    EditText osEdit;
    EditText h8Edit;
    EditText invEdit;
    EditText sdcaEdit;
    EditText opbEdit;
    EditText mpuGbEdit;
    EditText pwsEdit;
    EditText xdrEdit;
    EditText yess1Edit;
    EditText yess2Edit;
    EditText yess3Edit;

    TextView pwsLabel;
    TextView xdrLabel;
    TextView yess1Label;
    TextView yess2Label;
    TextView yess3Label;

    /**
     * These hold the last strings read. They are written on the timer thread and read on the main
     * thread when the handler applies messages 0 and 1.
     */
    private String ytoValue;
    private String mpaName;
    private String sdcName;
    private String opbName;
    private String invName;
    private String mpu_gb;
    private String pwsName;
    private String xdrName;
    private String yess1;
    private String yess2;
    private String yess3;

    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Message 0 is sent before the chip-type-specific reads, so the six base fields still show if
     * a later read throws.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            try {
                if (isRun) {
                    ytoValue = Y15Model.getYtO();
                    mpaName = Y15Model.getU8(false).getString("name");
                    sdcName = (String) Y15Model.getSDC(true).get("name");
                    opbName = (String) Y15Model.getOPB(true).get("name");
                    invName = Y15Model.getU40(true).getString("name");
                    mpu_gb = Y15Model.getPcbNo();
                    handler.sendMessage(handler.obtainMessage(0));
                    // The PWS, XDR and YESS reads happen only for chip type 32, matching the rows
                    // that initView leaves visible.
                    if (MyApplication.getInstance().getChipType() == 32) {
                        pwsName = Y15Model.getPWS(true).getString("name");
                        if (isTh) {
                            // With isTh set, the front and back names are joined with "#", so
                            // names "A" and "B" give "A#B".
                            xdrName = Y15Model.getDrFront(true).getString("name") + "#" + Y15Model.getDrBack(true).getString("name");
                        } else {
                            xdrName = Y15Model.getDrFront(true).getString("name");
                        }
                        yess1 = Y15Model.getYESS1(true).getString("name");
                        yess2 = Y15Model.getYESS2(true).getString("name");
                        if (hasDKYESS) {
                            // Message 2 unhides the YESS3 row before it is read. It is sent only
                            // when hasDKYESS is set.
                            handler.sendMessage(handler.obtainMessage(2));
                            yess3 = Y15Model.getYESS3(true).getString("name");
                        }
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15SystemActivity", e);
                isRun = false;
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    /**
     * Runs on the main looper, so every view change goes through here. Codes 0 and 1 fill the
     * fields, 2 shows the YESS3 row, 80 shows a dialog and 90 a toast. The isFinishing check drops
     * messages that arrive after the activity starts finishing.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 80:
                    DialogUtils.showDialog(Y15SystemActivity.this, msg);
                    break;
                case 1:
                    pwsEdit.setText(pwsName);
                    xdrEdit.setText(xdrName);
                    yess1Edit.setText(yess1);
                    yess2Edit.setText(yess2);
                    // When hasDKYESS is false, this pass does not read yess3, so the field shows
                    // whatever value was last stored in it.
                    yess3Edit.setText(yess3);
                    break;
                case 2:
                    yess3Edit.setVisibility(View.VISIBLE);
                    yess3Label.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    osEdit.setText(ytoValue);
                    h8Edit.setText(mpaName);
                    invEdit.setText(invName);
                    sdcaEdit.setText(sdcName);
                    opbEdit.setText(opbName);
                    mpuGbEdit.setText(mpu_gb);
                    break;
                case 90:
                    ToastUtils.showLong(Y15SystemActivity.this, msg);
                    break;
            }
        }
    };

    /**
     * Both stay false until prepare parses the configuration bytes. The timer task reads them to
     * decide on the extra reads.
     */
    private boolean hasDKYESS = false;
    private boolean isTh = false;

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formsystemstate;
    }

    /**
     * Starts this activity with an explicit intent and no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15SystemActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // An exception while finding views or setting up the swipe layout is logged and shown as a
        // toast through code 90.
        try {
            initView();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SystemActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        osEdit = findViewById(R.id.y12_OperationSystemE);
        h8Edit = findViewById(R.id.y12_H8E);
        invEdit = findViewById(R.id.y12_INVE);
        sdcaEdit = findViewById(R.id.y12_SDCAE);
        opbEdit = findViewById(R.id.y12_OPBE);
        mpuGbEdit = findViewById(R.id.y12_MPUGBE);
        pwsEdit = findViewById(R.id.y12_PWSE);
        xdrEdit = findViewById(R.id.y12_XDRE);
        yess1Edit = findViewById(R.id.y12_YESS1E);
        yess2Edit = findViewById(R.id.y12_YESS2E);
        yess3Edit = findViewById(R.id.y12_YESS3E);
        pwsLabel = findViewById(R.id.y12_PWS);
        xdrLabel = findViewById(R.id.y12_XDR);
        yess1Label = findViewById(R.id.y12_YESS1);
        yess2Label = findViewById(R.id.y12_YESS2);
        yess3Label = findViewById(R.id.y12_YESS3);
        // For any chip type other than 32, the PWS, XDR, YESS1 and YESS2 rows are hidden. The
        // timer task never fills them in that case.
        if (MyApplication.getInstance().getChipType() != 32) {
            pwsEdit.setVisibility(View.GONE);
            xdrEdit.setVisibility(View.GONE);
            yess1Edit.setVisibility(View.GONE);
            yess2Edit.setVisibility(View.GONE);
            pwsLabel.setVisibility(View.GONE);
            xdrLabel.setVisibility(View.GONE);
            yess1Label.setVisibility(View.GONE);
            yess2Label.setVisibility(View.GONE);
        }
        // The YESS3 row starts hidden for every chip type, and only message 2 shows it.
        yess3Edit.setVisibility(View.GONE);
        yess3Label.setVisibility(View.GONE);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        // prepare reads from the device, so it runs on a new thread. The spinner is stopped
        // through the main handler 100 ms after prepare returns.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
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
     * The "more" button runs disposeMore on a background thread, and the back button finishes the
     * activity.
     */
    private void disposeTitle() {
        initTitle(getString(R.string.version_show));
        setTitle(null, handler);

        initMore(new LocalY15Activity.TCallback() {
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
        initBack(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    private List itemList3;
    private DialogList dialogList;

    /**
     * Loads the item list off the main thread, then builds the dialog on the main thread through
     * handler.post. Any dialog already open is cancelled first, so only one is shown.
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != dialogList) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.system_y15))
                            .setList(y15Dialog.getItemSystem(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("Y15SystemA", name, LOG_TAG));
                                    y15Dialog.jumpSystem(name);
                                    if (null != dialogList) {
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
            LogModel.printEx("YT**Y15SystemActivity", e);
        }
    }

    /**
     * initThread must run before childHandler is used on the next line. The timer's first run
     * comes 1000 ms after scheduling and repeats every 10000 ms.
     */
    @Override
    protected void initEvents() {
        super.initEvents();
        disposeTitle();
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
        timer = new Timer();
        timer.schedule(task, 1000, 10000);
    }

    /**
     * Runs on the HandlerThread at start-up or on a swipe thread. Clearing isRun makes timer runs
     * skip their reads while the configuration bytes are read.
     */
    private void prepare() {
        try {
            isRun = false;
            // bit 6 of two configuration bytes selects the optional YESS3 and rear door readings
            String bdata = Y15RW.readAddr(4223304L, 2);
            // The response is parsed as hex text: characters 8–9 give one byte and 6–7 the other.
            // For example, "4A" at 8–9 parses to 74.
            int dkyess = Integer.parseInt(bdata.substring(8, 10), 16);
            int th = Integer.parseInt(bdata.substring(6, 8), 16);
            hasDKYESS = NumberUtils.isBitV1(dkyess, 6);
            isTh = NumberUtils.isBitV1(th, 6);
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SystemActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isRun = true;
        }
    }

    /**
     * A single background looper named "remedy". Its only handled code, 1, runs prepare, and
     * returning false leaves the message unconsumed by the callback.
     */
    private void initThread() {
        handlerThread = new HandlerThread("remedy");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (isFinishing()) {
                    return false;
                }
                switch (message.what) {
                    case 1:
                        prepare();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Re-enables reads on every resume, including after a timer run failed and cleared isRun.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isRun = true;
    }

    /**
     * Stops reads, quits the background looper and cancels the timer. The null checks cover the
     * case where initEvents never created the thread or timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun = false;
        if (null != handlerThread) {
            handlerThread.quit();
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }
}
