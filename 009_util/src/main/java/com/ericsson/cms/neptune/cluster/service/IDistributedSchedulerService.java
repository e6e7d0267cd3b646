package com.ericsson.cms.neptune.cluster.service;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs tasks on the members of the cluster. Where a task runs follows its type, see
 * {@link com.ericsson.cms.neptune.cluster.util.SchedulerUtils#submitTask}.
 *
 * @param <T> the result type of the tasks
 */
public interface IDistributedSchedulerService<T> {

    void start();

    void stop();

    String getServiceName();

    /**
     * Runs the task on one member.
     */
    Future<T> schedule(Callable<T> callable);

    /**
     * Runs the task on every member; the future gives all their results.
     */
    Future<Collection<T>> scheduleMulti(Callable<T> callable);
}
