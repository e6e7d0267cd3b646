/*
 * Lazily created, process-wide factory for the log DAOs: the first call to getDefaultFactory
 * builds a Hibernate-backed factory, and later calls return that same instance.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.log.hibernate.HibernateDAOFactory;

public abstract class AbstractDAOFactory {
	private static AbstractDAOFactory defaultFactory = null;
	
	/**
	 * Synchronized so that concurrent first callers cannot each create their own factory.
	 */
	public static synchronized AbstractDAOFactory getDefaultFactory() {
	  if(defaultFactory == null)
	    defaultFactory = new HibernateDAOFactory();
	  
	  return defaultFactory;
	}
	
	// Define one method for each entity, or aggregate, that
	// requires DAO operations.
	public abstract IWorkflowNodeLogDAO getWorkflowNodeLogDAO();
	
	public abstract IWorkflowMessageLogDAO getWorkflowMessageLogDAO();
	
	public abstract IProcessQueuedPerResourceLogDAO getProcessQueuedPerResourceLogDAO();
  
	public abstract IProcessStatusPerResourceLogDAO getProcessStatusPerResourceLogDAO();
}
