package com.sysavio.workflow.log.hibernate;

import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.logging.log.ProcessLog;

/**
 * Class is used to save process logs.
 * 
 */
public class ProcessLogHDAO {
	private Session session;

	public ProcessLogHDAO(Session session) {
		this.session = session;
	}

	/**
	 * Saves every log in one transaction, rolled back on failure. The session is then flushed (after a commit)
	 * and closed, even on failure,
	 * so the DAO serves one call. Null or empty input closes the session and returns.
	 */
	public void create(Collection<ProcessLog> processLogs) {
		if (processLogs == null || processLogs.isEmpty()) {
			session.close();
			return;
		}
		Transaction transaction = null;
		boolean committed = false;
		try {
			transaction = session.beginTransaction();
			for (Object o : processLogs) {
				session.saveOrUpdate(o);
			}
			transaction.commit();
			committed = true;
		} catch (RuntimeException e) {
			if (transaction != null) {
				transaction.rollback();
			}
			throw e;
		} finally {
			if (committed) {
				session.flush();
			}
			session.close();
		}
	}
	
}
