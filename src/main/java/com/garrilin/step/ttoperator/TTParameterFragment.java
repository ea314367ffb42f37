/*
 * Hosts the parameter screen of the operate activity: a search box picks which child fragment to
 * show and hands it the search text, and two switches send a combined "FX" command over the
 * Bluetooth link. Child fragments are created once in initFragment and swapped by hiding and
 * showing them, with curFragment tracking which is visible. Export and import first read the board
 * number on a worker thread, ask for confirmation, then run through a ParametersUtil that reports
 * back through the ParameterListener callbacks, which move UI work onto the main thread. A
 * successful export also stores the parameters as a row in a local upload table.
 */
package com.garrilin.step.ttoperator;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.fenvoto.model.db.UpHelper;
import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.presenter.ParameterListener;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.bean.BatchParameterBean;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.ParametersUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.view.SwitchView;

import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/**
 * TTOperateActivity的参数界面
 */
@SuppressLint("NonConstantResourceId")
public class TTParameterFragment extends Fragment implements BasePresenter, ParameterListener {

    private static final String TAG = "YT**TTParameterFragment";
    @BindView(R.id.edit_search)
    EditText editSearch;
    @BindView(R.id.switch_light)
    SwitchView lightSw;
    @BindView(R.id.switch_wave)
    SwitchView saveEmSw;
    @BindView(R.id.loading_view)
    QMUILoadingView loadingView;
    @BindView(R.id.port_x)
    TextView tvPortX;
    @BindView(R.id.port_y)
    TextView tvPortY;
    @BindView(R.id.tv_export)
    TextView tvExport;
    @BindView(R.id.tv_import)
    TextView tvImport;
    private TTOperateActivity activity;
    private Unbinder unbinder;
    /**
     * Time of the last accepted search; it starts at construction, so a search in the first second
     * after creation is also ignored.
     */
    private long millions = System.currentTimeMillis();
    private FragmentManager manager;

    // fragment
    private ParameterFragment paramFrag;
    private DisplayFragment displayFrag;
    private ServicesFragment serviceFrag;
    private AdjustFragment adjustFragment;
    private LiftNoFragment liftFrag;
    private BTimeFragment bTimeFrag;
    private ETimeFragment eTimeFrag;
    /**
     * Child fragment currently shown in the container; null until the first search picks one.
     */
    private Fragment curFragment;

    // dialog
    private QMUITipDialog tipDialog;
    private QMUITipDialog.CustomBuilder builder;
    private TextView textView;
    /**
     * Created on the first confirmed export or import and reused afterwards, with this fragment as
     * its listener.
     */
    private ParametersUtil util;

    /**
     * activity is set here; after the system recreates the fragment it is taken from the host
     * activity instead.
     */
    public static TTParameterFragment newInstance(TTOperateActivity activity) {
        TTParameterFragment frg = new TTParameterFragment();
        frg.activity = activity;
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.tt_parameter_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        // After recreation by the system the static factory is not used, so the host activity is
        // the only source of the reference.
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        initView();
        initFragment();
        return view;
    }

    private void initView() {
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        lightSw.setOnClickCheckedListener(this::control);
        saveEmSw.setOnClickCheckedListener(this::control);
        initPermission();
    }

    /**
     * 通过权限管理重定义按钮
     */
    public void initPermission(){
        // Level comes from stored preferences and defaults to 3, so only a stored level of 1 shows
        // the import and export entries.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        LogModel.i(TAG, "level:"+level);
        tvImport.setVisibility(level == 1 ? View.VISIBLE : View.GONE);
        tvExport.setVisibility(level == 1 ? View.VISIBLE : View.GONE);
    }

    @OnClick({R.id.port_x, R.id.port_y, R.id.tv_export, R.id.tv_import})
    public void onViewClick(View v) {
        // Only the port entries set a component; export and import leave it empty so no activity
        // is started for them.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.port_x:
                intent.setClass(activity, PortXActivity.class);
                intent.putExtra("title", "主板输入端口重定义");
                break;
            case R.id.port_y:
                intent.setClass(activity, PortYActivity.class);
                intent.putExtra("title", "主板输出端口重定义");
                break;
            case R.id.tv_export:
                parametersBath(true);
                break;
            case R.id.tv_import:
                parametersBath(false);
                break;
        }
        if (intent.getComponent() != null)
            activity.startActivity(intent);
    }

    /**
     * 参数搜索
     */
    private void search() {
        // Input is trimmed and upper-cased, so "ft01" and " FT01 " are handled alike and "no"
        // becomes "NO", which the "No" check matches ignoring case.
        String str = editSearch.getText().toString().trim().toUpperCase();
        if (TextUtils.isEmpty(str)) { //是否为空
            return;
        }
        // Searches less than one second after the last accepted one are dropped without feedback.
        if (System.currentTimeMillis() - millions < 1000)
            return;
        millions = System.currentTimeMillis();
        QMUIKeyboardHelper.hideKeyboard(editSearch);
        if (!activity.getBtService().isConnected()) {
            new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage("请连接蓝牙")
                    .addAction("确定", (dialog, index) -> dialog.dismiss())
                    .create().show();
            return;
        }
        // Prefix checks run in order; input that matches none of the prefixes or the fixed words
        // does nothing, apart from hiding the keyboard.
        if (str.startsWith("F") || str.startsWith("M")) {
            replaceFrag(paramFrag);
            paramFrag.setParameterNo(str,this);
        } else if (str.startsWith("D")) {
            replaceFrag(displayFrag);
            displayFrag.setDisplayNo(str,this);
        } else if (str.startsWith("S")) {
            replaceFrag(serviceFrag);
            serviceFrag.setServiceFloor(str,this);
        } else if (str.startsWith("A")) {
            replaceFrag(adjustFragment);
            adjustFragment.setAdjustFloor(str,this);
        } else if (str.equalsIgnoreCase("No")) {
            // The lift number is re-read on every "NO" search, even when its fragment is already
            // shown.
            if (curFragment != liftFrag)
                replaceFrag(liftFrag);
            liftFrag.setLiftNo(this);
        } else if (str.equalsIgnoreCase("BT")) {
            // Board time is only requested when switching to its fragment; repeating "BT" while it
            // is shown does nothing.
            if (curFragment != bTimeFrag) {
                replaceFrag(bTimeFrag);
                bTimeFrag.setBoardTime(this);
            }
        } else if (str.equalsIgnoreCase("ET")) {
            if (curFragment != eTimeFrag) {
                replaceFrag(eTimeFrag);
            }
            // Unlike "BT", the enable-board request is sent on every "ET" search.
            eTimeFrag.setEnableBoard(this);
        }
    }

    /**
     * 显示参数输入界面
     * @param frg
     */
    private void replaceFrag(Fragment frg) {
        // Asking for the fragment already on screen is a no-op, so no empty transaction is
        // committed.
        if (curFragment != null)
            if (curFragment == frg)
                return;
        if (manager == null)
            manager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (curFragment != null)
            fragmentTransaction.hide(curFragment);
        // Each child is added only once, tagged with its class name, and afterwards only hidden or
        // shown, so its state survives switching.
        if (frg.isAdded())
            fragmentTransaction.show(frg);
        else
            fragmentTransaction.add(R.id.frag, frg, frg.getClass().getName());
        fragmentTransaction.commit();
        curFragment = frg;
    }

    /**
     * All children share the same activity reference; this must run before any search, since
     * search uses these fields directly.
     */
    private void initFragment() {
        manager = getChildFragmentManager();
        paramFrag = ParameterFragment.newInstance(activity);
        displayFrag = DisplayFragment.newInstance(activity);
        serviceFrag = ServicesFragment.newInstance(activity);
        adjustFragment = AdjustFragment.newInstance(activity);
        liftFrag = LiftNoFragment.newInstance(activity);
        bTimeFrag = BTimeFragment.newInstance(activity);
        eTimeFrag = ETimeFragment.newInstance(activity);
    }

    /**
     * 参数的导出导入
     *
     * @param isExport 是否为导出
     */
    private void parametersBath(boolean isExport) {
        // The board number is read off the main thread; the tip stays up until the confirmation
        // dialog has been built and shown.
        activity.showTip("正在读取电梯编号");
        new Thread() {
            @Override
            public void run() {
                super.run();
                InitUtil util = new InitUtil(activity);
                String read = util.readBordNo();
                activity.runOnUiThread(() -> {
                    StringBuilder builder = new StringBuilder();
                    builder.append("当前主板电梯编号：");
                    builder.append(read);
                    builder.append("。");
                    // The same dialog serves both directions; only the closing question changes
                    // with isExport.
                    builder.append(isExport ? "是否导出参数表？" : "是否导入出厂参数表？");
                    new QMUIDialog.MessageDialogBuilder(activity).setMessage(builder.toString())
                            .addAction("取消", (dialog, index) -> dialog.dismiss())
                            .addAction("确定", (dialog, index) -> {
                                // The connection is checked again on confirm, since it may have
                                // dropped while the dialog was open.
                                if (!activity.getBtService().isConnected()) {
                                    ToastUtil.showToast("蓝牙未连接");
                                    return;
                                }
                                if (TTParameterFragment.this.util==null)TTParameterFragment.this.util = new ParametersUtil(activity, TTParameterFragment.this);
                                if (isExport)
                                    TTParameterFragment.this.util.startExport();
                                else
                                    TTParameterFragment.this.util.startImport();
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                    activity.dismissTip();
                });
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * The text is set only when a new dialog is created; a dialog that is already up keeps its
     * text until setMessage changes it.
     */
    private void showTipDialog(String show) {
        if (builder == null)
            builder = new QMUITipDialog.CustomBuilder(activity);
        if (tipDialog == null) {
            tipDialog = builder.setContent(R.layout.tip_view).create();
            textView = tipDialog.findViewById(R.id.tv_message);
            LinearLayout.LayoutParams tipViewLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(tipViewLP);
            textView.setText(show);
        }
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
    }

    /**
     * Clearing both references makes the next showTipDialog build a fresh dialog with its new
     * starting text.
     */
    private void dismissTip() {
        tipDialog.dismiss();
        tipDialog = null;
        builder = null;
    }

    private void setMessage(String message) {
        if (textView != null)
            textView.setText(message);
    }


    /**
     * The message is ignored; only the inline loading view is shown.
     */
    @Override
    public void showDialog(String msg) {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissDialog() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Called by ParametersUtil, possibly off the main thread, hence the hop to the UI thread for
     * each of these callbacks.
     */
    @Override
    public void start(boolean isExport) {
        activity.runOnUiThread(() -> {
            showTipDialog(isExport ? "开始导出" : "开始导入");
        });
    }


    @Override
    public void onComplete() {
        activity.runOnUiThread(this::dismissTip);
    }

    @Override
    public void onMessage(String msg) {
        activity.runOnUiThread(() -> setMessage(msg));
    }

    @Override
    public void onSuccess(boolean isExport, BatchParameterBean parameterBean) {
        String msg;
        if (isExport) {
            msg = "导出成功,请永大将参数表上传到服务器";
            // The JSON form is only logged; the stored data is a flat "key-value," list, e.g. a
            // map {A=1, B=2} becomes "A-1,B-2,", ending with a comma.
            Map<String, Object> parameterMap = parameterBean.convert();
            String step = new Gson().toJson(parameterMap);
            StringBuilder builder = new StringBuilder();
            for (String key : parameterMap.keySet()) {
                builder.append(key);
                builder.append("-");
                builder.append(parameterMap.get(key));
                builder.append(",");
            }
            LogModel.i(TAG, "step:" + step);
            // The database insert runs on whatever thread delivered this callback, before the
            // success dialog is posted to the UI thread.
            SQLiteDatabase sql = UpHelper.getDBHelper(getActivity()).openLink();
            ContentValues cv = new ContentValues();
            cv.put("ver", "1");
            String mfg = parameterBean.getElevatorNo();
            if (mfg!=null){
                // An 8-character elevator number keeps its first 7 characters, e.g. "12345678"
                // becomes "1234567"; other lengths and null are stored unchanged.
                if (mfg.length()==8){
                    mfg = mfg.substring(0,7);
                }
            }
            cv.put("mfg", mfg);
            cv.put("factory", "STEP");
            cv.put("node", "3");
            cv.put("data", builder.toString());
            sql.insert("upload_factory", null, cv);
        } else {
            msg = "导入成功";
        }
        activity.runOnUiThread(() ->
                new QMUIDialog.MessageDialogBuilder(activity).setMessage(msg)
                        .addAction("确定", (dialog, index) -> {
                            dialog.dismiss();
                        }).create().show());
    }

    @Override
    public void onError(String msg) {
        activity.runOnUiThread(() ->
                new QMUIDialog.MessageDialogBuilder(activity).setMessage(msg)
                        .addAction("确定", (dialog, index) -> {
                            dialog.dismiss();
                        }).create().show());
    }

    /**
     * Runs on a new thread each time either switch is tapped, reading both switches so one command
     * always carries the full state.
     */
    private void control() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (this) {
                    // Command is "FX" plus the light bit and the save bit, e.g. light on and save
                    // off gives "FX10".
                    StringBuilder builder = new StringBuilder("FX");
                    builder.append(lightSw.isChecked() ? 1 : 0);
                    builder.append(saveEmSw.isChecked() ? 1 : 0);
                    activity.getBtService().ttProtocol.write(builder.toString(), new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                            activity.runOnUiThread(() -> showDialog(""));
                        }

                        @Override
                        public void onSuccess(byte[] read) {
                            // A reply whose byte at index 5 differs from the checked value makes
                            // the activity log in again.
                            if (read[5] != 0x46) {
                                activity.login(true);
                            }
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onComplete() {
                            // Hides the loading view shown in onStart whatever the outcome of the
                            // write.
                            activity.runOnUiThread(TTParameterFragment.this::dismissDialog);
                        }
                    });
                }
            }
        }.start();
    }

}
