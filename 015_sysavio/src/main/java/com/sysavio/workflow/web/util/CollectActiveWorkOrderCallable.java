/*
 * Serializable task whose call returns the active work order create ids held by the active work
 * order monitor on the node where it runs. The monitor is found through ServiceLookup; the task
 * has no state, so a single shared INSTANCE can be used.
 */
package com.sysavio.workflow.web.util;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;

import java.io.Serializable;
import java.util.List;

/**
 * Service to collect active WO on current node
 */
public class CollectActiveWorkOrderCallable implements DistributedCallable<List<String>>, Serializable {
    /**
     * Shared instance; it carries no fields, so reuse has no side effects.
     */
    public final static CollectActiveWorkOrderCallable INSTANCE = new CollectActiveWorkOrderCallable();

    /**
     * Always returns null as the key.
     */
    public Object getKey() {
        return null;
    }

    @Override
    public List<String> call() throws Exception {
        IActiveWorkOrderMonitor activeWorkOrderMonitor = ServiceLookup.lookupActiveWOMonitor();
        return activeWorkOrderMonitor.getActiveWoCreateIdSet();
    }
}
