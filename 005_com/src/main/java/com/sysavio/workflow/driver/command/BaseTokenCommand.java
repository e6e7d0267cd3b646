package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.command.buffer.IDelayedCommandService;
import com.sysavio.workflow.driver.command.locate.CompositeKeyMatcher;
import com.sysavio.workflow.driver.command.locate.RequestKeyLookup;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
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
 * Locates the jBPM token a message belongs to before running executeImpl. Messages whose token
 * cannot be found yet are buffered for later instead of failing.
 */
public abstract class BaseTokenCommand extends AbstractCommand {

	/**
	 * The marshaller
	 */
	protected Marshaller marshaller;
	
	/**
	 * Transformer factory
	 */
	protected TransformerFactory transformerFactory;
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(BaseTokenCommand.class);
	
	/**
	 * Default constructor
	 * @param message
	 */
	protected BaseTokenCommand(WorkflowMessage message) {
		super(message);
		
		marshaller = Marshaller.newMarshaller();
		// The marshaller and this factory are used only by logMessage, to dump a message whose
		// token lookup threw.
		transformerFactory = TransformerFactory.newInstance();
	}

	/**
	 * Attempts to locate a token for this message   
	 * @param message the message
	 * @return the token associated with this message, null if the token
	 * could not be located
	 * @throws TokenLocatorException if the token cannot be located 
	 */
	protected Token getToken(WorkflowMessage message) throws TokenLocatorException {
		// A non-empty key selects RequestKeyLookup, while a null key or one whose string is empty
		// falls back to CompositeKeyMatcher.
		IMessageKey workOrderId = message.getKey();
			
		// determine what kind of locator to instantiate based on
		// the availability of a work order id
		if (workOrderId != null && workOrderId.toString().length() > 0) {
			return new RequestKeyLookup().locate(message);
		}
			
		return new CompositeKeyMatcher().locate(message);
	}
	
	/**
	 * The command implementation
	 * @param token the token this message was originally forwarded to
	 * @return the response for this message
	 */
	protected abstract WorkflowMessage executeImpl(Token token);
	
	/**
	 * Override of AbstractCommand.execute():
	 * 
	 * Invokes executeImpl() if the token was found.  If
	 * the token was not found, adds the command to the IDelayedCommandService . 
	 */
	@Override
	public WorkflowMessage execute() {
		CustomToken token = null;
		
		// attempt to locate the token for this message
		try {
			// Locators must return a CustomToken or null, because anything else fails this cast.
			token = (CustomToken)getToken(message);
		} catch (TokenLocatorException tle) {
			logger.error(tle.getMessage(), tle);
			logMessage(message);
			// A locator exception yields an error response, whereas a null token below yields
			// success.
			return createErrorResponse(tle.getMessage());
		}
		
		if (token == null) {
			IDelayedCommandService delayedCommandService =
				(IDelayedCommandService)ServiceRegistry.getDefault().lookup(IDelayedCommandService.class);
			
			// If no delayed command service is registered, the command is dropped but success is
			// still returned.
			if (delayedCommandService != null) {
				logger.debug("Adding [" + message.getMessageUID() + "] to delayed buffer");
				
				// buffer this command for later processing if we could
				// not locate the token
				delayedCommandService.addCommand(this);
			}
			
			// default to returning a SUCCESS here; just because the token
			// could not be found right now does not mean the
			// command failed
			return createSuccessResponse();
		}
		else {
			IMessageUID uid = message.getMessageUID();
			logger.info("Located " + token + " for received message [" + uid + "]");
			
			// Only incoming messages are recorded through saveRequest. Outgoing ones go straight
			// to executeImpl.
			if (!message.getMessageUID().isMessageOutgoing())
				saveRequest(message, token);
				
			return executeImpl(token);
		}		
	}	
	
	/**
	 * Expects a ResourceManagement service in the registry. It tries the resource bound to the
	 * token first, then the message source within the current node's resource group.
	 */
	protected void saveRequest(WorkflowMessage message, CustomToken token) {
		ResourceManagement rm = (ResourceManagement) 
			ServiceRegistry.getDefault().lookup(ResourceManagement.class);

		Resource resource = rm.getResourceByToken(token.getId());
		
		if (resource == null) {
			Node currentNode = token.getCurrentNode();
			if (currentNode instanceof ResourceGroupAware) {
				String connectionString = DeviceTypeUtil.getConnectionString(message.getSource());
				long rgid = ((ResourceGroupAware)currentNode).getResourceGroupID();
				logger.debug(token + ", searching for resource in group " + rgid + " address " + connectionString);
				resource = rm.getResourceByConnectionString(connectionString, rgid);
			}
		}

		// The log event is sent even when no resource was found, in which case resource is null.
		DefaultMediator.getInstance().send(
			new WorkflowMessageLogEvent(token, token.getNode(), true, resource, message));
	}
	
	/**
	 * Logs the raw XML of the message to the log file
	 * @param message the message to be logged
	 */
	private void logMessage(WorkflowMessage message) {
		// Any failure here is only logged and does not change the error response already being
		// built.
		try {
			Document messageDoc = marshaller.marshal(message);
	        StringWriter rawMessageXML = new StringWriter();
	        Transformer transformer = transformerFactory.newTransformer();
	        transformer.transform(new DOMSource(messageDoc),
	                new StreamResult(rawMessageXML));
	        String messageXML = rawMessageXML.toString();
			logger.error("The message that failed to locate the token: " + messageXML);
		}
		catch (Exception ex) {
			logger.error("Failed to log the incoming message[" +
					message.getMessageUID() + "] that failed to locate a token.");
		}
	}
}
