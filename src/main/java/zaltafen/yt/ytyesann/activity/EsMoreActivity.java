/*
 * Offers three backup actions for one unit, identified by the es_id extra, and runs the chosen one
 * on a worker thread. A grid tap shows a confirmation with connection instructions. Confirming
 * posts code 1, 2 or 3 to the worker, which checks that the expected board answers, checks the
 * switch readback for RFG, and then hands a Bundle to EsParamApi.collectBase. Progress and results
 * return to the main-looper handler by message code: 61 and 62 for the progress dialog, 80 for a
 * result dialog and 90 for a toast.
 */
package zaltafen.yt.ytyesann.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.CustomProgress;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.ytyesann.model.EsModel;
import zaltafen.yt.ytyesann.model.EsParamApi;
import zaltafen.yt.ytyesann.model.EsRFG;

public class EsMoreActivity extends BaseEsActivity{
    private HandlerThread handlerThread;
    private Handler childHandler;
    private UserGridView gv_show;
    /**
     * Latest progress dialog; message 62 cancels whichever one message 61 opened last.
     */
    private AlertDialog pd;
    /**
     * Unit id taken from the es_id extra and copied into every collectBase bundle.
     */
    private String mfg_no;

    /**
     * Main-looper handler that receives worker results; messages are ignored once the activity is
     * finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            switch (msg.what) {
                case 61:
                    pd = CustomProgress.showAlertDialog(EsMoreActivity.this, getString(R.string.please_wait),
                            new CustomProgress.CustomClickListener() {
                                @Override
                                public void clickNegative() {
                                }
                            });
                    break;
                case 62:
                    if (pd != null){
                        pd.cancel();
                    }
                    break;
                case 80:
                    DialogUtils.showDialog(EsMoreActivity.this, msg);
                    break;
                case 90:
                    ToastUtils.showLong(EsMoreActivity.this, msg);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_es_more;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initData();
            initGv();
            // initThread runs last, so childHandler is set only after the grid exists; a tap that
            // arrives after startup finds it set.
            initThread();
        }catch (Exception e){
            LogModel.printEx("YT**EsMoreActivity", e);
        }
    }

    private void initView() {
        gv_show = findViewById(R.id.gv_show);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null){
            mfg_no = intent.getStringExtra("es_id");
            setTitle(getString(R.string.more), mfg_no, handler);
        }
        // Covers both a missing intent and a missing or empty extra. The screen stays open after
        // the dialog.
        if (mfg_no == null || mfg_no.length() == 0){
            handler.sendMessage(handler.obtainMessage(80, "作番号异常，请返回重试"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker looper and discards any backup requests still queued.
        handlerThread.quit();
    }

    private void initThread(){
        handlerThread = new HandlerThread("Remedy");
        handlerThread.start();
        // A single worker runs backup requests one at a time, in tap order.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;
                switch (msg.what) {
                    case 1://MPUG
                        disposeMPUG(EsMoreActivity.this);
                        break;
                    case 2://RFG1
                        disposeRFG(EsMoreActivity.this, "RFG1");
                        break;
                    case 3://RFG2
                        disposeRFG(EsMoreActivity.this, "RFG2");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void initGv() {
        // Tags, not display names, drive the dispatch, so each tag must match a case in both
        // dispose and clickPositive.
        List<GvEntity> entityList = new ArrayList<>();
        GvEntity entity = new GvEntity();
        entity.setName("MPUG "+"现场数据备份");
        entity.setTag("MPUG");
        entityList.add(entity);
        entity = new GvEntity();
        entity.setName("RFG1 "+"现场数据备份");
        entity.setTag("RFG1");
        entityList.add(entity);
        entity = new GvEntity();
        entity.setName("RFG2 "+"现场数据备份");
        entity.setTag("RFG2");
        entityList.add(entity);
        GvAdapter adapter = new GvAdapter(this, entityList);
        gv_show.setAdapter(adapter);
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                // Taps on a cell with empty text are ignored. The tag is looked up by position in
                // entityList, the same list the adapter shows.
                if (name.length() != 0) {
                    dispose(entityList.get(position).getTag());
                }
            }
        });
    }

    private void dispose(String kind){
        String msg = "";
        // Picks the instruction text shown before the backup; an unknown tag leaves msg empty.
        switch (kind){
            case "MPUG":
                msg = "确认扶梯可运行正常，请连接MPUG板，点击确认按钮";
                break;
            case "RFG1":
                msg = "确认扶梯可运行正常，请连接RFG板，将SWS1 拨码开关拨至位置 1-2在ON，3-4 在OFF，点击确认按钮";
                break;
            case "RFG2":
                msg = "确认扶梯可运行正常，请连接RFG板，将SWS1 拨码开关拨至位置 3-4在ON，1-2 在OFF，点击确认按钮";
                break;
            default:
                // Calls handleMessage directly rather than posting it, so the toast runs at once
                // on the click thread and the dialog below still opens.
                handler.handleMessage(handler.obtainMessage(90, "数据异常-" + kind));
                break;
        }
        CustomDialog.showAlertDialog(EsMoreActivity.this, LogModel.getMsg(msg), getString(R.string.confirm),
                getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {
                        // Maps the tag to a worker message code: MPUG to 1, RFG1 to 2, RFG2 to 3.
                        switch (kind){
                            case "MPUG":
                                childHandler.sendMessage(childHandler.obtainMessage(1));
                                break;
                            case "RFG1":
                                childHandler.sendMessage(childHandler.obtainMessage(2));
                                break;
                            case "RFG2":
                                childHandler.sendMessage(childHandler.obtainMessage(3));
                                break;
                            default:
                                handler.handleMessage(handler.obtainMessage(90, "数据异常-" + kind));
                                break;
                        }

                    }

                    @Override
                    public void clickNegative() {
                    }
                });
    }

    /**
     * Runs on the worker. Register 000A is read as hex, and a value below 4 counts as the MPUG
     * board. For example, "0003" gives 3 and passes, while "0004" or higher, an unparsable reply
     * or a read exception all lead to the connect-board error.
     */
    private void disposeMPUG(Context context){
        // Message 61 goes out before any read and 62 in finally, so the progress dialog stays open
        // for exactly the length of the work.
        handler.sendMessage(handler.obtainMessage(61));
        boolean isRfg = false;
        try {
            try {
                String da = EsModel.readMPUG1("000A", 1);
                LogModel.i("YT**EsMoreActivity", "d0A:" + da);
                if (Integer.parseInt(da, 16) < 4){
                    isRfg = true;
                }
            }catch (Exception e){
                // Read and parse failures lead to the same outcome as a wrong board.
                isRfg = false;
            }
            if (!isRfg){
                // Thrown so that the outer catch shows it; the dialog text is the exception's
                // toString, which puts the class name before the message.
                throw new Exception("请连接MPUG板后重试");
            }else {
                Bundle bundle = new Bundle();
                bundle.putString("mfg_no", mfg_no);
                // node and tag1 are fixed strings; only tag differs between the three actions.
                bundle.putString("node", "2");
                bundle.putString("tag", "MPUG");
                bundle.putString("tag1", "1");
                EsParamApi.collectBase(context, bundle);
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully) + "MPUG"));
            }
        }catch (Exception e){
            LogModel.printEx("YT**EsMoreActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Same flow as disposeMPUG, but the board check is reversed: 000A must parse above 4. So
     * "0005" passes, while "0004" fails both this check and the MPUG check.
     */
    private void disposeRFG(Context context, String kind){
        handler.sendMessage(handler.obtainMessage(61));
        boolean isRfg = false;
        try {
            try {
                String da = EsRFG.read("000A", 1);
                LogModel.i("YT**EsMoreActivity", "d0A:" + da);
                if (Integer.parseInt(da, 16) > 4){
                    isRfg = true;
                }
            }catch (Exception e){
                isRfg = false;
            }
            if (!isRfg){
                throw new Exception("请连接ESSRFG板后重试");
            }else {
                int i = 0;
                String db = "";
                // read three times, the last value is used
                do {
                    // A read exception here is not caught locally; it ends in the outer catch and
                    // is shown in the result dialog.
                    db = EsRFG.read("000B", 1);
                } while (++i < 3);
                LogModel.i("YT**EsMoreActivity", "d0B:"+db);
                // Register 000B must equal the exact string for the chosen kind. For example, RFG1
                // needs "0001", so a reply of "1" or "0002" fails. Any other kind skips the check.
                switch (kind){
                    case "RFG1"://0001
                        if (!"0001".equals(db)){
                            throw new Exception("请将SWS1 拨码开关拨至位置 1-2在ON，3-4 在OFF");
                        }
                        break;
                    case "RFG2"://0002
                        if (!"0002".equals(db)){
                            throw new Exception("请将SWS1 拨码开关拨至位置 1-2在OFF，3-4 在ON");
                        }
                        break;
                    default:
                        break;
                }
                Bundle bundle = new Bundle();
                bundle.putString("mfg_no", mfg_no);
                bundle.putString("node", "2");
                bundle.putString("tag", kind);
                bundle.putString("tag1", "1");
                // Reached only after both the board check and the switch check have passed.
                EsParamApi.collectBase(context, bundle);
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully) + kind));
            }
        }catch (Exception e){
            LogModel.printEx("YT**EsMoreActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
}
