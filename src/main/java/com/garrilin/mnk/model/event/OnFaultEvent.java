/*
 * Wraps fault descriptions in an event; faults can be a given list, a new list of one, or null.
 */
package com.garrilin.mnk.model.event;

import com.garrilin.mnk.model.FaultDesc;

import java.util.ArrayList;
import java.util.List;

public class OnFaultEvent {

    public List<FaultDesc> faults;

    public OnFaultEvent(List<FaultDesc> faults) {
        this.faults = faults;
    }

    public OnFaultEvent(FaultDesc fault) {
        // A null fault returns early, leaving faults null, as the no-argument constructor does.
        if (fault == null) {
            return;
        }
        List<FaultDesc> faults = new ArrayList<>();
        faults.add(fault);
        this.faults = faults;
    }

    public OnFaultEvent() {
    }
}
