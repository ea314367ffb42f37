/*
 * Enumerates the steps of a board task and maps each one to the string resource that labels it.
 * Every constant has its own case in stringRes, so the fallback label only applies to a constant
 * added without a matching case.
 */
package com.garrilin.mnk.constants;

import androidx.annotation.StringRes;

import zaltafen.yt.R;

public enum TaskStep {

    BasicData,
    ElevNo,
    ReleaseAuth,
    WriteTask,
    ReadTask,
    RecoveryAuth,
    FaultInfo,
    CleanFault,
    StatisticalData,
    ReleaseUserAuth;

    /**
     * Returns a resource id rather than text, so callers need a Context to resolve the label.
     */
    @StringRes
    public int stringRes() {
        switch (this) {
            case BasicData: return R.string.step_read_basic_data;
            case ElevNo: return R.string.step_pre_task_1;
            case ReleaseAuth: return R.string.step_pre_task_2;
            case WriteTask: return R.string.step_pre_task_3;
            case ReadTask: return R.string.step_pre_task_4;
            case RecoveryAuth: return R.string.step_pre_task_5;
            case FaultInfo: return R.string.step_pre_task_6;
            case CleanFault: return R.string.step_pre_task_7;
            case StatisticalData: return R.string.step_pre_task_8;
            case ReleaseUserAuth: return R.string.step_pre_task_9;
            default: return R.string.step_pre_task;
        }
    }

}
