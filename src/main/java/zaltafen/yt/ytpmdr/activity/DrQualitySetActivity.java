/*
 * Reads quality parameters for up to four channels from a device through DrModel and DrRwModel and
 * shows them on screen. initEvents starts a background HandlerThread and queues message 0, whose
 * prepare() reads the device version to choose the read type, then reads two words and fills each
 * channel's id and time-slice labels on the main thread. Tapping a channel row stores that
 * channel's three hex addresses in count1, s1 and s10 and queues message 11, whose readChannel()
 * picks one 16-byte record and passes its hex text to initGv for the grid. Background steps report
 * back to the main-thread handler by message code, where 11 sets the version label and 90 shows a
 * toast. The title's more-menu opens other pages and sends the PTC page through ProtectActivity
 * unless the stored key time matches.
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.fenvoto.mpua.adapter.Info11Adapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;

/**
 * 质量参数
 */

public class DrQualitySetActivity extends LocalDrActivity implements View.OnClickListener {

    private final static String TAG = "YT**QualitySetActivity";
    /**
     * Read type passed to every DrRwModel.read2 call; prepare sets 15 for an "MPA" version, 20 for
     * "MPB" or any other prefix, and leaves it at 0 when the version is missing or has 3
     * characters or fewer.
     */
    private int type;
    private DialogList dialogList;
    /**
     * Value from DrModel.getMFG, set in prepare and passed to FunctionModel.selectItem3 when the
     * more-menu is built.
     */
    private String mfg;

    private TextView tv_id4, tv_tb4, tv_tb41;
    private TextView tv_id3, tv_tb3, tv_tb31;
    private TextView tv_id2, tv_tb2, tv_tb21;
    private TextView tv_id1, tv_tb1, tv_tb11;
    private LinearLayout ll_channel1, ll_channel2, ll_channel3, ll_channel4;
    /**
     * Hex address strings set by onClick on the main thread and read by readChannel on the
     * background thread: count1 holds the count word, s1 the first record and s10 the record used
     * when the count is 0.
     */
    private String count1, s1, s10;
    /**
     * Hidden when a channel is tapped and shown again only after initGv sets a new adapter, so a
     * failed read leaves it hidden.
     */
    private GridView gv_show;
    private TextView tv_version;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_quality_set;
    }

    @Override
    protected void initViews() {
        // initView must run before initListener, because the listeners are attached to the rows it
        // looks up.
        super.initViews();
        initView();
        initListener();
        initTitle();
    }

    private void initView() {
        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);

        tv_version = findViewById(R.id.tv_version);

        tv_id4 = findViewById(R.id.tv_id4);
        tv_tb4 = findViewById(R.id.tv_tb4);
        tv_tb41 = findViewById(R.id.tv_tb41);
        ll_channel4 = findViewById(R.id.ll_channel4);

        tv_id3 = findViewById(R.id.tv_id3);
        tv_tb3 = findViewById(R.id.tv_tb3);
        tv_tb31 = findViewById(R.id.tv_tb31);
        ll_channel3 = findViewById(R.id.ll_channel3);

        tv_id2 = findViewById(R.id.tv_id2);
        tv_tb2 = findViewById(R.id.tv_tb2);
        tv_tb21 = findViewById(R.id.tv_tb21);
        ll_channel2 = findViewById(R.id.ll_channel2);

        tv_id1 = findViewById(R.id.tv_id1);
        tv_tb1 = findViewById(R.id.tv_tb1);
        tv_tb11 = findViewById(R.id.tv_tb11);
        ll_channel1 = findViewById(R.id.ll_channel1);

        gv_show = findViewById(R.id.gv_show);
    }

    private void initListener() {
        try {
            ll_channel1.setOnClickListener(this);
            ll_channel2.setOnClickListener(this);
            ll_channel3.setOnClickListener(this);
            ll_channel4.setOnClickListener(this);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The four channel cases differ only in their addresses: count1 steps by 2, while s1 and
        // s10 step by 0x200 per channel.
        switch (v.getId()) {
            case R.id.ll_channel1:
                // Hiding the grid first keeps the previous channel's figures from showing while
                // the new read is in progress.
                gv_show.setVisibility(View.GONE);
                count1 = "06000966";
                s1 = "06007700";
                s10 = "060078F0";
                // The device read is queued on childHandler so it runs off the main thread, after
                // any read already queued.
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.ll_channel2:
                gv_show.setVisibility(View.GONE);
                count1 = "06000968";
                s1 = "06007900";
                s10 = "06007AF0";
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;

            case R.id.ll_channel3:
                gv_show.setVisibility(View.GONE);
                count1 = "0600096A";
                s1 = "06007B00";
                s10 = "06007CF0";
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;

            case R.id.ll_channel4:
                gv_show.setVisibility(View.GONE);
                count1 = "0600096C";
                s1 = "06007D00";
                s10 = "06007EF0";
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            default:
                break;
        }

    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // initThread must come first, because childHandler is created there and would be null when
        // the message is sent.
        initThread();

        // Message 0 is queued before any tap can queue message 11, so prepare sets type before the
        // first channel read on the same looper.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initTitle() {
        initTitle(getString(R.string.quality_connect));
        // Back returns to DrToolActivity and closes this page.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(mContext);
                finish();
            }
        });

        initMore(new TCallback() {
            @Override
            public void click(View v) {

                // A dialog left open by an earlier tap is cancelled before a new one is built, so
                // dialogs do not stack.
                if (dialogList != null)
                    dialogList.cancel();

                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    final DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.xdr))
                            .setList(drPage.getListItem(1, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // The PTC entry opens DrPTCActivity directly only when the
                                    // stored key time equals TimeModel.getCurrentTime(10);
                                    // otherwise ProtectActivity is started with flag 2 and
                                    // launcherProtect decides, leaving this dialog open until that
                                    // result arrives.
                                    if (name.equals(getString(R.string.ptc_overheating))) {

                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));

                                            if (dialogList != null)
                                                dialogList.cancel();

                                            finish();
                                        } else {
                                            Intent intent = new Intent(mContext, ProtectActivity.class);
                                            intent.putExtra("flag", 2);
                                            launcherProtect.launch(intent);
                                        }


                                    } else {

                                        // Every other entry is handed to DrPage.jump by name, then
                                        // the dialog and this page are closed.
                                        drPage.jump(name);

                                        if (dialogList != null)
                                            dialogList.cancel();

                                        finish();
                                    }
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    // A failure while building the menu is reported as a toast through handler
                    // code 90.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrQualitySetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // HandlerThread.quit stops the looper and drops messages still queued, so a pending read
        // does not run after the page is gone.
        if (handlerThread != null)
            handlerThread.quit();
    }

    private HandlerThread handlerThread;
    private Handler childHandler;

    private void initThread() {
        // The single looper runs prepare and readChannel strictly in the order they were queued,
        // so they never run at the same time.
        handlerThread = new HandlerThread("record");
        handlerThread.start();

        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 11:
                            readChannel();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing here.
                return false;
            }
        });
    }

    /**
     * Runs on the background thread, so any view change is posted to the main-thread handler.
     */
    private void prepare() {
        try {
            mfg = DrModel.getMFG();

            String mpu_ver = null;
            try {
                mpu_ver = DrModel.getMpuVer();
                LogModel.i(TAG, "mpu_ver," + mpu_ver);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
            // A null or empty version sends "not supported" to the label; a version of 1 to 3
            // characters sends nothing and keeps type at 0.
            if (mpu_ver != null && !mpu_ver.isEmpty()) {
                if (mpu_ver.length() > 3) {
                    if (mpu_ver.startsWith("MPB")) {
                        type = 20;
                    } else if (mpu_ver.startsWith("MPA")) {
                        type = 15;
                    } else {
                        type = 20;
                    }
                    // Code 11 puts the version text on tv_version, prefixed with "U8：".
                    handler.sendMessage(handler.obtainMessage(11, mpu_ver));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(11, getString(R.string.not_supported)));
            }

            // The reads at 407680 and 407684 must each return 8 hex digits, because the parsing
            // below expects 16 characters in r.
            Bundle b1 = DrRwModel.read2("407680", type);

            Bundle b2 = DrRwModel.read2("407684", type);

            // r holds four 4-digit groups, one per channel in order 1 to 4, each a one-byte id
            // followed by a one-byte time-slice code, e.g. "0A3E" gives id 10 and code 0x3E = 62,
            // shown as 2 with unit 时; a shorter r throws in substring and ends as a toast.
            String r = b1.getString("value") + b2.getString("value");
            String info = r.substring(0, 4) + "," + r.substring(4, 8) + "," + r.substring(8, 12) + "," + r.substring(12, 16);
            LogModel.i(TAG, "info," + info);
            // The labels are filled on the main thread because only that thread may touch views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        int id4 = Integer.parseInt(r.substring(12, 14), 16);
                        // An id of 0 leaves the label's layout text in place instead of showing
                        // "0".
                        if (id4 != 0)
                            tv_id4.setText(id4 + " " + getString(R.string.ids));

                        Bundle bundle4 = showTB(Integer.parseInt(r.substring(14, 16), 16));
                        String tag4 = bundle4.getString("tag");
                        int show4 = bundle4.getInt("show");
                        // A decoded count of 0 (codes 0, 60, 90 or 130) leaves both time-slice
                        // labels untouched.
                        if (show4 != 0) {
                            tv_tb4.setText(show4 + "");
                            tv_tb41.setText(tag4);
                        }

                        int id3 = Integer.parseInt(r.substring(8, 10), 16);
                        if (id3 != 0)
                            tv_id3.setText(id3 + " " + getString(R.string.ids));

                        Bundle bundle3 = showTB(Integer.parseInt(r.substring(10, 12), 16));
                        String tag3 = bundle3.getString("tag");
                        int show3 = bundle3.getInt("show");
                        if (show3 != 0) {
                            tv_tb3.setText(show3 + "");
                            tv_tb31.setText(tag3);
                        }

                        int id2 = Integer.parseInt(r.substring(4, 6), 16);
                        if (id2 != 0)
                            tv_id2.setText(id2 + " " + getString(R.string.ids));

                        Bundle bundle2 = showTB(Integer.parseInt(r.substring(6, 8), 16));
                        String tag2 = bundle2.getString("tag");
                        int show2 = bundle2.getInt("show");
                        if (show2 != 0) {
                            tv_tb2.setText(show2 + "");
                            tv_tb21.setText(tag2);
                        }

                        int id1 = Integer.parseInt(r.substring(0, 2), 16);
                        if (id1 != 0)
                            tv_id1.setText(id1 + " " + getString(R.string.ids));

                        Bundle bundle = showTB(Integer.parseInt(r.substring(2, 4), 16));
                        String tag = bundle.getString("tag");
                        int show = bundle.getInt("show");
                        if (show != 0) {
                            tv_tb1.setText(show + "");
                            tv_tb11.setText(tag);
                        }

                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }

                }
            });

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void showView() {

    }

    /**
     * Reads the count word at count1, takes its first 4 hex digits and divides by 16, e.g. "0030…"
     * is 48 / 16 = 3, and picks the record at s1 + (3 − 1) × 16, which is 06007720 for channel 1;
     * a count of 0 reads the record at s10 instead.
     */
    private void readChannel() {
        try {
            Bundle bd1 = DrRwModel.read2(count1, type);
            String value = bd1.getString("value");
            // A null value skips the read and the grid stays hidden; exceptions here are only
            // logged, with no toast.
            if (value != null) {
                int count = Integer.parseInt(value.substring(0, 4), 16) / 16;
                LogModel.i(TAG, value + "," + count);
                Bundle b1, b2, b3, b4;
                if (count == 0) {
                    String ad1 = s10;
                    b1 = DrRwModel.read2(ad1, type);
                    // Each record is four consecutive 4-byte words at ad1, +4, +8 and +12, each
                    // formatted back to 8 uppercase hex digits for read2.
                    b2 = DrRwModel.read2(String.format("%08X", (Long.parseLong(ad1, 16) + 4)), type);
                    b3 = DrRwModel.read2(String.format("%08X", (Long.parseLong(ad1, 16) + 8)), type);
                    b4 = DrRwModel.read2(String.format("%08X", (Long.parseLong(ad1, 16) + 12)), type);
                    LogModel.i(TAG, "s1," + s1);
                } else {
                    String ad1 = String.format("%08X", (Long.parseLong(s1, 16) + (count - 1) * 16));
                    LogModel.i(TAG, "ad1," + ad1);
                    b1 = DrRwModel.read2(ad1, type);
                    b2 = DrRwModel.read2(String.format("%08X", (Long.parseLong(ad1, 16) + 4)), type);
                    b3 = DrRwModel.read2(String.format("%08X", (Long.parseLong(ad1, 16) + 8)), type);
                    b4 = DrRwModel.read2(String.format("%08X", (Long.parseLong(ad1, 16) + 12)), type);
                    LogModel.i(TAG, "s1," + s1);
                }

                // The four words are joined on the main thread into the 32 hex digits that initGv
                // splits.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String value = b1.getString("value") + b2.getString("value") + b3.getString("value") + b4.getString("value");
                        initGv(value);
                    }
                });
            }

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Builds six name/content pairs from the 32-digit record in this order: id, send count, time
     * slice, received correct, time point, received wrong. The counts are parsed as hex, so send
     * "0000012C" shows 300, while the time point is shown as raw hex.
     */
    private void initGv(String value) {

        try {
            // 号机（1个字节） + 时标（1个字节） + 时间点（2个字节） + 发送次数（4个字节） + 接收正确（4个字节） + 接收错误（4个字节）

            String ids = value.substring(0, 2);
            String tbs = value.substring(2, 4);
            String time = value.substring(4, 8);
            String send = value.substring(8, 16);
            String r_right = value.substring(16, 24);
            String r_wrong = value.substring(24, 32);

            List<Info11Entity> list = new ArrayList<>();
            Info11Entity entity = new Info11Entity();
            entity.setName("号机");
            entity.setContent(String.valueOf(Long.parseLong(ids, 16)));
            list.add(entity);

            entity = new Info11Entity();
            entity.setName("发送次数");
            entity.setContent(String.valueOf(Long.parseLong(send, 16)));
            list.add(entity);

            entity = new Info11Entity();
            entity.setName("时间片");
            entity.setContent(getTB(tbs));
            list.add(entity);

            entity = new Info11Entity();
            entity.setName("接收正确");
            entity.setContent(String.valueOf(Long.parseLong(r_right, 16)));
            list.add(entity);

            entity = new Info11Entity();
            entity.setName("时间点");
            entity.setContent(time);
            list.add(entity);

            entity = new Info11Entity();
            entity.setName("接收错误");
            entity.setContent(String.valueOf(Long.parseLong(r_wrong, 16)));
            list.add(entity);

            // The adapter is built here and set on gv_show in a posted runnable, which also makes
            // the grid visible again.
            Info11Adapter adapter1 = new Info11Adapter(mContext, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_show.setAdapter(adapter1);

                    gv_show.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Turns a hex time-slice code into a number and unit: below 60 it counts minutes as is, 60–89
     * hours minus 60, 90–129 days minus 90, and 130 or more months minus 130, e.g. "64" = 100
     * gives "10日". Input that is not hex keeps the default "1分".
     */
    private String getTB(String tb) {
        String granularity = "1分";

        try {
            int value = Integer.parseInt(tb, 16);

            if (value < 60)
                granularity = value + "分";
            else if (value < 90)
                granularity = (value - 60) + "时";
            else if (value < 130)
                granularity = (value - 90) + "日";
            else
                granularity = (value - 130) + "月";

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        return granularity;
    }

    /**
     * Uses the same ranges as getTB but returns the unit under "tag" and the number under "show"
     * separately, so prepare can skip a zero count. For example, 62 gives "时" and 2.
     */
    private Bundle showTB(int value) {
        Bundle bundle = new Bundle();


        try {
            if (value < 60) {
                bundle.putString("tag", "分");
                bundle.putInt("show", value);
            } else if (value < 90) {
                bundle.putString("tag", "时");
                bundle.putInt("show", value - 60);
            } else if (value < 130) {
                bundle.putString("tag", "日");
                bundle.putInt("show", value - 90);
            } else {
                bundle.putString("tag", "月");
                bundle.putInt("show", value - 130);
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        return bundle;
    }

    /**
     * Runs on the main looper and ignores every message once the activity is finishing, so views
     * on a closing page are not touched. Background code uses 11 for the version label, 90 for a
     * toast and 80 for a dialog; 61 and 62 show and hide the progress dialog.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;

            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 1:
                        showView();
                        break;

                    case 11:
                        tv_version.setText("U8：" + msg.obj.toString());
                        break;

                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                // An error while handling a message is posted back to this same handler as a
                // code-90 toast.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }

    };

    /**
     * Handles the result from ProtectActivity: only RESULT_OK opens DrPTCActivity and closes this
     * page, but the menu dialog is cancelled whatever the result is.
     */
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcherProtect");
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent it = new Intent(mContext, DrPTCActivity.class);
                        startActivity(it);
                        finish();
                    }

                    if (dialogList != null)
                        dialogList.cancel();
                }
            });
}
