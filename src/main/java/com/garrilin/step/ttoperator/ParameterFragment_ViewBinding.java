package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;

import zaltafen.yt.R;

/**
 * Binds ParameterFragment's views and routes clicks on btn_read and btn_write to onViewClick.
 */
public class ParameterFragment_ViewBinding implements Unbinder {
  private ParameterFragment target;

  private View view24dc;

  private View view223e;

  @UiThread
  public ParameterFragment_ViewBinding(final ParameterFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'btnWrite' and method 'onViewClick'");
    target.btnWrite = Utils.castView(view, R.id.btn_write, "field 'btnWrite'", TextView.class);
    view223e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    target.editParameterValue = Utils.findRequiredViewAsType(source, R.id.parameter_value, "field 'editParameterValue'", EditText.class);
    target.bitRecycler = Utils.findRequiredViewAsType(source, R.id.bit_list, "field 'bitRecycler'", RecyclerView.class);
    target.tvParameterDesc = Utils.findRequiredViewAsType(source, R.id.parameter_desc, "field 'tvParameterDesc'", TextView.class);
    target.tvUnit = Utils.findRequiredViewAsType(source, R.id.tv_unit, "field 'tvUnit'", TextView.class);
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
    ParameterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnWrite = null;
    target.emptyView = null;
    target.editParameterValue = null;
    target.bitRecycler = null;
    target.tvParameterDesc = null;
    target.tvUnit = null;

    view24dc.setOnClickListener(null);
    view24dc = null;
    view223e.setOnClickListener(null);
    view223e = null;
  }
}
