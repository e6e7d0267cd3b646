/*
 * Keeps one static SessionFactory for the whole JVM. initialize() builds it from the classpath
 * config resource, getSessionFactory() returns it, and close() releases it. Before initialize or
 * after close, getSessionFactory returns null.
 */
package com.sysavio.workflow.dao.hibernate;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the shared Hibernate SessionFactory, built explicitly through initialize()
 * 
 */
public class HibernateUtil { 
    
    private static SessionFactory sessionFactory;
    
    private static final String HIBERNATE_CONFIG_RESOURCE = "/com/sysavio/workflow/dao/hibernate.cfg.xml";    
    
    /**
     * Builds the SessionFactory from the Hibernate configuration resource
     */
    public static void initialize() {
        try {        	
        	Configuration configuration = new Configuration();
        	configuration.configure(HIBERNATE_CONFIG_RESOURCE);
        	
        	sessionFactory = configuration.buildSessionFactory();
        } catch (Throwable ex) {
          // Any Throwable is rewrapped as ExceptionInInitializerError, and the field keeps its
          // previous value because the assignment never ran.
          throw new ExceptionInInitializerError(ex);
        }    	
    }
    
    public static SessionFactory getSessionFactory() {
         return sessionFactory;
    }
    
    public static void setSessionFactory(SessionFactory sessionFactory) {
    	HibernateUtil.sessionFactory = sessionFactory;
    }

	public static void close() {
		// The null check makes a second close do nothing instead of closing twice.
		if (null != sessionFactory){
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}
