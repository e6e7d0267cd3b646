/*
 * Stores a traced workflow message together with the node log it belongs to. getMessageLog
 * marshals the message to XML and looks up its registered name to build the message log. execute
 * then finds the nearest NodeGroup above the message's node and looks up the current node log for
 * that node and token. If none exists, it creates and saves one, links the message log to it and
 * saves the message log. All lookups and saves go through sessionFactory.getCurrentSession(), so
 * the caller must have a session and transaction open, as LogQueueDrainer does around emptyBuffer.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;
import com.sysavio.workflow.log.hibernate.WorkflowNodeLogHDAO;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.util.EventObject;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.Token;
import org.w3c.dom.Document;

/**
 * Store workflow message log in the database
 */
public class WorkflowMessageLogger extends AbstractLogger {
	
	private static final Logger logger = Logger.getLogger(WorkflowMessageLogger.class);
	
	public WorkflowMessageLogger(SessionFactory sessionFactory, Integer count) {
		super(sessionFactory, count);
	}

	@Override
	public boolean match(EventObject logEvent, int index) {
		
		if (! (logEvent instanceof WorkflowMessageLogEvent)) {
			return false;
		}
		
		WorkflowMessageLogEvent event = WorkflowMessageLogEvent.class.cast(logEvent);
		// With count 2, process instance 5 gives 5 % 2 = 1, so only index 1 handles it.
		return event.getToken().getProcessInstance().getId() % count == index;
	}

	@Override
	public void execute(EventObject eventObj) {
		
		if (! (eventObj instanceof WorkflowMessageLogEvent)) {
			return;
		}
		
		WorkflowMessageLogEvent messageLogEvent = (WorkflowMessageLogEvent) eventObj;
		
		if (! messageLogEvent.isTrace()) {
			logger.debug(messageLogEvent.getToken() + " not being traced, event ignored.");
			return;
		}
		
		WorkflowMessageLog messageLog = null;
		// A failure while marshalling or looking up the name drops just this event; the exception
		// is logged and not rethrown.
		try {
			messageLog = getMessageLog(messageLogEvent);
		} catch (Exception e) {
			logger.error("Exception while getting message log from message log event. Log event ignored. Message Log Event: " + messageLogEvent, e);
			return;
		}
		
		Token token = messageLog.getToken();
		// Messages inside a NodeGroup are grouped under that group rather than under the inner
		// node they came from.
		Node node = getResourceGroupAwareNode(messageLog.getNode());
		
		long start = System.currentTimeMillis();
		// Several messages for the same token and node share one WorkflowNodeLog, found through
		// this lookup.
		WorkflowNodeLog workflowNodeLog = getCurrentWorkflowNodeLog(node, token);
		long read = System.currentTimeMillis() - start;
		
		// The first message for a token and node creates the node log and gives it its own
		// timestamp. The node log is saved before the message log that points to it.
		if (workflowNodeLog == null) {
			workflowNodeLog = new WorkflowNodeLog(token, node);
			workflowNodeLog.setDate(messageLog.getTimestamp());
			logger.debug("Storing workflow node log to database. Workflow Node Log: " + workflowNodeLog);
			save(workflowNodeLog);
		}
		
		messageLog.setNodeLog(workflowNodeLog);
		
		logger.debug("Storing message log to database. Message Log: " + messageLog);
		save(messageLog);
		
		// Measured from the same start as read, so this covers the lookup and both saves.
		long write = System.currentTimeMillis() - start;
		
		logger.debug("Read delay " + (read/1000.0) + ", total delay " + (write/1000.0));
	}

	/**
	 * Gets the WorkflowMessageLog based on the WorkflowMessageLogEvent given
	 * @param messageLogEvent
	 * @return WorkflowMessageLog
	 * @throws Exception 
	 */
	private WorkflowMessageLog getMessageLog(WorkflowMessageLogEvent messageLogEvent) throws Exception {
		
		WorkflowMessage wfsMessage = messageLogEvent.getWfsMessage();
		// The whole message is stored as an XML string in the log's content.
		Document document = Marshaller.newMarshaller().marshal(wfsMessage);			
		String content = XMLDocumentUtility.convertToString(document);
		
		// A missing registry or an unregistered UID leaves the name null, and the log is still
		// built with a null name.
		IMessageRegistry registry = ServiceRegistry.getDefault().lookup(IAdaptorService.class).getMessageRegistry();
		String uid = wfsMessage.getMessageUID().getUID();
		IMessageUID messageUID = registry != null ? registry.getMessageUID(uid) : null;
		String name = messageUID != null ? messageUID.getName() : null;
		
		WorkflowMessageLog messageLog = new WorkflowMessageLog(
				wfsMessage.getMessageUID().getUID(),
				wfsMessage.getType().name(),
				name,
		        content, 
		        messageLogEvent.isIncoming(), 
		        messageLogEvent.getTimestamp(), 
		        messageLogEvent.getResource());
		
		messageLog.setNode(messageLogEvent.getNode());
		
		messageLog.setToken(messageLogEvent.getToken());
		
		return messageLog;
	}
	
	/**
	 * Gets the WorkflowNodeLog based on the token and node given
	 * @param node
	 * @param token
	 * @return WorkflowNodeLog
	 */
	private WorkflowNodeLog getCurrentWorkflowNodeLog(Node node, Token token) {
		
		WorkflowNodeLogHDAO workflowNodeLogDAO = new WorkflowNodeLogHDAO(sessionFactory.getCurrentSession());
		
		WorkflowNodeLog wnl = workflowNodeLogDAO.findCurrentByTokenAndNode(token, node);
		logger.debug("Corresponding workflow node log for node: [" + node + "] and token: [" + token + "] is: [" + wnl + "]");
		
		return wnl;
	}
	
	/**
	 * Returns the nearest enclosing node group of the node, or the node itself if there is none
	 * @param node
	 * @return Node
	 */
	private Node getResourceGroupAwareNode(Node node) {
		
		Node parent = node;
		
		// The loop climbs the superstate chain and stops at the top, where getSuperState is no
		// longer a SuperState. For example, a node in plain superstate A inside NodeGroup G
		// returns G. A chain with no NodeGroup returns the original node, not the outermost
		// superstate.
		while (parent.getSuperState() instanceof SuperState) {
			parent = parent.getSuperState();
			if (parent instanceof NodeGroup) {
				return parent;
			}
		}
		
		return node;
	}

}
