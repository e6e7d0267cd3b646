/*
 * Fetches the next value of a named database sequence with a native SQL query and converts it to a
 * long. It opens a session from whatever session factory was set beforehand, so subclasses only
 * supply the sequence name.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.core.util.SessionUtils;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DBSequenceIdentityGenerator {
	
	private SessionFactory sessionFactory;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory builder) {
		this.sessionFactory = builder;
	}

	public long queryId(String sequenceName){
		Session session = SessionUtils.getSession(sessionFactory);
		try{
			Query q = session.createSQLQuery("select nextval('"  + sequenceName+ "')");
			return HibernateTemplate.toLong(q.uniqueResult());
		}
		finally{
			// The session is closed whether the query and conversion succeed or throw.
			SessionUtils.closeSession(session);
		}
	}
}
