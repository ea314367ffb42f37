// Stand-in for SmartRefreshLayout v1 (com.scwang.smartrefresh:SmartRefreshLayout 1.1.x), written from its callers in
// this project: only the members they use. The classic text header. This stand-in's
// SmartRefreshLayout shows the SwipeRefreshLayout spinner while refreshing, so the header is kept but not drawn.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {
    public static String REFRESH_HEADER_PULLDOWN = "下拉可以刷新";
    public static String REFRESH_HEADER_REFRESHING = "正在刷新...";

    private final TextView title;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        title = new TextView(context);
        title.setText(REFRESH_HEADER_PULLDOWN);
        addView(title);
    }

    public void setRefreshing(boolean refreshing) {
        title.setText(refreshing ? REFRESH_HEADER_REFRESHING : REFRESH_HEADER_PULLDOWN);
    }

    @Override
    public View getView() {
        return this;
    }
}
