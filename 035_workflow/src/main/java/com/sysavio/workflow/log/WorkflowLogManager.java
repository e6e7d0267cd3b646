package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;
import com.sysavio.workflow.log.hibernate.WorkflowMessageLogHDAO;
import com.sysavio.workflow.log.hibernate.WorkflowNodeLogHDAO;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;

/**
 * A manager that provides access to the Workflow Logging functionality.
 *
 */
public class WorkflowLogManager implements Service {
	
	/**
	 * Native SQL on jbpm_log keeping rows whose class_ is 'N'. Each fragment ends in a space so
	 * the pieces join into valid SQL. Both named lists are expanded by setParameterList.
	 */
	private static final String QUERY_CLAUSE = "from jbpm_log l where l.class_ = 'N' and l.token_ in (:tokenIDs) and l.node_ in (:nodeIDs) ";
	private static final String ORDER_BY_CLAUSE = "order by l.date_ ";
	private static final String SELECT = "select l.* ";
	private static final String COUNT = "select count(*) ";
	
	/** Application specific Logger object */
	private static final Logger LOGGER = Logger.getLogger(WorkflowLogManager.class);
	
	/** Flag used to determine whether the WorkflowLogManager has been initialized. */
	private boolean initialized = false;
	
	/** The session-factory for the sessions */
	private SessionFactory factory = null;
	
	/**
	 * Default constructor
	 */
	private WorkflowLogManager() {
	}
	
	/**
	 * Creates a manager that uses the given session factory.
	 * @param factory 
	 */
	public WorkflowLogManager(SessionFactory factory) {
		// Runs the private no-arg constructor first, so any default set-up stays in one place.
		this();
		this.factory = factory;
	}
	
	/**
	 * Return the "simple" name of this service.
	 * 
	 */
	public String getServiceName() {
        return "Logger";
	}

	/**
	 * Sets-up the Workflow Logging Facility.
	 * 
	 */
	public void start() {
		// A repeated start() is ignored. stop() always clears the flag, so start, stop, start runs
		// set-up again.
		if (initialized) {
			LOGGER.info("Workflow Log Manager already initialized. Ignoring the initialize() call.");
			return;
		}
		
		LOGGER.debug("Initializing the Workflow Log Manager...");
		
		initialized = true;
	}

	/**
	 * Tears-down the Workflow Logging Facility.
	 */
	public void stop() {		
		
		LOGGER.debug("Destroying the Workflow Log Manager...");
		
		initialized = false;
	}
	
	protected SessionFactory getSessionFactory() {
		return factory;
	}
	
	/**
	 * Opens a new session on every call; the caller must close it.
	 */
	protected Session getSession() {
		return getSessionFactory().openSession();
	}
	
	/**
	 * Retrieves all NodeLog records that are associated with the specified list of Tokens.
	 * 
	 * @param tokens the list of Tokens for which the data is to be retrieved
	 * @param numRecords the number of records to be retrieved
	 * @param startingRecordNum the starting record number in the record set
	 * 
	 * @return the list of NodeLog records that are associated with the specified list of Tokens
	 */
	@SuppressWarnings("unchecked")
    public List<NodeLog> getHistoryTasks(List<CustomToken> tokens, int numRecords, int startingRecordNum) {
		List<NodeLog> jbpmNodeLogs = new ArrayList<NodeLog>();
		
		// The session is closed in finally, so it is released even when the query or conversion
		// throws.
		Session session = getSession();
		try {
			Query query = session.createSQLQuery(buildHistoryTasksQuery(false));
			query.setParameterList("tokenIDs", getTokenIDList(tokens));
			query.setParameterList("nodeIDs", getNodeIDList(tokens));
			// Paging is applied in the database. The ORDER BY on date_ keeps pages stable between
			// calls.
			query.setMaxResults(numRecords);
			query.setFirstResult(startingRecordNum);
			
			// tokens must be non-empty, or get(0) throws. Every token is mapped through the first
			// token's process instance, and node ids also come from that first token, so all
			// tokens should share one process.
			jbpmNodeLogs = NodeLogs.from(tokens.get(0).getProcessInstance(), query.list());
		}
		finally {
			session.close();
		}
		
		return jbpmNodeLogs;
	}
	
	/**
	 * Retrieves the count of all NodeLog records that are associated with the specified list of Tokens.
	 * 
	 * @param tokens the list of Tokens for which the data is to be retrieved
	 * 
	 * @return the count of all NodeLog records that are associated with the specified list of Tokens
	 */
	public int getHistoryTasksCount(List<CustomToken> tokens) {
		Session session = getSession();
		try {
			Query query = session.createSQLQuery(buildHistoryTasksQuery(true));
			query.setParameterList("tokenIDs", getTokenIDList(tokens));
			query.setParameterList("nodeIDs", getNodeIDList(tokens));
			// Read through Number rather than a concrete type, because a native count's numeric
			// class depends on the JDBC driver.
			return ((Number)query.uniqueResult()).intValue();
		}
		finally {
			session.close();
		}
	}
	
	/**
	 * Builds the appropriate NodeLog queries
	 * 
	 * @param count flag to determine whether or not to retrieve the count or full details of the Log entries
	 * 
	 * @return the built query as a String
	 */
	private String buildHistoryTasksQuery(boolean count) {
		StringBuffer query = null;
		
		// The count form has no ORDER BY, since ordering cannot change a count. Only the row form
		// is paged and ordered.
		if (count)
			query = new StringBuffer(COUNT);
		else
			query = new StringBuffer(SELECT);
		
		query.append(QUERY_CLAUSE);
		
		if (!count)
			query.append(ORDER_BY_CLAUSE);
		
		return query.toString();
	}
	
	/**
	 * Converts the passed through list of Token objects into a list of their IDs.
	 * 
	 * @param tokens the list of Tokens to be converted into a list of IDs
	 * 
	 * @return the list of IDs of the passed through tokens
	 */
	private List <Long> getTokenIDList(List<CustomToken> tokens) {
		List<Long> tokenIDList = new ArrayList<Long>();
		for (CustomToken token : tokens) {
			tokenIDList.add(token.getId());
		}
		
		return tokenIDList;
	}
	
	/**
	 * Converts the passed through list of Token objects into a list of node ids, based on the WorkflowTemplate
	 * associated with the Token.
	 * 
	 * @param tokens the list of Token objects to convert into a list of node ids
	 * 
	 * @return the list of node ids, based on the WorkflowTemplate associated with the Token
	 */
	private List<Long> getNodeIDList(List<CustomToken> tokens) {
	    final List<Long> nodes = new ArrayList<Long>();
	    // Node ids come only from the first token's template, so tokens from other templates match
	    // no nodes. An empty list throws here.
	    WorkflowTemplate template = tokens.get(0).getProcessInstance().getProcessDefinition();
	    // Every node reached by the traversal is included, so history covers the whole template,
	    // not just visited nodes.
	    template.breadthFirstTraversal(new NodeVisitor() {
            public void visit(Node node) {
                nodes.add(node.getId());
            }
        });
		
		return nodes;
	}
	
	/**
	 * Retrieves the WorkflowMessageLog records associated with the specified key
	 * 
	 * @param historyTaskMessagesKey the key by which the messages are to be filtered
	 * @param numRecords the number of records to be retrieved
	 * @param startingRecordNum the starting record number in the record set
	 * @param sortColumn the name of the column by which all the results are to be sorted
	 * @param sortOrder the sorting order (ascending or descending)
	 * 
	 * @return a list containing the WorkflowMessageLog records associated with the specified key
	 */
	public List<WorkflowMessageLog> getHistoryTaskMessages(long historyTaskMessagesKey, int numRecords, 
	                    int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
		WorkflowMessageLogHDAO messageLogDAO = new WorkflowMessageLogHDAO(getSession());
		return messageLogDAO.findByJBPMNodeLogID(historyTaskMessagesKey, numRecords, 
		                    startingRecordNum, sortColumn, sortOrder);
	}
	
	/**
	 * Retrieves the total count of WorkflowMessageLog records associated with the specified key
	 * 
	 * @param historyTaskMessagesKey the key by which the messages are to be filtered
	 * 
	 * @return the count of WorkflowMessageLog records associated with the specified key
	 */
	public int getHistoryTaskMessagesCount(long historyTaskMessagesKey) {
		WorkflowMessageLogHDAO messageLogDAO = new WorkflowMessageLogHDAO(getSession());
		return messageLogDAO.countByJBPMNodeLogID(historyTaskMessagesKey);
	}
	
	/**
	 * Retrieves the WorkflowMessageLog records associated with the specified key
	 * 
	 * @param currentTaskMessagesKey the key by which the messages are to be filtered
	 * @param numRecords the number of records to be retrieved
	 * @param startingRecordNum the starting record number in the record set
	 * @param sortColumn the name of the column by which all the results are to be sorted
	 * @param sortOrder the sorting order (ascending or descending)
	 * 
	 * @return a list containing the WorkflowMessageLog objects associated with the specified key
	 */
	public List<WorkflowMessageLog> getCurrentTaskMessages(long currentTaskMessagesKey, int numRecords,
	                    int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
		WorkflowMessageLogHDAO messageLogDAO = new WorkflowMessageLogHDAO(getSession());
		return messageLogDAO.findByWorkflowNodeLogID(currentTaskMessagesKey, numRecords, 
		                    startingRecordNum, sortColumn, sortOrder);
	}
	
	/**
	 * Retrieves the total count of WorkflowMessageLog records associated with the specified key
	 * 
	 * @param currentTaskMessagesKey the key by which the messages are to be filtered
	 * 
	 * @return the count of WorkflowMessageLog records associated with the specified key
	 */
	public int getCurrentTaskMessagesCount(long currentTaskMessagesKey) {
		WorkflowMessageLogHDAO messageLogDAO = new WorkflowMessageLogHDAO(getSession());
		return messageLogDAO.countByWorkflowNodeLogID(currentTaskMessagesKey);
	}
	
	/**
	 * Retrieves the ID of the WorkflowNodeLog associated with the specified parameters
	 * 
	 * @param token the token by which to filter the logs
	 * @param node the node by which to filter the logs
	 * 
	 * @return the ID of the WorkflowNodeLog associated with the specified parameters, or -1 if there is none
	 */
	public long getCurrentTaskMessagesKey(Token token, Node node) {
		WorkflowNodeLogHDAO wfsNodeLogDAO = new WorkflowNodeLogHDAO(getSession());
		WorkflowNodeLog workflowNodeLog = wfsNodeLogDAO.findCurrentByTokenAndNode(token, node);
		
		// -1 means no current WorkflowNodeLog for this token and node.
		return (workflowNodeLog != null) ? workflowNodeLog.getId() : -1;
	}
	
	
	/**
	 * Retrieves the iteration the task occurred in
	 * 
	 * @param historyTaskID the id of the history task to get the iteration for
	 */
	public int getHistoryTaskIteration(long historyTaskID) {
	    Session session = getSession();
	    try {
            // Counts NodeLogs for the same node in the same process instance whose id is at most
            // the given one. A lower id counts as an earlier visit, so the result is 1-based: the
            // third entry for that node yields 3. The id is a long, so concatenating it only ever
            // inserts digits.
            String queryString = "select count(*) from NodeLog n where " +
                    "n.node.id = (select n1.node.id from NodeLog n1 where n1.id = " + historyTaskID +
                    ") and n.token.processInstance = (select n2.token.processInstance from NodeLog n2 where " +
                    "n2.id = " + historyTaskID + ") and n.id <= " + historyTaskID;
            Query query = session.createQuery(queryString);
            return ((Long)query.uniqueResult()).intValue();
        }
	    catch (Exception e) {
            LOGGER.error("Exception while trying to get iteration number of history task | " + "historyTaskID: " +
                                historyTaskID, e);
        }
	    finally {
	        session.close();
	    }
	    
	    return -1;
	}
	
	/**
	 * Retrieves the total number of iterations of the node of the given history task
	 * 
	 * @param historyTaskID the id of the history task
	 */
    public int getHistoryTaskNumIterations(long historyTaskID) {
		Session session = getSession();
		try {
			// Counts WorkflowNodeLog rows sharing the node and process instance of the given
			// NodeLog. An id with no NodeLog gives 0.
			String queryString = "select count(wnl) from WorkflowNodeLog wnl, NodeLog nl where " +
			        "wnl.node = nl.node and wnl.token.processInstance = nl.token.processInstance and nl.id = "
						+ historyTaskID;
	    	Query query = session.createQuery(queryString);
	    	return ((Long)query.uniqueResult()).intValue();
		}
		catch (Exception e) {
			LOGGER.error("Exception while trying to get total # iterations of history task | " + "historyTaskID: " +
			                    historyTaskID, e);
		}
		finally {
			session.close();
		}
		
		return -1;
	}
}
