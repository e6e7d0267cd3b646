package com.sysavio.workflow.log.loggers;

import org.hibernate.SessionFactory;

/**
 * Abstract implementation of a logging hdao
 */
abstract public class AbstractLogger implements IWorkflowLogger {
	
  protected SessionFactory sessionFactory;
  /**
   * Loggers route an event to the drainer whose index equals processInstanceId % count.
   */
  protected int count;
  
  /**
   * Constructor
   * @param sessionFactory
   * @param count
   */
  protected AbstractLogger(SessionFactory sessionFactory, Integer count) {
	this.sessionFactory = sessionFactory;
	this.count = count;
  }
  
  /**
   * Save the given log
   * @param log
   * @return void
   */
  protected void save(Object log) {
	// Uses the current session, so the save joins the transaction the drainer opened around the
	// batch.
	sessionFactory.getCurrentSession().saveOrUpdate(log);
  }

}
