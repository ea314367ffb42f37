/*
 * Connects BasePortActivity to its layout: the constructor finds the top bar, the recycler and the
 * loading view by id and stores them in the activity's fields, and unbind clears those fields
 * again. unbind works only once per instance; a second call throws.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

public class BasePortActivity_ViewBinding implements Unbinder {
  private BasePortActivity target;

  @UiThread
  public BasePortActivity_ViewBinding(BasePortActivity target) {
    // With no root view given, the search starts from the window's decor view, so setContentView
    // must already have run or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BasePortActivity_ViewBinding(BasePortActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BasePortActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.recyclerView = null;
    target.loadingView = null;
  }
}
