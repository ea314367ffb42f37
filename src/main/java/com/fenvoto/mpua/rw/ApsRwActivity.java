/*
 * An Android screen that keeps polling one block from the device through Y15RW and shows its
 * decoded fields as text and two indicator lights. It also lets the user write a request built
 * from an index and sub-index, then read back and show the returned value, or send a fixed
 * two-byte command. Three threads share the work. A Timer thread polls every 100 ms, a single
 * HandlerThread worker runs prepare, read and apsOc one at a time, and the main-thread handler
 * owns every view and dialog. The isStop flag pauses polling while the worker talks to the device,
 * and the rDate and vData fields carry raw hex strings to the main handler.
 */
package com.fenvoto.mpua.rw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.Light1Adapter;
import com.fenvoto.mpua.entity.Light0Entity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;

/**
 * APS读写
 *
 */
public class ApsRwActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Worker handler on the HandlerThread. Message 0 runs prepare, 1 runs read and 2 runs apsOc;
     * it is null until initThread runs.
     */
    private Handler childHandler;
    private HandlerThread thread;
    private Timer timer;
    /**
     * When true, the timer task skips polling. It is set during prepare, read and apsOc and reset
     * in their finally blocks, and a failed poll also sets it.
     */
    private boolean isStop;
    private List itemList3;//高级菜单
    private DialogList dialogList;//弹窗列表

    private TextView tv_aps;
    private EditText et_ad;
    private EditText et_sub;
    private EditText et_value;
    /**
     * Latest 44-character slice from the polled block, written on the Timer thread and read by
     * refreshView through main-handler message 1.
     */
    private String rDate;
    /**
     * Slice returned by read, passed to refreshValue through main-handler message 2.
     */
    private String vData;
    private GridView gv_io;
    private RadioGroup rg_len;
    /**
     * Length code chosen in rg_len: "01", "02" or "04", with "01" until the user picks another.
     */
    private String index = "01";
    private Button bt_confirm;
    private Button bt_oc;//手动侦测

    @Override
    protected int getContentViewId() {
        return R.layout.activity_aps_rw;
    }

    public static void jump(Context context) {
        Intent it = new Intent(context, ApsRwActivity.class);
        context.startActivity(it);
    }

    /**
     * 初始化滑动
     */
    private void initSwipe() {
        // Pulling down runs prepare on a new thread, outside childHandler, then clears the spinner
        // 100 ms later on the main thread.
        final SwipeRefreshLayout srl = findViewById(R.id.srl);//下拉view
        srl.setColorSchemeResources(R.color.colorAccent);//设置刷新样式
        srl.setSize(SwipeRefreshLayout.LARGE);//下拉尺寸
        srl.setProgressViewEndTarget(true, 400);//设置下拉高度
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

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initSwipe();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Back goes to MpuRwActivity and finishes this screen instead of using the default back
        // behaviour.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                MpuRwActivity.jump(mContext);
                finish();
            }
        });

        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });

        // Title setup failures are only logged, so the worker and polling below still start.
        try {
            initTitle(getString(R.string.aps_rw));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
        }

        // initThread must run before the next line, because childHandler stays null until it does.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));

        // The first poll runs after 1000 ms and then every 100 ms on the Timer's own thread;
        // prepare sets isStop as it starts, which holds the poll off while the device check runs.
        timer = new Timer();
        timer.schedule(task, 1000, 100);
    }

    /**
     * 处理更多按钮
     */
    private void disposeMore() {
        // FunctionModel.selectItem3 is called on the caller's thread, and the dialog is then built
        // on the main thread through handler.post.
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancelling the previous dialog keeps repeated taps on More from stacking
                    // several lists.
                    if (dialogList != null) dialogList.cancel();
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.addr_rw))
                            .setList(y15Dialog.getListItemR(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String item) {
                                    // Picking an item logs it, lets Y15Dialog.jumpR open the
                                    // target, then closes this screen.
                                    RecordLog.record(mContext, new RecordLog("ApsRwA", item, LOG_TAG));
                                    y15Dialog.jumpR(item);
                                    if (dialogList != null) dialogList.cancel();
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
        }
    }

    private void initView() {
        bt_confirm = findViewById(R.id.bt_confirm);
        bt_oc = findViewById(R.id.bt_oc);
        rg_len = findViewById(R.id.rg_len);
        et_ad = findViewById(R.id.et_ad);
        et_sub = findViewById(R.id.et_sub);
        et_value = findViewById(R.id.et_value);
        tv_aps = findViewById(R.id.tv_aps);
        gv_io = findViewById(R.id.gv_io);
    }

    /**
     * Only the two buttons are registered with this listener, so the cast to Button in onClick
     * holds.
     */
    private void initListener() {
        bt_confirm.setOnClickListener(this);
        bt_oc.setOnClickListener(this);
        rg_len.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rb_01:
                        index = "01";
                        break;
                    case R.id.rb_02:
                        index = "02";
                        break;
                    case R.id.rb_04:
                        index = "04";
                        break;
                }
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The button's label, not its id, is what goes into RecordLog.
        Button button = (Button) v;
        RecordLog.record(mContext, new RecordLog("ApsRwA", button.getText().toString(), LOG_TAG));
        SoftKeyboardUtils.hideSoftKeyboard(this);
        // Both actions only post a message, so the device I/O runs on the worker thread and not on
        // the UI thread.
        switch (v.getId()) {
            case R.id.bt_confirm:
                SoftKeyboardUtils.hideSoftKeyboard(this);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_oc:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // Messages are handled one after another on a single looper, so a read cannot overlap
        // apsOc or the startup prepare. Returning false has no effect, because no other handler is
        // set for these messages.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        LogModel.i("YT**ApsRwActivity", "0");
                        prepare();
                        break;
                    case 1:
                        read();
                        break;
                    case 2:
                        apsOc();
                        break;
                }

                return false;
            }


        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer and quitting the looper ends both background threads with the screen;
        // messages still queued on the worker are dropped.
        if (timer != null) timer.cancel();
        if (thread != null) thread.quit();
    }

    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Chars 6 to 50 of the 22-length read give the 44 hex characters that refreshView
            // slices, up to index 44.
            if (!isStop) {
                try {
                    rDate = Y15RW.readAddr(0x407C60L, 22).substring(6, 50);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    // One failed read stops polling until prepare, read or apsOc resets isStop in
                    // its finally block, so a broken link shows one toast instead of one every 100
                    // ms.
                    isStop = true;
                    LogModel.printEx("YT**ApsRwActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    /**
     * 准备
     */
    private void prepare() {
        try {
            // Polling is paused during this check and resumed in finally, whether the check
            // passes, fails or throws.
            isStop = true;
            startRead(handler);
            String rData1 = Y15RW.readAddr(0x407120L, 0xC3);
            // Four hex characters at 86 to 90 are parsed as an int; for example, "0100" gives 256.
            int i = Integer.parseInt(rData1.substring(86, 90), 16);
            LogModel.i("YT**ApsRwActivity", "48:" + i);
            // When Y15Model.isBitV1 returns false for bit 8, message 81 shows a dialog whose
            // confirm button leaves for MpuRwActivity.
            boolean type = Y15Model.isBitV1(i, 8);
            if (!type)
                handler.sendMessage(handler.obtainMessage(81, "非APS电梯，此功能暂不支持"));
        }catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }


    /**
     * Main-thread handler for all UI work. 1 and 2 redraw from rDate and vData, 61 and 62 show and
     * hide the progress dialog, 80 is a confirm/cancel dialog, 81 is a dialog that leaves the
     * screen, and 90 is a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish is called are ignored, so no dialog is shown on a
            // closing activity.
            if (isFinishing()) return;
            switch (msg.what) {
                case 1:
                    refreshView(rDate);
                    break;
                case 2:
                    refreshValue(vData);
                    break;
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    // Used by apsOc for failures; both buttons only close the dialog.
                    DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositive(getString(R.string.confirm))//确认按钮
                            .setNegative(getString(R.string.cancel))//取消按钮
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                }

                                @Override
                                public void clickNegative(View view) {

                                }
                            })
                            .create();
                    dialogInfo.show();
                    dialogInfo.setSize(mContext);
                    break;
                case 81:
                    DialogInfo  dialogInfo1= new DialogInfo.Builder(mContext)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositive(getString(R.string.confirm))//确认按钮
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    MpuRwActivity. jump(mContext);
                                    finish();
                                }

                                @Override
                                public void clickNegative(View view) {

                                }
                            })
                            .create();
                    dialogInfo1.show();
                    dialogInfo1.setSize(mContext);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                    break;
            }
        }
    };

    /**
     * 更新数据
     */
    private void refreshValue(String vData) {
        try {
            String l = vData.substring(0, 4);
            LogModel.i("YT**ApsRwActivity", "60," + l);

            String c = vData.substring(4, 6);
            LogModel.i("YT**ApsRwActivity", "62," + c);

            String d = vData.substring(6, 8);
            LogModel.i("YT**ApsRwActivity", "63," + vData.substring(6, 8));

            String v = vData.substring(12, 20);
            LogModel.i("YT**ApsRwActivity", "66," + vData.substring(12, 20));

            StringBuilder text = new StringBuilder();
            text.append("数据长度").append("：").append(d).append("\n");

            String vType = "";
            // The value is reversed byte by byte, two hex characters at a time, for the given
            // length. With v = "78563412", "04" gives "12345678", "02" gives "5678" and "01" gives
            // "78". Any other d leaves the field empty.
            switch (d) {
                case "01":
                    vType = v.substring(0, 2);
                    break;
                case "02":
                    vType = v.substring(2, 4) + v.substring(0, 2);
                    break;
                case "04":
                    vType = v.substring(6, 8)
                            + v.substring(4, 6)
                            + v.substring(2, 4)
                            + v.substring(0, 2);
                    break;
            }

            et_value.setText(vType);
        } catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * 刷新界面
     */
    private void refreshView(String rDate) {
        try {
            String l = rDate.substring(0, 4);
            LogModel.i("YT**ApsRwActivity", "60," + l);

            String c = rDate.substring(4, 6);
            LogModel.i("YT**ApsRwActivity", "62," + c);

            String d = rDate.substring(6, 8);
            LogModel.i("YT**ApsRwActivity", "63," + rDate.substring(6, 8));

            String v = rDate.substring(12, 20);
            LogModel.i("YT**ApsRwActivity", "66," + rDate.substring(12, 20));

            String s = rDate.substring(20, 28);
            LogModel.i("YT**ApsRwActivity", "6A," + rDate.substring(20, 28));

            String o = rDate.substring(28, 32);
            LogModel.i("YT**ApsRwActivity", "6E," + rDate.substring(28, 32));

            String n = rDate.substring(8, 12);
            LogModel.i("YT**ApsRwActivity", "64," + rDate.substring(8, 12));

            String vType = rDate.substring(32, 40);
            LogModel.i("YT**ApsRwActivity", "70," + rDate.substring(32, 40));

            StringBuilder text = new StringBuilder();
            text.append("APS绝对位置").append("：").append(s).append("\n");
            text.append("APS速度").append("：").append(o).append("\n");
            text.append("APS异常信息").append("：").append(n).append("\n");
            text.append("电梯异常信息").append("：").append(vType).append("\n");

            int mode = Integer.parseInt(rDate.substring(40, 42), 16);
            LogModel.i("YT**ApsRwActivity", "74," + rDate.substring(40, 42));
            String sMode = "";
            // Mode codes 0 to 4 have labels; any other value leaves the work-mode line blank.
            switch (mode) {
                case 0:
                    sMode = "PRECOM模式";
                    break;
                case 1:
                    sMode = "学习模式";
                    break;
                case 2:
                    sMode = "正常工作模式";
                    break;
                case 3:
                    sMode = "设定模式";
                    break;
                case 4:
                    sMode = "测试模式";
                    break;
            }
            text.append("工作模式").append("：").append(sMode);
            tv_aps.setText(text.toString());

            String oc = rDate.substring(42, 44);
            LogModel.i("YT**ApsRwActivity", "75," + rDate.substring(42, 44));
            // Bit 0 drives the OC light and bit 1 the SR1 light, with 1 for set and 0 for clear.
            // For example, "02" gives OC 0 and SR1 1.
            int valueI = Integer.parseInt(oc, 16);
            List<Light0Entity> list = new ArrayList<>();
            Light0Entity ioEntity = new Light0Entity();
            ioEntity.setName("OC");
            if (NumberUtils.isBitV1(valueI, 0)) {
                ioEntity.setIvResource(1);
            } else {
                ioEntity.setIvResource(0);
            }
            list.add(ioEntity);

            ioEntity = new Light0Entity();
            ioEntity.setName("SR1");
            if (NumberUtils.isBitV1(valueI, 1)) {
                ioEntity.setIvResource(1);
            } else {
                ioEntity.setIvResource(0);
            }
            list.add(ioEntity);

            // A new adapter is set on each poll, about every 100 ms, rebuilding both lights from
            // the latest byte.
            Light1Adapter adapter = new Light1Adapter(mContext, list);
            gv_io.setAdapter(adapter);
        } catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void read() {
        try {
            handler.sendMessage(handler.obtainMessage(61, "读取中..."));
            // Polling is paused and 100 ms pass before the write, so the timer's read of the same
            // block is not running alongside this request.
            isStop = true;
            TimeUnit.MILLISECONDS.sleep(100);
            // These EditText values are read here on the worker thread. An empty field throws, and
            // the message is then shown by toast.
            String ad = et_ad.getText().toString();
            if (ad.isEmpty())
                throw new Exception("SDO输入异常");
            String sub = et_sub.getText().toString();
            if (sub.isEmpty())
                throw new Exception("子索引输入异常");
            // Both inputs are parsed as hex and zero-padded to four and two digits; "2000" and "1"
            // give "200001". A longer index keeps all its digits, and non-hex input throws
            // NumberFormatException.
            String sod = String.format("%04X", Long.parseLong(ad, 16)) + String.format("%02X", Long.parseLong(sub, 16));
            LogModel.i("YT**ApsRwActivity", "sod," + sod);

            // The request is "8000" plus the six-character sod, ten hex characters written with a
            // length argument of 0x05.
            Y15RW.writeAddr(0x407C76L, 0x05, ("8000" + sod));
            // After the write and a 100 ms wait, the same block the timer polls is read back, and
            // its 6-to-50 slice goes to refreshValue.
            TimeUnit.MILLISECONDS.sleep(100);
            String rDate = Y15RW.readAddr(0x407C60L, 22);
            LogModel.i("YT**ApsRwActivity", rDate);
            vData = rDate.substring(6, 50);
            handler.sendMessage(handler.obtainMessage(2));

        } catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * 手动侦测
     */
    private void apsOc() {
        try {
            handler.sendMessage(handler.obtainMessage(61, "手动侦测中..."));
            isStop = true;
            TimeUnit.MILLISECONDS.sleep(100);

            Y15RW.writeAddr(0x407C76L, 0x02, "8010");
            TimeUnit.MILLISECONDS.sleep(100);
            // Success is shown as a toast, while a failure goes through message 80 as a dialog
            // that must be dismissed.
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.successfully)));
        } catch (Exception e) {
            LogModel.printEx("YT**ApsRwActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
}
