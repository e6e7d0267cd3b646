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

/**
 * {@link IWorkflowLogger} implementation for
 * {@link WorkflowMessageLogEvent}-based log events.
 * <p>
 * This logger is dedicated for logger {@link WorkflowMessage} objects (whether
 * incoming or outgoing) into the database. This logger expects to receive
 * {@link WorkflowMessageLogEvent} objects representing the wfs message.
 */
public class WorkflowMessageLogger implements IWorkflowLogger {
    private static final Logger logger = Logger.getLogger(WorkflowMessageLogger.class);

    public void execute(Object eventObj) {
        if (!(eventObj instanceof WorkflowMessageLogEvent)) {
            logger.debug("Not a WorkflowMessageLogEvent. Event ignored.");
            return;
        }
        WorkflowMessageLogEvent messageLogEvent = (WorkflowMessageLogEvent) eventObj;

        WorkflowMessageLog messageLog = null;
        try {
            messageLog = getMessageLog(messageLogEvent);
        } catch (Exception e) {
            logger.error("Exception while getting message log from message log event. Log event ignored. Message Log Event: "
                                 + messageLogEvent, e);
            // A message that cannot be marshalled or converted is dropped after logging. Nothing
            // is stored for it, and execute does not throw.
            return;
        }

        // it is possible that this node is a mapped state.
        Node node = messageLog.getNode();
        Token token = messageLog.getToken();
        // Only one level is climbed. A node nested two superstates deep is logged under its
        // immediate superstate, not the outermost one.
        if (node.getSuperState() != null) {
            node = node.getSuperState();
        }

        long start = System.currentTimeMillis();
        // check if there is a corresponding node log.
        WorkflowNodeLog workflowNodeLog = getCurrentWorkflowNodeLog(node, token);
        long read = System.currentTimeMillis() - start;

        // if node log is null, store a new node log
        if (null == workflowNodeLog) {
            workflowNodeLog = new WorkflowNodeLog(token, node);
            // A new node log is dated at the timestamp of the message that first needed it, not at
            // the time of storing.
            workflowNodeLog.setDate(messageLog.getTimestamp());
            logger.debug("Storing workflow node log to database. Workflow Node Log: " + workflowNodeLog);
            // The message log is linked to the object returned by storeWorkflowNodeLog, not to the
            // local instance built above.
            workflowNodeLog = LogUtil.storeWorkflowNodeLog(workflowNodeLog);
        }
        messageLog.setNodeLog(workflowNodeLog);

        // finally store the message log into database
        logger.debug("Storing message log to database. Message Log: " + messageLog);
        LogUtil.storeMessageLog(messageLog);
        long write = System.currentTimeMillis() - start;
        // Both delays are measured from the same start, so the total includes the read. For
        // example, a 40 ms read and 120 ms overall print as 0.04 and 0.12 seconds.
        logger.debug("Read delay " + (read / 1000.0) + ", total delay " + (write / 1000.0));
    }

    public boolean match(Object logEvent) {
        return (logEvent instanceof WorkflowMessageLogEvent);
    }

    private WorkflowMessageLog getMessageLog(WorkflowMessageLogEvent messageLogEvent) throws Exception {
        WorkflowMessage wfsMessage = messageLogEvent.getWfsMessage();
        Document document = Marshaller.newMarshaller().marshal(wfsMessage);
        String content = XMLDocumentUtility.convertToString(document);
        // get the message name/id from the message registry.
        IMessageUID messageUID =
                MessageRegistry.getInstance().getMessageUID(wfsMessage.getMessageUID().getUID());
        String name = messageUID != null ? messageUID.getName() : null;

        WorkflowMessageLog messageLog =
                new WorkflowMessageLog(wfsMessage.getMessageUID().getUID(),
                        wfsMessage.getType().name(),
                        name,
                        content,
                        messageLogEvent.isIncoming(),
                        messageLogEvent.getTimestamp(),
                        messageLogEvent.getResource());

        // set the node and token from the message log event.
        messageLog.setNode(messageLogEvent.getNode());
        messageLog.setToken(messageLogEvent.getToken());

        return messageLog;
    }

    private WorkflowNodeLog getCurrentWorkflowNodeLog(Node node, Token token) {
        IWorkflowNodeLogDAO workflowNodeLogDAO =
                AbstractDAOFactory.getDefaultFactory().getWorkflowNodeLogDAO();
        WorkflowNodeLog wnl = workflowNodeLogDAO.findCurrentByTokenAndNode(token, node);
        logger.debug("Corresponding workflow node log for node: [" + node + "] and token: [" + token + "] is: ["
                + wnl + "]");
        return wnl;
    }
}
