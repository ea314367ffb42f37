/*
 * Lets the user pick one entry from the LOSEMFG table and collect its base data over the serial
 * link. A worker HandlerThread does the database and device work for message codes 1 (load the
 * spinner), 3 (connect, then read) and 5 (read after a device is chosen). The main-thread handler
 * shows progress (61 and 62), dialogs (80) and toasts (90). Picking a spinner entry sets mfg and
 * its matching spec, and the export button needs both before it sends code 3. When no port is
 * connected and the one found is not a UsbSerialPort, a device list is launched, and its RESULT_OK
 * resumes the export with code 5.
 */
package zaltafen.yt.ytoffline.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr09API;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class BaseExportActivity extends BaseMainActivity {

    /**
     * Bundles holding "mfg" and "spec" from the latest load. The spinner listener searches them by
     * the chosen mfg text to find the spec.
     */
    List list;
    private HandlerThread handlerThread;
    private Handler childHandler;

    private Spinner sp_base;
    private Button bt_export;

    /**
     * Both stay null until an entry past the placeholder is chosen, and export refuses to start
     * while either is null or empty.
     */
    private String mfg;
    private String spec;

    /**
     * Lets worker code reach the UI only by message. The isFinishing check drops messages that
     * arrive once the activity is closing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(
                                msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BaseExportActivity", e);
                // A failure while showing UI is itself reported as a toast through this same
                // handler.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    public static void jump(Context context){
        Intent intent = new Intent(context, BaseExportActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_base_export;
    }

    @Override
    protected void initViews() {
        super.initViews();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //初始化页面
        initView();

        //初始化刷新
        initSwipe();

        //初始化监听
        initListener();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // initThread runs next and creates childHandler before the first load is queued to it.
        setTitle(getString(R.string.base_export), handler);
        //线程初始化
        initThread();
        //加载可导出的梯号
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    private void initView(){
        sp_base = (Spinner) findViewById(R.id.sp_base);
        bt_export = (Button) findViewById(R.id.bt_export);
    }

    private void initListener(){
        bt_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 3 leads to a switch on spec, and a switch on a null String would throw, so
                // this check must come first.
                if(mfg == null || mfg.isEmpty() || spec == null || spec.isEmpty()){
                    handler.sendMessage(handler.obtainMessage(80,
                            getString(R.string.select_mfg)));
                    return;
                }

                childHandler.sendMessage(childHandler.obtainMessage(3));
            }
        });

        sp_base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the select_mfg placeholder and sets nothing, so an earlier choice
                // remains in mfg and spec.
                if(position > 0){
                    TextView textView = view.findViewById(R.id.tv_key);
                    //得到mfg
                    mfg = textView.getText().toString();
                    // The scan never stops early, so with duplicate mfg values the last matching
                    // spec wins.
                    for (int i = 0; i < list.size(); i++) {
                        Bundle bl = (Bundle) list.get(i);
                        String mfg_loseval = bl.getString("mfg");
                        if (mfg.equals(mfg_loseval)) {
                            //找到spec
                            spec = bl.getString("spec");
                            LogModel.i("YT**BaseExportActivity", "spec," + spec);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout)findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // Refresh loads on a new plain thread rather than on the worker. It then clears
                // the spinner animation on the main thread 100 ms later.
                Thread thread = new Thread() {
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    };
                };
                thread.start();
            }
        });
    }

    private void prepare() {
        //初始化
        list = checkExport();
        // Entry 0 is the placeholder, and each mfg is added through StringUtils.insert.
        String[] base_type = new String[]{getString(R.string.select_mfg)};
        for (int i = 0; i < list.size(); i++) {
            Bundle bundle = (Bundle) list.get(i);
            String mfg = bundle.getString("mfg");
            bundle.getString("spec");
            base_type = StringUtils.insert(base_type, mfg);
        }
        if (base_type != null) {
            // The adapter is replaced only when more than one entry results, so an empty table
            // leaves the spinner as it was.
            if (base_type.length > 1) {
                final String[] finalBase_type = base_type;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, finalBase_type);
                        sp_base.setAdapter(adapter);
                        // Returns to the placeholder. Position 0 does not change mfg or spec.
                        sp_base.setSelection(0, true);
                    }
                });

            }
        }
    }


    private void read() throws Exception {
        try {
            int ReqId = -1;
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.base_export)));
            // An unknown spec leaves ReqId at -1, so the default branch below throws. The finally
            // block still hides the progress dialog.
            switch (spec){
                case "Y15":
                    ReqId = 0;
                    break;
                case "ENT":
                    ReqId = 1;
                    break;
            }
            switch (ReqId){
                case 0:
                    new Addr15API(mContext).collectBase("2", 0, mfg);
                    break;
                case 1:
                    new Addr09API(mContext).collectBase("2", 0, mfg);
                    break;
                default:
                    throw new Exception(getString(R.string.not_supported)+"--"+spec);
            }
            // Reached only when collectBase returns without throwing.
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit discards queued messages, so a pending load or export does not run after destroy.
        if(handlerThread!=null){
            handlerThread.quit();
        }
    }


    private void initThread(){

        handlerThread = new HandlerThread("base");
        handlerThread.start();
        // Messages on this looper run one at a time, so a queued load and an export do not overlap
        // on this thread.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            prepare();
                            break;
                        case 3:
                            disposeBT();
                            break;
                        case 5:
                            read();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BaseExportActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    private List checkExport(){
        List<Bundle> list = new ArrayList<>();
        // The cursor and then the link are closed in finally, even when the query throws.
        SQLiteDatabase sql = DnHelper2.getDBHelper(mContext).openLink();
        Cursor c = null;
        try {
            // Reads MFG_NO and SPEC1 of every row. An empty table yields an empty list.
            String sel = "select *from LOSEMFG";
            c = sql.rawQuery(sel, new String[] {});
            if (c.getCount() > 0) {
                int index_mfg = c.getColumnIndex("MFG_NO");
                int index_spec = c.getColumnIndex("SPEC1");
                while (c.moveToNext()) {
                    String mfg = c.getString(index_mfg);
                    String spec = c.getString(index_spec);
                    Bundle bundle = new Bundle();
                    bundle.putString("mfg", mfg);
                    bundle.putString("spec", spec);
                    list.add(bundle);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            DnHelper2.getDBHelper(mContext).closeLink();
        }
        return list;
    }

    private void disposeBT() {
        try {
            int ModelID = -1;
            // Maps spec to the model ID passed to the serial layer: Y15 to 15, ENT to 9. Anything
            // else throws, and the catch below shows it as a toast.
            switch (spec) {
                case "Y15":
                    ModelID = 15;
                    break;
                case "ENT":
                    ModelID = 9;
                    break;
                default:
                    throw new Exception(getString(R.string.not_supported)+"--"+spec);
            }

            SerialModel serialModel = new SerialModel(mContext);
            // 判断端口连接
            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            // A connected port is reused after being switched to this model. Otherwise a port is
            // searched for first, and the instance is fetched again afterwards.
            if (serialPort == null || !serialPort.getConnectionStatus()) {
                serialModel.findSerialPort(ModelID, false, handler);

                serialPort = MyApplication.getInstance().getSerialPort();
                // 非USB端口时先选择设备，连接成功后再读取
                if (!(serialPort instanceof UsbSerialPort)) {
                    final int serialType = ModelID;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent newIntent = DeviceListActivity.initIntent(mContext, serialType);
                            launcher.launch(newIntent);
                        }
                    });
                    // Returns without reading. The export resumes only when the device list
                    // returns RESULT_OK to the launcher, which queues code 5.
                    return;
                }
            } else {
                serialModel.change(ModelID);
            }
            read();
        } catch (Exception e) {
            LogModel.printEx("YT**BaseExportActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Registered in a field initializer, so it runs before the activity is started, as
     * registerForActivityResult requires. Any result other than RESULT_OK ends the export without
     * a message.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**BaseExportActivity", "launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(5));
                    }
                }
            }
    );
}
