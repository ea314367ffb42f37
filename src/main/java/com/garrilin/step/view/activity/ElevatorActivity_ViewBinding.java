package com.garrilin.step.view.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import zaltafen.yt.R;

/**
 * Binds ElevatorActivity's top bar, the refresh layout, the list inside it and the empty view.
 */
public class ElevatorActivity_ViewBinding implements Unbinder {
  private ElevatorActivity target;

  @UiThread
  public ElevatorActivity_ViewBinding(ElevatorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ElevatorActivity_ViewBinding(ElevatorActivity target, View source) {
    this.target = target;

    target.barLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'barLayout'", QMUITopBarLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refreshLayout'", SmartRefreshLayout.class);
    target.eleRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'eleRecycler'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ElevatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barLayout = null;
    target.refreshLayout = null;
    target.eleRecycler = null;
    target.emptyView = null;
  }
}
