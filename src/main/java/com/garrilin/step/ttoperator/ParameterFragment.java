/*
 * Shows and edits one controller parameter. setParameterNo turns a number such as F12 or M3 into a
 * position. readParameter then fetches the stored value through the activity's Bluetooth service
 * and fills the text field and the bit grid. writeParameter converts the typed text through
 * ParamSort and sends it; on success it reads the parameter back, so the screen shows what the
 * controller now holds. Both transfers run on their own threads, post their view changes to the UI
 * thread, and have the listener show and hide a progress dialog. The shared field position drives
 * every step, and a value of -1 blocks both reads and writes.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.event.ParameterBitBean;
import com.garrilin.step.ttoperator.util.Lang;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.adapter.BitAdapter;
import com.garrilin.step.view.view.RecyclerSpace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;

public class ParameterFragment extends Fragment {

    @BindView(R.id.btn_write)
    TextView btnWrite;

    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    @BindView(R.id.parameter_value)
    EditText editParameterValue;

    @BindView(R.id.bit_list)
    RecyclerView bitRecycler;

    @BindView(R.id.parameter_desc)
    TextView tvParameterDesc;

    @BindView(R.id.tv_unit)
    TextView tvUnit;

    /**
     * Set by newInstance, or taken from getActivity in onCreateView when still null. It serves as
     * the context, the login target and the source of the Bluetooth service.
     */
    private TTOperateActivity activity;
    /**
     * Assigned only when still null, so later calls to setParameterNo keep the first presenter
     * they were given.
     */
    private BasePresenter listener;
    private Unbinder unbinder;
    /**
     * Index used by ParamSort and for the number sent to the device. It is 0 until setParameterNo
     * runs and -1 after a failed parse, which makes readParameter and writeParameter return at
     * once.
     */
    private int position;
    private BitAdapter adapter;
    private static final String TAG = "YT**ParameterFragment";

    /**
     * The activity is held in this field. After the system recreates the fragment it is taken
     * from the host activity instead.
     */
    public static ParameterFragment newInstance(TTOperateActivity activity) {
        ParameterFragment fragment = new ParameterFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parameter_view, container, false);
        unbinder = ButterKnife.bind(this, view);
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        initRecycler();
        return view;
    }

    private void initRecycler() {
        // Two columns, so the 16 bit cells built in setBits fill eight rows.
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        bitRecycler.setLayoutManager(manager);
        bitRecycler.addItemDecoration(new RecyclerSpace(1, R.color.lineColor, RecyclerSpace.COLOR_RESOURCE));
        adapter = new BitAdapter(activity);
        bitRecycler.setAdapter(adapter);
        // Tapping a bit cell puts the value the adapter reports into the edit field, ready for the
        // write button.
        adapter.setItemClick(value -> editParameterValue.setText(String.valueOf(value)));
    }

    @OnClick({R.id.btn_read, R.id.btn_write})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
                // Reads again using the position last set by setParameterNo.
                readParameter(position);
                break;
            case R.id.btn_write:
                writeParameter();
                break;
        }
    }

    public void setParameterNo(String paraNo, BasePresenter listener) {

        // The work is posted 100 ms later on a Handler for the calling thread. If the fragment has
        // no view at that moment, it returns and nothing is shown or read.
        new Handler().postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            position = -1;
            try {
                // Drops the leading letter: "F12" gives 12, and "M3" gives 3 plus
                // ParamSort.M_START. A null, one-letter or non-numeric string throws and lands in
                // the catch, which shows the empty view.
                position = Integer.parseInt(paraNo.substring(1));
                // M parameters follow the F parameters, starting at 350
                if (paraNo.startsWith("M"))
                    position += ParamSort.M_START;
            } catch (Exception e) {
                e.printStackTrace();
                emptyView.show("", "无法获取参数编号");
                return;
            }
            // For example, F360 fails the first test and F12 passes both. An F number at or past
            // M_START is treated as not existing.
            if (position > 356 || (paraNo.startsWith("F") && position >= ParamSort.M_START)) {
                emptyView.show("", "无此F参数");
            } else {
                emptyView.hide();
                if (this.listener == null)
                    this.listener = listener;
                // The read's results are posted back to the UI thread. When this block runs on
                // that thread, they are applied only after setBits below has rebuilt the grid.
                readParameter(position);
                ParamSort paramSort = new ParamSort();
                tvParameterDesc.setText(paraNo);
                tvUnit.setText(paramSort.getUnits(position));
                setBits();
                initPermission(position);

            }
        }, 100);

    }


    private void initPermission(int position) {
        // The stored level defaults to 3. Editing is allowed when that level is at or below the
        // parameter's level. For example, stored 2 with parameter level 3 enables editing, while
        // stored 3 with level 2 locks the field and the bit cells and hides the write button.
        int level = (int) SPTool.get(activity, "Authlevel", 3);
        ParamSort paramSort = new ParamSort();
        int p = paramSort.getParameterLevel(position);


        boolean enable = level <= p;

        editParameterValue.setEnabled(enable);
        btnWrite.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (adapter != null)
            adapter.setEnable(enable);

    }

    /**
     * Hides the grid when ParamSort lists no bits for the position. Otherwise it rebuilds the grid
     * as 16 cells, Bit0 to Bit15, all off. The count returned by clear is reported as removed
     * before the new cells are reported as inserted, which keeps the RecyclerView's item count in
     * step with the adapter.
     */
    private void setBits() {
        ParamSort paramSort = new ParamSort();
        List<Lang> langList = paramSort.getParameterBits(this.position);
        if (langList == null) {
            bitRecycler.setVisibility(View.GONE);
        } else {

            bitRecycler.setVisibility(View.VISIBLE);
            if (adapter == null)
                initRecycler();
            List<ParameterBitBean> bitBeans = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                bitBeans.add(new ParameterBitBean("Bit" + i, false));
            }
            int s = adapter.clear();
            adapter.notifyItemRangeRemoved(0, s);
            adapter.addItems(bitBeans);
            adapter.notifyItemRangeInserted(0, bitBeans.size());
        }

    }


    private void writeParameter() {
        QMUIKeyboardHelper.hideKeyboard(editParameterValue);
        // Stops here after a failed parse in setParameterNo; the keyboard is hidden first either
        // way.
        if (this.position == -1)
            return;
        String inputValue = editParameterValue.getText().toString().trim();
        if (TextUtils.isEmpty(inputValue)) {
            ToastUtil.showToast("输入不合法");
            return;
        }

        Integer value;
        try {
            ParamSort paramSort = new ParamSort();
            // getRealValue turns the typed text into the raw number for this position. A null
            // result means the text was rejected and gets a toast; an exception ends the write
            // without any message.
            value = paramSort.getRealValue(position, inputValue);
            if (value == null) {
                ToastUtil.showToast("输入不合法");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new Thread() {

            @Override
            public void run() {
                super.run();
                // The value as a 4-character field, which goes into the middle of the frame.
                String ascii = Protocol.decimalToAscii(value, 4);


                LogModel.i(TAG, value + "," + ascii);
                // positions 353..356 are addressed 34 lower on the controller
                final int pNo = position >= 353 && position <= 356 ? position - 34 : position;
                String paraNo = Protocol.decimalToAscii(pNo, 4);
                // The frame is F5, then the first two characters of the 4-character number, then
                // the 4-character value, then the number's last two characters.
                String bodyAscii = "F5" + paraNo.substring(0, 2) + ascii + paraNo.substring(2, 4);

                LogModel.i(TAG, pNo + ",bodyAscii:" + bodyAscii);

                // Login runs on this worker thread right before each transfer.
                activity.login(true);
                activity.getBtService().
                        ttProtocol.write(bodyAscii, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> listener.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        LogModel.i(TAG, StringUtils.bytesToHexString(result));
                        try {
                            // A value of 48 at reply byte 5 counts as a failure: the toast shows
                            // it and login runs again. Any other value counts as success and
                            // triggers a read-back. A reply shorter than six bytes throws and is
                            // only logged.
                            if (result[5] == 48) {
                                activity.runOnUiThread(() -> ToastUtil.showToast(getString(R.string.action_failure)));
                                activity.login(true);
                            } else {
                                activity.runOnUiThread(() -> {
                                    ToastUtil.showToast(getString(R.string.action_success));
                                    readParameter(position);
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        activity.runOnUiThread(() -> ToastUtil.showToast(getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> listener.dismissDialog());
                    }
                });

            }
        }.start();


    }

    /**
     * Sends A5 followed by the 4-character number, with the same shift for 353 to 356 that
     * writeParameter uses.
     */
    private void readParameter(int position) {
        if (position == -1) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                final int pNo = position >= 353 && position <= 356 ? position - 34 : position;
                String paraNo = Protocol.decimalToAscii(pNo, 4);
                String bodyAscii = "A5" + paraNo;
                activity.login(true);
                activity.getBtService().
                        ttProtocol.write(bodyAscii, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(() -> listener.showDialog(""));
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        String str = new String(result, StandardCharsets.ISO_8859_1);
                        // The reply is decoded one byte per character, so string indexes match
                        // byte offsets. Characters 7 to 10 are trimmed, passed through
                        // Protocol.swapStr and parsed as hexadecimal.
                        String s = str.substring(7, 11).trim();
                        int value = Integer.valueOf(Protocol.swapStr(s), 16);

                        activity.runOnUiThread(() -> {

                            ParamSort paramSort = new ParamSort();
                            // getShowValue formats the raw value for the text field, while the bit
                            // grid takes the raw value directly. The return value of setBitStatue
                            // is used as the number of cells to refresh from index 0.
                            String v = paramSort.getShowValue(position, value);
                            activity.runOnUiThread(() -> {
                                editParameterValue.setText(v);
                                if (adapter != null) {
                                    int s1 = adapter.setBitStatue(value);
                                    adapter.notifyItemRangeChanged(0, s1);
                                }
                            });

                        });
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(() -> listener.dismissDialog());
                    }
                });

            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
