/*
 * High-priority mediator colleague that acts only on DEQUEUED process events for tokens that
 * IncomingMessageService marked as paused. It clears the mark, then passes a job to the process
 * manager's pause scheduler. The job suspends the token and records it in the cumulative
 * statistics. The process manager is looked up from the service registry on every use.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.monitor.IStatistics;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.concurrent.Callable;

/**
 * Listens for dequeued process events. When the token was marked as paused at
 * an asynchronous message node, the mark is removed and suspending the token
 * is scheduled.
 */
public class AsyncMessagePauseHandler implements IColleague {

    public String getColleagueName() {
        return getClass().getName();
    }

    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.HIGH;
    }

    public void receive(WorkflowEvent event) {
        // Every other event class, and process events of any other type, are ignored.
        if (!(event instanceof WorkflowProcessEvent) || 
                ((WorkflowProcessEvent) event).getType() != WorkflowProcessEventType.DEQUEUED) {
            return;
        }

        final CustomToken token = (CustomToken) ((WorkflowProcessEvent) event).getToken();
        if (!IncomingMessageService.isMarkedPausedAsynMessageNode(token)) {
            return;
        }

        // The mark is cleared on the calling thread. The suspend runs only when the scheduler
        // calls the job, so the token is not necessarily suspended when receive returns.
        IncomingMessageService.removeLocalMarked();
        paused(token);
    }

    private void paused(final CustomToken token) {
        getProcessManagerService().getAsyncMessageNodePauseScheduler().schedule(new Callable<CustomToken>() {
            @Override
            public CustomToken call() throws Exception {
                // Suspends first, then counts the pause, and returns the token as the job's
                // result.
                token.suspend();
                counter().paused(token);
                return token;
            }
        });
    }
    
    protected IProcessManagerService getProcessManagerService() {
        return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }
    
    protected IProcessCounter counter() {
        IStatistics stats = getProcessManagerService().getStatistics();
        // Relies on the cumulative statistics object implementing IProcessCounter; if it does not,
        // the cast throws ClassCastException.
        return IProcessCounter.class.cast(stats.getCumulativeStatistics());
    }
}
