/*
 * Base for commands that act on an existing workflow token. execute finds the token for the
 * incoming message and replies with a negative acknowledgement when none is found. For received
 * messages it publishes a log event, then passes the token to the subclass's executeImpl. Lookup
 * uses the message key when one is present and composite key matching otherwise. When lookup
 * fails, the marshalled message XML is written to the error log.
 */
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

public abstract class BaseTokenCommand extends AbstractCommand implements ICommand {
	
    /**
     * Created per instance and used only by logMessage, to turn the message into a DOM and then
     * into text.
     */
    protected Marshaller marshaller = Marshaller.newMarshaller();
    protected TransformerFactory transformerFactory = TransformerFactory.newInstance();
    
	private static final Logger logger = Logger.getLogger(BaseTokenCommand.class);

	private static final String ERROR_MESSAGE = "Failed to locate a token for the received message";
	
	protected BaseTokenCommand() {
	}
	
	protected Token getToken(WorkflowMessage message) throws TokenLocatorException {
		Token token;
		IMessageKey key = message.getKey();
		// A null or empty key selects composite matching; any non-empty key goes to the request
		// key lookup.
		if(key!=null && key.toString().length()>0) {
			RequestKeyLookup lookup = new RequestKeyLookup();
			token = lookup.locate(message);
		} else {
			CompositeKeyMatcher matcher = new CompositeKeyMatcher();
			token = matcher.locate(message);
		}
		return token;
	}
	
	protected abstract WorkflowMessage executeImpl(Token token, WorkflowMessage message);
	
    /**
     * Executes the command contained in the message. To execute base command a token has to be located per the matching rules.
     * This token is made available to the driver for further processing.
	 */
	public WorkflowMessage execute(WorkflowMessage message) {
		CustomToken token = null;
		//locate a token for the message
		try {
			// Both a lookup exception and a null result end in a negative acknowledgement, so
			// executeImpl is only reached with a located token.
			token = (CustomToken)getToken(message);
		} catch(TokenLocatorException tle) {
			logger.error(tle.getMessage(), tle);
			logMessage(message);
			return createErrorResponse(tle.getMessage(), message);
		}
		if(token == null) {
			// The message UID is appended in brackets; for UID 42 the text ends with "...the
			// received message[42]".
			String errorMsg = ERROR_MESSAGE + "[" + message.getMessageUID().getUID() + "]"; 
			logger.warn(errorMsg);
			logMessage(message);
			return createErrorResponse(errorMsg, message);
		} else {
			//for received messages, find the resource for the log event, falling back to the sender's address within the node's resource group
		    IMessageUID uid = message.getMessageUID();
		    // Outgoing messages skip both the info log and the log event and go straight to
		    // executeImpl.
		    if(!uid.isMessageOutgoing()) {
		        logger.info("Located " + token + " for received message [" + uid + "]");
		    
    		    Resource resource = ResourceManager.getInstance().getResourceByToken(token.getId());
    		    // If neither lookup finds a resource, or the node is not group-aware, the log
    		    // event is sent with a null resource.
    		    if(resource==null) {
    		        Node node = token.getCurrentNode();
    		        if(node instanceof ResourceGroupAware) {
    		            String address = DeviceTypeUtil.getConnectionString(message.getSource());
    		            long id = ((ResourceGroupAware)node).getResourceGroupID();
    		            logger.debug(token + ", searching for resource in group " + id + " address " + address);
    		            resource = ResourceManager.getInstance().getResourceByConnectionString(address, id);
    		        }
    		    }
    		    DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, token.getNode(), true, resource, message));
    		}
		}
		return executeImpl(token, message);
	}

	/**
	 * Utility method for logging an incoming workflow message when it fails to locate a token
	 * 
	 * @param message - The Workflow Message
	 */
	private void logMessage(WorkflowMessage message) {
		// Marshalling or transform failures are caught and reported by UID only, so logging never
		// changes the error reply returned by execute.
		try{
			Document messageDoc = marshaller.marshal(message);
			StringWriter writer = new StringWriter(); 
	        Transformer transformer = transformerFactory.newTransformer(); 
	        transformer.transform(new DOMSource(messageDoc), new StreamResult(writer));  
	        String contents = writer.toString(); 

	        logger.error("The Workflow Message that failed to locate the Token: "+contents);
			
		}catch (Exception ex){
			logger.error("Failed to log the incoming Workflow Message["+ message.getMessageUID().getUID()+ "] that failed to locate a Token.");
		}
	}

}
