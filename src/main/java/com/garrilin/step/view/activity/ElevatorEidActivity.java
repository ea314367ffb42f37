/*
 * Lists the eid entries bound to one elevator, whose liftId comes in as an Intent extra. Each pull
 * to refresh, including the automatic first one, builds a new Request holding that liftId and
 * passes it to TMode.getElevatorEid with this activity as callback. getSuccess replaces the whole
 * list, since load-more is turned off. The nested EleEidAdapter reads that same list and shows
 * each entry's type name, looked up in EidCollect, and its eid. showDialog puts the empty view
 * into its loading state, and dismissDialog finishes the refresh and hides the empty view.
 */
package com.garrilin.step.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.garrilin.step.model.TMode;
import com.garrilin.step.model.bean.LegalityEidStr;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.TPresenter;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class ElevatorEidActivity extends BaseActivity implements TPresenter<ResultYd<List<LegalityEidStr>>> {
    @BindView(R.id.top_bar)
    QMUITopBarLayout barLayout;
    @BindView(R.id.refresh)
    SmartRefreshLayout refreshLayout;
    @BindView(R.id.recycler)
    RecyclerView eleRecycler;

    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    /**
     * Built over the datas list, so it sees every change made to that list.
     */
    private EleEidAdapter adapter;

    private TMode tMode;

    /**
     * Shared with the adapter and filled in place; it is never reassigned after initView.
     */
    private List<LegalityEidStr> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elevator_eid_view);
        ButterKnife.bind(this);
        emptyView.hide();
        initView();
    }

    private void initView() {
        barLayout.addLeftBackImageButton()
                .setOnClickListener(v -> onBackPressed());
        barLayout.setTitle("绑定关系");
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        eleRecycler.setLayoutManager(manager);
        DividerItemDecoration decoration = new DividerItemDecoration(this,
                manager.getOrientation()
        );
        eleRecycler.addItemDecoration(decoration);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setOnRefreshListener(refresh -> getData());
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.autoRefresh(500);

        datas = new ArrayList<>();
        adapter = new EleEidAdapter(datas);
        eleRecycler.setAdapter(adapter);
    }

    private void getData() {
        if (tMode == null) {
            tMode = new TMode();
        }
        // getStringExtra returns null when the extra is absent, and that null is put into the
        // request as is.
        String liftId = getIntent().getStringExtra("liftId");
        Request request = new Request();
        request.put("liftId", liftId);
        tMode.getElevatorEid(request, this);
    }

    @Override
    public void showDialog(String msg) {
        emptyView.show("加载中", "");
        emptyView.setLoadingShowing(true);
    }

    @Override
    public void dismissDialog() {
        // Both finish calls run every time; load-more is disabled, so only the refresh is ever
        // active.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
        emptyView.hide();
    }

    @Override
    public void getSuccess(ResultYd<List<LegalityEidStr>> result) {
        // The old rows are cleared before the code is checked, so a failure code also leaves the
        // list empty.
        datas.clear();
        if (result.getCode() != 0) {
            // The final emptyView call below decides what stays visible: when no items are added,
            // the no-data text replaces this message.
            emptyView.show("加载失败", result.getMessage());
        } else {
            emptyView.hide();
        }
        // Null data is treated as an empty list, so the addAll below never receives null.
        List<LegalityEidStr> items = result.getData();
        if (items == null) {
            items = new ArrayList<>();
        }
        datas.addAll(items);
        adapter.notifyDataSetChanged();
        if (datas.isEmpty()) {
            emptyView.show("暂无数据", "");
        } else {
            emptyView.hide();
        }
    }

    @Override
    public void getFailed(String error) {
        // The list keeps its previous rows; only the empty view changes.
        emptyView.show("加载失败", error);
    }


    public class EleEidAdapter extends RecyclerView.Adapter<EleEidAdapter.EleEidHolder> {
        private List<LegalityEidStr> datas;

        public EleEidAdapter(List<LegalityEidStr> list) {
            this.datas = list;
        }

        @NonNull
        @Override
        public EleEidHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The item view is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches it itself.
            View view_list = LayoutInflater.from(ElevatorEidActivity.this).inflate(R.layout.ele_eid_item, viewGroup, false);
            return new EleEidHolder(view_list);
        }

        @Override
        public void onBindViewHolder(@NonNull EleEidHolder eleEidHolder, int i) {
            LegalityEidStr eid = datas.get(i);
            int type = 0;
            try{
                // A null or non-numeric type makes parseInt throw, and the catch leaves type at 0,
                // which getName maps to the entry whose value is 0.
                type = Integer.parseInt(eid.getType());
            }catch (Exception e){
                e.printStackTrace();
            }
            eleEidHolder.eidName.setText("类型："+getName(type));
            eleEidHolder.eidSn.setText("eid编号:"+eid.getEid());
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        /**
         * Returns the name of the first EidCollect entry whose value equals the type; a code with
         * no entry, such as 7, returns an empty string, so only the label prefix is shown.
         */
        private String getName(int type){
            String name = "";
            EidCollect[] values = EidCollect.values();
            for (EidCollect s : values) {
                if (s.value == type) {
                    name = s.name;
                    break;
                }
            }
            return name;
        }

        public class EleEidHolder extends RecyclerView.ViewHolder {
            TextView eidName;
            TextView eidSn;

            public EleEidHolder(@NonNull View itemView) {
                super(itemView);
                eidName = itemView.findViewById(R.id.eid_name);
                eidSn = itemView.findViewById(R.id.eid_sn);
            }
        }
    }

    /**
     * Table of numeric type codes and display names used by getName. The codes are not contiguous,
     * so lookup scans values() rather than indexing; 0 is the entry reached when parsing fails.
     */
    enum EidCollect {
        主板(8, "主板"),
        轿顶板(9, "轿顶板"),
        轿厢板(10, "轿厢板"),
        外呼板(31, "外呼板"),
        变频器(250, "变频器"),
        其他(0,"其他");
        public int value;
        public String name;

        EidCollect(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }
}
