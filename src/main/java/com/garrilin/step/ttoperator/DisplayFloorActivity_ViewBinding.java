/*
 * Connects DisplayFloorActivity's annotated view fields to the views in its layout and releases
 * them again. The one-argument constructor searches the activity's decor view. Each lookup is
 * required, so a missing id or a wrong view type fails at bind time. unbind nulls every field and
 * the stored target, so it works once and a second call throws IllegalStateException.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

public class DisplayFloorActivity_ViewBinding implements Unbinder {
  private DisplayFloorActivity target;

  @UiThread
  public DisplayFloorActivity_ViewBinding(DisplayFloorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DisplayFloorActivity_ViewBinding(DisplayFloorActivity target, View source) {
    this.target = target;

    // The quoted string names the field in the error raised when the view is absent or of another
    // type.
    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
    target.tvEnd = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tvEnd'", TextView.class);
    target.tvStart = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'tvStart'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisplayFloorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.recyclerView = null;
    target.loadingView = null;
    target.tvEnd = null;
    target.tvStart = null;
  }
}
