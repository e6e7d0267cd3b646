/*
 * Turns WorkflowProcessStatusLogEvent objects into per-resource status log entities and saves
 * those whose token is traced. execute checks the event type, builds the entity through
 * convertToProcessStatusLog, checks the trace flag on the resulting log's token, and then passes
 * it to save. save opens a fresh Hibernate session and transaction for each call.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

public class ProcessStatusPerResourceLogger implements IWorkflowLogger {

	private SessionFactory sessionFactory;

	private static final Logger logger = Logger.getLogger(ProcessStatusPerResourceLogger.class);

	public ProcessStatusPerResourceLogger(SessionFactory sessionFactory) {

		this.sessionFactory = sessionFactory;
	}

	@Override
	public boolean match(Object logEvent) {

		return (logEvent instanceof WorkflowProcessStatusLogEvent);
	}

	@Override
	public void execute(Object eventObj) {

		if (!(eventObj instanceof WorkflowProcessStatusLogEvent)) {
			logger.debug("Not a WorkflowProcessStatusLogEvent object. Ignored.");
			return;
		}

		// The entity is built before the trace check because the token is read from the converted
		// log, not from the event.
		ProcessLog processLog = convertToProcessStatusLog((WorkflowProcessStatusLogEvent) eventObj);
		CustomToken token = CustomToken.class.cast(processLog.getToken());
		if (!token.isTrace()) {
			logger.debug(token + " not being traced, ignored");
			return;
		}

		save(processLog);
	}

	/**
	 * Picks the entity class from the event's queued flag. A queued event becomes a
	 * ProcessQueuedPerResourceLog and any other becomes a ProcessStatusPerResourceLog. Both
	 * receive the same nine event values in the same order.
	 */
	private ProcessLog convertToProcessStatusLog(WorkflowProcessStatusLogEvent statusEvent) {
		
		ProcessLog pl = null;
		if(statusEvent.isQueued()) {
			pl = new ProcessQueuedPerResourceLog(statusEvent.getToken(), statusEvent.getNode(), statusEvent.getTaskInstance(), 
				statusEvent.getResourceGroup(), statusEvent.getResource(), statusEvent.getStartTime(), statusEvent.getEndTime(), 
				statusEvent.getOperationalStatus(), statusEvent.getAdminStatus());
		} else {
			pl = new ProcessStatusPerResourceLog(statusEvent.getToken(), statusEvent.getNode(), statusEvent.getTaskInstance(), 
				statusEvent.getResourceGroup(), statusEvent.getResource(), statusEvent.getStartTime(), statusEvent.getEndTime(), 
				statusEvent.getOperationalStatus(), statusEvent.getAdminStatus());
		}
		return pl;
	}

	/**
	 * Opens, commits and closes its own session for each object; a failure is logged and rolled
	 * back rather than thrown to execute.
	 */
	private void save(Object log) {

		Session session = this.sessionFactory.openSession();
		try {
			session.beginTransaction();
			session.saveOrUpdate(log);
			session.getTransaction().commit();
			logger.debug("Stored log to database. " + log);
		} catch (Exception ex) {
			logger.error("Could not store the log", ex);
			session.getTransaction().rollback();
		} finally {
			session.close();
		}
	}
}
