/*
 * Runs a repeated, unattended elevator trip test and restores the parameters it changed
 * afterwards. A background Read loop polls a status block and stores direction, floor, door and
 * fault code in fields. It then posts message 10 so the main-thread handler refreshes the display,
 * and stops the test when the fault code is not "37". After Start is confirmed, a worker
 * overwrites the parameters that initData captured and makes the first car call. A Timer task then
 * watches for floor changes; at floor 1 or head it calls countDown, which sends the car back the
 * other way until 60 runs. Stop, a fault, the 60-run limit and onDestroy all lead to reserveParam,
 * and the threads share state only through plain and volatile fields.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

//超载测试
public class OverloadOperateActivity extends LocalY15Activity implements
    View.OnClickListener {

  /**
   * Starts true, so the timer task does nothing until the Start worker clears it after the first
   * call.
   */
  boolean isStop = true;// 是否停止测试
  /**
   * Set only after a successful restore; message 10 stops the test on a fault only while this is
   * false, and Start resets it.
   */
  private boolean isReserve = false;// 是否恢复运行参数
  /**
   * Set by Stop, a fault or onDestroy, so a Start worker still in its waits does not clear isStop
   * afterwards.
   */
  private volatile boolean stopRequested = false;
  private final int UP = 11;
  private final int DOMN = 12;
  private Button bt_start;
  private Button bt_stop;
  private Button bt_clear;
  private TextView tv_count;
  private TextView tv_info;
  private TextView tv_floor;
  private ImageView iv_way;
  private TextView tv_door;

  /**
   * Floor number captured at start; arriving here sets DOMN, while arriving at floor 1 sets UP.
   */
  private int head;
  private int doorOPTime;// 开关门时间
  private int motorTempProtect;// 电机过热保护
  /**
   * Set by the init thread only after all three values parse; Start and reserveParam both refuse
   * to act without it.
   */
  private volatile boolean isRead = false;// 是否已读取运行参数

  private String mWay;// 方向
  private String mFloor;// 楼层
  private String mDoor;// 开关门
  private String mAcd;// 故障码
  /**
   * UP or DOMN, chosen before each callCar, which picks the write from it.
   */
  private int flag =0;
  /**
   * Trips commanded since Start, capped at 60 by callCar and checked by countDown.
   */
  private int counted = 0;
  /**
   * The timer compares these, so it acts only on the tick where the floor changes.
   */
  private int f_new;
  private int f_old;
  private String mInfo;// 显示
  private String bData;

  private Timer timer;
  private Read read;

  /**
   * A null code leaves the view unchanged, and any unlisted code blanks it.
   */
  public static void GetDoorImg(String door, TextView img) {

    if (door == null) {
      return;
    }
    switch (door) {
      case "00":
        img.setText("开到底");
        break;
      case "01":
        img.setText("关到底");
        break;
      case "02":
        img.setText("开门中");
        break;
      case "03":
        img.setText("关门中");
        break;
      default:
        img.setText(" ");
        break;
    }

  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_overload_operate;
  }

  @Override
  protected void initViews() {
    super.initViews();
    initView();
    initData();
    disposeTitle();
    initListeners();
  }

  public static void jump(Context context) {
    Intent intent = new Intent(context, OverloadOperateActivity.class);
    context.startActivity(intent);
  }

  public void initView() {

    bt_start = (Button) findViewById(R.id.bt_start);
    bt_stop = (Button) findViewById(R.id.bt_stop);
    bt_clear = (Button) findViewById(R.id.bt_clear);
    this.tv_info = (TextView) findViewById(R.id.tv_info);
    this.tv_floor = (TextView) findViewById(R.id.tv_floor);
    this.iv_way = (ImageView) findViewById(R.id.iv_way);
    this.tv_door = (TextView) findViewById(R.id.tv_door);
    this.tv_count = (TextView) findViewById(R.id.tv_count);
    TextView tv_hint = (TextView) findViewById(R.id.tv_hint);
    String hint = "1、确认电梯无人。\n2、请确认电梯可正常运行。\n3、退出该功能需手动点击停止方可恢复正常。";
    tv_hint.setText(hint);
  }

  /** 加监听 */
  public void initListeners() {

    bt_start.setOnClickListener(this);
    bt_stop.setOnClickListener(this);
    bt_clear.setOnClickListener(this);
  }

  /**
   * Empty; OverloadOperateCallback calls it for message 0.
   */
  final void prepare() {

  }



  /**
   * Saved values are read on a background thread so reserveParam can write them back later. A read
   * failure is only logged and leaves isRead false, so Start is refused and nothing is restored.
   */
  public void initData() {

    new Thread() {

      public void run() {
        super.run();
        try {
          OverloadOperateActivity.this.startRead(handler);
          // Each value comes from chars 6 to 10 of the hex reply, so for example "0010" gives 16.
          OverloadOperateActivity.this.head =
              Integer.parseInt(
                  Y15RW.readAddr(4223294L, 3).substring(
                      6, 10), 16);
          OverloadOperateActivity.this.doorOPTime =
              Integer.parseInt(
                  Y15RW.readAddr(4228388L, 2)
                      .substring(6, 10), 16);// 开关门时间
          OverloadOperateActivity.this.motorTempProtect =
              Integer.parseInt(InvModel
                  .readModel("0808"), 16);// 电机过热数字开关
          LogModel.i("YT**OverloadOperateActivity", "doorOPTime:"+doorOPTime + ",motorTempProtect:"+ motorTempProtect);
          // Any failed read or parse above jumps to the catch and leaves isRead false.
          isRead = true;
        } catch (Exception e) {
          LogModel.printEx("YT**OverloadOperateActivity", e);
        }
      }
    }.start();
    // Polling starts independently of the parameter read, so mFloor stays null until the first
    // pass completes.
    read = new Read();
    new Thread(read).start();
    this.timer = new Timer();
    // The first tick comes after 1 s, then every 100 ms, with all ticks on the one Timer thread.
    this.timer.schedule(this.task1, 1000L, 100L);

  }

  private void disposeTitle() {
    initTitle(getString(R.string.overload_operation_title));
    this.setTitle(null, handler);
    this.initBack(new TCallback() {
      public void click(View view) {
        Y15AllowActivity.jump(mContext);
        finish();
      }


    });
  }

  /** 定时器任务 */
  TimerTask task1 = new TimerTask() {

    @Override
    public void run() {
      if (!OverloadOperateActivity.this.isStop) {

        try {
          // Unparseable floor text is caught below and shown as a dialog through message 90.
          int floor = Integer.parseInt(mFloor);
          f_new = floor;

          // Only a change counts, so for floors 3, 4, 4 only the 3→4 tick checks the end floors,
          // and waiting at an end triggers one countDown.
          if (f_new != f_old) {
            if (floor == head) {

              flag = DOMN;
              countDown();
            }
            if (1 == floor) {

              flag = UP;
              countDown();
            }

          }
          f_old = f_new;

        } catch (Exception e) {
          handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

      }

    }
  };

  /**
   * Runs on the main looper. Codes: 10 refreshes status, 11 shows mInfo, 12 the run count, 13
   * completion, 14 waiting for the door, 20 re-enables Start and shows Clear, 21 disables Start,
   * and 90 opens an error dialog.
   */
  final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      // Once finishing, late messages from the worker threads are dropped.
      if (isFinishing()) {
        super.handleMessage(msg);
        return;
      }
      try {
        switch (msg.what) {
          case 10:
            if ("01".equals(mWay)) {
              iv_way.setImageResource(R.drawable.arwup);
            } else if ("02".equals(mWay)) {
              iv_way.setImageResource(R.drawable.arwdn);
            } else {
              iv_way.setImageResource(R.drawable.bmpnull);
            }
            tv_floor.setText(mFloor);
            GetDoorImg(mDoor, tv_door);
            // mAcd is set in the same poll pass before message 10 is posted; isReserve keeps a
            // lasting fault from restoring on every refresh.
            if (!mAcd.equals("37") && !isReserve) {
              // 出现故障时停止测试并恢复参数
              stopRequested = true;
              isStop = true;
              reserveParam();
              tv_info.setText("电梯故障，停止自动运行");
              handler.sendMessage(handler.obtainMessage(20));
              break;
            }
            // Clear is hidden again once the code returns to "37".
            if (mAcd.equals("37") && bt_clear.getVisibility() == View.VISIBLE) {
              bt_clear.setVisibility(View.GONE);
            }
            break;
          case 11:
            tv_info.setText(mInfo);
            break;
          case 12:
            tv_count.setText("开始第" + counted + "次运行");
            break;
          case 13:
            tv_info.setText("连续运行完毕");
            break;
          case 14:
            tv_info.setText("等待电梯开门");
            break;
          case 20:
            if (bt_clear.getVisibility() != View.VISIBLE) {
              bt_clear.setVisibility(View.VISIBLE);
            }
            if (!bt_start.isEnabled()) {
              bt_start.setEnabled(true);
            }
            break;
          case 21:
            bt_start.setEnabled(false);
            break;
          case 90:
            CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                getString(R.string.confirm), null,
                new CustomDialog.CustomClickListener() {
                  @Override
                  public void clickPositive() {

                  }

                  @Override
                  public void clickNegative() {

                  }
                });
            break;
          default:
            break;
        }
      } catch (Exception e) {
        LogModel.printEx("YT**OverloadOperateActivity", e);
      }
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Y15AllowActivity.jump(mContext);
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }


  /**
   * Synchronized with callCar, so a timer-triggered call cannot overlap the Start worker's first
   * call.
   */
  private synchronized void countDown() throws Exception {
    // After the 60th commanded trip, the next arrival at an end floor restores the parameters and
    // reports completion instead of calling again.
    if (counted >= 60) {
      handler.sendMessage(handler.obtainMessage(20));
      isStop = true;
      reserveParam();
      handler.sendMessage(handler.obtainMessage(13));
      return;
    }
    // Sleeping here holds the Timer thread, so no ticks run during the 2 s pause.
    Thread.sleep(2000);
    if (!isStop) {
      handler.sendMessage(handler.obtainMessage(11));
      callCar();
    } else {
      mInfo = "";
      handler.sendMessage(handler.obtainMessage(11));
    }
  }

  /**
   * Set by Start so its first callCar skips the door wait and the isStop check, since isStop is
   * still true then.
   */
  boolean isClickFirst = false;

  private synchronized void callCar() throws Exception {
    int doorWait = 0;
    // Waits while the door is neither "00" nor "02", polling every 500 ms for at most 50 polls (25
    // s) and posting 14 every 10 polls (5 s); after a timeout it proceeds anyway.
    while (!mDoor.equals("00") && !mDoor.equals("02") && doorWait < 50&& !isClickFirst) {
      Thread.sleep(500);
      doorWait++;
      if(doorWait%10==0) {
        handler.sendMessage(handler.obtainMessage(14));
      }
    }

    // A stop during the door wait returns before any write.
    if (isStop && !isClickFirst) {
      return;
    }
    // Cleared so every later call takes the normal timer path.
    isClickFirst =false;
      switch (flag) {
        case UP:
          // Tried at most twice; the second result is ignored and the car call follows either way.
          if (!setOverload()) {
            setOverload();
          }
          Y15RW.writeAddr(4223536L, 4, "8004FFFF");// 强制向上
          Thread.sleep(100);

          mInfo = getString(R.string.highest_floor);
          break;
        case DOMN:
          if (!setOverload()) {
            setOverload();
          }
          Y15RW.writeAddr(4223536L, 4, "8002FFFF");// 强制向下
          Thread.sleep(100);

          mInfo = getString(R.string.lowest_floor);
          break;
        default:
          break;
      }
      handler.sendMessage(handler.obtainMessage(11));
      handler.sendMessage(handler.obtainMessage(12));
      // Counting after message 12 is posted means the label can show either value, depending on
      // when the main thread handles it.
      if (counted < 60) {

        counted++;
      }
  }

  /**
   * Reads the 14-unit block and checks chars 6 to 10, writes one of two values depending on
   * whether they read "FFFF", waits 1 s, then rereads and returns true only if they now read
   * "FFFF".
   */
  private boolean setOverload() throws Exception {
    // 额外设置超载
    boolean info = false;
    bData = Y15RW.readAddr(4223632L, 14);
    String dataOverload = bData.substring(6, 10);
    if ("FFFF".equals(dataOverload)) {
      Y15RW.writeAddr(4223648L, 4, "80000000");
    }else {
      Y15RW.writeAddr(4223648L, 4, "8000FFFF");// 额外设为超载
    }
    Thread.sleep(1000);
    bData = Y15RW.readAddr(4223632L, 14);
    dataOverload = bData.substring(6, 10);
    if ("FFFF".equals(dataOverload)) {
      info = true;
    }
    return info;
  }


  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.bt_clear:
        // Pauses polling and ends this Read before opening the fault screen; onResume clears the
        // pause and starts a fresh Read.
        isRunStop = true;
        LogModel.i("YT**OverloadOperateActivity", "isRunStop:" + isRunStop);
        read.stop();
        RecordLog.record(mContext, new RecordLog("OverloadOperate", "故障清除",LOG_TAG));

        FaultCurrentActivity.jump(mContext);
        break;
      case R.id.bt_start: {
        DialogInfo.Builder builder = new DialogInfo.Builder(mContext);
        builder.setMessage(getString(R.string.overload_operation_test)+ ":" + getString(R.string.overload_operation_title));
        builder.setPositive(getString(R.string.test_continue));
        builder.setNegative(getString(R.string.cancel));
        builder.addClick(new DialogInfo.ClickListener() {
          @Override
          public void clickPositive(View view) {
            // The register writes and sleeps run off the main thread.
            new Thread() {

              public void run() {
                super.run();

                // Start stays disabled until message 20 follows a failure, Stop, a fault or
                // completion.
                handler.sendMessage(handler.obtainMessage(21));
                int f;
                stopRequested = false;
                counted = 0;
                try {
                  // Without captured values nothing could be restored, so the run fails here and
                  // shows the dialog.
                  if (!isRead) {
                    throw new Exception("未读取到运行参数，请重新进入");
                  }

                  isClickFirst =true;

                  Y15RW.writeAddr(4223536L, 4, "8010FFFF");
                  LogModel.i("YT**OverloadOperateActivity", "407230=>8010FFFF");
                  // Chip type 32 takes the same value with its bytes swapped, and reserveParam
                  // applies the same swap.
                  if(MyApplication.getInstance().getChipType()==32){
                    Y15RW.writeAddr(4228388L, 2, "FA00");//开关门时间
                    LogModel.i("YT**OverloadOperateActivity", "408524=>00FA");
                  }else{
                    Y15RW.writeAddr(4228388L, 2, "00FA");//开关门时间
                    LogModel.i("YT**OverloadOperateActivity", "408524=>00FA");
                  }
                  try{
                    // Written only when the captured value is nonzero; a failure is logged and the
                    // test continues.
                    if(motorTempProtect!=0){
                      InvModel.writeModel("0808", "0000");
                      LogModel.i("YT**OverloadOperateActivity", "INV0808=>0000");
                    }
                  }catch (Exception er){
                    LogModel.printEx("YT**OverloadOperateActivity", er);
                  }

                  isReserve = false;
                  // Floor 1 starts upward, and any other floor starts downward.
                  f = Integer.parseInt(mFloor);

                  if (f == 1) {
                    flag = UP;
                  }else if (f == head) {

                    flag = DOMN;
                  }else {

                    flag = DOMN;

                  }
                  callCar();//首次试验

                  Thread.sleep(1000);
                  // Taking the floor reached after the first call keeps the timer from treating
                  // the starting floor as an arrival.
                  f_old = Integer.parseInt(mFloor);//需要重新给原楼层赋值为当前楼层
                  Thread.sleep(1000);
                  // isStop is cleared only if no stop arrived during the two 1 s waits.
                  if (!stopRequested) {
                    isStop = false;
                  }

                } catch (Exception e) {
                  handler.sendMessage(handler.obtainMessage(20));
                  handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
              }
            }.start();
          }

          @Override
          public void clickNegative(View view) {

          }
        });
        DialogInfo dialogInfo = builder.create();
        dialogInfo.show();
        dialogInfo.setSize(mContext);
      }
      break;
      case R.id.bt_stop: {
        // The flags are set at once on the main thread, so the timer stops, while the register
        // writes of the restore run on a worker.
        stopRequested = true;
        isStop = true;
        tv_info.setText("");
        new Thread() {

          @Override
          public void run() {
            super.run();
            try {
              reserveParam();
            } catch (
                Exception e) {
              LogModel.printEx("YT**OverloadOperateActivity", e);
            }
          }
        }.start();
        handler.sendMessage(handler.obtainMessage(20));

      }
      break;
      default:
        break;
    }
  }
  /**
   * 恢复参数设置
   */

  private void reserveParam() {
    if (!isRead) {
      return;
    }
    try {
      Y15RW.writeAddr(4223536L, 4, "80100000");
      LogModel.i("YT**OverloadOperateActivity", "外呼禁止:407230=>80100000");
      if(MyApplication.getInstance().getChipType()==32){
        // For chip type 32 the bytes are swapped, so for example doorOPTime 200 gives "00c8",
        // which is written as "c800".
        String optime =String.format("%04x",doorOPTime);
        Y15RW.writeAddr(4228388L, 2, optime.substring(2,4)+optime.substring(0,2));
        LogModel.i("YT**OverloadOperateActivity", "408524=>00C8");
      }else{
        Y15RW.writeAddr(4228388L, 2, String.format("%04x",doorOPTime));//恢复开关门时间
        LogModel.i("YT**OverloadOperateActivity", "修改开关门时间:408524=>"+String.format("%04x",doorOPTime));
      }
      // Written back unconditionally, including when the captured value was 0 and Start skipped
      // the write.
      InvModel.writeModel("0808",String.format("%04x",motorTempProtect));
      LogModel.i("YT**OverloadOperateActivity", "马达过热保护取消:inv0808=>"+String.format("%04x",motorTempProtect));
      isReserve = true;
    } catch (Exception err) {
      LogModel.printEx("YT**OverloadOperateActivity", err);
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Restores before stopping the timer and poll, and stopRequested keeps any pending Start
    // worker from resuming the test.
    reserveParam();
    stopRequested = true;
    isStop = true;
    if (timer !=null){
      timer.cancel();
      timer = null;
    }
    if (read != null){
      read.stop();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A stopped Read cannot loop again, so a fresh one replaces it, but only when one already
    // exists.
    isRunStop =false;
    LogModel.i("YT**OverloadOperateActivity", "isRunStop:" + isRunStop);
    if(read !=null){
      read.stop();
      read = null;
      read = new Read();
      LogModel.i("YT**OverloadOperateActivity", "onResume:");
      new Thread(read).start();
    }
  }

  /**
   * While true, the poll loop only sleeps, which lets another screen use the link.
   */
  private boolean isRunStop =false;

    /**
     * Parses the reply at fixed character offsets: 8 to 10 for direction, 10 to 14 for a hex floor
     * ("000A" gives "10"), 18 to 20 for the door and 36 to 38 for the fault code.
     */
    class Read implements Runnable {
      private volatile boolean isStopped = false;
      @Override
      public void run() {
        while (!isStopped) {
          try {
            LogModel.i("YT**OverloadOperateActivity", "isRunStop:" + isRunStop);
            if (!isRunStop){
              String result = Y15RW.readAddr(4223264L, 16);

              mWay = result.substring(8, 10);
              mFloor = String.valueOf(Integer.parseInt(result.substring(10, 14),16));// 当前楼层
              mDoor = result.substring(18, 20);// 开关门状态
              mAcd = result.substring(36, 38);
              handler.sendMessage(handler.obtainMessage(10));
              Thread.sleep(100);
              result = Y15RW.readAddr(4223264L, 1);
              Thread.sleep(100);
            }else {
              Thread.sleep(100);
            }

          } catch (Exception e) {
            LogModel.d("YT**OverloadOperateActivity", e.toString());
          }
        }
      }

      /**
       * The volatile flag ends the loop after its current pass.
       */
      public void stop() {
        isStopped = true;
      }
    }

}
