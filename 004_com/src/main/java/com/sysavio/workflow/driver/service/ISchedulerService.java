package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Scheduling interface, recommended for use to schedule task executions.
 *
 */
public interface ISchedulerService<T> extends Service
{
    /**
     * Schedules the task for execution.
     *
     * @param task runnable task
     * @param delay minimum delay before first execution
     * @param period delay between subsequent executions
     */
    Future schedule(Runnable task, long delay, long period);


    /**
     * Schedules specified task for execution.
     *
     * @param task the task to execute
     * @param time execution time
     * @return future task pointer
     */
    Future<T> schedule(Callable<T> task, long time);

    /**
     * Schedules specified task for execution
     *
     * @param task the task to execute
     * @return future task pointer
     */
    Future<T> schedule(Callable<T> task);

    /**
     * Removes completed or cancelled tasks from the queue to release the memory.
     */
    void purge();

    /**
     * Returns number of tasks scheduled for execution.
     *
     * @return queue size
     */
    int count();
}
