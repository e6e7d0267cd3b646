/*
 * Stores each JBPM process log event straight to the database, with no queue, as soon as it
 * arrives. `match` picks out `ProcessLogEvent` objects, and `execute` saves the wrapped
 * `ProcessLog` in its own Hibernate session and transaction.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.log.events.ProcessLogEvent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.logging.log.ProcessLog;

/**
 * {@link IWorkflowLogger} implementation for JBPM {@link ProcessLog}-based
 * events.
 * <p>
 * For {@link ProcessLogEvent} objects, the event is immediately dumped into the
 * database and not queued.
 */
public class ProcessLogLogger implements IWorkflowLogger {
    private static final Logger logger = Logger.getLogger(ProcessLogLogger.class);

    public boolean match(Object logEvent) {
        return (logEvent instanceof ProcessLogEvent);
    }

    /**
     * Other event types are only logged at debug level and dropped, so `execute` does no harm if
     * it is called without a prior `match`.
     */
    public void execute(Object eventObj) {
        if (!(eventObj instanceof ProcessLogEvent)) {
            logger.debug("Not a ProcessLogEvent object. Ignored.");
            return;
        }

        ProcessLogEvent logEvent = (ProcessLogEvent) eventObj;
        ProcessLog processLog = logEvent.getLog();

        logger.debug("Storing process log to database. Process Log: " + processLog);

        // Each call opens a fresh session and never shares it, so no state is carried from one
        // event to the next.
        Session session = HibernateContext.getContext().openSession();
        try {
            session.beginTransaction();
            session.saveOrUpdate(processLog);
            session.getTransaction().commit();

            logger.debug("Stored process log to database. Process Log: " + processLog);
        } catch (Exception ex) {
            logger.error("Could not store the ProcessLog", ex);
            // A failed save is rolled back and logged, and the exception is not rethrown, so the
            // caller never sees the failure.
            session.getTransaction().rollback();
            return;
        } finally {
            // Runs on success, on failure and on the early return alike, so the session is always
            // closed.
            session.close();
        }
    }
}
