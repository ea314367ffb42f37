/*
 * Drives a PCB-number change for a Y15 unit as a task step: it reads the unit, fetches a remedy
 * from a server, applies it, and records the outcome both in a local table and on the task. Button
 * clicks and pull-to-refresh queue numbered messages on a background HandlerThread, whose callback
 * runs the read (R), get (G) and set (S) steps one at a time. Those steps report back only by
 * posting numbered messages to the main-thread handler, which makes every view change. Fields such
 * as mfg, bundle, msg_content and isNetError carry state between steps: G reuses the bundle built
 * by R, and S needs the msg_content stored by G.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.view.dialog.DialogInfo;

import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Y15 PCB
 */
public class Y15PcbActivity extends LocalY15Activity implements View.OnClickListener {

    private TextView tv_info;
    private Button bt_start,bt_sync,bt_set;
    private TextView tv_msg;
    /**
     * mfg is the number read from the unit in stepRead, while tCode, tSeq and tMfg come from the
     * launching intent; stepRead refuses to continue unless mfg equals tMfg.
     */
    private String mfg,tCode,tSeq,tMfg;
    private String name;
    private String msg_content;
    /**
     * Background thread whose looper runs every device and network step, so the main thread never
     * blocks on them; it is quit in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Receives what codes 0 to 3 (prepare, R, G, S); a single looper runs them in arrival order,
     * so a second click waits until the running step ends.
     */
    private @SuppressLint("HandlerLeak")
    Handler childHandler;
    /**
     * Request parameters built in stepRead and reused unchanged by getData when the sync button is
     * pressed later.
     */
    private Bundle bundle;
    /**
     * Split from the intent's data extra, so "A#B" gives pcb_old "A" and pcb_new "B"; both are
     * written into every task record by save.
     */
    private String pcb_old,pcb_new;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_pcb;
    }

    @Override
    protected void initViews() {
        super.initViews();

        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e){
            LogModel.printEx("YT**Y15PcbActivity",e);
        }
    }

    private void initSwipe() {
        // The spinner is cleared 100 ms after prepare returns, via the main handler, because
        // SwipeRefreshLayout must be changed on the UI thread.
        final SwipeRefreshLayout srl = (SwipeRefreshLayout)findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs on childHandler, so the pull-to-refresh read is queued behind the R/G/S
                // steps instead of overlapping them.
                childHandler.post(new Runnable() {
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
                });
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        // The order matters: initThread must create childHandler before the sendMessage below, and
        // initData fills the intent fields that the later steps compare against.
        initData();
        initThread();
        // What code 0 makes the background thread run prepare, which performs an initial read as
        // soon as the page opens.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        tCode = intent.getStringExtra("tCode");
        name = intent.getStringExtra("name");
        tSeq = intent.getStringExtra("tSeq");
        tMfg = intent.getStringExtra("tMfg");
        LogModel.i("YT**Y15PcbActivity","name,"+name);
        // If the data extra has no '#', strings[1] throws; the catch shows the error as a toast
        // (what 90), and pcb_new stays unset.
        if(data != null){
            try {
                String[] strings = data.split("#");
                pcb_old = strings[0];
                pcb_new = strings[1];
            } catch (Exception e){
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }

        try{
            initTitle(name);
            setTitle(null, handler);
        } catch (Exception e){
            LogModel.printEx("YT**Y15PcbActivity",e);
        }

    }

    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        bt_start = (Button) findViewById(R.id.bt_start);
        bt_sync = (Button) findViewById(R.id.bt_sync);
        bt_set = (Button) findViewById(R.id.bt_set);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
    }

    private void initListener() {

        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The cast holds only because this listener is attached to the three buttons alone; the
        // button text becomes the recorded log entry.
        Button bt = (Button) view;
        RecordLog.record(mContext,new RecordLog("Y15PcbA",bt.getText().toString(),LOG_TAG));
        switch (view.getId()) {
            case R.id.bt_start:
                // Start clears old output and hides sync and set, which are shown again only by
                // what 11 or 12 after a network failure.
                tv_info.setText("");
                bt_sync.setVisibility(View.GONE);
                bt_set.setVisibility(View.GONE);

                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_sync:
                LogCollect.collectLog(mContext, "0035", LOG_TAG, "作番对策手动同步");
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_set:
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;

        }

    }

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();

        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Returning early here also skips the finally block, so no hide-progress message
                // is posted once the activity is finishing.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            // Each step first posts what 61 to show a blocking progress dialog;
                            // the finally below always posts 62 to hide it, whether the step
                            // succeeds or throws.
                            handler.sendMessage(handler.obtainMessage(61,name + " (R)\n" + getString(R.string.please_wait)+"\n\n"+"请勿退出此页面，直至提示成功"));
                            stepRead();
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61,name + " (G)\n" + getString(R.string.please_wait)+"\n\n"+"请勿退出此页面，直至提示成功"));
                            getData();
                            break;
                        case 3:
                            handler.sendMessage(handler.obtainMessage(61,name + " (S)\n" + getString(R.string.please_wait)+"\n\n"+"请勿退出此页面，直至提示成功"));
                            setParam();
                            break;

                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15PcbActivity",e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }


    /**
     * Main-thread handler and the only place that touches views: 61/62 show or hide progress, 1
     * fills tv_msg, 11/12/21 fill tv_info (11 and 12 also reveal the sync or set button), 80 shows
     * a dialog, 81 shows a confirm dialog that closes the page, and 90 shows a toast.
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
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 1:
                        tv_msg.setText(LogModel.getMsg(msg));
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81:
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(msg.obj.toString())
                                .setPositive(getString(R.string.confirm))
                                .setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        // Confirming an 81 dialog ends the activity; it is used
                                        // both for the board mismatch and for both success
                                        // endings.
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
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
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15PcbActivity",e);
                // A failure while updating the UI is posted back to this same handler as a toast
                // rather than being rethrown.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));

            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quit drops any step messages still queued, so a pending R, G or S does not run after
            // the page is destroyed.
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

    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            // startRead is inherited and takes the main handler so it can post its own results;
            // the finally hides the progress dialog even when the read throws.
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15PcbActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Set in stepRead when fetching the token fails; it is cleared only at the next stepRead, so a
     * later manual sync still sees true and reveals the set button.
     */
    private boolean isNetError;

    //发送备注内容
    private void stepRead() throws Exception {
        isNetError = false;

        // The number read from the unit must match tMfg from the intent; a missing tMfg never
        // matches, so the step stops with an exception.
        mfg = Y15Model.getNumY15();
        if(!mfg.equals(tMfg)){
            throw new Exception("作番不匹配，请返回重试");
        }

        String pcb = Y15Model.getPcbNo();

        // An empty PCB number passes this check; a non-empty one that differs from pcb_old is
        // recorded with status 2 and ends the page through what 81 without calling the server.
        if(!pcb.isEmpty() && !pcb.equals(pcb_old)){
            save("2,"+pcb+",板号不一致");
            handler.sendMessage(handler.obtainMessage(81,getString(R.string.pcb_code_error_1)));
            return;

        }

        StringBuilder sb = new StringBuilder();
        String u8 = Y15Model.getU8(false).getString("name");
        sb.append(" U8 : ");
        sb.append(u8);
        String u40 = Y15Model.getU40(false).getString("name");
        sb.append("\nU40 : ");
        sb.append(u40);
        sb.append("\nPCB : ");
        sb.append(pcb);

        // Both checks only add prompts to the summary text; neither stops the step.
        if(!Y15Model.isEStop()){
            sb.append("\n");
            sb.append(getString(R.string.estop_confirm));
        }

        // Chip type 32 skips the DIP switch prompt, matching setParam, where that chip type also
        // skips the MPU restart.
        if(MyApplication.getInstance().getChipType() != 32 && !Y15Model.isSW1()){
            sb.append("\n");
            sb.append(getString(R.string.dip_sw1_on));
        }

        handler.sendMessage(handler.obtainMessage(1,sb.toString()));


        // remark carries the target number pcb_new; getData sends this bundle unchanged, including
        // when it is retried from the sync button.
        bundle = new Bundle();
        bundle.putString("mfg",mfg);
        bundle.putString("mpu_version",u8);
        bundle.putString("func","ModifyPcb");
        bundle.putString("remark",pcb_new);

        try{
            // Fetching a token acts as a connectivity check: on failure, what 11 reveals the sync
            // button, and the thrown message appears as a dialog through the catch in
            // childHandler.
            HttpApi.getToken(mContext);
        }catch (Exception e){
            isNetError = true;

            String info = "请至网络好的地方,点击 "+bt_sync.getText().toString()+" 按钮";
            handler.sendMessage(handler.obtainMessage(11,info));

            throw new Exception(info);
        }

        // On the normal path R runs G and then S on this same thread, so the sync and set buttons
        // are needed only after a network failure.
        getData();
        setParam();

    }

    private void getData() throws Exception{
        // A non-zero code becomes an exception whose text ends with that code; on code 0 the
        // returned msg_content is kept for setParam.
        Bundle bundleResult = RemedyModel.getDataFunc(mContext, bundle);
        int code = bundleResult.getInt("code");
        if (code != 0) {
            String message = bundleResult.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        } else {
            msg_content = bundleResult.getString("msg_content");

            // Only on a retry after the earlier token failure does this reveal the set button and
            // ask the user to press it, because the normal path calls setParam directly.
            if(isNetError){
                String info = "请点击 "+bt_set.getText().toString()+" 按钮";
                handler.sendMessage(handler.obtainMessage(12,info));

                handler.sendMessage(handler.obtainMessage(80,info));

            }
        }
    }

    private void setParam() throws Exception {
        // Without content from a successful getData, the user is told to press the sync button
        // first.
        if(msg_content == null || msg_content.isEmpty()){
            throw new Exception("请点击 "+bt_sync.getText().toString()+" 按钮");
        }

        startRead(handler);
        // Re-reads the unit, then checks the content against "07"; only when that check is true is
        // the unit restarted (or, on chip type 32, given a one-second wait) and the board saved,
        // giving result 10; otherwise nothing is saved and the page ends with result 11.
        if(RemedyModel.checkRemedyFunc(mContext, msg_content, "07")){
            if(MyApplication.getInstance().getChipType() == 32){
                TimeUnit.SECONDS.sleep(1);
            }else{
                Y15Model.restartMpu();
            }
            Thread.sleep(100);
            saveBoard();
            new Addr15API(mContext).collectBase("4", 0);

            handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful) + " (10)"));
        } else {
            handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful) + " (11)"));
        }
    }

    /*
        保存板信息
        */
    private void saveBoard() throws Exception {

        // Reads the PCB number after the restart, so the stored and displayed value is what the
        // unit now reports; the getNumY15 result is not used.
        SQLiteDatabase sql = MTDBHelper.getDBHelper(mContext).openLink();
        Y15Model.getNumY15();
        String pcb = Y15Model.getPcbNo();

        LogModel.i("YT**Y15PcbActivity","pcb,"+pcb);

        try {
                //删除旧数据
                String del1 = "delete from mpugb where mfg_no=? ";
                // Deleting by mfg before inserting keeps at most one mpugb row per unit number
                // written here.
                sql.execSQL(del1, new String[]{mfg});
                //保存
                ContentValues cv1 = new ContentValues();
                cv1.put("mfg_no", mfg);
                cv1.put("empl", new SharedUser(mContext).getUser());
                cv1.put("mpugb_no", pcb);
                cv1.put("keyin_date", TimeModel.getCurrentTime(20));
                sql.insert("mpugb", null, cv1);

        } finally {
            // The link is closed even when the delete or the insert throws, and the exception
            // still propagates to setParam.
            MTDBHelper.getDBHelper(mContext).closeLink();
        }

        {
            String u8 = Y15Model.getU8(false).getString("name");
            String u40 = Y15Model.getU40(false).getString("name");
            handler.sendMessage(handler.obtainMessage(1, " U8 : " + u8 + "\nU40 : " + u40 + "\nPCB : "+pcb));
        }

        // Status 0 means the unit now reports pcb_new and status 1 means it does not, e.g. old
        // "A", new "B", read "B" gives "0,B".
        if(!pcb.equals(pcb_new)){
            save("1,"+pcb);
        }else{
            save("0,"+pcb);
        }

    }

    private void save(String info) {
        //保存数据
        LogModel.i("YT**Y15PcbActivity",mfg+","+tCode);
        // Marks the task for this mfg and tCode with state "1" before the detail record is saved.
        TaskModel.updateTask(mContext,mfg,"1",tCode);

        TaskEntity entity = new TaskEntity();
        entity.setMfg(mfg);
        entity.setSeq(tSeq);
        entity.setCode(tCode);

        // Resulting line, e.g. old "A", new "B", info "0,B": "A,B,Y15,0,B"; the mismatch path adds
        // a third field, "2,<pcb>,<text>".
        entity.setData_up(pcb_old+","+pcb_new+",Y15,"+info);
        TaskModel.saveTaskData(mContext,entity);
    }
}
