package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.PortAdapter;
import com.garrilin.step.view.view.RecyclerSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;

/**
 * Base screen that shows a list of ports in a two-column grid and lets the user step each port's
 * value and send the whole set to the device. Subclasses supply read, write and getDesc: read is
 * called on every onResume and from the adapter's read action, and the subclass passes the values
 * it gets back to addItem. The adapter's write action builds one payload string from dates and
 * passes it to write, unless two input points share one of the checked values, in which case a
 * dialog lists them and nothing is written.
 */
public abstract class BasePortActivity extends BaseActivity {

    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;
    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;

    private PortAdapter adapter;

    /**
     * The ports on screen, in adapter order; every change to it is followed by an adapter notify
     * call.
     */
    private List<PortBean> dates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poartx_view);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        // The screen title comes from the "title" extra of the starting intent.
        topBarLayout.setTitle(intent.getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> {
            onBackPressed();
        });

        GridLayoutManager manager = new GridLayoutManager(this, 2);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new RecyclerSpace(5, getResources().getColor(R.color.transpant)));

        dates = new ArrayList<PortBean>();
        adapter = new PortAdapter(this, dates);
        recyclerView.setAdapter(adapter);

        adapter.setItemClick(new PortAdapter.OnItemClick() {
            @Override
            public void changeValue(int position, boolean isAdd) {
                try {
                    PortBean portBean = dates.get(position);
                    int value = portBean.getPortValue();
                    if (isAdd) {
                        value += 1;
                    } else {
                        value -= 1;
                    }
                    if (value < 0) {
                        value = 99;
                    } else if (value > 99) {
                        value = 0;
                    }
                    portBean.setPortValue(value);
                    portBean.setDesc(getDesc(value, portBean.getNo()));
                    adapter.notifyItemChanged(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void readNewValue(int position, boolean isRead) {
                try {
                    if (isRead) {
                        read();
                    } else {
                        StringBuilder value = new StringBuilder("");
                        // The payload is the port count and then, for each port, its number and
                        // value, each two characters from Protocol.decimalToAscii; ports 1 = 5 and
                        // 2 = 7 give count 2, then 1, 5, 2, 7.
                        value.append(Protocol.decimalToAscii(dates.size(), 2));
                        Map<Integer, String> hashMap = new LinkedHashMap<>();
                        for (PortBean bean : dates) {
                            String desc = bean.getDesc();
                            int no = bean.getNo();
                            int value1 = bean.getPortValue();
                            value.append(Protocol.decimalToAscii(no, 2));
                            value.append(Protocol.decimalToAscii(value1, 2));
                            // Only values in this set are checked for duplicates; a value outside
                            // it, such as 20 or 30, may be shared by several input points.
                            Integer [] integers = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8,
                                    9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,24, 25, 26, 27, 28, 29};
                            boolean isTemp = Arrays.asList(integers).contains(value1);
                            // 当前为输入点 而且 是预留的可用值
                            if (desc.startsWith("X") && isTemp) {
                                // Ports whose label starts with "X" are grouped by value, so X3
                                // and X7 both set to 5 give the entry 5 -> "X3,X7".
                                if (hashMap.containsKey(value1)) {
                                    StringBuilder simple = new StringBuilder(hashMap.get(value1));
                                    simple.append(",");
                                    simple.append("X" + no);
                                    hashMap.put(value1, simple.toString());
                                } else {
                                    hashMap.put(value1, "X" + no);
                                }
                            }
                        }
                        List<String> result = new ArrayList<>();
                        for (Map.Entry<Integer, String> em : hashMap.entrySet()) {
                            String temp = em.getValue();
                            // A comma means at least two input points share that value.
                            if (temp.contains(",")) {
                                result.add(temp);
                            }
                        }
                        if (result.isEmpty()) {
                            write(value.toString());
                        } else {
                            StringBuilder error = new StringBuilder("以下输入点有相同的值：");
                            // Each group goes on its own line, and the last one is followed by the
                            // closing sentence.
                            for (int i = 0; i < result.size() - 1; i++) {
                                error.append(result.get(i));
                                error.append("\n");
                            }
                            error.append(result.get(result.size() - 1));
                            error.append("。请确保输入点的值不能重复！");
                            new QMUIDialog.MessageDialogBuilder(BasePortActivity.this)
                                    .setMessage(error)
                                    .addAction("确定", (dialog, index) -> dialog.dismiss())
                                    .create()
                                    .show();
                        }

                    }

                } catch (Exception e) {
                    // Any exception, for example from a null label, is only printed, so neither
                    // write nor the dialog happens.
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * The first call fills an empty list. Later calls copy only portValue onto ports with the same
     * number, leaving labels unchanged and ignoring ports not already listed.
     */
    public void addItem(List<PortBean> list) {
        if (dates.isEmpty()) {
            dates.addAll(list);
        } else {
            for (PortBean bean : list) {
                for (int i = 0; i < dates.size(); i++) {
                    PortBean itemBean = dates.get(i);
                    if (bean.getNo() == itemBean.getNo()) {
                        itemBean.setPortValue(bean.getPortValue());
                        break;
                    }
                }
            }
        }
        adapter.notifyItemRangeChanged(0, dates.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads again each time the activity comes to the front, so the grid shows the device's
        // current values.
        read();
    }

    /**
     * Receives the full payload built in readNewValue and sends it to the device.
     */
    protected abstract void write(String value);

    protected abstract void read();

    /**
     * Returns the label for a port number and value; labels starting with "X" mark input points
     * for the duplicate check.
     */
    protected abstract String getDesc(int value, int no);
}
