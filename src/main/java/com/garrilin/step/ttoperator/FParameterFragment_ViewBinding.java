package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import zaltafen.yt.R;

/**
 * Binds FParameterFragment's menu grid.
 */
public class FParameterFragment_ViewBinding implements Unbinder {
  private FParameterFragment target;

  @UiThread
  public FParameterFragment_ViewBinding(FParameterFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FParameterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
