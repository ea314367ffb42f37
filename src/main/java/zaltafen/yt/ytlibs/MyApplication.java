/*
 * Application subclass that sets up process-wide state in onCreate: crash handling, receivers for
 * USB detach, Bluetooth ACL disconnect and clock changes, the Time preferences, two asset fonts
 * and a log list. It holds the current serial port, Bluetooth service and device settings, which
 * other code reaches through getInstance or the static getContext. Losing the USB or Bluetooth
 * link clears the serial port and resets the baud rate to 0. A clock change outside 00:00 sets a
 * SharedFlag, records a log and exits the app. checkService starts and binds NotifyService, and
 * rebinds after a disconnect if the service is no longer running.
 */
package zaltafen.yt.ytlibs;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.baidu.location.LocationClient;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BleService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.CrashHandler;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytloc.location.NotifyService;
import zaltafen.yt.ytloc.location.ServiceUtil;

public class MyApplication extends Application
{
    /**
     * Assigned first in onCreate, so getInstance returns null until then.
     */
    private static MyApplication mInstance;

    /**
     * Public, static and non-final, so any class can read or replace the base address at run time.
     */
    public static String url = "https://203.0.113.10:17300/";

    /**
     * MultiDex.install has to run in attachBaseContext, before classes from secondary dex files
     * are loaded, rather than in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //方法数超过64K的时候需要
        MultiDex.install(this);
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    /**
     * 最后的处理时间
     */
    private long lastTime;

    /**
     * 是否允许检查时间
     */
    private static boolean checkTime = true;

    /**
     * 设置时间检查周期
     */
    private static long checkPeriod = 10000;

    //缓存当前使用的串口
    private static ISerialPort mSerialPort;

    private int heartByType;

    private int baseFlag;

    private static Typeface typeface;
    private static Typeface bibrateTypeface;

    /** 串口波特率*/
    private int baudRate;

    //sharedPreferences
    private static SharedPreferences sharedPreferences;


    private BaseBtService btService; //蓝牙模块

    private String mfg_no;//制造商号

    private String mfgBase;

    private boolean isAllow;

    private int chipType;

    /**
     * The application context is kept statically, and checkService returns at once while it is
     * still null.
     */
    private static Context context;

    /**
     * A plain ArrayList created in onCreate, so access from several threads needs outside locking.
     */
    public static List<String> logs; //保存日志信息

    /**
     * Filled by NotifyServiceConnection only when the bound binder is a
     * NotifyService.NotifyBinder.
     */
    private static NotifyService serviceController;

    @Override
    public void onCreate()
    {
        super.onCreate();

        //崩溃获取
        mInstance = this;
        context = getApplicationContext();
        CrashHandler crashHandler = CrashHandler.getCrashHander();
        crashHandler.init(this);
        IntentFilter mfilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        mfilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        //注册时设置为4
        if (Build.VERSION.SDK_INT >= 33) {
            // Context.RECEIVER_NOT_EXPORTED needs API 33; it keeps out broadcasts from other apps
            // but still delivers system ones. Older versions use the two-argument overload.
            registerReceiver(mUsbDetachReceiver, mfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbDetachReceiver, mfilter);
        }
        // Both actions reach mBluetoothReceiver, but it reacts only to ACTION_ACL_DISCONNECTED and
        // ignores adapter connection-state broadcasts.
        mfilter = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"); //广播 连接ACL层
        mfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBluetoothReceiver, mfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBluetoothReceiver, mfilter);
        }

        //时间更正

        mfilter = new IntentFilter();
        // Clock, date and time-zone changes all go to TimeChangedReceiver, which may flag the
        // change and exit the app.
        mfilter.addAction(Intent.ACTION_TIME_CHANGED);
        mfilter.addAction(Intent.ACTION_DATE_CHANGED);
        mfilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if(Build.VERSION.SDK_INT >= 33){
            registerReceiver(new TimeChangedReceiver(), mfilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(new TimeChangedReceiver(), mfilter);
        }

        // A private preferences file named Time, opened once and kept in a static field.
        sharedPreferences = getSharedPreferences("Time", Context.MODE_PRIVATE);

        // createFromAsset throws if the font file is missing from assets, which would abort
        // onCreate.
        typeface = Typeface.createFromAsset(getAssets(),"iconfont/iconfont.ttf");
        bibrateTypeface = Typeface.createFromAsset(getAssets(),"vibrate_iconfont/iconfont.ttf");

        logs = new ArrayList<>();

        //同意隐私协议（定位，如 Help 的定位页）
        LocationClient.setAgreePrivacy(true);

    }

    //服务未运行时启动并绑定
    public static void checkService()
    {
        if(context==null)return;

        // When ServiceUtil reports the service as running, nothing is started or bound again.
        boolean serviceRunning = ServiceUtil.isServiceRunning(NotifyService.class.getName(),context);
        if (serviceRunning == false) {
            Intent notifyIntent = new Intent(context.getApplicationContext(), NotifyService.class);
            // A service started this way must call startForeground soon after starting, or Android
            // stops the app.
            context.startForegroundService(notifyIntent);
            // One connection object is made lazily and reused, since onServiceDisconnected calls
            // back into checkService to rebind.
            if(serviceConnection==null)
            {
                serviceConnection = new NotifyServiceConnection();
            }
            context.bindService(new Intent(context, NotifyService.class), serviceConnection,
                    Context.BIND_IMPORTANT);
        }
    }

    public static Context getContext()
    {
        return context;
    }

    public int getHeartByType() {
        return heartByType;
    }

    public void setHeartByType(int heartByType) {
        this.heartByType = heartByType;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    //获取芯片型号
    public int getChipType() {
        return chipType;
    }

    public void setChipType(int chipType) {
        this.chipType = chipType;
    }

    //是否允许做时间判断
    public  boolean isCheckTime() {
        // checkTime is static, so this getter and setCheckTime act on one value shared by every
        // instance.
        return checkTime;
    }

    //禁用\启用 时间判断
    public   void setCheckTime(boolean bCheckTime) {
        checkTime = bCheckTime;
    }

    //最后发起时间
    public   long getLastTime() {
        return lastTime;
    }
    //设置最后发起时间
    public  void setLastTime(long pLastTime) {
        lastTime = pLastTime;
    }

    public BaseBtService getBtService() {
        // Falls back to the BleService singleton when no service is set, so after
        // setBtService(null) the next call restores it.
        if (btService==null)
            btService=BleService.getInstance();
        return btService;
    }

    public void setBtService(BaseBtService pBtService) {
        btService = pBtService;
    }

    /**
     * 监听usb数据线的拔出，串口断开时发出提示
     */
    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a detach intent that carries a device clears the port; setSerialPort(null)
                // closes the open port before the baud rate is reset to 0.
                if (device != null) {

                    // 断开接收和发送线程。挂断串口
                    MyApplication.this.setSerialPort(null);
                    MyApplication.getInstance().setBaudRate(0);
                    Toast.makeText(context, "USB串口断开", Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any ACL disconnect, from whichever device, clears the shared serial port and resets
            // the baud rate.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                // 断开接收和发送线程
                MyApplication.getInstance().setSerialPort(null);
                MyApplication.getInstance().setBaudRate(0);
                Toast.makeText(context, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
            }

        }
    };



    public ISerialPort getSerialPort() {
        return mSerialPort;

    }

    //设置串口连接类实例
    public void setSerialPort(ISerialPort pSerialPort) {
       // The stored port is closed only when null is passed; passing another port just replaces
       // the reference.
       if(pSerialPort==null && mSerialPort!=null) {
           mSerialPort.close();
       }
        mSerialPort = pSerialPort;
    }

    //下面是管理activity 互相牵引与退出
    //缓存一个队列
    protected static ConcurrentLinkedQueue allActivity = new ConcurrentLinkedQueue();

    //增加一个
    public void addActivity(Activity ac) {
        allActivity.add(ac);
    }
    //删除一个
    public void removeActivity(Activity ac) {
        allActivity.remove(ac);
    }
    //退出队列所有
    public void exit() {
        // The concurrent queue's iterator tolerates removals made during the loop, so activities
        // calling removeActivity as they close do not break it.
        for (Object obj : allActivity) {
            ((Activity) obj).finish();
        }
        // System.exit ends the process right after the finish requests, so activities may not
        // reach their later lifecycle callbacks.
        System.exit(0);
    }

    public String getMfg_no() {
        return mfg_no;
    }

    public void setMfg_no(String pMfg_No) {
        mfg_no = pMfg_No;
    }

    public String getMfgBase() {
        return mfgBase;
    }

    public void setMfgBase(String pMfgBase) {
        mfgBase = pMfgBase;
    }

    public boolean isAllow() {
        return isAllow;
    }

    public void setAllow(boolean allow) {
        isAllow = allow;
    }

    public int getBaseFlag() {
        return baseFlag;
    }

    public void setBaseFlag(int baseFlag) {
        this.baseFlag = baseFlag;
    }

    /**
     * Static, so the static checkService and the nested connection class share it; it stays null
     * until checkService first needs it.
     */
    private static NotifyServiceConnection serviceConnection=null;

    //广播接收器
    public class TimeChangedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            try{
                // Any other action falls out of the switch with no effect.
                switch (action){
                    case  Intent.ACTION_TIME_CHANGED:
                    case  Intent.ACTION_DATE_CHANGED:
                    case   Intent.ACTION_TIMEZONE_CHANGED:
                        //只处理非00:00的情况
                       try{
                           // The time is formatted in the device's current zone, so a change at
                           // 14:05 gives "14:05" and is handled below.
                           SimpleDateFormat sdf   =   new   SimpleDateFormat( "HH:mm" );
                           String t=sdf.format(new Date());
                           LogModel.i("YT**MyApplication","changed,"+t);
                           // At 00:00 (the midnight date change) nothing is done; otherwise the
                           // flag is set and the log, the toast and exit() follow.
                           if(!"00:00".equals(t)){
                                //时间更改，标识处理
                                (new SharedFlag()).setTimeChange(true);
                            } else {
                               return; // 零点的日期变更不处理
                           }
                       }catch (Exception exp)
                       {
                           LogModel.printEx("YT**MyApplication",exp);
                       }

                        // The record holds the action and the current plan state; exit() then
                        // finishes every tracked activity and ends the process.
                        LogCollect.collectLog(context,"0034","time","a,"+action+","+(new SharedFlag().getPlanState()));
                       ToastUtils.showLong(context,"时间异常,请确认后重试。"+action);
                       //强制退出
                       exit();
                        break;
                }

            }catch (Exception e){
                LogModel.printEx("YT**MyApplication",e);
            }
        }
    }

    /**
     * A static nested class, so it reaches only static state such as serviceController.
     */
    static class NotifyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            if (service instanceof NotifyService.NotifyBinder) {
                serviceController = ((NotifyService.NotifyBinder) service)
                        .getService();

            }
        }

        /**
         * checkService restarts and rebinds only if ServiceUtil no longer sees the service
         * running.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            //连接断开,重启
            MyApplication.checkService();
        }

    }



}
