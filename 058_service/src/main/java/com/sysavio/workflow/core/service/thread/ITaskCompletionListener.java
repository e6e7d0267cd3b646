/*
 * Completion callback that receives the task with its Future, with one overload for Runnable tasks
 * and one for typed Callable tasks.
 */
package com.sysavio.workflow.core.service.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ITaskCompletionListener
{
    public void onTaskCompleted(Runnable runnable, Future<?> future);
    
    public <T> void onTaskCompleted(Callable<T> callable, Future<T> future);
}
