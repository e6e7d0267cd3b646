package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.messageprocessor.locate.CompositeKeyMatcher;
import com.sysavio.workflow.messageprocessor.locate.RequestKeyLookup;
import com.sysavio.workflow.messageprocessor.locate.TokenLocatorException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.w3c.dom.Document;

/**
 * Incoming message receiving commands should extend this class.  This class guarantees
 * that the incoming message is correlated to an existing TBES process token.
 * <p/>
 * The token is located by the request key if the message has one, otherwise by the composite key.
 */
public abstract class BaseTokenCommand extends AbstractCommand implements ICommand {
    protected Marshaller marshaller;
    protected TransformerFactory transformerFactory;

    private static final Logger logger = Logger.getLogger(BaseTokenCommand.class);

    private static final String ERROR_MESSAGE = "Failed to locate a token for the received message";

    protected BaseTokenCommand() {
        this.marshaller = Marshaller.newMarshaller();
        this.transformerFactory = TransformerFactory.newInstance();
    }

    protected Token getToken(WorkflowMessage workflowMessage) throws TokenLocatorException {
        // First try to find the token using a message correlator
        IMessageKey messageKey = workflowMessage.getKey();
        if (messageKey != null && messageKey.toString().length() > 0) {
            // Try to locate the token with the request key
            // using the message correlator simple lookup method
            return new RequestKeyLookup().locate(workflowMessage);
        }

        // The request key did not exist, so use the composite key locator to find the token
        return new CompositeKeyMatcher().locate(workflowMessage);
    }

    /**
     * Implement this method to be notified when a token is located for the received message.
     *
     * @param token
     * @param workflowMessage
     */
    protected abstract WorkflowMessage executeImpl(Token token, WorkflowMessage workflowMessage);

    /**
     * First attempts to find a token for the given workflow message.  If a token was found,
     * executeImpl is hit.  Otherwise, an error is returned.
     *
     * @param workflowMessage the workflow message
     * @return a workflow message that indicates whether the token's process ID was found
     */
    public WorkflowMessage execute(WorkflowMessage workflowMessage) {
        CustomToken token = null;
        // Attempt to locate a token -- if none was located, then return an "error"
        try {
            token = (CustomToken) getToken(workflowMessage);
        } catch (TokenLocatorException tle) {
            logger.error(tle.getMessage(), tle);
            logMessage(workflowMessage);
            return createErrorResponse(tle.getMessage(), workflowMessage);
        }
        if (token == null) {

            String errorMsg = ERROR_MESSAGE + "[" + workflowMessage.getMessageUID().getUID() + "]";
            logger.warn(errorMsg);
            logMessage(workflowMessage);
            return createErrorResponse(errorMsg, workflowMessage);
        }

        IMessageUID uid = workflowMessage.getMessageUID();
        if (!uid.isMessageOutgoing()) {
            // This is an inbound message.  The resource receiving it has an UID with "outgoing" being false
            // Log it to the work order log.  The resource is useful information for
            // reporting purposes, and it makes it easier to see the sequence of
            // events when looking at the log
            logger.info("Located " + token + " for received message [" + uid + "]");
            Resource resource = ResourceManager.getInstance().getResourceByToken(token.getId());
            if (resource == null) {
                // Fall back to the resource at the message source within the node's resource group
                Node node = token.getCurrentNode();
                if (node instanceof ResourceGroupAware) {
                    String address = DeviceTypeUtil.getConnectionString(workflowMessage.getSource());
                    long id = ((ResourceGroupAware) node).getResourceGroupID();
                    logger.debug(token + ", searching for resource in group " + id + " address " + address);
                    resource = ResourceManager.getInstance().getResourceByConnectionString(address, id);
                }
            }
            DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, token.getNode(), true, resource, workflowMessage));

        }

        return executeImpl(token, workflowMessage);
    }

    private void logMessage(WorkflowMessage workflowMessage) {
        try {
            Document doc = marshaller.marshal(workflowMessage);
            StringWriter sw = new StringWriter();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(sw));
            String xmlString = sw.toString();
            logger.error("The Workflow Message that failed to locate the Token: " + xmlString);
        } catch (Exception ex) {
            logger.error("Failed to log the incoming Workflow Message[" + workflowMessage.getMessageUID().getUID() + "] that failed to locate a Token.");
        }

    }
}
