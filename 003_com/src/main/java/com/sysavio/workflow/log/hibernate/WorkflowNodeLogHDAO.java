/*
 * Stores WorkflowNodeLog entities and finds the one still current for a jBPM token and node.
 * Finding takes two HQL queries in one session: the latest jBPM NodeLog id for the pair, then the
 * latest WorkflowNodeLog id above it. store and the finder each open a session, keep it in the
 * field that getSession returns, and close it before returning.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.log.IWorkflowNodeLogDAO;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * @class WorkflowNodeLogHDAO
 * 
 * @description The Data Access Object for the WorkflowNodeLog entity. 
 * 
 */

public class WorkflowNodeLogHDAO extends HibernateDAO<WorkflowNodeLog, Long>
		implements IWorkflowNodeLogDAO {
	
	private static final Logger logger = Logger.getLogger(WorkflowNodeLogHDAO.class);
	private Session session;
	
	public WorkflowNodeLogHDAO() {
		super(WorkflowNodeLog.class, null);
		
	}

	
	/**
	 * Returns a WorkflowNodeLog holding only the found id, or null when none qualifies or a query
	 * fails. Example: with jBPM NodeLog ids up to 50 and workflow logs 40 and 55, it returns 55;
	 * with only 40 it returns null, since that log predates the last jBPM log. token and node must
	 * be non-null, as their ids are read before the try.
	 */
	public WorkflowNodeLog findCurrentByTokenAndNode(Token token, Node node) {
		
		WorkflowNodeLog log = null;
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		logger.debug("Retreiving the current workflow node log for tokenId: " + token.getId() + 
					 " nodeId: " + node.getId());
		
		
		 try{
			 Long logID = null;
			 
			//First get the last jbpm nodelog to set as a reference point whether we should need to find the last workflow node log
			// or the one existing
			 Query nlQuery = session.createQuery(buildLatestJBPMNodeLogQuery(node, token));
			 Object obj = nlQuery.uniqueResult();
			
			// No jBPM log yet gives -1, so any workflow log with an id above -1 for the pair can
			// match.
			logID = (obj != null) ? (Long)obj : -1;
			
			Query wnlQuery = session.createQuery(buildFindCurrentByTokenAndNodeQuery(node, token, logID));
			obj = wnlQuery.uniqueResult();
			if (obj != null){
				log = new WorkflowNodeLog(((Long)obj).longValue());
			}
			 
            logger.debug(token + ", log id " + obj);  

		 }catch(Exception ex){
			 logger.error("Could not get the current workflow node log for tokenId: " + token.getId() + 
					 " nodeId: " + node.getId(),ex);
			}finally{
				session.close();
			}

		return log;
	}
	
	
	private String buildFindCurrentByTokenAndNodeQuery(Node node, Token token, long logID){
		
		String query = "select max(wnl.id) from WorkflowNodeLog wnl where wnl.node.id = " + node.getId() +
		" and wnl.token.id = " + token.getId() + " and wnl.id > " + logID;
		
		return query;

	}
	
	private String buildLatestJBPMNodeLogQuery(Node node, Token token){
		
		String query = "select max(nl.id) from NodeLog nl where nl.node.id = " + node.getId() +
						" and nl.token.id = " + token.getId();
		
		return query;
		
	}

	public WorkflowNodeLog store(WorkflowNodeLog entity){
		
		WorkflowNodeLog newEntity = null;
		Session session = HibernateContext.getContext().openSession();
		((this.session)) = session;
		
		try{
			session.beginTransaction();
		
		// A positive id means update, otherwise create; failures are rolled back and null is
		// returned.
		if (entity.getId() > 0)
			newEntity = (WorkflowNodeLog)super.update(entity);
		else
			newEntity = (WorkflowNodeLog)super.create(entity);
		
		session.getTransaction().commit();
		
		}catch(Exception ex){
			logger.error("Could not store the WorkflowNodeLog", ex);
			session.getTransaction().rollback();
			
		}finally{
			session.close();
		}
		
		return newEntity;
		
	}


	@Override
	protected Session getSession() {
		return this.session;
	}
	

}
