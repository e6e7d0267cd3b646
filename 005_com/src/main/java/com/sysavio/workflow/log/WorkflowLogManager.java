/*
 * Runs workflow logging as a service and answers read-only history queries. On start it reads this
 * package's "logger" resource bundle and builds one LogQueueDrainer per key from the
 * comma-separated logger classes under that key. Each drainer gets a JMX queue monitor and its own
 * daemon thread, and only then is the manager registered with the mediator. Every event the
 * mediator delivers to receive is offered to all drainers. Stop undoes these steps in reverse
 * order. The query methods read jBPM NodeLog and WorkflowNodeLog data through short-lived
 * Hibernate sessions or DAOs taken from the factory passed to the constructor.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;
import com.sysavio.workflow.log.hibernate.HibernateDAOFactory;
import com.sysavio.workflow.log.loggers.IWorkflowLogger;
import com.sysavio.workflow.log.mgmt.EventQueue;
import com.sysavio.workflow.util.SortingOrder;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;

/**
 * Workflow log manager is processing the events and passes them to the configured loggers
 * Each event is checked if it can be processed by every drainer, so an event can be handled
 * by more than one drainer.
 */
public class WorkflowLogManager implements IColleague, Service {

	private final static Logger logger = Logger.getLogger(WorkflowLogManager.class);
	
	/**
	 * Guards start against running twice; it is set only after configure and mediator registration
	 * finish, and stop clears it.
	 */
	private boolean initialized;
	
	/**
	 * Holds one drainer per bundle key; addLogger fills it during configure, receive reads it for
	 * each event, and stop empties it.
	 */
	private Collection<LogQueueDrainer> drainers = new ArrayList<LogQueueDrainer>();

	/**
	 * Supplies the session factory and DAOs for every query method; only the public constructor
	 * sets it.
	 */
	private HibernateDAOFactory daofactory;
	
	/**
	 * Only resets the flag; the public constructor chains to it through this().
	 */
	private WorkflowLogManager() {
		  initialized = false;
	}
	
	
	public WorkflowLogManager(HibernateDAOFactory daofactory) {
		  this();
		  this.daofactory = daofactory;
	}

	@Override
	public String getServiceName() {
		return "Logger";
	}
	
	@Override
	public void start() {
		// A repeated call returns here, so drainers, threads and MBeans are not created a second
		// time.
		if (initialized) {
			logger.info("Workflow Log Manager already initialized. Ignoring the initialize() call.");
			
			return;
		}
	
		logger.info("Initializing the Workflow Log Manager...");
		
		// Drainers are built before registration; otherwise events arriving right after register
		// would meet an empty drainer list and be dropped by receive.
		configure();
		
		DefaultMediator.getInstance().register(this); // register this class to DefaultMediator

		initialized = true;
	}

	@Override
	public void stop() {
		logger.info("Destroying the Workflow Log Manager...");
		
		// Unregistering first stops new events from reaching drainers that are about to be
		// stopped.
		DefaultMediator.getInstance().unregister(this);
		
		for (LogQueueDrainer l : drainers) {
			// Sets the drainer's stop flag and queues a null-event marker, which wakes its thread
			// from take so it can finish once its queue is empty.
			l.stop();
		}
		drainers.clear();
		
		// MBean names are rebuilt from the same bundle keys used in configure, so they match the
		// names registered in addLogger.
		ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".logger");
		Enumeration<String> e = bundle.getKeys();
		
		while (e.hasMoreElements()) {
			unregisterMBean("com.sysavio.watchpoint:type=Queue,name=" + e.nextElement());
		}
		
		// Resetting the flag lets a later start configure everything again.
		initialized = false;
	}
	
	public SessionFactory getSessionFactory() {
	      // Each logger built in configure receives this same session factory through its
	      // constructor.
	      return daofactory.getSessionFactory();
	}
	
	public AbstractDAOFactory getDAOFactory() {
		return daofactory;
	}

	@Override
	public String getColleagueName() {
		return this.getClass().getName();
	}
	
	/**
	 * Returning LOW priority for this class, used by the mediator when dispatching events
	 */
	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.LOW;
	}

	/**
	 * Receiving the events from workflow event dispatcher
	 */
	@Override
	public void receive(WorkflowEvent event) {
		logger.debug("Adding to the drainer: " + event);

		// Each drainer asks its own loggers whether they match, so one event can be queued by
		// several drainers or by none.
		for (LogQueueDrainer l : drainers) {
			l.drainEvent(event);
		}
		
		logger.debug("Added...");
	}

	/**
	 * Configuring loggers from the "logger" resource bundle of this package,
	 * each key gets a drainer with the comma separated logger classes
	 */
	private void configure() {	
		ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".logger");
		Enumeration<String> e = bundle.getKeys();
		
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			logger.debug("Key " + key);
			// Splits on commas; each name is trimmed before loading, so "a.B, c.D" yields two
			// classes.
			String[] names = bundle.getString(key).split(",");
			// Counts only the loggers built successfully, not the names read.
			int i = 0;
			
			// Sized for every name; slots for classes that fail to build stay empty and are cut
			// off by the copy below.
			IWorkflowLogger[] loggers = new IWorkflowLogger[names.length]; 
			for (String name : names) {
				try {
 				    logger.debug("Class name " + name);
					@SuppressWarnings("rawtypes")
					Class clazz = this.getClass().getClassLoader().loadClass(name.trim());
					@SuppressWarnings("unchecked")
					Constructor cnst = clazz.getConstructor(SessionFactory.class);
					// i advances only after construction succeeds, so working loggers are packed
					// at the front of the array.
					loggers[i++] = (IWorkflowLogger) cnst.newInstance(getSessionFactory());
				} catch (Throwable t) {
					// Catching Throwable keeps one bad class name from stopping the other names or
					// the remaining keys.
					logger.warn("Failed to create logger " + name + ", events will not be saved", t);
				} 
			}

			// only the loggers that were created
			addLogger(key, Arrays.copyOf(loggers, i));
		}
	}
	
	/**
	 * Add loggers to the log manager in a new drainer, registers its queue monitor
	 * and starts the drainer thread (this method should be ONLY CALLED FROM configure())
	 * @param name
	 * @param loggers
	 */
	private void addLogger(String name, IWorkflowLogger... loggers) {
		LogQueueDrainer drainer = new LogQueueDrainer(loggers); 
		drainers.add(drainer);	
		
		// The bundle key names the MBean; a failed registration only logs a warning, and the
		// drainer still runs.
		registerMBean(new EventQueue(drainer), "com.sysavio.watchpoint:type=Queue,name=" + name);
		
        // The thread is named after the bundle key, and as a daemon it does not keep the JVM
        // alive.
        Thread readerThread = new Thread(drainer, name);
        readerThread.setDaemon(true);
        readerThread.start();
	}
	
	private void registerMBean(IQueueMonitor monitoredQueue, String objectName) {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		try {
			// Exposes the monitor only through the IQueueMonitor interface.
			StandardMBean bean = new StandardMBean(monitoredQueue, IQueueMonitor.class);

			mbs.registerMBean(bean, new ObjectName(objectName));
		} catch (Exception ex) {
			logger.warn("Failed to register MBean " + objectName, ex);
		} 
	}
	
	private void unregisterMBean(String objectName) {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		try {
			// Exceptions are ignored, for example for a name that was never registered because
			// registerMBean failed.
			mbs.unregisterMBean(new ObjectName(objectName));
		} catch (Exception ex) {
		} 
	}
	
	/**
	 * 
	 * @param tokens
	 * @param numRecords
	 * @param startingRecordNum
	 * @return
	 */
	public List<NodeLog> getHistoryTasks(List<CustomToken> tokens, int numRecords, int startingRecordNum) {
		
		// Each query opens its own session and closes it in the finally block, even when the query
		// throws.
		Session session = getSessionFactory().openSession();
		List<NodeLog> jbpmNodeLogs;
		
		try {
			// Pages the results: numRecords 20 and startingRecordNum 40 return the 41st to 60th
			// logs in date order.
			jbpmNodeLogs = (List<NodeLog>)session.createQuery(buildHistoryTasksQuery(tokens, false)).setMaxResults(numRecords).setFirstResult(startingRecordNum).list();
		} finally {
			session.close();
		}
		
		return jbpmNodeLogs;
	}
	
	public int getHistoryTasksCount(List<CustomToken> tokens) {
		Session session = getSessionFactory().openSession();
		
		try {
			// Uses the same filter as the list query, so the count matches the unpaged result.
			return (Integer)session.createQuery(buildHistoryTasksQuery(tokens, true)).uniqueResult();
		} finally {
			session.close();
		}
	}
	
	/**
	 * Builds the HQL text; tokens with ids 3 and 7 give "select n from NodeLog n where n.token in
	 * (3, 7) and n.node.superState is null order by date", which keeps only logs of nodes without
	 * a super state.
	 */
	private String buildHistoryTasksQuery(List<CustomToken> tokens, boolean count) {
		StringBuffer query;
		if(count) {
			query = new StringBuffer("select count(*) ");
		} else {
			query = new StringBuffer("select n ");
		}
		query.append("from NodeLog n where n.token in (");
		
		int size = tokens.size();
		for(int i = 0; i < size; i++) {
			
			query.append(tokens.get(i).getId());
			
			// Leaves out the separator after the last id.
			if(i != (size - 1)) {
				query.append(", ");
			}
		}
		
		query.append(") and n.node.superState is null order by date");
		
		return query.toString();
	}
	
	
	
	/**
	 * 
	 * @param historyTaskMessagesKey
	 * @param numRecords
	 * @param startingRecordNum
	 * @param sortColumn
	 * @param sortOrder
	 * @return
	 */
	public List<WorkflowMessageLog> getHistoryTaskMessages(long historyTaskMessagesKey, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
		
		// Paging and sorting are left to the DAO; the key is a jBPM NodeLog id.
		IWorkflowMessageLogDAO messageLogDAO = daofactory.getWorkflowMessageLogDAO();
		return messageLogDAO.findByJBPMNodeLogID(historyTaskMessagesKey, numRecords, startingRecordNum, sortColumn, sortOrder);
	}
	
	public int getHistoryTaskMessagesCount(long historyTaskMessagesKey) {
		IWorkflowMessageLogDAO messageLogDAO = daofactory.getWorkflowMessageLogDAO();
		return messageLogDAO.countByJBPMNodeLogID(historyTaskMessagesKey);
	}
	
	/**
	 * 
	 * @param currentTaskMessagesKey
	 * @param numRecords
	 * @param startingRecordNum
	 * @param sortColumn
	 * @param sortOrder
	 * @return
	 */
	public List<WorkflowMessageLog> getCurrentTaskMessages(long currentTaskMessagesKey, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder) {
		
		IWorkflowMessageLogDAO messageLogDAO = daofactory.getWorkflowMessageLogDAO();
		
		// Unlike the history variant, this one looks messages up by WorkflowNodeLog id.
		return messageLogDAO.findByWorkflowNodeLogID(currentTaskMessagesKey, numRecords, startingRecordNum, sortColumn, sortOrder);
	}
	
	/**
	 * 
	 * @param currentTaskMessagesKey
	 * @return
	 */
	public int getCurrentTaskMessagesCount(long currentTaskMessagesKey) {
		IWorkflowMessageLogDAO messageLogDAO = daofactory.getWorkflowMessageLogDAO();
		
		return messageLogDAO.countByWorkflowNodeLogID(currentTaskMessagesKey);
	}
	

	public long getCurrentTaskMessagesKey(Token token, Node node) {
		IWorkflowNodeLogDAO wfsNodeLogDAO = daofactory.getWorkflowNodeLogDAO();
		WorkflowNodeLog workflowNodeLog = wfsNodeLogDAO.findCurrentByTokenAndNode(token, node);
		
		// Returns -1 when no current log exists for this token and node.
		return workflowNodeLog != null ? workflowNodeLog.getId() : -1;
	}
	

	public int getHistoryTaskIteration(long historyTaskID) {
		Session session = getSessionFactory().openSession();
		
		try {
			// Gives the visit number by counting NodeLog rows for the same node and process
			// instance whose id is at most the given one; for the third visit, the count is 3.
			String queryString = "select count(*) from NodeLog n where n.node.id = (select n1.node.id from NodeLog n1 where n1.id = " + historyTaskID + 
					") and n.token.processInstance = (select n2.token.processInstance from NodeLog n2 where n2.id = " + historyTaskID + 
					") and n.id <= " + historyTaskID;
			Query query = session.createQuery(queryString);
			
			return (Integer)query.uniqueResult();
		} catch (Exception e) {
			// Errors are logged and reported as -1 instead of being thrown, and the other
			// iteration queries do the same.
			logger.error("Exception while trying to get iteration number of history task | historyTaskID: " + historyTaskID, e);
			
			return -1;
		} finally {
			session.close();
		}
	}
	

	
	public int getHistoryTaskNumIterations(long historyTaskID) {
		Session session = getSessionFactory().openSession();
		
		try {
			// Counts WorkflowNodeLog rows that share the node and process instance of the given
			// NodeLog, which gives the total number of visits.
			String queryString = "select count(wnl) from WorkflowNodeLog wnl, NodeLog nl where wnl.node = nl.node and wnl.token.processInstance = nl.token.processInstance and nl.id = " + historyTaskID;
			Query query = session.createQuery(queryString);
			
			return (Integer)query.uniqueResult();
		} catch (Exception e) {
			logger.error("Exception while trying to get total # iterations of history task | historyTaskID: " + historyTaskID, e);
			
			return -1;
		} finally {
			session.close();
		}
	}
	
	
	public int getCurrentTaskIteration(long currentTaskMessagesKey) {
		Session session = getSessionFactory().openSession();
		
		try {
			// Applies the same id-ranking count as the history iteration, but over WorkflowNodeLog
			// rows keyed by currentTaskMessagesKey.
			String queryString = "select count(*) from WorkflowNodeLog wnl where wnl.node.id = (select wnl1.node.id from WorkflowNodeLog wnl1 where wnl1.id = " + currentTaskMessagesKey + 
					") and wnl.token.processInstance = (select wnl2.token.processInstance from WorkflowNodeLog wnl2 where wnl2.id = " + currentTaskMessagesKey + 
					") and wnl.id <= " + currentTaskMessagesKey;
			Query query = session.createQuery(queryString);
			
			return (Integer)query.uniqueResult();
		} catch (Exception e) {
			logger.error("Exception while trying to get iteration number of current task | currentTaskMessagesKey: " + currentTaskMessagesKey, e);
			
			return -1;
		} finally {
			session.close();
		}
	}
}
