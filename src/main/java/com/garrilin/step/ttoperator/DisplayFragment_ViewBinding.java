/*
 * Binds DisplayFragment's view fields and its two buttons to the fragment's inflated view, and
 * undoes that binding. Both the write and read buttons pass clicks to onViewClick, which switches
 * on the view id. The read button has no field and is held only here. unbind nulls the fields,
 * removes both click listeners and works once; a second call throws IllegalStateException.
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

public class DisplayFragment_ViewBinding implements Unbinder {
  private DisplayFragment target;

  /**
   * Held only so that unbind can remove the write button's listener.
   */
  private View view5aba;

  /**
   * Held only so that unbind can remove the read button's listener.
   */
  private View view6930;

  @UiThread
  public DisplayFragment_ViewBinding(final DisplayFragment target, View source) {
    this.target = target;

    target.tvDisplay = Utils.findRequiredViewAsType(source, R.id.tv_display, "field 'tvDisplay'", TextView.class);
    View view;
    // btn_write is both the tvWrite field and a click source, so it is found once and then cast
    // separately.
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'tvWrite' and method 'onViewClick'");
    target.tvWrite = Utils.castView(view, R.id.btn_write, "field 'tvWrite'", TextView.class);
    view5aba = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.editDisplay = Utils.findRequiredViewAsType(source, R.id.edit_display, "field 'editDisplay'", EditText.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'onViewClick'");
    view6930 = view;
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
    DisplayFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDisplay = null;
    target.tvWrite = null;
    target.editDisplay = null;
    target.emptyView = null;

    view5aba.setOnClickListener(null);
    view5aba = null;
    view6930.setOnClickListener(null);
    view6930 = null;
  }
}
