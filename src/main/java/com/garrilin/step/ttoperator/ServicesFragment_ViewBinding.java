package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;

import zaltafen.yt.R;

/**
 * Binds ServicesFragment's views and routes clicks on btn_read, start_time and end_time to onViewClick.
 */
public class ServicesFragment_ViewBinding implements Unbinder {
  private ServicesFragment target;

  private View view24dc;

  private View viewf587;

  private View view1401;

  @UiThread
  public ServicesFragment_ViewBinding(final ServicesFragment target, View source) {
    this.target = target;

    View view;
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.btn_empty, "field 'emptyView'", QMUIEmptyView.class);
    target.serviceFloor = Utils.findRequiredViewAsType(source, R.id.edit_floor, "field 'serviceFloor'", TextView.class);
    view = Utils.findRequiredView(source, R.id.start_time, "field 'startTime' and method 'onViewClick'");
    target.startTime = Utils.castView(view, R.id.start_time, "field 'startTime'", TextView.class);
    viewf587 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.end_time, "field 'endTime' and method 'onViewClick'");
    target.endTime = Utils.castView(view, R.id.end_time, "field 'endTime'", TextView.class);
    view1401 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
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
    ServicesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyView = null;
    target.serviceFloor = null;
    target.startTime = null;
    target.endTime = null;

    view24dc.setOnClickListener(null);
    view24dc = null;
    viewf587.setOnClickListener(null);
    viewf587 = null;
    view1401.setOnClickListener(null);
    view1401 = null;
  }
}
