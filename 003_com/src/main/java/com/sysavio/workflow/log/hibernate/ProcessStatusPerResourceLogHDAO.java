/*
 * Saves ProcessStatusPerResourceLog entities through the inherited HibernateDAO create and update
 * calls, opening a fresh session and transaction on each store call. That session is placed in a
 * field so the getSession override returns it to the inherited calls, and it is always closed
 * before store returns.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IProcessStatusPerResourceLogDAO;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.logging.log.ProcessLog;

/**
 * @class ProcessStatusPerResourceLogHDAO
 * 
 * @description The Data Access Object for the ProcessStatusPerResourceLog entity. 
 * 
 */

public class ProcessStatusPerResourceLogHDAO extends HibernateDAO<ProcessStatusPerResourceLog, Long>
		implements IProcessStatusPerResourceLogDAO {
	
	private static final Logger logger = Logger.getLogger(ProcessStatusPerResourceLogHDAO.class);
	private Session session;
	
	public ProcessStatusPerResourceLogHDAO() {
		super(ProcessStatusPerResourceLog.class, null);
	}

	@SuppressWarnings("unchecked")
	public ProcessLog store(ProcessStatusPerResourceLog entity){
		
		ProcessStatusPerResourceLog newEntity = null;
		// Assigned to the field first so getSession() yields this session during update or create.
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			session.beginTransaction();
		
		// Positive ids are treated as existing rows and updated; any other id creates a new row.
		if (entity.getId() > 0)
			newEntity = (ProcessStatusPerResourceLog)super.update(entity);
		else
			newEntity = (ProcessStatusPerResourceLog)super.create(entity);
		
		session.getTransaction().commit();
		
		}catch(Exception ex){
			// After logging, the transaction is rolled back and null is returned rather than an
			// exception.
			logger.error("Could not insert the WorkflowNodeLog", ex);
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
