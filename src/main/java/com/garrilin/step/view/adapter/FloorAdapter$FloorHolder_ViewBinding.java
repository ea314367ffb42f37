/*
 * ButterKnife binding for FloorHolder. The constructor finds the two required text views in the
 * item view and stores them on the holder. unbind sets both to null, and a second unbind call
 * throws IllegalStateException.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import zaltafen.yt.R;

public class FloorAdapter$FloorHolder_ViewBinding implements Unbinder {
  private FloorAdapter.FloorHolder target;

  @UiThread
  public FloorAdapter$FloorHolder_ViewBinding(FloorAdapter.FloorHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has the wrong type. The
    // quoted field name appears in that error message.
    target.tvRealFloor = Utils.findRequiredViewAsType(source, R.id.tv_real_floor, "field 'tvRealFloor'", TextView.class);
    target.tvDisplay = Utils.findRequiredViewAsType(source, R.id.tv_display, "field 'tvDisplay'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FloorAdapter.FloorHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvRealFloor = null;
    target.tvDisplay = null;
  }
}
