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
	 * Saves every log in one transaction. The session is then flushed and closed, even on failure,
	 * so the DAO serves one call. Null or empty input returns without touching the session.
	 */
	public void create(Collection<ProcessLog> processLogs) {
		if (processLogs == null || processLogs.isEmpty()) {
			return;
		}
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			for (Object o : processLogs) {
				session.saveOrUpdate(o);
			}
			transaction.commit();
		} finally {
			session.flush();
			session.close();
		}
	}
	
}
