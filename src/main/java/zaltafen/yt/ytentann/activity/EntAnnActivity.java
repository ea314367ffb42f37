/*
 * Shows a serial-linked controller's 16-character display on screen and forwards the on-screen key
 * buttons to it, and runs several scripted flows over the same link. A Timer task calls dispose on
 * the timer thread. Each call either polls the display or sends the frame held in the static
 * key_send. The branch is picked from flags that the click and touch listeners set and that
 * doHandler1 derives from the last display it parsed. The main-thread handler, keyed by message
 * number, paints results and opens dialogs, and clears flag after each message so polling resumes.
 * Worker threads run startup (prepare), the mode-02 count and clear, the mode-69 test and the
 * authorization refresh, and report back only through that handler.
 */
package zaltafen.yt.ytentann.activity;

import static zaltafen.yt.util.LogModel.printEx;
import static zaltafen.yt.ytentann.YTKEY.lcd_show;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.garrilin.view.dialog.DialogInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.authkey.ApplyActivity;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountAdapter;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.Messages;
import zaltafen.yt.ytentann.UpdateAuthActivity;
import zaltafen.yt.ytentann.YTKEY.KEY_VALUE;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytentann.YTRS232;
import zaltafen.yt.ythttps.MyPost;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytlibs.PhoneManage;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.read.ReadActivity;
import zaltafen.yt.ytpda.MTDBSave;

@SuppressLint("ResourceAsColor")
public class EntAnnActivity extends Local09Activity implements View.OnClickListener {
    /**
     * Controller number, read by prepare from EntModel.getNumEnt and passed to the log records,
     * counts, saves and server posts below. Because it is static, the value outlives this activity
     * instance.
     */
    public static String mfg_no;
    private MyPost myPost;
    private Button btesc, btdrc, checkOK, bt_mod, bt_ent, bt_right, bt_left, bt_up, bt_dn, btsuggest;
    private EditText modeet;
    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv10, tv11, tv12, tv13, tv14, tv15,
            tv16;
    /**
     * Gates the timer task: dispose runs only while this is true. The back key and onDestroy clear
     * it, and prepare sets it true again after its first display read.
     */
    private volatile boolean cango = true;
    private Timer timer;
    /**
     * True when the pending key came from a click rather than a held touch. It selects the
     * one-shot send branches in dispose instead of the repeat-while-held branch.
     */
    private volatile boolean clickbt = false;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP by TouchEvent. While it and iskey are true and
     * clickbt is false, each dispose tick re-reads and repaints the display.
     */
    private volatile boolean pushed = false;
    /**
     * Marks a key as pending for dispose, and display polling is skipped while it is set. The
     * branches that finish a key clear it, as do the error paths and onStop.
     */
    private volatile boolean iskey = false;
    /**
     * Set by the suggestion button. It makes the next click tick read six authorization registers
     * and post message 3 instead of sending a key.
     */
    private volatile boolean suggest = false;
    /**
     * When true, the idle path of dispose does not poll the display. Flows that are using the
     * serial link or showing a result set it, and the handler's finally clears it after every
     * message it handles.
     */
    private volatile boolean flag = false;
    /**
     * Set true on ACTION_UP. While it is false, a held touch resends key_send on each tick; once
     * it is true, the resend stops.
     */
    private volatile boolean IsSent = false;
    /**
     * Result of YTMPUCheck.isNewVer, taken by prepare. The password branch of dispose runs only
     * when this is true.
     */
    public static volatile boolean is_verCheck = false;
    private boolean isModify;
    private boolean isDelivery;
    /**
     * Set from YTMPUCheck.deliver() in the mode-02 count thread.
     */
    volatile int isDelivered;
    /**
     * Set by the handler's error path when the error text contains one of three patterns.
     */
    volatile boolean if_closebt = false;
    /**
     * Set by the mode-entry confirm button. The next click tick calls MODE(strmode) and then
     * clears this flag together with clickbt and iskey.
     */
    volatile boolean if_autorun = false;

    /**
     * Re-entry guard for the activity's onClick, reset in its finally.
     */
    private volatile boolean running = false;
    /**
     * Mode number typed by the user, uppercased and zero-padded to two characters; dispose
     * consumes it through MODE.
     */
    String strmode = "";
    /**
     * True from onStop until onResume, and after onDestroy; dispose does nothing while it is set.
     * Clicks and touches clear it again.
     */
    private boolean isStop;
    /**
     * The sixteen decoded display characters from the last doHandler1 run; the click handler reads
     * the address and value fields from it.
     */
    private String sLcd;
    /**
     * Normalized display frame from the last doHandler1 run, including its "0101" prefix.
     */
    String lcdcdcd;
    /**
     * Read together with each idle display poll. The suggestion button is visible only while it
     * reads "00".
     */
    private String e15b = "";// newVerSuggest
    /**
     * E150 as read before the password key is sent. doHandler5 compares it with KeyInThis, read
     * after the key, to choose state "1" (changed) or "0" (unchanged).
     */
    private String KeyInFor = "";
    String KeyInThis;
    /**
     * The six characters of the lower display row with the two colon positions skipped, built in
     * the password branch of dispose.
     */
    private String pwd = "";
    /**
     * Filled in initViews from PhoneManage; element 0 is sent as the imei field in doHandler5.
     */
    private static String[] PhoneID;
    /**
     * Read after the password entry (2707 as two bytes, 2715 as one byte) and stored with that
     * entry both locally and on the server.
     */
    String crc;
    String sort;
    /**
     * c162 gives the tries-left count in doHandler5. c163 equal to 0x81 enables the remaining-time
     * text, which is computed as 120 minus (c166 × 60 + c165).
     */
    String c162, c163, c166, c165; // FailedCounts
    /**
     * Read before the mode-69 test and again when the display shows FL. show() checks them to pick
     * the result dialogs.
     */
    private String C506, C530;
    private String CA01, CA04, CA05, CD3D;
    private volatile boolean isInMode59 = false;// 錄碼模式下
    private volatile boolean isBeforeMode59 = false;// 將進入錄碼模式
    private volatile boolean isNeedWriteProtect = false;
    private volatile boolean isBeforeMode02 = false;// 清除歷史記錄前
    /**
     * Attempt limit for the first two stages of mode02; its last two stages allow 100 attempts
     * each.
     */
    private final int TRY_LIMIT = 5;
    /**
     * Set while the mode-02 count thread is working, so another such thread started in that time
     * skips the work.
     */
    private volatile boolean mode02Running = false;
    /**
     * Offset of the first display character in a display reply, as mode02 parses it and as
     * doHandler1 arranges it.
     */
    final int startPos = 12;

    /**
     * 发送信号使用
     */
    private static volatile byte[] key_send;
    private ISerialPort mSerialPort;
    /**
     * Filled by the suggestion branch of dispose and checked in doHandler3, each value as a
     * two-digit hex string.
     */
    String c549, e190, e191, e192, e152, e156;// 授權

    /**
     * Raw count list. Worker threads replace it, and then message 61 builds a CountAdapter from it
     * on the main thread.
     */
    private List list = new ArrayList();
    /**
     * Group taken from SharedUser, reloaded in each onResume and passed to the count and save
     * calls.
     */
    private String olmGroup = "";
    /**
     * Decided in the mode-02 count thread of dispose and false until then. It selects which areas
     * disposeClear erases and is passed to getCountEnt.
     */
    private boolean isAuthENT = false;
    /**
     * Scheduled once, in initViews. A TimerTask cannot be scheduled twice, so initViews must not
     * run again on the same instance. It runs on the Timer's own thread, so the serial I/O and
     * sleeps in dispose stay off the UI thread.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (cango) {
                dispose();
            }
        }
    };

    /**
     * Main-thread dispatcher for results from the timer and the worker threads, keyed by message
     * number. Cases 0 and 2 throw on purpose so that their text reaches the common catch below and
     * appears as a toast.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after finish(), so no view or dialog is touched on a
            // closing activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Case 1 carries a raw display reply to decode and paint.
                    case 1:
                        doHandler1(msg);
                        break;

                    case 3:
                        doHandler3();
                        break;
                    case 4:
                        doHandler4();
                        break;
                    case 5:
                        // 確認密碼 點檢碼 點檢號
                        doHandler5();
                        break;
                    case 7:
                        ll_operation.setVisibility(View.VISIBLE);
                        hideProgressDialog();
                        break;
                    // Case 62 closes the progress dialog when a mode-02 worker ends, whether it
                    // succeeded or failed.
                    case 62:
                        hideProgressDialog();
                        break;
                    case 31:
                        hideProgressDialog();
                        final DialogInfo efail = new DialogInfo.Builder(mContext)
                                .setMessage("跳转连线资料读取页面")
                                .setPositive(getString(R.string.confirm))
                                .setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View v) {
                                        Intent it = new Intent(mContext,
                                                ReadActivity.class);
                                        startActivity(it);
                                    }

                                    @Override
                                    public void clickNegative(View v) {
                                    }
                                }).create();
                        efail.show();
                        efail.setSize(mContext);
                        break;
                    // Case 0 clears the pending key and rethrows the text so that the catch shows
                    // it; for example "timeout" appears as the toast "timeout99".
                    case 0:
                        hideProgressDialog();
                        iskey = false;
                        throw new Exception((String) msg.obj);
                    case 90:
                        hideProgressDialog();
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 2:
                        throw new Exception(Messages.getString("YTANN.75"));
                    case 8:
                        Thread.sleep(100);
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // Case 9 shows a mode-69 result. Confirming it presses MODE and then ESC
                    // through the static helpers, on the main thread.
                    case 9:
                        final DialogInfo fail = new DialogInfo.Builder(mContext)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositive(getString(R.string.confirm))
                                .setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View v) {
                                        MODE2();
                                        ESC();
                                    }

                                    @Override
                                    public void clickNegative(View v) {

                                    }
                                }).create();
                        fail.show();
                        fail.setSize(mContext);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 10:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 11:
                        hideProgressDialog();
                        break;
                    // Case 13 makes the mode panel and the mode-69 button visible according to the
                    // items that FunctionModel.selectItem3 returns. It only shows them and never
                    // hides them.
                    case 13:
                        try {
                            final List<String> list = FunctionModel.selectItem3(EntAnnActivity.this);
                            if (list.contains("D_1_1")) {
                                ll_mode.setVisibility(View.VISIBLE);
                            }
                            if (list.contains("D_1_2")) {
                                bt_mode_69.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e2) {
                            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e2);
                            handler.sendMessage(handler.obtainMessage(90, e2.toString()));
                        }
                        break;
                    // Case 60 swaps the key panel for the count list and shows a reading dialog
                    // before a mode-02 worker starts.
                    case 60:
                        ll_operation.setVisibility(View.GONE);
                        tcd_info.setVisibility(View.VISIBLE);
                        showProgressDialog(getString(R.string.reading));
                        break;
                    // Case 61 binds the list that a worker has just built; the adapter is set here
                    // because views may only be changed on the main thread.
                    case 61:
                        hideProgressDialog();
                        CountAdapter adapter = new CountAdapter(EntAnnActivity.this, list);
                        lst1.setAdapter(adapter);
                        break;
                    default:
                        break;
                }
            } catch (Exception err) {
                iskey = false;
                String mess = err.toString().replaceAll("java.lang.Exception:", "")
                        .trim() + "99";
                // if_closebt is set when the text contains the YTANN.150 message, a string index
                // error or "socket closed".
                if (mess.contains(Messages.getString("YTANN.150"))
                        || mess.contains("java.lang.StringIndexOutOfBoundsException") || mess.contains("socket closed")) {
                    if_closebt = true;
                }
                Toast.makeText(mContext, mess, Toast.LENGTH_SHORT).show();

                // Closes the screen when the application holds no serial port at this moment.
                if (MyApplication.getInstance().getSerialPort() == null) {
                    finish();
                }
            } finally { // finally always be run
                // Because this runs after every handled message, error or not, dispose resumes
                // display polling on its next tick.
                flag = false;
            }
        }
    };
    private LinearLayout ll_mode;
    private Button bt_mode_69;
    private LinearLayout tcd_info;
    private LinearLayout ll_operation;
    ListView lst1;

    private String rAddress = "-";
    private String rValue = "-";

    /**
     * One tick of the timer thread. With a key pending it chooses a branch: a click with auto-run
     * enters a mode, a suggestion click reads registers, a click whose frame has byte 6 equal to
     * 0x7F runs the display-state checks, any other click sends the key then KEY_NOR, a held touch
     * resends and repaints, and anything else sends KEY_NOR. With no key pending and flag false,
     * it polls the display and E15B. A completed tick ends with a 90 ms sleep, which together with
     * the serial reads sets the real polling rate.
     */
    private void dispose() {
        if (!isStop) {
            try {
                if (iskey) {
                    if (clickbt) {
                        if (if_autorun) {
                            try {
                                // MODE sends many presses with its own sleeps (fifteen for "69"),
                                // so this tick can be long. The finally clears the key flags even
                                // when a press fails, and the error then reaches the catch below.
                                MODE(strmode);
                            } finally {
                                if_autorun = false;
                                clickbt = false;
                                iskey = false;
                            }
                        } else if (suggest) {
                            // Reads the six registers with a 120 ms timeout each. flag stays true
                            // until message 3 is handled, so display polling does not interleave
                            // with the dialogs.
                            e152 = EntRW.read("E152", 1, 120);
                            e156 = EntRW.read("E156", 1, 120);
                            c549 = EntRW.read("C549", 1, 120);
                            e190 = EntRW.read("E190", 1, 120);
                            e191 = EntRW.read("E191", 1, 120);
                            e192 = EntRW.read("E192", 1, 120);
                            flag = true;
                            suggest = false;
                            clickbt = false;
                            iskey = false;
                            handler.sendMessage(handler.obtainMessage(3, ""));
                        } else if (key_send[6] == 0x7F) {
                            LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "0x7F");
                            // For the modes listed in doHandler1 (11, 53, 54, 59, EE), the
                            // write-protect command goes out first, 20 ms before the key.
                            if (isNeedWriteProtect) {
                                EntRW.writeProtect();
                                Thread.sleep(20);
                            }
                            // About to enter mode 59. When C163 is 0x81, the remaining time is
                            // computed from C166 and C165 as hours and minutes: for example "01"
                            // and "0A" give 120 − 70 = 50, shown as 0 and 50. The key and KEY_NOR
                            // are still sent afterwards.
                            if (isBeforeMode59) {
                                c163 = EntRW.read("C163", 1, 120);
                                c166 = EntRW.read("C166", 1, 120);
                                c165 = EntRW.read("C165", 1, 120);
                                if (Integer.parseInt(c163, 16) == 0x81) {
                                    int minuteRemain = 120 - (Integer.parseInt(c166, 16) * 60 + Integer.parseInt(c165, 16));
                                    if (minuteRemain >= 0 && minuteRemain <= 120) {
                                        String errMessage = Messages.getString("YTANN.22") + minuteRemain / 60
                                                + Messages.getString("YTANN.23")
                                                + minuteRemain % 60 + Messages.getString("YTANN.24");
                                        handler.sendMessage(handler.obtainMessage(0, errMessage));
                                    }
                                }
                                YTRS232.Read(key_send, 0, 70);
                                Thread.sleep(20);
                                key_send = KEY_VALUE.KEY_NOR.getbyte();
                                YTRS232.Read(key_send, 0, 70);
                            } else if (isInMode59 && is_verCheck) {
                                flag = true;
                                String e152 = EntRW.read("E152", 1, 150);
                                KeyInFor = EntRW.read("E150", 2, 150);
                                String old_pwd = EntRW.read("E16D", 3, 120);
                                // The two colon cells tv11 and tv14 are skipped, so a lower row of
                                // "12:34:56" gives "123456".
                                pwd = tv9.getText().toString() + tv10.getText().toString()
                                        + tv12.getText().toString() + tv13.getText().toString()
                                        + tv15.getText().toString() + tv16.getText().toString();
                                // Entering the password already stored in E16D is rejected before
                                // anything is sent. The MyException reaches the catch below and is
                                // shown through message 0.
                                if (pwd.equals(old_pwd)) {
                                    throw new MyException(Messages.getString("YTANN.27"));
                                }
                                EntRW.writeProtect();
                                Thread.sleep(20);
                                YTRS232.Read(key_send, 0, 70);
                                Thread.sleep(20);
                                key_send = KEY_VALUE.KEY_NOR.getbyte();
                                YTRS232.Read(key_send, 0, 70);
                                clickbt = false;
                                iskey = false;
                                pushed = false;
                                IsSent = false;
                                // The 1 s pause separates sending the entry from the second E150
                                // read, which doHandler5 compares with the first.
                                Thread.sleep(1000);
                                KeyInThis = EntRW.read("E150", 2, 150);
                                crc = EntRW.read("2707", 2, 120);
                                sort = EntRW.read("2715", 1, 80);
                                c162 = EntRW.read("C162", 1, 120);
                                c163 = EntRW.read("C163", 1, 120);
                                c166 = EntRW.read("C166", 1, 120);
                                c165 = EntRW.read("C165", 1, 120);
                                EntModel.dealEntDeliver(EntAnnActivity.this, e152);
                                handler.sendMessage(handler.obtainMessage(5, ""));
                            } else if (isBeforeMode02) {
                                LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "isBeforeMode02," + isBeforeMode02);
                                iskey = false;
                                flag = true;
                                handler.sendMessage(handler.obtainMessage(60, ""));
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Skips the work if another count thread is already
                                            // running.
                                            if (!mode02Running) {
                                                mode02Running = true;
                                                isDelivered = YTMPUCheck.deliver();
                                                // isAuthENT: on a new-version unit that is
                                                // delivered, getAuth decides (1 gives true, 2 gives
                                                // false with a warning, other values keep the old
                                                // setting). A new-version unit that is not delivered
                                                // gives true, and an old version gives false.
                                                if (YTMPUCheck.isNewVer()) {
                                                    if (YTMPUCheck.isDelivery()) {
                                                        int auth = EntModel.getAuth();
                                                        if (1 == auth) {
                                                            isAuthENT = true;
                                                        } else if (2 == auth) {
                                                            isAuthENT = false;
                                                            handler.sendMessage(handler.obtainMessage(90, Messages.getString("YTANN.37")));
                                                        }
                                                    } else {
                                                        isAuthENT = true;
                                                    }
                                                } else {
                                                    isAuthENT = false;
                                                }
                                                Thread.sleep(100);
                                                list = new ArrayList();
                                                // list is replaced off the main thread; message 61
                                                // then binds it.
                                                list = EntModel.getCountEnt(EntAnnActivity.this, mfg_no, "", olmGroup, isAuthENT, false);
                                                handler.sendMessage(handler.obtainMessage(61, ""));
                                            }
                                        } catch (Exception e) {
                                            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                                            handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                                        } finally {
                                            flag = false;
                                            mode02Running = false;
                                            handler.sendMessage(handler.obtainMessage(62, ""));
                                        }
                                    }
                                }.start();
                            } else {
                                // Plain click: the key frame, a 20 ms pause, then KEY_NOR (the
                                // same pair the static helpers send), after which all key flags
                                // are cleared.
                                YTRS232.Read(key_send, 0, 70);
                                Thread.sleep(20);
                                key_send = KEY_VALUE.KEY_NOR.getbyte();
                                YTRS232.Read(key_send, 0, 70);
                                clickbt = false;
                                iskey = false;
                                pushed = false;
                                IsSent = false;
                            }
                        } else {
                            // Click whose frame byte 6 is not 0x7F: the same pair, with a 100 ms
                            // timeout on the KEY_NOR read.
                            YTRS232.Read(key_send, 0, 70);
                            Thread.sleep(20);
                            key_send = KEY_VALUE.KEY_NOR.getbyte();
                            YTRS232.Read(key_send, 0, 100);
                            clickbt = false;
                            iskey = false;
                            pushed = false;
                            IsSent = false;
                        }
                    } else if (pushed) {
                        if (!IsSent) {
                            YTRS232.Read(key_send, 0, 100);
                        }
                        String lcdshow = YTRS232.Read(lcd_show(), 17, 120);
                        handler.sendMessage(handler.obtainMessage(1, lcdshow));
                    } else {
                        key_send = KEY_VALUE.KEY_NOR.getbyte();
                        YTRS232.Read(key_send, 0, 100);
                        clickbt = false;
                        iskey = false;
                        pushed = false;
                        IsSent = false;
                    }
                } else if (!flag) {
                    String lcdshow = YTRS232.Read(lcd_show(), 17, 140);
                    e15b = EntRW.read("E15B", 1, 80);
                    handler.sendMessage(handler.obtainMessage(1, lcdshow));
                }
                Thread.sleep(90);
            } catch (MyException e) {
                iskey = false;
                flag = true;
                suggest = false;
                handler.sendMessage(handler.obtainMessage(0, e.toString()));
            } catch (Exception e) {
                iskey = false;
                flag = true;
                suggest = false;
                String tag = MyException.generateTag(e.getStackTrace()[0]);
                String mess = tag + "\n" + e.toString().replaceAll("java.lang.Exception:", "").trim();
                handler.sendMessage(handler.obtainMessage(0, mess));
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ent_ann;
    }

    /**
     * Wires the views, starts prepare on its own thread and schedules the task 1 s later with a 10
     * ms period. schedule uses fixed delay on one thread, and each tick sleeps 90 ms and waits on
     * the serial link, so ticks come no closer than about 100 ms. Setup errors go to message 0 and
     * show as a toast.
     */
    @Override
    protected void initViews() {
        super.initViews();
        try {
            findView();
            setEvent();
            myPost = new MyPost();
            // PhoneID must be filled before doHandler5 reads element 0.
            PhoneID = new PhoneManage(this).getPhoneManage();
            initSwipe();
            initTitle(getString(R.string.ann), handler);
            prepare();
            timer = new Timer();
            timer.schedule(task, 1000, 10);
        } catch (Exception err) {
            handler.sendMessage(handler.obtainMessage(0, err.toString()));
        }
    }

    /**
     * Pull-to-refresh runs prepare again. prepare starts its own thread and returns at once, so
     * the spinner stops about 100 ms after the pull, not when prepare finishes.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

    /**
     * Clears isStop and flag so that polling resumes, and reloads the group used by later count
     * and save calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        olmGroup = new SharedUser(mContext).getGroup();
        flag = false;
        isStop = false;
    }

    /**
     * Stops dispose and drops any pending key while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        iskey = false;
        flag = true;
        isStop = true;
    }

    /**
     * cango stops dispose and the timer is cancelled. timer is nulled so that a later call skips
     * the cancel, and the activity is removed from the application's list.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            cango = false;
            isStop = true;
            suggest = false;
            flag = false;
            mSerialPort = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            MyApplication.getInstance().removeActivity(this);
        } catch (Exception e) {
            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
        }
    }

    /**
     * tv1 to tv8 and tv9 to tv16 hold the two eight-character halves of the display in order. tv9
     * onward maps to textview11 onward.
     */
    private void findView() {
        tv1 = findViewById(R.id.textview1);
        tv2 = findViewById(R.id.textview2);
        tv3 = findViewById(R.id.textview3);
        tv4 = findViewById(R.id.textview4);
        tv5 = findViewById(R.id.textview5);
        tv6 = findViewById(R.id.textview6);
        tv7 = findViewById(R.id.textview7);
        tv8 = findViewById(R.id.textview8);
        tv9 = findViewById(R.id.textview11);
        tv10 = findViewById(R.id.textview12);
        tv11 = findViewById(R.id.textview13);
        tv12 = findViewById(R.id.textview14);
        tv13 = findViewById(R.id.textview15);
        tv14 = findViewById(R.id.textview16);
        tv15 = findViewById(R.id.textview17);
        tv16 = findViewById(R.id.textview18);
        modeet = findViewById(R.id.etmode);
        lst1 = findViewById(R.id.ann_listtcd);
        tcd_info = findViewById(R.id.tcd_info);
        ll_operation = findViewById(R.id.ll_operation);
    }

    private Button btn_hide_tcd, bt_clean;

    /**
     * ESC, up, down and enter get a touch listener (repeat while held) and a click listener; the
     * other key buttons get click listeners only. The clear, mode-69 and hide-list buttons go to
     * the activity's own onClick.
     */
    private void setEvent() {
        btsuggest = findViewById(R.id.Btsuggestion);
        btsuggest.setOnClickListener(new ClickEvent());
        btesc = findViewById(R.id.ESCButton);
        btesc.setOnTouchListener(new TouchEvent());
        btesc.setOnClickListener(new ClickEvent());
        bt_up = findViewById(R.id.bt_up);
        bt_up.setOnTouchListener(new TouchEvent());
        bt_up.setOnClickListener(new ClickEvent());
        bt_dn = findViewById(R.id.bt_dn);
        bt_dn.setOnTouchListener(new TouchEvent());
        bt_dn.setOnClickListener(new ClickEvent());
        bt_ent = findViewById(R.id.bt_ent);
        bt_ent.setOnTouchListener(new TouchEvent());
        bt_ent.setOnClickListener(new ClickEvent());
        bt_mod = findViewById(R.id.bt_mod);
        bt_mod.setOnClickListener(new ClickEvent());


        bt_left = findViewById(R.id.bt_left);
        bt_left.setOnClickListener(new ClickEvent());
        bt_right = findViewById(R.id.bt_right);
        bt_right.setOnClickListener(new ClickEvent());
        btdrc = findViewById(R.id.drcButton);
        btdrc.setOnClickListener(new ClickEvent());
        checkOK = findViewById(R.id.Btmode);
        checkOK.setOnClickListener(new ClickEvent());
        bt_clean = findViewById(R.id.bt_clean);
        bt_clean.setOnClickListener(this);
        ll_mode = findViewById(R.id.ll_mode);
        bt_mode_69 = findViewById(R.id.bt_mode_69);
        bt_mode_69.setOnClickListener(this);
        btn_hide_tcd = findViewById(R.id.btn_hide_tcd);
        btn_hide_tcd.setOnClickListener(this);
    }

    /**
     * Handles the clear, mode-69 and hide-list buttons. It needs a connected serial port; without
     * one it only sends message 80 with a notice. Each press is logged with its button text.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (running) {
            return;
        }
        running = true;
        try {
            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            if (serialPort != null && serialPort.getConnectionStatus()) {
                Button btn = (Button) v;
                RecordLog.record(mContext, new RecordLog("EntAnnA", btn.getText().toString(), mfg_no));
                switch (v.getId()) {
                    // Clear: counts, saves, erases and steps through mode 02 on a worker thread.
                    case R.id.bt_clean:
                        disposeClear();
                        break;

                    // Mode 69, after confirmation: reads six registers (failures are only logged),
                    // writes 00 to D1FC and D1FB, enters mode 69, presses Enter and then waits in
                    // show() for a result text.
                    case R.id.bt_mode_69:
                        final DialogInfo df = new DialogInfo.Builder(mContext)
                                .setMessage(Messages.getString("YTANN.172"))
                                .setPositive(getString(R.string.confirm))
                                .setNegative(getString(R.string.cancel))
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View v) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    CA04 = EntRW.read("CA04",
                                                            1, 120);
                                                    CA05 = EntRW.read("CA05",
                                                            1, 120);
                                                    C506 = EntRW.read("C506",
                                                            1, 120);
                                                    C530 = EntRW.read("C530",
                                                            1, 120);
                                                    CD3D = EntRW.read("CD3D",
                                                            1, 120);
                                                    CA01 = EntRW.read("CA01",
                                                            1, 120);
                                                } catch (Exception e) {
                                                    printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                                                }

                                                try {
                                                    Thread.sleep(100);
                                                    EntRW.write("D1FC", 1, "00",
                                                            120);
                                                    Thread.sleep(50);
                                                    EntRW.write("D1FB", 1, "00",
                                                            120);
                                                    Thread.sleep(50);
                                                    MODE("69");
                                                    Thread.sleep(50);
                                                    Enter();
                                                    // show() starts 1 s after Enter and then polls the
                                                    // cells that the timer keeps painting.
                                                    Thread.sleep(1000);
                                                    show();
                                                } catch (Exception e) {
                                                    printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                                                    handler.sendMessage(handler
                                                            .obtainMessage(8,
                                                                    e.toString()));
                                                }
                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void clickNegative(View v) {

                                    }
                                }).create();
                        df.show();
                        df.setSize(mContext);
                        break;
                    case R.id.btn_hide_tcd:
                        tcd_info.setVisibility(View.GONE);
                        ll_operation.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            } else {
                handler.sendMessage(handler.obtainMessage(80, Messages.getString("YTANN.174")));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(8, e.toString()));
            return;
        } finally {
            running = false;
        }
    }

    /**
     * Worker sequence: record the current counts, save a detail row, erase stored data on the
     * controller, step through mode 02 with mode02(), then reload the counts and bind them through
     * message 61. Messages 60 and 62 bracket it with the progress dialog, and failures show
     * through message 0.
     */
    private void disposeClear() {
        handler.sendMessage(handler.obtainMessage(60, ""));
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String deliver;
                    // deliver is "00" when prepare found the unit delivered and "81" otherwise.
                    if (isDelivery) {
                        deliver = "00";
                    } else {
                        deliver = "81";
                    }
                    // The final true argument is what distinguishes this call from the reload
                    // below, which passes false.
                    EntModel.getCountEnt(EntAnnActivity.this, mfg_no, "", olmGroup, isAuthENT, true);
                    EntModel.saveEntDetail(EntAnnActivity.this, mfg_no, deliver, olmGroup, "82");
                    Thread.sleep(100);
                    // D100 is always cleared; E800 is cleared when isAuthENT is true or the unit
                    // is a new version.
                    if (isAuthENT) {
                        YTMPUCheck.clearD100();
                        YTMPUCheck.clearE800();
                    } else {
                        YTMPUCheck.clearD100();
                        if (YTMPUCheck.isNewVer()) {
                            YTMPUCheck.clearE800();
                        }
                    }
                    // After its retries, mode02 throws MyException, which skips the reload and
                    // goes to message 0.
                    mode02();
                    Thread.sleep(100);
                    list = new ArrayList();
                    list = EntModel.getCountEnt(EntAnnActivity.this, mfg_no, "", olmGroup, isAuthENT, false);
                    handler.sendMessage(handler.obtainMessage(61, ""));
                } catch (Exception e) {
                    printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62, ""));
                }
            }
        }.start();
    }

    /**
     * Startup read on a worker thread, between message 10 (progress shown) and message 11
     * (progress hidden). It sets mfg_no, the title, the button visibility and the version and
     * delivery flags, then paints the first display. cango and flag are set at the end. A failed
     * write-protect or refreshEnt is reported without stopping the rest.
     */
    private void prepare() {
        new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        handler.sendMessage(handler
                                .obtainMessage(10));
                        mfg_no = EntModel.getNumEnt();
                        setTitle(mfg_no, handler);
                        handler.sendMessage(handler.obtainMessage(13));
                        is_verCheck = YTMPUCheck.isNewVer();
                        isDelivery = YTMPUCheck.isDelivery();
                        try {
                            // A failed write-protect is only logged.
                            EntRW.writeProtect();
                        } catch (Exception e) {
                            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                        }
                        try {
                            String result = KeyModel.refreshEnt(EntAnnActivity.this);
                            if (!"OK".equals(result)) {
                                // Any result other than "OK" becomes an error dialog through
                                // message 80, and startup carries on.
                                throw new Exception(getString(R.string.retry_later1) + "YT**（K011）\n" + result);
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        }

                        String lcdshow = YTRS232.ReadCRC(lcd_show(), 17);
                        handler.sendMessage(handler.obtainMessage(1, lcdshow));
                        cango = true;
                        flag = false;
                        Thread.sleep(200);
                    } catch (HintException e) {
                        handler.sendMessage(handler.obtainMessage(90, e.getMessage()));
                    } catch (Exception e) {
                        printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                        LogModel.d("YT**" + EntAnnActivity.class.getSimpleName(), e.toString());
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                } finally {
                    handler.sendMessage(handler.obtainMessage(11));
                }
            }
        }.start();
    }

    /**
     * Decodes one display reply into the sixteen cells, blacks out the cursor cell and derives the
     * screen-state flags that dispose and the click handler use. The reply is cut at the first
     * "D7D0" (in any case) and prefixed with "0101" so that the cells start at offset 12, two hex
     * digits each. Errors such as a missing marker or a short reply are only logged; cells painted
     * before the error keep their new text, and the flags keep their old values.
     */
    private void doHandler1(Message msg) {
        String ss = (String) msg.obj;
        int aa, falsh_location;
        // The suggestion button is shown only while the last poll read E15B as "00".
        if ("00".equals(e15b)) {
            btsuggest.setVisibility(View.VISIBLE);
        } else
            btsuggest.setVisibility(View.INVISIBLE);
        try {
            int start = ss.toUpperCase().indexOf("D7D0");
            // The result is 46 characters: "0101", the four-character marker, four more
            // characters, sixteen cell pairs at 12 to 43, and the cursor byte at 44 to 45.
            ss = "0101" + ss.substring(start, start + 42);
            lcdcdcd = ss;
            tv1.setBackgroundColor(R.color.white);
            tv1.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(12, 14), 16))));
            tv2.setBackgroundColor(R.color.white);
            tv2.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(14, 16), 16))));
            tv3.setBackgroundColor(R.color.white);
            tv3.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(16, 18), 16))));
            tv4.setBackgroundColor(R.color.white);
            tv4.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(18, 20), 16))));
            tv5.setBackgroundColor(R.color.white);
            tv5.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(20, 22), 16))));
            tv6.setBackgroundColor(R.color.white);
            tv6.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(22, 24), 16))));
            tv7.setBackgroundColor(R.color.white);
            tv7.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(24, 26), 16))));
            tv8.setBackgroundColor(R.color.white);
            tv8.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(26, 28), 16))));
            tv9.setBackgroundColor(R.color.white);
            tv9.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(28, 30), 16))));
            tv10.setBackgroundColor(R.color.white);
            tv10.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(30, 32), 16))));
            tv11.setBackgroundColor(R.color.white);
            tv11.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(32, 34), 16))));
            tv12.setBackgroundColor(R.color.white);
            tv12.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(34, 36), 16))));
            tv13.setBackgroundColor(R.color.white);
            String aa_str = ss.substring(36, 38);
            aa_str = aa_str.toUpperCase();
            // Cell 13 maps C5 and C6 to arrows. Every other cell shows the plain character for its
            // byte, for example 4D gives "M".
            if (aa_str.equals("C5"))
                tv13.setText("↑");
            else if (aa_str.equals("C6"))
                tv13.setText("↓");
            else {
                aa = Integer.parseInt(aa_str, 16);
                tv13.setText(String.valueOf((char) (aa)));
            }
            tv14.setBackgroundColor(R.color.white);
            tv14.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(38, 40), 16))));
            tv15.setBackgroundColor(R.color.white);
            tv15.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(40, 42), 16))));
            tv16.setBackgroundColor(R.color.white);
            tv16.setText(String.valueOf((char) (Integer.parseInt(
                    ss.substring(42, 44), 16))));
            // Cursor byte: 0 to 7 blacks out one of tv1 to tv8, and 64 to 71 (0x40 to 0x47) one of
            // tv9 to tv16. Any other value marks no cell.
            falsh_location = Integer.parseInt(ss.substring(44, 46), 16); // 閃動位置
            if (falsh_location >= 0 && falsh_location <= 7) {
                switch (falsh_location) {
                    case 0:
                        tv1.setBackgroundColor(Color.BLACK);
                        break;
                    case 1:
                        tv2.setBackgroundColor(Color.BLACK);
                        break;
                    case 2:
                        tv3.setBackgroundColor(Color.BLACK);
                        break;
                    case 3:
                        tv4.setBackgroundColor(Color.BLACK);
                        break;
                    case 4:
                        tv5.setBackgroundColor(Color.BLACK);
                        break;
                    case 5:
                        tv6.setBackgroundColor(Color.BLACK);
                        break;
                    case 6:
                        tv7.setBackgroundColor(Color.BLACK);
                        break;
                    case 7:
                        tv8.setBackgroundColor(Color.BLACK);
                        break;
                }
            } else if (falsh_location >= 64 && falsh_location <= 71) {
                switch (falsh_location) {
                    case 64:
                        tv9.setBackgroundColor(Color.BLACK);
                        break;
                    case 65:
                        tv10.setBackgroundColor(Color.BLACK);
                        break;
                    case 66:
                        tv11.setBackgroundColor(Color.BLACK);
                        break;
                    case 67:
                        tv12.setBackgroundColor(Color.BLACK);
                        break;
                    case 68:
                        tv13.setBackgroundColor(Color.BLACK);
                        break;
                    case 69:
                        tv14.setBackgroundColor(Color.BLACK);
                        break;
                    case 70:
                        tv15.setBackgroundColor(Color.BLACK);
                        break;
                    case 71:
                        tv16.setBackgroundColor(Color.BLACK);
                        break;
                }
            }
            sLcd = tv1.getText().toString() + tv2.getText().toString()
                    + tv3.getText().toString() + tv4.getText().toString()
                    + tv5.getText().toString() + tv6.getText().toString()
                    + tv7.getText().toString() + tv8.getText().toString()
                    + tv9.getText().toString() + tv10.getText().toString()
                    + tv11.getText().toString() + tv12.getText().toString()
                    + tv13.getText().toString() + tv14.getText().toString()
                    + tv15.getText().toString() + tv16.getText().toString();
            // Screen states for the next key: the MODE:02 screen, an "Adr:" screen, colons in
            // cells tv11 and tv14, and the two characters after "MODE:" (tv6 and tv7, so "MODE:59"
            // gives "59").
            isBeforeMode02 = sLcd.startsWith("MODE:02");
            isModify = sLcd.startsWith("Adr:");
            LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "isModify," + isModify);
            isInMode59 = ":".equals(tv11.getText().toString()) && ":".equals(tv14.getText().toString());
            String modeNo = tv6.getText().toString() + tv7.getText().toString();
            // Modes whose keys are sent after a write-protect command in dispose.
            List<String> modeNeedWriteProtect = new ArrayList<>(Arrays.asList("11", "53", "54", "59", "EE"));
            isNeedWriteProtect = modeNeedWriteProtect.contains(modeNo);
            // Mode 59 is selected but its colon entry is not shown yet.
            isBeforeMode59 = "59".equals(modeNo) && !":".equals(tv11.getText().toString()) && !":".equals(tv14.getText().toString());
        } catch (Exception e) {
            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
        }
    }

    /**
     * Shows the suggestion results read by dispose. The three checks are separate, so more than
     * one dialog can open. E152 and E156 both 81, or C549 00, offer ApplyActivity with the
     * controller number. E190 to E192 at 55, AA and 00 give a fixed notice when E152 is 81, and
     * otherwise offer to run updateAuth.
     */
    private void doHandler3() {
        if ("81".equals(e152) && "81".equals(e156))
        {
            CustomDialog.showAlertDialog(mContext, getString(R.string.garrilin_text_error) + "\n" + Messages.getString("YTANN.79"), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                @Override
                public void clickPositive() {
                    Intent it = new Intent(mContext, ApplyActivity.class);
                    if (mfg_no != null)
                        it.putExtra("mfg", mfg_no);
                    startActivity(it);
                }

                @Override
                public void clickNegative() {

                }
            });
        }
        if ("00".equals(c549))
        {
            CustomDialog.showAlertDialog(mContext, getString(R.string.garrilin_text_error) + "\n" + Messages.getString("YTANN.83"), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                @Override
                public void clickPositive() {
                    Intent it = new Intent(mContext, ApplyActivity.class);
                    if (mfg_no != null)
                        it.putExtra("mfg", mfg_no);
                    startActivity(it);
                }

                @Override
                public void clickNegative() {

                }
            });
        }
        if ("55".equals(e190) && "AA".equals(e191) && "00".equals(e192))
        {
            if ("81".equals(e152)) {
                CustomDialog.showAlertDialog(mContext, getString(R.string.garrilin_text_error) + "\n" + "请重新烧式样（-01）", getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {

                    }

                    @Override
                    public void clickNegative() {

                    }
                });
            } else {
                // 重新触发更新
                CustomDialog.showAlertDialog(mContext, getString(R.string.garrilin_text_error) + "\n" + getString(R.string.retry_later1) + "YT**（K011）", getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {
                        updateAuth(EntAnnActivity.this);
                    }

                    @Override
                    public void clickNegative() {

                    }
                });
            }
        }
        flag = false;
    }

    /**
     * Shows the remaining lock time from C163, C166 and C165. The dialog opens whenever C163 is
     * 0x81, and its text stays empty if the minutes fall outside 0 to 120: for example "02" and
     * "05" give 120 − 125 = −5. Null registers make parseInt fail, which is only logged.
     */
    private void doHandler4()
    {
        try {
            String errMessage = "";
            if (Integer.parseInt(c163, 16) == 0x81) {
                int minuteRemain = 120 - (Integer.parseInt(c166, 16) * 60 + Integer.parseInt(c165, 16));
                if (minuteRemain >= 0 && minuteRemain <= 120) {
                    errMessage = Messages.getString("YTANN.92") + minuteRemain / 60
                            + Messages.getString("YTANN.93")
                            + minuteRemain % 60 + Messages.getString("YTANN.94");
                }
                final DialogInfo d = new DialogInfo.Builder(mContext)
                        .setMessage(errMessage)
                        .setPositive(getString(R.string.confirm))
                        .setNegative(null)
                        .addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {

                            }

                            @Override
                            public void clickNegative(View v) {

                            }
                        }).create();
                d.show();
                d.setSize(mContext);
            }
        } catch (Exception e2) {
            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e2);
        } finally { // finally always be run
            flag = false;
        }

    }

    /**
     * Records a password entry after the mode-59 branch of dispose. If E150 changed across the
     * entry, the state is "1": the entry is saved, posted, and the reply picks a toast. Otherwise
     * the state is "0": it is saved and posted without reading the reply, and a dialog shows the
     * tries left or the lock time. Errors are rethrown with a stack-frame tag so that the
     * handler's catch shows them.
     */
    private void doHandler5() throws Exception
    {
        try {
            Calendar cal = Calendar.getInstance();
            Date dtnow = new Date();
            cal.setTime(dtnow);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!KeyInFor.equals(KeyInThis)) {
                String state = "1";
                // The local save happens before the post, so a failed post still leaves the
                // record.
                new MTDBSave(EntAnnActivity.this, mfg_no, "", pwd, "", crc,
                        sort, state).save_input_pwd();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("empl", new SharedUser(mContext).getUser()));
                params.add(new BasicNameValuePair("imei", PhoneID[0]));
                params.add(new BasicNameValuePair("mfg_no", mfg_no));
                params.add(new BasicNameValuePair("pwd", pwd)); // 真密碼
                params.add(new BasicNameValuePair("pwd_id", ""));
                params.add(new BasicNameValuePair("seq", ""));
                params.add(new BasicNameValuePair("state", state));
                params.add(new BasicNameValuePair("sort", sort));
                params.add(new BasicNameValuePair("crc", crc));
                params.add(new BasicNameValuePair("wdate", sdf.format(cal
                        .getTime())));
                // The post runs on a worker thread and its toast is shown on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        String requ = null;
                        try {
                            requ = myPost
                                    .doPost(
                                            "https://cms.example/cms/SeqClose.php",
                                            params);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        final String reply = requ;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null reply means the post failed. A reply that is not JSON or
                                // has no "mark" gets its own toast.
                                if (reply != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(reply);
                                        String mark = jsonObject.getString("mark");
                                        // Only the mark "01" shows a toast; any other mark shows
                                        // nothing.
                                        if (("01").equals(mark)) {
                                            new MyToast(
                                                    EntAnnActivity.this,
                                                    Messages
                                                            .getString("YTANN.116"), 0).NewToast().show();
                                        }
                                    } catch (Exception e1) {
                                        new MyToast(
                                                EntAnnActivity.this,
                                                Messages
                                                        .getString("YTANN.117"), 0).NewToast().show();
                                    }

                                } else {
                                    new MyToast(
                                            EntAnnActivity.this,
                                            Messages.getString("YTANN.118"), 0)
                                            .NewToast().show();
                                }
                            }
                        });
                    }
                }.start();

            } else {
                String state = "0";
                new MTDBSave(EntAnnActivity.this, mfg_no, "", pwd, "", crc,
                        sort, state).save_input_pwd();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("empl", new SharedUser(mContext).getUser()));
                params.add(new BasicNameValuePair("imei", PhoneID[0]));
                params.add(new BasicNameValuePair("mfg_no", mfg_no));
                params.add(new BasicNameValuePair("pwd", pwd)); // 真密碼
                params.add(new BasicNameValuePair("pwd_id", ""));
                params.add(new BasicNameValuePair("seq", ""));
                params.add(new BasicNameValuePair("state", state));
                params.add(new BasicNameValuePair("sort", sort));
                params.add(new BasicNameValuePair("crc", crc));
                params.add(new BasicNameValuePair("wdate", sdf.format(cal
                        .getTime())));
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            myPost.doPost(
                                    "https://cms.example/cms/SeqClose.php",
                                    params);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }.start();

                // 錯誤
                int code_count = 5 - Integer.parseInt(c162.substring(0, 2), 16);
                String errMessage = Messages.getString("YTANN.134")
                        + code_count + Messages.getString("YTANN.135");
                // A lock (C163 at 0x81) with 0 to 120 minutes left replaces the tries text. For
                // example C166 "00" and C165 "1E" leave 90 minutes, shown as 1 and 30.
                if (Integer.parseInt(c163, 16) == 0x81) {
                    int minuteRemain = 120 - (Integer.parseInt(c166, 16) * 60 + Integer.parseInt(c165, 16));
                    if (minuteRemain >= 0 && minuteRemain <= 120) {
                        errMessage = Messages.getString("YTANN.136")
                                + minuteRemain / 60
                                + Messages.getString("YTANN.137")
                                + minuteRemain % 60
                                + Messages.getString("YTANN.138");
                    }
                }
                CustomDialog.showAlertDialog(mContext, errMessage, getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {

                    }

                    @Override
                    public void clickNegative() {

                    }
                });
            }
        } catch (Exception e1) {
            flag = false;
            String tag = MyException.generateTag(e1.getStackTrace()[0]);
            throw new Exception(tag + "\n" + e1.toString());
        } finally { // finally always be run
            flag = false;
        }
    }

    /**
     * Rebuilds authorization on a worker thread. It reads the controller number, E195 and the MPU
     * version, and wraps the AuthAPI code map into a JSON request. When online, it asks
     * KeyModel.refresh09 for an auth code and writes it with input09, reporting through message 80
     * dialogs. When offline, it opens UpdateAuthActivity with the same four values instead.
     */
    private void updateAuth(Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String mfg = EntModel.getNumEnt();
                    String authcrc = EntRW.read("E195", 2, 150);
                    String mpuver = EntModel.getU31();
                    Map<String, Object> map = AuthAPI.getEntCode(context, mfg);
                    final com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject(map);

                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "data:" + data.toString());
                    Map<String, Object> map1 = new HashMap<>();
                    SharedUser sharedUser = new SharedUser(context);
                    map1.put("empl", sharedUser.getUser());
                    map1.put("mfg", mfg);
                    map1.put("form_id", "mobile_recreate");
                    map1.put("data", data);
                    map1.put("remark1", "sy");

                    final String jsonData = JSON.toJSONString(map1);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "jsonData:" + jsonData);
                    if (YTModel.isNetWorkConnected(context)) {
                        final Map<String, Object> objectMap = KeyModel.refresh09(context, mfg, authcrc, mpuver, jsonData);
                        // A missing "result" entry makes the unboxing throw, which ends in the
                        // catch as message 80.
                        boolean result = (boolean) objectMap.get("result");
                        String authcode = null;
                        if (result) {
                            authcode = (String) objectMap.get("info");
                        } else {
                            // A failed refresh also leaves authcode null, so a second "auth code
                            // null" dialog follows.
                            handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed) + "\n" + objectMap.get("info")));
                        }

                        if (TextUtils.isEmpty(authcode)) {
                            handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed) + "\n auth code null"));
                        } else {
                            String r = KeyModel.input09(authcode);
                            if (!"OK".equals(r)) {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed) + "\n" + r));
                            } else {
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
                            }
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(EntAnnActivity.this, UpdateAuthActivity.class);
                                intent.putExtra("mfg", mfg);
                                intent.putExtra("authcrc", authcrc);
                                intent.putExtra("mpuver", mpuver);
                                intent.putExtra("jsonData", jsonData);
                                startActivity(intent);
                            }
                        });

                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
            }
        }.start();
    }

    /**
     * Back stops the task's work through cango before finishing; the timer itself is cancelled in
     * onDestroy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cango = false;
            suggest = false;
            flag = false;
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs on the mode-69 worker thread and reads the painted cells, so it relies on dispose and
     * doHandler1 keeping them current. The four fixed texts each end the wait with their own
     * dialog. FL in tv11 and tv12 rereads six registers and can open up to three dialogs before
     * ending.
     */
    private void show() throws Exception {
        String info = "";
        String info1 = "";
        int cd3d = 0;
        boolean stop = false;

        // Checks every 50 ms until one of these texts appears, for at most 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!stop) {
            if (System.currentTimeMillis() > end) throw new Exception("mode 69: no result");
            Thread.sleep(50);
            info = tv9.getText().toString() + tv10.getText().toString()
                    + tv11.getText().toString() + tv12.getText().toString()
                    + tv13.getText().toString() + tv14.getText().toString()
                    + tv15.getText().toString() + tv16.getText().toString()
            ;
            info1 = tv11.getText().toString() + tv12.getText().toString();
            if ("Brake Ok".equals(info)) {
                stop = true;
                handler.sendMessage(handler.obtainMessage(9, Messages
                        .getString("YTANN.188")));
            } else if ("  Lower ".equals(info)) {
                stop = true;
                handler.sendMessage(handler.obtainMessage(9, Messages
                        .getString("YTANN.190")));
            } else if (" Lowest ".equals(info)) {
                stop = true;
                handler.sendMessage(handler.obtainMessage(9, Messages
                        .getString("YTANN.192")));
            } else if ("Data Er ".equals(info)) {
                stop = true;
                handler.sendMessage(handler.obtainMessage(9, Messages
                        .getString("YTANN.194")));

            } else if ("FL".equals(info1)) {
                try {
                    CA04 = EntRW.read("CA04", 1, 120);
                    CA05 = EntRW.read("CA05", 1, 120);
                    C506 = EntRW.read("C506", 1, 120);
                    C530 = EntRW.read("C530", 1, 120);
                    CD3D = EntRW.read("CD3D", 1, 120);
                    CA01 = EntRW.read("CA01", 1, 120);
                } catch (Exception e) {
                    printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                }
                Thread.sleep(50);
                if ("00".equals(CA04) || "00".equals(CA05)
                        || "00".equals(C506) || "00".equals(C530)) {
                    handler.sendMessage(handler.obtainMessage(9,
                            Messages.getString("YTANN.206")));
                }
                if ("00".equals(CA01)) {
                    handler.sendMessage(handler.obtainMessage(9, Messages
                            .getString("YTANN.208")));
                }
                try {
                    // CD3D is hex, so "19" becomes 25 and reaches the limit, while "18" (24) does
                    // not. A non-hex value becomes an error that names CD3D.
                    cd3d = Integer.parseInt(H2D(CD3D));
                } catch (NumberFormatException e) {
                    throw new Exception("CD3D=" + CD3D);
                }
                if (cd3d >= 25) {
                    handler.sendMessage(handler.obtainMessage(9, Messages
                            .getString("YTANN.210")));
                }
                stop = true;
            }
        }
    }

    /**
     * Converts hex text to decimal text; null or empty gives "0", and "1A" gives "26". Non-hex
     * text throws NumberFormatException.
     */
    private String H2D(String data) {
        String ss = "0";

        if (data != null && !data.isEmpty()) {
            ss = String.valueOf(Integer.parseInt(data, 16));
        }
        return ss;
    }

    /**
     * Presses MODE: the MODE frame, a 20 ms pause, then KEY_NOR. It also leaves the static
     * key_send holding KEY_NOR. Errors are only logged.
     */
    public static void MODE2() {
        key_send = KEY_VALUE.KEY_MODE.getbyte();
        try {
            YTRS232.Read(key_send, 0, 70);
            Thread.sleep(20);
            key_send = KEY_VALUE.KEY_NOR.getbyte();
            YTRS232.Read(key_send, 0, 70);
        } catch (Exception e) {
            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
        }
    }

    /**
     * Drives the controller through four display checkpoints with ReadCRC. It presses MODE until
     * the first seven characters read "MODE:02", ENTER until eight read "TCD Time", UP until
     * characters 9 and 10 read "99", and ESC until the screen is no longer "TCD Time". Each reply
     * is also posted as message 1 so the screen follows along, and a stage that never matches
     * throws MyException with the last error text.
     */
    private void mode02() throws MyException {
        int tryCount = 0;
        String errMsg = "";
        Message msg;
        do {
            try {
                YTRS232.ReadCRC(KEY_VALUE.KEY_MODE.getbyte(), 0);
                Thread.sleep(80);
                YTRS232.ReadCRC(KEY_VALUE.KEY_NOR.getbyte(), 0); // init
                Thread.sleep(300);
                String lcdshow = YTRS232.ReadCRC(lcd_show(), 17);

                StringBuilder sb = new StringBuilder();
                // Characters start at offset 12 in the raw reply, two hex digits each; i = 0 reads
                // characters 12 and 13.
                for (int i = 0; i < 7; i++) {
                    if (lcdshow == null) {
                        // AssertionError is an Error, not an Exception, so the catch below does
                        // not retry it and it leaves mode02 at once.
                        throw new AssertionError();
                    }
                    sb.append((char) Integer.parseInt(lcdshow.substring(i * 2 + 12, i * 2 + 12 + 2), 16));
                }
                msg = handler.obtainMessage(1, lcdshow);
                handler.sendMessage(msg);
                //MODE:02
                if ("MODE:02".equals(sb.toString())) {
                    // break exits before the counter is incremented, so a match keeps tryCount
                    // below TRY_LIMIT and skips the throw; five failures leave it at 5.
                    break;
                }

            } catch (Exception e) {
                printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                errMsg = e.getMessage();
            }

        } while (++tryCount < TRY_LIMIT);
        if (tryCount >= TRY_LIMIT) {
            throw new MyException(Messages.getString("YTANN.259")
                    + errMsg);
        }

        tryCount = 0;
        errMsg = "";
        do {
            try {
                YTRS232.ReadCRC(KEY_VALUE.KEY_ENTER.getbyte(), 0);
                Thread.sleep(300);
                String lcdshow = YTRS232.ReadCRC(lcd_show(), 17);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (lcdshow == null) {
                        throw new AssertionError();
                    }
                    sb.append((char) Integer.parseInt(lcdshow.substring(i * 2 + 12, i * 2 + 12 + 2), 16));
                }
                msg = handler.obtainMessage(1, lcdshow);
                handler.sendMessage(msg);
                if ("TCD Time".equals(sb.toString())) {
                    break;
                }

            } catch (Exception e) {
                printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                errMsg = e.getMessage();
            }

        } while (++tryCount < TRY_LIMIT);
        if (tryCount >= TRY_LIMIT) {
            throw new MyException(Messages.getString("YTANN.262")
                    + errMsg);
        }

        tryCount = 0;
        errMsg = "";
        do {
            try {
                YTRS232.ReadCRC(KEY_VALUE.KEY_UP.getbyte(), 0);
                Thread.sleep(60);
                String lcdshow = YTRS232.ReadCRC(lcd_show(), 17);
                StringBuilder sb = new StringBuilder();

                // Only the two characters at 0-based positions 9 and 10 of the display are read.
                for (int i = 9; i < 11; i++) {
                    if (lcdshow == null) {
                        throw new AssertionError();
                    }
                    sb.append((char) Integer.parseInt(lcdshow.substring(i * 2 + 12, i * 2 + 12 + 2), 16));
                }
                msg = handler.obtainMessage(1, lcdshow);
                handler.sendMessage(msg);
                // Up to 100 UP presses, about 120 ms apart plus I/O, until those two characters
                // read "99".
                if ("99".equals(sb.toString())) {

                    break;
                }

                Thread.sleep(60);

            } catch (Exception e) {
                printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                errMsg = e.getMessage();
            }
        } while (++tryCount < 100);
        if (tryCount >= 100) {
            throw new MyException(Messages.getString("YTANN.265")
                    + errMsg);
        }

        tryCount = 0;
        errMsg = "";
        do {
            try {
                YTRS232.ReadCRC(KEY_VALUE.KEY_ESC.getbyte(), 0);
                String lcdshow = YTRS232.ReadCRC(lcd_show(), 17);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (lcdshow == null) {
                        throw new AssertionError();
                    }
                    sb.append((char) Integer.parseInt(lcdshow.substring(i * 2 + 12, i * 2 + 12 + 2), 16));
                }
                msg = handler.obtainMessage(1, lcdshow);
                handler.sendMessage(msg);
                // This stage ends as soon as the screen is no longer "TCD Time".
                if (!"TCD Time".equals(sb.toString())) {
                    break;
                }

            } catch (Exception e) {
                printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
                errMsg = e.getMessage();
            }


        } while (++tryCount < 100);
        if (tryCount >= 100) {
            throw new MyException(Messages.getString("YTANN.268")
                    + errMsg);
        }
    }

    /**
     * Click listener for the key buttons. It sets key_send and the flags that tell dispose what to
     * do on its next tick; the serial send itself happens on the timer thread. Each click is
     * logged under the first seven letters of the class name, "EntAnnA".
     */
    class ClickEvent implements View.OnClickListener {

        public void onClick(View v) {
            isStop = false;
            Button btn = (Button) v;
            RecordLog.record(mContext, new RecordLog(EntAnnActivity.class.getSimpleName().substring(0, 7), btn.getText().toString() + "-c", mfg_no));
            if (v == bt_mod) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_MODE.getbyte();
                // isBeforeMode02 is set ahead of the next display parse, which recomputes it.
                isBeforeMode02 = true;
            } else if (v == btsuggest) {
                iskey = true;
                clickbt = true;
                suggest = true;
                // key_send is set here, but the suggestion branch of dispose reads registers and
                // sends no key.
                key_send = KEY_VALUE.KEY_RIGHT.getbyte();
            } else if (v == bt_right) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_RIGHT.getbyte();
                if (isModify && sLcd.startsWith("Adr. Val")) {
                    rAddress = sLcd.substring(8, 12);
                    rValue = sLcd.substring(13, 15);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "1r," + rAddress + "," + rValue);
                    isModify = false;
                }
            } else if (v == bt_left) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_LEFT.getbyte();
                if (isModify && sLcd.startsWith("Adr. Val")) {
                    rAddress = sLcd.substring(8, 12);
                    rValue = sLcd.substring(13, 15);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "1l," + rAddress + "," + rValue);
                    isModify = false;
                }
            } else if (v == btdrc) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_DRC.getbyte();
            } else if (v == btesc) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_ESC.getbyte();
            } else if (v == bt_ent) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_ENTER.getbyte();
                // On an "Adr. Val" screen, Enter logs a parameter change with the address from
                // characters 8 to 11 and the value from 13 to 14, so "Adr. Val1234 AB " gives 1234
                // and AB. old_value is added only when the address matches rAddress.
                if (sLcd.startsWith("Adr. Val")) {
                    String address = sLcd.substring(8, 12);
                    String value = sLcd.substring(13, 15);
                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg_no);
                    cv.put("chip", "ent");
                    cv.put("ad", address);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "2," + address + "," + value);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "3," + rAddress + "," + rValue);
                    if (address.equals(rAddress)) {
                        cv.put("old_value", rValue);
                    }
                    cv.put("new_value", value);
                    cv.put("modify_value", value);
                    cv.put("tag", "E1");
                    ParamModel.saveParamModify(mContext, cv);
                }
            } else if (v == bt_up) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_UP.getbyte();
                if (isModify && sLcd.startsWith("Adr. Val")) {
                    rAddress = sLcd.substring(8, 12);
                    rValue = sLcd.substring(13, 15);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "1u," + rAddress + "," + rValue);
                    isModify = false;
                }
            } else if (v == bt_dn) {
                iskey = true;
                clickbt = true;
                key_send = KEY_VALUE.KEY_DOWN.getbyte();
                if (isModify && sLcd.startsWith("Adr. Val")) {
                    rAddress = sLcd.substring(8, 12);
                    rValue = sLcd.substring(13, 15);
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "1d," + rAddress + "," + rValue);
                    isModify = false;
                }
            } else if (v == checkOK) {
                // An empty box is ignored. A single character is zero-padded, so "5" becomes "05",
                // and MODE uses only the first two characters.
                if (!modeet.getText().toString().isEmpty()) {
                    strmode = modeet.getText().toString().toUpperCase();
                    if (strmode.length() == 1) {
                        strmode = "0" + strmode;
                    }
                    LogModel.i("YT**" + EntAnnActivity.class.getSimpleName(), "mode," + strmode);
                    try {
                        iskey = true;
                        clickbt = true;
                        if_autorun = true;
                    } catch (Exception e) {
                        iskey = false;
                        flag = true;
                    }
                }
            }
        }
    }

    /**
     * Touch listener for ESC, up, down and enter. It returns false, so the click listener also
     * runs once the touch ends. ACTION_DOWN sets pushed and iskey so that dispose resends the key
     * each tick; ACTION_UP clears pushed and sets IsSent.
     */
    class TouchEvent implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            isStop = false;
            Button btn = (Button) v;
            try {
                if (v == btesc) {
                    key_send = KEY_VALUE.KEY_ESC.getbyte();
                } else if (v == bt_up) {
                    key_send = KEY_VALUE.KEY_UP.getbyte();
                } else if (v == bt_dn) {
                    key_send = KEY_VALUE.KEY_DOWN.getbyte();
                } else if (v == bt_ent) {
                    key_send = KEY_VALUE.KEY_ENTER.getbyte();
                }

                // On the MODE:02 screen, Enter is left to the click path: only clickbt is set and
                // no hold-repeat starts.
                if (isBeforeMode02 && v == bt_ent) {
                    clickbt = true;
                } else {
                    clickbt = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pushed = true;
                        iskey = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        pushed = false;
                        IsSent = true;
                    }
                }

            } catch (Exception e) {
                printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
            }
            return false;
        }
    }

    /**
     * Static single press: the key frame, a 50 ms pause, then KEY_NOR, each read with a 70 ms
     * timeout. MODE builds its digit entry from this and DOWN and RIGHT.
     */
    public static void UP() throws Exception {
        YTRS232.Read(KEY_VALUE.KEY_UP.getbyte(), 0, 70);
        Thread.sleep(50);
        YTRS232.Read(KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Same press pattern as UP, with the DOWN frame.
     */
    public static void DOWN() throws Exception {
        YTRS232.Read(KEY_VALUE.KEY_DOWN.getbyte(), 0, 70);
        Thread.sleep(50);
        YTRS232.Read(KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Same press pattern as UP, with the RIGHT frame; MODE uses it to move from the first digit to
     * the second.
     */
    public static void RIGHT() throws Exception {
        YTRS232.Read(KEY_VALUE.KEY_RIGHT.getbyte(), 0, 70);
        Thread.sleep(50);
        YTRS232.Read(KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Same press pattern as UP, with the LEFT frame.
     */
    public static void LEFT() throws Exception {
        YTRS232.Read(KEY_VALUE.KEY_LEFT.getbyte(), 0, 70);
        Thread.sleep(50);
        YTRS232.Read(KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Same press pattern, but errors are only logged, so the mode-69 result dialog can call it
     * without handling exceptions.
     */
    public static void ESC() {
        try {
            YTRS232.Read(KEY_VALUE.KEY_ESC.getbyte(), 0, 70);
            Thread.sleep(50);
            YTRS232.Read(KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
        } catch (Exception e) {
            printEx("YT**" + EntAnnActivity.class.getSimpleName(), e);
        }
    }

    /**
     * Sends the DRC frame twice, 30 ms apart, with no KEY_NOR afterwards.
     */
    public static void DRC() throws Exception {
        YTRS232.Read(KEY_VALUE.KEY_DRC.getbyte(), 0, 70);
        Thread.sleep(30);
        YTRS232.Read(KEY_VALUE.KEY_DRC.getbyte(), 0, 70);
    }

    /**
     * Same press pattern with the ENTER frame; the mode-69 flow calls it after MODE("69").
     */
    public static void Enter() throws Exception {
        YTRS232.Read(KEY_VALUE.KEY_ENTER.getbyte(), 0, 70);
        Thread.sleep(50);
        YTRS232.Read(KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Enters a two-hex-digit mode after pressing MODE through MODE2. First digit: 1 to 8 by that
     * many UPs, 9 to F by 16 minus the digit in DOWNs, 0 by none. RIGHT then moves on, and the
     * second digit treats 2 as the value reached with no presses: 0 to 1 by 2 minus the digit in
     * DOWNs, 3 to 9 by the digit minus 2 in UPs, A to F by 18 minus the digit in DOWNs. For
     * example "69" gives 6 UPs, RIGHT, 7 UPs, and "EE" gives 2 DOWNs, RIGHT, 4 DOWNs. Non-hex text
     * throws NumberFormatException.
     */
    public static void MODE(String strMode) throws Exception {
        int cnt_First, cnt_Second;
        int intFirstKeyIn = Integer.parseInt(strMode.substring(0, 1), 16);
        int intSecondKeyIn = Integer.parseInt(strMode.substring(1, 2), 16);

        MODE2();

        if (intFirstKeyIn > 8 && intFirstKeyIn < 16) {
            cnt_First = 16 - intFirstKeyIn;
            for (int i = 0; i < cnt_First; i++) {
                DOWN();
            }
        } else if (intFirstKeyIn > 0 && intFirstKeyIn < 9) {
            cnt_First = intFirstKeyIn;
            for (int i = 0; i < cnt_First; i++) {
                UP();
            }
        }

        RIGHT();

        if (intSecondKeyIn > -1 && intSecondKeyIn < 2) {
            cnt_Second = 2 - intSecondKeyIn;
            for (int i = 0; i < cnt_Second; i++) {
                DOWN();
            }

        } else if (intSecondKeyIn > 9 && intSecondKeyIn < 16) {
            cnt_Second = 18 - intSecondKeyIn;
            for (int i = 0; i < cnt_Second; i++) {
                DOWN();
            }
        } else if (intSecondKeyIn > 2 && intSecondKeyIn < 10) {
            cnt_Second = intSecondKeyIn - 2;
            for (int i = 0; i < cnt_Second; i++) {
                UP();
            }
        }
    }
}
