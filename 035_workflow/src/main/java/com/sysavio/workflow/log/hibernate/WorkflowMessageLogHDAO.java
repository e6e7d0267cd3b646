/*
 * Reads WorkflowMessageLog rows through Hibernate, either by a workflow node log id or indirectly
 * through a jBPM node log id, as sorted pages or as counts. Each public method closes the session
 * in its finally block, so an instance serves one call. Failures are logged and returned as null
 * for lists or -1 for counts, not thrown. The two jBPM-based methods share one HQL text and differ
 * only in the select clause.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.util.SortingOrder;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class WorkflowMessageLogHDAO {
	private static final Logger LOGGER = Logger.getLogger(WorkflowMessageLogHDAO.class);
	
	private Session session;
	
	public WorkflowMessageLogHDAO(Session session) {
		this.session = session;
	}
	
	@SuppressWarnings("unchecked")
	public List<WorkflowMessageLog> findByJBPMNodeLogID(long jbpmNodeLogID, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
		try {
			LOGGER.debug("Retrieving the message logs associated with jbpmNodeLog - ID: " + jbpmNodeLogID);
			
			String sortOrderStr;
			if (sortOrder == SortingOrder.ASCENDING) {
				sortOrderStr = "asc";
			} else {
				sortOrderStr = "desc";
			}
			
			// sortColumn is pasted into the HQL text, so it must be a dotted property path such as
			// nodeLog.id; a value like "id desc" is rejected. The exception is caught below, so
			// the caller gets null.
			if (!isPropertyPath(sortColumn)) {
				throw new IllegalArgumentException("Invalid sort column: " + sortColumn);
			}
			
			String query = buildFindByJBPMNodeLogIDQuery(jbpmNodeLogID, false) + " order by " + sortColumn + " " + sortOrderStr;
			// setFirstResult is a zero-based offset: startingRecordNum 20 with numRecords 10
			// returns rows 21 to 30 of the sorted result.
			Query q = session.createQuery(query).setMaxResults(numRecords).setFirstResult(startingRecordNum);
			
			return q.list();
		} catch (Exception ex) {
			LOGGER.error("Could not get message logs associated with jbpmNodeLog - ID: " + jbpmNodeLogID, ex);
			return null;
		} finally {
			session.close();
		}
	}
	
	public int countByJBPMNodeLogID(long jbpmNodeLogID) {
		try {
			LOGGER.debug("Finding the count of message logs associated with nodelog - jbpmNodeLogID: " + jbpmNodeLogID);
			String query = buildFindByJBPMNodeLogIDQuery(jbpmNodeLogID, true);
			
			Query q = session.createQuery(query);
			// count(*) comes back as a Long here; any failure yields -1 instead.
			return ((Long)q.uniqueResult()).intValue();
		} catch (Exception ex) {
			LOGGER.error("Could not get count of message logs associated with nodelog - jbpmNodeLogID: " + jbpmNodeLogID, ex);
			return -1;
		} finally {
			session.close();
		}
	}
	
	/**
	 * Accepts only non-empty, dot-separated Java identifiers. The -1 split limit keeps trailing
	 * empty parts, so "nodeLog." and "a..b" fail while "nodeLog.id" passes.
	 */
	private static boolean isPropertyPath(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		for (String part : path.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
	private String buildFindByJBPMNodeLogIDQuery(long jbpmNodeLogID, boolean count) {
		String query = (count ? "select count(*) " : "select m ");
		// Picks the WorkflowNodeLog with the same token and node as the given jBPM NodeLog and the
		// largest id below it. For NodeLog 40 and matching workflow node logs 12, 35 and 47, the
		// messages of 35 are selected; with no match, max is null and nothing is found.
		query += "from WorkflowMessageLog m where m.nodeLog.id = (select max(wnl.id) from WorkflowNodeLog wnl, NodeLog jnl where wnl.token = jnl.token and wnl.node = jnl.node and wnl.id < jnl.id and jnl.id = " + jbpmNodeLogID + ")";
		return query;
	}
	
	public int countByWorkflowNodeLogID(long workflowNodeLogID) {
		try {
			LOGGER.debug("Retrieving the message logs for workflowNodeLogID: " + workflowNodeLogID);
			Criteria criteria = session.createCriteria(WorkflowMessageLog.class)
				.add(Restrictions.eq("nodeLog.id", workflowNodeLogID))
				.setProjection(Projections.rowCount());
			return (Integer)criteria.uniqueResult();
		} catch (Exception ex) {
			LOGGER.error("Could not load the messages for workflowNodeLogID: " + workflowNodeLogID, ex);
			return -1;
		} finally {
			session.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<WorkflowMessageLog> findByWorkflowNodeLogID(long workflowNodeLogID, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
		try {
			LOGGER.debug("Retrieving the message logs for workflowNodeLogID: " + workflowNodeLogID);
			
			Order order;
			if (sortOrder == SortingOrder.ASCENDING) {
				// Criteria takes the property name directly; an unknown name fails at query time
				// and is caught below, giving null.
				order = Order.asc(sortColumn);
			} else {
				order = Order.desc(sortColumn);
			}
			
			Criteria criteria = session.createCriteria(WorkflowMessageLog.class)
				.add(Restrictions.eq("nodeLog.id", workflowNodeLogID))
				.setMaxResults(numRecords)
				.setFirstResult(startingRecordNum)
				.addOrder(order);
			return criteria.list();
		} catch (Exception ex) {
			LOGGER.error("Could not load the messages for workflowNodeLogID: " + workflowNodeLogID, ex);
			return null;
		} finally {
			session.close();
		}
	}
}
