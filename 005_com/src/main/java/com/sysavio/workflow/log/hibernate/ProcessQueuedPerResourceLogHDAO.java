/*
 * Saves queued per-resource log entries through the generic Hibernate DAO, each save in its own
 * transaction on the DAO's session.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IProcessQueuedPerResourceLogDAO;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.logging.log.ProcessLog;

public class ProcessQueuedPerResourceLogHDAO extends HibernateDAO<ProcessQueuedPerResourceLog, Long> implements IProcessQueuedPerResourceLogDAO {

	private static final Logger logger = Logger.getLogger(ProcessQueuedPerResourceLogHDAO.class);
	
	public ProcessQueuedPerResourceLogHDAO(Session session) {
		super(ProcessQueuedPerResourceLog.class, session);
	}

	/**
	 * {@inheritDoc}
	 */
	public ProcessLog store(ProcessQueuedPerResourceLog entity) {
		ProcessQueuedPerResourceLog newEntity = null;
		Session session = this.getSession();
		try {
			session.beginTransaction();
			// An id above zero is taken to mean the entry is already stored, so it is updated;
			// zero or negative ids create a new row.
			if (entity.getId() > 0) {
				newEntity = super.update(entity);
			}
			else {
				newEntity = super.create(entity);
			}
			session.getTransaction().commit();
		}
		catch (Exception ex) {
			logger.error("Could not insert the ProcessQueuedPerResourceLog", ex);
			// On any failure the error is logged, the transaction is rolled back and null is
			// returned in place of the entity.
			session.getTransaction().rollback();
		}
		finally {
			// The session is closed whatever the outcome.
			session.close();
		}

		return newEntity;		
	}
	
}
