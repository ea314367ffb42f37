/*
 * Connects TTOperateActivity's @BindView fields and @OnClick handler to its layout. The
 * constructor looks up each view by ID, stores it in the activity, and attaches debouncing click
 * listeners to the search and close views that both call onViewClicked. unbind reverses this: it
 * nulls the fields and detaches the listeners, and it may be called only once.
 */
package com.garrilin.step.view.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import zaltafen.yt.R;

public class TTOperateActivity_ViewBinding implements Unbinder {
    private TTOperateActivity target;

    /**
     * These views are kept so unbind can remove their listeners after the activity's own fields
     * are cleared.
     */
    private View searchView;
    private View tvCloseView;

    @UiThread
    public TTOperateActivity_ViewBinding(TTOperateActivity target) {
        // With no source given, views are searched in the activity's whole decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TTOperateActivity_ViewBinding(TTOperateActivity target, View source) {
        this.target = target;

        // Each lookup throws if the ID is missing from the layout or is the wrong view type. The
        // description string names the field in that error.
        target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBarLayout'", QMUITopBarLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.vip, "field 'viewPager'", ViewPager.class);
        target.rgIndicator = Utils.findRequiredViewAsType(source, R.id.rg_indicator, "field 'rgIndicator'", RadioGroup.class);
        target.rbMenu = Utils.findRequiredViewAsType(source, R.id.rb_menu, "field 'rbMenu'", RadioButton.class);
        target.rbFunction = Utils.findRequiredViewAsType(source, R.id.rb_func, "field 'rbFunction'", RadioButton.class);
        target.rbFault = Utils.findRequiredViewAsType(source, R.id.rb_fault, "field 'rbFault'", RadioButton.class);
        target.btnPermission = Utils.findRequiredViewAsType(source, R.id.btn_permission, "field 'btnPermission'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.search, "method 'onViewClicked'");
        searchView = view;
        // DebouncingOnClickListener drops a click that follows another too quickly, so a double
        // tap does not start scanning or disconnect twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_close, "method 'onViewClicked'");
        tvCloseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        TTOperateActivity target = this.target;
        // A second unbind fails because target was set to null the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's view fields stops it from holding views after unbinding.
        target.topBarLayout = null;
        target.viewPager = null;
        target.rgIndicator = null;
        target.rbMenu = null;
        target.rbFunction = null;
        target.rbFault = null;
        target.btnPermission = null;

        searchView.setOnClickListener(null);
        searchView = null;
        tvCloseView.setOnClickListener(null);
        tvCloseView = null;
    }
}
