/*
 * Connects BoardTimeActivity to its layout by finding six views by id under a root view and
 * writing them into the activity's fields, and releases them in unbind. Each lookup is required,
 * so a layout lacking any of these ids fails at bind time instead of leaving a null field.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

public class BoardTimeActivity_ViewBinding implements Unbinder {
  private BoardTimeActivity target;

  @UiThread
  public BoardTimeActivity_ViewBinding(BoardTimeActivity target) {
    // Uses the decor view as the search root, which holds every view added by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BoardTimeActivity_ViewBinding(BoardTimeActivity target, View source) {
    this.target = target;

    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvEndTime = Utils.findRequiredViewAsType(source, R.id.tv_end_time, "field 'tvEndTime'", TextView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", QMUILoadingView.class);
    target.tvBoardEnable = Utils.findRequiredViewAsType(source, R.id.tv_board_enable, "field 'tvBoardEnable'", TextView.class);
    target.aSwitch = Utils.findRequiredViewAsType(source, R.id.ck_open, "field 'aSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BoardTimeActivity target = this.target;
    // Clearing target before the fields means a second unbind hits this check and throws instead
    // of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarLayout = null;
    target.tvTime = null;
    target.tvEndTime = null;
    target.loadingView = null;
    target.tvBoardEnable = null;
    target.aSwitch = null;
  }
}
