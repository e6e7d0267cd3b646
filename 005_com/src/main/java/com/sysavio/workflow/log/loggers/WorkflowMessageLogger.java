/*
 * Records workflow messages seen by traced tokens and links each message record to a node log for
 * that token. execute marshals the event's message to XML through getMessageLog and lifts the node
 * to its super state when it has one. It then looks up the current node log for that node and
 * token through the DAO obtained from WorkflowLogManager, and creates and saves a new node log if
 * none exists. Last, it saves the message log pointing at that node log. Every save runs in its
 * own session, so the node log is committed before the message log.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.log.AbstractDAOFactory;
import com.sysavio.workflow.log.IWorkflowNodeLogDAO;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.w3c.dom.Document;

public class WorkflowMessageLogger implements IWorkflowLogger {

	private SessionFactory sessionFactory;
	private static final Logger logger = Logger.getLogger(WorkflowMessageLogger.class);

	public WorkflowMessageLogger(SessionFactory sessionFactory) {

		this.sessionFactory = sessionFactory;
	}

	@Override
	public void execute(Object eventObj) {

		if (!(eventObj instanceof WorkflowMessageLogEvent)) {
			logger.debug("Not a WorkflowMessageLogEvent. Event ignored.");
			return;
		}

		WorkflowMessageLogEvent messageLogEvent = (WorkflowMessageLogEvent) eventObj;
		CustomToken token = CustomToken.class.cast(messageLogEvent.getToken());
		if (!token.isTrace()) {
			logger.debug(token + " not being traced, event ignored.");
			return;
		}
		WorkflowMessageLog messageLog = null;
		try {
			// Any failure while marshalling or resolving the message name drops the event after
			// logging it, and nothing is saved.
			messageLog = getMessageLog(messageLogEvent);
		} catch (Exception e) {
			logger.error("Exception while getting message log from message log event. Log event ignored. Message Log Event: " + messageLogEvent, e);
			return;
		}
		Node node = messageLog.getNode();
		// A message in a nested node is logged against the enclosing super state. Only one level
		// is lifted, so a node two levels deep maps to its direct parent.
		if (node.getSuperState() != null) {
			node = node.getSuperState();
		}

		long start = System.currentTimeMillis();

		WorkflowNodeLog workflowNodeLog = getCurrentWorkflowNodeLog(node, token);

		long read = System.currentTimeMillis() - start;
		// When no current node log exists, a new one is created with the message timestamp as its
		// date and saved before the message log refers to it.
		if (workflowNodeLog == null) {
			workflowNodeLog = new WorkflowNodeLog(token, node);
			workflowNodeLog.setDate(messageLog.getTimestamp());
			logger.debug("Storing workflow node log to database. Workflow Node Log: " + workflowNodeLog);
			save(workflowNodeLog);
		}

		messageLog.setNodeLog(workflowNodeLog);
		logger.debug("Storing message log to database. Message Log: " + messageLog);
		save(messageLog);

		// Both timings start from the same mark, so write includes read. For example, 40 ms to
		// look up and 250 ms in all is logged as read 0.04 and total 0.25.
		long write = System.currentTimeMillis() - start;

		logger.debug("Read delay " + (read / 1000.0) + ", total delay " + (write / 1000.0));
	}

	@Override
	public boolean match(Object logEvent) {

		return (logEvent instanceof WorkflowMessageLogEvent);
	}

	private WorkflowMessageLog getMessageLog(WorkflowMessageLogEvent messageLogEvent) throws Exception {

		WorkflowMessage wfsMessage = messageLogEvent.getWfsMessage();
		Marshaller marshaller = Marshaller.newMarshaller();
		Document document = marshaller.marshal(wfsMessage);
		String content = XMLDocumentUtility.convertToString(document);

		// The registry lookup supplies only a display name. If the UID is unknown there, the
		// message log is stored with a null name.
		IMessageUID messageUID = ((IMessageRegistry) ServiceRegistry.getDefault().lookup(IMessageRegistry.class)).getMessageUID(wfsMessage.getMessageUID().getUID());
		String name = null;
		if (messageUID != null)
			name = messageUID.getName();

		WorkflowMessageLog messageLog = new WorkflowMessageLog(wfsMessage.getMessageUID().getUID(), wfsMessage.getType().name(), name, content, messageLogEvent.isIncoming(), messageLogEvent.getTimestamp(), messageLogEvent.getResource());
		messageLog.setNode(messageLogEvent.getNode());
		messageLog.setToken(messageLogEvent.getToken());

		return messageLog;
	}

	private WorkflowNodeLog getCurrentWorkflowNodeLog(Node node, Token token) {

		WorkflowLogManager log = (WorkflowLogManager) ServiceRegistry.getDefault().lookup(WorkflowLogManager.class);
		AbstractDAOFactory factory = log.getDAOFactory();
		IWorkflowNodeLogDAO workflowNodeLogDAO = factory.getWorkflowNodeLogDAO();
		WorkflowNodeLog wnl = workflowNodeLogDAO.findCurrentByTokenAndNode(token, node);
		logger.debug("Corresponding workflow node log for node: [" + node + "] and token: [" + token + "] is: [" + wnl + "]");

		return wnl;
	}

	/**
	 * save logs and rolls back errors without throwing, so execute goes on to save the message log
	 * even if saving the node log failed.
	 */
	private void save(Object log) {

		Session session = this.sessionFactory.openSession();
		try {
			session.beginTransaction();
			session.saveOrUpdate(log);
			session.getTransaction().commit();
			logger.debug("Stored log to database. " + log);
		} catch (Exception ex) {
			logger.error("Could not store the log", ex);
			session.getTransaction().rollback();
		} finally {
			session.close();
		}
	}
}
