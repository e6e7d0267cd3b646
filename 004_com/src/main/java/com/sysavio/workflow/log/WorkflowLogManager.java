package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;
import com.sysavio.workflow.log.events.WorkflowLogEvent;
import com.sysavio.workflow.log.loggers.IWorkflowLogger;
import com.sysavio.workflow.log.mgmt.EventQueue;
import com.sysavio.workflow.util.SortingOrder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;

/**
 * Receives workflow log events from the mediator and fans them out to one queue drainer per
 * configured logger group, each on its own thread. It also answers log history queries.
 */
public class WorkflowLogManager implements IColleague {

  private static final Logger logger = Logger.getLogger(WorkflowLogManager.class);
  private static WorkflowLogManager _instance;
  private boolean initialized = false;
  private Collection<LogQueueDrainer> drainers = new ArrayList<LogQueueDrainer>();
  
  private WorkflowLogManager() {
  }

  public synchronized static WorkflowLogManager getInstance() {
    if (_instance == null) {
      _instance = new WorkflowLogManager();
    }
    return _instance;
  }
  
  /**
   * Repeated calls are ignored. A configuration failure is only logged, so the manager still
   * registers and may run with fewer drainers, or none.
   */
  public synchronized void initialize() {
    if(initialized) {
      logger.info("Workflow Log Manager already initialized. Ignoring the initialize() call.");
      return;
    }
    
    logger.info("Initializing the Workflow Log Manager...");
    
    try {
      configure();
    } catch (Exception e) {
      logger.warn("Failed to create one or more loggers, events will not be saved", e);
    }
    
    // Registered after configure() so the drainers exist before events arrive.
    DefaultMediator.getInstance().register(this);

    initialized = true;
  }
  
  public void destroy() {
    logger.info("Destroying the Workflow Log Manager...");
    // Unregistered first so no new events reach the drainers once they are told to stop.
    DefaultMediator.getInstance().unregister(this);
    
    for(LogQueueDrainer drainer: drainers) {
      drainer.stop();
    }
  }

  @Override
  public String getColleagueName() {
    return this.getClass().getName();
  }

  @Override
  public ColleaguePriority getColleaguePriority() {
    return ColleaguePriority.LOW;
  }

  @Override
  public void receive(WorkflowEvent event) {
    // Only WorkflowLogEvent instances are logged. Every drainer receives the event and filters it
    // by its own loggers.
    if (event instanceof WorkflowLogEvent) {
      logger.debug("Adding to the drainer: " + event);
      for(LogQueueDrainer drainer: drainers) {
        drainer.drainEvent(event);
      }
      logger.debug("Added...");
    }
  }

  /**
   * Reads the "logger" bundle in this package. Each key names a drainer, its thread and its MBean.
   * Each value is a comma-separated list of IWorkflowLogger class names, which are trimmed and
   * need a no-argument constructor. For example, key "audit" with "a.B, c.D" gives one drainer
   * with two loggers. A class that fails to load stops the remaining keys, but drainers for
   * earlier keys are already running.
   */
  private void configure() throws Exception {
    ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".logger");
    
    Enumeration<String> e = bundle.getKeys();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      logger.debug("Key " + key);
      
      String[] classNames = bundle.getString(key).split(",");
      
      IWorkflowLogger[] loggers=  new IWorkflowLogger[classNames.length];
      int i = 0;
      for(String className: classNames) {
        logger.debug("Class name " + className);
        loggers[i++] = (IWorkflowLogger)(Class.forName(className.trim()).newInstance());
      }
      addLogger(key, loggers);
    }
  }
  
  private void addLogger(String name, IWorkflowLogger... loggers) {
    LogQueueDrainer drainer = new LogQueueDrainer(loggers);
    drainers.add(drainer);
    
    // The MBean exposes this drainer's queue statistics under the key name.
    registerMBean(new EventQueue(drainer), "com.sysavio.watchpoint:type=EventQueue,name=" + name);
    
    new Thread(drainer, name).start();
  }

  private void registerMBean(Object obj, String name) {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    try {
      server.registerMBean(obj, new ObjectName(name));
    } catch (Exception e) {
      logger.warn("Failed to register MBean " + name, e);
    }
  }
  
  /**
   * Gets a paged List of all NodeLogs relevant to the input List of CustomTokens
   * @param tokens
   * @param numRecords
   * @param startingRecordNum
   * @return List of NodeLogs
   */
  public List<NodeLog> getHistoryTasks(List<CustomToken> tokens, int numRecords, int startingRecordNum) {
    // Each call opens a fresh session and always closes it, so the returned NodeLogs are detached.
    Session session = HibernateContext.getContext().openSession();
    List<NodeLog> jbpmNodeLogs;
    try {
      jbpmNodeLogs = session.createQuery(buildHistoryTasksQuery(tokens, false))
        .setMaxResults(numRecords)
        .setFirstResult(startingRecordNum)
        .list();  // return NodeLog objects
    } finally {
      session.close();
    }
    
    return jbpmNodeLogs;
  }
  
  /**
   * Gets a count of all NodeLogs relevant to the input List of CustomTokens
   * @param tokens
   * @return count of NodeLogs
   */
  public int getHistoryTasksCount(List<CustomToken> tokens) {
    Session session = HibernateContext.getContext().openSession();
    try {
      return (Integer)session.createQuery(buildHistoryTasksQuery(tokens, true)).uniqueResult();
    } finally {
      session.close();
    }
  }
  
  /**
   * Builds the query string for GET NodeLogs
   * @param tokens
   * @param count - true to build the COUNT variant, false to build the SELECT variant 
   * @return query string
   */
  private String buildHistoryTasksQuery(List<CustomToken> tokens, boolean count) {
    // Token IDs are inlined as a list; for example, IDs 4 and 7 give "n.token in (4, 7)". Only
    // top-level nodes (no super state) are included, ordered by date. The count and select
    // variants share this filter, so counts match the pages.
    StringBuffer query;
    if (count) {
      query = new StringBuffer("select count(*) ");
    }
    else {
      query = new StringBuffer("select n ");
    }
    
    query.append("from NodeLog n where n.token in (");
    
    for(int i=0; i<tokens.size(); i++) {
      query.append(tokens.get(i).getId());
      if (i!=tokens.size()-1)
        query.append(", ");
    }
    
    query.append(") and " +
        "n.node.superState is null " +
        "order by date");
    
    return query.toString();
  }
  
  /**
   * Gets a paged List of all the WorkflowMessageLogs for the specified history task
   * @param historyTaskMessagesKey
   * @param numRecords
   * @param startingRecordNum
   * @param sortColumn
   * @param sortOrder
   * @return List of WorkflowMessageLogs
   */
  public List<WorkflowMessageLog> getHistoryTaskMessages(long historyTaskMessagesKey, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
    // History task messages are keyed by the jBPM NodeLog ID, while current task messages are
    // keyed by the WorkflowNodeLog ID.
    IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
    return messageLogDAO.findByJBPMNodeLogID(historyTaskMessagesKey, numRecords, startingRecordNum, sortColumn, sortOrder);
  }
  
  /**
   * Gets a count of all the WorkflowMessageLogs for the specified history task
   * @param historyTaskMessagesKey
   * @return 
   */
  public int getHistoryTaskMessagesCount(long historyTaskMessagesKey) {
    IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
    return messageLogDAO.countByJBPMNodeLogID(historyTaskMessagesKey);
  }
  
  /**
   * Gets a paged List of all the WorkflowMessageLogs for the specified current task
   * @param currentTaskMessagesKey
   * @param numRecords
   * @param startingRecordNum
   * @param sortColumn
   * @param sortOrder
   * @return List of WorkflowMessageLogs
   */
  public List<WorkflowMessageLog> getCurrentTaskMessages(long currentTaskMessagesKey, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
    IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
    return messageLogDAO.findByWorkflowNodeLogID(currentTaskMessagesKey, numRecords, startingRecordNum, sortColumn, sortOrder);
  }
  
  /**
   * Gets a count of all the WorkflowMessageLogs for the specified current task
   * @param currentTaskMessagesKey
   * @return 
   */
  public int getCurrentTaskMessagesCount(long currentTaskMessagesKey) {
    IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
    return messageLogDAO.countByWorkflowNodeLogID(currentTaskMessagesKey);
  }
  
  /**
   * Gets the ID of the most recent WorkflowNodeLog for the input jBPM Token and jBPM Node 
   * @param token
   * @param node
   * @return 
   */
  public long getCurrentTaskMessagesKey(Token token, Node node) {
    IWorkflowNodeLogDAO wfsNodeLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowNodeLogDAO();
    WorkflowNodeLog workflowNodeLog = wfsNodeLogDAO.findCurrentByTokenAndNode(token, node);
    // -1 means no node log exists for this token and node.
    return (workflowNodeLog != null) ? workflowNodeLog.getId() : -1;
  }
  
  /**
   * Gets the iteration number of the specified history task (i.e. the number of loops this task represents in its Process Instance)
   * @param historyTaskID
   * @return 
   */
  public int getHistoryTaskIteration(long historyTaskID) {
    Session session = HibernateContext.getContext().openSession();
    try {
      // The iteration is the 1-based position of this log among logs for the same node in the same
      // process instance, ordered by ID. For example, the third visit counts 3 logs with an ID at
      // or below its own. Any failure returns -1.
      String queryString = "select count(*) from NodeLog n where " +
        "n.node.id = (select n1.node.id from NodeLog n1 where n1.id = " + historyTaskID + ") and " +
        "n.token.processInstance = (select n2.token.processInstance from NodeLog n2 where n2.id = " + historyTaskID + ") and " +
        "n.id <= " + historyTaskID;
      Query query = session.createQuery(queryString);
      return ((Integer) query.uniqueResult()).intValue();
    } 
    catch (Exception e) {
      logger.error("Exception while trying to get iteration number of history task | historyTaskID: " + historyTaskID, e);
      return -1;
    }
    finally {
      session.close();
    }
  }
  
  /**
   * Gets the total number of iterations on the specified history task (i.e. the number of loops this task represents in its Process Instance)
   * @param historyTaskID
   * @return 
   */
  public int getHistoryTaskNumIterations(long historyTaskID) {
    Session session = HibernateContext.getContext().openSession();
    try {
      // Total visits: counts WorkflowNodeLogs for the history task's node and process instance.
      // Any failure returns -1.
      String queryString = "select count(wnl) from " +
        "WorkflowNodeLog wnl, NodeLog nl where " +
        "wnl.node = nl.node and " +
        "wnl.token.processInstance = nl.token.processInstance and " +
        "nl.id = " + historyTaskID;
      Query query = session.createQuery(queryString);
      return ((Integer) query.uniqueResult()).intValue();
    } 
    catch (Exception e) {
      logger.error("Exception while trying to get total # iterations of history task | historyTaskID: " + historyTaskID, e);
      return -1;
    }
    finally {
      session.close();
    }
  }
  
  /**
   * Gets the iteration number of the specified current task (i.e. the number of loops this task represents in its Process Instance)
   * @param currentTaskMessagesKey
   * @return 
   */
  public int getCurrentTaskIteration(long currentTaskMessagesKey) {
    Session session = HibernateContext.getContext().openSession();
    try {
        // Same ordinal as getHistoryTaskIteration, but counted over WorkflowNodeLog entries keyed
        // by the current task's log ID. Any failure returns -1.
        String queryString = "select count(*) from WorkflowNodeLog wnl where " +
            "wnl.node.id = (select wnl1.node.id from WorkflowNodeLog wnl1 where wnl1.id = " + currentTaskMessagesKey + ") and " +
            "wnl.token.processInstance = (select wnl2.token.processInstance from WorkflowNodeLog wnl2 where wnl2.id = " + currentTaskMessagesKey + ") and " +
            "wnl.id <= " + currentTaskMessagesKey;
        Query query = session.createQuery(queryString);
        return ((Integer) query.uniqueResult()).intValue();
    } 
    catch (Exception e) {
      logger.error("Exception while trying to get iteration number of current task | currentTaskMessagesKey: " + currentTaskMessagesKey, e);
      return -1;
    }
    finally {
      session.close();
    }
  }
}
