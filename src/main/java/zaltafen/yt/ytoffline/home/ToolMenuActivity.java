/*
 * Shows a grid of tool entries under the tool menu title and starts the chosen tool's activity.
 * Its layout comes from getContentViewId, and the grid is built in initViews. A worker thread
 * loads the entries from GroupModel.getToolItem and posts the adapter back to the main thread,
 * with handler codes 61 and 62 framing the load with a progress dialog. Taps are throttled to one
 * per second, logged with RecordLog and routed by the item's visible label. The back key simply
 * finishes the screen.
 */
package zaltafen.yt.ytoffline.home;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15MainActivity;
import com.garrilin.mnk.MainMnkActivity;
import com.garrilin.step.MainStepActivity;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.group.activity.Ft3MainActivity;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.wme.ReadIDActivity;
import zaltafen.yt.ytTransducer.ytTransducer;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytentann.activity.EntMainActivity;
import zaltafen.yt.ytgiem.MainForm;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.zaltafen.adapter.GvMainAdapter;
import zaltafen.yt.ytoffline.read.GroupModel;
import zaltafen.yt.ytpmdr.activity.DrMainActivity;
import zaltafen.yt.ytyesann.activity.EpMainActivity;
import zaltafen.yt.ytyesann.activity.EsMainActivity;
import zaltafen.yt.ytyesann.um.UMMainActivity;

public class ToolMenuActivity extends BaseMainActivity {
    private GridView gv_show;
    private long mLastClickTime;

    /**
     * Layout id given to BaseMainActivity. It must contain the gv_show grid looked up in initView.
     */
    @Override
    protected int getContentViewId() {
        return R.layout.activity_items;
    }

    @Override
    protected void initViews() {
        // The base setup runs first. Any exception from the menu setup afterwards is only written
        // to the info log, so a failure can leave an empty grid rather than closing the screen.
        super.initViews();
        try {
            MyApplication.getInstance().setHeartByType(0);

            initView();
            initData();
            initListener();
        } catch (Exception e) {
            LogModel.i("YT**ToolMenuActivity", e.toString());
        }
    }

    private void initView() {
        gv_show = findViewById(R.id.gv_show);
        // The handler is passed to setTitle along with the title text.
        setTitle(getString(R.string.tool_menu),handler);
        MyApplication.getInstance().setHeartByType(0);
    }

    /**
     * Loads the entries on a background thread. Message 61 shows the progress dialog, and message
     * 62 in finally hides it on both success and failure.
     */
    private void initData(){
        new Thread(){
            public void run() {
                handler.sendMessage(handler.obtainMessage(61));
                try {
                    final List<GvEntity> entityList = GroupModel.getToolItem(ToolMenuActivity.this);
                    // Setting the adapter must happen on the main thread. This post is queued
                    // before message 62 on the same looper, so the grid fills before the dialog
                    // closes.
                    handler.post(new Runnable() {
                        public void run() {
                            GvMainAdapter adapter = new GvMainAdapter(ToolMenuActivity.this, entityList);
                            gv_show.setAdapter(adapter);
                        }
                    });
                }catch (Exception e){
                    LogModel.printEx("YT**ToolMenuActivity", e);
                    // Unlike the primary menus, load errors here go to message 90 and appear as a
                    // long toast rather than a dialog.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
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
                // Drops any click within 1000 ms of the last accepted one. For example, with the
                // last click at 10000, a tap at 10700 is refused and a tap at 11000 is accepted. A
                // refused tap does not move the timer.
                if (nowTime - mLastClickTime < 1000L) {
                    Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The target is chosen by the label in the item's tv view, compared with
                    // string resources, so labels must match them exactly.
                    TextView tv = (TextView) view.findViewById(R.id.tv);
                    String name_item = tv.getText().toString();
                    RecordLog.record(mContext,new RecordLog("ToolMenuA", name_item, ""));
                    Intent intent;
                    Class<?> TargetClass;

                    // The mnk and step tools are started directly, before the lookup chain below.
                    if(name_item.equals(getString(R.string.mnk_tool))){
                        intent = new Intent(ToolMenuActivity.this, MainMnkActivity.class);
                        startActivity(intent);
                    }else if(name_item.equals(getString(R.string.step_tool))){
                        intent = new Intent(ToolMenuActivity.this, MainStepActivity.class);
                        startActivity(intent);
                    }
                    else {
                        // 进行页面跳转
                        if (name_item.equals(getString(R.string.ent))) {
                            TargetClass = EntMainActivity.class;
                        } else if (name_item.equals(getString(R.string.y15))) {
                            TargetClass = Y15MainActivity.class;
                        } else if (name_item.equals(getString(R.string.xdr))) {
                            TargetClass = DrMainActivity.class;
                        } else if (name_item.equals(getString(R.string.es))) {
                            TargetClass = EsMainActivity.class;
                        } else if (name_item.equals(getString(R.string.ep))) {
                            TargetClass = EpMainActivity.class;
                        } else if (name_item.equals(getString(R.string.es_um))) {
                            TargetClass = UMMainActivity.class;
                        } else if (name_item.equals(getString(R.string.wme))) {
                            TargetClass = ReadIDActivity.class;
                        } else if (name_item.equals(getString(R.string.z27))) {
                            TargetClass = MainForm.class;
                        }else if (name_item.equals(getString(R.string.z28))) {
                            TargetClass = ytTransducer.class;
                        }else if (name_item.equals(getString(R.string.ft_3x))) {
                            TargetClass = Ft3MainActivity.class;
                        }
                        else{
                            // A label with no match opens nothing, though the click time is still
                            // recorded.
                            return;
                        }
                        intent = new Intent(ToolMenuActivity.this, TargetClass);
                        startActivity(intent);
                    }


                } finally {
                    mLastClickTime = nowTime;
                }
            }
        });
    }

    /**
     * Bound to the main looper and silent once the activity is finishing. 61 shows and 62 hides
     * the progress dialog, 90 shows a long toast, and 80 shows a dialog. With no try/catch, an
     * exception from these helpers propagates on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog("");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastUtils.showLong(ToolMenuActivity.this, msg);
                    break;
                case 80:
                    DialogUtils.showDialog(ToolMenuActivity.this, msg);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Back finishes this screen and consumes the event, returning true so no other back handling
     * runs. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
