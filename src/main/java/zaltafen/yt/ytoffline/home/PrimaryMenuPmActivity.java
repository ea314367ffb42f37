/*
 * Shows the PM variant of the main offline menu as a grid and opens a screen for each tapped item.
 * A worker thread loads the items from GroupModel.getPrimaryItem, the grid adapter is set on the
 * main thread, and a progress dialog is shown and hidden around the load through handler codes 61
 * and 62. Taps are throttled to one per second and logged with RecordLog. Each tap is routed by
 * the item's visible label, so z4 and z8 lead to PM screens such as FormPhotoUpload and FormPMS.
 */
package zaltafen.yt.ytoffline.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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
import zaltafen.yt.ythttps.MTUploadRunnable;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.activity.WebPublicActivity;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.zaltafen.adapter.GvMainAdapter;
import zaltafen.yt.ytoffline.FormMat;
import zaltafen.yt.ytoffline.FormPMS;
import zaltafen.yt.ytoffline.read.GroupModel;
import zaltafen.yt.ytonline.FormWEB_PM;
import zaltafen.yt.ytphoto_pm.FormPhotoUpload;

public class PrimaryMenuPmActivity extends LocalActivity {
    private GridView gv_show;
    /**
     * Last accepted click time in milliseconds. Its initial 0 lets the first click through.
     */
    private long mLastClickTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup failures here are shown directly as a short toast and are not logged, unlike the
        // load and click paths.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ofl_main);
            gv_show = findViewById(R.id.gv_show);
            initData();
            initListener();
            MyApplication.getInstance().setHeartByType(0);
        }
        catch (Exception err){
            Toast.makeText(this, err.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs the item query on a background thread. Message 61 raises the progress dialog before
     * loading, and message 62 in finally lowers it even when loading throws.
     */
    private void initData(){
        new Thread(){
            public void run() {
                handler.sendMessage(handler.obtainMessage(61));
                try {
                    final List<GvEntity> entityList = GroupModel.getPrimaryItem(PrimaryMenuPmActivity.this);
                    // The adapter is set through the main-looper handler because views may only be
                    // touched on the main thread. Being queued before message 62, it lands before
                    // the dialog is hidden.
                    handler.post(new Runnable() {
                        public void run() {
                            GvMainAdapter adapter = new GvMainAdapter(PrimaryMenuPmActivity.this, entityList);
                            gv_show.setAdapter(adapter);
                        }
                    });
                }catch (Exception e){
                    LogModel.printEx("YT**PrimaryMenuPmActivity", e);
                    // Load errors are logged and then shown in a dialog through message 80.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }

            }
        }.start();
    }

    private void initListener(){
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long nowTime = System.currentTimeMillis();
                // A click less than 1000 ms after the last accepted one only shows a retry toast.
                // For example, a click 400 ms later is dropped and does not reset the timer.
                if (nowTime - mLastClickTime < 1000L) {
                    Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The label in the item's tv view decides the target, so the grid's order does
                    // not matter but its labels must match these string resources exactly.
                    TextView textView = (TextView) view.findViewById(R.id.tv);
                    String name_item = textView.getText().toString();
                    RecordLog.record(mContext,new RecordLog("PrimaryMenuPmA", name_item, ""));
                    Intent intent ;
                    Class<?> targetClass;

                    // The first matching label wins. technical_files and online_pub both open
                    // WebPublicActivity without extras.
                    if (name_item.equals(getString(R.string.z8))){
                        targetClass = FormPMS.class;
                    } else if (name_item.equals(getString(R.string.z4))){
                        targetClass = FormPhotoUpload.class;
                    }else if (name_item.equals(getString(R.string.offline_data))){
                        targetClass = FormMat.class;
                    }else if (name_item.equals(getString(R.string.connect_menu))) {
                        targetClass = ConnectMenuActivity.class;
                    }  else if (name_item.equals(getString(R.string.tool_menu))) {
                        targetClass = ToolMenuActivity.class;
                    } else if (name_item.equals(getString(R.string.fdt_menu))) {
                        targetClass = IdCheckActivity.class;
                    }else if (name_item.equals(getString(R.string.technical_files))) {
                        targetClass = WebPublicActivity.class;
                    }else if (name_item.equals(getString(R.string.base_import))) {
                        targetClass = ImportBaseActivity.class;
                    }else if (name_item.equals(getString(R.string.assist_help))) {
                        targetClass = AssistMainActivity.class;
                    }else if (name_item.equals(getString(R.string.online_work))) {
                        // Starts the upload on a separate thread that reports through this
                        // handler, then opens FormWEB_PM immediately.
                        new Thread(new MTUploadRunnable(mContext,handler)).start();
                        targetClass = FormWEB_PM.class;
                    } else if (name_item.equals(getString(R.string.online_pub))) {
                        targetClass = WebPublicActivity.class;
                    }
                    else{
                        // An unrecognised label launches nothing, but the finally block still
                        // stamps the click time.
                        return;
                    }
                    intent = new Intent(PrimaryMenuPmActivity.this, targetClass);
                    startActivity(intent);

                } catch (Exception e) {
                    // Launch errors become a long toast through message 90 without being logged.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                finally {
                    // Reached after a successful launch, an unknown label or an exception alike,
                    // so any click past the throttle starts a new one-second window.
                    mLastClickTime = nowTime;
                }


            }
        });
    }

    /**
     * Lives on the main looper and ignores messages once the activity is finishing. 61 and 62
     * toggle the progress dialog, 90 shows a long toast, and 80 shows a dialog. Other codes, such
     * as those the upload task may send, are ignored here.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                // The enclosing activity is used as the context for the toast and dialog helpers.
                Context mCtx = PrimaryMenuPmActivity.this;
                switch (msg.what) {
                    case 61:
                        showProgressDialog("");
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(mCtx, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mCtx, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**PrimaryMenuPmActivity", e);
            }
        }
    };



}
