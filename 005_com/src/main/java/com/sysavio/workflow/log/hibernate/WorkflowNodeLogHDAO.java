/*
 * Stores WorkflowNodeLog entries and finds, for a token at a node, the newest entry whose id is
 * above jBPM's latest NodeLog id for that same token and node. Both lookups run on the DAO's
 * session, which each public method closes when it is done.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IWorkflowNodeLogDAO;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Data Access Object to store the WorkflowNodeLog objects, using Hibernate
 */
public class WorkflowNodeLogHDAO extends HibernateDAO<WorkflowNodeLog, Long> implements IWorkflowNodeLogDAO {

	private static final Logger logger = Logger.getLogger(WorkflowNodeLogHDAO.class);

	public WorkflowNodeLogHDAO(Session session) {
		super(WorkflowNodeLog.class, session);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WorkflowNodeLog findCurrentByTokenAndNode(Token token, Node node)
	{
		WorkflowNodeLog log = null;
		
		Session session = this.getSession();
		// Token and node must be non-null: this log line dereferences both outside the try, so a
		// null throws instead of returning null.
		logger.debug(new StringBuilder("Retreiving the current workflow node log for tokenId: ").append(token.getId()).append(" nodeId: ").append(node.getId()).toString());
		try
		{
			Query nlQuery = session.createQuery(buildLatestJBPMNodeLogQuery(node, token));
			Object obj = nlQuery.uniqueResult();
			// With no NodeLog yet, -1 lets the next query accept any WorkflowNodeLog id. For
			// NodeLogs 30 and 50 and WorkflowNodeLogs 20, 40 and 60, this gives 50 and then 60.
			long nodeLogID = (obj != null) ? (Long) obj : -1; 
			Query wnlQuery = session.createQuery(buildFindCurrentByTokenAndNodeQuery(node, token, nodeLogID));
			
			obj = wnlQuery.uniqueResult();
			
			if (obj != null)
			{
				// The result carries only the id and a fresh date, with node and token left unset.
				// When no WorkflowNodeLog id is above the NodeLog id, max yields null and null is
				// returned.
				log = new WorkflowNodeLog((Long) obj);
			}

			logger.debug(token + ", log id " + obj);
		}
		catch (Exception ex)
		{
			logger.error(new StringBuilder("Could not get the current workflow node log for tokenId: ").append(token.getId()).append(" nodeId: ").append(node.getId()).toString(), ex);
		}
		finally
		{
			session.close();
		}
		
		return log;
	}

	private String buildFindCurrentByTokenAndNodeQuery(Node node, Token token, long nodeLogID) 
	{
		String query = "select max(wnl.id) from WorkflowNodeLog wnl " +
						"where wnl.node.id = " + node.getId() +
						" and wnl.token.id = " + token.getId() +
						" and wnl.id > " + nodeLogID ;
		
		return query;
	}

	private String buildLatestJBPMNodeLogQuery(Node node, Token token) 
	{
		String query = "select max(nl.id) from NodeLog nl where nl.node.id = " + node.getId() 
						+ " and nl.token.id = " + token.getId();
		
		return query;
	}

	/**
	 * {@inheritDoc}
	 */
	public WorkflowNodeLog store(WorkflowNodeLog entity) {
		WorkflowNodeLog newEntity = null;
		Session session = this.getSession();
		try {
			session.beginTransaction();
			
			// Ids above zero update an existing row; others insert a new one.
			if (entity.getId() > 0) {
				newEntity = super.update(entity);
			}
			else {
				newEntity = super.create(entity);
			}
			session.getTransaction().commit();
		}
		catch (Exception ex) {
			logger.error("Could not store the WorkflowNodeLog", ex);
			// A failure is logged and rolled back, and null is returned.
			session.getTransaction().rollback();
		}
		finally {
			session.close();
		}

		return newEntity;
	}
}
