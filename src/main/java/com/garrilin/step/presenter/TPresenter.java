package com.garrilin.step.presenter;

/**
 * Adds result callbacks to BasePresenter. T is the type delivered to getSuccess.
 */
public interface TPresenter <T> extends BasePresenter {
    /**
     * 成功获取数据
     * @param result
     */
    void getSuccess(T result);

    /**
     * 获取数据失败
     * @param massage
     */
    void getFailed(String massage);
}
