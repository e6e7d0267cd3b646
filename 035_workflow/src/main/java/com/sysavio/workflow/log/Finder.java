/*
 * Hibernate queries the log sync uses to pick process instances and check token logs. Each method
 * opens its own session and closes it in a finally block, so no session outlives a call.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class Finder {
	
	/**
	 * HQL with descending id order. Paired with setMaxResults(1), it yields the highest id among
	 * processes started before the date.
	 */
	private final static String QUERY = "select p.id from WorkflowProcess p where p.start < :date order by p.id desc";
	/**
	 * Native SQL on the jBPM log table, counting a token's rows whose leave time is at or after
	 * the date.
	 */
	private final static String LATEST_RESOURCE_LOG_QUERY = "select count(*) from JBPM_LOG where TOKEN_ = :tokenId and LEAVE_ >= :date";
	
	private SessionFactory sessionFactory;
	
	public Finder(SessionFactory factory){
		sessionFactory = factory;
	}
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * Returns 0 when no process started before the date.
	 */
	public long findBefore(Date date) {

		Session session = null;
		try {
			session = sessionFactory.openSession();
			
			Query query = session.createQuery(QUERY);
			query.setParameter("date", date).setMaxResults(1);

			Long id = (Long)query.uniqueResult();

			return id == null ? 0 : id;
		} finally {
			if(session != null){
				session.close();
			}
		}
	}


	/**
	 * Restrictions.between includes both ends, so a process updated exactly at start or end is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> findUpdatedBetween(Date start, Date end){
		Session session = null;
		try {
			session = sessionFactory.openSession();
			Criteria criteria = session.createCriteria(WorkflowProcess.class)
					.add(Restrictions.between("updateDate", start, end))
					.setProjection(Projections.property("id"));
			return criteria.list();
		} finally {
			if(session != null){
				session.close();
			}
		}
	}

	/**
	 * Same inclusive window as findUpdatedBetween, narrowed to processes whose status is CANCELLED
	 * or COMPLETED.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> findCompletedOrCancelledBetween(Date start, Date end) {
		Session session = null;
		try {
			session = sessionFactory.openSession();
			Criteria criteria = session.createCriteria(WorkflowProcess.class)
					.add(Restrictions.between("updateDate", start, end))
					.add(Restrictions.in("status", new ProcessStatus[]{ProcessStatus.CANCELLED, ProcessStatus.COMPLETED}))
					.setProjection(Projections.property("id"));
			return criteria.list();
		} finally {
			if(session != null) {
				session.close();
			}
			
		}
	}

	public int getLogCountAfter(Long tokenId, Date start) {
		Session session = null;
		int count = 0;
		try {
			session = sessionFactory.openSession();
			Query query = session.createSQLQuery(LATEST_RESOURCE_LOG_QUERY);
			query.setParameter("tokenId", tokenId);
			query.setParameter("date", start);
			// The result is cast to Number because the Java type of a native count(*) depends on
			// the JDBC driver.
			count = ((Number)query.uniqueResult()).intValue();
		} finally {
			if (session != null) {
				session.close();
			}
		}	
		return count;
	}

}
