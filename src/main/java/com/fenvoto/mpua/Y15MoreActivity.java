/*
 * Screen offering extra remedy functions: it reveals buttons according to what remedy data exists
 * for the current unit and opens the matching screens. Work runs off the main thread in three
 * ways: a HandlerThread named "remedy" handles queued jobs (code 1 runs prepare, code 2 collects
 * base data), pull-to-refresh starts prepare on a new thread, and the MPA button starts its own
 * thread. These threads report back by sending codes to the main-looper handler, which changes
 * button state, shows or hides a progress dialog and shows messages. initEvents must create the
 * HandlerThread before anything is sent to childHandler, and onDestroy stops it.
 */
package com.fenvoto.mpua;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.DbRemedy;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.activity.RemedyAdActivity;
import com.fenvoto.mpua.activity.RemedyDrF1Activity;
import com.fenvoto.mpua.activity.Y15QualityActivity;
import com.fenvoto.mpua.activity.Y15TestActivity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.YTConstants;

/**
 * 补救功能
 */

public class Y15MoreActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * 诊断地址
     */
    private Button bt_address;
    /**
     * 数据采集
     */
    private Button bt_base;
    /**
     * Dr F1
     */
    private Button bt_dr_f1;
    /**
     * 电梯版本Mpa(MpaSf1,MpaSf2)
     */
    private Button bt_mpa;
    /**
     * childHandler runs on handlerThread's looper, so jobs sent to it run one at a time in send
     * order; both are null until initThread runs.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;

    /**
     * UI handler
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued when the activity is finishing are ignored, so late results
            // from background threads do not touch its views.
            if (isFinishing()) {
                return;
            }
            try {
                // Codes 1 and 2 disable and enable the MPA button; 3, 4 and 5 reveal the address,
                // MPA and Dr F1 buttons; 61 and 62 show and hide the progress dialog; 80 shows a
                // dialog and 90 a long toast. Any other code does nothing.
                switch (msg.what) {
                    case 1:
                        bt_mpa.setEnabled(false);
                        break;
                    case 2:
                        bt_mpa.setEnabled(true);
                        break;
                    case 3:
                        bt_address.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        bt_mpa.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        bt_dr_f1.setVisibility(View.VISIBLE);
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        // The toast text is taken out of the message by LogModel.getMsg, whereas
                        // code 80 passes the whole message to DialogUtils.
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15MoreActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Listeners can only be attached after initView has looked up the buttons; a failure in
        // any step is only logged, and the later steps are skipped.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15MoreActivity",e);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        String olmGroup=new SharedUser(mContext).getGroup();
        // This runs on every resume, so for group 12 or 4 the MPA button is hidden each time the
        // screen returns.
        if("12".equals(olmGroup)||"4".equals(olmGroup)){
            bt_mpa.setVisibility(View.GONE);
        }
    }

    private void initView() {
        bt_dr_f1 = (Button) findViewById(R.id.bt_dr_f1);
        bt_mpa = (Button) findViewById(R.id.bt_mpa);
        bt_address = (Button) findViewById(R.id.bt_address);
        // The address button starts hidden and is shown only when prepare finds remedy data and
        // sends code 3.
        bt_address.setVisibility(View.GONE);
        bt_base = (Button) findViewById(R.id.bt_base);
        final Button bt_quality = (Button) findViewById(R.id.bt_quality);
        bt_quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Y15QualityActivity.jump(mContext);
            }
        });
        final Button bt_test = (Button) findViewById(R.id.bt_test);
        bt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Y15TestActivity.jump(mContext);
            }
        });
    }

    private void initListener() {
        bt_mpa.setOnClickListener(this);
        bt_address.setOnClickListener(this);
        bt_base.setOnClickListener(this);
        bt_dr_f1.setOnClickListener(this);
    }

    private void initThread() {
        handlerThread = new HandlerThread("remedy");
        handlerThread.start();

        // Returning false lets the Handler's own handleMessage run as well, which is the default
        // no-op here.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if(isFinishing())
                    return false;
                switch (message.what) {
                    case 1:
                        prepare();
                        break;
                    case 2:
                        LogModel.i("YT**Y15MoreActivity","0002");
                        // Code 61 and the code 62 in the finally block wrap the collection in a
                        // progress dialog, which is hidden after both success and failure.
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            //采"电梯数据1基地址"
                            new Addr15API(Y15MoreActivity.this).collectBase("2",1);
                        } catch (Exception e) {
                            LogModel.printEx("YT**Y15MoreActivity",e);
                            handler.sendMessage(handler.obtainMessage(90,e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void initSwipe() {
        //可拖拽刷新监听
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // The spinner is drawn scaled and comes to rest 400 pixels from the top.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare runs on a new thread rather than through childHandler, so a refresh can
                // overlap a prepare that is already queued there.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        // Stopping the spinner is posted to the main-looper handler because views
                        // must be changed on the UI thread; the 100 ms delay starts after prepare
                        // returns.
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
        initTitle(getString(R.string.more));
        setTitle(null,handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        // initThread has to come before this send because it creates childHandler; code 1 then
        // runs prepare on the remedy thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /**
     * 加载已存在的补救提示
     */
    private void prepare() {
        try {
            startRead(handler);

            String mfg= Y15Model.getNumY15();

            LogModel.i("YT**Y15MoreActivity","001");
            // A match on the "load_remedy" check sends code 4 to reveal the MPA button; onInfo is
            // empty, so status reports are ignored.
            DbRemedy.checkMfg1(mContext,mfg,"load_remedy", new DbRemedy.CallBack() {
                @Override
                public void onInfo(int code, String info) {

                }

                @Override
                public void onResult(boolean isHave, List list) {
                    if(isHave){
                        LogModel.i("YT**Y15MoreActivity","1001");
                        handler.sendMessage(handler.obtainMessage(4));
                    }
                }
            });


            String[] account = YTConstants.SIMULATE_DR_FAULT;
            String getAccount=new SharedUser().getUser();
            // The Dr F1 check is made only for accounts listed in YTConstants.SIMULATE_DR_FAULT,
            // and a match sends code 5 to reveal the Dr F1 button.
            if (Arrays.asList(account).contains(getAccount)) {
                LogModel.i("YT**Y15MoreActivity","2001");
                DbRemedy.checkMfg1(mContext, mfg, "simulate_dr_fault", new DbRemedy.CallBack() {
                    @Override
                    public void onInfo(int code, String info) {
                    }

                    @Override
                    public void onResult(boolean isHave, List list) {
                        if (isHave){
                            LogModel.i("YT**Y15MoreActivity", "2002");
                            handler.sendMessage(handler.obtainMessage(5));
                        }
                    }
                });
            }

            //如果有补救，就显示补救地址按钮。
            LogModel.i("YT**Y15MoreActivity","002");
            // The bundle carries isRemedy and count; the address button passes the same
            // "remedy_content1" key to RemedyAdActivity as its tab.
            Bundle bundle= RemedyModel.checkRemedy(mContext,mfg,"remedy_content1");
            boolean isRemedy=bundle.getBoolean("isRemedy");
            int count=bundle.getInt("count");
            if(isRemedy)
            	handler.sendMessage(handler.obtainMessage(3));
            // The summary toast is sent whether or not remedy data exists, for example
            // "remedy1,true,2".
            handler.sendMessage(handler.obtainMessage(90,"remedy1,"+isRemedy+","+count));
        } catch (final Exception ee) {
            // A failure stops the checks that remain and is shown as a toast with the exception
            // text.
            LogModel.printEx("YT**Y15MoreActivity",ee);
            handler.sendMessage(handler.obtainMessage(90,ee.toString()));
        }

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_address: {
                //补救地址按钮
                Intent i = new Intent(this, RemedyAdActivity.class);
                i.putExtra("tab","remedy_content1");
                startActivity(i);
                break;
            }
            case R.id.bt_base: {
                //采基地址
                DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                        .setMessage("电梯是否正常运行？")
                        .setPositive("是")
                        .setNegative("否")
                        .addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                                //完成了，去采数据
                                LogModel.i("YT**Y15MoreActivity", "p1");
                                // Only the positive answer queues code 2, so the base data is
                                // collected on the remedy thread; a negative answer only logs.
                                childHandler.sendMessage(childHandler.obtainMessage(2));
                            }

                            @Override
                            public void clickNegative(View v) {
                                LogModel.i("YT**Y15MoreActivity", "n1");
                            }
                        })
                        .create();
                dialogInfo.show();
                dialogInfo.setSize(mContext);
                break;
            }
            case R.id.bt_dr_f1:
                RemedyDrF1Activity.jump(mContext);
                break;
            case R.id.bt_mpa: {
                //加载MPA结果
                new Thread() {
                    @Override
                    public void run() {
                        handler.sendMessage(handler.obtainMessage(10, ""));
                        try {
                            startRead(handler);
                            //校验MPASF1
                            Bundle u8Bundle = Y15Model.getU8(false);
                            String tempName=u8Bundle.getString("name");
                            boolean isGoon=true;
                            if(!TextUtils.isEmpty(tempName)){
                                // The name is checked by its first five and first eight
                                // characters: "MPASF1R0" starts with MPASF and sorts before
                                // "MPASF2RE" because '1' is less than '2', so it gets the dialog
                                // instead, while "MPASF2RF" continues. A name shorter than five
                                // characters, or one starting with MPASF but shorter than eight,
                                // throws, and the catch shows the exception in a dialog.
                                String prefix = tempName.substring(0, 5);
                                if ("MPASF".equals(prefix) && "MPASF2RE".compareTo(tempName.substring(0, 8)) > 0) {
                                    //旧mpasf1
                                    isGoon = false;
                                }
                            }
                            if (isGoon) {
                                //check flag
                                String flag_data = Y15RW.readAddr(8389678L, 2);
                                StringBuilder str = new StringBuilder();
                                for (int i = 0; i < 2; i++) {
                                    // Characters 6 to 9 of the reply are read as two hex pairs and
                                    // each pair becomes one character, so "4142" would give "AB".
                                    str.append((char) Integer.parseInt(flag_data.substring(6, 10).substring(i * 2, i * 2 + 2), 16));
                                }
                                str.toString();
                                Intent intent = new Intent(Y15MoreActivity.this, RemedyMpaActivity.class);
                                // The MPA screen opens only when the name check passed.
                                startActivity(intent);
                            } else {
                                // The dialog text wraps the whole u8 bundle between two localized
                                // strings.
                                handler.sendMessage(handler.obtainMessage(80, Messages.getString("RemedyActivity.18") + u8Bundle + Messages.getString("RemedyActivity.19")));
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        }
                    }
                }.start();
            }

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // handlerThread is null if initEvents never ran; quit() stops its looper and drops any
        // jobs still queued.
        if(null!=handlerThread)
            handlerThread.quit();
    }
}
