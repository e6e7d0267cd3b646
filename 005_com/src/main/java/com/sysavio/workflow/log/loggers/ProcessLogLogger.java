/*
 * Persists jBPM process logs carried by ProcessLogEvent objects, but only for tokens whose trace
 * flag is set. match tells the caller which events this logger accepts. execute repeats the type
 * check, unwraps the log, and writes it in its own short-lived Hibernate session and transaction.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.event.ProcessLogEvent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

public class ProcessLogLogger implements IWorkflowLogger {

	private SessionFactory sessionFactory;

	private static final Logger logger = Logger
			.getLogger(ProcessLogLogger.class);

	public ProcessLogLogger(SessionFactory sessionFactory) {

		this.sessionFactory = sessionFactory;
	}

	@Override
	public boolean match(Object logEvent) {

		return logEvent instanceof ProcessLogEvent;
	}

	@Override
	public void execute(Object eventObj) {

		if (!(eventObj instanceof ProcessLogEvent)) {
			logger.debug("Not a ProcessLogEvent object. Ignored.");
			return;
		}

		ProcessLog processLog = ((ProcessLogEvent) eventObj).getLog();
		CustomToken token = CustomToken.class.cast(processLog.getToken());
		// The log's token is cast to CustomToken, so an untraced token ends the call before any
		// session is opened.
		if (!token.isTrace()) {
			logger.debug(token + " is not being traced, ignored");
			return;
		}
		logger.debug("Storing process log to database. Process Log: "
				+ processLog);
		Session session = this.sessionFactory.openSession();
		try {
			session.beginTransaction();
			session.saveOrUpdate(processLog);
			session.getTransaction().commit();
			logger.debug("Stored process log to database. Process Log: "
					+ processLog);
		} catch (Exception ex) {
			logger.error("Could not store the ProcessLog", ex);
			// A failed store is logged and rolled back, not rethrown, so the caller never sees the
			// error.
			session.getTransaction().rollback();
		} finally {
			session.close();
		}
	}
}
