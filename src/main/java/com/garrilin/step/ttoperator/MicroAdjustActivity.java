/*
 * Reads and edits one signed adjustment value per floor through the Bluetooth service returned by
 * getBtService(). onCreate binds the views, builds the list, then starts readAllMicro, which
 * queries floors bias through bias + maxFloor - 1 on a worker thread and appends one FloorBean row
 * per floor on the UI thread. Tapping a row opens a number dialog; a valid entry goes to
 * writeMicro, and a reply judged successful triggers readSingleMicro to re-query that floor and
 * redraw its row. Rows are appended in floor order, so a row position always maps to floor bias +
 * position.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.MicroAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class MicroAdjustActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.tv_start)
    TextView tvStart;
    @BindView(R.id.tv_end)
    TextView tvEnd;
    /**
     * Rows in floor order, so index k holds floor bias + k; rows are only added on the UI thread,
     * through runOnUiThread from the worker.
     */
    private List<FloorBean> dates;
    private MicroAdapter adapter;
    /**
     * Floor count and first floor number, both set once by readAllMicro's worker; writeMicro and
     * readSingleMicro add bias to a row position to get the floor number they send.
     */
    private int maxFloor;
    private int bias;
    /**
     * Checked before each floor query in readAllMicro's loop and cleared in onPause; nothing in
     * this class sets it back to true.
     */
    private boolean mThreadRun = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_floor_view);
        ButterKnife.bind(this);
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());

        tvStart.setText("平层微调值");
        tvEnd.setVisibility(View.GONE);
        // initView must run before readAllMicro, because the worker's posted actions call
        // dates.add and adapter.notifyItemInserted, and both must already exist.
        initView();
        readAllMicro();
    }


    private void initView() {
        dates = new ArrayList<>();
        adapter = new MicroAdapter(dates, this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));//增加分割线
        recyclerView.setAdapter(adapter);
        // position is the row index: it appears as floor label position + 1 in the title and goes
        // unchanged to writeMicro, which adds bias.
        adapter.setItemClick(position -> {
            QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
            builder.setTitle("修改" + (position + 1) + "F平层微调")
                    .setPlaceholder("请输入微调值(负数下调)")
                    .setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED)
                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                    .addAction("确定", (dialog, index) -> {
                        EditText editText = builder.getEditText();
                        String inputStr = editText.getText().toString();
                        // Returning without dismiss keeps the dialog open, so the user can correct
                        // the entry and press again.
                        if (TextUtils.isEmpty(inputStr)) {
                            ToastUtils.showToast(MicroAdjustActivity.this, "内容不能为空");
                            return;
                        }
                        int value;
                        try {
                            // Text that is not an integer, such as a lone "-", throws here, shows
                            // a toast and also leaves the dialog open.
                            value = Integer.parseInt(inputStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showToast(MicroAdjustActivity.this, "输入数值非法");
                            return;
                        }
                        // Only the magnitude is limited, so -300 passes while -70000 is refused.
                        if (Math.abs(value) > 65535) {
                            ToastUtils.showToast(MicroAdjustActivity.this, "微调值范围0-65535");
                            return;
                        }
                        // writeMicro works on its own thread, so the dialog closes at once without
                        // waiting for the device's reply.
                        writeMicro(position, value);
                        dialog.dismiss();
                    })
                    .create().show();
        });
    }

    private void readAllMicro() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Views may only be touched on the UI thread, so the loading indicator is switched
                // through runOnUiThread from this worker.
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                // Both values are read on this worker before the loop; for example maxFloor 10 and
                // bias 1 query floors 1 to 10.
                maxFloor = readMaxFloor();
                bias = readBias();
                for (int i = bias; i < maxFloor + bias && mThreadRun; i++) {
                    // The query is "AN" plus the floor as two characters, wrapped by
                    // Protocol.packageFrame and encoded as ISO-8859-1 so each char becomes exactly
                    // one byte.
                    String w = Protocol.packageFrame("AN" + Protocol.decimalToAscii(i, 2));
                    byte[] out = getBtService().writeSync(w.getBytes(StandardCharsets.ISO_8859_1), 500);
                    // A row is added for every floor, even when the reply is null, for another
                    // floor or unparsable; in those cases setMicroValue is never called on it.
                    FloorBean bean = new FloorBean(i);
                    if (out != null) {
                        try {
                            byte[] f = new byte[2];
                            // Bytes 5 and 6 hold the floor as two hex digits; a reply too short
                            // for these copies throws and is caught below.
                            System.arraycopy(out, 5, f, 0, 2);
                            int F = Integer.parseInt(new String(f), 16);
                            // A reply that names another floor is skipped, so its value cannot
                            // land on the wrong row.
                            if (F == i) {
                                byte[] up = new byte[4];
                                byte[] down = new byte[4];
                                // Bytes 7-10 and 11-14 hold the up and down values; the row shows
                                // up minus down, so if they convert to 25 and 20 the row gets +5.
                                System.arraycopy(out, 7, up, 0, up.length);
                                System.arraycopy(out, 11, down, 0, down.length);
                                int upV = Protocol.asciiToDecimal(new String(up));
                                int downV = Protocol.asciiToDecimal(new String(down));
                                bean.setMicroValue(upV - downV);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Each iteration posts its own bean, and notifyItemInserted at the new last
                    // index redraws only that added row.
                    runOnUiThread(() -> {
                        dates.add(bean);
                        adapter.notifyItemInserted(dates.size() - 1);
                    });
                }
                // Posted whether the loop ran every floor or stopped early because mThreadRun was
                // cleared.
                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
            }
        }.start();
    }


    private void writeMicro(int position, int value) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                StringBuilder sb = new StringBuilder();
                // Positive values use direction digit 0; zero and negatives use digit 1.
                boolean up = value > 0;//是否是上行数据
                sb.append("FN");
                sb.append(up ? 0 : 1);
                sb.append(Protocol.decimalToAscii(bias + position, 2));
                // The magnitude is offset by 20 and sent as four characters: -5 becomes direction
                // 1 with 25, and 0 becomes direction 1 with 20.
                sb.append(Protocol.decimalToAscii(Math.abs(value) + 20, 4));
                // reset the opposite direction to the base value first
                String w = Protocol.packageFrame("FN" + (up ? "1" : "0")
                        + Protocol.decimalToAscii(position + bias, 2) + Protocol.decimalToAscii(20, 4));
                // The reset is sent with a blocking writeSync and its reply is not checked; only
                // after it returns does the value write below start.
                getBtService().writeSync(w.getBytes(StandardCharsets.ISO_8859_1), 500);
                // Progress and outcome of the value write come through these callbacks, each
                // switching to the UI thread before touching views.
                getBtService().ttProtocol.write(sb.toString(), new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        try {
                            runOnUiThread(() -> {
                                // A 'F' at byte 5 counts as success, and then only this floor is
                                // re-read to refresh its row. A shorter reply is a failure.
                                if (read.length > 5 && read[5] == 'F') {
                                    ToastUtils.showToast(MicroAdjustActivity.this, getString(R.string.action_success));
                                    readSingleMicro(position);
                                } else {
                                    ToastUtils.showToast(MicroAdjustActivity.this, getString(R.string.action_failure));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> ToastUtils.showToast(MicroAdjustActivity.this, getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();


    }


    private void readSingleMicro(int position) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Floor number built from position the same way as in writeMicro, so both address
                // the same floor.
                String floor = Protocol.decimalToAscii(position + bias, 2);
                getBtService().ttProtocol.write("AN" + floor, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        // The bean is updated in place from the same byte layout readAllMicro
                        // uses; if parsing throws, the old value stays and the row is still
                        // redrawn.
                        FloorBean bean = dates.get(position);
                        try {
                            byte[] f = new byte[2];
                            System.arraycopy(read, 5, f, 0, 2);
                            int F = Integer.parseInt(new String(f), 16);

                            byte[] up = new byte[4];
                            byte[] down = new byte[4];
                            System.arraycopy(read, 7, up, 0, up.length);
                            System.arraycopy(read, 11, down, 0, down.length);
                            int upV = Protocol.asciiToDecimal(new String(up));
                            int downV = Protocol.asciiToDecimal(new String(down));
                            bean.setMicroValue(upV - downV);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(() -> adapter.notifyItemChanged(position));
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only the bulk read loop; writes and single-floor reads already started keep
        // running.
        mThreadRun = false;
    }
}
