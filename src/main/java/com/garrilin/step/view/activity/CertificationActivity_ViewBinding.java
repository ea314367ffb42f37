/*
 * Binds CertificationActivity's views and click handlers out of a view tree using ButterKnife's
 * Utils helpers, and undoes all of it in unbind. The constructor stores the top bar and the log
 * text view into the activity's fields and gives seven views debouncing click listeners. Three
 * listeners forward the clicked view to onViewClick and four forward it to onViewSignClick. Each
 * view that gets a listener is also kept in a field of this class, so unbind can detach its
 * listener without searching again. unbind works once and throws on a second call.
 */
package com.garrilin.step.view.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

public class CertificationActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already released.
   */
  private CertificationActivity target;

  private View viewTvLog;
  private View viewSearch;
  private View viewClose;
  private View viewBtnAuthority;
  private View viewBtnSn;
  private View viewUnBind;
  private View viewDeviceStatue;

  @UiThread
  public CertificationActivity_ViewBinding(CertificationActivity target) {
    // The decor view is the search root, so the activity's layout must already be set, or the
    // required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CertificationActivity_ViewBinding(final CertificationActivity target, View source) {
    this.target = target;

    View view;
    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBarLayout'", QMUITopBarLayout.class);
    // The same view is stored in tvLog and also given a listener; the description string is used
    // only in the error message when the id is missing.
    viewTvLog = view = Utils.findRequiredView(source, R.id.tv_log, "field 'tvLog' and method 'onViewClick'");
    target.tvLog = Utils.castView(view, R.id.tv_log, "field 'tvLog'", TextView.class);
    // A DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // previous one, so a quick double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClick(clickedView);
      }
    });
    viewSearch = view = Utils.findRequiredView(source, R.id.search, "method 'onViewClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClick(clickedView);
      }
    });
    viewClose = view = Utils.findRequiredView(source, R.id.close, "method 'onViewClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClick(clickedView);
      }
    });
    // These four views share onViewSignClick, so the handler has to tell them apart by the view it
    // is passed.
    viewBtnAuthority = view = Utils.findRequiredView(source, R.id.btn_authority, "method 'onViewSignClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewSignClick(clickedView);
      }
    });
    viewBtnSn = view = Utils.findRequiredView(source, R.id.btn_sn, "method 'onViewSignClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewSignClick(clickedView);
      }
    });
    viewUnBind = view = Utils.findRequiredView(source, R.id.unBind, "method 'onViewSignClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewSignClick(clickedView);
      }
    });
    viewDeviceStatue = view = Utils.findRequiredView(source, R.id.device_statue, "method 'onViewSignClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewSignClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CertificationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the binding counts as released even if a later
    // step in unbind throws.
    this.target = null;

    target.topBarLayout = null;
    target.tvLog = null;

    // Removing the listeners drops the anonymous classes that hold the final target reference, so
    // the views no longer keep the activity reachable.
    viewTvLog.setOnClickListener(null);
    viewTvLog = null;
    viewSearch.setOnClickListener(null);
    viewSearch = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
    viewBtnAuthority.setOnClickListener(null);
    viewBtnAuthority = null;
    viewBtnSn.setOnClickListener(null);
    viewBtnSn = null;
    viewUnBind.setOnClickListener(null);
    viewUnBind = null;
    viewDeviceStatue.setOnClickListener(null);
    viewDeviceStatue = null;
  }
}
