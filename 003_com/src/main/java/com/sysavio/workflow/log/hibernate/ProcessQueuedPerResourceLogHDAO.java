/*
 * Saves ProcessQueuedPerResourceLog entities through the inherited HibernateDAO create and update
 * calls, each store call opening its own session and transaction. The session is kept in a field
 * so the getSession override hands it to those inherited calls, and it is closed before store
 * returns.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IProcessQueuedPerResourceLogDAO;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.logging.log.ProcessLog;

/**
 * @class ProcessQueuedPerResourceLogHDAO
 * 
 * @description The Data Access Object for the ProcessQueuedPerResourceLog entity. 
 * 
 */

public class ProcessQueuedPerResourceLogHDAO extends HibernateDAO<ProcessQueuedPerResourceLog, Long>
		implements IProcessQueuedPerResourceLogDAO {
	
	private static final Logger logger = Logger.getLogger(ProcessQueuedPerResourceLogHDAO.class);
	private Session session;
	
	public ProcessQueuedPerResourceLogHDAO() {
		super(ProcessQueuedPerResourceLog.class, null);
	}

	@SuppressWarnings("unchecked")
	public ProcessLog store(ProcessQueuedPerResourceLog entity){
		
		ProcessQueuedPerResourceLog newEntity = null;
		// The field is set before any inherited call so that getSession() returns this session
		// while they run.
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			session.beginTransaction();
		
		// An id above zero means an existing row and is updated; zero or a negative id creates a
		// new row.
		if (entity.getId() > 0)
			newEntity = (ProcessQueuedPerResourceLog)super.update(entity);
		else
			newEntity = (ProcessQueuedPerResourceLog)super.create(entity);
		
		session.getTransaction().commit();
		
		}catch(Exception ex){
			// Any failure is logged and rolled back, and store then returns null instead of
			// throwing.
			logger.error("Could not insert the ProcessQueuedPerResourceLog", ex);
			session.getTransaction().rollback();
			
		}finally{
			session.close();
		}
		
		return newEntity;
		
	}

	@Override
	protected Session getSession() {
		return this.session;
	}

}
