/*
 * Shows a paged, pull-to-refresh list of elevator records, and opens ElevatorEidActivity with the
 * liftId of a tapped record. Both refresh and load-more call getData, which reuses one Request and
 * resets its pageNo to 1 only on refresh. That request goes to TMode.getElevators with this
 * activity as the TPresenter callback. getSuccess clears the list when the page sent was 1,
 * appends the new records and advances pageNo. Errors appear in the empty view while the list is
 * empty, and as a toast otherwise.
 */
package com.garrilin.step.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.garrilin.step.model.TMode;
import com.garrilin.step.model.bean.RecordItem;
import com.garrilin.step.model.bean.Records;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.TPresenter;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.view.adapter.ElevatorAdapter;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class ElevatorActivity extends BaseActivity implements TPresenter<ResultYd<Records>> {

    @BindView(R.id.top_bar)
    QMUITopBarLayout barLayout;
    @BindView(R.id.refresh)
    SmartRefreshLayout refreshLayout;
    @BindView(R.id.recycler)
    RecyclerView eleRecycler;

    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;

    private ElevatorAdapter adapter;

    private TMode tMode;
    /**
     * Created on the first load and kept across pages; its pageNo always holds the next page to
     * request.
     */
    private Request request;

    /**
     * This is the same list instance the adapter reads, so it is changed in place and never
     * replaced.
     */
    private List<RecordItem> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elevator_view);
        ButterKnife.bind(this);
        emptyView.hide();
        initView();
    }

    private void initView() {
        barLayout.addLeftBackImageButton()
                .setOnClickListener(v -> onBackPressed());
        barLayout.setTitle("电梯档案");
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        eleRecycler.setLayoutManager(manager);
        DividerItemDecoration decoration = new DividerItemDecoration(this,
                manager.getOrientation()
        );
        eleRecycler.addItemDecoration(decoration);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        refreshLayout.setOnRefreshListener(refresh -> getData(true));
        refreshLayout.setOnLoadmoreListener(refresh -> getData(false));
        refreshLayout.setEnableLoadmore(true);
        // The first load runs through the refresh listener after a 500 ms delay, which is after
        // records and the adapter below have been set up.
        refreshLayout.autoRefresh(500);

        records = new ArrayList<>();
        adapter = new ElevatorAdapter(records, this);
        eleRecycler.setAdapter(adapter);
        // position indexes records directly, which matches because the adapter displays this same
        // list.
        adapter.setItemClick(position -> {
            Intent intent = new Intent(this, ElevatorEidActivity.class);
            intent.putExtra("liftId", records.get(position).getLiftId());
            startActivity(intent);
        });
    }

    /**
     * Example: the first refresh sends pageNo 1 and success sets it to 2, load-more then sends 2
     * and success sets 3, and a pull to refresh puts it back to 1.
     */
    private void getData(boolean refresh) {
        if (tMode == null) {
            tMode = new TMode();
        }
        if (request == null) {
            request = new Request();
            request.put("pageNo", 1);
            request.put("pageSize", 20);
        }
        if (refresh) {
            // Only the refresh path resets the page; load-more sends whatever page the last
            // success left behind.
            request.put("pageNo", 1);
        }
        tMode.getElevators(request, this);
    }

    @Override
    public void showDialog(String msg) {
        // do nothing;
    }

    @Override
    public void dismissDialog() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
        emptyView.hide();
    }

    @Override
    public void getSuccess(ResultYd<Records> result) {
        // The value stored is still the page just sent, because it only changes after a success;
        // the cast assumes an integer was stored.
        int index = (int) request.get("pageNo");
        // Page 1 empties the list even when the code is a failure, so a failed refresh ends with
        // an empty list and the message in the empty view.
        if (index == 1) {
            records.clear();
            adapter.notifyDataSetChanged();
        }
        if (result.getCode() != 0) {
            String msg = result.getMessage();
            if (records.isEmpty()) {
                emptyView.show("", msg);
            } else {
                ToastUtils.showToast(this, msg);
            }
        } else {
            Records datas = result.getData();
            // When data is null nothing is appended, but pageNo still advances below.
            if (datas != null) {
                List<RecordItem> datasRecords = datas.getRecords();
                records.addAll(datasRecords);
            }
            adapter.notifyDataSetChanged();
            // pageNo advances only for code 0, so after a failure the next load-more asks for the
            // same page again.
            request.put("pageNo", index + 1);
            if (records.isEmpty()) {
                emptyView.show("", "暂无数据");
            } else {
                emptyView.hide();
            }
        }
    }

    @Override
    public void getFailed(String error) {
        // A transport failure leaves the current list and pageNo as they were.
        if (records.isEmpty()) {
            emptyView.show("加载失败：" + error, "");
        } else {
            ToastUtils.showToast(this, "加载失败:" + error);
        }
    }
}
