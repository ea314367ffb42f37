/*
 * Runs the elevator run-monitor screen: a background thread polls the controller for position,
 * target floor, door, arrival and direction state, plus the per-floor call bits and the call-mode
 * word, and posts a refresh to a Handler that paints these on the UI thread. One button per floor
 * is built in columns of 16, and the button labels double as floor numbers. In read mode, tapping
 * a floor sends a single call. In set mode (toggled by the set button), taps edit a local bitmask
 * instead, and the mode dialog writes that mask. Flags shared with the thread pause polling around
 * writes, dialogs, pause/resume and errors.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zaltafen.yt.R;

/**
 * 运行监视窗口
 */
public class FormRun extends Activity {
    ImageView direction, dr, dz;// 运行方向,门锁状态,到站编码
    TextView crtfl, aimfl;//当前位置和目的楼层
    Button modechange, set, allon, alloff;//控制按钮（同时停靠模式、设置、全选、全不选）
    LinearLayout lnbuttons;//用于按钮的布局

    /**
     * Volatile because the reader thread and the UI thread both read and write these flags. isread
     * is true while a polling pass is between its first read and its refresh message.
     */
    volatile boolean cango = true, canread = true, isread = true;//控制线程结束、写、读标志
    /**
     * One bit per floor, eight floors per element with floor 1 in bit 7 of element 0, so 16
     * elements cover 128 floors. bBtnOne is filled from the controller reply, while bBtnTwoW holds
     * the selection being edited in set mode.
     */
    int[] bBtnOne = new int[16], bBtnTwoW = new int[16], bBtnOneold = new int[16];//bBtnOne读取的状态,状态按钮状态
    private boolean CtlEnableThr = false;//按钮控制允许运行标志，按钮状态的改变是不允许读取的
    String allcallstr = "";//控制层呼梯状态，当为同时模式时，此参数为FFFF
    /**
     * Index 0 is the current floor text and index 1 the target floor, both written by the reader
     * thread and shown by FunEleState.
     */
    String[] statetext = new String[2];//状态文本，供上面线程使用
    /**
     * Index 0 is the door image, 1 the arrival image and 2 the direction image, matching the order
     * FunEleState assigns them to views.
     */
    Drawable[] statedr = new Drawable[3];//状态图片，供上面线程使用
    ArrayList btall = new ArrayList();//所有按钮数组
    Drawable btControl;//控制按钮的背景
    Thread operthread;
    /**
     * One character per floor, '0' or '1', where character x drives the button at btall position x
     * (label x+1).
     */
    String strData = "", strDatanow = "";//所有按钮的状态值

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gie_runoper);
        //按钮
        modechange = (Button) findViewById(R.id.modechange);
        modechange.setOnClickListener(new BT_ONCLICK());
        set = (Button) findViewById(R.id.set);
        set.setOnClickListener(new BT_ONCLICK());
        allon = (Button) findViewById(R.id.allon);
        allon.setOnClickListener(new BT_ONCLICK());
        // The select-all and clear-all buttons stay disabled until set mode is entered through
        // CtlSetThr.
        allon.setEnabled(false);
        alloff = (Button) findViewById(R.id.alloff);
        alloff.setOnClickListener(new BT_ONCLICK());
        alloff.setEnabled(false);
        //状态显示控件
        direction = (ImageView) findViewById(R.id.rundirection);//运行方向
        dr = (ImageView) findViewById(R.id.rundrstate);//门锁状态
        dz = (ImageView) findViewById(R.id.rundz);//到站编码
        crtfl = (TextView) findViewById(R.id.runcfloor);//当前楼层
        aimfl = (TextView) findViewById(R.id.runendfloor);//目标楼层
        //布局
        lnbuttons = (LinearLayout) findViewById(R.id.lnbuttons);
        //添加按钮
        AddButtons(MyMode.FloCnt);
        //启动状态回读线程
        operthread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Waits 200 ms before the first pass, then polls continuously while cango is
                    // true. When canread is false, the loop skips the pass without touching
                    // isread.
                    Thread.sleep(200L);
                    while (cango) {
                        if (canread) {
                            isread = true;
                            //读取状态,门锁、层门、方向
                            String byte_state = MyCommRW.ReadAddr(MyMode.Mode00);
                            //读取到站码
                            String byte_drc = MyCommRW.ReadAddr(MyMode.Mode03);
                            Log.e("RunStatr", byte_state + "\r\n" + byte_drc);
                            // The display values are replaced only when both replies arrive, so
                            // otherwise the previous state stays on screen. The character offsets
                            // slice fixed fields out of each reply string.
                            if (byte_state != null && byte_drc != null) {
                                //合成当前位置字符串、目标层站
                                statetext[0] = MySysDataDeal.S2IntS(byte_state, 10, 4);
                                statetext[1] = MySysDataDeal.S2IntS(byte_state, 14, 4);
                                //门锁状态
                                statedr[0] = MyImageInfo.GetDoorImg(MySysDataDeal.S2Int(byte_state, 18, 2));
                                //到站编号
                                statedr[1] = MyImageInfo.GetDZImg(MySysDataDeal.S2Int(byte_drc, 14, 4));
                                //运行方向
                                statedr[2] = MyImageInfo.GetDirectImg(MySysDataDeal.S2Int(byte_state, 6, 4));

                            }
                            //控制按钮不运行
                            if (!CtlEnableThr) {
                                //读取呼梯状态
                                String BData = MyCommRW.ReadAddr(MyMode.Mode05);
                                Log.e("RunState", BData);
                                //合成按钮状态的Int值
                                for (int i = 0; i < 16; i++)//16个字节（32个字符）
                                    bBtnOne[15 - i] = MySysDataDeal.S2Int(BData, 6 + i * 2, 2);
                                strDatanow = "";
                                int fls = 0;
                                //合成2进制字符串strData
                                for (int j = 0; j < bBtnOne.length; j++) {
                                    for (int l = 7; l >= 0; l--) {
                                        strDatanow += MySysDataDeal.GetBit(bBtnOne[j], l, 1);
                                        fls++;
                                        if (fls == MyMode.FloCnt) break;
                                    }
                                    if (fls == MyMode.FloCnt) break;
                                }
                                strData = strDatanow;
                                //合成呼梯状态字符串
                                String callmodestr = MyCommRW.ReadAddr(MyMode.ModeFF);
                                // Keeps the four characters after offset 6, which FunElevatorCall
                                // compares with "FFFF".
                                allcallstr = callmodestr.substring(6, 10);
                            }
                            isread = false;
                            // Views may only be changed on the UI thread, so each pass ends with a
                            // what=1 message that the Handler turns into a repaint.
                            Message msg = myhandler.obtainMessage(1, "fresh");
                            myhandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends polling for good, and the text goes to the Handler as
                    // what=9 to be shown in the closing dialog.
                    cango = false;
                    canread = false;
                    Message msg = myhandler.obtainMessage(9, e.toString());
                    myhandler.sendMessage(msg);
                }
            }
        });
        operthread.start();
    }

    /*
     *   设置状态切换
     */
    private void CtlSetThr() {
        //控制按钮的运行状态
        CtlEnableThr = !CtlEnableThr;
        // In set mode the mode-change button is disabled and the select-all and clear-all buttons
        // are enabled. Leaving set mode reverses this.
        modechange.setEnabled(!CtlEnableThr);
        allon.setEnabled(CtlEnableThr);
        alloff.setEnabled(CtlEnableThr);
        if (!CtlEnableThr)
            set.setBackgroundResource(R.drawable.selector_button);
        else
            set.setBackgroundResource(R.drawable.selected_button);
        //状态切换
        if (CtlEnableThr)//设置
            SetButton(1);
        //canread是否为可执行
        canread = !CtlEnableThr;
    }

    /*
     *   状态修改
     *   位置、方向、门锁、均为图片
     */
    private void FunEleState() {
        crtfl.setText(statetext[0]);
        aimfl.setText(statetext[1]);
        dr.setBackgroundDrawable(statedr[0]);
        dz.setBackgroundDrawable(statedr[1]);
        direction.setBackgroundDrawable(statedr[2]);
    }

    //呼梯状态显示
    private void FunElevatorCall() {
        // The mode button and the set button are only restyled when the mode word changes. oldMode
        // starts empty, so the first refresh always applies the mode.
        if (!allcallstr.equals(oldMode))//当前同时呼梯模式不等于控制模块同时呼梯模式
        {
            if (allcallstr.equals("FFFF")) {
                modechange.setBackgroundResource(R.drawable.selected_button);
                set.setEnabled(false);
            } else {
                modechange.setBackgroundResource(R.drawable.selector_button);
                set.setEnabled(true);
            }
            oldMode = allcallstr;
        }
        // Repaints every floor button from the latest strData on each refresh.
        SetButton(0);
    }

    /**
     * Holds the last mode word applied to the buttons by FunElevatorCall.
     */
    String oldMode = "";//进行发送控制

    //按钮操做
    private void SetButton(int option) {
        switch (option) {
            // Builds strData from the edited selection and then falls through into case 0, so the
            // buttons are painted from it. Case 0 alone repaints from the last strData read from
            // the controller.
            case 1:// 设置状态
                strDatanow = "";
                int fls = 0;
                for (int k = 0; k < bBtnTwoW.length; k++) {
                    for (int m = 7; m >= 0; m--) {
                        strDatanow += MySysDataDeal.GetBit(bBtnTwoW[k], m, 1);
                        if (fls == MyMode.FloCnt) break;
                    }
                    if (fls == MyMode.FloCnt) break;
                }
                strData = strDatanow;
            case 0://读模式
                // Walks btall by position, so strData must be at least as long as the number of
                // buttons for substring to succeed.
                for (int x = 0; x < btall.size(); x++) {
                    //状态为0，按钮未选中
                    if (strData.substring(x, x + 1).equals("0"))
                        ((Button) btall.get(x)).setBackgroundResource(R.drawable.selector_button);
                    else//点击按下后，按钮状态改变，设置按钮背景
                        ((Button) btall.get(x)).setBackgroundResource(R.drawable.selected_button);
                }
                break;
        }
    }

    //按钮添加函数
    private void AddButtons(int allcount) {
        //按钮位置
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts 30 dp to pixels, so each floor button is 60 dp wide and 30 dp tall.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
        // Uses one vertical column per 16 floors, rounded up. For example, 20 floors give 2
        // columns, with 16 buttons in the first and 4 in the second.
        int lns = 0, addcount = 0;
        //行数
        if (allcount % 16 == 0) //取余
            lns = allcount / 16;
        else
            lns = allcount / 16 + 1;
        for (int j = 0; j < lns; j++) {
            LinearLayout lnbuttons1 = new LinearLayout(this);
            lnbuttons1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
            lnbuttons1.setPadding(10, 10, 10, 10);
            lnbuttons1.setGravity(Gravity.LEFT | Gravity.TOP);
            lnbuttons1.setOrientation(LinearLayout.VERTICAL);
            lnbuttons.addView(lnbuttons1);
            // Only a final, partly filled column takes this branch. Full columns take the fixed
            // 16-button branch below.
            if ((allcount - j * 16) < 16) {
                for (int i = 0; i < allcount - j * 16; i++) {
                    Button btn1 = new Button(this);
                    // The label is the 1-based floor number, which BT_Click parses back into a bit
                    // index.
                    btn1.setText(String.valueOf(addcount + 1));
                    btn1.setLayoutParams(new LinearLayout.LayoutParams(px * 2, px));
                    btn1.setTextSize(10);
                    btn1.setGravity(Gravity.CENTER);
                    btn1.setOnClickListener(new BT_Click());
                    lnbuttons1.addView(btn1);
                    btall.add(btn1);
                    addcount++;
                }
            } else {
                for (int i = 0; i < 16; i++) {
                    Button btn1 = new Button(this);
                    btn1.setText(String.valueOf(addcount + 1));
                    btn1.setLayoutParams(new LinearLayout.LayoutParams(px * 2, px));
                    btn1.setTextSize(10);
                    btn1.setGravity(Gravity.CENTER);
                    btn1.setOnClickListener(new BT_Click());
                    lnbuttons1.addView(btn1);
                    btall.add(btn1);
                    addcount++;
                }
            }
        }
        //控制按钮背景
        Button btncon = new Button(this);
        // The default background of a fresh Button is kept in btControl.
        btControl = btncon.getBackground();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Clearing both flags ends the polling loop. The interrupt wakes the thread if it is
            // still in its initial sleep.
            cango = false;
            canread = false;
            if (operthread != null) {
                operthread.interrupt();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pausing only stops the reads while cango stays true, so resuming continues polling with
        // the same thread.
        canread = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        canread = false;
    }

    //控制按键
    class BT_ONCLICK implements View.OnClickListener {
        public void onClick(View v) {
            //同时停靠模式切换
            if (v == modechange) {
                // Polling stops while the dialog is up. The dismiss listener turns it back on
                // whichever button closed the dialog.
                canread = false;
                AlertDialog al = new AlertDialog.Builder(FormRun.this).setTitle(Messages.getString("FormRun.11")).setMessage(Messages.getString("FormRun.12"))
                        .setPositiveButton(Messages.getString("FormRun.13"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    //Mode05:读取呼梯状态类
                                    MyMode.Mode05.Para2 = "";
                                    // Encodes bBtnTwoW from element 15 down to element 0,
                                    // mirroring the reversed unpacking in the reader thread, so
                                    // the current selection travels with the mode write.
                                    for (int i = 0; i < 16; i++)
                                        MyMode.Mode05.Para2 += MySysDataDeal.D2H(String.valueOf(bBtnTwoW[15 - i]));
                                    // The written mode word is the opposite of the one last read:
                                    // "FFFF" becomes "0000", and anything else becomes "FFFF".
                                    if (allcallstr.equals("FFFF"))//停靠模式> 参数
                                        MyMode.Mode05.Para2 = "80010000" + MyMode.Mode05.Para2;
                                    else
                                        MyMode.Mode05.Para2 = "8001FFFF" + MyMode.Mode05.Para2;
                                    // Adds 16 to the base write length to cover the 16 appended
                                    // selection entries.
                                    MyCommRW.WriteAddr(MyMode.Mode05.AddrW, MyMode.Mode05.LenW + 16, MyMode.Mode05.Para2, false, 2);
                                } catch (Exception e) {
                                    Message msg = myhandler.obtainMessage(9, e.toString());
                                    myhandler.sendMessage(msg);
                                }
                            }
                        })
                        .setNegativeButton(Messages.getString("FormRun.18"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                al.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        canread = true;
                    }
                });
                al.show();
            }
            //设置按钮切换
            else if (v == set) {
                CtlSetThr();
                // Entering set mode paints from bBtnTwoW. Leaving it repaints from the last
                // strData read until polling refreshes it.
                SetButton(CtlEnableThr ? 1 : 0);
            }
            //所有按钮按下
            else if (v == allon) {
                allon.setEnabled(false);
                alloff.setEnabled(true);
                // Sets only the first FloCnt bits, most significant first. For example, FloCnt 10
                // sets all of bBtnTwoW[0] and bits 7 and 6 of bBtnTwoW[1].
                for (int j = 0; j < MyMode.FloCnt; j++)
                    bBtnTwoW[j / 8] = Integer.parseInt(MySysDataDeal.SetBit(bBtnTwoW[j / 8], 7 - (j % 8), "1"));
                SetButton(1);
            }
            //所有按钮弹起
            else if (v == alloff) {
                allon.setEnabled(true);
                alloff.setEnabled(false);
                // Clears every element, including bits beyond FloCnt.
                for (int i = 0; i < bBtnTwoW.length; i++)
                    bBtnTwoW[i] = 0;
                SetButton(1);
            }
        }
    }

    //按钮控制类
    class BT_Click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                //两种状态
                if (CtlEnableThr) {//设置呼梯按钮
                    // Turns the floor label back into a bit position. For example, label "11"
                    // gives index 10, which is bit 5 of bBtnTwoW[1].
                    int intIndex = Integer.parseInt(((Button) v).getText().toString()) - 1;
                    //bBtnTwoW合成整型值
                    if (String.valueOf(MySysDataDeal.GetBit(bBtnTwoW[intIndex / 8], 7 - (intIndex % 8), 1)).equals("0"))//选中状态按钮颜色
                        bBtnTwoW[intIndex / 8] = Integer.parseInt(MySysDataDeal.SetBit(bBtnTwoW[intIndex / 8], 7 - (intIndex % 8), "1"));//转换
                    else
                        bBtnTwoW[intIndex / 8] = Integer.parseInt(MySysDataDeal.SetBit(bBtnTwoW[intIndex / 8], 7 - (intIndex % 8), "0"));
                    SetButton(1);
                } else {//写模式状态
                    // Stops polling before the write so the two do not interleave. The wait ends
                    // once the current pass has cleared isread, and a stopped loop leaves isread
                    // false.
                    canread = false;
                    // Waits until the reader thread has left its reads of a pass, so this
                    // write does not interleave with them on the link.
                    while (isread)
                        Thread.sleep(5);
                    //设置MyMode.Mode05.Para值
                    MyMode.Mode05.Para = Long.parseLong("80000000", 16) + Long.parseLong(((Button) v).getText().toString());
                    String rec = MyCommRW.WriteAddr(MyMode.Mode05);//发送
                    Log.e("SigCall", rec + Long.toString(MyMode.Mode05.AddrW, 16) + Long.toString(MyMode.Mode05.Para, 16));
                    // Polling resumes only on success. If the write throws, the catch sends what=9
                    // and the error dialog closes the screen.
                    canread = true;
                }
            } catch (Exception err) {
                Message msg = myhandler.obtainMessage(9, err.toString());
                myhandler.sendMessage(msg);
            }
        }
    }

    //handler消息处理,
    Handler myhandler = new Handler() {//消息处理，给定what和obj值后，直接调用Handler做操作
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        // A refresh queued before polling stopped is ignored, so it cannot repaint
                        // during set mode or a write.
                        if (canread) {
                            FunEleState();//层门状态
                            if (!CtlEnableThr)//呼梯状态
                                FunElevatorCall();
                        }
                        break;
                    case 9:
                        // Rethrows the thread's error text so what=9 ends in the same closing path
                        // as a failure while painting.
                        throw new Exception((String) msg.obj);
                }
            } catch (Exception err) {
                canread = false;
                cango = false;
                // Strips the exception class prefix so the dialog shows only the message text.
                String mess = err.toString().replaceAll("java.lang.Exception:", "").trim();
                try {
                    AlertDialog dclose = new AlertDialog.Builder(FormRun.this).setMessage(mess)
                            .setNegativeButton(Messages.getString("FormRun.10"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // Closing the error dialog, by its button or otherwise, interrupts the
                            // reader and finishes the activity.
                            operthread.interrupt();//运行监控中止，关闭窗口
                            FormRun.this.finish();
                        }
                    });
                    dclose.show();
                } catch (Exception e2) {
                }
            }
        }
    };


    //对比状态
    int directold = 10, drstateold = 10, dzold = 10, endfloorold = -1, cfloorold = -1;

}
