/*
 * Starts and stops the synchronizer's back end. start builds a Hibernate session factory from the
 * classpath config, hands it to HibernateUtil, then registers and starts an Elasticsearch service
 * built on that factory. stop stops and unregisters the search and persistence services before
 * closing HibernateUtil.
 */
package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.search.elasticsearch.WFSElasticSearchService;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessSearchService;

import org.hibernate.cfg.Configuration;
import org.hibernate.impl.SessionFactoryImpl;

public class Activator {
	public void start() {
		try {
			Configuration cfg = new Configuration();
	        cfg.configure("/com/sysavio/workflow/dao/hibernate.cfg.xml");
	        SessionFactoryImpl sf = (SessionFactoryImpl)cfg.buildSessionFactory();
	        HibernateUtil.setSessionFactory(sf);
			addService(new WFSElasticSearchService(sf));
		} catch (Throwable ex) {
			// Any failure, errors included, is rethrown wrapped in this error.
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	public void stop() {
		removeService(IProcessSearchService.class);
		removeService(IPersistenceService.class);
		// Runs after both services are stopped.
		HibernateUtil.close();
	}
	
	private void addService(Service service) {
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
	}
	
	private void removeService(Class<? extends Service> clazz) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = registry.lookup(clazz);
		// A service type with nothing registered is skipped.
		if (service != null) {
			service.stop();
			registry.unregister(service);
		}
	}
}
