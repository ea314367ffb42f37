package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zaltafen.yt.R;

/**
 * Binds LiftNoFragment's views and routes clicks on btn_read and btn_write to onViewClick.
 */
public class LiftNoFragment_ViewBinding implements Unbinder {
  private LiftNoFragment target;

  private View view24dc;

  private View view223e;

  @UiThread
  public LiftNoFragment_ViewBinding(final LiftNoFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'tvWrite' and method 'onViewClick'");
    target.tvWrite = Utils.castView(view, R.id.btn_write, "field 'tvWrite'", TextView.class);
    view223e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.editLiftNo = Utils.findRequiredViewAsType(source, R.id.lift_no, "field 'editLiftNo'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    view24dc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LiftNoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvWrite = null;
    target.editLiftNo = null;

    view24dc.setOnClickListener(null);
    view24dc = null;
    view223e.setOnClickListener(null);
    view223e = null;
  }
}
