/*
 * A serializable task that carries a name and a time and, when called, records them as one sample
 * with Samples.addSample, returning nothing.
 */
package com.sysavio.workflow.clusternode;

import com.ericsson.cms.neptune.cluster.task.DistributedMasterCallable;
import com.sysavio.workflow.monitor.Samples;

public class ResponseTimeCallable implements DistributedMasterCallable<Void> {
    private static final long serialVersionUID = 1L;
    private String name;
    private long time;

    public ResponseTimeCallable(String name, long time) {
        this.name = name;
        this.time = time;
    }

    @Override
    public Void call() throws Exception {
        Samples.addSample(name, time);
        return null;
    }
}
