package com.sysavio.workflow.comm.routing.impl;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.registry.IMessageRegistry;

import java.util.List;

import org.apache.log4j.Logger;

/*
 * The Router provides the mechanism to send and receive responses
 * to and from devices within the system.
 */
public class Router implements IRoutingService {

	private static final Logger LOGGER = Logger.getLogger(Router.class);

	/**
	 * Routes through the registered command executor rather than an adaptor. Every failure,
	 * conversion included, comes back as a CommunicationException carrying the cause's message.
	 */
	public IMessage send(IMessage message) throws CommunicationException {
		LOGGER.debug("Request " + message);
		IMessage ret = null;
		ICommandExecutor executor = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
		try {
			WorkflowMessage request = new WorkflowMessageConvertor().toWorkflowMessage(message);
			WorkflowMessage response = executor.execute(request);
			LOGGER.debug("Response " + response);
			ret = new WorkflowMessageConvertor().toGenericMessage(response);
		} catch (Exception e) {
			throw new CommunicationException(e.getMessage(), e);
		}	
		return ret;
	}

	/**
	 * Sends a workflow message to the specified destinations through the adaptor
	 * registered for the device the message is meant for.
	 * The message source is used to specify the workflow component that the response
	 * should be sent to.
	 *
	 */
	@Override
	public WorkflowMessage send(WorkflowMessage message, List<IDestination> destinations)
			throws CommunicationException {
		
		// Checked before any conversion or registry lookup, so a null or empty list fails without
		// touching the registries.
		if (destinations == null || destinations.isEmpty() ){
			throw new CommunicationException("At least one destination must be specified");
		}
		LOGGER.debug("Request " + message);
		WorkflowMessage ret = null;
		try {
			// The device is resolved from the message registry by message UID. It throws when the
			// UID has no entry.
			String deviceId = getMessageDeviceID(message);
			IMessage request = new WorkflowMessageConvertor().toGenericMessage(message);
			// The message source goes with the request so the response can reach the originating
			// workflow component.
			AdaptorRequestImpl impl = new AdaptorRequestImpl(request, message.getSource(), destinations);
			IAdaptorRegistry registry = ServiceRegistry.getDefault().
					lookup(IAdaptorService.class).getRegistry();
			IAdaptor adaptor = registry.getDeviceAdaptor(deviceId);
			// No adaptor for the device is reported as a CommunicationException, not passed on as
			// a null.
			if (adaptor == null) {
				throw new CommunicationException("No adaptor registered for systemID[" + deviceId + "]");
			}
			IAdaptorResponse response = adaptor.transmit(impl);
			ret = new WorkflowMessageConvertor().toWorkflowMessage(response.getMessage());
			LOGGER.debug("Response: " + ret);
		} catch (CommunicationException e) {
			throw e;
		} catch (Exception ex) {
			throw new CommunicationException(ex.getMessage(), ex);
		}
		return ret;
	}
	
	/*
	 * Retrieves the system ID of the device for which the specified message is meant
	 * @param message
	 * @return
	 * 	the device ID
	 * @throws CommunicationException
	 *  thrown if no message definition can be found for the message[UID] in the registry 
	 */
	private String getMessageDeviceID(WorkflowMessage message) throws CommunicationException {
		String uid = message.getMessageUID().getUID();
		String deviceId = getMessageRegistry().getMessageDeviceID(uid);
		if (deviceId == null) {
			throw new CommunicationException("No message found in registry for UID[" + uid + "]");
		}
		return deviceId;
	}
	
	/*
	 * Retrieves the Message Registry
	 * @return
	 */
	private IMessageRegistry getMessageRegistry() {
    	return ServiceRegistry.getDefault().
    			lookup(IAdaptorService.class).getMessageRegistry();
    }
}
