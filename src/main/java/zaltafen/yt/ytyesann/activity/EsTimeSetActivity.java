/*
 * Shows the device clock and sets it. A Timer reads the device time every 800 ms and stores the
 * raw string in getTime, then posts message 0 so the main handler formats it into tv_time. Two
 * buttons queue jobs on a worker HandlerThread. bt_correct fetches server time and caches it in
 * SharedFlag. bt_set writes a time to the device: the live server time when online, or else the
 * phone's own time if it agrees with the cached server time. isStop pauses the timer's reads while
 * the screen is paused and while a write is in progress. Results reach the UI as handler codes 0,
 * 11, 61, 62, 80 and 90.
 */
package zaltafen.yt.ytyesann.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.read.ReadModel;
import zaltafen.yt.ytyesann.model.EsMPUG;

/**
 * @标题：维修業務-YES ANN-设置时间
 * @描述：计算手机的执行时间和时间，改为时间一致
 */
public class EsTimeSetActivity extends BaseEsActivity implements View.OnClickListener {

    private TextView tv_time;
    private Button bt_correct, bt_set;
    /**
     * Runs on its own Timer thread, separate from both the main thread and the worker
     * HandlerThread.
     */
    private Timer time1 = new Timer();
    private boolean isStop = false;
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * The last raw 14-character device time. The timer thread writes it and the main handler reads
     * it.
     */
    private String getTime;

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // While isStop is set the read is skipped, but message 0 is still posted, so the
                // display keeps showing the last value.
                if (!isStop) {
                    getTime = EsMPUG.getTime();
                }
                handler.sendMessage(handler.obtainMessage(0, "flush"));
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }

        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.es_time;
    }

    @Override
    protected void initViews() {
        super.initViews();
        tv_time = findViewById(R.id.tv_time);
        bt_correct = findViewById(R.id.bt_correct);
        bt_set = findViewById(R.id.bt_set);

        setTitle(getString(R.string.es_time), handler);


    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The first read comes after 1000 ms and then every 800 ms at a fixed delay, so a slow
        // read pushes the next one back.
        time1.schedule(task, 1000, 800);
        initThread();
        bt_set.setOnClickListener(this);
        bt_correct.setOnClickListener(this);
    }

    private void initThread() {
        // 新建HandlerThread
        handlerThread = new HandlerThread("record");
        // 开启一个线程
        handlerThread.start();
        // 新建Handler
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                try {
                    switch (message.what) {
                        case 1:
                            correctTime(EsTimeSetActivity.this);
                            break;
                        case 2:
                            getServerTime();
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from either job is shown as a toast through code 90.
                    LogModel.printEx("YT**FormESOther", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bt_correct:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_set:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
        }
    }

    private void getServerTime() {

        try {
            handler.sendMessage(handler.obtainMessage(61));
            // The cached value is the offline fallback that correctTime uses to check the phone
            // clock.
            String server_time = ReadModel.getServiceTime(this);
            SharedFlag sf = new SharedFlag(this);
            sf.setServerTime(server_time);
            handler.sendMessage(handler.obtainMessage(80, bt_correct.getText().toString() + getString(R.string.successfully)));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    private void correctTime(Context context) throws Exception {
        // Stops the timer's device reads during the write. The finally block clears the flag
        // again, even on the early returns.
        isStop = true;
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //只有线上有网就取服务器时间没有就无需修改直接读
            String server_time = null;
            // When the network is up, the fetched server time is used directly and no tolerance
            // check is made.
            if (YTModel.isNetWorkConnected(context)) {
                server_time = ReadModel.getServiceTime(context);
                LogModel.i("YT**FormESOther", "1server_time:" + server_time);
            }
            Date dateNow;
            if (server_time == null) {
                SharedFlag sf = new SharedFlag(this);
                server_time = sf.getServerTime();
                LogModel.i("YT**FormESOther", "2server_time:" + server_time);
                // Codes sent with message 11: "001" means no cached time, "002" means the phone
                // clock is out of tolerance and "003" means no date. Each one asks the user to
                // fetch server time.
                if (server_time == null || server_time.length() == 0) {
                    handler.sendMessage(handler.obtainMessage(11, "001"));
                    return;
                } else {//有同步才能修改，手机时间与同步的服务器时间相差过大时无法校正
                    // The cached time only checks the phone clock. Example: cached 10:00:00 and
                    // phone 10:00:30 give a difference of 30000 ms. If that is within
                    // TIME_TOLERANCE, the phone's current time is what gets written.
                    dateNow = sdf.parse(server_time);
                    if (dateNow != null) {
                        long timeDifference = Math.abs(dateNow.getTime() - new Date().getTime());
                        LogModel.i("YT**FormESOther", "timeDifference:" + timeDifference);
                        if (timeDifference > YTConstants.TIME_TOLERANCE) {

                            handler.sendMessage(handler.obtainMessage(11, "002"));
                            return;
                        }
                        dateNow = new Date();
                    }

                }
            } else {//server_time获取成功
                dateNow = sdf.parse(server_time);
            }

            if (dateNow == null) {
                handler.sendMessage(handler.obtainMessage(11, "003"));
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateNow);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is padded to two
            // digits, for example "03" for Tuesday.
            String weekNow = String.format("%02d", calendar.get(Calendar.DAY_OF_WEEK));
            String oldData = EsMPUG.getTime();
            sdf = new SimpleDateFormat("yyMMddHHmmss");
            String timeNow = sdf.format(dateNow);
            // Builds the 14-character device format yyMMdd + weekday + HHmmss. For example,
            // "YYMMDDhhmmss" on a Tuesday becomes "YYMMDD03hhmmss".
            String time = timeNow.substring(0, 6) + weekNow + timeNow.substring(6, 12);
            LogModel.i("YT**FormESOther", "time:" + time);
            EsMPUG.modifyTime(time);
            // The device time is read back 2 s after the write, and the old and new values are
            // logged together under the device number.
            Thread.sleep(2000);
            String mfg = EsMPUG.getNumES();
            String newData = EsMPUG.getTime();
            LogCollect.collect(context, "0019", mfg, "es2," + oldData + "," + newData);
            handler.sendMessage(handler.obtainMessage(80, bt_set.getText().toString() + getString(R.string.successfully)));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (isFinishing()) {
                // Messages that arrive while the activity is finishing are dropped.
                super.handleMessage(message);
                return;
            }
            try {
                switch (message.what) {
                    case 0:
                        // Only a 14-character value is shown. Characters 6–7 are the weekday and
                        // are skipped, and "20" is added in front of the year, so "YYMMDD03hhmmss"
                        // is shown as "20YY-MM-DD hh:mm:ss".
                        if (getTime != null && getTime.length() == 14) {
                            String time = "20" + getTime.substring(0, 2) + "-" +
                                    getTime.substring(2, 4) + "-" + getTime.substring(4, 6)
                                    + " " + getTime.substring(8, 10) + ":"
                                    + getTime.substring(10, 12) + ":" + getTime.substring(12, 14);
                            tv_time.setText(time);
                        }
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(EsTimeSetActivity.this, message);
                        break;
                    case 11:
                        // Makes the network-time button visible so the user can fetch and cache a
                        // server time, which the next set attempt needs.
                        bt_correct.setVisibility(View.VISIBLE);
                        CustomDialog.showAlertDialog(
                                EsTimeSetActivity.this,
                                "请打开网络、至网络好的地方，点击 " +
                                        EsTimeSetActivity.this.getString(R.string.network_correct_time) +
                                        " 按钮，获取服务器时间-" + LogModel.getMsg(message),
                                EsTimeSetActivity.this.getString(R.string.confirm),
                                null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 90:
                        Toast.makeText(EsTimeSetActivity.this, "" + YTModel.getMsg(message), Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**FormESOther", e);
                // An exception inside this handler is posted back to it as a toast message.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }

        }

    };


    @Override
    public void onResume() {
        super.onResume();
        // Resumes device reads. The Timer itself keeps running while paused and only skips the
        // read.
        isStop = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting drops any queued set or correct jobs. The timer is cancelled and nulled, and
        // isStop blocks any tick that is still running.
        handlerThread.quit();
        if (time1 != null) {
            time1.cancel();
            time1 = null;
        }
        isStop = true;
    }
}
