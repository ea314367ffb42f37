/*
 * Connects AdjustFragment's annotated fields to the views found by id in the inflated layout and
 * routes the read and write buttons to onViewClick through debouncing click listeners. unbind
 * clears the fragment's view fields and detaches both listeners; after a first call, target is
 * null and a second call throws IllegalStateException.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;

import zaltafen.yt.R;

public class AdjustFragment_ViewBinding implements Unbinder {
  private AdjustFragment target;

  /**
   * Holds the write button so unbind can remove its listener.
   */
  private View view7f0901a5;

  /**
   * Holds the read button so unbind can remove its listener.
   */
  private View view7f0901a0;

  @UiThread
  public AdjustFragment_ViewBinding(AdjustFragment target, View source) {
    this.target = target;

    View view;
    target.tvAdjustFloor = Utils.findRequiredViewAsType(source, R.id.adust_floor, "field 'tvAdjustFloor'", TextView.class);
    target.adDownValue = Utils.findRequiredViewAsType(source, R.id.adjust_value, "field 'adDownValue'", EditText.class);
    target.adUpValue = Utils.findRequiredViewAsType(source, R.id.ad_up, "field 'adUpValue'", EditText.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    // The write button is looked up once and serves both as the tvWrite field and as a click
    // source.
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'tvWrite' and method 'onViewClick'");
    target.tvWrite = Utils.castView(view, R.id.btn_write, "field 'tvWrite'", TextView.class);
    view7f0901a5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    view7f0901a0 = view;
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
    AdjustFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a second unbind fails at the null check above.
    this.target = null;

    target.tvAdjustFloor = null;
    target.adDownValue = null;
    target.adUpValue = null;
    target.emptyView = null;
    target.tvWrite = null;

    view7f0901a5.setOnClickListener(null);
    view7f0901a5 = null;
    view7f0901a0.setOnClickListener(null);
    view7f0901a0 = null;
  }
}
