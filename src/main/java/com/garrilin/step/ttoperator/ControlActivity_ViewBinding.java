package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrilin.step.view.view.SwitchView;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

/**
 * Binds ControlActivity's top bar, its light and waveform-save switches and the loading view.
 */
public class ControlActivity_ViewBinding implements Unbinder {
  private ControlActivity target;

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.lightStatue = Utils.findRequiredViewAsType(source, R.id.light_statue, "field 'lightStatue'", SwitchView.class);
    target.saveStatue = Utils.findRequiredViewAsType(source, R.id.switch_wave, "field 'saveStatue'", SwitchView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ControlActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.lightStatue = null;
    target.saveStatue = null;
    target.loadingView = null;
  }
}
