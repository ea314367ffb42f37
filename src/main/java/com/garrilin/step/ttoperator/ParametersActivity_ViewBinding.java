/*
 * Connects ParametersActivity's two view fields to the views with ids parameters and top_bar. The
 * views are looked up in the window's decor view unless a source view is given, and
 * findRequiredViewAsType fails when a view is missing or of another type. unbind nulls both
 * fields, and it throws if called again, because target is already null.
 */
package com.garrilin.step.ttoperator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

public class ParametersActivity_ViewBinding implements Unbinder {
    private ParametersActivity target;

    @UiThread
    public ParametersActivity_ViewBinding(ParametersActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ParametersActivity_ViewBinding(ParametersActivity target, View source) {
        this.target = target;

        target.parameterRec = Utils.findRequiredViewAsType(source, R.id.parameters, "field 'parameterRec'", RecyclerView.class);
        target.barLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'barLayout'", QMUITopBarLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ParametersActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parameterRec = null;
        target.barLayout = null;

    }
}
