/*
 * Records a workflow message as a WorkflowMessageLog and links it to the node log for the token
 * and node the message passed through, or for that node's super-state. execute first marshals the
 * message to XML and builds the log entity; if this fails, the event is dropped. It then asks the
 * DAO factory for the current WorkflowNodeLog. If none exists, it creates and stores one, attaches
 * it to the message log, and stores the message log. The time taken by the lookup and by the whole
 * store is logged at debug level.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.log.AbstractDAOFactory;
import com.sysavio.workflow.log.IWorkflowNodeLogDAO;
import com.sysavio.workflow.log.LogUtil;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageRegistry;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.w3c.dom.Document;

public class WorkflowMessageLogger implements IWorkflowLogger {

	private static final Logger logger = Logger.getLogger(WorkflowMessageLogger.class);
	
	@Override
	public void execute(Object eventObj) {
		if (eventObj instanceof WorkflowMessageLogEvent == false) {
			logger.debug("Not a WorkflowMessageLogEvent. Event ignored.");
			return;
		}
		WorkflowMessageLogEvent messageLogEvent = (WorkflowMessageLogEvent)eventObj;
        
		WorkflowMessageLog messageLog = null;
		try {
			// Marshalling and registry lookup errors end up here, and nothing is stored for this
			// event.
			messageLog = getMessageLog(messageLogEvent);
		}
		catch (Exception e) {
			logger.error("Exception while getting message log from message log event. Log event ignored. Message Log Event: " + messageLogEvent, e);
			return;
		}
		
		// updating workflow node log
		Node node = messageLog.getNode();
		Token token = messageLog.getToken();
		// find node's parent to be set up in logsystem
		if (node.getSuperState() != null) {
			// Only one level is climbed. A node nested inside two super-states is logged under its
			// immediate super-state, not the outermost one.
			node = node.getSuperState();
		}
		// start is taken before the lookup, so write below covers the read, any node log creation
		// and the message log store.
		long start = System.currentTimeMillis();
		WorkflowNodeLog workflowNodeLog = getCurrentWorkflowNodeLog(node, token);
		long read = System.currentTimeMillis() - start;
		// A node log is created only when the lookup finds no current one for this token and node.
		// Its date is taken from the message timestamp.
		if (workflowNodeLog == null) {
			// creating node log and associate it with a 'WorkflowNode' entity
			workflowNodeLog = new WorkflowNodeLog(token, node);
			workflowNodeLog.setDate(messageLog.getTimestamp());
			
			logger.debug("Storing workflow node log to database. Workflow Node Log: " + workflowNodeLog);
			// The returned instance replaces the local one, so the message log refers to the
			// stored node log.
			workflowNodeLog = LogUtil.storeWorkflowNodeLog(workflowNodeLog);
		}
		
		// update workflow message log with node log only
		messageLog.setNodeLog(workflowNodeLog); 	// assigning node log
		
        // storing workflow message log
		logger.debug("Storing message log to database. Message Log: " + messageLog);
		LogUtil.storeMessageLog(messageLog);
        long write = System.currentTimeMillis() - start;
        // Dividing by 1000D reports milliseconds as seconds; for example, 250 ms is shown as 0.25.
        logger.debug("Read delay " + read/1000D + ", total delay " + write/1000D);
	}

	@Override
	public boolean match(Object logEvent) {
		return logEvent instanceof WorkflowMessageLogEvent;
	}
	
	private WorkflowMessageLog getMessageLog(WorkflowMessageLogEvent messageLogEvent) throws Exception {
		WorkflowMessage wfsMessage = messageLogEvent.getWfsMessage();

	    Document document = Marshaller.newMarshaller().marshal(wfsMessage);
	    String content = XMLDocumentUtility.convertToString(document);
	    // The display name comes from the registry. An unregistered UID gives a null name instead
	    // of an error.
	    IMessageUID messageUID = MessageRegistry.getInstance().getMessageUID(wfsMessage.getMessageUID().getUID());
	    String name = (messageUID != null) ? messageUID.getName() : null;  

	    // The message type is stored as the name of its enum constant, for example control or ack.
	    WorkflowMessageLog messageLog = new WorkflowMessageLog(wfsMessage.getMessageUID().getUID(), wfsMessage.getType().name(), 
	    		name, content, messageLogEvent.isIncoming(), messageLogEvent.getTimestamp(), messageLogEvent.getResource());
	    messageLog.setNode(messageLogEvent.getNode());
	    messageLog.setToken(messageLogEvent.getToken());
	    
	    return messageLog;
	}
	
	private WorkflowNodeLog getCurrentWorkflowNodeLog(Node node, Token token) {
		IWorkflowNodeLogDAO workflowNodeLogDAO = AbstractDAOFactory.getDefaultFactory().getWorkflowNodeLogDAO();
		// execute treats a null result as the signal to create a new node log.
		WorkflowNodeLog wnl = workflowNodeLogDAO.findCurrentByTokenAndNode(token, node);
		logger.debug("Corresponding workflow node log for node: [" + node + "] and token: [" + token + "] is: [" + wnl + "]");
		return wnl;
	}

}
