package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.core.service.thread.ITaskCompletionListener;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

import java.util.concurrent.Future;

/**
 * Runs event tasks asynchronously and lets listeners hear when each finishes.
 */
public interface ILocalEventScheduler extends IResourceManagementService {

    /**
     * Schedules the event for processing
     * 
     * @param callable
     * @return future of the scheduled task
     */
    Future<Void> schedule(HandleEventCallable callable);

    void addTaskCompletionListener(ITaskCompletionListener listener);

    void removeTaskCompletionListener(ITaskCompletionListener listener);

}
