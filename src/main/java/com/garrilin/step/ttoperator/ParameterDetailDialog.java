/*
 * Shows one controller parameter, chosen by its position number, in a QMUI dialog. It fills the
 * title, default, range and description from ParamSort and, when the parameter has a bit list,
 * adds a grid of switches that build the value bit by bit. While the dialog is open, a background
 * thread keeps reading the current value over the Bluetooth service. The confirm button sends a
 * new value. The mRun flag ties these together: the dismiss listener clears it, which stops the
 * read loop. paramValue holds the last value read, and writeValue compares against it. Before each
 * read or write, login sends an auth frame, unless one succeeded within the last 50 minutes.
 */
package com.garrilin.step.ttoperator;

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
 * The QMUI builder calls onCreateContent when the dialog is created; that is where every view
 * field below gets assigned. Callers only construct it and create/show the dialog.
 */
public class ParameterDetailDialog extends QMUIDialogBuilder {
    private BaseActivity activity;
    private int position;
    private QMUILoadingView loadingView;
    private TextView currentTV, rangeTV, defaultValue, tvTitle, descriptionTV;
    /**
     * mRun is cleared by the dismiss listener to end the polling thread and to make pending write
     * threads return early; isInitBit makes sure the switches are set from the first successful
     * read only.
     */
    private boolean mRun = true, isInitBit = false; //是否正在轮询读取数据
    /**
     * Display form of the last value read, as returned by getShowValue; it stays empty until the
     * first reply arrives.
     */
    private String paramValue = "";
    /**
     * Keys are X port numbers and values are the input function codes passed to getInputDesc when
     * labelling bits for positions 25 and 26.
     */
    private Map<Integer, Integer> portXMap;
    private EditText editModify;
    private RecyclerView recycler;
    private BitAdapter adapter;
    /**
     * Set at construction, so a change made within two seconds of opening the dialog is sent but
     * not saved as a modify record.
     */
    private long writeTime = System.currentTimeMillis();
    /**
     * Stays null when the parameter has no bit list, so every use is guarded or sits behind the
     * bit grid.
     */
    private List<ParameterBitBean> bitBeans;

    /**
     * position is the parameter number, used both to look up its description and as the controller
     * address.
     */
    public ParameterDetailDialog(BaseActivity activity, Map<Integer, Integer> portXMap, int position) {
        super(activity);
        this.activity = activity;
        this.position = position;
        this.portXMap = portXMap;
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog qmuiDialog, @NonNull QMUIDialogView qmuiDialogView, @NonNull Context context) {
        // Inflated without attaching and then added by hand, so the layout params come from
        // qmuiDialogView.
        View view = LayoutInflater.from(activity).inflate(R.layout.param_detail_view, qmuiDialogView, false);
        qmuiDialogView.addView(view);
        tvTitle = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.img_close).setOnClickListener((view1) -> mDialog.dismiss());
        loadingView = view.findViewById(R.id.loading);
        currentTV = view.findViewById(R.id.cur_value);
        editModify = view.findViewById(R.id.edit_modify);
        // The input is parsed as a double only to check it; the raw trimmed string is what goes to
        // writeValue, and getRealValue does the real conversion. "12.5" passes, "-1" and "70000"
        // are rejected, and an empty box fails parsing and shows the invalid-input toast.
        view.findViewById(R.id.btn_sure).setOnClickListener((view1) -> {
            String s = editModify.getText().toString().trim();
            double value;
            try {
                value = Double.parseDouble(s);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, activity.getString(R.string.invalid_input));
                return;
            }
            // This checks the number as typed against 0..65535, not the scaled value; getRealValue
            // can still reject it later.
            if (value > 65535 || value < 0) {
                ToastUtils.showToast(activity, activity.getString(R.string.parameter_range));
                return;
            }
            writeValue(s);
            QMUIKeyboardHelper.hideKeyboard(editModify);
        });
        defaultValue = view.findViewById(R.id.default_value);
        rangeTV = view.findViewById(R.id.range);
        descriptionTV = view.findViewById(R.id.description);
        recycler = view.findViewById(R.id.list);
        // Returns false when ParamSort has no entry for this position.
        boolean paramNotNull = setInitText();
        if (!paramNotNull) {
            // The dialog closes and a message naming the position is shown instead; returning null
            // means setBits and read never run, so no polling thread starts.
            mDialog.dismiss();
            QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.no_parameter, position))
                    .addAction(R.string.queding, (dialog1, index) -> {
                        dialog1.dismiss();
                    })
                    .create();
            dialog.show();
            return null;
        }
        // Runs before read so that bitBeans and adapter already exist when the first reply arrives
        // and sets the switches.
        setBits();
        mRun = true;
        // Once dismissed, the read loop exits after its current pass, which can still send one
        // more request.
        mDialog.setOnDismissListener((dialog) -> {
            this.mRun = false;
        });
        read();
        return view;
    }

    @SuppressLint("StringFormatInvalid")
    private boolean setInitText() {
        ParamSort paramSort = new ParamSort();
        ParameterBean bean = paramSort.getParamsItem(position);
        if (bean == null) return false;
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

    private void setBits() {
        List<Lang> bitLists = getBitList();
        // getBitList returns null if ParamSort has no bits for this position; the grid is then
        // hidden and bitBeans stays null.
        if (bitLists == null) {
            recycler.setVisibility(View.GONE);
        } else {
            recycler.setVisibility(View.VISIBLE);
            GridLayoutManager manager = new GridLayoutManager(activity, 2);
            manager.setOrientation(RecyclerView.VERTICAL);
            recycler.setLayoutManager(manager);
            recycler.addItemDecoration(new RecyclerSpace(1, R.color.lineColor, RecyclerSpace.COLOR_RESOURCE));
            // One switch per bit, all off at first; the first read reply sets them from the live
            // value.
            bitBeans = new ArrayList<>();
            for (Lang lang : bitLists) {
                bitBeans.add(new ParameterBitBean(lang.get(), false));
            }
            adapter = new BitAdapter(bitBeans);
            recycler.setAdapter(adapter);
            // A tap only changes the edit box, recomputed from every switch, and nothing is sent
            // until confirm. Example: with bits 0 and 2 on, the box shows 1 + 4 = 5.
            adapter.setItemClick((position, isCheck) -> {
                bitBeans.get(position).setChecked(isCheck);
                adapter.notifyDataSetChanged();
                int value = calculateValue();
                editModify.setText(value + "");
            });
        }
    }

    /**
     * For positions 25 and 26 it relabels some bits with the function currently assigned to an X
     * port, prefixed with the port name. Any exception, such as a null list or an index past its
     * end, is caught, so the list comes back with whatever relabelling had finished.
     */
    private List<Lang> getBitList() {
        ParamSort paramSort = new ParamSort();
        List<Lang> bitLists = paramSort.getParameterBits(position);
        // For the input parameters, label the bits with the function assigned to each X port
        try {
            // For position 25, port N labels bit N (ports 5, 6, 11, 12 and 15).
            if (position == 25) {
                if (portXMap.containsKey(5)) {
                    int x5 = portXMap.get(5);
                    Lang oldLang = bitLists.get(5);
                    Lang langInput = paramSort.getInputDesc(x5);
                    oldLang.setEn("X5:" + langInput.getEn());
                    oldLang.setZh("X5:" + langInput.getZh());
                }
                if (portXMap.containsKey(6)) {
                    int x6 = portXMap.get(6);
                    Lang oldLang = bitLists.get(6);
                    Lang langInput = paramSort.getInputDesc(x6);
                    oldLang.setEn("X6:" + langInput.getEn());
                    oldLang.setZh("X6:" + langInput.getZh());
                }
                if (portXMap.containsKey(11)) {
                    int x11 = portXMap.get(11);
                    Lang oldLang = bitLists.get(11);
                    Lang langInput = paramSort.getInputDesc(x11);
                    oldLang.setEn("X11:" + langInput.getEn());
                    oldLang.setZh("X11:" + langInput.getZh());
                }
                if (portXMap.containsKey(12)) {
                    int x12 = portXMap.get(12);
                    Lang oldLang = bitLists.get(12);
                    Lang langInput = paramSort.getInputDesc(x12);
                    oldLang.setEn("X12:" + langInput.getEn());
                    oldLang.setZh("X12:" + langInput.getZh());
                }
                if (portXMap.containsKey(15)) {
                    int x15 = portXMap.get(15);
                    Lang oldLang = bitLists.get(15);
                    Lang langInput = paramSort.getInputDesc(x15);
                    oldLang.setEn("X15:" + langInput.getEn());
                    oldLang.setZh("X15:" + langInput.getZh());
                }
            } else if (position == 26) {
                if (portXMap.containsKey(16)) {
                    int x16 = portXMap.get(16);
                    Lang oldLang = bitLists.get(0);
                    Lang langInput = paramSort.getInputDesc(x16);
                    oldLang.setEn("X16:" + langInput.getEn());
                    oldLang.setZh("X16:" + langInput.getZh());
                }
                if (portXMap.containsKey(18)) {
                    int x18 = portXMap.get(18);
                    Lang oldLang = bitLists.get(2);
                    Lang langInput = paramSort.getInputDesc(x18);
                    oldLang.setEn("X18:" + langInput.getEn());
                    oldLang.setZh("X18:" + langInput.getZh());
                }
                if (portXMap.containsKey(19)) {
                    int x19 = portXMap.get(19);
                    Lang oldLang = bitLists.get(3);
                    Lang langInput = paramSort.getInputDesc(x19);
                    oldLang.setEn("X19:" + langInput.getEn());
                    oldLang.setZh("X19:" + langInput.getZh());
                }
                if (portXMap.containsKey(20)) {
                    int x20 = portXMap.get(20);
                    Lang oldLang = bitLists.get(4);
                    Lang langInput = paramSort.getInputDesc(x20);
                    oldLang.setEn("X20:" + langInput.getEn());
                    oldLang.setZh("X20:" + langInput.getZh());
                }
                if (portXMap.containsKey(21)) {
                    int x21 = portXMap.get(21);
                    Lang oldLang = bitLists.get(5);
                    Lang langInput = paramSort.getInputDesc(x21);
                    oldLang.setEn("X21:" + langInput.getEn());
                    oldLang.setZh("X21:" + langInput.getZh());
                }
                if (portXMap.containsKey(22)) {
                    int x22 = portXMap.get(22);
                    Lang oldLang = bitLists.get(6);
                    Lang langInput = paramSort.getInputDesc(x22);
                    oldLang.setEn("X22:" + langInput.getEn());
                    oldLang.setZh("X22:" + langInput.getZh());
                }
                if (portXMap.containsKey(23)) {
                    int x23 = portXMap.get(23);
                    Lang oldLang = bitLists.get(7);
                    Lang langInput = paramSort.getInputDesc(x23);
                    oldLang.setEn("X23:" + langInput.getEn());
                    oldLang.setZh("X23:" + langInput.getZh());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitLists;
    }

    /**
     * Each pass logs in if needed, waits 300 ms, sends a read request and then sleeps 500 ms, so
     * requests go out about every 800 ms plus the time login takes. Replies come back through the
     * callback and can overlap with the next pass.
     */
    private void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (mRun) {
                    activity.runOnUiThread(() -> {
                        // If there is no connection, a toast is shown and the loading view stays
                        // as it is, but the loop still goes on to send the request.
                        if (!activity.getBtService().isConnected()) {
                            ToastUtils.showToast(activity, activity.getString(R.string.unConnect));
                            return;
                        }
                        loadingView.setVisibility(View.VISIBLE);
                    });
                    // Runs on this worker thread; login blocks on a synchronous write when a new
                    // login is needed.
                    login(false);
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Parameters 353-356 are addressed 34 lower on the controller
                    int address;
                    // Example: parameter 355 is sent as address 321; every other position is used
                    // unchanged.
                    if (position >= 353 && position <= 356) {
                        address = position - 34;
                    } else {
                        address = position;
                    }
                    // The frame is the "A5" prefix followed by the address, encoded by
                    // Protocol.decimalToAscii with width 4.
                    String s = "A5" + Protocol.decimalToAscii(address, 4);
                    activity.getBtService().ttProtocol.write(s, new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(byte[] bytes) {
                            // ISO-8859-1 maps each byte to exactly one char, so the substring
                            // indices below are byte offsets. Characters 7 to 10 are passed
                            // through Protocol.swapStr and parsed as hexadecimal to get the raw
                            // value.
                            String str = new String(bytes, StandardCharsets.ISO_8859_1);
                            int decimal = Integer.valueOf(Protocol.swapStr(str.substring(7, 11).trim()), 16);
                            activity.runOnUiThread(() -> {
                                ParamSort paramSort = new ParamSort();
                                // The raw value becomes display text via getShowValue plus the
                                // units; paramValue keeps the form without units for comparing in
                                // writeValue.
                                String realValue = paramSort.getShowValue(position, decimal);
                                paramValue = realValue;
                                String text = activity.getString(R.string.cur_value, realValue + paramSort.getUnits(position));
                                currentTV.setText(text);
                                // The switches are set from the live value only once, so later
                                // polls don't undo toggles the user has not yet confirmed.
                                // calculateCheck gets the raw value and the bit index.
                                if (!isInitBit && bitBeans != null) {
                                    isInitBit = true;
                                    for (int i = 0; i < bitBeans.size(); i++) {
                                        ParameterBitBean bitBean = bitBeans.get(i);
                                        bitBean.calculateCheck(decimal, i);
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
                            // Hides the spinner that each pass shows, however the request ended.
                            activity.runOnUiThread(() -> {
                                loadingView.setVisibility(View.GONE);
                            });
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

    private void writeValue(String value) {
        // A modify record is saved only if the typed text differs from the last read display text
        // and more than two seconds have passed since the last record. The comparison is on
        // strings, so "5" and "5.0" count as different. writeTime moves only when a record is
        // saved.
        if (!paramValue.equals(value)) {
            if (System.currentTimeMillis() - writeTime > 2000) {
                DBUtil.saveParameterModifyRecord(activity, position, paramValue, value);
                writeTime = System.currentTimeMillis();
            }
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Returns if the dialog was dismissed before this thread ran.
                if (!mRun) {
                    return;
                }
                if (!MyApplication.getInstance().getBtService().isConnected()) {
                    activity.runOnUiThread(() -> {
                        ToastUtils.showToast(activity, activity.getString(R.string.unConnect));
                    });
                    return;
                }
                ParamSort paramSort = new ParamSort();
                // Converts the typed text into the raw value to send; null means ParamSort rejects
                // it, and it is reported as out of range.
                Integer readValue = paramSort.getRealValue(position, value);
                if (readValue == null) {
                    activity.runOnUiThread(() -> {
                        ToastUtils.showToast(activity, activity.getString(R.string.parameter_range));
                    });
                    return;
                }
                String str = Protocol.decimalToAscii(readValue, 4);
                int address;
                if (position >= 353 && position <= 356) {
                    address = position - 34;
                } else {
                    address = position;
                }
                String pno = Protocol.decimalToAscii(address, 4);
                // The value sits between the halves of the encoded address. With an address
                // encoding of "abcd" and a value encoding v, the body is "F5ab" + v + "cd".
                String body = "F5" + pno.substring(0, 2) + str + pno.substring(2, 4);
                login(false);
                activity.getBtService().ttProtocol.write(body, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        String str = new String(bytes, StandardCharsets.ISO_8859_1);
                        try {
                            Log.e("writeValue", "read5=" + (bytes[5] & 0xff));
                            // A byte 0x30 (ASCII '0') at index 5 is taken as failure and forces a
                            // fresh login; the write itself is not retried. A reply shorter than
                            // six bytes throws, and the exception is caught.
                            if (bytes[5] == 0x30) {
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
        }.start();
    }

    private int calculateValue() {
        // Bit i adds 2^i to the value. Before any switch is set this is 0; if bitBeans is null,
        // the exception is caught and 0 is returned.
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
     * C10 的密码占四个字节，后两个占固定值 00
     */
    public void login(boolean isMust) {
        // Unless forced, it skips when the last successful login was under 50 minutes (3,000,000
        // ms) ago. The stored default of 1 makes the first call always send.
        if (!isMust) {
            long login_time = (long) SPTool.get(activity, "login_time", 1L);
            if (System.currentTimeMillis() - login_time < (50 * 60 * 1000L)) {
                return;
            }
        }
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        // Example: an Authlevel of 3 gives (3 ^ 3) + 1 = 1, so the string is "C10100"; Authlevel 0
        // gives 4, so "C10400". The level is read from preferences with 3 as the default.
        level = 3 ^ level;
        level++;
        String s = "C10" + level + "00";
        byte[] writeBytes = Protocol.packageFrame(s).getBytes(StandardCharsets.ISO_8859_1);
        // writeSync blocks with 500 as its timeout argument, so login must run off the UI thread,
        // as both callers do.
        byte[] returnBytes = activity.getBtService().writeSync(writeBytes, 500);
        // The timestamp is saved only when a reply comes back, so a failed login is tried again on
        // the next read or write.
        if (returnBytes != null) {
            SPTool.put(activity, "login_time", System.currentTimeMillis());
        }
    }

    /**
     * Holds the same list as bitBeans, so changes made by the outer click handler show after
     * notifyDataSetChanged.
     */
    private class BitAdapter extends RecyclerView.Adapter<BitAdapter.BitHolder> {
        private List<ParameterBitBean> bits;
        private OnItemClick itemClick;

        public void setItemClick(OnItemClick itemClick) {
            this.itemClick = itemClick;
        }

        public BitAdapter(List<ParameterBitBean> bits) {
            this.bits = bits;
        }

        @NonNull
        @Override
        public BitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.io_item, parent, false);
            return new BitHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BitHolder holder, int position) {
            ParameterBitBean ioBean = bits.get(position);
            holder.tvName.setText(ioBean.getBitText());
            holder.toggle.setChecked(ioBean.isChecked());
            // The listener passes the opposite of the switch's current state; the outer handler
            // stores it and rebinds all rows, which also refreshes the position each listener
            // captures.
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

        /**
         * Caches the row, label and switch so binding does no lookups.
         */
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
     * Gets the row index and the checked state the tap asks for.
     */
    public interface OnItemClick {
        void onItemClick(int position, boolean isCheck);
    }
}
