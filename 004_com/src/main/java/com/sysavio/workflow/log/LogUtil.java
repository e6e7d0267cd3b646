/*
 * Static helpers that persist log entities by fetching the matching DAO from the default factory
 * and returning whatever that DAO's store returns.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;

import org.jbpm.logging.log.ProcessLog;

public class LogUtil {
	
	public static WorkflowNodeLog storeWorkflowNodeLog(WorkflowNodeLog nodeLog) {
		// The factory is fetched on each call, so the first store creates the Hibernate factory if
		// nothing else has done so yet.
		IWorkflowNodeLogDAO wfsNodeLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowNodeLogDAO();
		WorkflowNodeLog nodeLogNew = wfsNodeLogDAO.store(nodeLog);
		return nodeLogNew;
	}
	
	public static WorkflowMessageLog storeMessageLog(WorkflowMessageLog messageLog) {
	  IWorkflowMessageLogDAO wfsMessageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
    WorkflowMessageLog messageLogNew = wfsMessageLogDAO.store(messageLog);
    return messageLogNew;
	}
	
	/**
	 * Dispatches on the runtime type: status-per-resource and queued-per-resource logs each go to
	 * their own DAO; any other ProcessLog, or null, is not stored, and null is returned.
	 */
	public static ProcessLog storeProcessLog(ProcessLog processLog) {
	  ProcessLog newProcessLog = null;
    if(processLog instanceof ProcessStatusPerResourceLog) {
      IProcessStatusPerResourceLogDAO processLogDAO = AbstractDAOFactory.getDefaultFactory().getProcessStatusPerResourceLogDAO();
      newProcessLog = processLogDAO.store((ProcessStatusPerResourceLog)processLog);
    } else if(processLog instanceof ProcessQueuedPerResourceLog) {
      IProcessQueuedPerResourceLogDAO processLogDAO = AbstractDAOFactory.getDefaultFactory().getProcessQueuedPerResourceLogDAO();
      newProcessLog = processLogDAO.store((ProcessQueuedPerResourceLog)processLog);
    }
    return newProcessLog;
	}
	
}
