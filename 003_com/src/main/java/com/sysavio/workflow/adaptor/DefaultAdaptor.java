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
 *  Default implementation of {@link IAdaptor}. Configurations and stateful dispatchers are kept
 *  in a {@link DefaultAdaptorContext}.
 *  
 */
public class DefaultAdaptor extends AbstractDefaultAdaptor implements IAdaptor {
	private static final Logger logger = Logger.getLogger(DefaultAdaptor.class);
	private DefaultAdaptorContext context = new DefaultAdaptorContext();

	public void init(IAdaptorConfiguration conf) {
 		logger.debug("Adaptor initializing...");
 	}

	public void destroy() {
		logger.debug("Adaptor destroyed");
 	}
 	
	/*
	 * Get destinations from the request or load them from the configuration.
	 */
	protected List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID uid) {
		// Destinations are resolved in order: those on the request, then those cached in the
		// context for the uid, then a workflow-device default for incoming messages.
		List<IDestination> destinations = request.getDestinations();
		
		//Load destinations from configuration
		if(destinations == null || destinations.size() == 0){
			destinations = loadDestinations(uid);
		}
		
		//Still no destinations... Check the message and add default destinations.
		if(destinations == null || destinations.size() == 0){
			// An outgoing message with no destination from either source fails here instead of
			// being sent nowhere.
			if(uid.isMessageOutgoing()) {
				throw new AdaptorRuntimeException("At least one destination must be defined for outgoing messages.");
			}
			//Incoming messages default to the workflow device. 
			destinations.add((IDestination)DeviceTypeUtil.createWorkflowDevice());
		}		

		return destinations;
	}

	/**
	 * The configuration must already have been stored with addConfiguration; a miss raises
	 * AdaptorConfigurationException and nothing is loaded here.
	 */
	protected IMessageProcessorConfiguration getConfiguration(IMessageUID uid) {
		//Should be in the cache with the context. If not, throw an exception, we have a deployment
		//problem as the config is not where it is expected.
		IMessageProcessorConfiguration conf = context.getConfiguration(uid);
		if(conf == null) {
			throw new AdaptorConfigurationException("The configuration for uid " + uid + " could not be found.");
		}
		return conf;
	}
	
	protected void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf) {
		//Save the UID configuration in the context so we don't have to load the configuration every time.
		context.addConfiguration(uid, conf);
	}
	
	protected IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException {
		//The handler is created using the parameters defined in the configuration.
		return HandlerFactory.newInstance().createHandler(conf.getHandlerConfiguration());
	}
	
	protected IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination dst) throws DispatcherException {
		
		IDispatcherConfiguration dispatcherConf = conf.getDispatcherConfiguration();
		
		//Lookup the dispatcher based on the destination
		boolean isStateful = dispatcherConf.isStateful();
		// The dispatcher cache is keyed by destination alone, so a cached dispatcher for dst is
		// returned whatever conf is passed.
		IDispatcher dispatcher = context.getDispatcher(dst);

		//Create a new dispatcher based on the configuration.
		if(dispatcher == null){
			logger.debug("Dispatcher is null, creating one...");
			dispatcher = DispatcherFactory.newInstance().createDispatcher(dispatcherConf, dst);
			//If the dispatcher is stateful we save it in the context so we do not keep
			//creating one.
			if(isStateful){
				// Only stateful dispatchers are cached; stateless ones are created anew on every
				// call.
				context.addDispatcher(dst, dispatcher);
			}
		}
		return dispatcher;	
	}

	protected IAdaptorResponse createDefaultResponse(IAdaptorRequest request) {
		return AdaptorResponseFactory.newInstance().createDefaultResponse(request);
	}
	
	private List<IDestination> loadDestinations(IMessageUID uid) {
		List<IDestination> destinations = context.getDestinations(uid);
		logger.debug("Sending to " + destinations.size() + " destination(s)");
		return destinations;
	}

	public boolean canDeliver(IAdaptorRequest request) {
		//Always returns true.
		return true;
	}

}
