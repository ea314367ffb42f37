/*
 * Shows the oiling status of a connected unit on three tabs: a live status panel, a parameter
 * grid, and a manual start/stop panel. A Timer calls EsModel.readMPUG every 200 ms while isStop is
 * false. Register reads run off the main thread, and every screen change is posted to the
 * main-looper handler. That handler also owns the progress, error and confirm dialogs, chosen by
 * message code. The flags isStop, isRead and isTip are shared by the timer thread, short-lived
 * worker threads and the UI thread: isStop pauses polling, isRead marks a read in progress, and
 * isTip asks the next read to show a progress dialog. Tab clicks, the retry dialogs,
 * onActivityResult and the lifecycle callbacks switch the screen between continuous polling and a
 * one-shot parameter load.
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.adapter.ParamAdapter;
import zaltafen.yt.ytyesann.adapter.StateEntity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class EsOilActivity extends BaseEsActivity implements View.OnClickListener {

    /**
     * Progress dialog opened by message code 1 and closed by codes 2 and 90; both close paths null
     * it so a second close is skipped.
     */
    private AlertDialog dialog;
    private LinearLayout ll_base, ll_param, ll_deal;
    private TextView tv_one, tv_two, tv_three;
    private TextView tv_type, tv_state, tv_time, tv_times;
    private ImageView iv;
    private GridView gv_oil;
    private Button bt_start, bt_stop;

    private LinearLayout ll_time, ll_times;

    /**
     * Rows of the parameter grid, reassigned on a worker thread by each setPage2 call. The grid
     * click handler casts each item to StateEntity and ignores clicks while this is still null.
     */
    private List list;

    /**
     * When true, the next read (a poll tick or a parameter load) first asks the handler for a
     * progress dialog. Each read's finally block clears it, so later polls run silently. It starts
     * true so the first poll shows a dialog.
     */
    private boolean isTip = true;
    /**
     * Busy flag shared by the timer thread and the parameter-load thread. A read that finds it set
     * waits 1 s and fails with the retry-later message instead of sending a second request at the
     * same time.
     */
    private volatile boolean isRead = false;
    /**
     * Checked at the start of every timer tick; the timer keeps firing and only the read is
     * skipped.
     */
    private volatile boolean isStop = false;
    /**
     * Remembers across onPause/onResume whether polling was active. Resuming restarts polling only
     * if it had been running, so a tab that stopped polling stays stopped.
     */
    private boolean wasPolling = false;
    private Timer timer;

    /**
     * java.util.Timer runs its tasks on one background thread, so ticks never overlap each other.
     * A failed read sets isStop, which halts polling until the user picks retry in the code-71
     * dialog. The finally block clears isRead and isTip and closes the progress dialog after
     * success and after failure alike.
     */
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                LogModel.i("**EsOilActivity", "01");
                try {
                    if (isTip) {
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                    setPage1();
                } catch (Exception e) {
                    LogModel.printEx("**EsOilActivity", e);
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(71, e.toString()));
                } finally {
                    isRead = false;
                    isTip = false;
                    handler.sendMessage(handler.obtainMessage(2));
                }
            }
        }
    };

    /**
     * Bound to the main looper, so every case may touch views. Messages that arrive while the
     * activity is finishing are dropped, so no dialog opens on a closing window. Codes: 1 shows
     * progress, 2 closes it, 31/32 confirm a manual start/stop, 33 restores both buttons, 71 means
     * polling failed, 72 means the parameter load failed, 80 means a write failed, and 90 shows a
     * toast. An exception inside any case is logged and swallowed.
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
                        // Checked again here because the worker's finally block may already have
                        // cleared isTip before this message is handled. In that case no dialog is
                        // opened for a read that has already finished.
                        if (isTip) {
                            dialog = MyProgressDialog.showAlertDialog(EsOilActivity.this, getString(R.string.please_wait),
                                    new MyProgressDialog.CustomClickListener() {
                                        @Override
                                        public void clickNegative() {
                                            dialog.cancel();
                                        }
                                    });
                        }
                        break;
                    case 2:
                        isTip = false;
                        if (dialog != null) {
                            dialog.cancel();
                            dialog = null;
                        }
                        break;
                    case 31:
                        CustomDialog.showAlertDialog(EsOilActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                // The register write and the 1 s pause run on a new thread so the
                                // main thread is not blocked. After the pause the screen returns
                                // to the status tab and polling restarts with a progress dialog,
                                // so the changed pump state is read back. Code 33 in finally
                                // restyles both buttons whether the write succeeded or not.
                                new Thread() {
                                    public void run() {
                                        try {
                                            //手动加油
                                            EsModel.writeMPUG("2000", "0008");
                                            Thread.sleep(1000);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initState();
                                                    tv_one.setTextColor(Color.RED);
                                                    ll_base.setVisibility(View.VISIBLE);

                                                    isTip = true;
                                                    isStop = false;
                                                }
                                            });

                                        } catch (Exception e) {
                                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                        } finally {
                                            handler.sendMessage(handler.obtainMessage(33));
                                        }
                                    }


                                }.start();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 32:
                        CustomDialog.showAlertDialog(EsOilActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                // Same flow as the start path but with command value 0009 and no
                                // return to the status tab, so polling stays paused.
                                new Thread() {
                                    public void run() {
                                        try {
                                            //停止加油
                                            EsModel.writeMPUG("2000", "0009");
                                        } catch (Exception e) {
                                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                        } finally {
                                            handler.sendMessage(handler.obtainMessage(33));
                                        }
                                    }


                                }.start();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 33:
                        StyleUtils.changeButton(bt_start, 1);
                        StyleUtils.changeButton(bt_stop, 1);
                        break;
                    // Retry resumes polling on the status tab with a fresh progress dialog; Back
                    // closes the screen. While this dialog is open no ticks read, because the
                    // failed tick set isStop.
                    case 71:
                        CustomDialog.showAlertDialog(EsOilActivity.this, LogModel.getMsg(msg), getString(R.string.retry), getString(R.string.back), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                initState();
                                tv_one.setTextColor(Color.RED);
                                ll_base.setVisibility(View.VISIBLE);
                                isTip = true;
                                isStop = false;
                            }

                            @Override
                            public void clickNegative() {
                                finish();
                            }
                        });
                        break;
                    // Retry repeats the tab-two action: polling stays stopped and the parameter
                    // grid is loaded again.
                    case 72:
                        CustomDialog.showAlertDialog(EsOilActivity.this, LogModel.getMsg(msg), getString(R.string.retry), getString(R.string.back), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                isTip = true;
                                isStop = true;
                                initState();
                                tv_two.setTextColor(Color.RED);
                                ll_param.setVisibility(View.VISIBLE);
                                setParam();
                            }

                            @Override
                            public void clickNegative() {
                                finish();
                            }
                        });
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(EsOilActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    // Sent by the tab-three pump-type read; any open progress dialog is closed
                    // before the error text is shown as a toast.
                    case 90:
                        if (dialog != null) {
                            dialog.cancel();
                            dialog = null;
                        }
                        Toast.makeText(EsOilActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("**EsOilActivity", e);
            }
        }
    };

    private long mExitTime = 0;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_es_oil;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initView must bind the views before initData starts the timer, because each tick posts
        // updates to tv_type, iv and the time rows. If binding throws, the catch also skips
        // initData, so no polling starts.
        try {
            initView();                 //初始化标题、页面
            initTitle();
            initData();
        } catch (Exception e) {
            LogModel.printEx("**EsOilActivity", e);
        }
    }

    private void initTitle() {
        setTitle(getString(R.string.oil_status), handler);
    }

    /**
     * Binds views and listeners, then selects the status tab (red label, base panel visible) as
     * the starting state.
     */
    private void initView() {
        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_three = (TextView) findViewById(R.id.tv_three);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);

        ll_base = (LinearLayout) findViewById(R.id.ll_base);
        ll_param = (LinearLayout) findViewById(R.id.ll_param);
        ll_deal = (LinearLayout) findViewById(R.id.ll_deal);

        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_times = (TextView) findViewById(R.id.tv_times);
        iv = (ImageView) findViewById(R.id.iv);
        gv_oil = (GridView) findViewById(R.id.gv_oil);
        gv_oil.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list != null) {
                    LogModel.i("**EsOilActivity", "position:" + position);
                    // The param extra carries the register address that ParamSetActivity edits.
                    // Request code 16 is matched in onActivityResult to reload the grid.
                    Intent intent = new Intent(EsOilActivity.this, ParamSetActivity.class);
                    StateEntity entity = (StateEntity) list.get(position);
                    intent.putExtra("name", entity.getName());
                    intent.putExtra("param", entity.getParam());
                    startActivityForResult(intent, 16);
                }
            }
        });
        bt_start = (Button) findViewById(R.id.bt_start);
        bt_stop = (Button) findViewById(R.id.bt_stop);
        bt_start.setOnClickListener(this);
        bt_stop.setOnClickListener(this);

        StyleUtils.changeButton(bt_start, 1);
        StyleUtils.changeButton(bt_stop, 1);

        ll_time = (LinearLayout) findViewById(R.id.ll_time);
        ll_times = (LinearLayout) findViewById(R.id.ll_times);

        initState();
        tv_one.setTextColor(Color.RED);
        ll_base.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // Cleared so the first tick, 1 s after scheduling, performs a read.
        isStop = false;
        // First run after 1000 ms, then every 200 ms, until onDestroy cancels the timer; each
        // tick only checks isStop. A TimerTask can be scheduled once only, so a second call would
        // throw IllegalStateException.
        timer = new Timer();
        timer.schedule(task, 1000, 200);
    }

    /**
     * Reads the pump type (0018) and registers 2103 and 2115, plus two words from 210E for pump
     * type 0. It then posts one runnable that fills the status panel. Each reply is a hex string
     * whose characters 6 to 9 hold the first 16-bit word. For example, a 0018 reply with "0002"
     * there gives pumpType 2.
     */
    private void setPage1() throws Exception {
        // A set flag means the parameter-load thread is using the link. The thrown error ends this
        // tick and shows the code-71 dialog.
        if (isRead) {
            Thread.sleep(1000);
            throw new Exception(getString(R.string.retry_later));
        } else {
            isRead = true;

            //油泵类型 0018
            String data0018 = EsModel.readMPUG("0018", 1);
            // Integer.valueOf parses the four hex digits. A reply shorter than 10 characters
            // throws StringIndexOutOfBoundsException, which fails the tick like any other read
            // error.
            final int pumpType = Integer.valueOf(data0018.substring(6, 10), 16);

            String data = EsModel.readMPUG("2103", 1);
            final int temp3 = Integer.valueOf(data.substring(6, 10), 16);

            String data2 = EsModel.readMPUG("2115", 1);
            // Only the low byte of the 2115 word (characters 8 and 9) is kept; for example, "0040"
            // gives 0x40 = 64.
            final int temp15 = Integer.valueOf(data2.substring(8, 10), 16);

            String data16 = null;
            // The 210E pair is fetched only for pump type 0. finalData is parsed only inside the
            // same pumpType == 0 branch, so the null value is never dereferenced.
            if (pumpType == 0) {
                //读取2字
                data16 = EsModel.readMPUG("210E", 2);
            }

            // Closes the progress dialog as soon as all reads succeed, before the panel is filled.
            // The finally block sends code 2 again, which does nothing because case 2 checks for
            // null.
            handler.sendMessage(handler.obtainMessage(2));

            final String finalData = data16;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String info = "";
                    // Pump types outside 0 to 2 leave the type label empty.
                    switch (pumpType) {
                        case 0:
                            info = "0：柱塞泵";
                            break;
                        case 1:
                            info = "1：齿轮泵\n（有断电记忆功能）";
                            break;
                        case 2:
                            info = "2：齿轮泵\n（无断电记忆功能）";
                            break;
                        default:
                            break;
                    }
                    tv_type.setText(info);

                    // EsModel.isBitV1 on bit index 2 of the 2103 word selects which of the two
                    // state texts is shown.
                    if (EsModel.isBitV1(temp3, 2)) {
                        tv_state.setText("无");
                    } else {
                        tv_state.setText("有");
                    }

                    // Bit index 6 of the 2115 low byte selects the green or grey image.
                    if (EsModel.isBitV1(temp15, 6)) {
                        iv.setBackgroundResource(R.drawable.green);
                    } else {
                        iv.setBackgroundResource(R.drawable.grey);
                    }

                    if (pumpType == 0) {
                        ll_time.setVisibility(View.VISIBLE);
                        ll_times.setVisibility(View.VISIBLE);
                        // The two-word reply holds its words in characters 6..9 and 10..13. The
                        // first word is formatted by TimeModel.parseTime, and the second is shown
                        // as a plain number; for example, "000A" shows "10".
                        int tempE = Integer.parseInt(finalData.substring(6, 10), 16);
                        int tempF = Integer.parseInt(finalData.substring(10, 14), 16);
                        tv_time.setText(TimeModel.parseTime(tempE));
                        tv_times.setText("" + tempF);
                    } else {
                        ll_time.setVisibility(View.GONE);
                        ll_times.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Loads the parameter grid once on a new thread. Callers set isStop first so the timer does
     * not compete for the link, and set isTip so the load shows a progress dialog. A failure opens
     * the code-72 retry dialog.
     */
    private void setParam() {
        new Thread() {
            public void run() {
                try {
                    if (isTip) {
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                    setPage2();
                } catch (Exception e) {
                    LogModel.printEx("**EsOilActivity", e);
                    handler.sendMessage(handler.obtainMessage(72, e.toString()));
                } finally {
                    isRead = false;
                    isTip = false;
                    handler.sendMessage(handler.obtainMessage(2));
                }
            }
        }.start();
    }

    /**
     * Builds one StateEntity per register, holding a label, a formatted value and the register
     * address. Pump type and switch type (000B) are always listed. Type 0 adds 000E, 0110, 0111
     * and 0112 (6 rows), type 2 adds 0017, 0137 and 0136 (5 rows), and type 1 or any other value
     * keeps the 2 common rows.
     */
    private void setPage2() throws Exception {
        if (isRead) {
            Thread.sleep(1000);
            throw new Exception(getString(R.string.retry_later));
        } else {
            isRead = true;

            //油泵类型 0018
            String data0018 = EsModel.readMPUG("0018", 1);
            final int pumpType = Integer.valueOf(data0018.substring(6, 10), 16);

            // Reassigned here on the worker thread before the reads finish. The grid keeps its
            // previous adapter until the post at the end.
            list = new ArrayList<StateEntity>();

            StateEntity entity = new StateEntity();
            entity.setName(getString(R.string.oil_pump_type));
            entity.setInfo(EsMPUG.getPumpType(pumpType));
            entity.setParam("0018");
            list.add(entity);

            //油泵开关类型 000B
            String data000B = EsModel.readMPUG("000B", 1);
            final int tempB = Integer.valueOf(data000B.substring(6, 10), 16);

            entity = new StateEntity();
            entity.setName(getString(R.string.oil_switch_type));
            entity.setInfo(EsMPUG.getOilSwitchType(tempB));
            entity.setParam("000B");
            list.add(entity);

            switch (pumpType) {
                case 0:
                    //启动加油使能
                    final String data0E = EsModel.readMPUG("000E", 1);
                    final int temp0E = Integer.valueOf(data0E.substring(6, 10), 16);
                    entity = new StateEntity();
                    entity.setName("启动加油使能");
                    entity.setInfo(temp0E + "");
                    entity.setParam("000E");
                    list.add(entity);

                    //自动加油次数 0110
                    final String data10 = EsModel.readMPUG("0110", 1);
                    final int temp10 = Integer.valueOf(data10.substring(6, 10), 16);
                    entity = new StateEntity();
                    entity.setName(getString(R.string.oil_add_number));
                    entity.setInfo(temp10 + "");
                    entity.setParam("0110");
                    list.add(entity);

                    //自动加油间隔时间 0111
                    String data11 = EsModel.readMPUG("0111", 1);
                    // 0111 and 0112 are formatted by NumberUtils.getDecimal with arguments 1, 1
                    // rather than shown as raw integers, then get an hours or seconds unit.
                    String temp11 = NumberUtils.getDecimal(data11.substring(6, 10), 1, 1);
                    StateEntity entity1 = new StateEntity();
                    entity1.setName(getString(R.string.oil_interval_time));
                    entity1.setInfo(temp11 + " 小时");
                    entity1.setParam("0111");
                    list.add(entity1);

                    //自动加油动力阀开时间 0112
                    final String data12 = EsModel.readMPUG("0112", 1);
                    String temp12 = NumberUtils.getDecimal(data12.substring(6, 10), 1, 1);
                    StateEntity entity2 = new StateEntity();
                    entity2.setName(getString(R.string.oil_power_hour));
                    entity2.setInfo(temp12 + " 秒");
                    entity2.setParam("0112");
                    list.add(entity2);
                    break;
                case 1:
                    break;
                case 2:
                    // 二次加油使能 0017
                    String data17 = EsModel.readMPUG("0017", 1);
                    final int temp17 = Integer.valueOf(data17.substring(6, 10), 16);
                    entity = new StateEntity();
                    entity.setName("二次加油使能");
                    entity.setInfo(temp17 + "");
                    entity.setParam("0017");
                    list.add(entity);

                    //间隔时间 0137
                    String data37 = EsModel.readMPUG("0137", 1);
                    String temp37 = NumberUtils.getDecimal(data37.substring(6, 10), 1, 1);
                    entity = new StateEntity();
                    entity.setName(getString(R.string.oil_interval_time));
                    entity.setInfo(temp37 + " 小时");
                    entity.setParam("0137");
                    list.add(entity);

                    //供油阀导通时间 0136
                    String data36 = EsModel.readMPUG("0136", 1);
                    // Unlike 0137, register 0136 is shown as the raw parsed integer with a seconds
                    // unit.
                    final int temp36 = Integer.valueOf(data36.substring(6, 10), 16);
                    entity = new StateEntity();
                    entity.setName(getString(R.string.oil_power_hour));
                    entity.setInfo(temp36 + " 秒");
                    entity.setParam("0136");
                    list.add(entity);
                    break;
                default:
                    break;
            }

            // Closes the progress dialog before the adapter is attached.
            handler.sendMessage(handler.obtainMessage(2));

            // Built on the worker thread and attached to the grid only on the main thread through
            // the post.
            final ParamAdapter adapter = new ParamAdapter(EsOilActivity.this, list);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_oil.setAdapter(adapter);
                }
            });
        }
    }

    /**
     * Resets all three tab labels to blue and hides all three panels. Each caller then marks one
     * tab red and shows its panel.
     */
    private void initState() {
        tv_one.setTextColor(Color.BLUE);
        tv_two.setTextColor(Color.BLUE);
        tv_three.setTextColor(Color.BLUE);

        ll_base.setVisibility(View.GONE);
        ll_param.setVisibility(View.GONE);
        ll_deal.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_start:
                    // Restyled with 0 while the confirmation is pending; code 33 restores style 1
                    // after the write.
                    StyleUtils.changeButton(bt_start, 0);
                    handler.sendMessage(handler.obtainMessage(31, "手动加油"));
                    break;
                case R.id.bt_stop:
                    StyleUtils.changeButton(bt_stop, 0);
                    handler.sendMessage(handler.obtainMessage(32, "停止加油"));
                    break;
                case R.id.tv_one:
                    initState();
                    tv_one.setTextColor(Color.RED);
                    ll_base.setVisibility(View.VISIBLE);

                    // isTip is set before isStop is cleared, so the first tick that reads again
                    // shows the progress dialog.
                    isTip = true;
                    isStop = false;
                    break;
                case R.id.tv_two:
                    isTip = true;
                    isStop = true;
                    initState();
                    tv_two.setTextColor(Color.RED);
                    ll_param.setVisibility(View.VISIBLE);
                    setParam();
                    break;
                case R.id.tv_three:
                    isStop = true;
                    initState();
                    tv_three.setTextColor(Color.RED);
                    ll_deal.setVisibility(View.VISIBLE);

                    // Reads the pump type on its own thread without the isRead guard. Both buttons
                    // are made clickable with style 1 only for pump type 0; any other type gives
                    // style 0 and unclickable buttons.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String data0018 = EsModel.readMPUG("0018", 1);
                                final int pumpType = Integer.valueOf(data0018.substring(6, 10), 16);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pumpType == 0) {
                                            StyleUtils.changeButton(bt_start, 1);
                                            StyleUtils.changeButton(bt_stop, 1);
                                            bt_start.setClickable(true);
                                            bt_stop.setClickable(true);
                                        } else {
                                            StyleUtils.changeButton(bt_start, 0);
                                            StyleUtils.changeButton(bt_stop, 0);
                                            bt_start.setClickable(false);
                                            bt_stop.setClickable(false);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                            }
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("**EsOilActivity", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (16 == requestCode) {
            // The list is reloaded only when ParamSetActivity reports a change.
            if (resultCode == RESULT_OK) {
                // isStop is kept true so the timer stays idle while the grid reloads.
                isTip = true;
                isStop = true;
                setParam();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In this class, only tab or retry actions clear isStop again. The timer is cancelled so
        // no further reads run.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records whether polling was running before pausing it, so onResume can tell the two
        // cases apart.
        wasPolling = !isStop;
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPolling) {
            wasPolling = false;
            isStop = false;
        }
    }

    // 返回键：停止读取并关闭页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 监听返回键
                LogModel.i("**EsOilActivity", "001");
                // Stops further ticks before finishing. Returning true consumes the event, so the
                // superclass's back handling does not also run.
                isStop = true;
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
