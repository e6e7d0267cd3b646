package com.sysavio.workflow.comm.routing;

import com.sysavio.workflow.adaptor.AdaptorManager;
import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.MessageRegistry;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.messageprocessor.CommandManager;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Sends messages into WF engine, or to an adaptor.
 * 
 */
public class Router implements IRoutingService 
{
	private static Logger logger = Logger.getLogger(Router.class);

	/**
	 * Instantiate the RoutingService.
	 */
	public Router() {
		super();
	}

	/**
	 * Sends an internal message into the workflow engine.
	 * 
	 * @param message The message.
	 * @return The response.
	 * @throw CommunicationException.
	 */
	public IMessage send(IMessage message) throws CommunicationException
	{
		logger.debug("Request " + message);

		IMessage ret = null;

		try 
		{
			// This fails when the payload's UID is not in the MessageRegistry.
			WorkflowMessage request = toWorkflowMessage(message);

			WorkflowMessage response = CommandManager.createAndExecute(request);

			logger.debug("Response " + response);

			ret = toGenericMessage(response);
		}
		catch(Exception e)
		{
			// Every exception, runtime ones included, comes out as CommunicationException carrying
			// the cause's message.
			throw new CommunicationException(e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * Sends the message to the adaptor chosen for the given destinations.
	 * 
	 * @param message The message.
	 * @param destinations The destinations, at least one.
	 * @return The response from the adaptor.
	 * @throw CommunicationException.
	 */
	public WorkflowMessage send(WorkflowMessage message, List<IDestination> destinations) throws CommunicationException
	{		
		// Checked before any conversion, so an empty list fails without asking AdaptorManager for
		// an adaptor.
		if ( (destinations == null) || (destinations.isEmpty() == true) )
			throw new CommunicationException("At least one destination must be specified");

		logger.debug("Request " + message);

		WorkflowMessage ret = null;

		try 
		{
			IMessage request = toGenericMessage(message);

			// The source is taken from the workflow message. The adaptor is picked from this whole
			// request, so the destinations take part in the choice.
			IAdaptorRequest adaptorRequest = 
				new AdaptorRequestImpl(request, message.getSource(), destinations);

			IAdaptor adaptor = AdaptorManager.getInstance().getAdaptor(adaptorRequest);

			IAdaptorResponse response = adaptor.transmit(adaptorRequest);

			// The reply must also carry a registered UID, or the call fails.
			ret = toWorkflowMessage(response.getMessage());

			logger.debug("Response: " + ret);
		}
		catch(Exception ex)
		{
			// The text is fixed; the real error is kept only as the cause.
			throw new CommunicationException("Sending to Adaptor failed", ex);			
		}

		return ret;
	}

	// Converts a message to an internal message.
	private static WorkflowMessage toWorkflowMessage(IMessage msg) 
	throws Exception
	{
		// The payload content must be XML that Unmarshaller accepts.
		Document document = XMLDocumentUtility.loadXml(msg.getPayload().getContent());

		WorkflowMessage message = Unmarshaller.unmarshal(document);

		String uidValue = message.getMessageUID().getUID();

		IMessageUID uid = MessageRegistry.getInstance().getMessageUID(uidValue);

		// The registry lookup only checks that the UID is known; its result is not used further.
		if (uid == null)
			throw new Exception("UID " + message.getMessageUID().getUID()
					+ " not found in the message registry.");

		// The attachment travels beside the XML payload, so it is added back here.
		message.addAttachment(msg.getAttachment());

		return message;
	}

	// Internal message to a generic message.
	private static MessageImpl toGenericMessage(WorkflowMessage message) 
	throws Exception
	{
		// The reverse of toWorkflowMessage: XML text in a StringPayload, with the attachment
		// passed alongside.
		Document document = Marshaller.newMarshaller().marshal(message);

		StringPayload payload = new StringPayload(XMLDocumentUtility.convertToString(document));

		return new MessageImpl(payload, message.getAttachment());
	}
}
