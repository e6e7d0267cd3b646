package com.sysavio.workflow.process.ratelimiter;

import java.util.List;

/**
 * Represent the set of the active work order. Work order that is initialized by Solution Manager and not finished yet.
 * The life cycle of the active work order is when SM creates a new one and ends on ProductionManager release an
 * WO_FINISHED
 */
@FunctionalInterface
public interface IActiveWorkOrder {
    /**
     * get the active work orders that is un-finished
     *
     * @return
     */
    List<String> getActiveWOSet();
}
