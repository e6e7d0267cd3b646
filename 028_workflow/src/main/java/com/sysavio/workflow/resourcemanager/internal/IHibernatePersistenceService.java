/*
 * Gives access to Hibernate sessions, per-session transaction control and the DAO factory; callers
 * get the current session, begin, run DAO calls, then commit or roll back.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public interface IHibernatePersistenceService extends IResourceManagementService {
	public SessionFactory getSessionFactory();

	public Session getCurrentSession();

	public void beginTransaction(Session session);

	public void commitTransaction(Session session);

	public void rollbackTransaction(Session session);

	public DataAccessObjectFactory getDataAccessObjectFactory();
}
