/*
 * Shows the offline work menu as a grid whose entries are loaded off the main thread, and opens
 * the matching screen when an entry is tapped. initViews binds the grid, starts the loader thread
 * and attaches the click listener. The loader reports progress and errors to the main-looper
 * handler by message code, and hands the finished list back through handler.post. Taps are
 * throttled to one per second and routed by comparing the tapped label with string resources, so
 * labels and routing must stay in step.
 */
package zaltafen.yt.ytoffline.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.authkey.ApplyActivity;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.CodeCorrectionActivity;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.zaltafen.adapter.GvMainAdapter;
import zaltafen.yt.ytoffline.read.ReadActivity;

public class ConnectMenuActivity extends BaseMainActivity {
    /**
     * Time of the last accepted tap in milliseconds. It starts at zero, so the first tap is never
     * throttled.
     */
    private long mLastClickTime;                        //按钮点击时间
    private GridView gv_show;                           //gridView

    /**
     * 声明handler
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                Context context = ConnectMenuActivity.this;
                switch (msg.what) {
                    case 61:
                        showProgressDialog("");
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(context, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(context, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**ConnectMenuActivity", e);
                // A failure while showing UI is reported as a code 90 toast through this same
                // handler.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * 初始化xml布局文件
     */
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

            //设置心跳类型
            MyApplication.getInstance().setHeartByType(0);
        } catch (Exception e) {
            LogModel.i("YT**ConnectMenuActivity", e.toString());
            // Any synchronous failure in the setup steps skips the ones after it, including the
            // heartbeat setting, and shows its text as a toast.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        gv_show = (GridView) findViewById(R.id.gv_show);
        setTitle(getString(R.string.connect_menu), handler);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        new Thread() {
            public void run() {
                super.run();
                try {
                    // Code 61 opens the progress dialog before the query, and the finally block
                    // sends 62, so the dialog closes on success and on failure alike.
                    handler.sendMessage(handler.obtainMessage(61));
                    // Each code present in the returned list adds one entry in a fixed order: B_1
                    // gives connect1, B_2 gives connect3 and B_3 gives connect2. The grid order
                    // therefore does not follow the resource numbering, and with no codes and no
                    // export the grid is empty.
                    List<String> items = FunctionModel.selectItem2(ConnectMenuActivity.this, null);
                    final List<GvEntity> entityList = new ArrayList<>();
                    if (items.contains("B_1")) {
                        GvEntity entity1 = new GvEntity();
                        entity1.setName(getString(R.string.connect1));
                        entityList.add(entity1);
                    }

                    if (items.contains("B_2")) {
                        GvEntity entity3 = new GvEntity();
                        entity3.setName(getString(R.string.connect3));
                        entityList.add(entity3);
                    }
                    if (items.contains("B_3")) {
                        GvEntity entity2 = new GvEntity();
                        entity2.setName(getString(R.string.connect2));
                        entityList.add(entity2);
                    }

                    // The export entry depends on table contents rather than the code list, and
                    // its database query runs on this worker thread.
                    if (checkExport()) {
                        GvEntity entity4 = new GvEntity();
                        entity4.setName(getString(R.string.base_export));
                        entityList.add(entity4);
                    }

                    // The adapter is built and attached on the main looper because views may only
                    // be changed from the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //创建适配器，传入数据及适配器内容布局
                            GvMainAdapter adapter = new GvMainAdapter(ConnectMenuActivity.this, entityList);
                            //为GridView设置适配器
                            gv_show.setAdapter(adapter);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**ConnectMenuActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
            }
        }.start();
    }

    /**
     * Returns true when the LOSEMFG table holds at least one row: a count of 3 gives true and 0
     * gives false. The cursor and the database link are closed in finally even when the query
     * throws. That exception then reaches the catch in initData.
     */
    private boolean checkExport() {
        SQLiteDatabase sql = DnHelper2.getDBHelper(mContext).openLink();
        Cursor cursor = null;
        try {
            String sel = "select *from LOSEMFG";
            cursor = sql.rawQuery(sel, new String[]{});
            int count = cursor.getCount();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(mContext).closeLink();
        }

    }

    private void initListener() {
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final long nowTime = System.currentTimeMillis();// 获取当前时间的毫秒数
                // A tap less than 1000 ms after the last accepted one only shows a retry toast and
                // does not update mLastClickTime. With a last tap at 4500, a tap at 5000 is
                // refused and one at 5600 passes.
                if (nowTime - mLastClickTime < 1000) {// 点击间隔过短
                    Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    TextView textView = (TextView) view.findViewById(R.id.tv);
                    // The label read from the cell's tv view selects the target, so it must match
                    // one of the string resources compared below. A label that matches none of
                    // them opens nothing.
                    String name_item = textView.getText().toString();

                    // Each accepted tap is recorded with this screen's tag and the label before
                    // any screen opens.
                    RecordLog.record(mContext, new RecordLog("ConnectMenuA", name_item, ""));
                    if (name_item.equals(getString(R.string.connect1))) {
                        //后台维护读取（ReadActivity）
                        Intent intent = new Intent(ConnectMenuActivity.this, ReadActivity.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.connect2))) {
                        //自行申请（ApplyActivity）
                        Intent intent = new Intent(ConnectMenuActivity.this, ApplyActivity.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.connect3))) {
                        //改码更正（CodeCorrectionActivity）
                        Intent intent = new Intent(ConnectMenuActivity.this, CodeCorrectionActivity.class);
                        startActivity(intent);
                    } else if (name_item.equals(getString(R.string.base_export))) {
                        //基盘导出
                        BaseExportActivity.jump(mContext);
                    }

                } finally {
                    // Set in finally, so an accepted tap restarts the one-second window even if
                    // opening a screen throws. That exception is not caught here and propagates.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly and consumes the key, so the superclass never sees
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
