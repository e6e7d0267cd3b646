package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationException;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.adaptor.handler.HandlerFactory;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Default implementation of {@link IAdaptor}.
 * 
 * The DefaultAdaptor delivers the message to the destinations given in the
 * request, or otherwise to those of the message's configuration.
 */
public class DefaultAdaptor extends AbstractDefaultAdaptor implements IAdaptor {
	private static final Logger logger = Logger.getLogger(DefaultAdaptor.class);
	private DefaultAdaptorContext context;
	
	/**
	 * Constructor.
	 */
	public DefaultAdaptor() {
		context = new DefaultAdaptorContext();
	}
	
	/**
	 * Does nothing.
	 * @see com.sysavio.workflow.adaptor.AbstractDefaultAdaptor#init(com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration)
	 */
	@Override
	public void init(IAdaptorConfiguration conf) {
		logger.debug("Adaptor initializing...");
	}

	/**
	 * Does nothing
	 * @see com.sysavio.workflow.adaptor.IAdaptor#destroy()
	 */
	@Override
	public void destroy() {
		logger.debug("Adaptor destroyed");
	}

	/**
	 * Returns the destinations of the request, falling back to the configured ones
	 * and, for incoming messages, to the workflow device.
	 * @return a list of {@link IDestination}s
	 */
	@Override
	protected List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID uid) {
		// Lookup order is request destinations, then configured destinations, then, for incoming
		// messages only, the workflow device.
		List<IDestination> destinations = request.getDestinations();
		if (destinations.isEmpty()) {	
			// Configured destinations are consulted only when the request names none; they are
			// never merged with the request's own.
			destinations.addAll(loadDestinations(uid));
		}
		if (destinations.isEmpty()) {
			// Outgoing messages have no fallback; an empty list at this point fails the call.
			if (uid.isMessageOutgoing()) {
				throw new AdaptorRuntimeException("At least one destination must be defined for outgoing messages.");
			}
			// Incoming messages with no destinations go to the workflow device.
			destinations.add((IDestination) DeviceTypeUtil.createWorkflowDevice());
		}
		return destinations;
	}

	/**
	 * Returns the {@link IMessageProcessorConfiguration} for the specified uid.
	 * Never returns null
	 * @return never returns null
	 */
	@Override
	protected IMessageProcessorConfiguration getConfiguration(IMessageUID uid) {
		IMessageProcessorConfiguration conf = context.getConfiguration(uid);
		if(conf == null) {
			// Throws rather than returning null, so callers may use the result directly.
			throw new AdaptorConfigurationException("The configuration for uid " + uid + " could not be found.");
		}
		return conf;
	}

	/**
	 * Adds the configuration for the specific message
	 */
	@Override
	protected void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf) {
		context.addConfiguration(uid, conf);
	}
	
	/**
	 * Creates an instance of {@link IHandler}
	 */
	@Override
	protected IHandler getHandler(IMessageProcessorConfiguration processorConf) throws HandlerException {
		return HandlerFactory.newInstance().createHandler(processorConf.getHandlerConfiguration());
	}

	/**
	 * Returns the cached {@link IDispatcher} for the destination, or creates one.
	 * Stateful dispatchers are cached for later use.
	 */
	@Override
	protected IDispatcher getDispatcher(IMessageProcessorConfiguration processorConf, IDestination dst) 
												throws DispatcherException {
		IDispatcherConfiguration dConfig = processorConf.getDispatcherConfiguration();
		boolean isStateful = dConfig.isStateful();
		// The cache is keyed by destination only, so one cached dispatcher serves every message
		// configuration sending to that destination.
		IDispatcher dispatcher = context.getDispatcher(dst);
		if(dispatcher == null) {		
			logger.debug("Dispatcher is null, creating one...");
			dispatcher = DispatcherFactory.newInstance().createDispatcher(dConfig, dst);
			// Dispatchers that are not stateful are never cached, so a new one is created on every
			// call.
			if(isStateful) {
				context.addDispatcher(dst, dispatcher);
			} 
		}
		return dispatcher;
	}

	/**
	 * Creates an instance of {@link IAdaptorResponse}
	 */
	@Override
	protected IAdaptorResponse createDefaultResponse(IAdaptorRequest request) {
		return AdaptorResponseFactory.newInstance().createDefaultResponse(request);
	}
	
	/*
	 * Returns the destinations configured for the message uid.
	 */
	private List<IDestination> loadDestinations(IMessageUID uid) {		
		// Requires a configuration already added for this uid.
		List<IDestination> destinations = context.getDestinations(uid);
		logger.debug("Sending to " + destinations.size() + " destination(s)");
		return destinations;
	}

	/**
	 * Default adaptor can always deliver
	 */
	@Override
	public boolean canDeliver(IAdaptorRequest request) {
		// Accepts every request, so this adaptor can take any message.
		return true;
	}
}
