/*
 * Creates the authorization manager over the shared Hibernate session factory, registers it under
 * its own service name and starts it; stop looks the manager up by its interface type and stops it
 * only if one is found.
 */
package com.sysavio.workflow.auth.boot;

import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;

import org.hibernate.SessionFactory;

public class Activator {
	public void start() {
		SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
		IAuthorizationManager service = new AuthorizationManager(sessionFactory);
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
	}
	
	public void stop() {
		IAuthorizationManager service =
			(IAuthorizationManager)ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
		if (service != null) {
			service.stop();
		}
	}
}
