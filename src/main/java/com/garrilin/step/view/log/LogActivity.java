/*
 * Shows the shared in-memory log list `MyApplication.logs` in a vertical `RecyclerView`. The
 * toolbar has a button that empties the list and a back button. Other code appends entries through
 * the static `addLog`. The adapter keeps no copy of the list and reads it directly for the row
 * count and for each bound row. `addLog` only appends, and it does not notify any adapter.
 */
package com.garrilin.step.view.log;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.view.activity.BaseActivity;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

public class LogActivity extends BaseActivity {

    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.toolBar)
    QMUITopBarLayout toolBar;
    private LogAdapter adapter;

    /**
     * Static switch shared by every caller of `addLog`: while it is false, new entries are dropped
     * instead of stored.
     */
    public static boolean isAdd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_view);
        ButterKnife.bind(this);
        toolBar.setTitle("\u65e5\u5fd7");
        QMUIAlphaImageButton toolBarImg = toolBar.addRightImageButton(R.mipmap.recycle,0);
        // Clearing the shared list and then calling `notifyDataSetChanged` makes `getItemCount`
        // return 0, so every row disappears. The lambda reads `adapter` only when clicked, after
        // `onCreate` has assigned it below.
        toolBarImg.setOnClickListener(view -> {
            MyApplication.logs.clear();
            adapter.notifyDataSetChanged();
        });
        QMUIAlphaImageButton btnBack = toolBar.addLeftBackImageButton();
        btnBack.setOnClickListener(view -> onBackPressed());
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        DividerItemDecoration decoration = new DividerItemDecoration(this,manager.getOrientation());
        recycler.addItemDecoration(decoration);
        adapter = new LogAdapter();
        recycler.setAdapter(adapter);
    }

    /**
     * Joins the title, a fixed separator character and the text into one line. For example,
     * `addLog("ok", "read")` stores "read", then the separator, then "ok".
     */
    public static void addLog(String txt,String title){
        if(!isAdd) return;
        StringBuilder sb = new StringBuilder();
        sb.append(title)
                .append("\uff1a")
                .append(txt);
        MyApplication.logs.add(sb.toString());
    }

    /**
     * Has no list of its own: count and row text both come from `MyApplication.logs` at the moment
     * they are asked for, so changes to that list show only after a rebind or notify.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogHolder>{

        @NonNull
        @Override
        public LogHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new LogHolder(getLayoutInflater().inflate(R.layout.log_item_view,viewGroup,false));
        }

        @Override
        public void onBindViewHolder(@NonNull LogHolder holder, int i) {
            // `i` is the adapter position, so it must be below the current list size;
            // `getItemCount` reports that same size.
            String txt = MyApplication.logs.get(i);
            holder.textView.setText(txt);
        }

        @Override
        public int getItemCount() {
            return MyApplication.logs.size();
        }

        public class LogHolder extends RecyclerView.ViewHolder{

            TextView textView;

            public LogHolder(@NonNull View itemView) {
                super(itemView);
                // The row's `TextView` is looked up once per holder, so later binds only set text.
                textView = itemView.findViewById(R.id.tv_log);
            }
        }
    }
}
