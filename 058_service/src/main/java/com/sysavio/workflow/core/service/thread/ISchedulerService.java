/*
 * Service contract for submitting tasks that return Futures, plus purge and count operations.
 */
package com.sysavio.workflow.core.service.thread;

import com.sysavio.workflow.core.service.Service;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ISchedulerService<T> extends Service
{
    /**
     * Only this Runnable overload takes a period, so repeated runs apply to tasks without a
     * result.
     */
    public Future<?> schedule(Runnable task, long delay, long period);
    
    public Future<T> schedule(Callable<T> task, long delay);
    
    public Future<T> schedule(Callable<T> task);
    
    public void purge();
    
    public int count();
}
