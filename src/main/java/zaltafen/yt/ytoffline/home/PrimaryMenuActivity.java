/*
 * Shows the top-level menu as a grid, loading its entries on a worker thread and opening the
 * chosen feature on tap. initViews binds the grid, sets the title and heartbeat type, starts the
 * loader and attaches the listener. The loader and the upload task report back through a
 * main-looper handler. Taps are throttled to one per second and routed by comparing the tapped
 * label with string resources.
 */
package zaltafen.yt.ytoffline.home;

import android.annotation.SuppressLint;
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

import com.fenvoto.import_base.ImportBaseActivity;
import com.garrilin.assist.AssistMainActivity;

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
import zaltafen.yt.ytoffline.read.GroupModel;
import zaltafen.yt.ytonline.FormWEB_MT;

public class PrimaryMenuActivity extends BaseMainActivity {

    /**
     * Time of the last accepted tap in milliseconds. It is zero at start, so the first tap always
     * passes.
     */
    private long mLastClickTime;
    private GridView gv_show;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Errors while showing UI are only logged here, not sent again as a toast.
                LogModel.printEx("YT**PrimaryMenuActivity", ex);
            }
        }
    };

    /** 初始化xml布局文件 */
    @Override
    protected int getContentViewId() {
        return R.layout.activity_items;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // 初始化控件
            initView();

            initData();

            //设置监听
            initListener();
        } catch (Exception e) {
            LogModel.printEx("YT**PrimaryMenuActivity", e);
            // A failure in any setup step skips the steps after it and shows its message as a
            // toast.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        gv_show = (GridView) findViewById(R.id.gv_show);
        setTitle(getString(R.string.primary_menu), handler);
        //设置心跳类型
        MyApplication.getInstance().setHeartByType(0);
    }

    private void initData() {
        new Thread(){
            @Override
            public void run() {
                try {
                    // The whole entry list comes from GroupModel on this worker thread, so which
                    // items appear is decided there.
                    List<GvEntity> items = GroupModel.getPrimaryItem(PrimaryMenuActivity.this);
                    // Held in a final local so the posted runnable can use it. The adapter is then
                    // set on the main looper, since views must be changed on the UI thread.
                    final List<GvEntity> finalItems = items;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //创建适配器，传入数据及适配器内容布局
                            GvMainAdapter adapter = new GvMainAdapter(PrimaryMenuActivity.this,
                                    finalItems);
                            //为GridView设置适配器
                            gv_show.setAdapter(adapter);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**PrimaryMenuActivity", e);
                    // A load failure leaves the grid without an adapter and shows a toast.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    private void initListener() {
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final long nowTime = System.currentTimeMillis();// 获取当前时间的毫秒数
                // A tap within 1000 ms of the last accepted one shows a retry toast and leaves
                // mLastClickTime unchanged. With a last tap at 4500, a tap at 5000 is refused and
                // one at 5600 is accepted.
                if (nowTime - mLastClickTime  < 1000) {// 点击间隔过短
                    Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    TextView textView = (TextView) view.findViewById(R.id.tv);
                    String name_item = textView.getText().toString();
                    // Each accepted tap is recorded with this screen's tag before routing. A label
                    // that matches no resource opens nothing.
                    RecordLog.record(mContext, new RecordLog("PrimaryMenuA", name_item, ""));
                    if (name_item.equals(getString(R.string.connect_menu))) {
                        //离线作业
                        Intent intent = new Intent(PrimaryMenuActivity.this, ConnectMenuActivity.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.tool_menu))) {
                        //工具
                        Intent intent = new Intent(PrimaryMenuActivity.this, ToolMenuActivity.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.fdt_menu))) {
                        //斑马校验
                        Intent intent = new Intent(PrimaryMenuActivity.this, IdCheckActivity.class);
                        startActivity(intent);
                    } else  if (name_item.equals(getString(R.string.offline_data))) {
                        //离线资料
                        Intent intent = new Intent(PrimaryMenuActivity.this, FormMat.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.primary_menu4))) {
                        //离线作业汇总
                        Intent intent = new Intent(PrimaryMenuActivity.this, FormMat.class);
                        // The offline-data and summary entries both open FormMat with the same
                        // plain intent, with nothing added to tell them apart.
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.technical_files))) {
                        //技术文件
                        Intent intent = new Intent(PrimaryMenuActivity.this, WebPublicActivity.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.base_import))) {
                        //基础数据导入
                        ImportBaseActivity.jump(PrimaryMenuActivity.this);
                    } else if (name_item.equals(getString(R.string.assist_help))) {
                        //辅助功能
                        AssistMainActivity.jump(mContext);
                    } else if (name_item.equals(getString(R.string.online_work))) {
                        //在线上传
                        new Thread(new MTUploadRunnable(mContext, handler)).start();
                        // The upload task starts on its own thread with this activity's handler,
                        // and FormWEB_MT opens at once without waiting for the task.
                        Intent intent = new Intent(PrimaryMenuActivity.this, FormWEB_MT.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.online_pub))) {
                        //在线公文
                        WebPublicActivity.jump(mContext);
                    }
                }  catch (Exception e) {
                    // Exceptions from opening a screen are shown as a toast, and the finally block
                    // still records the tap time.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    mLastClickTime = nowTime;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //移除Activity
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back finishes the activity and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
