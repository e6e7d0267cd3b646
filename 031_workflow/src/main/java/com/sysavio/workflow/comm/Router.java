package com.sysavio.workflow.comm;

import com.sysavio.workflow.adaptor.AdaptorFactory;
import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.TCPMessage;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MessageConverter;
import com.sysavio.workflow.messageprocessor.CommandManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Router is a facade on top of Communication package
 * This should be the only entry/exit point to/from the communication package.
 *  
 */
public class Router {

	private static Logger logger = Logger.getLogger(Router.class);

	/**
	 * A request received on some Communication Protocol enters into WFS.
	 * 
	 * @param messageRequest
	 *            the incoming IMessage.
	 * @return the IMessage in response
	 * @throws CommunicationException
	 *             when underlying node cannot handle a request
	 */
	public static IMessage sendToWFS(IMessage messageRequest)
			throws CommunicationException {
		// Only TCP and HTTP messages can be converted back on the way out, so anything else is
		// rejected before any conversion or processing.
		if (!(messageRequest instanceof HTTPMessage)
				&& !(messageRequest instanceof TCPMessage))
			throw new CommunicationException(
					"Cannot handle requests other than TCP or HTTP");

		logger.debug("Sending message " + messageRequest + " to WFS");
		IMessage messageResponse = null;
		WorkflowMessage wfsMessageRequest = null;
		// Any failure in conversion or command execution, including runtime exceptions, is
		// rethrown as CommunicationException carrying the cause's message.
		try {
			wfsMessageRequest = MessageConverter
					.toWorkflowMessage(messageRequest);
			logger.debug("Message UID " + wfsMessageRequest
					+ "sending to message processor");
			WorkflowMessage wfsMessageResponse = CommandManager
					.createAndExecute(wfsMessageRequest);
			logger.debug("Response received : " + wfsMessageResponse);
			// The response uses the same protocol as the request; the check above ensures one of
			// these branches is taken.
			if (messageRequest instanceof HTTPMessage) {
				messageResponse = MessageConverter
						.toHTTPMessage(wfsMessageResponse);
			} else if (messageRequest instanceof TCPMessage) {
				messageResponse = MessageConverter
						.toTCPMessage(wfsMessageResponse);
			}
		} catch (Exception ex) {
			throw new CommunicationException(ex.getMessage(), ex);
		}
		logger.debug("Response from Commnication component : "
				+ messageResponse);
		return messageResponse;
	}

	/**
	 * A workflow message sent to Adaptor for communication. This method uses
	 * Adaptor to synchronously request one of the Adaptors to send outgoing
	 * request. Each destination is sent the request in turn; the response of
	 * the last one is returned.
	 * 
	 * @param wfsMessageRequest
	 *            WorkflowMessage to be sent to Adaptor
	 * @param destinations
	 *            destinations to be passed to Adaptor, one at a time
	 * @return
	 * @throws CommunicationException
	 *             when there is a problem sending message and processing
	 *             response.
	 */
	public static WorkflowMessage sendToAdaptor(
			WorkflowMessage wfsMessageRequest, List<IDestination> destinations)
			throws CommunicationException {
		try {
			// This sits inside the try, so the exception thrown here is wrapped again by the catch
			// below under the generic message.
			if (destinations == null || destinations.isEmpty())
				throw new CommunicationException(
						"List of destinations is either null or empty");
			logger.debug("Request: " + wfsMessageRequest);
			WorkflowMessage wfsMessageResponse = null;
			// Destinations are handled in list order. The first failure stops the loop, earlier
			// sends stay done, and only the last response is returned.
			for (IDestination destination : destinations) {
				IMessage messageRequest = null;

				if (destination instanceof TCPDevice)
					messageRequest = MessageConverter
							.toTCPMessage(wfsMessageRequest);
				else if (destination instanceof HTTPDevice)
					messageRequest = MessageConverter
							.toHTTPMessage(wfsMessageRequest);
				else
					throw new CommunicationException(
							"TCP or HTTP Devices are only supported");
				// Each adaptor request is built with a one-element list holding only the current
				// destination.
				List<IDestination> listOfDestinations = new ArrayList<IDestination>();
				listOfDestinations.add(destination);
				IAdaptorRequest request = new AdaptorRequestImpl(messageRequest, listOfDestinations);
				IAdaptorResponse response = AdaptorFactory
						.newInstance().getGenericAdaptor(null).transmit(request);
				IMessage messageResponse = response.getMessage();
				wfsMessageResponse = MessageConverter
						.toWorkflowMessage(messageResponse);
			}
			logger.debug("Response: " + wfsMessageResponse);
			return wfsMessageResponse;
		} catch (Exception ex) {
			throw new CommunicationException("Sending to Adaptor failed", ex);
		}
	}

}
