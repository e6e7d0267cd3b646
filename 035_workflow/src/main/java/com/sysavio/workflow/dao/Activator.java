package com.sysavio.workflow.dao;

import com.sysavio.workflow.dao.hibernate.HibernateUtil;

/**
 * Starts Hibernate when the module starts and closes it when the module stops
 */
public class Activator {
	
	public void start() {
		HibernateUtil.initialize(); // throws ExceptionInInitializerError on error, which bubbles up
	}

	public void stop() {
            // Calling stop is harmless when start failed, because close() skips a null factory.
            HibernateUtil.close();
	}

}
