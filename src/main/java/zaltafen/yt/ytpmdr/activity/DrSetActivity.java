/*
 * Shows a list of device parameters with each one's stored default value and its live value, and
 * lets the user read, reset or write a single parameter. The parameter definitions come from an
 * encrypted JSON asset. Default values come from the XDRMOD table for the current MFG number. Live
 * values come from DrRwModel. Loading and device I/O run on a background HandlerThread or on
 * short-lived threads, and every view change is posted to the main-thread handler. Each write or
 * reset is recorded through ParamModel, and closing the edit dialog reloads the whole list.
 */
package zaltafen.yt.ytpmdr.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.db.DnHelper2;
import com.garrilin.view.dialog.DialogList;
import com.garrilin.view.dialog.DialogParamSet;
import com.garrilin.view.dialog.part.Info01Adapter;
import com.garrilin.view.dialog.part.Info01Entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.adapter.DrParamAdapter;
import zaltafen.yt.ytpmdr.entity.DrValueEntity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;

public class DrSetActivity extends LocalDrActivity {

    private static final String TAG = "YT**DrSetActivity";

    /**
     * Main-thread handler that other threads use to reach the UI: 61 shows the progress dialog, 62
     * hides it, 80 shows msg in a dialog and 90 shows it as a long toast; any other code is
     * ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Background threads can still post here after the user leaves, so messages that
            // arrive once the activity is finishing are dropped rather than touching a closing
            // window.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 62:
                    hideProgressDialog();
                    break;
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 80:
                    DialogUtils.showDialog(DrSetActivity.this, msg);
                    break;
                case 90:
                    ToastUtils.showLong(DrSetActivity.this, msg);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Holds one row per parameter below a header row at position 0, so adapter position n maps to
     * bundleList index n-1.
     */
    private ListView lv_param;
    /**
     * Set on each refresh from DrModel.getMFG() and used as the key for the XDRMOD lookup and in
     * every change record written from the dialog.
     */
    private String mfg;
    /**
     * Filled by refreshCurrent one Bundle per parameter, in asset order, only after that
     * parameter's default and live values have been read, so it can be shorter than the visible
     * list while loading.
     */
    List bundleList;
    private DialogParamSet dialogParamSet;
    private DialogList dialogList;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_set;
    }

    /**
     * Plain entry point that starts this screen with no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, DrSetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initTitle();
        initSwipe();
    }

    /**
     * initThread has to run before the first message is sent, because childHandler stays null
     * until the worker thread's looper exists; message 1 then runs the first refreshCurrent off
     * the main thread.
     */
    @Override
    protected void initEvents() {
        super.initEvents();
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }


    /**
     * Pull-to-refresh runs refreshCurrent on the worker thread, so the database and device reads
     * never block the UI.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrent();
                        // This post happens only after refreshCurrent has returned, so the spinner
                        // keeps turning until every row has been read, then stops 100 ms later on
                        // the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to DrToolActivity and closes this screen instead of returning to
        // whatever screen came before.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrToolActivity.jump(DrSetActivity.this);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        initTitle(getString(R.string.dr_param_set));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(DrSetActivity.this.mContext);
                finish();
            }
        });

        // The "more" menu rebuilds its DialogList on every tap, cancelling any earlier one first
        // so only one is shown. Its items come from FunctionModel.selectItem3 for the current mfg,
        // filtered through DrPage.getListItem(5, ...).
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                if (dialogList != null) {
                    dialogList.cancel();
                }
                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    final DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.xdr))
                            .setList(drPage.getListItem(5, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // The PTC overheating entry is gated: it opens directly only
                                    // when the stored key time from SharedFlag equals
                                    // TimeModel.getCurrentTime(10). Otherwise ProtectActivity is
                                    // launched with flag 2 and launcherProtect decides what
                                    // happens next.
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        if (time.equals(getTime)) {
                                              startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if (dialogList != null) {
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            Intent intent1 = new Intent(mContext, ProtectActivity.class);
                                            intent1.putExtra("flag", 2);
                                            launcherProtect.launch(intent1);
                                        }
                                    } else {
                                        // Any other entry is handed to DrPage.jump by its display
                                        // name, and this screen is closed.
                                        drPage.jump(name);
                                        if (dialogList != null) {
                                            dialogList.cancel();
                                        }
                                        finish();
                                    }
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    /**
     * A tap on a row reads that parameter's live value fresh on a new thread before opening the
     * edit dialog, so the dialog does not rely on the value shown in the list.
     */
    private void initListener() {
        lv_param.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, final int position, long id) {
                try {
                    // Position 0 is the header row and is skipped. Example: a tap on position 3
                    // needs bundleList to hold at least 3 entries and opens index 2, so rows whose
                    // values are still loading cannot be opened.
                    if (position > 0 && bundleList.size() >= position) {
                        final Bundle bundle = (Bundle) bundleList.get(position - 1);
                        final String ad = bundle.getString("ad");
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    // The live value comes back as a hex string, as getDecimal
                                    // expects. The read is done off the main thread and only
                                    // showDialog is posted back.
                                    final String value = DrRwModel.read1(ad, 1);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                showDialog(bundle, value);
                                            } catch (Exception e) {
                                                LogModel.printEx(TAG, e);
                                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    LogModel.printEx(TAG, e);
                                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                }
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }

            }
        });
    }

    private void initView() {
        lv_param = findViewById(R.id.lv_param);
        initListener();
    }

    private Handler childHandler;
    private HandlerThread handlerThread;

    /**
     * Creates the single worker thread that all list reloads are queued on, so refreshes run one
     * after another instead of overlapping.
     */
    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // A reload requested while the activity is closing is skipped.
                if (isFinishing()) {
                    return false;
                }
                switch (msg.what) {
                    case 1:
                        refreshCurrent();
                        break;
                }
                return false;
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper stops the worker thread. Messages still queued, such as a reload
        // sent by the dialog's dismiss listener, are then never handled.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Runs on the worker thread in two passes. First it builds the full table, a header row plus
     * one row per asset entry with "-" placeholders, and posts it to the list. Then, for each
     * entry in order, it looks up the default value in XDRMOD, reads the live value, stores both
     * in the Bundle and posts just those two cells. Any failure ends the whole pass and is shown
     * in a dialog.
     */
    private void refreshCurrent() {
        List<DrValueEntity> list = new ArrayList<>();
        try {
            mfg = DrModel.getMFG();
            // An empty MFG, or one containing "*", is rejected before anything is built, so the
            // list keeps whatever it showed before.
            if (mfg.isEmpty() || mfg.contains("*")) {
                throw new Exception("当前功能暂不可用--无作番," + mfg);
            }
            this.setTitle(mfg, handler);
            this.bundleList = new ArrayList();
            // Header row with column captions. It takes adapter index 0, which is why every data
            // row below is addressed as i + 1.
            list.add(new DrValueEntity("", "默认值", "现场值", "单位", "0"));
            String ad, value;
            Bundle bundle;
            List<Bundle> bundles = getContent(this);
            for (int i = 0; i < bundles.size(); i++) {
                bundle = bundles.get(i);
                list.add(new DrValueEntity(bundle.getString("name"),
                        "-", "-",
                        bundle.getString("unit"),
                        bundle.getString("tag")));
            }
            final DrParamAdapter adapter = new DrParamAdapter(mContext, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_param.setVisibility(View.VISIBLE);
                    lv_param.setAdapter(adapter);
                }
            });

            // A short pause so the posted adapter is likely attached before the first per-row
            // update is posted.
            Thread.sleep(100);
            Cursor c = null;
            for (int i = 0; i < bundles.size(); i++) {
                bundle = bundles.get(i);
                ad = bundle.getString("ad");
                final String parse = bundle.getString("parse");

                String s = "-";
                try {
                    SQLiteDatabase sql = DnHelper2.getDBHelper(this).openLink();
                    String sel = "select * from XDRMOD where MFG_NO=? and MOD_BUS=?";
                    // Default values are keyed by MFG number and the parameter's address; only the
                    // first matching row's MOD_VALUE is used.
                    c = sql.rawQuery(sel, new String[]{mfg, ad});
                    int index_mod_value = c.getColumnIndex("MOD_VALUE");
                    // A parameter with no default row hides the whole list and aborts the refresh,
                    // so a partly filled table is never left on screen.
                    if (c.getCount() == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                lv_param.setVisibility(View.GONE);
                            }
                        });
                        throw new Exception("当前功能暂不可用--无默认值," + ad);
                    }
                    if (c.moveToFirst()) {
                        s = c.getString(index_mod_value);
                    }
                } catch (Exception e) {
                    // release the cursor and the link, then stop refreshing
                    if (c != null) {
                        c.close();
                    }
                    DnHelper2.getDBHelper(this).closeLink();
                    // The cursor and link are released before the exception is rethrown, so the
                    // outer catch shows the message and no later parameters are read.
                    throw e;
                }
                c.close();
                c = null;
                DnHelper2.getDBHelper(this).closeLink();
                // Read after the database link is closed, so the link is not held open during
                // device I/O.
                value = DrRwModel.read1(ad, 1);
                bundle.putString("system", s);
                bundle.putString("current", value);
                // Added only after both values are known. The click handler relies on this order
                // to keep list position n paired with bundleList index n-1.
                bundleList.add(bundle);
                LogModel.i(TAG, "bundleList," + bundleList.get(i).toString());
                final int finalI = i;
                final String finalS = s;
                final String finalValue = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A default of "-" means no MOD_VALUE was read, so that cell keeps its
                        // placeholder; the live cell is always updated.
                        if (!"-".equals(finalS)) {
                            adapter.notifySystem(lv_param, finalI + 1, "" + getDecimal(finalS, parse));
                        }
                        adapter.notifyCurrent(lv_param, finalI + 1, "" + getDecimal(finalValue, parse));
                    }
                });
            }

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Reads the "dr_param" asset as one string with line breaks removed, decrypts it with AESModel
     * using YTConstants.IV for both key arguments, and parses it as a JSON array. Each object
     * becomes a Bundle holding name, ad, unit, min, max, parse and tag as strings.
     */
    private List getContent(Context context) throws IOException, JSONException {
        List<Bundle> list = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open("dr_param")));
        String line;
        while ((line = bf.readLine()) != null) {
            stringBuilder.append(line);
        }
        String str = stringBuilder.toString();
        String key = YTConstants.IV;
        str = AESModel.decrypt(str, key, key);
        JSONArray array = new JSONArray(str);
        JSONObject object;
        Bundle bundle;
        String name, ad, max;
        // JSONObject.getString throws if any of these seven fields is missing, so one incomplete
        // entry fails the whole load instead of skipping that parameter.
        for (int i = 0; i < array.length(); i++) {
            object = array.getJSONObject(i);
            bundle = new Bundle();
            name = object.getString("name");
            ad = object.getString("ad");
            bundle.putString("name", name);
            bundle.putString("ad", ad);
            bundle.putString("unit", object.getString("unit"));
            bundle.putString("min", object.getString("min"));
            bundle.putString("max", max = object.getString("max"));
            bundle.putString("parse", object.getString("parse"));
            bundle.putString("tag", object.getString("tag"));
            LogModel.i(TAG, name + "," + ad);
            list.add(bundle);
        }
        return list;
    }

    /**
     * Turns a raw hex reading into a display value: the hex is parsed as an int, multiplied by the
     * scale p, and formatted with p itself as the DecimalFormat pattern using HALF_UP rounding.
     * Example: v "00FA" is 250, and with p "0.1" the product is 25.0 before formatting.
     */
    private String getDecimal(String v, String p) {
        // Null or empty input is returned unchanged, so a missing reading shows as it is instead
        // of throwing.
        if (v == null || v.isEmpty()) {
            return v;
        }
        // With no scale given, p becomes "1", so the value is the plain integer.
        if (p == null || p.isEmpty()) {
            p = "1";
        }
        BigDecimal b1 = new BigDecimal(p);
        BigDecimal b2 = new BigDecimal(Integer.valueOf(v, 16));
        DecimalFormat df = new DecimalFormat(p);
        df.setRoundingMode(RoundingMode.HALF_UP);
        String v1 = df.format(b1.multiply(b2));
        // Under locales that use a comma as the decimal separator the formatter emits "25,0". It
        // is turned into a dot so the text can be parsed again when the user submits it.
        if (v1 != null && v1.contains(",")) {
            v1 = v1.replace(",", ".");
        }
        return v1;
    }

    /**
     * Inverse of getDecimal for writing: divides the entered value by the scale, rounds HALF_UP to
     * one place, truncates to an int and renders it as at least four uppercase hex digits.
     * Example: v "25.0", p "0.1" gives 250, written as "00FA".
     */
    private String getValue(String v, String p) {
        BigDecimal b1 = new BigDecimal(v);
        BigDecimal b2 = new BigDecimal(p);
        int i = b1.divide(b2, 1, RoundingMode.HALF_UP).intValue();
        return String.format("%04X", i);
    }


    /**
     * Builds the edit dialog for one parameter. Its info grid holds four rows in a fixed order
     * (default, current, unit, range); row 1 is the current value that refresh, reset and OK
     * update. Only one such dialog is kept, and any earlier one is cancelled first.
     */
    private void showDialog(final Bundle bundle, final String current) {
        if (dialogParamSet != null) dialogParamSet.cancel();
        final String name = bundle.getString("name");
        final String ad = bundle.getString("ad");
        final String system = bundle.getString("system");
        final String parse = bundle.getString("parse");
        final String min = bundle.getString("min");
        String max = bundle.getString("max");
        List<Info01Entity> list = new ArrayList<>();
        list.add(new Info01Entity(getString(R.string.system_value1), getDecimal(system, parse)));
        list.add(new Info01Entity(getString(R.string.current_value1), getDecimal(current, parse)));
        list.add(new Info01Entity(getString(R.string.unit1), bundle.getString("unit")));
        // A max of "X" means the upper limit is derived from the stored default: default × scale ×
        // 1.1. Example: default "00FA" with scale "0.1" gives 250 × 0.1 × 1.1 = 27.5 before
        // formatting with the scale pattern.
        if ("X".equals(max) && system!=null && !system.isEmpty()) {
            BigDecimal b1 = new BigDecimal(Integer.valueOf(system, 16));
            BigDecimal b2 = new BigDecimal(parse);
            BigDecimal b3 = new BigDecimal("1.1");
            DecimalFormat df = new DecimalFormat(parse);//格式化小数
            df.setRoundingMode(RoundingMode.HALF_UP);//四舍五入
            max = df.format(b1.multiply(b2).multiply(b3));
        }
        final String finalMax = max;
        // finalMax is the limit shown here and also the one the OK branch checks against, so both
        // always agree.
        list.add(new Info01Entity(getString(R.string.range_value1), min + " - " + finalMax));
        Info01Adapter adapter1 = new Info01Adapter(mContext, list);
        final DialogParamSet.clickCallBack[] o = new DialogParamSet.clickCallBack[1];
        dialogParamSet = new DialogParamSet.Builder(mContext)
                .setMessage(name)
                .setAdapter(adapter1)
                .setEditText(getDecimal(current, parse))
                .addCallBack(o[0] = new DialogParamSet.clickCallBack() {

                    @Override
                    public void click(View view, final Info01Adapter adapter, final GridView gridView, final EditText editText, String v) {
                        switch (view.getId()) {
                            case R.id.tv_back:
                                dialogParamSet.cancel();
                                break;
                            // Clears the input, re-reads the live value on a new thread, then puts
                            // the scaled value into grid row 1 and the input box on the main
                            // thread.
                            case R.id.tv_refresh:
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {
                                            dialogParamSet.refreshEt(editText, "");
                                            final String n = DrRwModel.read1(ad, 1);
                                            LogModel.i(TAG, ad + ",refresh," + n);
                                            final String temp = getDecimal(n, parse);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogParamSet.refreshView(adapter1, gridView, 1, temp);
                                                    dialogParamSet.refreshEt(editText, temp);
                                                }
                                            });
                                        } catch (Exception e) {
                                            LogModel.printEx(TAG, e);
                                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                        }
                                    }
                                }.start();
                                break;
                            // Writes the stored default back to the device. The default is
                            // re-encoded as four-digit uppercase hex, and the value is read before
                            // and after the write so both can be recorded.
                            case R.id.tv_reset:
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {
                                            dialogParamSet.refreshEt(editText, "");
                                            final String o = DrRwModel.read1(ad, 1);
                                            assert system != null;
                                            // Normalises the stored hex so the comparison with the
                                            // read-back value below matches on case and width; for
                                            // example "fa" becomes "00FA".
                                            String s = String.format("%04X", Integer.parseInt(system, 16));
                                            DrRwModel.write1(ad, s);
                                            final String n = DrRwModel.read1(ad, 1);
                                            ContentValues cv = new ContentValues();
                                            cv.put("mfg", mfg);
                                            cv.put("chip", "dr");
                                            cv.put("ad", ad);
                                            cv.put("old_value", o);
                                            cv.put("new_value", n);
                                            cv.put("modify_value", s);
                                            cv.put("tag", "D1");
                                            // Records the change under tag D1 with the old, new
                                            // and requested raw values. LogCollect is only called
                                            // when the read-back equals what was written.
                                            ParamModel.saveParamModify(mContext, cv);
                                            try {
                                                //正常恢复
                                                if (s.equals(n)) {
                                                    LogCollect.collect0001(mContext, mfg,"dr"
                                                            +","+ ad
                                                            +","+o
                                                            +","+n);
                                                }
                                            } catch (Exception e) {
                                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                            }
                                            LogModel.i(TAG, ad + ",reset," + n);
                                            final String temp = getDecimal(n, parse);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogParamSet.refreshView(adapter1, gridView, 1, temp);
                                                    dialogParamSet.refreshEt(editText, temp);
                                                }
                                            });
                                        } catch (Exception e) {
                                            LogModel.printEx(TAG, e);
                                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                        }
                                    }
                                }.start();
                                break;
                            // The OK button and the input's own action both submit the typed
                            // value. The keyboard is closed and the box cleared first, so the box
                            // only shows a value again once the device has been read back.
                            case R.id.tv_ok:
                            case R.id.et_set:
                                SoftKeyboardUtils.closeKeyboard(editText, mContext);
                                editText.clearFocus();
                                dialogParamSet.refreshEt(editText, "");
                                if (v.isEmpty()) {
                                    handler.sendMessage(handler.obtainMessage(80, "设定值异常，" + v));
                                    return;
                                }
                                // A comma decimal separator is accepted and turned into a dot
                                // before parsing, matching what getDecimal displays.
                                if (v.contains(",")) {
                                    v = v.replace(",", ".");
                                }
                                try {
                                    Double.parseDouble(v);
                                } catch (NumberFormatException e) {
                                    handler.sendMessage(handler.obtainMessage(80, "设定值异常，" + v));
                                    return;
                                }
                                // && binds tighter than ||, so each bound is checked on its own
                                // and an empty or null min or max simply skips that side. Example:
                                // min "0", max "27.5" rejects 30 and accepts 27.5.
                                if (min != null && !min.isEmpty() && Double.parseDouble(v) < Double.parseDouble(min)
                                        || finalMax != null && !finalMax.isEmpty() && Double.parseDouble(v) > Double.parseDouble(finalMax)) {
                                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.out_range) + "\n" + getString(R.string.range_value1) + min + " - " + finalMax));
                                    return;
                                }
                                final String finalValue = v;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {
                                            // Converts the entered value to raw hex with getValue,
                                            // then writes it between two reads so the change
                                            // record and the log can compare old, written and
                                            // read-back values under tag D2.
                                            String v1 = getValue(finalValue, parse);
                                            final String o = DrRwModel.read1(ad, 1);
                                            DrRwModel.write1(ad, v1);
                                            final String n = DrRwModel.read1(ad, 1);
                                            ContentValues cv = new ContentValues();
                                            cv.put("mfg", mfg);
                                            cv.put("chip", "dr");
                                            cv.put("ad", ad);
                                            cv.put("old_value", o);
                                            cv.put("new_value", n);
                                            cv.put("modify_value", v1);
                                            cv.put("tag", "D2");
                                            ParamModel.saveParamModify(mContext, cv);
                                            try {
                                                //正常当前
                                                if (v1.equals(n)) {
                                                    LogCollect.collect0001(mContext, mfg,"dr"
                                                            +","+ ad
                                                            +","+o
                                                            +","+n);
                                                }
                                            } catch (Exception e) {
                                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                            }
                                            LogModel.i(TAG, ad + ",ok," + n);
                                            final String temp = getDecimal(n, parse);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogParamSet.refreshView(adapter1, gridView, 1, temp);
                                                    dialogParamSet.refreshEt(editText, temp);
                                                }
                                            });
                                        } catch (Exception e) {
                                            LogModel.printEx(TAG, e);
                                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                        }
                                    }
                                }.start();

                                break;

                        }
                    }
                }).create();
        dialogParamSet.show();
        dialogParamSet.setSize(mContext);

        // Closing the dialog, for any reason, queues a full list reload on the worker thread so
        // the table shows any values written in the dialog.
        dialogParamSet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. It is used only for the PTC overheating check.
     */
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i(TAG, "launcherProtect");
            // Only an OK result from ProtectActivity opens the PTC screen and closes this one; the
            // menu dialog is cancelled whatever the result.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent it = new Intent(mContext, DrPTCActivity.class);
                startActivity(it);
                finish();
            }
            if (dialogList != null) {
                dialogList.cancel();
            }
        }
    });


}
