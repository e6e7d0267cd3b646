package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.log.AbstractDAOFactory;
import com.sysavio.workflow.log.IProcessQueuedPerResourceLogDAO;
import com.sysavio.workflow.log.IProcessStatusPerResourceLogDAO;
import com.sysavio.workflow.log.IWorkflowMessageLogDAO;
import com.sysavio.workflow.log.IWorkflowNodeLogDAO;

import org.hibernate.SessionFactory;

/**
 * Hibernate implementation for the abstract DAOFactory. Used to create Hibernate implementation of the IDAO objects on demand.
 */
public class HibernateDAOFactory extends AbstractDAOFactory {

	/**
	 * Each DAO getter opens a new session. The shown DAO methods close their session in finally,
	 * so each DAO instance serves one call, and callers fetch a fresh DAO per operation.
	 */
	private SessionFactory sessionFactory;
	
	/**
	 * Constructor that takes a hibernate sessionFactory to generate the individual DAO implementations
	 * 
	 * @param sessionFactory
	 * 				Hibernate session factory
	 */
	public HibernateDAOFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * @return the sessionFactory
	 */
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IWorkflowNodeLogDAO getWorkflowNodeLogDAO() {
		// A new session on every call, so no two DAOs share a session or its transaction.
		return new WorkflowNodeLogHDAO(sessionFactory.openSession());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IWorkflowMessageLogDAO getWorkflowMessageLogDAO() {
		return new WorkflowMessageLogHDAO(sessionFactory.openSession());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IProcessQueuedPerResourceLogDAO getProcessQueuedPerResourceLogDAO() {
		return new ProcessQueuedPerResourceLogHDAO(sessionFactory.openSession());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IProcessStatusPerResourceLogDAO getProcessStatusPerResourceLogDAO() {
		return new ProcessStatusPerResourceLogHDAO(sessionFactory.openSession());
	}
}
