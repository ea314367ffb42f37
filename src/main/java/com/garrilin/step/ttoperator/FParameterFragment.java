/*
 * Shows a two-column grid of parameter menu entries, filtered by the stored auth level, and routes
 * each tap to a detail screen, a dialog or a batch export or import. onCreateView binds the views
 * and calls initView, which creates the list and adapter, sets a span rule, loads entries through
 * initData and installs the tap handler. Batch actions read the board's elevator number on a
 * background thread, ask for confirmation, then hand the work to a ParametersUtil created once
 * with this fragment as its ParameterListener. Its callbacks may arrive off the UI thread, so each
 * posts to the activity's UI thread to drive a progress tip dialog and the result dialogs.
 */
package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.presenter.ParameterListener;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.BatchParameterBean;
import com.garrilin.step.ttoperator.component.ElevatorNoDialog;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.ParametersUtil;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.adapter.SortAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class FParameterFragment extends Fragment implements ParameterListener {
    private static final String TAG = "YT**FParameterFragment";
    @BindView(R.id.recycler)
    RecyclerView recyclerView;

    private Unbinder unbinder;
    private TTOperateActivity activity;

    /**
     * tipDialog and builder are created together in showTipDialog and cleared together in
     * dismissTip, so each batch run starts with a fresh dialog; textView is the message view
     * inside it.
     */
    private QMUITipDialog tipDialog;
    private QMUITipDialog.CustomBuilder builder;
    private TextView textView;
    /**
     * Shared by the adapter and the span lookup; initData refills it in place so both keep the
     * same list object.
     */
    List<MenuBean> datas;
    SortAdapter adapter;
    /**
     * Created on the first confirmed batch action and reused for later ones.
     */
    private ParametersUtil util;

    /**
     * newInstance sets activity; after the system recreates the fragment it is taken from the
     * host activity instead.
     */
    public static FParameterFragment newInstance(TTOperateActivity activity) {
        FParameterFragment fragment = new FParameterFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //menus
        View view = inflater.inflate(R.layout.f_parameter_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Covers a fragment recreated by the system, where newInstance was not called.
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        // Runs after binding because it uses recyclerView.
        initView();
        return view;
    }

    /**
     * Must run after initView has created datas and adapter; with no "Authlevel" stored, level 1
     * selects the entries.
     */
    public void initData() {
        datas.clear();
        Object o = SPTool.get(activity, "Authlevel", 1);
        ParamSort sortMudule = new ParamSort();
        datas.addAll(sortMudule.getParameterSort((int) o));
        adapter.notifyItemChanged(0, datas.size());
    }


    private void initView() {
        datas = new ArrayList<>();
        adapter = new SortAdapter(datas, activity);
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        manager.setOrientation(RecyclerView.VERTICAL);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An entry with a null tag spans both columns, every other entry takes one of the
                // two.
                return datas.get(position).getTag() == null ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        initData();
        adapter.setItemClick(position -> {
            // No action, including dialogs and batch work, starts without a Bluetooth connection.
            if (!activity.getBtService().isConnected()) {
                ToastUtils.showToast(activity, getString(R.string.unConnect));
                return;
            }
            MenuBean bean = datas.get(position);
            String tag = bean.getTag();
            Intent intent = new Intent();
            switch (tag) {
                // Falls through on purpose into the next case: both tags open BoardTimeActivity,
                // and only "board_time" adds the isBoardTime flag.
                case "board_time":
                    intent.putExtra("isBoardTime", true);
                case "board_expiration_date":
                    intent.setClass(activity, BoardTimeActivity.class);
                    break;
                case "fan_light":
                    intent.setClass(activity, ControlActivity.class);
                    break;
                case "service_layer":
                    intent.setClass(activity, ServerActivity.class);
                    break;
                case "level_fine":
                    intent.setClass(activity, MicroAdjustActivity.class);
                    break;
                case "mb_in_redefined":
                    intent.setClass(activity, PortXActivity.class);
                    break;
                case "mb_out_redefined":
                    intent.setClass(activity, PortYActivity.class);
                    break;
                // Export, import and "ele_no" set no component on the intent, so the check after
                // the switch skips startActivity for them.
                case "export":
                    parametersBath(true);
                    break;
                case "import":
                    parametersBath(false);
                    break;
                case "floor_display":
                    intent.setClass(activity, DisplayFloorActivity.class);
                    break;
                case "ele_no":
                    new ElevatorNoDialog(activity)
                            .setTitle(bean.getDesc().get())
                            .create().show();
                    break;
                default:
                    // Any tag not listed opens the generic ParametersActivity, which receives the
                    // tag to choose what to show.
                    intent.setClass(activity, ParametersActivity.class);
                    intent.putExtra("tag", tag);
                    break;
            }
            // Only cases that set a target class launch an activity, each getting the entry's
            // description as its title.
            if (intent.getComponent() != null) {
                intent.putExtra("title", bean.getDesc().get());
                FParameterFragment.this.startActivity(intent);
            }
        });
    }

    /**
     * Reading the board number runs on a background thread; the confirmation dialog, built on the
     * UI thread, names that number and says whether export or import will follow.
     */
    private void parametersBath(boolean isExport) {
        activity.showTip("正在读取电梯编号");
        new Thread() {
            @Override
            public void run() {
                super.run();
                InitUtil initUtil = new InitUtil(activity);
                String s = initUtil.readBordNo();
                activity.runOnUiThread(() -> {
                    StringBuilder builder = new StringBuilder("当前主板电梯编号：" + s + "。");
                    builder.append(isExport ? "是否导出参数表？" : "是否导入出厂参数表？");
                    new QMUIDialog.MessageDialogBuilder(activity)
                            .setMessage(builder.toString())
                            .addAction("取消", (dialog, index) -> dialog.dismiss())
                            .addAction("确定", (dialog, index) -> {
                                // Checked again because the connection can drop while the dialog
                                // is open.
                                if (!activity.getBtService().isConnected()) {
                                    ToastUtils.showToast(activity, "蓝牙未连接");
                                    return;
                                }
                                if (util == null) {
                                    util = new ParametersUtil(activity, FParameterFragment.this);
                                }
                                if (isExport)
                                    util.startExport();
                                else
                                    util.startImport();
                                dialog.dismiss();
                            }).create().show();
                    // The activity's reading tip closes once the confirmation dialog is shown, not
                    // when the user answers it.
                    activity.dismissTip();
                });
            }
        }.start();
    }

    /**
     * The info text is applied only when the dialog is first created; while a dialog exists, later
     * text arrives through setMessage.
     */
    private void showTipDialog(String info) {
        if (builder == null)
            builder = new QMUITipDialog.CustomBuilder(activity);
        if (tipDialog == null) {
            tipDialog = builder
                    .setContent(R.layout.tip_view)
                    .create();
            textView = tipDialog.findViewById(R.id.tv_message);
            LinearLayout.LayoutParams tipViewLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(tipViewLP);
            textView.setText(info);
        }
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
    }

    /**
     * Expects start to have shown the dialog before onComplete; nulling both fields makes the next
     * showTipDialog build anew.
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

    @Override
    public void start(boolean b) {
        // true means export and false import, which picks the tip text.
        activity.runOnUiThread(() -> showTipDialog(b ? "开始导出" : "开始导入"));
    }

    @Override
    public void onComplete() {
        activity.runOnUiThread(this::dismissTip);
    }

    @Override
    public void onMessage(String s) {
        activity.runOnUiThread(() -> setMessage(s));
    }

    @Override
    public void onSuccess(boolean isExport, BatchParameterBean bean) {
        // For export the result bean is converted to a map and logged as JSON; the chosen message
        // is copied to s so the lambda gets an effectively final value.
        String message = "导入成功";
        if (isExport) {
            message = "导出成功,请示例公司将参数表上传到服务器";
            Map<String, Object> stringObjectMap = bean.convert();
            String step = new Gson().toJson(stringObjectMap);
            LogModel.i(TAG, "step:" + step);
        }
        String s = message;
        activity.runOnUiThread(() -> new QMUIDialog.MessageDialogBuilder(activity)
                .setMessage(s)
                .addAction("确定", (dialog, index) -> dialog.dismiss())
                .create().show());
    }

    @Override
    public void onError(String s) {
        // Each error message from ParametersUtil is shown in its own dismissible dialog.
        activity.runOnUiThread(() -> new QMUIDialog.MessageDialogBuilder(activity)
                .setMessage(s)
                .addAction("确定", (dialog, index) -> dialog.dismiss())
                .create().show());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife binding of recyclerView made in onCreateView.
        unbinder.unbind();
    }
}
