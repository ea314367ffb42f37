/*
 * Lists the display text for each floor of a device reached over the Bluetooth service, lets the
 * user change one floor's text, and then renumbers the floors above it. onCreate builds the list
 * and starts readAllFloor, which reads maxFloor and bias on a worker thread and queries each floor
 * code in turn, appending one FloorBean per code. Tapping a row opens a dialog whose text goes to
 * writeFloor. After that request is issued, readSingleFloor reads the floor back and, if its
 * display is a number, autoWrite writes consecutive numbers to every higher floor. List position p
 * always stands for floor code p + bias, and rows are added to dates only on the UI thread.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.FloorAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class DisplayFloorActivity extends BaseActivity {
    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.tv_end)
    TextView tvEnd;
    @BindView(R.id.tv_start)
    TextView tvStart;

    /**
     * Cleared in onPause. Only the loop in readAllFloor checks it, so a pause stops the bulk read
     * after the current floor while writes already started keep running.
     */
    private boolean mThreadRun = true;
    private FloorAdapter adapter;
    /**
     * Rows in floor order: index p holds the floor whose code is p + bias. readAllFloor fills it
     * one item at a time.
     */
    private List<FloorBean> dates;
    /**
     * Number of floors to scan, from readMaxFloor; autoWrite also uses it as its upper bound.
     */
    private int maxFloor;
    /**
     * Offset from list position to floor code, from readBias; it stays 0 until readAllFloor sets
     * it.
     */
    private int bias = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_floor_view);
        ButterKnife.bind(this);
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());

        tvEnd.setVisibility(View.GONE);
        tvStart.setGravity(Gravity.CENTER_VERTICAL);
        tvStart.setText("显示楼层");
        int padding = (int) getResources().getDimension(R.dimen.size10);
        tvStart.setPadding(padding, 0, 0, 0);
        // The list and adapter must exist before readAllFloor posts its inserts to them.
        initView();
        readAllFloor();
    }

    private void initView() {
        dates = new ArrayList<>();
        adapter = new FloorAdapter(dates, this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));
        recyclerView.setAdapter(adapter);
        // position is the zero-based row, and the title shows it plus one, so row 0 reads as 1F.
        adapter.setItemClick(position -> {
            QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
            builder.setTitle("修改" + (position + 1) + "F楼层显示")
                    .setPlaceholder("请输入显示楼层")
                    .addAction("取消", (dialog, index) -> {
                        dialog.dismiss();
                    })
                    .addAction("确定", (dialog, index) -> {
                        EditText editText = builder.getEditText();
                        String inputStr = editText.getText().toString();
                        if (TextUtils.isEmpty(inputStr)) {
                            ToastUtils.showToast(this, "内容不能为空");
                            return;
                        }

                        // The display field holds three characters, so one to three are accepted.
                        // Empty or longer input shows a toast and leaves the dialog open, because
                        // dismiss is not reached.
                        if (inputStr.length() > 3) {
                            ToastUtils.showToast(this, "最大3位字符");
                            return;
                        }

                        writeFloor(position, inputStr);
                        dialog.dismiss();
                    }).create().show();
        });
    }

    private void writeFloor(final int position, final String inputStr) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                // The floor code is position + bias, given as two characters by decimalToAscii;
                // for example, row 2 with bias 1 sends the code for 3. The text goes through
                // addSymbol with a space and width 3, so each FW request carries a fixed-width
                // display field.
                String floorCode = Protocol.decimalToAscii(position + bias, 2);
                String content = Protocol.addSymbol(inputStr, " ", 3);
                getBtService().ttProtocol.write("FW" + floorCode + content, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            runOnUiThread(() -> {
                                // Byte 5 of the reply must equal 0x46 for success. A shorter reply
                                // counts as failure.
                                if (bytes.length > 5 && bytes[5] == 0x46) {
                                    ToastUtils.showToast(DisplayFloorActivity.this, getString(R.string.action_success));
                                } else {
                                    ToastUtils.showToast(DisplayFloorActivity.this, getString(R.string.action_failure));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> ToastUtils.showToast(DisplayFloorActivity.this, getString(R.string.action_failure)));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });

                // Runs after write() returns and does not depend on which callback fired; the
                // read-back is handed to the UI thread, which starts its own worker.
                runOnUiThread(() -> readSingleFloor(position));
            }
        }.start();
    }

    /**
     * Reads one floor back with an AW request and refreshes its row. When the display text is a
     * whole number, it also renumbers the floors above it through autoWrite.
     */
    private void readSingleFloor(final int position) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                String floorCode = Protocol.decimalToAscii(position + bias, 2);
                getBtService().ttProtocol.write("AW" + floorCode, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        Log.e("TAGGG", "read====" + ByteUtil.bytesToHexString(bytes));
                        // The reply is read this way: bytes 5–6 hold the floor number as hex text
                        // and bytes 7–9 hold the three-character display. A reply shorter than ten
                        // bytes throws in arraycopy, which is caught, and the row keeps its old
                        // display.
                        FloorBean floorBean = dates.get(position);
                        try {
                            byte[] floor = new byte[2];
                            System.arraycopy(bytes, 5, floor, 0, floor.length);
                            // The result is unused. The parse only rejects a reply whose floor
                            // field isn't hex, and that skips setDisplay.
                            Integer.parseInt(new String(floor), 16);
                            byte[] ascii = new byte[3];
                            System.arraycopy(bytes, 7, ascii, 0, ascii.length);
                            String display = new String(ascii);
                            floorBean.setDisplay(display);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(() -> {
                            try {
                                // A numeric display such as " 5 " becomes 5 and starts autoWrite.
                                // Text that isn't a number throws NumberFormatException, which is
                                // logged, and no renumbering happens.
                                String s = floorBean.getDisplay().trim();
                                int floor = Integer.parseInt(s);
                                autoWrite(position, floor);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("TAGGG", "error===" + e.getMessage());
                            }
                            // The row is refreshed whether or not autoWrite started.
                            adapter.notifyItemChanged(position);
                        });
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

    private void readAllFloor() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The loading view stays up for the whole scan and is hidden only after the loop
                // ends or is stopped.
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                // Both values must be known before the loop, whose codes run from bias to maxFloor
                // + bias - 1; for example, maxFloor 3 and bias 1 give codes 1, 2 and 3.
                maxFloor = readMaxFloor();
                bias = readBias();

                for (int i = bias; i < maxFloor + bias; i++) {
                    if (!mThreadRun) {
                        break;
                    }

                    String write = Protocol.packageFrame("AW" + Protocol.decimalToAscii(i, 2));
                    // Each floor is queried synchronously with a 500 argument, so floors are read
                    // one after another in order.
                    byte[] read = getBtService().writeSync(write.getBytes(StandardCharsets.ISO_8859_1), 500);
                    // A row is added for every code, even with no reply or a rejected reply, which
                    // keeps index = code - bias.
                    FloorBean floorBean = new FloorBean(i);
                    if (read != null) {
                        try {
                            byte[] floor = new byte[2];
                            System.arraycopy(read, 5, floor, 0, floor.length);
                            int floorNo = Integer.parseInt(new String(floor), 16);
                            // The display is taken only when the echoed floor number matches the
                            // code that was asked for. A reply for another floor leaves the row as
                            // FloorBean(i) built it.
                            if (floorNo == i) {
                                byte[] ascii = new byte[3];
                                System.arraycopy(read, 7, ascii, 0, ascii.length);
                                String display = new String(ascii);
                                floorBean.setDisplay(display);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // floorBean is a new local on each pass, so each posted lambda adds its own
                    // row.
                    runOnUiThread(() -> {
                        dates.add(floorBean);
                        adapter.notifyItemInserted(dates.size() - 1);
                    });
                }

                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
            }
        }.start();

    }

    /**
     * Writes consecutive display numbers to every floor above position, starting at floor + 1 and
     * skipping 0. For example, with position 0, bias 1, maxFloor 5 and floor -2, codes 2, 3, 4 and
     * 5 get -1, 1, 2 and 3.
     */
    private void autoWrite(int position, int floor) {
        // The tip is closed through dismissTip only after the whole loop ends.
        showTip("正在写入");
        new Thread() {
            @Override
            public void run() {
                super.run();
                int next = floor + 1;
                for (int i = position + bias + 1; i < maxFloor + bias; i++, next++) {
                    if (next == 0) {
                        next += 1;
                    }

                    try {
                        // Maps the code back to the list index of the row to update.
                        final int pos = i - bias;
                        String writeOrder = "FW" + Protocol.decimalToAscii(i, 2) + Protocol.addSymbol("" + next, " ", 3);
                        String wrap = Protocol.packageFrame(writeOrder);
                        // A null reply, or one of five bytes or fewer, throws at read[5]. The
                        // exception is caught and that floor is skipped without stopping the loop.
                        byte[] read = getBtService().writeSync(wrap.getBytes(StandardCharsets.ISO_8859_1), 500);
                        // Same success check as in writeFloor. Only then is the row updated, with
                        // the number passed through addSymbol in the same way as the text written.
                        if (read[5] == 0x46) {
                            final String display = String.valueOf(next);
                            runOnUiThread(() -> {
                                FloorBean floorBean = dates.get(pos);
                                floorBean.setDisplay(Protocol.addSymbol(display, " ", 3));
                                adapter.notifyItemChanged(pos);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(() -> dismissTip());
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mThreadRun = false;
    }
}
