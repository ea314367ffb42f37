/*
 * Shows a grid of device settings read through EsRFG and refreshes it once a second. A Timer
 * thread runs the task, which calls setGrid to read each value, turn it into a label and text, and
 * post a new StateAdapter to the main thread. The handler is bound to the main looper and shows
 * and cancels the wait dialog and the error dialog. The flags isStop and isTip are shared by the
 * timer thread, the handler and the lifecycle methods: isStop gates each tick, and isTip limits
 * the wait dialog to the first read and the read after a retry. Tapping the first grid cell twice
 * within two seconds shows the version data from the last read.
 */
package zaltafen.yt.ytyesann;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.ytyesann.adapter.StateAdapter;
import zaltafen.yt.ytyesann.adapter.StateEntity;
import zaltafen.yt.ytyesann.model.EsRFG;

public class SrfBaseActivity extends Activity {
    private Timer timer;
    /**
     * Set by the timer thread when a read fails and by onPause and onDestroy. While it is true,
     * each tick does nothing. The retry button of the error dialog clears it, and onResume clears
     * what onPause set.
     */
    private boolean isStop, wasPolling;
    /**
     * True until a tick ends, and again after a retry; message 1 shows the wait dialog only while
     * it is true, so later ticks refresh the grid without a dialog.
     */
    private boolean isTip;
    private GridView gv;
    /**
     * Holds the wait dialog last shown by message 1, so that message 2 and the dialog's own
     * negative button can cancel it; it stays null until one is shown.
     */
    private AlertDialog dialog;
    /**
     * Written by the timer thread in setGrid and read on the main thread by the double-tap toast;
     * it is null before the first read ends, and the toast then shows the text null.
     */
    private String version_data;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srf_base);
        gv = (GridView) findViewById(R.id.gv);
        initTitle();
        isTip = true;
        timer = new Timer();
        // The first tick runs one second after onCreate, then about once a second on the Timer's
        // single thread, so ticks never overlap; a slow read delays the next tick instead.
        timer.schedule(task, 1000, 1000); // timeTask

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Only the first cell reacts. A first tap stores its time, and a second tap within
                // 2000 ms shows the toast: taps at 5000 and 6500 ms differ by 1500 and show it,
                // while a tap at 7500 ms would only store a new time. The time is not reset after
                // a toast, so a third tap still inside the window shows it again.
                if (position == 0) {
                    if ((System.currentTimeMillis() - mExitTime) < 2000) {
                        Toast.makeText(SrfBaseActivity.this,
                                "" + version_data,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mExitTime = System.currentTimeMillis();
                    }
                }
            }
        });
    }
    /**
     * Time of the last tap on the first cell that did not show the toast; starting at 0 makes the
     * first tap always just store its time.
     */
    private long mExitTime = 0;

    private void initTitle () {
        TextView title = (TextView) findViewById(R.id.title);
        ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
        //设置bar
        title.setText(getString(R.string.base_info));
        iv_left.setVisibility(View.VISIBLE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });
    }

    final TimerTask task = new TimerTask() {
        @Override
        public void run () {
            // While isStop is set the timer keeps firing but each tick is empty, so polling
            // resumes on the next tick once the flag is cleared.
            if (!isStop) {
                // Message 1 is queued before the read and message 2 after it, and the main looper
                // handles them in order, so a shown wait dialog covers the whole read and the
                // adapter swap that setGrid posts.
                handler.sendMessage(handler.obtainMessage(1));
                try {
                    setGrid();
                } catch (Exception e) {
                    // Any failure, such as a failed read or text that is not hex, stops polling
                    // until the user picks retry in the dialog from message 71, which carries the
                    // exception text.
                    isStop = true;
                    LogModel.printEx("**SrfBaseActivity", e);
                    handler.sendMessage(handler.obtainMessage(71, e.toString()));
                } finally {
                    // Cleared even after a failure, so once the first tick ends only a retry sets
                    // it again.
                    isTip = false;
                    handler.sendMessage(handler.obtainMessage(2));
                }
            }
        }
    };// timeTask

    /*******************************************************************************************
     * gv
     * ****************************************************************************************/
    private void setGrid () throws Exception {
        // Reads the settings in a fixed order and builds one entry per setting; an exception from
        // any read or parse escapes to the task before the adapter is posted, so the grid keeps
        // its last content.
        List<StateEntity> entityList = new ArrayList<>();

        // 版本信息
        StateEntity entity = new StateEntity();
        entity.setName("版本信息：");
        Map<String, String> map = EsRFG.getVersionSRF();
        // Kept for the double-tap toast, while the name goes into the grid.
        version_data = map.get("data");
        entity.setInfo(map.get("name"));
        entityList.add(entity);

        // 装置信息：
        String data8 = EsRFG.read("0008", 1);
        entity = new StateEntity();
        entity.setName("装置信息：");
        // Each one-unit read is parsed as base-16 text: "02" gives 2 and picks the second label. A
        // value with no case leaves the info unset, and text that is not hex throws
        // NumberFormatException.
        int temp8 = Integer.parseInt(data8, 16);
        switch (temp8) {
        case 1:
            entity.setInfo("自动扶梯");
            break;
        case 2:
            entity.setInfo("自动人行道");
            break;
        }
        entityList.add(entity);

        // 名义速度
        String dataA = EsRFG.read("000A", 1);
        entity = new StateEntity();
        entity.setName("名义速度:");
        String tempA = NumberUtils.getDecimal(dataA, 2, 2);
        entity.setInfo(tempA + " m/s");
        entityList.add(entity);

        // 梯级间距
        String data9 = EsRFG.read("0009", 1);
        entity = new StateEntity();
        entity.setName("梯级间距:");
        int temp9 = Integer.parseInt(data9, 16);
        // Shown as the parsed number itself, so "1E" gives 30 mm.
        entity.setInfo(temp9 + " mm");
        entityList.add(entity);

        // 速度检测类型
        entity = new StateEntity();
        entity.setName("速度检测装置型式:");
        String data1C = EsRFG.read("001C", 1);
        int temp1C = Integer.parseInt(data1C, 16);
        switch (temp1C) {
        case 0:
            entity.setInfo("SPD");
            break;
        case 1:
            entity.setInfo("URS");
            break;
        }
        entityList.add(entity);

        // 逆转检测类型
        String dataC = EsRFG.read("000C", 1);
        entity = new StateEntity();
        entity.setName("逆转检测装置型式:");
        int tempC = Integer.parseInt(dataC, 16);
        switch (tempC) {
        case 0:
            entity.setInfo("机械式");
            break;
        case 1:
            entity.setInfo("电子式");
            break;
        }
        entityList.add(entity);

        // 附加ABS的配置，
        String data0 = EsRFG.read("0000", 1);
        entity = new StateEntity();
        entity.setName("附加制动器配置:");
        int temp0 = Integer.parseInt(data0, 16);
        switch (temp0) {
        case 0:
            entity.setInfo("不使能");
            break;
        case 1:
            entity.setInfo("1个ABS");
            break;
        case 2:
            entity.setInfo("2个ABS");
            break;
        }
        entityList.add(entity);

        // 主制动器检测开关配置，
        String dataD = EsRFG.read("000D", 1);
        StateEntity entity1 = new StateEntity();
        entity1.setName("主制动器检测开关配置:");
        int tempD = Integer.parseInt(dataD, 16);
        switch (tempD) {
        case 0:
            entity1.setInfo("1个MGS");
            break;
        case 1:
            entity1.setInfo("2个MGS");
            break;
        case 2:
            entity1.setInfo("4个MGS");
            break;
        }
        entityList.add(entity1);

        // A new adapter is built on every tick and set on the main thread through handler.post,
        // because views may be changed only there.
        final StateAdapter adapter = new StateAdapter(this, entityList);
        handler.post(new Runnable() {
            @Override
            public void run () {
                gv.setAdapter(adapter);
            }
        });
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            // Messages still queued after finish() are dropped, so no dialog opens on a closing
            // screen.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
            // 显示alert
            case 1:
                if (isTip) {
                    dialog = MyProgressDialog.showAlertDialog(SrfBaseActivity.this,
                            getString(R.string.please_wait), new MyProgressDialog.CustomClickListener() {
                                @Override
                                public void clickNegative () {
                                    dialog.cancel();
                                }
                            });
                }
                break;
            // 消除alert
            case 2:
                if (null != dialog) {
                    dialog.cancel();
                }
                break;
            // 异常
            case 71:
                CustomDialog.showAlertDialog(SrfBaseActivity.this, LogModel.getMsg(msg),
                        getString(R.string.retry), getString(R.string.back),
                        new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive () {
                                // Retry clears isStop so the next tick reads again, and sets isTip
                                // so that read shows the wait dialog.
                                isStop = false;
                                isTip = true;
                            }

                            @Override
                            public void clickNegative () {
                                finish();
                            }
                        });
                break;
            // Shows the message with only a confirm button; both callbacks do nothing.
            case 80:
                CustomDialog.showAlertDialog(SrfBaseActivity.this, LogModel.getMsg(msg),
                        getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive () {

                            }

                            @Override
                            public void clickNegative () {

                            }
                        });
                break;
            case 90:
                Toast.makeText(SrfBaseActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }; // final Handler handler

    // -------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy () {
		// Cancelling stops further ticks; a tick already running still finishes, and the
		// isFinishing check in the handler drops what it sends.
		if (timer != null) timer.cancel();
        super.onDestroy();
        isStop = true;
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Records whether ticks were running, so onResume restarts them only in that case. A stop
        // left by a failed read survives pause and resume: fail, pause, resume leaves isStop true
        // until retry.
        wasPolling = !isStop;
        isStop = true;
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (wasPolling) {
            wasPolling = false;
            isStop = false;
        }
    }
}
