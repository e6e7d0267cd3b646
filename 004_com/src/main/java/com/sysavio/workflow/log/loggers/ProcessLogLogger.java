/*
 * Saves the jBPM ProcessLog carried by a ProcessLogEvent to the database, using its own Hibernate
 * session and transaction, and rolls back on failure.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.log.events.ProcessLogEvent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.logging.log.ProcessLog;

public class ProcessLogLogger implements IWorkflowLogger {
	private static final Logger logger = Logger.getLogger(ProcessLogLogger.class);
	
	@Override
	public boolean match(Object logEvent) {
		return logEvent instanceof ProcessLogEvent;
	}

	@Override
	public void execute(Object eventObj) {
		// execute does not rely on match having been called first; any other event type is only
		// logged and then skipped.
		if (eventObj instanceof ProcessLogEvent == false) {
			logger.debug("Not a ProcessLogEvent object. Ignored.");
			return;
		}
		ProcessLog processLog = ((ProcessLogEvent)eventObj).getLog();
		logger.debug("Storing process log to database. Process Log: " + processLog);
        // A new session is opened for each event, and the finally block closes it on success and
        // on failure.
        Session session = HibernateContext.getContext().openSession();
        try {
            session.beginTransaction();
            session.saveOrUpdate(processLog);
            session.getTransaction().commit();
            logger.debug("Stored process log to database. Process Log: " + processLog);
        }
        catch (Exception ex) {
        	logger.error("Could not store the ProcessLog", ex);
        	// The exception is not rethrown. After the rollback the method returns normally,
        	// unless the rollback itself throws.
        	session.getTransaction().rollback();
        	return;
        }
        finally {
        	session.close();
        }
	}

}
