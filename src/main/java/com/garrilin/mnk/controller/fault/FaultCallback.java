/*
 * Receives one fault poll result: the decoded fault (null when none) or error text.
 */
package com.garrilin.mnk.controller.fault;

import com.garrilin.mnk.model.FaultDesc;

public interface FaultCallback {
    // 有故障
    void onFault(FaultDesc fault);

    void onError(String msg);
}
