package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zaltafen.yt.R;

/**
 * Binds ETimeFragment's views and routes clicks on enable_start, enable_end and tv_board_enable to onViewClick.
 */
public class ETimeFragment_ViewBinding implements Unbinder {
  private ETimeFragment target;

  private View view6823;

  private View viewc2d6;

  private View viewec65;

  @UiThread
  public ETimeFragment_ViewBinding(final ETimeFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.enable_start, "field 'tvStartDate' and method 'onViewClick'");
    target.tvStartDate = Utils.castView(view, R.id.enable_start, "field 'tvStartDate'", TextView.class);
    view6823 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.enable_end, "field 'tvEndDate' and method 'onViewClick'");
    target.tvEndDate = Utils.castView(view, R.id.enable_end, "field 'tvEndDate'", TextView.class);
    viewc2d6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.aSwitch = Utils.findRequiredViewAsType(source, R.id.ck_open, "field 'aSwitch'", Switch.class);
    view = Utils.findRequiredView(source, R.id.tv_board_enable, "method 'onViewClick'");
    viewec65 = view;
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
    ETimeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvStartDate = null;
    target.tvEndDate = null;
    target.aSwitch = null;

    view6823.setOnClickListener(null);
    view6823 = null;
    viewc2d6.setOnClickListener(null);
    viewc2d6 = null;
    viewec65.setOnClickListener(null);
    viewec65 = null;
  }
}
