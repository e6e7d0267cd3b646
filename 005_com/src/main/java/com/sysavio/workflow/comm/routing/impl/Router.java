/*
 * Routes workflow messages two ways, both using the two private converters. One send parses a
 * generic message's XML payload into a workflow message, runs it locally through the command
 * manager and converts the reply back. The other marshals a workflow message into generic form and
 * hands it to whichever adaptor the adaptor registry picks for the given destinations. Both
 * conversions carry attachments across, and parsing requires the message UID to be known to the
 * message registry.
 */
package com.sysavio.workflow.comm.routing.impl;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.messageprocessor.CommandManager;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class Router implements IRoutingService {
	private static Logger logger = Logger.getLogger(Router.class);
	/**
	 * Any failure in conversion or command execution, including an unknown UID, is wrapped in a
	 * CommunicationException that keeps the cause's message.
	 */
	public IMessage send(IMessage message) throws CommunicationException {
		logger.debug("Request " + message);
		IMessage ret = null;
		
		try {
			WorkflowMessage request = toWorkflowMessage(message);
			WorkflowMessage response = CommandManager.createAndExecute(request);
			logger.debug("Response " + response);
			ret = toGenericMessage(response);

		} catch (Exception e) {
			throw new CommunicationException(e.getMessage(), e);
		}
		return ret;
	}
	
	public WorkflowMessage send(WorkflowMessage message, List<IDestination> destinations) throws CommunicationException {
		// Checked before the try, so an absent or empty destination list gets its own message
		// instead of the generic adaptor-failure wrapper.
		if (destinations == null || destinations.isEmpty()) {
			throw new CommunicationException("At least one destination must be specified"); 
		}
		
		logger.debug("Request " + message);
		WorkflowMessage ret = null;
		
		try {
			// Send out to next level
			
			IMessage request = toGenericMessage(message);
			
			IAdaptorRequest adaptorRequest = new AdaptorRequestImpl(request, message.getSource(), destinations);
			IAdaptorRegistry registry = (IAdaptorRegistry)ServiceRegistry.getDefault().lookup(IAdaptorRegistry.class);
			// The registry chooses the adaptor from the whole request, including the source and
			// the destinations.
			IAdaptor adaptor = registry.getAdaptor(adaptorRequest);

			IAdaptorResponse response = adaptor.transmit(adaptorRequest);
			ret = toWorkflowMessage(response.getMessage());
			logger.debug("Response: " + ret);

		} catch (Exception ex) {
			throw new CommunicationException("Sending to Adaptor failed", ex);
		}

		return ret;
	}

	private static WorkflowMessage toWorkflowMessage(IMessage msg) throws Exception {
		Document document = XMLDocumentUtility.loadXml(msg.getPayload().getContent());

		WorkflowMessage message = Unmarshaller.unmarshal(document);
		
		String uidValue = message.getMessageUID().getUID();
		IMessageRegistry registry =
			(IMessageRegistry)ServiceRegistry.getDefault().lookup(IMessageRegistry.class);
		IMessageUID uid = registry.getMessageUID(uidValue);
		// A UID the registry does not know rejects the message; the looked-up entry serves only as
		// this existence check.
		if (uid == null) {
			throw new Exception("UID " + message.getMessageUID().getUID() + " not found in the message registry.");
		}
		
		message.addAttachment(msg.getAttachment());
		return message;
	}
	
	/**
	 * Serialises the message to XML text and wraps it with the same attachment. This is the
	 * inverse of toWorkflowMessage, apart from the UID check.
	 */
	private static MessageImpl toGenericMessage(WorkflowMessage message) throws Exception {
		Document document = Marshaller.newMarshaller().marshal(message);
		StringPayload payload = new StringPayload(XMLDocumentUtility.convertToString(document));
		return new MessageImpl(payload, message.getAttachment());
	}

}
