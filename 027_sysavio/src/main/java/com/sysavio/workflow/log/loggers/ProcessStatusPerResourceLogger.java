/*
 * Turns a WorkflowProcessStatusLogEvent into a per-resource process log and saves it. match splits
 * events by process instance id modulo count. execute saves only traced events, and the queued
 * flag selects which of the two log entities is stored.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;

import java.util.EventObject;

import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

/**
 * Logs process status about resources
 */
public class ProcessStatusPerResourceLogger extends AbstractLogger {
	
	/**
	 * Constructor
	 * @param sessionFactory
	 * @param count
	 */
	public ProcessStatusPerResourceLogger(SessionFactory sessionFactory, Integer count) {
		super(sessionFactory, count);
	}

	@Override
	public boolean match(EventObject logEvent, int index) {
		
		if (! (logEvent instanceof WorkflowProcessStatusLogEvent)) {
			return false;
		}
		
		WorkflowProcessStatusLogEvent event = WorkflowProcessStatusLogEvent.class.cast(logEvent);
		// With count 3, process instance 7 gives 7 % 3 = 1, so only the drainer with index 1
		// accepts it.
		return event.getToken().getProcessInstance().getId() % count == index;	
	}

	@Override
	public void execute(EventObject eventObj) {
		
		// Unlike match, this method does no type check before casting. Callers must pass only
		// events that match has accepted; any other EventObject throws a ClassCastException here.
		WorkflowProcessStatusLogEvent event = (WorkflowProcessStatusLogEvent) eventObj;
		
		if (! event.isTrace()) {
			return;
		}
		
		save(convertToProcessStatusLog(event));
		
	}
	
	/**
	 * Convert the given WorkflowProcessStatusLogEvent to a
	 * ProcessQueuedPerResourceLog if queued, otherwise to a
	 * ProcessStatusPerResourceLog
	 * @param statusEvent
	 * @return
	 */
	private ProcessLog convertToProcessStatusLog(WorkflowProcessStatusLogEvent statusEvent) {
		
		ProcessLog pl = null;
		// Both entities get the same eight fields from the event; only the stored type differs.
		if (statusEvent.isQueued()) {
			pl = new ProcessQueuedPerResourceLog(statusEvent.getToken(), statusEvent.getNode(), statusEvent.getResourceGroup(), 
					statusEvent.getResource(), statusEvent.getStartTime(), statusEvent.getEndTime(), statusEvent.getOperationalStatus(), statusEvent.getAdminStatus());
		} else {
			pl = new ProcessStatusPerResourceLog(statusEvent.getToken(), statusEvent.getNode(), statusEvent.getResourceGroup(), 
					statusEvent.getResource(), statusEvent.getStartTime(), statusEvent.getEndTime(), statusEvent.getOperationalStatus(), statusEvent.getAdminStatus());
		}
		
		return pl;
	}

}
