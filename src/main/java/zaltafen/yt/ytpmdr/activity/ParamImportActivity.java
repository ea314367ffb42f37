/*
 * Reads a device's identifiers and parameter info, shows them for confirmation, and then writes
 * parameters to the device. The writes take one of two paths: a short write of two stored values,
 * or a full module list loaded from a local SQLite table. Device and database work runs on a
 * HandlerThread or a plain thread. That work reports back through numbered messages to a
 * main-looper handler, which shows progress dialogs, toasts and alert dialogs, and opens
 * DrToolActivity on success. prepare fills the mfg, value11, value19, size, type and ver fields
 * that the later stages read, so it runs first. The step field records which stage failed, so the
 * retry button reruns that stage.
 */
package zaltafen.yt.ytpmdr.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytpmdr.adapter.DrInfoAdapter;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrRwModel;

/** 参数导入 */
public class ParamImportActivity extends LocalDrActivity {
    /** mfg */
    private String mfg;
    /** ver */
    private String ver;
    /** type */
    private String type;
    /** size */
    private String size;
    /** VALUE11 */
    private String value11;
    /** VALUE19 */
    private String value19;
    /** 进度条 **/
    private ProgressBar pb;
    /** 百分比 **/
    private TextView tv_r;
    /** 子线程 */
    private Handler childHandler;
    /** 子线程 */
    private HandlerThread handlerThread;
    /** 阻断窗口 */
    private AlertDialog dialog;
    /** 阻断窗口 */
    private AlertDialog alertDialog;
    /** 工位-1准备 2参数异常 3导入型号 */
    private int step;
    /** GridView */
    private GridView gv_info;
    /** 是否是自动下载首次安装 */
    private boolean isFirst = false;

    /**
     * getContentViewId
     *
     * @return layout ID
     */
    @Override
    protected int getContentViewId() {
        return R.layout.activity_param_import;
    }

    /** 设置布局 */
    @Override
    protected void initViews() {
        super.initViews();
        // gv_info is looked up here because showGV later sets its adapter without a null check.
        initView();
        initSwipe();
    }

    /** 初始化数据 */
    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle("导入");
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        // initThread must run before the next line because it creates childHandler; message 1 then
        // runs prepare on the background looper instead of the main thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /**
     * jump
     *
     * @param context 上下文
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, ParamImportActivity.class);
        context.startActivity(intent);
    }

    /** initView */
    private void initView() {
        gv_info = (GridView) findViewById(R.id.gv_info);
    }

    /** 下拉刷新 */
    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // Scales the spinner while it is pulled and sets its resting offset to 400 pixels.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh reruns prepare on a new thread of its own rather than on
                // childHandler, so it can overlap work already queued there.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        // Turning off the refresh indicator is posted to the main-looper handler
                        // because the view may only be touched on the main thread.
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

    /** 子线程 */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                // Message 1 runs prepare and message 2 runs checkParam; any other code is ignored.
                switch (message.what) {
                    case 1:
                        ParamImportActivity.this.prepare();
                        break;
                    case 2:
                        ParamImportActivity.this.checkParam();
                        break;
                    default:
                        break;
                }
                // Returning false lets Handler go on to its own handleMessage, which does nothing
                // here.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quit stops the looper and drops any queued messages; nulling the field keeps a
            // second onDestroy from quitting again.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /** setParam */
    private void setParam() {
        // value11 comes from prepare. When it is null or empty, the retry dialog appears without
        // setting step, so retry reruns whichever stage step last named, or prepare if none.
        if (TextUtils.isEmpty(value11)) {
            handler.sendMessage(handler.obtainMessage(60, "参数异常"));
            return;
        }
        // Message 21 shows the wait dialog; the finally block always sends 22 to hide it. The
        // early return above sends neither.
        handler.sendMessage(handler.obtainMessage(21));
        try {
            Thread.sleep(1000);
            DrRwModel.write1("0011",value11);
            DrRwModel.write1("0019",value19);
            // Both stored values are written first, then 000C is written to 2000 and 2000 is read
            // once.
            DrRwModel.write1("2000", "000C");
            DrRwModel.read1("2000", 1);
            handler.sendMessage(handler.obtainMessage(90, "即将自动复位"));
            // Polls 210A once a second until it reads 0003. retry starts at 0 and the loop exits
            // when ++retry reaches 10, so there are ten polls, about ten seconds.
            int retry = 0;
            do {
                TimeUnit.MILLISECONDS.sleep(1000);
                String sa = DrRwModel.read1("210A", 1);
                if ("0003".equals(sa)) {
                    String[] account = YTConstants.ACCOUNT;
                    String getAccount = new SharedUser().getUser();
                    // Stored mfg is cleared only when the saved user appears in
                    // YTConstants.ACCOUNT.
                    if (Arrays.asList(account).contains(getAccount)) {
                        DrModel.clearMfg();
                    }
                    handler.sendMessage(handler.obtainMessage(90, "XDR软体导入完毕"));
                    // Message 1 closes any dialog, opens DrToolActivity and finishes this screen.
                    handler.sendMessage(handler.obtainMessage(1));
                    return;
                }
            } while (++retry != 10);
            // After ten polls without 0003, the exception falls into the catch, which sets step to
            // 2 so that retry reruns setParam.
            throw new Exception(getString(R.string.retry_failed) + "(001)");
        } catch (Exception e) {
            LogModel.printEx("YT**ParamImportActivity", e);
            step = 2;
            handler.sendMessage(handler.obtainMessage(60, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(22));
        }
    }

    /** prepare */
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(21));
        try {
            // mfg must be read first because getInfo is looked up by it. Any failure sets step to
            // 1, and retry then takes the default branch back into prepare.
            mfg = DrModel.getMFG();
            setTitle(mfg, handler);
            ver = DrModel.showVersion();
            Bundle bundle = DrModel.getInfo(this, mfg);
            type = bundle.getString("TYPE");
            size = bundle.getString("SPEC03");
            value11 = bundle.getString("VALUE11");
            value19 = bundle.getString("VALUE19");
            // Message 12 fills the grid and asks for confirmation; answering yes sends 2 to
            // childHandler, which runs checkParam.
            handler.sendMessage(handler.obtainMessage(12));
        } catch (Exception e) {
            step = 1;
            LogModel.printEx("YT**ParamImportActivity", e);
            handler.sendMessage(handler.obtainMessage(60, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(22));
        }
    }

    /** checkParam */
    private void checkParam() {
        try {
            // The returned value is discarded; any exception it throws lands in the catch below.
            DrModel.getMFG();
            // The XDR path sets isFirst so that setMod may auto-download once; other models go
            // through the value11 check in setSize.
            if (DrModel.isXDR()) {
                isFirst = true;
                setMod();
            } else {
                setSize();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**ParamImportActivity", e);
            // Errors here only raise a toast (90); no retry dialog appears and step is left
            // unchanged.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void setSize() {

        // A value11 of exactly 0000 blocks the import with dialog 13. A null or empty value passes
        // on, and setParam reports it instead.
        if("0000".equals(value11)){
            handler.sendMessage(handler.obtainMessage(13,"作番不适配该程式，"+YTConstants.PLEASE_CONTACT+"-11值异常"));
        }else {
            setParam();
        }
    }

    /** setMod */
    private void setMod() {
        // 101 builds the percentage dialog, 102 sets it to 1, and the finally block sends 103 to
        // close it.
        handler.sendMessage(handler.obtainMessage(101));
        try {
            handler.sendMessage(handler.obtainMessage(102, 1));
            SQLiteDatabase db = DnHelper2.getDBHelper(mContext).openLink();
            Cursor cursor = null;
            try {
                String sql = "select * from XDRMOD where MFG_NO=?";
                // Rows are matched to the current mfg through a bound argument.
                cursor = db.rawQuery(sql, new String[]{mfg});
                List<Map<String, String>> mapList = new ArrayList<>();
                Map<String, String> map;
                int index_bus = cursor.getColumnIndex("MOD_BUS");
                int index_value = cursor.getColumnIndex("MOD_VALUE");
                LogModel.i("YT**ParamImportActivity", "cursor.getCount():" + cursor.getCount());
                // Each row becomes a map with keys bus and value, in cursor order, and disposeMod
                // writes them in that order.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        map = new HashMap<>();
                        map.put("bus", cursor.getString(index_bus));
                        map.put("value", cursor.getString(index_value));
                        mapList.add(map);
                    }
                    disposeMod(mapList);
                } else {
                    // Downloads data only while isFirst is set and a network is present. isFirst
                    // is cleared before the recursive call, so a second empty result throws
                    // instead of looping. If there was no network, isFirst stays true and a retry
                    // may still download.
                    if (isFirst && YTModel.isNetWorkConnected(mContext)) {
                        LogModel.i("YT**ParamImportActivity", "auto download");
                        isFirst = false;
                        DrModel.downDate(mContext, mfg);
                        setMod();
                    } else {
                        throw new Exception("未下载到此作番（" + mfg + "）资料，" + YTConstants.PLEASE_CONTACT + "-式样");
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The link is closed whether rows were found, missing, or an exception was thrown.
                DnHelper2.getDBHelper(mContext).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**ParamImportActivity", e);
            // step 3 makes the retry dialog call setMod again.
            step = 3;
            handler.sendMessage(handler.obtainMessage(60, e.toString()));
        } finally {
            // On success, 104 has already finished the activity, so this 103 is dropped by the
            // isFinishing check.
            handler.sendMessage(handler.obtainMessage(103));
        }
    }

    /**
     * disposeMod
     *
     * @param mapList List<Map<String, String>>
     * @throws Exception 异常
     */
    private synchronized void disposeMod(List mapList) throws Exception {
        handler.sendMessage(handler.obtainMessage(102, 5));
        // Writes B to 2000, then polls 210A each second for 0002, up to 30 times.
        DrRwModel.write1("2000", "B");
        int retry = 0;
        do {
            TimeUnit.MILLISECONDS.sleep(1000);
            String data1 = DrRwModel.read1("210A", 1);
            if ("0002".equals(data1)) {

                // Entry i shows (int)(i/size*55)+35 percent. With 10 entries, i=0 gives 35 and i=9
                // gives (int)(0.9*55)+35=84, so the bar stays below 90. An empty list skips the
                // loop.
                int p = 55;
                int v, s1 = mapList.size();
                for (int i = 0; i < s1; i++) {
                    Map<String, String> map = (Map<String, String>) mapList.get(i);
                    DrRwModel.write1(map.get("bus"), map.get("value"));
                    v = (int) (i * 1.0f / s1 * p);
                    handler.sendMessage(handler.obtainMessage(102, v + 35));
                }
                DrRwModel.read1("0732", 1);
                // After the entries, 0732 is read and C is written to 2000; a second loop then
                // waits up to 20 seconds for 0004.
                DrRwModel.write1("2000", "C");
                // The counter is reused for the inner loop. The inner loop either returns or
                // throws, so the outer count never resumes.
                retry = 0;
                do {
                    TimeUnit.MILLISECONDS.sleep(1000);
                    String data2 = DrRwModel.read1("210A", 1);
                    if ("0004".equals(data2)) {
                        handler.sendMessage(handler.obtainMessage(102, 95));
                        Thread.sleep(500);
                        DrRwModel.read1("0732", 1);
                        Thread.sleep(100);
                        // The version is saved only after 210A reads 0004.
                        DrModel.saveVersion(mContext, mfg);
                        handler.sendMessage(handler.obtainMessage(90, "门机BASE档导入成功"));
                        String[] account = YTConstants.ACCOUNT;
                        String getAccount = new SharedUser().getUser();
                        // 仅指定账号清除作番
                        if (Arrays.asList(account).contains(getAccount)) {
                            DrModel.clearMfg();
                        }
                        Thread.sleep(500);
                        // 104 closes the progress dialog and moves to DrToolActivity.
                        handler.sendMessage(handler.obtainMessage(104));

                        return;
                    }
                } while (++retry != 20);
                // This exception and the one below propagate to setMod's catch, which sets step to
                // 3.
                throw new Exception("门机BASE档导入失败，请稍后重试");
            } else if (retry < 15) {
                // While waiting for 0002 the bar shows retry*2+5, from 5 at retry 0 up to 33 at
                // retry 14, and then holds.
                handler.sendMessage(handler.obtainMessage(102, retry * 2 + 5));
            }
        } while (++retry != 30);
        throw new Exception("参数复位失败，请稍后重试");
    }

    /** 显示信息 */
    private void showGV() {
        // Rows appear in a fixed order: mfg, size, type, version. A field prepare did not fill is
        // shown as null.
        List<DrInfoEntity> list = new ArrayList<>();
        DrInfoEntity entity = new DrInfoEntity();
        entity.setName("作番");
        entity.setInfo(mfg);
        list.add(entity);

        entity = new DrInfoEntity();
        entity.setName("出入口 宽*高");
        entity.setInfo(size);
        list.add(entity);

        entity = new DrInfoEntity();
        entity.setName("门机类型");
        entity.setInfo(type);
        list.add(entity);

        entity = new DrInfoEntity();
        entity.setName("版本");
        entity.setInfo(ver);
        list.add(entity);

        DrInfoAdapter adapter = new DrInfoAdapter(mContext, list);
        gv_info.setAdapter(adapter);
    }

    /** Handler */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once finishing, late messages are dropped, such as the 103 that follows 104.
            if (isFinishing()) {
                return;
            }
            // Exceptions are logged and not rethrown, so a bad message does not crash the main
            // thread.
            try {
                switch (msg.what) {
                    case 1:
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        Intent intent = new Intent(mContext, DrToolActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 12:
                        showGV();
                        // The dialog repeats size and type so the user can compare them with the
                        // site before parameters are written.
                        CustomDialog.showAlertDialog(mContext, getString(R.string.please_confirm) + "\n\n出入口宽*高：" + size + "\n 门机类型：" + type,
                                getString(R.string.yes), getString(R.string.no),
                                new CustomDialog.CustomClickListener() {
                                    public void clickPositive() {
                                        ParamImportActivity.this.childHandler
                                                .sendMessage(ParamImportActivity.this.childHandler
                                                        .obtainMessage(2));
                                    }

                                    public void clickNegative() {
                                        // Answering no shows dialog 13, whose back button finishes
                                        // the activity.
                                        ParamImportActivity.this.handler
                                                .sendMessage(ParamImportActivity.this.handler
                                                        .obtainMessage(13, YTConstants.PLEASE_CONTACT+"-门机资料与现场不一致"));
                                    }
                                });
                        break;
                    case 13:
                        CustomDialog.showAlertDialog(ParamImportActivity.this, LogModel.getMsg(msg),
                                getString(R.string.confirm), getString(R.string.back), new CustomDialog.CustomClickListener() {
                                    public void clickPositive() {
                                    }
                                    public void clickNegative() {
                                        finish();
                                    }
                                });
                        break;
                    case 21:
                    case 61:
                        // 21 and 61 both show the same wait dialog, and 22 and 62 both hide it.
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 22:
                    case 62:
                        hideProgressDialog();
                        break;
                    case 60:
                        CustomDialog.showAlertDialog(ParamImportActivity.this, LogModel.getMsg(msg),
                                getString(R.string.retry), getString(R.string.back), new CustomDialog.CustomClickListener() {
                                    public void clickPositive() {
                                        LogModel.i("YT**ParamImportActivity", "step:" + step);
                                        // Retry is posted to childHandler so device and database
                                        // work stays off the main thread. Step 2 reruns setParam,
                                        // step 3 reruns setMod, and any other value (0 or 1)
                                        // reruns prepare.
                                        childHandler.post(new Runnable() {
                                            public void run() {
                                        switch (step) {
                                            case 2:
                                                ParamImportActivity.this.setParam();
                                                return;
                                            case 3:
                                                ParamImportActivity.this.setMod();
                                                return;
                                            default:
                                                ParamImportActivity.this.prepare();
                                                return;
                                        }
                                            }
                                        });

                                    }
                                    public void clickNegative() {
                                        finish();
                                    }
                                });
                        break;
                    case 80:
                        // Both listeners are empty, so this dialog only displays the message.
                        CustomDialog.showAlertDialog(ParamImportActivity.this, LogModel.getMsg(msg),
                                getString(R.string.confirm), getString(R.string.cancel),
                                new CustomDialog.CustomClickListener() {
                                    /** clickPositive */
                                    public void clickPositive() {

                                    }
                                    /** clickNegative */
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    case 90:
                        Toast.makeText(ParamImportActivity.this, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        break;
                    case 101:
                        View view = LayoutInflater.from(ParamImportActivity.this).inflate(R.layout.dialog_pb_horizontal,null);
                        tv_r = view.findViewById(R.id.tv_r);
                        TextView title = view.findViewById(R.id.title);
                        title.setText("门机BASE档导入中...");
                        pb = view.findViewById(R.id.pb);
                        // A maximum of 100 lets the 102 values be used directly as percentages.
                        pb.setMax(100);
                        alertDialog =  new AlertDialog.Builder(ParamImportActivity.this, R.style.StyleDialog)
                                .setView(view)
                                .create();
                        // Outside taps cannot dismiss the dialog; setCancelable is not changed
                        // here.
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        break;
                    case 102:
                        // msg.obj carries an Integer; it goes through toString and parseInt before
                        // it reaches the bar and the label.
                        int progress = Integer.parseInt(msg.obj.toString());
                        tv_r.setText(progress+"%");
                        pb.setProgress(progress);
                        break;
                    case 103:
                        if (alertDialog!=null){
                            alertDialog.cancel();
                        }
                        break;
                    case 104:
                        if (alertDialog!=null){
                            alertDialog.cancel();
                        }
                        Intent intent1 = new Intent(mContext, DrToolActivity.class);
                        startActivity(intent1);
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**ParamImportActivity", e);
            }
        }
    };
}
