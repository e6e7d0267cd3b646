/*
 * Turns a WorkflowProcessStatusLogEvent into a per-resource process log entity and passes it to
 * LogUtil.storeProcessLog to be stored. match and execute test the same event type.
 * convertToProcessStatusLog chooses the entity class from the event's queued flag.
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
	
	@Override
	public boolean match(Object logEvent) {
		return logEvent instanceof WorkflowProcessStatusLogEvent;
	}

	@Override
	public void execute(Object eventObj) {
		// A non-matching event is logged at debug level and dropped, and nothing is stored.
		if (eventObj instanceof WorkflowProcessStatusLogEvent == false) {
			logger.debug("Not a WorkflowProcessStatusLogEvent object. Ignored.");
			return;
		}
		ProcessLog processLog = convertToProcessStatusLog((WorkflowProcessStatusLogEvent)eventObj);
		LogUtil.storeProcessLog(processLog);
	}
	
	private ProcessLog convertToProcessStatusLog(WorkflowProcessStatusLogEvent statusEvent) {
		ProcessLog pl = null;
		// A queued event becomes a ProcessQueuedPerResourceLog and any other event becomes a
		// ProcessStatusPerResourceLog. Both constructors take the same nine event fields in the
		// same order, so only the stored entity type differs.
		if (statusEvent.isQueued())
			pl = new ProcessQueuedPerResourceLog(statusEvent.getToken(), statusEvent.getNode(), 
					statusEvent.getTaskInstance(),statusEvent.getResourceGroup(), statusEvent.getResource(), statusEvent.getStartTime(),
					statusEvent.getEndTime(), statusEvent.getOperationalStatus(), statusEvent.getAdminStatus());
		else
			pl = new ProcessStatusPerResourceLog(statusEvent.getToken(), statusEvent.getNode(), 
					statusEvent.getTaskInstance(),statusEvent.getResourceGroup(), statusEvent.getResource(), statusEvent.getStartTime(),
					statusEvent.getEndTime(), statusEvent.getOperationalStatus(), statusEvent.getAdminStatus());
		return pl;
	}

}
