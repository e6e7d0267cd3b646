package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.message.IMessage;

import org.apache.log4j.Logger;

/**
 * WFS Destination dispatcher class accepts the input
 * message and sends it to the workflow server
 * through the routing service.
 * 
 *
 */
public class WFSDispatcher extends AbstractDispatcher {
	
	/** The Constant LOGGER. */
	private static final Logger	LOGGER	= Logger.getLogger(WFSDispatcher.class);
	
	/**
	 * Constructor.Creates an object for WFSDispatcher.
	 * @param conf - Dispatcher Configuration.
	 * @param destination - Destination.
	 */
	public WFSDispatcher(IDispatcherConfiguration conf,
			IDestination destination) {
		super(conf, destination);
	}

	/**
	 * Send.
	 *
	 * @param msg the msg
	 * @return the response message
	 * @throws DispatcherException the dispatcher exception
	 */
	public IMessage send(IMessage msg) throws DispatcherException { 
		IMessage response = null;
		LOGGER.debug("processing message" + msg);		
		try {
			// A new routing service is obtained for every send and is not kept between calls.
			IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
			response = service.send(msg);
		} catch (Exception ex) {
			// Every failure is wrapped, including one while creating the service, so callers only
			// see DispatcherException.
			throw new DispatcherException("Error sending to WFS", ex);
		}

		// This is null when the routing service returns null.
		return response;
	}
}
