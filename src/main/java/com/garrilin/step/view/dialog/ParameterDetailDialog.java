/*
 * Dialog that shows one device parameter, polls its current value over the Bluetooth service and
 * writes a new value typed or composed by the user. onCreateContent loads the name, default, range
 * and description through setInitText. It closes itself and shows a message if the parameter is
 * unknown, then builds bit toggles through setBits and starts the polling thread in read.
 * Bit-field parameters get a grid of switches; clicking them rebuilds the value in the edit box
 * through calculateValue, and nothing is sent until sure is pressed. mRun is shared by the dismiss
 * listener and both worker threads. login is called before every read and write so the device
 * holds an authorization level.
 */
package com.garrilin.step.view.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.ParameterBean;
import com.garrilin.step.ttoperator.event.ParameterBitBean;
import com.garrilin.step.ttoperator.util.DBUtil;
import com.garrilin.step.ttoperator.util.Lang;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.view.RecyclerSpace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 参数详情弹窗：读取、修改单个参数
 */
public class ParameterDetailDialog extends QMUIDialogBuilder {
    private TextView defaultValue, rangeTV, descriptionTV,
            tvTitle, currentTV;
    private BaseActivity activity;
    private int position;
    private EditText editModify;
    private QMUILoadingView loadingView;
    /**
     * Cleared by the dismiss listener; the read loop ends on its next check, and writeValue's
     * thread skips the write once it is false.
     */
    private boolean mRun = true;
    private RecyclerView recycler;
    private BitAdapter adapter;
    private List<ParameterBitBean> bitBeans;
    /**
     * Set after the first successful read, so later polls do not overwrite toggles the user has
     * changed.
     */
    private boolean isInitBit = false;  //是否已经初始化位显示，保证第一次进来的时候是从设备获取的数值来显示的
    /**
     * Holds the formatted value from getShowValue, not the raw number. writeValue compares it as
     * text with the new input when deciding whether to record a change.
     */
    private String paramValue = "";  //已查询到的参数值
    /**
     * Starts at construction time, so a write within 2 s of opening is sent but not recorded.
     */
    private long writeTime = System.currentTimeMillis(); //上次修改时间
    /**
     * Keys are X port numbers; the values are passed to ParamSort.getInputDesc to label bits of
     * parameters 25 and 26.
     */
    private Map<Integer, Integer> portXMap;  //对X口的选择，用于第25、26参数的位描述

    public ParameterDetailDialog(BaseActivity activity, Map<Integer, Integer> portXMap, int position) {
        super(activity);
        this.activity = activity;
        this.position = position;
        this.portXMap = portXMap;
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull final QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View view = LayoutInflater.from(activity).inflate(R.layout.param_detail_view, parent, false);
        parent.addView(view);
        tvTitle = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.img_close).setOnClickListener(v -> mDialog.dismiss());
        loadingView = view.findViewById(R.id.loading);
        currentTV = view.findViewById(R.id.cur_value);
        editModify = view.findViewById(R.id.edit_modify);
        // The input is parsed as a double only to check that it lies in 0..65535; the trimmed text
        // itself goes to writeValue, which converts it through getRealValue. Example: "70000"
        // shows the range toast, and "abc" shows the invalid-input toast.
        view.findViewById(R.id.btn_sure).setOnClickListener(v -> {
            String editText = editModify.getText().toString().trim();
            double value;
            try {
                value = Double.parseDouble(editText);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, activity.getString(R.string.invalid_input));
                return;
            }
            if (value > 65535 || value < 0) {
                ToastUtils.showToast(activity, activity.getString(R.string.parameter_range));
                return;
            }
            writeValue(editText);
            QMUIKeyboardHelper.hideKeyboard(editModify);
        });
        defaultValue = view.findViewById(R.id.default_value);
        rangeTV = view.findViewById(R.id.range);
        descriptionTV = view.findViewById(R.id.description);
        recycler = view.findViewById(R.id.list);
        // With no ParameterBean for position, the dialog closes and a message naming the position
        // is shown; returning null leaves no content view.
        boolean paramNotNull = setInitText();
        if (!paramNotNull) {
            mDialog.dismiss();
            QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.no_parameter, position))
                    .addAction(R.string.queding, (messageDialog, which) -> messageDialog.dismiss());
            builder.create().show();
            return null;
        }
        // Bit toggles must exist before read starts, because the first response sets their checked
        // states.
        setBits();

        mRun = true;
        // Stopping on dismiss keeps the polling thread from touching views of a closed dialog.
        mDialog.setOnDismissListener(dismissedDialog -> mRun = false);
        read();
        return view;
    }

    @SuppressLint("StringFormatInvalid")
    private boolean setInitText() {
        ParamSort paramSort = new ParamSort();
        ParameterBean bean = paramSort.getParamsItem(position);
        if (bean == null) {
            return false;
        }
        String title = bean.getParameterNo() + "-" + bean.getName();
        tvTitle.setText(title);
        String defValue = bean.getDefaultValue();
        if (TextUtils.isEmpty(defValue)) {
            defaultValue.setVisibility(View.GONE);
        } else {
            defaultValue.setVisibility(View.VISIBLE);
            defaultValue.setText(activity.getString(R.string.default_value, defValue));
        }
        String rangText = bean.getRange();
        if (TextUtils.isEmpty(rangText)) {
            rangeTV.setVisibility(View.GONE);
        } else {
            rangeTV.setVisibility(View.VISIBLE);
            rangeTV.setText(activity.getString(R.string.range_param, rangText));
        }
        String desc = bean.getDesc();
        if (TextUtils.isEmpty(desc)) {
            descriptionTV.setVisibility(View.GONE);
        } else {
            descriptionTV.setVisibility(View.VISIBLE);
            descriptionTV.setText(activity.getString(R.string.explain, desc));
        }
        return true;
    }

    /**
     * Parameters with no bit list show no grid. Every bit begins unchecked until the first read
     * fills it in.
     */
    private void setBits() {
        List<Lang> bitLists = getBitList();
        if (bitLists == null) {
            recycler.setVisibility(View.GONE);
            return;
        }
        recycler.setVisibility(View.VISIBLE);
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        manager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(manager);
        recycler.addItemDecoration(new RecyclerSpace(1, R.color.lineColor, RecyclerSpace.COLOR_RESOURCE));
        bitBeans = new ArrayList<>();
        for (Lang lang : bitLists) {
            bitBeans.add(new ParameterBitBean(lang.get(), false));
        }
        adapter = new BitAdapter(bitBeans);
        recycler.setAdapter(adapter);
        // The bean is updated before the value is recomputed, so the edit box always matches the
        // toggles. Example: bits 0 and 2 on gives 5 in the box.
        adapter.setItemClick((position, isCheck) -> {
            bitBeans.get(position).setChecked(isCheck);
            adapter.notifyDataSetChanged();
            int value = calculateValue();
            editModify.setText(String.valueOf(value));
        });
    }

    /**
     * Gets the bit labels and, for parameters 25 and 26, prefixes a label with its X port name
     * plus the input description selected for that port. For 25 the bit index equals the port
     * number, so X5 is bit 5. For 26 the index is the port minus 16, so X16 is bit 0 and X23 is
     * bit 7.
     */
    private List<Lang> getBitList() {
        ParamSort paramSort = new ParamSort();
        List<Lang> bitLists = paramSort.getParameterBits(position);
        try {
            if (position == 25) {
                if (portXMap.containsKey(5)) {
                    Integer x5 = portXMap.get(5);
                    Lang lang = bitLists.get(5);
                    Lang value = paramSort.getInputDesc(x5);
                    lang.setEn("X5:" + value.getEn());
                    lang.setZh("X5:" + value.getZh());
                }

                if (portXMap.containsKey(6)) {
                    Integer x6 = portXMap.get(6);
                    Lang lang = bitLists.get(6);
                    Lang value = paramSort.getInputDesc(x6);
                    lang.setEn("X6:" + value.getEn());
                    lang.setZh("X6:" + value.getZh());
                }

                if (portXMap.containsKey(11)) {
                    Integer x11 = portXMap.get(11);
                    Lang lang = bitLists.get(11);
                    Lang value = paramSort.getInputDesc(x11);
                    lang.setEn("X11:" + value.getEn());
                    lang.setZh("X11:" + value.getZh());
                }
                if (portXMap.containsKey(12)) {
                    Integer x12 = portXMap.get(12);
                    Lang lang = bitLists.get(12);
                    Lang value = paramSort.getInputDesc(x12);
                    lang.setEn("X12:" + value.getEn());
                    lang.setZh("X12:" + value.getZh());
                }
                if (portXMap.containsKey(15)) {
                    Integer x15 = portXMap.get(15);
                    Lang lang = bitLists.get(15);
                    Lang value = paramSort.getInputDesc(x15);
                    lang.setEn("X15:" + value.getEn());
                    lang.setZh("X15:" + value.getZh());
                }
            } else if (position == 26) {
                if (portXMap.containsKey(16)) {
                    Integer x16 = portXMap.get(16);
                    Lang lang = bitLists.get(0);
                    Lang value = paramSort.getInputDesc(x16);
                    lang.setEn("X16:" + value.getEn());
                    lang.setZh("X16:" + value.getZh());
                }
                if (portXMap.containsKey(18)) {
                    Integer x18 = portXMap.get(18);
                    Lang lang = bitLists.get(2);
                    Lang value = paramSort.getInputDesc(x18);
                    lang.setEn("X18:" + value.getEn());
                    lang.setZh("X18:" + value.getZh());
                }
                if (portXMap.containsKey(19)) {
                    Integer x19 = portXMap.get(19);
                    Lang lang = bitLists.get(3);
                    Lang value = paramSort.getInputDesc(x19);
                    lang.setEn("X19:" + value.getEn());
                    lang.setZh("X19:" + value.getZh());
                }
                if (portXMap.containsKey(20)) {
                    Integer x20 = portXMap.get(20);
                    Lang lang = bitLists.get(4);
                    Lang value = paramSort.getInputDesc(x20);
                    lang.setEn("X20:" + value.getEn());
                    lang.setZh("X20:" + value.getZh());
                }
                if (portXMap.containsKey(21)) {
                    Integer x21 = portXMap.get(21);
                    Lang lang = bitLists.get(5);
                    Lang value = paramSort.getInputDesc(x21);
                    lang.setEn("X21:" + value.getEn());
                    lang.setZh("X21:" + value.getZh());
                }
                if (portXMap.containsKey(22)) {
                    Integer x22 = portXMap.get(22);
                    Lang lang = bitLists.get(6);
                    Lang value = paramSort.getInputDesc(x22);
                    lang.setEn("X22:" + value.getEn());
                    lang.setZh("X22:" + value.getZh());
                }
                if (portXMap.containsKey(23)) {
                    Integer x23 = portXMap.get(23);
                    Lang lang = bitLists.get(7);
                    Lang value = paramSort.getInputDesc(x23);
                    lang.setEn("X23:" + value.getEn());
                    lang.setZh("X23:" + value.getZh());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitLists;
    }

    /**
     * Worker loop that runs while mRun is true: one read request per pass, with about 300 ms
     * before the request and 500 ms after it.
     */
    private void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (mRun) {
                    // The return only leaves this UI runnable; when disconnected the loop still
                    // goes on to log in and send the request.
                    activity.runOnUiThread(() -> {
                        if (!activity.getBtService().isConnected()) {
                            ToastUtils.showToast(activity, activity.getString(R.string.unConnect));
                            return;
                        }
                        loadingView.setVisibility(View.VISIBLE);
                    });
                    // login blocks on writeSync, so it must run here on the worker thread, not on
                    // the UI thread.
                    login(false);
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int address;
                    // Positions 353 to 356 are read from device addresses 34 lower. Example: 355
                    // reads address 321; every other position is its own address.
                    if (position >= 353 && position <= 356) {
                        address = position - 34;
                    } else {
                        address = position;
                    }
                    String bodyAscii = "A5" + Protocol.decimalToAscii(address, 4);
                    activity.getBtService().ttProtocol.write(bodyAscii, new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(byte[] read) {
                            // ISO-8859-1 maps each byte to one char, so the substring offsets are
                            // byte offsets. Characters 7 to 10 carry the value as four hex digits,
                            // which are passed through Protocol.swapStr and then parsed as base
                            // 16.
                            String result = new String(read, StandardCharsets.ISO_8859_1);
                            String substring = result.substring(7, 11);
                            substring = substring.trim();
                            String hex = Protocol.swapStr(substring);
                            int val = Integer.valueOf(hex, 16);
                            activity.runOnUiThread(() -> {
                                ParamSort paramSort = new ParamSort();
                                String realValue = paramSort.getShowValue(position, val);
                                paramValue = realValue;
                                String units = paramSort.getUnits(position);
                                String text = activity.getString(R.string.cur_value, realValue + units);
                                currentTV.setText(text);
                                // Only the first response sets the bits: calculateCheck gives each
                                // bean at index i its checked state from the raw value.
                                if (!isInitBit && bitBeans != null) {
                                    isInitBit = true;
                                    for (int i = 0; i < bitBeans.size(); i++) {
                                        ParameterBitBean bitBean = bitBeans.get(i);
                                        bitBean.calculateCheck(val, i);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onComplete() {
                            activity.runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                        }
                    });
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 修改参数值
     *
     * @param newValue 输入的新值
     */
    private void writeValue(String newValue) {
        if (!paramValue.equals(newValue) && System.currentTimeMillis() - writeTime > 2000) {
            DBUtil.saveParameterModifyRecord(activity, position, paramValue, newValue);
            writeTime = System.currentTimeMillis();
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The check is made once, when the thread starts; a write already under way is not
                // stopped by dismissal.
                if (mRun) {
                    if (!MyApplication.getInstance().getBtService().isConnected()) {
                        activity.runOnUiThread(() -> ToastUtils.showToast(activity, activity.getString(R.string.unConnect)));
                        return;
                    }
                    ParamSort paramSort = new ParamSort();
                    Integer value = paramSort.getRealValue(position, newValue); //返回字节值，超出范围时为null
                    if (value == null) {
                        activity.runOnUiThread(() -> ToastUtils.showToast(activity, activity.getString(R.string.parameter_range)));
                        return;
                    }
                    String valueAscii = Protocol.decimalToAscii(value, 4); //4位byte的原值
                    int address;
                    if (position >= 353 && position <= 356) { //转为实际读取时的值
                        address = position - 34;
                    } else {
                        address = position;
                    }
                    String addAsc = Protocol.decimalToAscii(address, 4);
                    // Frame layout: "F5", the first two address chars, the four value chars, then
                    // the last two address chars.
                    String bodyAscii = "F5" + addAsc.substring(0, 2) + valueAscii + addAsc.substring(2, 4); //实体
                    login(false);
                    activity.getBtService().ttProtocol.write(bodyAscii, new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(byte[] read) {
                            String result = new String(read, StandardCharsets.ISO_8859_1);
                            try {
                                Log.e("writeValue", "read5=" + (read[5] & 0xff));
                                // Byte 5 equal to ASCII '0' counts as failure. login(true) then
                                // forces a new authorization, but the write is not resent here.
                                if (read[5] == (byte) 0x30) {
                                    Log.e("writeValue", "失败");
                                    login(true);
                                } else {
                                    Log.e("writeValue", "成功");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                            Log.e("writeValue", "onError");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 通过选择切换按钮，计算得到对应的值
     */
    private int calculateValue() {
        int value = 0;
        try {
            for (int i = 0; i < bitBeans.size(); i++) {
                ParameterBitBean bitBean = bitBeans.get(i);
                if (bitBean.isChecked()) {
                    value += 1 << i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * 权限
     *
     * @param isMust 是否必须
     */
    public void login(boolean isMust) {
        if (!isMust) {
            // Unless isMust is set, nothing is sent within 50 minutes (3,000,000 ms) of the last
            // answered login. The default of 1 ms makes the first call always send.
            long times = (long) SPTool.get(activity, "login_time", 1L);
            if (System.currentTimeMillis() - times < (50 * 60 * 1000)) {
                return;
            }
        }
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        // Turns the stored level into a digit: 3 gives 1, 2 gives 2, 1 gives 3, 0 gives 4. The
        // body is then "C10", that digit and "00".
        int level1 = (level ^ 0x03) + 1;
        String bodyAscii = "C10" + level1 + "00";
        byte[] write = Protocol.packageFrame(bodyAscii).getBytes(StandardCharsets.ISO_8859_1);
        byte[] read = activity.getBtService().writeSync(write, 500L);
        if (read != null) {
            // A null result means no answer, so the time is not stored and the next call tries
            // again.
            SPTool.put(activity, "login_time", System.currentTimeMillis());
        }
    }

    /**
     * Grid adapter over the same bitBeans list that setBits and read change; it only reports
     * clicks, and the listener updates the bean and refreshes.
     */
    private class BitAdapter extends RecyclerView.Adapter<BitAdapter.BitHolder> {
        private OnItemClick itemClick;

        public void setItemClick(OnItemClick itemClick) {
            this.itemClick = itemClick;
        }

        private List<ParameterBitBean> bits;

        public BitAdapter(List<ParameterBitBean> bits) {
            this.bits = bits;
        }

        @NonNull
        @Override
        public BitHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(activity).inflate(R.layout.io_item, viewGroup, false);
            return new BitHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BitHolder holder, int position) {
            ParameterBitBean ioBean = bits.get(position);
            holder.tvName.setText(ioBean.getBitText());
            holder.toggle.setChecked(ioBean.isChecked());
            // Passes the opposite of the switch's shown state as the new state; position is
            // captured at bind time.
            holder.view.setOnClickListener(v -> {
                if (itemClick != null) {
                    itemClick.onItemClick(position, !holder.toggle.isChecked());
                }
            });
        }

        @Override
        public int getItemCount() {
            return bits.size();
        }

        public class BitHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tvName;
            Switch toggle;

            public BitHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;
                tvName = itemView.findViewById(R.id.tv_name);
                toggle = itemView.findViewById(R.id.toggle);
            }
        }
    }

    /**
     * Reports a bit index and the state requested for it.
     */
    public interface OnItemClick {
        void onItemClick(int position, boolean isCheck);
    }
}
