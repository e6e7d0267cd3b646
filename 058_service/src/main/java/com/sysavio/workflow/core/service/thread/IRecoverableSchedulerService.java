/*
 * Scheduler contract that adds a retry limit, exception types registered as recoverable, and
 * listeners that can be added or removed for task completion.
 */
package com.sysavio.workflow.core.service.thread;

public interface IRecoverableSchedulerService<T> extends ISchedulerService<T>
{
    public void addRecoverableError(Class<? extends Exception> exception);
    
    public int getMaximumRetryAttempts();
    
    public void setMaximumRetryAttempts(int max);

    public void addTaskCompletionListener(ITaskCompletionListener listener);
    
    public void removeTaskCompletionListener(ITaskCompletionListener listener);
}
