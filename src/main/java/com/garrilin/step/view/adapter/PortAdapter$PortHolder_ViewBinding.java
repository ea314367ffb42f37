/*
 * ButterKnife binding for PortHolder. The constructor finds six required text views by id and
 * assigns them to the holder's fields. unbind sets them all to null and drops the target, so a
 * second unbind throws IllegalStateException.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import zaltafen.yt.R;

public class PortAdapter$PortHolder_ViewBinding implements Unbinder {
  private PortAdapter.PortHolder target;

  @UiThread
  public PortAdapter$PortHolder_ViewBinding(PortAdapter.PortHolder target, View source) {
    this.target = target;

    // A missing id or a wrong view type makes the constructor throw, and the quoted field name
    // appears in that message.
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'tvDesc'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'tvValue'", TextView.class);
    target.tvMinus = Utils.findRequiredViewAsType(source, R.id.minus, "field 'tvMinus'", TextView.class);
    target.tvAdd = Utils.findRequiredViewAsType(source, R.id.add, "field 'tvAdd'", TextView.class);
    target.tvRed = Utils.findRequiredViewAsType(source, R.id.tv_red, "field 'tvRed'", TextView.class);
    target.tvWrite = Utils.findRequiredViewAsType(source, R.id.tv_write, "field 'tvWrite'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortAdapter.PortHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a later call hits the null check.
    this.target = null;

    target.tvDesc = null;
    target.tvValue = null;
    target.tvMinus = null;
    target.tvAdd = null;
    target.tvRed = null;
    target.tvWrite = null;
  }
}
