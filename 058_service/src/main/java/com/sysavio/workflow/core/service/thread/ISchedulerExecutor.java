package com.sysavio.workflow.core.service.thread;

import java.util.concurrent.Future;

/**
 * Generic Scheduler implementation
 * 
 *
 * @param <T> return of the Callable
 */
public interface ISchedulerExecutor <T> extends ISchedulerService<T> {
    /**
     * Adds runnable to execution queue
     * @return future
     */
    Future<?> schedule(Runnable runnable);
}
