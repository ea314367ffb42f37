/*
 * Lists the parameters of one group, chosen through ParamSort from the intent's tag and the stored
 * authority level, and opens a ParameterDetailDialog for the tapped row. Each time the screen
 * resumes, a background thread requests the input-port table over Bluetooth and refills portXMap.
 * The same map object is handed to every dialog. While the Bluetooth service is not connected, a
 * tap only shows a toast.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.ParameterBean;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.BaseActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;

/**
 * FUNCTION：电梯参数
 */
public class ParametersActivity extends BaseActivity {
    /**
     * Backing list shared with ParamAdapter. filterParameter replaces its contents in place, so
     * the adapter keeps the same reference.
     */
    private List<ParameterBean> parameterBeans;
    private ParamAdapter adapter;
    /**
     * Maps port number to value, in reply order. It is cleared and refilled on each resume.
     */
    private Map<Integer, Integer> portXMap = new LinkedHashMap<>();

    @BindView(R.id.parameters)
    RecyclerView parameterRec;

    @BindView(R.id.top_bar)
    QMUITopBarLayout barLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameters_view);
        ButterKnife.bind(this);
        barLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());

        String tag = getIntent().getStringExtra("tag");
        String title = getIntent().getStringExtra("title");
        barLayout.setTitle(title);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        parameterRec.setLayoutManager(manager);
        parameterRec.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));

        parameterBeans = new ArrayList<>();
        adapter = new ParamAdapter(parameterBeans, this);

        parameterRec.setAdapter(adapter);

        adapter.setItemClick(position -> {

            if (!getBtService().isConnected()) {
                ToastUtils.showToast(this, getString(R.string.unConnect));
                return;
            }

            try {
                ParameterBean parameterBean = parameterBeans.get(position);
                String paraNo = parameterBean.getParameterNo();
                // Names that start with neither F nor M keep 0. M numbers are offset by
                // ParamSort.M_START, the same numbering ParameterFragment uses, and a bad number
                // throws so no dialog opens.
                int no = 0;
                if (paraNo.startsWith("F")) {
                    no = Integer.parseInt(paraNo.substring(1));

                } else if (paraNo.startsWith("M")){
                    // M parameters follow the F parameters, starting at 350
                    no = Integer.parseInt(paraNo.substring(1)) + ParamSort.M_START;
                }

                ParameterDetailDialog dialog = new ParameterDetailDialog(this, portXMap, no);
                dialog.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Runs once in onCreate, so the list depends only on the intent and the level stored at
        // that time.
        filterParameter(tag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        readInputCh();
    }

    private void filterParameter(String tag) {
        parameterBeans.clear();
        int level = 1;
        try {
            // Defaults to 1 here. It also stays 1 if the stored value is not an int, because the
            // failed cast is caught.
            level = (int) SPTool.get(this, "Authlevel", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ParamSort paramSort = new ParamSort();
        List<ParameterBean> beans = paramSort.getSort(level, tag);
        parameterBeans.addAll(beans);


        adapter.notifyDataSetChanged();
    }

    private void readInputCh() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (this) {
                    // The AH request is framed by Protocol.packageFrame and written with
                    // writeSync. PortXActivity instead passes AH straight to ttProtocol.write.
                    String write = Protocol.packageFrame("AH");
                    getBtService().writeSync(write.getBytes(StandardCharsets.ISO_8859_1), 500, new BtUtil() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(byte[] data) {

                            // Cleared before parsing, so a reply that fails part-way leaves only
                            // the entries read before the error.
                            portXMap.clear();

                            try {
                                // Drops the first 5 and last 3 bytes of the reply. For example, an
                                // 18-byte reply gives a 10-byte body with entries at 2 to 5 and 6
                                // to 9.
                                byte[] body = new byte[data.length - 8];
                                System.arraycopy(data, 5, body, 0, body.length);

                                // body holds 4-char entries: 2 hex chars port number, 2 hex chars value
                                for (int i = 2; i < body.length; i += 4) {
                                    byte[] portNoBytes = new byte[2];
                                    byte[] portValBytes = new byte[2];
                                    System.arraycopy(body, i, portNoBytes, 0, 2);
                                    System.arraycopy(body, i + 2, portValBytes, 0, 2);

                                    int portNo = Integer.parseInt(new String(portNoBytes), 16);
                                    int portVal = Integer.parseInt(new String(portValBytes), 16);
                                    // If a port number appears twice in the reply, the later value
                                    // wins.
                                    portXMap.put(portNo, portVal);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(String msg) {

                        }
                    });

                }
            }
        }.start();
    }


}
