/*
 * Connects PortXFragment's three annotated fields to views found by id in the inflated layout, and
 * clears them again on unbind. Each lookup fails if its view is missing or is of another type, and
 * unbind may be called only once per binding.
 */
package com.garrilin.step.ttoperator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;

import zaltafen.yt.R;

public class PortXFragment_ViewBinding implements Unbinder {
    private PortXFragment target;

    @UiThread
    public PortXFragment_ViewBinding(PortXFragment target, View source) {
        this.target = target;

        target.tvPortDesc = Utils.findRequiredViewAsType(source, R.id.port_desc, "field 'tvPortDesc'", TextView.class);
        target.editPortValue = Utils.findRequiredViewAsType(source, R.id.port_value, "field 'editPortValue'", EditText.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PortXFragment target = this.target;
        // target is cleared before the fields, so a second unbind reaches this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvPortDesc = null;
        target.editPortValue = null;
        target.emptyView = null;
    }
}
