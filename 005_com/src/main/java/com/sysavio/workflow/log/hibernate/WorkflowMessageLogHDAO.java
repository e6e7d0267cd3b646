/*
 * Stores message log entries and pages through them by node log, keyed either directly by a
 * WorkflowNodeLog id or by a jBPM NodeLog id that is resolved to its WorkflowNodeLog. Every method
 * closes its session in finally and reports failure by logging and returning null or -1 instead of
 * throwing. Each count method pairs with the find method for the same key: count gives the total,
 * and find returns one page of numRecords rows starting at startingRecordNum.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IWorkflowMessageLogDAO;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.util.SortingOrder;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Data Access Object to store and retrieve the WorkflowMessageLog objects, using Hibernate
 */
public class WorkflowMessageLogHDAO extends HibernateDAO<WorkflowMessageLog, Long> implements IWorkflowMessageLogDAO {

	private static final Logger logger = Logger.getLogger(WorkflowMessageLogHDAO.class);

	// sort columns are spliced into HQL, so only plain property paths are accepted
	private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	public WorkflowMessageLogHDAO(Session session) {
		super(WorkflowMessageLog.class, session);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<WorkflowMessageLog> findByJBPMNodeLogID(long jbpmNodeLogID, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder)
	{
		Session session = this.getSession();
		try
		{
			logger.debug(new StringBuilder("Retrieving the message logs associated with jbpmNodeLog - ID: ").append(jbpmNodeLogID).toString());
			
			// A null sort column, or one with spaces, quotes or operators such as "timestamp
			// desc", returns null before any query is built; "resource.id" passes.
			if (sortColumn == null || !SORT_COLUMN_PATTERN.matcher(sortColumn).matches())
			{
				logger.error("Invalid sort column for message logs associated with jbpmNodeLog - ID: " + jbpmNodeLogID);
				return null;
			}
			
			String sortOrderStr;
			
			// Any order other than ASCENDING, null included, sorts descending.
			if (sortOrder == SortingOrder.ASCENDING)
			{
				sortOrderStr = "asc";
			}
			else
			{
				sortOrderStr = "desc";
			}
			
			String query = buildFindByJBPMNodeLogIDQuery(jbpmNodeLogID, false) 
							+ " order by " + sortColumn + " " + sortOrderStr;
			
			// setFirstResult is a zero-based row offset, so numRecords 20 with startingRecordNum
			// 40 returns the third page of 20.
			Query q = session.createQuery(query).setMaxResults(numRecords).setFirstResult(startingRecordNum);
			return q.list();
		}
		catch (Exception ex)
		{
			logger.error(new StringBuilder("Could not get message logs associated with jbpmNodeLog - ID: ").append(jbpmNodeLogID).toString(), ex);
			return null;
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int countByJBPMNodeLogID(long jbpmNodeLogID)
	{
		Session session = this.getSession();
		try
		{
			logger.debug(new StringBuilder("Finding the count of message logs associated with nodelog - jbpmNodeLogID: ").append(jbpmNodeLogID).toString());

			String query = buildFindByJBPMNodeLogIDQuery(jbpmNodeLogID, true); 
			
			Query q = session.createQuery(query);
			// Returns -1 if either the query or the cast of its single result to Integer fails.
			return (Integer) q.uniqueResult();
		}
		catch (Exception ex)
		{
			logger.error(new StringBuilder("Could not get count of message logs associated with nodelog - jbpmNodeLogID: ").append(jbpmNodeLogID).toString(), ex);
			return -1;
		}
		finally
		{
			session.close();
		}
	}
	
	/**
	 * Builds the HQL shared by find and count, selecting either the messages or their count. The
	 * subquery takes the WorkflowNodeLogs that share token and node with the given jBPM NodeLog
	 * and picks the highest id still below that NodeLog's id. For NodeLog 50 and WorkflowNodeLogs
	 * 20, 40 and 60, it picks 40. If none qualify, max is null and no message matches.
	 */
	private String buildFindByJBPMNodeLogIDQuery(long jbpmNodeLogID, boolean count) 
	{
		String query = count ? "select count(*) " : "select m "; 
		query += "from WorkflowMessageLog m where " +
			"m.nodeLog.id = (" +
			"select max(wnl.id) from WorkflowNodeLog wnl, NodeLog jnl " +
			"where wnl.token = jnl.token " +
			"and wnl.node = jnl.node " +
			"and wnl.id < jnl.id " +
			"and jnl.id = " + jbpmNodeLogID +
			")"
			;
		
		return query;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WorkflowMessageLog store(WorkflowMessageLog entity)
	{
		WorkflowMessageLog newEntity = null;
		Session session = this.getSession();
		try
		{
			session.beginTransaction();
			
			// Ids above zero are updated; any other id is created as a new row.
			if (entity.getId() > 0)
			{
				newEntity = super.update(entity);
			}
			else
			{
				newEntity = super.create(entity);
			}

			session.getTransaction().commit();
		}
		catch (Exception ex)
		{
			logger.error("Could not insert the WorkflowMessageLog", ex);
			
			// Rollback has its own try, so a failing rollback is logged instead of escaping in
			// place of the first error; null is returned either way.
			try
			{
				session.getTransaction().rollback();
			}
			catch (Exception ex2)
			{
				logger.error("Could not rollback the insertion of WorkflowMessageLog", ex2);
			}
		}
		finally
		{
			session.close();
		}

		return newEntity;
	}

	/**
	 * {@inheritDoc}
	 */
	public int countByWorkflowNodeLogID(long workflowNodeLogID)
	{
		Session session = this.getSession();
		try
		{
			logger.debug(new StringBuilder("Retrieving the message logs for workflowNodeLogID: ").append(workflowNodeLogID).toString());
			Criteria criteria = session.createCriteria(WorkflowMessageLog.class)
										.add(Expression.eq("nodeLog.id", workflowNodeLogID))
										.setProjection(Projections.rowCount());

			// Counts with the Criteria row-count projection, filtered on the id of the nodeLog
			// association; -1 signals failure.
			return (Integer) criteria.uniqueResult();
		}
		catch (Exception ex)
		{
			logger.error(new StringBuilder("Could not load the messages for workflowNodeLogID: ").append(workflowNodeLogID).toString(), ex);
			return -1;
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<WorkflowMessageLog> findByWorkflowNodeLogID(long workflowNodeLogID, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder)
	{
		Session session = this.getSession();
		try
		{
			logger.debug(new StringBuilder("Retrieving the message logs for workflowNodeLogID: ").append(workflowNodeLogID).toString());
			Order order;
			// Here sortColumn goes to Criteria as a property name rather than being spliced into
			// query text, so no pattern check is applied; any order but ASCENDING sorts
			// descending.
			if (sortOrder == SortingOrder.ASCENDING)
			{
				order = Order.asc(sortColumn);
			}
			else
			{
				order = Order.desc(sortColumn);
			}
			
			Criteria criteria = session.createCriteria(WorkflowMessageLog.class)
										.add(Expression.eq("nodeLog.id", workflowNodeLogID))
										.setMaxResults(numRecords)
										.setFirstResult(startingRecordNum)
										.addOrder(order);

			return findByCriteria(criteria);
		}
		catch (Exception ex)
		{
			logger.error(new StringBuilder("Could not load the messages for workflowNodeLogID: ").append(workflowNodeLogID).toString(), ex);
			return null;
		}
		finally
		{
			session.close();
		}
	}
}
