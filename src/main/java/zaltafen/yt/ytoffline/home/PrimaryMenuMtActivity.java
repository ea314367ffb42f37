/*
 * Shows the main offline menu as a grid and opens a different screen for each tapped item. On
 * creation, a worker thread loads the items from GroupModel.getPrimaryItem and hands them back to
 * the main thread to fill the grid. Taps are limited to one per second and matched by the item's
 * visible label against string resources. Each tap is logged through RecordLog, and the matching
 * activity is started. The worker thread, the click listener and the upload task all report
 * progress and errors through one main-looper handler using numeric message codes.
 */
package zaltafen.yt.ytoffline.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.import_base.ImportBaseActivity;
import com.garrilin.assist.AssistMainActivity;
import com.garrilin.local.LocalActivity;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.fdt.IdCheckActivity;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytbarcode.BarcodeMain;
import zaltafen.yt.ythttps.MTUploadRunnable;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.activity.WebPublicActivity;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.zaltafen.adapter.GvMainAdapter;
import zaltafen.yt.ytoffline.FormBrakeCheck;
import zaltafen.yt.ytoffline.FormEquipmentCode;
import zaltafen.yt.ytoffline.FormImportantUpload;
import zaltafen.yt.ytoffline.FormMat;
import zaltafen.yt.ytoffline.FormQueryList;
import zaltafen.yt.ytoffline.FormSpeDuiCe;
import zaltafen.yt.ytoffline.read.GroupModel;
import zaltafen.yt.ytonline.FormWEB_MT;

public class PrimaryMenuMtActivity extends LocalActivity {
    private TextView part;
    private String partner;
    private GridView gv_show;
    /**
     * Time in milliseconds of the last accepted click. It starts at 0, so the first click always
     * passes the one-second check.
     */
    private long mLastClickTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any setup failure is logged and shown as a long toast via message 90 instead of closing
        // the screen. The handler can be used here because it is a field initializer and exists
        // before onCreate runs.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ofl_main);
            initView();
            initData();
            initListener();
            MyApplication.getInstance().setHeartByType(0);
        }
        catch (Exception e){
            LogModel.printEx("YT**PrimaryMenuMtActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView(){
        gv_show = findViewById(R.id.gv_show);
    }

    private void initData(){
        // The menu query runs off the main thread. Message 61 shows the progress dialog first, and
        // message 62 in finally hides it whether or not loading succeeded.
        new Thread(){
            public void run() {
                handler.sendMessage(handler.obtainMessage(61));
                try {
                    final List<GvEntity> entityList = GroupModel.getPrimaryItem(PrimaryMenuMtActivity.this);
                    // The adapter must be attached on the main thread. This post is queued on the
                    // same looper ahead of message 62, so the grid is filled before the dialog
                    // closes.
                    handler.post(new Runnable() {
                        public void run() {
                            GvMainAdapter adapter = new GvMainAdapter(PrimaryMenuMtActivity.this, entityList);
                            gv_show.setAdapter(adapter);
                        }
                    });
                }catch (Exception e){
                    LogModel.printEx("YT**PrimaryMenuMtActivity", e);
                    // Load failures go to message 80, which shows a dialog rather than a toast.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }

            }
        }.start();
    }

    private void initListener(){
        gv_show.setOnItemClickListener((parent, view, position, id) -> {
            long nowTime = System.currentTimeMillis();
            // Clicks within 1000 ms of the last accepted one are dropped. For example, with
            // mLastClickTime at 5000, a click at 5600 gives 600 < 1000 and is rejected, while one
            // at 6100 passes. A rejected click leaves mLastClickTime unchanged.
            if (nowTime - mLastClickTime < 1000L) {
                Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Routing uses the label text in the item's tv view, not its position, so every
                // grid label must equal one of the strings below to open anything.
                TextView tv = (TextView) view.findViewById(R.id.tv);
                String name_item = tv.getText().toString();
                RecordLog.record(mContext, new RecordLog("PrimaryMenuMtA", name_item, ""));
                Intent intent;
                Class<?> TargetClass;

                // Labels are checked top to bottom and the first equal one wins. technical_files
                // and online_pub both open WebPublicActivity with no extras.
                if (name_item.equals(getString(R.string.offline_menu))) {
                    TargetClass = FormQueryList.class;
                } else if (name_item.equals(getString(R.string.offline_data))) {
                    TargetClass = FormMat.class;
                } else if (name_item.equals(getString(R.string.connect_menu))) {
                    TargetClass = ConnectMenuActivity.class;
                } else if (name_item.equals(getString(R.string.tool_menu))) {
                    TargetClass = ToolMenuActivity.class;
                } else if (name_item.equals(getString(R.string.z4))) {
                    TargetClass = FormImportantUpload.class;
                } else if (name_item.equals(getString(R.string.z5))) {
                    TargetClass = BarcodeMain.class;
                } else if (name_item.equals(getString(R.string.fdt_menu))) {
                    TargetClass = IdCheckActivity.class;
                } else if (name_item.equals(getString(R.string.technical_files))) {
                    TargetClass = WebPublicActivity.class;
                } else if (name_item.equals(getString(R.string.base_import))) {
                    TargetClass = ImportBaseActivity.class;
                } else if (name_item.equals(getString(R.string.device_code))) {
                    TargetClass = FormEquipmentCode.class;
                } else if (name_item.equals("待办事项-马达盖对策")) {
                    TargetClass = FormSpeDuiCe.class;
                } else if (name_item.equals(getString(R.string.strc51))) {
                    TargetClass = FormBrakeCheck.class;
                } else if (name_item.equals(getString(R.string.assist_help))) {
                    TargetClass = AssistMainActivity.class;
                } else if (name_item.equals(getString(R.string.online_work))) {
                    // Besides opening FormWEB_MT, this item starts an upload on its own thread
                    // that reports through this handler; the screen opens without waiting for the
                    // upload.
                    new Thread(new MTUploadRunnable(mContext, handler)).start();
                    TargetClass = FormWEB_MT.class;
                } else if (name_item.equals(getString(R.string.online_pub))) {
                    TargetClass = WebPublicActivity.class;
                } else {
                    // An unknown label opens nothing, but the finally block still records the
                    // click time.
                    return;
                }

                intent = new Intent(mContext, TargetClass);
                startActivity(intent);

            } catch (Exception e) {
                LogModel.printEx("YT**PrimaryMenuMtActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            } finally {
                // Runs on every path past the throttle check, including the early return and any
                // exception, so even a failed click blocks the next second.
                mLastClickTime = nowTime;
            }


        });
    }

    /**
     * Bound to the main looper so worker threads can drive the UI through it. Messages that arrive
     * once the activity is finishing are dropped. Codes: 61 shows and 62 hides the progress
     * dialog, 90 shows a long toast, and 80 shows a dialog carrying the message.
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
                        showProgressDialog("");
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // Hides the part view when partner is null or empty; otherwise it shows
                    // partner in that view.
                    case 2: {
                        if (partner == null || partner.isEmpty()) {
                            part.setVisibility(View.GONE);
                        } else {
                            part.setText(partner);
                        }
                        break;
                    }

                }
            } catch (Exception e) {
                // Failures while handling a message are only logged, so one bad message does not
                // stop later ones.
                LogModel.printEx("YT**PrimaryMenuMtActivity", e);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from MyApplication after the base teardown.
        MyApplication.getInstance().removeActivity(this);
    }


}
