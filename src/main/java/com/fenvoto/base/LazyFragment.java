package com.fenvoto.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base fragment with lazy loading. Subclasses supply the layout id; when the view is created,
 * initView(view) and then initEvent() run. initData() runs once, the first time the fragment is
 * shown to the user (resumed and not hidden), so a fragment that is never shown does no data work.
 */
public abstract class LazyFragment extends Fragment {

    protected Context mContext;
    private View rootView;
    /** initData has run for the current view */
    private boolean isLoaded = false;

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    protected abstract int getContentViewId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getContentViewId(), container, false);
        // A new view has none of the data yet.
        isLoaded = false;
        initView(rootView);
        initEvent();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        lazyLoad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            lazyLoad();
        }
    }

    private void lazyLoad() {
        if (!isLoaded && !isHidden() && rootView != null) {
            isLoaded = true;
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /** 初始化控件: the views of the inflated layout. */
    protected void initView(View view) {
    }

    /** 初始化监听 */
    protected void initEvent() {
    }

    /** 加载数据: runs once, when the fragment is first shown. */
    protected void initData() {
    }
}
