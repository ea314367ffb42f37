/*
 * Lists each floor's service start and end times read from the device behind getBtService, and
 * lets the user rewrite them one row at a time. On create, a worker thread reads the floor count
 * and offset, sends one AC request per floor, parses each reply into a FloorBean and appends it to
 * dates on the UI thread. The adapter calls writeServer with a row position and payload, which
 * sends an FC request through ttProtocol, toasts the outcome and then calls readSingle to re-read
 * that floor and refresh its row. Row position plus bias gives the floor number throughout, so
 * writes depend on bias set by the bulk read.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.ServerAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class ServerActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    /**
     * Number of floors to list, set once by the readAllFloor thread before its loop starts.
     */
    private int maxFloor;
    /**
     * First floor number; row position p stands for floor p + bias in reading, writing and
     * re-reading.
     */
    private int bias;
    private ServerAdapter adapter;
    /**
     * Same list instance the adapter displays, so each change to it is made on the UI thread and
     * followed by a notify call.
     */
    List<FloorBean> dates;
    /**
     * Cleared by onPause to end the readAllFloor loop early; nothing in this class sets it back,
     * so a paused activity keeps only the rows read so far.
     */
    private boolean mThreadRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_floor_view);
        ButterKnife.bind(this);
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v ->
                onBackPressed());
        // initView must come first, because the read thread appends to dates and notifies adapter,
        // both created there.
        initView();
        readAllFloor();
    }

    private void initView() {
        dates = new ArrayList<>();
        adapter = new ServerAdapter(this, dates);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));
        recyclerView.setAdapter(adapter);
        // The adapter hands back a row position and the text to send after the FC command and
        // floor.
        adapter.setServer(this::writeServer);
    }

    /**
     * 读所有楼层
     */
    private void readAllFloor() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                // Both values are fetched once before the loop and stay fixed for it; writeServer
                // and readSingle later reuse bias.
                maxFloor = readMaxFloor();
                bias = readBias();
                // Requests floors bias through bias + maxFloor - 1, one at a time, e.g. bias 1 and
                // maxFloor 3 give floors 1, 2 and 3, while maxFloor 0 gives no rows. The flag is
                // checked before each request.
                for (int i = bias; i < maxFloor + bias && mThreadRun; i++) {
                    String write = Protocol.packageFrame("AC" + Protocol.decimalToAscii(i, 2));
                    // ISO-8859-1 maps each char to one byte. A null reply still produces a row,
                    // holding only its floor number.
                    byte[] out = getBtService().writeSync(write.getBytes(StandardCharsets.ISO_8859_1), 500L);
                    Log.e("TAGGG", "read=" + ByteUtil.bytesToHexString(out));
                    FloorBean bean = new FloorBean(i);
                    if (out != null) {
                        try {
                            byte[] dst = new byte[2];
                            // Reply layout read here: two hex characters at indexes 5-6, start
                            // time as HHmm at 7-10, end time as HHmm at 11-14. A reply shorter
                            // than 15 bytes makes arraycopy throw, and the catch leaves the bean's
                            // times unset.
                            System.arraycopy(out, 5, dst, 0, 2);
                            // The parsed value is not kept; if the two characters are not hex, the
                            // exception skips setting both times.
                            Integer.parseInt(new String(dst), 16);
                            byte[] startDst = new byte[4];
                            System.arraycopy(out, 7, startDst, 0, 4);
                            // The four digits become HH:mm display text, e.g. 0830 becomes 08:30.
                            String dateStart = ToastUtils.parseTimeStr(new String(startDst), "HH:mm", "HHmm");
                            bean.setStartTime(dateStart);
                            byte[] endDst = new byte[4];
                            System.arraycopy(out, 11, endDst, 0, 4);
                            String dateEnd = ToastUtils.parseTimeStr(new String(endDst), "HH:mm", "HHmm");
                            bean.setEndTime(dateEnd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // bean is a fresh local in each iteration, so each posted lambda adds its own
                    // floor, in request order.
                    runOnUiThread(() -> {
                        dates.add(bean);
                        adapter.notifyItemInserted(dates.size() - 1);
                    });
                }
                // Also runs when the loop ends early because mThreadRun was cleared.
                runOnUiThread(() -> loadingView.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * 写服务时间
     */
    private void writeServer(int position, String value) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Maps the row back to its floor, e.g. bias 1 and position 0 give floor 1,
                // matching how readAllFloor built the rows.
                String floor = Protocol.decimalToAscii(position + bias, 2);
                getBtService().ttProtocol.write("FC" + floor + value, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        Log.e("TAGGG", "read====" + ByteUtil.bytesToHexString(read));
                        try {
                            runOnUiThread(() -> {
                                // Success is judged only by byte 5 being 0x46; the length check
                                // keeps a short reply from throwing.
                                if (read.length > 5 && read[5] == 0x46) {
                                    ToastUtils.showToast(ServerActivity.this, getString(R.string.action_success));
                                } else {
                                    ToastUtils.showToast(ServerActivity.this, getString(R.string.action_failure));
                                }
                                //重新读取该楼层
                                readSingle(position);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> {
                            ToastUtils.showToast(ServerActivity.this, getString(R.string.action_failure));
                        });
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                    }
                });
            }
        }.start();
    }

    /**
     * 读取单个楼层
     */
    private void readSingle(int position) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String floor = Protocol.decimalToAscii(position + bias, 2);
                getBtService().ttProtocol.write("AC" + floor, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                    }

                    @Override
                    public void onSuccess(byte[] read) {
                        // position indexes dates directly, the same mapping readAllFloor used when
                        // it appended rows.
                        FloorBean bean = dates.get(position);
                        try {
                            byte[] dst = new byte[2];
                            System.arraycopy(read, 5, dst, 0, 2);
                            Integer.parseInt(new String(dst), 16);
                            byte[] startDst = new byte[4];
                            // Same reply layout as in readAllFloor; a short or malformed reply
                            // leaves the bean's previous times in place.
                            System.arraycopy(read, 7, startDst, 0, 4);
                            String dateStart = ToastUtils.parseTimeStr(getTimeHex(startDst), "HH:mm", "HHmm");
                            bean.setStartTime(dateStart);
                            byte[] endDst = new byte[4];
                            System.arraycopy(read, 11, endDst, 0, 4);
                            String dateEnd = ToastUtils.parseTimeStr(getTimeHex(endDst), "HH:mm", "HHmm");
                            bean.setEndTime(dateEnd);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Refreshes the row even when parsing failed, so it shows whatever times
                        // the bean already had.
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

    /**
     * Decodes with the platform default charset rather than the ISO-8859-1 used for sending; for
     * ASCII digits the text is the same.
     */
    private String getTimeHex(byte[] reads) {
            return new String(reads);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the bulk read checks this flag; a write or single re-read already started runs on.
        mThreadRun = false;
    }

}
