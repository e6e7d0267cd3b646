/*
 * Finds the workflow node log that is current for a jBPM token at a node, meaning one written
 * after the latest jBPM NodeLog for that pair. It runs two max-id queries in turn and wraps only
 * the resulting id in a new WorkflowNodeLog.
 */
package com.sysavio.workflow.log.hibernate;

import com.sysavio.workflow.log.entities.WorkflowNodeLog;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class WorkflowNodeLogHDAO {
	private static final Logger LOGGER = Logger.getLogger(WorkflowNodeLogHDAO.class);
	
	private Session session;
	
	public WorkflowNodeLogHDAO(Session session) {
		this.session = session;
	}
	
	public WorkflowNodeLog findCurrentByTokenAndNode(Token token, Node node) {
		WorkflowNodeLog log = null;
		LOGGER.debug("Retreiving the current workflow node log for tokenId: " + token.getId() + " nodeId: " + node.getId());
		try {
			Query nlQuery = session.createQuery(buildLatestJBPMNodeLogQuery(node, token));
			Object obj = nlQuery.uniqueResult();
			// With no NodeLog for the pair, -1 lets every WorkflowNodeLog id qualify below. For
			// example, a latest NodeLog of 40 and workflow node logs 35 and 47 give 47; with only
			// 35, max is null and null is returned.
			long nodeLogID = (obj != null ? ((Long)obj).longValue() : -1);
			
			Query wnlQuery = session.createQuery(buildFindCurrentByTokenAndNodeQuery(node, token, nodeLogID));
			
			obj = wnlQuery.uniqueResult();
			if (obj != null) {
				log = new WorkflowNodeLog(((Long)obj).longValue());
			}
			
			LOGGER.debug(token + ", log id " + obj);
		} catch (Exception ex) {
			LOGGER.error("Could not get the current workflow node log for tokenId: " + token.getId() + " nodeId: " + node.getId(), ex);
		}
		
		return log;
	}
	
	private String buildFindCurrentByTokenAndNodeQuery(Node node, Token token, long nodeLogID) {
		String query = "select max(wnl.id) from WorkflowNodeLog wnl where wnl.node.id = " + node.getId() 
		+ " and wnl.token.id = " + token.getId() + " and wnl.id > " + nodeLogID;
		return query;
	}
	
	private String buildLatestJBPMNodeLogQuery(Node node, Token token) {
		String query = "select max(nl.id) from NodeLog nl where nl.node.id = " + node.getId() + " and nl.token.id = " + token.getId();
		return query;
	}
}
