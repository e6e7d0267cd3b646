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
 * This class is the manager of all the Logger services, it configures the loggers and registers itself with the workflow mediator. 
 * It also provides methods to get workflow event logs 
 * 
 */
public class WorkflowLogManager implements IColleague {
    private static final Logger logger = Logger.getLogger(WorkflowLogManager.class);

    /**
     * Created lazily by getInstance(), which is synchronized so only one instance is built.
     */
    private static WorkflowLogManager _instance;

    private boolean initialized = false;
    private Collection<LogQueueDrainer> drainers = new ArrayList<LogQueueDrainer>();

    private WorkflowLogManager() {
    }

    /**
     * Retrieves the instance of the manager
     * 
     * @return the instance of the Workflow Log Manager
     */
    public static synchronized WorkflowLogManager getInstance() {
        if (_instance == null) {
            _instance = new WorkflowLogManager();
        }
        return _instance;
    }

    /**
     * Initializes the Workflow Log Manager
     */
    public synchronized void initialize() {
        // Repeated calls do nothing, so drainer threads and MBeans are created only once.
        if (initialized) {
            logger.info("Workflow Log Manager already initialized. Ignoring the initialize() call.");
            return;
        }
        logger.info("Initializing the Workflow Log Manager...");

        try {
            // If configure() fails partway, drainers already started keep running. The manager
            // still registers and is marked initialized.
            configure();
        } catch (Exception e) {
            logger.warn("Failed to create one or more loggers, events will not be saved", e);
        }

        // register the manager in the bus
        DefaultMediator.getInstance().register(this);
        initialized = true;
    }

    /**
     * Destroy the Workflow Log Manager
     */
    public void destroy() {
        logger.info("Destroying the Workflow Log Manager...");
        // unregister the manager
        DefaultMediator.getInstance().unregister(this);
        for (LogQueueDrainer drainer : drainers) {
            drainer.stop();
        }
    }

    public String getColleagueName() {
        return getClass().getName();
    }

    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.LOW;
    }

    public void receive(WorkflowEvent event) {
        // Only WorkflowLogEvents are forwarded. Each drainer filters again by its own loggers, so
        // one event may be queued in several drainers.
        if (event instanceof WorkflowLogEvent) {
            logger.debug("Adding to the drainer: " + event);
            for (LogQueueDrainer drainer : drainers) {
                drainer.drainEvent(event);
            }
            logger.debug("Added...");
        }
    }

    /**
     * Configures the loggers from a resource bundle and instantiates a thread
     * for each set of loggers. Sample keys and values follow.
     * 
     * warn=com.sysavio.PaLogger
     * verbose = com.sysavio.MyLogger1, com.sysavio.MyLogger2, com.sysavio.MyLogger3
     * 
     * @throws Exception is re-thrown
     */
    private void configure() throws Exception {
        // The bundle is named "<this package>.logger". Each key gets its own drainer thread named
        // after the key. Every class listed must implement IWorkflowLogger and have a public
        // no-arg constructor; any failure stops the remaining keys.
        ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".logger");
        Enumeration<String> e = bundle.getKeys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            logger.debug("Key " + key);
            // For example, "A, B" splits into "A" and " B"; the trim below removes the space.
            String[] classNames = bundle.getString(key).split(",");
            IWorkflowLogger[] loggers = new IWorkflowLogger[classNames.length];
            int i = 0;
            for (String className : classNames) {
                logger.debug("Class name " + className);
                loggers[i++] = (IWorkflowLogger) Class.forName(className.trim()).newInstance();
            }
            addLogger(key, loggers);
        }
    }

    /**
     * The drainer is added and its MBean registered before its thread starts.
     */
    private void addLogger(String name, IWorkflowLogger... loggers) {
        LogQueueDrainer drainer = new LogQueueDrainer(loggers);
        drainers.add(drainer);
        // For the key "verbose" this gives com.sysavio.watchpoint:type=EventQueue,name=verbose.
        registerMBean(new EventQueue(drainer), "com.sysavio.watchpoint:type=EventQueue,name=" + name);
        new Thread(drainer, name).start();
    }

    private void registerMBean(Object obj, String name) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // On a registration error the drainer runs without its MBean.
            server.registerMBean(obj, new ObjectName(name));
        }
        catch (Exception e) {
            logger.warn("Failed to register MBean " + name, e);
        }
    }

    /**
     * Returns top-level NodeLogs (superState null) of the given tokens, ordered by date.
     * startingRecordNum is a zero-based offset, and numRecords is the page size.
     */
    @SuppressWarnings("unchecked")
    public List<NodeLog> getHistoryTasks(List<CustomToken> tokens, int numRecords, int startingRecordNum) {
        List<NodeLog> jbpmNodeLogs = null;
        Session session = HibernateContext.getContext().openSession();
        try {
            jbpmNodeLogs = session.createQuery(buildHistoryTasksQuery(tokens, false)).setMaxResults(numRecords).setFirstResult(startingRecordNum).list();
        } finally {
            session.close();
        }

        return jbpmNodeLogs;
    }

    /**
     * Returns total number of history tasks
     * @param tokens list of tokens whose records need to be retrieved
     * @return number of history tasks
     */
    public int getHistoryTasksCount(List<CustomToken> tokens) {
        Session session = HibernateContext.getContext().openSession();
        try {
            return (Integer) session.createQuery(buildHistoryTasksQuery(tokens, true)).uniqueResult();
        } finally {
            session.close();
        }
    }

    /**
     * Builds hql query for counting or retrieving history tasks
     * @param tokens list of tokens whose records need to be retrieved
     * @param count whether to build query for counting or retrieving
     * @return hql query
     */
    private String buildHistoryTasksQuery(List<CustomToken> tokens, boolean count) {
        // For tokens 4 and 7 this builds "select n from NodeLog n where n.token in (4, 7) and
        // n.node.superState is null order by date". The list must be non-empty, or the query
        // contains "in ()".
        StringBuffer query;
        if (count) {
            query = new StringBuffer("select count(*) ");
        }
        else {
            query = new StringBuffer("select n ");
        }

        query.append("from NodeLog n where n.token in (");

        for (int i = 0; i < tokens.size(); i++) {
            query.append(tokens.get(i).getId());
            if (i != tokens.size() - 1) {
                query.append(", ");
            }
        }

        query.append(") and n.node.superState is null order by date");
        return query.toString();
    }

    /**
     * 
     * @param historyTaskMessagesKey the underlying JBPM NodeLog id.
     * @return list of history task messages
     */
    public List<WorkflowMessageLog> getHistoryTaskMessages(long historyTaskMessagesKey, int numRecords, int startingRecordNum, String sortColumn,
            SortingOrder sortOrder) {
        IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
        return messageLogDAO.findByJBPMNodeLogID(historyTaskMessagesKey, numRecords, startingRecordNum, sortColumn, sortOrder);
    }

    /**
     * @param historyTaskMessagesKey the underlying JBPM NodeLog id.
     * @return Count of history task messages
     */
    public int getHistoryTaskMessagesCount(long historyTaskMessagesKey) {
        IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
        return messageLogDAO.countByJBPMNodeLogID(historyTaskMessagesKey);
    }

    /**
     * 
     * @param currentTaskMessagesKey the underlying persistent NodeLog id.
     * @return list of current task messages
     */
    public List<WorkflowMessageLog> getCurrentTaskMessages(long currentTaskMessagesKey, int numRecords, int startingRecordNum, String sortColumn,
            SortingOrder sortOrder) {
        IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
        return messageLogDAO.findByWorkflowNodeLogID(currentTaskMessagesKey, numRecords, startingRecordNum, sortColumn, sortOrder);
    }

    /**
     * @param currentTaskMessagesKey the underlying persistent NodeLog id.
     * @return Count of current task messages
     */
    public int getCurrentTaskMessagesCount(long currentTaskMessagesKey) {
        IWorkflowMessageLogDAO messageLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowMessageLogDAO();
        return messageLogDAO.countByWorkflowNodeLogID(currentTaskMessagesKey);
    }

    /**
     * 
     * @return the id of the current WorkflowNodeLog for the given token and node,
     * or -1 if there is none.
     */
    public long getCurrentTaskMessagesKey(Token token, Node node) {
        IWorkflowNodeLogDAO wfsNodeLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowNodeLogDAO();
        WorkflowNodeLog workflowNodeLog = wfsNodeLogDAO.findCurrentByTokenAndNode(token, node);

        // -1 means there is no current node log for this token and node.
        return workflowNodeLog != null ? workflowNodeLog.getId() : -1;
    }

    /**
     * @param historyTaskID
     * @return the iteration of the specified history task
     */
    public int getHistoryTaskIteration(long historyTaskID) {
        Session session = HibernateContext.getContext().openSession();
        try {
        	// Counts visits to the same node in the same process instance with an id up to this
        	// one, so iteration follows id order. For example, the third such log returns 3. Any
        	// failure returns -1.
        	String queryString = "select count(*) from NodeLog n where "
        		+ "n.node.id = (select n1.node.id from NodeLog n1 where n1.id = " + historyTaskID + ") and "
        		+ "n.token.processInstance = (select n2.token.processInstance from NodeLog n2 where n2.id = " + historyTaskID + ") and "
        		+ "n.id <= " + historyTaskID;
            
            Query query = session.createQuery(queryString);
            return (Integer) query.uniqueResult();
        } catch (Exception e) {
            logger.error("Exception while trying to get iteration number of history task | historyTaskID: " + historyTaskID, e);
            return -1;
        } finally {
            session.close();
        }
    }

    /**
     * @param historyTaskID
     * @return the total number of iterations of a history task
     */
    public int getHistoryTaskNumIterations(long historyTaskID) {
        Session session = HibernateContext.getContext().openSession();
        try {
        	// Counts the WorkflowNodeLog rows for the node and process instance of the given
        	// NodeLog. Any failure returns -1.
        	String queryString = "select count(wnl) from WorkflowNodeLog wnl, NodeLog nl where wnl.node = nl.node and " +
        		 "wnl.token.processInstance = nl.token.processInstance and nl.id = " + historyTaskID;
            
            Query query = session.createQuery(queryString);
            return (Integer) query.uniqueResult();
        } catch (Exception e) {
            logger.error("Exception while trying to get total # iterations of history task | historyTaskID: " + historyTaskID, e);
            return -1;
        } finally {
            session.close();
        }
    }

    /**
     * @param currentTaskMessagesKey
     * @return the iteration of the specified current task
     */
    public int getCurrentTaskIteration(long currentTaskMessagesKey) {
        Session session = HibernateContext.getContext().openSession();
        try {
            // This is the same ordinal count as getHistoryTaskIteration, taken over
            // WorkflowNodeLog ids. Any failure returns -1.
            String queryString = "select count(*) from WorkflowNodeLog wnl where "
        		+ "wnl.node.id = (select wnl1.node.id from WorkflowNodeLog wnl1 where wnl1.id = " + currentTaskMessagesKey + ") and " 
        		+ "wnl.token.processInstance = (select wnl2.token.processInstance from WorkflowNodeLog wnl2 where wnl2.id = " + currentTaskMessagesKey + ") and " 
        		+ "wnl.id <= " + currentTaskMessagesKey;
            Query query = session.createQuery(queryString);
            return (Integer) query.uniqueResult();
        } catch (Exception e) {
            logger.error("Exception while trying to get iteration number of current task | currentTaskMessagesKey: " + currentTaskMessagesKey, e);
            return -1;
        } finally {
            session.close();
        }
    }

}
