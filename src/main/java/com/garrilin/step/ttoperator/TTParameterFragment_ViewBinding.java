package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrilin.step.view.view.SwitchView;
import com.qmuiteam.qmui.widget.QMUILoadingView;

import zaltafen.yt.R;

/**
 * Binds TTParameterFragment's views and routes clicks on port_x, port_y, tv_export and tv_import to onViewClick.
 */
public class TTParameterFragment_ViewBinding implements Unbinder {
  private TTParameterFragment target;

  private View view5cf0;

  private View view6c66;

  private View view3009;

  private View viewe880;

  @UiThread
  public TTParameterFragment_ViewBinding(final TTParameterFragment target, View source) {
    this.target = target;

    View view;
    target.editSearch = Utils.findRequiredViewAsType(source, R.id.edit_search, "field 'editSearch'", EditText.class);
    target.lightSw = Utils.findRequiredViewAsType(source, R.id.switch_light, "field 'lightSw'", SwitchView.class);
    target.saveEmSw = Utils.findRequiredViewAsType(source, R.id.switch_wave, "field 'saveEmSw'", SwitchView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'loadingView'", QMUILoadingView.class);
    view = Utils.findRequiredView(source, R.id.port_x, "field 'tvPortX' and method 'onViewClick'");
    target.tvPortX = Utils.castView(view, R.id.port_x, "field 'tvPortX'", TextView.class);
    view5cf0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.port_y, "field 'tvPortY' and method 'onViewClick'");
    target.tvPortY = Utils.castView(view, R.id.port_y, "field 'tvPortY'", TextView.class);
    view6c66 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_export, "field 'tvExport' and method 'onViewClick'");
    target.tvExport = Utils.castView(view, R.id.tv_export, "field 'tvExport'", TextView.class);
    view3009 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_import, "field 'tvImport' and method 'onViewClick'");
    target.tvImport = Utils.castView(view, R.id.tv_import, "field 'tvImport'", TextView.class);
    viewe880 = view;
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
    TTParameterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editSearch = null;
    target.lightSw = null;
    target.saveEmSw = null;
    target.loadingView = null;
    target.tvPortX = null;
    target.tvPortY = null;
    target.tvExport = null;
    target.tvImport = null;

    view5cf0.setOnClickListener(null);
    view5cf0 = null;
    view6c66.setOnClickListener(null);
    view6c66 = null;
    view3009.setOnClickListener(null);
    view3009 = null;
    viewe880.setOnClickListener(null);
    viewe880 = null;
  }
}
