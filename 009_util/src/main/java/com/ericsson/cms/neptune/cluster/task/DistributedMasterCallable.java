package com.ericsson.cms.neptune.cluster.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Marker for a task that runs on the master member of the cluster.
 *
 * @param <V> the result type
 */
public interface DistributedMasterCallable<V> extends Callable<V>, Serializable {
}
