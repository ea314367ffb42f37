// Stand-in for SmartRefreshLayout v1 (com.scwang.smartrefresh:SmartRefreshLayout 1.1.x), written from its callers in
// this project: only the members they use. Built on androidx SwipeRefreshLayout (the served v2 kernel
// io.github.scwang90:refresh-layout-kernel is not on this build's class path): pull down to refresh shows the
// SwipeRefreshLayout spinner; load-more starts when the content cannot scroll further down and the user drags up
// or scrolls to its end, and shows the footer at the bottom until finishLoadmore. Like SwipeRefreshLayout it holds
// one content view (its first child).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private RefreshHeader header;
    private RefreshFooter footer;
    private boolean enableLoadmore = true;
    private boolean loading;
    private float downY;
    private final int touchSlop;
    private View watchedContent;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnRefreshListener(() -> {
            if (loading) { // one operation at a time
                setRefreshing(false);
                return;
            }
            if (refreshListener != null) refreshListener.onRefresh(this);
        });
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        this.header = header;
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (this.footer != null) removeView(this.footer.getView());
        this.footer = footer;
        if (footer != null) {
            View v = footer.getView();
            v.setVisibility(loading ? View.VISIBLE : View.GONE);
            addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    public RefreshHeader getRefreshHeader() {
        return header;
    }

    public RefreshFooter getRefreshFooter() {
        return footer;
    }

    @Override
    public RefreshLayout setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        this.loadmoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enable) {
        setEnabled(enable);
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadmore(boolean enable) {
        this.enableLoadmore = enable;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        setRefreshing(false);
        if (header instanceof com.scwang.smartrefresh.layout.header.ClassicsHeader) {
            ((com.scwang.smartrefresh.layout.header.ClassicsHeader) header).setRefreshing(false);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore() {
        loading = false;
        if (footer != null) footer.getView().setVisibility(View.GONE);
        return this;
    }

    @Override
    public boolean autoRefresh() {
        return autoRefresh(0);
    }

    /** Shows the refresh spinner and calls the refresh listener after delayed ms. */
    @Override
    public boolean autoRefresh(int delayed) {
        if (isRefreshing() || loading) return false;
        postDelayed(() -> {
            if (isRefreshing() || loading) return;
            setRefreshing(true);
            if (header instanceof com.scwang.smartrefresh.layout.header.ClassicsHeader) {
                ((com.scwang.smartrefresh.layout.header.ClassicsHeader) header).setRefreshing(true);
            }
            if (refreshListener != null) refreshListener.onRefresh(this);
        }, Math.max(0, delayed));
        return true;
    }

    @Override
    public boolean autoLoadmore() {
        return startLoadmore();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (footer != null && c == footer.getView()) continue;
            if (c.getClass().getName().startsWith("androidx.swiperefreshlayout.widget.")) continue; // the spinner
            return c;
        }
        return null;
    }

    private boolean startLoadmore() {
        if (!enableLoadmore || loading || isRefreshing() || loadmoreListener == null) return false;
        loading = true;
        if (footer != null) footer.getView().setVisibility(View.VISIBLE);
        loadmoreListener.onLoadmore(this);
        return true;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        watchContent();
    }

    /** Starts load-more when a scroll (e.g. a fling) of the content reaches its end. */
    private void watchContent() {
        View c = content();
        if (c == null || c == watchedContent) return;
        watchedContent = c;
        c.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (v.canScrollVertically(-1) && !v.canScrollVertically(1)) startLoadmore();
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                View c = content();
                if (c != null && downY - ev.getY() > touchSlop * 2 && !c.canScrollVertically(1)) startLoadmore();
                break;
            }
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (footer != null && footer.getView().getVisibility() != View.GONE) {
            footer.getView().measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (footer != null && footer.getView().getVisibility() != View.GONE) {
            View f = footer.getView();
            int h = bottom - top;
            f.layout(0, h - f.getMeasuredHeight(), right - left, h);
        }
    }
}
