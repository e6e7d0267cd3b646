/*
 * Saves per-resource status log entries through the generic Hibernate DAO, running each save in a
 * transaction on the DAO's session.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IProcessStatusPerResourceLogDAO;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.logging.log.ProcessLog;

public class ProcessStatusPerResourceLogHDAO extends HibernateDAO<ProcessStatusPerResourceLog, Long> implements IProcessStatusPerResourceLogDAO {

	private static final Logger logger = Logger.getLogger(ProcessStatusPerResourceLogHDAO.class);
	
	public ProcessStatusPerResourceLogHDAO(Session session) {
		super(ProcessStatusPerResourceLog.class, session);
	}

	/**
	 * {@inheritDoc}
	 */
	public ProcessLog store(ProcessStatusPerResourceLog entity) {
		ProcessStatusPerResourceLog newEntity = null;
		Session session = this.getSession();
		try {
			session.beginTransaction();
			
			// A positive id means the entry already exists and is updated; an id of zero or below
			// inserts it.
			if (entity.getId() > 0) {
				newEntity = super.update(entity);
			}
			else {
				newEntity = super.create(entity);
			}
			session.getTransaction().commit();
		}
		catch (Exception ex) {
			logger.error("Could not insert the WorkflowNodeLog", ex);
			// A failed save is logged and rolled back, and the method then returns null instead of
			// throwing.
			session.getTransaction().rollback();
		}
		finally {
			// Closing here runs after both commit and rollback.
			session.close();
		}

		return newEntity;		
	}
	
}
