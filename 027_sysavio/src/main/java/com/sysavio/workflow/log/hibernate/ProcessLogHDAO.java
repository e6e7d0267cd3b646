/*
 * Saves a batch of jBPM process logs with saveOrUpdate inside one Hibernate transaction. The
 * constructor's session is closed on every path, including empty input, so it cannot be used after
 * one create call.
 */
package com.sysavio.workflow.log.hibernate;

import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.logging.log.ProcessLog;

public class ProcessLogHDAO {
	
	private Session session;

	public ProcessLogHDAO(Session session) {
		this.session = session;
	}
	
	public void create(Collection<ProcessLog> processLogs) {
		// A null or empty collection closes the session and returns early.
		if (processLogs == null || processLogs.isEmpty()) {
			session.close();
			return;
		}
		Transaction tx = null;
		try {
            tx = session.beginTransaction();
            
            for (Object processLog : processLogs) {
                session.saveOrUpdate(processLog);
            }
            tx.commit();
		} catch (RuntimeException e) {
			if (tx != null) {
				// A runtime failure rolls back the whole batch, so no partial set is committed;
				// the exception is rethrown after finally closes the session.
				tx.rollback();
			}
			throw e;
		} finally {
			session.close();
		}
	}


}
