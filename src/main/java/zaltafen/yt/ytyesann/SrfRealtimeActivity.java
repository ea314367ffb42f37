/*
 * Shows live readings in two tabs, a value grid and a grid of bit lamps, and polls EsRFG every 200
 * ms for the visible tab. The tab clicks set page, and the timer task reads page to choose setGrid
 * or setIOGrid; each builds a fresh adapter off the main thread and posts it to its grid. The
 * handler on the main looper shows and cancels the wait dialog around each read. On failure it
 * shows a retry dialog, message 71 for the value grid and 72 for the lamp grid, so retry resumes
 * the tab that failed. The fields isStop, isTip and page are shared by the Timer thread, the
 * handler and the click and lifecycle methods.
 */
package zaltafen.yt.ytyesann;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.ytyesann.adapter.IOAdapter;
import zaltafen.yt.ytyesann.adapter.IOEntity;
import zaltafen.yt.ytyesann.adapter.StateAdapter;
import zaltafen.yt.ytyesann.adapter.StateEntity;
import zaltafen.yt.ytyesann.model.EsModel;
import zaltafen.yt.ytyesann.model.EsRFG;

public class SrfRealtimeActivity extends Activity implements View.OnClickListener {
    private Timer timer;
    /**
     * isStop gates each tick; wasPolling records in onPause whether ticks were running.
     */
    private boolean isStop, wasPolling;
    /**
     * Lets message 1 show the wait dialog; it is set on create, on a tab switch and on retry, and
     * cleared when a tick ends.
     */
    private boolean isTip;
    private GridView gv, gv_io;
    /**
     * 1 polls the value grid and 2 the lamp grid; any other value makes ticks do nothing. initView
     * sets it to 1 before the timer starts.
     */
    private int page;
    private TextView tv_one, tv_two;
    private LinearLayout ll_current, ll_io;
    private AlertDialog dialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srf_realtime);
        initView();
        initTitle();
        isStop = false;
        isTip = true;
        timer = new Timer();
        // The first tick runs after one second, then every 200 ms on the Timer's single thread;
        // ticks never overlap, so a read slower than 200 ms just delays the next one.
        timer.schedule(task, 1000, 200); // timeTask
    }

    private void initView () {
        gv = (GridView) findViewById(R.id.gv);
        gv_io = (GridView) findViewById(R.id.gv_io);
        ll_current = (LinearLayout) findViewById(R.id.ll_current);
        ll_io = (LinearLayout) findViewById(R.id.ll_io);
        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);

        // Hides both panels before showing the first one, so the screen opens on page 1.
        initState();
        page = 1;
        ll_current.setVisibility(View.VISIBLE);
        tv_one.setTextColor(Color.RED);
    }

    private void initTitle () {
        TextView title = (TextView) findViewById(R.id.title);
        ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
        //设置bar
        title.setText("状态监控");
        iv_left.setVisibility(View.VISIBLE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });
    }

    /**
     * Resets both tabs to the unselected colour and hides both panels; each tab click calls it
     * first and then selects one.
     */
    private void initState () {
        tv_two.setTextColor(Color.BLUE);
        tv_one.setTextColor(Color.BLUE);
        ll_current.setVisibility(View.GONE);
        ll_io.setVisibility(View.GONE);
    }

    @Override
    public void onClick (View view) {
        switch (view.getId()) {
        case R.id.tv_one:
            initState();
            ll_current.setVisibility(View.VISIBLE);
            tv_one.setTextColor(Color.RED);
            page = 1;
            // The next tick reads the newly shown page behind the wait dialog.
            isTip = true;
            break;
        case R.id.tv_two:
            initState();
            tv_two.setTextColor(Color.RED);
            ll_io.setVisibility(View.VISIBLE);
            page = 2;
            isTip = true;
            break;
        }
    }

    final TimerTask task = new TimerTask() {
        @Override
        public void run () {
            // Both cases differ only in the grid they fill and the error message they send. page
            // is read once per tick, so a click during a read takes effect on the next tick.
            if (!isStop) {
                switch (page) {
                case 1:
                    try {
                        handler.sendMessage(handler.obtainMessage(1));
                        setGrid();
                    } catch (Exception e) {
                        isStop = true;
                        LogModel.printEx("**SrfRealtimeActivity", e);
                        // Message 71 marks a value-grid failure, so its retry returns to page 1.
                        handler.sendMessage(handler.obtainMessage(71, e.toString()));
                    } finally {
                        // Cleared even when the read fails, so only a tab click or a retry shows
                        // the wait dialog again.
                        isTip = false;
                        handler.sendMessage(handler.obtainMessage(2));
                    }
                    break;
                case 2:// IO
                    try {
                        handler.sendMessage(handler.obtainMessage(1));
                        setIOGrid();
                    } catch (Exception e) {
                        isStop = true;
                        LogModel.printEx("**SrfRealtimeActivity", e);
                        handler.sendMessage(handler.obtainMessage(72, e.toString()));
                    } finally {
                        isTip = false;
                        handler.sendMessage(handler.obtainMessage(2));
                    }
                    break;
                }
            }

        }
    };// timeTask

    /*******************************************************************************************
     * io
     * ****************************************************************************************/
    String[] names = {"MAIN,NORM,RSV4,RSV3,RSV2,RSV1,UB,ABS",
            "MGS,DRS,URS,SLSB,SLST,HRS\nPDR,HRS\nPDL,SPD", "RMGSS\nWERR,RWBK\nERR,预留,ESAO\n1/2,ESABK\n1/2,WSP\nDZ,WFU\nCACT,WSF\nLT",
            "预留,预留,UVR\nES,RAO\n1/2,RABK\n1/2,RUN,DN,UP"};

    /**
     * Reads two values and joins their text, which must hold at least eight hex characters: four
     * two-character bytes, one per group in names. Each group lists eight comma-separated labels,
     * and \n breaks a label over two lines, giving 32 lamps. A shorter string throws
     * StringIndexOutOfBoundsException and non-hex text throws NumberFormatException; the task
     * reports either one as message 72.
     */
    private void setIOGrid () throws Exception {
        String data = EsRFG.read("0F29", 1) + EsRFG.read("0F2A", 1);
        List<IOEntity> entityList = new ArrayList<>();
        for (int i = 0; i < 4; i++) {// 4种
            String[] strings = names[i].split(",");
            // Byte i is characters 2i and 2i+1, so "A5" gives 165, binary 10100101.
            int temp = Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
            for (int n = 0; n < 8; n++) {// 8个
                IOEntity entity = new IOEntity();
                // Label n goes with bit 7 - n, so n = 0 tests the top bit and n = 7 the lowest;
                // for 165 the set bits 7, 5, 2 and 0 fall on labels n = 0, 2, 5 and 7.
                entity.setLamp(EsModel.isBitV1(temp, 7 - n));
                entity.setName(strings[n]);
                entityList.add(entity);
            }
        }
        final IOAdapter adapter = new IOAdapter(this, entityList);
        // Posted to the main thread, which alone may change views; a fresh adapter replaces the
        // grid on every tick.
        handler.post(new Runnable() {
            @Override
            public void run () {
                gv_io.setAdapter(adapter);
            }
        });
    }

    /*******************************************************************************************
     * gv
     * ****************************************************************************************/
    private void setGrid () throws Exception {
        // Builds the eleven entries of the value grid in display order; the first exception leaves
        // the grid as it was.
        List<StateEntity> entityList = new ArrayList<>();

        // 扶梯速度 temp26
        StateEntity entity = new StateEntity();
        entity.setName("扶梯速度（URS侧）：");
        String data26 = EsRFG.read("0F26", 1);
        // The three speeds pass their raw text to NumberUtils.getDecimal with 3 and 3 and append
        // m/s.
        String temp26 = NumberUtils.getDecimal(data26, 3, 3);
        entity.setInfo(temp26 + " m/s");
        entityList.add(entity);

        // 左侧扶手带 temp27
        entity = new StateEntity();
        entity.setName("左扶手带速度：");
        String data27 = EsRFG.read("0F27", 1);
        String temp27 = NumberUtils.getDecimal(data27, 3, 3);
        entity.setInfo(temp27 + " m/s");
        entityList.add(entity);

        // 右扶手带速度 temp28
        entity = new StateEntity();
        entity.setName("右扶手带速度：");
        String data28 = EsRFG.read("0F28", 1);
        String temp28 = NumberUtils.getDecimal(data28, 3, 3);
        entity.setInfo(temp28 + " m/s");
        entityList.add(entity);

        // URS的DUTY temp30
        entity = new StateEntity();
        entity.setName("URS的DUTY：");
        String data30 = EsRFG.read("0E30", 1);
        // The duty and angle entries show the base-16 value as a plain number, so "4B" gives 75 %.
        int temp30 = Integer.parseInt(data30, 16);
        entity.setInfo(temp30 + " %");
        entityList.add(entity);

        // DRS的DUTY temp31
        entity = new StateEntity();
        entity.setName("DRS的DUTY：");
        String data31 = EsRFG.read("0E31", 1);
        int temp31 = Integer.parseInt(data31, 16);
        entity.setInfo(temp31 + " %");
        entityList.add(entity);

        // URS相位角 temp32
        entity = new StateEntity();
        entity.setName("URS相位角：");
        String data32 = EsRFG.read("0E32", 1);
        int temp32 = Integer.parseInt(data32, 16);
        entity.setInfo(temp32 + " 度");
        entityList.add(entity);

        // 左扶手带传感器DUTY temp33
        entity = new StateEntity();
        entity.setName("左扶手带传感器DUTY：");
        String data33 = EsRFG.read("0E33", 1);
        int temp33 = Integer.parseInt(data33, 16);
        entity.setInfo(temp33 + " %");
        entityList.add(entity);

        // 右扶手带传感器DUTY temp34
        entity = new StateEntity();
        entity.setName("右扶手带传感器DUTY：");
        String data34 = EsRFG.read("0E34", 1);
        int temp34 = Integer.parseInt(data34, 16);
        entity.setInfo(temp34 + " %");
        entityList.add(entity);

        // 上部梯级缺失传感器DUTY temp35
        entity = new StateEntity();
        entity.setName("上部梯级缺失传感器DUTY：");
        String data35 = EsRFG.read("0E35", 1);
        int temp35 = Integer.parseInt(data35, 16);
        entity.setInfo(temp35 + " %");
        entityList.add(entity);

        // 下部梯级缺失传感器DUTY temp36
        entity = new StateEntity();
        entity.setName("下部梯级缺失传感器DUTY：");
        String data36 = EsRFG.read("0E36", 1);
        int temp36 = Integer.parseInt(data36, 16);
        entity.setInfo(temp36 + " %");
        entityList.add(entity);

        //temp1C
        entity = new StateEntity();
        entity.setName("制停距离：");
        String data1C = EsRFG.read("0F1C", 1);
        int temp1C = Integer.parseInt(data1C, 16);
        // Zero is shown as N/A rather than 0 mm; any other value is shown in mm, so "2C" gives 44
        // mm.
        if (temp1C == 0x00) {
            entity.setInfo("N/A");
        } else {
            entity.setInfo(temp1C + " mm");
        }
        entityList.add(entity);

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
            if (isFinishing()) {
                return;
            }
            // Unlike failures in the ticks, a failure while showing a dialog or toast is only
            // logged, so the main thread keeps running.
            try {
                switch (msg.what) {
                // 显示alert
                case 1:
                    // Each new wait dialog replaces the reference in dialog, so message 2 cancels
                    // the latest one.
                    if (isTip) {
                        dialog = MyProgressDialog.showAlertDialog(SrfRealtimeActivity.this,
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
                    CustomDialog.showAlertDialog(SrfRealtimeActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry), getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive () {
                                    // Retry after a value-grid failure resumes page 1 behind the
                                    // wait dialog; the visible tab is left as it is.
                                    page = 1;
                                    isStop = false;
                                    isTip = true;
                                }

                                @Override
                                public void clickNegative () {
                                    finish();
                                }
                            });
                    break;
                case 72:
                    CustomDialog.showAlertDialog(SrfRealtimeActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry), getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive () {
                                    // Retry after a lamp-grid failure resumes page 2 in the same
                                    // way.
                                    page = 2;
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
                    CustomDialog.showAlertDialog(SrfRealtimeActivity.this, LogModel.getMsg(msg),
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
                    Toast.makeText(SrfRealtimeActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                    break;
                }
            } catch (Exception e) {
                LogModel.printEx("**SrfRealtimeActivity", e);
            }

        }
    }; // final Handler handler

    // -------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy () {
		// Stops further ticks; a tick already running finishes, and the isFinishing check drops
		// its messages.
		if (timer != null) timer.cancel();
        super.onDestroy();
        isStop = true;
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Kept so that onResume restarts only ticks that the pause stopped.
        wasPolling = !isStop;
        isStop = true;
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Restarts reads when the screen returns to the foreground, unless a failed read had
        // already stopped them.
        if (wasPolling) {
            wasPolling = false;
            isStop = false;
        }
    }

}
