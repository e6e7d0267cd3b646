/*
 * Turns workflow process status events into per-resource JBPM log entities and hands them to
 * `LogUtil` for storage. `match` accepts only `WorkflowProcessStatusLogEvent`. `execute` converts
 * the event, and the event's queued flag decides which of two entity types is built before the
 * result is stored.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.log.LogUtil;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.events.WorkflowProcessStatusLogEvent;

import org.apache.log4j.Logger;
import org.jbpm.logging.log.ProcessLog;

public class ProcessStatusPerResourceLogger implements IWorkflowLogger {
    private static final Logger logger = Logger.getLogger(ProcessStatusPerResourceLogger.class);

    public boolean match(Object logEvent) {
        return (logEvent instanceof WorkflowProcessStatusLogEvent);
    }

    public void execute(Object eventObj) {
        if (!(eventObj instanceof WorkflowProcessStatusLogEvent)) {
            logger.debug("Not a WorkflowProcessStatusLogEvent object. Ignored.");
            return;
        }

        ProcessLog processLog = convertToProcessStatusLog((WorkflowProcessStatusLogEvent) eventObj);

        // Storage is handed to `LogUtil`, unlike the session-per-event handling in the process log
        // logger.
        LogUtil.storeProcessLog(processLog);
    }

    /**
     * Both entity types get the same nine fields, in the same order, taken from the event: token,
     * node, task instance, resource group, resource, start and end times, and operational and
     * admin status.
     */
    private ProcessLog convertToProcessStatusLog(WorkflowProcessStatusLogEvent statusEvent) {

        ProcessLog pl = null;

        // For example, an event whose `isQueued()` is true becomes a
        // `ProcessQueuedPerResourceLog`, and one with false becomes a
        // `ProcessStatusPerResourceLog`.
        if (statusEvent.isQueued()) {
            pl = new ProcessQueuedPerResourceLog(statusEvent.getToken(),
                    statusEvent.getNode(),
                    statusEvent.getTaskInstance(),
                    statusEvent.getResourceGroup(),
                    statusEvent.getResource(),
                    statusEvent.getStartTime(),
                    statusEvent.getEndTime(),
                    statusEvent.getOperationalStatus(),
                    statusEvent.getAdminStatus());
        } else {
            pl =
                    new ProcessStatusPerResourceLog(statusEvent.getToken(),
                            statusEvent.getNode(),
                            statusEvent.getTaskInstance(),
                            statusEvent.getResourceGroup(),
                            statusEvent.getResource(),
                            statusEvent.getStartTime(),
                            statusEvent.getEndTime(),
                            statusEvent.getOperationalStatus(),
                            statusEvent.getAdminStatus());
        }

        // Both branches assign `pl`, so the value returned here is never null.
        return pl;
    }
}
