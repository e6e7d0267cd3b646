/*
 * Reads and writes WorkflowMessageLog rows, the messages attached to a workflow node log. Two
 * lookups page through messages: one by workflow node log id using Criteria, and one by a jBPM
 * NodeLog id through HQL that first resolves that jBPM log to the matching workflow node log; each
 * has a count partner. Every method opens its own session, stores it in the field read by
 * getSession, and closes it before returning, and failures are logged and turned into null or -1
 * rather than thrown.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IWorkflowMessageLogDAO;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.util.SortingOrder;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * @class WorkflowMessageLogHDAO
 * 
 * @description The Data Access Object for the WorkflowMessageLog entity. 
 * 
 */

public class WorkflowMessageLogHDAO extends HibernateDAO<WorkflowMessageLog, Long>
		implements IWorkflowMessageLogDAO {

	private static final Logger logger = Logger.getLogger(WorkflowMessageLogHDAO.class);
	
	private Session session;
	
	@Override
	protected Session getSession() {
		return this.session;
	}

	 /**
	  * Constructor to pass the WorkflowMessageLog class to the HibernateDAO superclass
	  */
	public WorkflowMessageLogHDAO() {
		super(WorkflowMessageLog.class, null);
	}
	
	

	/**
	 * Returns at most numRecords messages starting at row startingRecordNum of the ordered result,
	 * or null if anything fails, including a rejected sort column.
	 */
	public List<WorkflowMessageLog> findByJBPMNodeLogID(long jbpmNodeLogID, int numRecords, int startingRecordNum,
			String sortColumn, SortingOrder sortOrder) {
		
		List<WorkflowMessageLog> workflowMessageLogs = null;
		
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			logger.debug("Retrieving the message logs associated with jbpmNodeLog - ID: " + jbpmNodeLogID);
			String sortOrderStr;
			
			// Any value other than ASCENDING, null included, sorts descending.
			if (sortOrder == SortingOrder.ASCENDING)
				sortOrderStr = "asc";
			else
				sortOrderStr = "desc";
			
			// the sort column goes into the query text, so only property paths are accepted
			if (sortColumn != null && !sortColumn.matches("[\\w.]+"))
				throw new IllegalArgumentException("Invalid sort column: " + sortColumn);
			
			// Example: sortColumn "id" with ASCENDING appends " order by id asc" to the select
			// built below.
			String query = buildFindByJBPMNodeLogIDQuery(jbpmNodeLogID, false) + " order by " + sortColumn + " " + sortOrderStr;
			
			Query q = session.createQuery(query).setMaxResults(numRecords).setFirstResult(startingRecordNum);
			workflowMessageLogs = (List<WorkflowMessageLog>) q.list();
			
		}catch(Exception ex){
			logger.error("Could not get message logs associated with jbpmNodeLog - ID: " + jbpmNodeLogID, ex);
		}finally{
			session.close();
		}
		
		return workflowMessageLogs;
	}

	/**
	 * Counts the messages findByJBPMNodeLogID pages through, using the same subquery; returns -1
	 * when the query fails.
	 */
	public int countByJBPMNodeLogID(long jbpmNodeLogID) {
		
		int result;
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			logger.debug("Finding the count of message logs associated with nodelog - jbpmNodeLogID: " + jbpmNodeLogID);
			String query = buildFindByJBPMNodeLogIDQuery(jbpmNodeLogID, true);
			Query q = session.createQuery(query);
			result = ((Integer)q.uniqueResult()).intValue();
			
		}catch(Exception ex){
			logger.error("Could not get count of message logs associated with nodelog - jbpmNodeLogID: " + jbpmNodeLogID, ex);
			result = -1;
			
		}finally{
			session.close();
		}
		
		return result;
		
	}
	
	/**
	 * The subquery picks the highest WorkflowNodeLog id that shares token and node with jBPM
	 * NodeLog jbpmNodeLogID and is lower than that id, that is, the workflow log written last
	 * before it. Example: NodeLog 50 with workflow logs 12, 40 and 55 for the same token and node
	 * selects 40. With count true the select yields a row count instead of the messages; when no
	 * workflow log qualifies, no message matches.
	 */
	private String buildFindByJBPMNodeLogIDQuery(long jbpmNodeLogID, boolean count){
		
		String query = (count) ? "select count(*) " : "select m ";
		query+= "from WorkflowMessageLog m where m.nodeLog.id = (select max(wnl.id) from WorkflowNodeLog wnl, " +
				"NodeLog jnl where wnl.token = jnl.token and wnl.node = jnl.node and wnl.id < jnl.id and jnl.id = "
				+ jbpmNodeLogID + ")";
		
		return query;
		
	}

	@SuppressWarnings("unchecked")
	public WorkflowMessageLog store(WorkflowMessageLog entity){
		
		WorkflowMessageLog newEntity = null;
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			session.beginTransaction();
		
		// A positive id updates an existing row; otherwise a new row is created.
		if (entity.getId() > 0)
			newEntity = (WorkflowMessageLog)super.update(entity);
		else
			newEntity = (WorkflowMessageLog)super.create(entity);
		
		session.getTransaction().commit();
		
		}catch(Exception ex){
			logger.error("Could not insert the WorkflowMessageLog", ex);
			// The rollback is guarded so a failure there is logged as well and the session is
			// still closed in finally; store then returns null.
			try{
				session.getTransaction().rollback();
			}catch(Exception iex){
				logger.error("Could not rollback the insertion of WorkflowMessageLog", iex);
			}
		}finally{
			session.close();
		}
		
		return newEntity;
		
	}

	/**
	 * Uses a rowCount projection filtered on nodeLog.id; -1 signals a failed query.
	 */
	public int countByWorkflowNodeLogID(long workflowNodeLogID) {
		
		int result;
		
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			logger.debug("Retrieving the message logs for workflowNodeLogID: " + workflowNodeLogID);
			Criteria criteria = session.createCriteria(WorkflowMessageLog.class)
						.add(Expression.eq("nodeLog.id", workflowNodeLogID))
						.setProjection(Projections.rowCount());
						
			result = ((Integer)criteria.uniqueResult()).intValue(); 
			
			
		}catch(Exception ex){
			logger.error("Could not load the messages for workflowNodeLogID: " + workflowNodeLogID, ex);
			result = -1;
		}finally{
			session.close();
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<WorkflowMessageLog> findByWorkflowNodeLogID(long workflowNodeLogID, int numRecords, int startingRecordNum,
			String sortColumn, SortingOrder sortOrder){
		
		
		List<WorkflowMessageLog> logs;
		
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			logger.debug("Retrieving the message logs for workflowNodeLogID: " + workflowNodeLogID);
			// sortColumn is handed to Order as a property name, so it must name a
			// WorkflowMessageLog property; anything but ASCENDING sorts descending.
			Order order = null;
			if (sortOrder == SortingOrder.ASCENDING)
                order = Order.asc(sortColumn);
            else
                order = Order.desc(sortColumn);
			
			Criteria criteria = session.createCriteria(WorkflowMessageLog.class)
										 .add(Expression.eq("nodeLog.id", workflowNodeLogID))
										 .setMaxResults(numRecords)
										 .setFirstResult(startingRecordNum)
										 .addOrder(order);
			
			// Any exception, including an unknown sort property, leaves logs null.
			logs = (List<WorkflowMessageLog>)findByCriteria(criteria);
			
			
		}catch(Exception ex){
			logger.error("Could not load the messages for workflowNodeLogID: " + workflowNodeLogID, ex);
			logs = null;
        }finally{
        	session.close();
        }
		
		return logs;
	}

}
