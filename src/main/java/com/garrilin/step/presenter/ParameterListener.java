package com.garrilin.step.presenter;

import com.garrilin.step.ttoperator.bean.BatchParameterBean;

/**
 * Callbacks that report a parameter task's start, progress text, errors, completion and batch
 * result.
 */
public interface ParameterListener {
    /**
     * 任务开始
     * @param  isBleConnect
     */
    void start(boolean isBleConnect);

    /**
     * 任务进度反馈
     * @param  progress
     */
    void onMessage(String progress);

    /**
     * 任务执行遇到失败反馈
     * @param  error
     */
    void onError(String error);

    /**
     * 任务执行完毕反馈
     */
    void onComplete();

    /**
     * 任务执行成功，返回任务执行结果
     * @param enableShowParam
     * @param batchResultBean
     */
    void onSuccess(boolean enableShowParam, BatchParameterBean batchResultBean);
}
