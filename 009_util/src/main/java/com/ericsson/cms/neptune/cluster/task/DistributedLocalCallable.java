package com.ericsson.cms.neptune.cluster.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Marker for a task that runs on the member that schedules it.
 *
 * @param <V> the result type
 */
public interface DistributedLocalCallable<V> extends Callable<V>, Serializable {
}
