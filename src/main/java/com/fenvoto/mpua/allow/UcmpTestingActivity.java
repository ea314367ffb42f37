/*
 * Runs a UCMP test screen for the Y15 device. On start, prepare() runs on a worker thread: it
 * reads a state byte and sends an overhaul write when that byte is not "05". A Timer then polls
 * one status byte every second to flash or re-enable the test button. The test button reads five
 * preconditions and the stored state, and sends the test write only when all of them match;
 * otherwise it names the first one to confirm. Worker threads report through numbered messages to
 * the main-looper handler, and the shared isStop flag pauses polling while other reads and writes
 * run.
 */
package com.fenvoto.mpua.allow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Messages;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.run.Y15OverhaulActivity;
import com.garrilin.view.dialog.DialogInfo;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class UcmpTestingActivity extends LocalY15Activity{
    private Timer timer;
    private Button bt_ucm_test,bt_overhaul,bt_fault,bt_reset;

    /**
     * Filled by readData() as decimal strings (1 and 5) or single bit characters (2 to 4), then
     * compared with "0" or "1" in the test button's thread.
     */
    private String precondition1,precondition2,precondition3,precondition4,precondition5;
    /**
     * Two hex characters set only by prepare(); if prepare() failed it stays null, and the test
     * button reports the cut-in message.
     */
    private String cutInState;
    /**
     * While true, each timer tick is skipped rather than queued; it is set around blocking reads
     * and writes and on pause, and cleared on resume.
     */
    private boolean isStop=false;

    @Override
    protected int getContentViewId() {
        return R.layout.y15_ucmp_testing;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initSwipe();
        initListener();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        disposeTitle();
        timer = new Timer();
        // The first poll runs 2000 ms after start and then every 1000 ms; the task is a field so
        // onDestroy() can cancel it along with the Timer.
        timer.schedule(task, 2000, 1000);
    }

    public static void jump(Context context){
        Intent intent=new Intent(context, UcmpTestingActivity.class);
        context.startActivity(intent);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare() sleeps and does blocking reads, so it runs off the main thread; the
                // spinner is stopped through the handler 100 ms later because views must change on
                // the main thread.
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

    private void disposeTitle() {
        initTitle("UCMP " + getString(R.string.testing));
        setTitle(null, handler);
        // The title back button sends message 1, the same as the hardware back key in onKeyDown(),
        // so both show the reset confirmation dialog.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                handler.sendMessage(handler.obtainMessage(1));
            }
        });

        new Thread(){
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }

    private void prepare(){
        try{
            LogModel.i("YT**UcmpTestingActivity","prepare");
            // Holding isStop keeps the timer from polling during the sleep and reads; the finally
            // block clears it even after an error.
            isStop = true;
            Thread.sleep(1000);
            startRead(handler);

            // substring(6,8) takes the characters at index 6 and 7 of the returned string; a
            // shorter reply throws, and the catch block shows it as a toast through message 90.
            cutInState = Y15RW.readAddr(4223279L, 1).substring(6,8);
            // The overhaul write is sent only when the state is not already "05", which is the
            // value the test button later requires.
            if (!cutInState.equals("05")){
                Y15RW.overhaulRW(4223440L, "8000FFFF", 4223408L, 18);
            }
        }catch(Exception ex){
            LogModel.printEx("YT**UcmpTestingActivity", ex);
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        }finally{
            isStop = false;
        }

    }
    @Override
    public void onPause() {
        // onResume clears isStop again.
        isStop = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling both the Timer and its task stops further runs; setting the fields to null
        // makes a repeated call skip these blocks.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            LogModel.i("YT**UcmpTestingActivity", "timer");
        }
        if (task != null) {
            task.cancel();
            task = null;
            LogModel.i("YT**UcmpTestingActivity", "task");
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity stays open until the user answers the
        // dialog opened by message 1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.sendMessage(handler.obtainMessage(1));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initView(){
        bt_ucm_test = findViewById(R.id.bt_ucm_test);
        bt_overhaul = findViewById(R.id.bt_overhaul);
        bt_fault = findViewById(R.id.bt_fault);
        bt_reset = findViewById(R.id.bt_reset);
        TextView tv_hint = findViewById(R.id.tv_show);

        // The step text takes the button labels from the same string resources the buttons use, so
        // the two stay in step.
        String hint="二、电梯测试步骤：\n" +
                "1、点击 "+getString(R.string.maintain)+" 按钮，电梯切入调试运行开关\n" +
                "2、点击 "+getString(R.string.ucmp_test)+" 按钮，必须在30秒之内将HDR插件 (无机房操作柜UCM插件) 拔出，否则测试失败。\n" +
                "3、点击 "+getString(R.string.maintain)+" 按钮，跳转调试运行页面，选择上行。\n" +
                "4、当电梯离开门区位置时，电梯检出UCM故障急停，电梯禁止再运行，点击"+getString(R.string.fault_show1)+" 按钮查看显示28（检出门区外开门运行）故障。\n" +
                "5、三角钥匙打开层门，测量层、轿门地坎高度差并记录。\n" +
                "6、恢复HDR（UCM）插件，清除故障，恢复电梯。";
        tv_hint.setText(hint);
    }
    private void initListener(){
        bt_ucm_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try{
                            Thread.sleep(100);
                            readData();
                            Thread.sleep(100);
                            // The checks run in order and stop at the first mismatch, so only one
                            // message 80 dialog appears; for example, precondition1 "0" with
                            // precondition2 "0" shows the ucmp_p2 prompt.
                            if (!"0".equals(precondition1)){
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_confirm) + getString(R.string.ucmp_p1)));
                            }else if(!"1".equals(precondition2)){
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_confirm) + getString(R.string.ucmp_p2)));
                            }else if(!"1".equals(precondition3)){
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_confirm) + getString(R.string.ucmp_p3)));
                            }else if(!"1".equals(precondition4)){
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_confirm) + getString(R.string.ucmp_p4)));
                            }else if (!"1".equals(precondition5)) {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_confirm) + getString(R.string.ucmp_p5)));
                            }else if (!"05".equals(cutInState)) {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_confirm) + "已切入" + getString(R.string.strb11)));
                            } else {
                                Thread.sleep(100);
                                // isStop is held true around the test write so a timer poll cannot
                                // read at the same time.
                                isStop = true;
                                Y15RW.writeAddr(4223648L, 6, "8003FFFFA55A");
                                Thread.sleep(100);
                                isStop = false;
                            }
                        }catch(Exception ex){
                            LogModel.printEx("YT**UcmpTestingActivity", ex);
                            handler.sendMessage(handler.obtainMessage(81, ex.toString()));
                        }
                    }
                }.start();
            }
        });
        bt_overhaul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext, Y15OverhaulActivity.class);
                // Closing this screen with finish() leads to onDestroy(), which cancels the poll
                // timer before the overhaul screen takes over.
                intent.putExtra("callPage",1);
                startActivity(intent);
                finish();
            }
        });
        bt_fault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaultCurrentActivity.jump(mContext);
                finish();
            }
        });
        bt_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UcmpResetActivity.jump(mContext);
                finish();
            }
        });
    }
    /**
     * Refreshes the key model first; any result other than "OK" throws with that result, which the
     * button thread shows through message 81.
     */
    private void readData()throws Exception{
        isStop = true;
        startRead(handler);

        String re = KeyModel.refreshY15(mContext);
        if (!"OK".equals(re)) {
            throw new Exception(getString(R.string.retry_later1) + "YT**（K011）\n"+re);
        }

        String s1 = Y15RW.readAddr(4206223L, 2).substring(6,8);
        // The two hex characters are turned into a decimal string, for example "00" to "0" and
        // "0A" to "10", so the check compares plain numbers.
        precondition1 =String.valueOf(Integer.parseInt(s1,16));  //应为 0

        //R7295: 第7、6、5位应为 1
        String s3 = Y15RW.readAddr(4223637L, 1).substring(6,8);
        // The result is padded to eight binary digits, so substring(7,8) is the lowest bit, (6,7)
        // the next and (5,6) the third; for example "07" gives "00000111", and all three read "1".
        String s4=hexToBinary(s3);
        precondition2=s4.substring(7,8);//7 :1
        precondition3=s4.substring(6,7);//6 :1
        precondition4=s4.substring(5,6);//5 :1

        String s5 = Y15RW.readAddr(4205884L, 2).substring(6,8);
        precondition5=String.valueOf(Integer.parseInt(s5,16));//应为 1

        isStop = false;

    }
    /**
     * Called by the timer task on each tick. A value of 1 sends message 3 and then message 4, 200
     * ms apart, so the disabled button flashes red and then blue. Any other value re-enables the
     * button through message 5 after 200 ms.
     */
    private void refresh()throws Exception{
        String data = Y15RW.readAddr(4206534L, 1).substring(6,8);
        LogModel.d("YT**UcmpTestingActivity", "r2FC6:"+ data);
        int xx = Integer.parseInt(data, 16);
        if (1 == xx) {
            boolean b=true;
            // The loop runs twice and b flips on each pass, so message 3 is sent on the first pass
            // and message 4 on the second.
            for (int i=0;i<2;i++) {
                if(b){
                    handler.sendMessage(handler.obtainMessage(3));
                    Thread.sleep(200);
                    b=false;
                } else{
                    handler.sendMessage(handler.obtainMessage(4));
                    Thread.sleep(200);
                    b=true;
                }
            }
        } else {
            Thread.sleep(200);
            handler.sendMessage(handler.obtainMessage(5));
        }
    }
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after finish(), since worker threads and the timer can
            // still post while the activity closes.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 3:
                    bt_ucm_test.setEnabled(false);
                    bt_ucm_test.setText(Messages.getString("Y15UCMTestingFragment.13"));
                    bt_ucm_test.setTextColor(Color.RED);
                    break;
                case 4:
                    bt_ucm_test.setEnabled(false);
                    bt_ucm_test.setText(Messages.getString("Y15UCMTestingFragment.14"));
                    bt_ucm_test.setTextColor(Color.BLUE);
                    break;
                case 5:
                    bt_ucm_test.setEnabled(true);
                    bt_ucm_test.setText(Messages.getString("Y15UCMTestingFragment.15"));
                    bt_ucm_test.setTextColor(Color.BLUE);
                    break;
                case 80:
                // Both precondition prompts (80) and errors (81) appear in the same dialog.
                case 81:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 1:
                    DialogInfo dialog = new DialogInfo.Builder(mContext)
                            .setMessage(getString(R.string.ucmp_reset_confirm))
                            .setPositive(getString(R.string.yes))
                            .setNegative(getString(R.string.no))
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    try {
                                        // If the write fails, the exception is ignored so the move
                                        // to the allow screen still happens.
                                        int time = 18;
                                        Y15RW.overhaulRW(4223440L, "80000000", 4223408L, time);
                                    } catch (Exception ignore){
                                    }
                                    Y15AllowActivity.jump(mContext);
                                    finish();
                                }
                                @Override
                                public void clickNegative(View view) {
                                    // Declining the confirmation opens the reset screen instead
                                    // and closes this one.
                                    UcmpResetActivity.jump(mContext);
                                    finish();
                                }
                            })
                            .create();
                    dialog.show();
                    // The size is set after show().
                    dialog.setSize(mContext);
                    break;
                default:
                    break;
            }
        }
    };

    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            // The check runs once per tick, so polling resumes on the next second after isStop is
            // cleared.
            if (!isStop) {
                try {
                    //刷新变量库
                    final String re = KeyModel.refreshY15(mContext);
                    if (!"OK".equals(re)) {
                        throw new Exception(getString(R.string.retry_later1) + "YT**（K011）\n"+re);
                    }

                    refresh();
                } catch (Exception e) {
                    //出错后停止轮询
                    isStop = true;
                    LogModel.printEx("YT**UcmpTestingActivity", e);
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                }
            }
        }
    };

    //16进制转2进制
    private String hexToBinary(String s1) {
        if (s1 !=null && !s1.equals("")){
            // The & 0xff mask keeps the low byte, and Integer.toBinaryString drops leading zeros;
            // for example "0A" becomes "1010".
            StringBuilder sb = new StringBuilder(Integer.toBinaryString(Integer.parseInt(s1, 16) & 0xff));   //将16进制转换为2进制
            // Leading zeros are added up to four digits per hex character, so "0A" becomes
            // "00001010".
            while (sb.length() < s1.length() * 4){//calculate hex string length, hex*4 = binary
                sb.insert(0, "0");//if length less than binary length then add 0 before it
            }
            return sb.toString().toUpperCase();
        }else{
            // Null or empty input returns all ones, so each bit that readData() checks reads "1".
            return "11111111";
        }

    }
}
