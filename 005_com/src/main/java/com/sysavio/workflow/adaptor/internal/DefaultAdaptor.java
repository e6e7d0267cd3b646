/*
 * Concrete adaptor that keeps per-UID configurations and reusable dispatchers in a
 * DefaultAdaptorContext. Destinations come from the request, else from the UID's configuration,
 * else from a default device. A new handler is created on every call. Dispatchers are reused per
 * destination only when their configuration is stateful. init and destroy only log, and canDeliver
 * accepts every request, which suits it to act as the registry's fallback.
 */
package com.sysavio.workflow.adaptor.internal;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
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
import com.sysavio.workflow.comm.internal.DeviceFactory;
import com.sysavio.workflow.message.IMessageUID;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This represents the default adaptor. Based on the request's message, the
 * request's destination is obtained from the configuration.
 */
public class DefaultAdaptor extends AbstractDefaultAdaptor implements IAdaptor {
    private static final Logger logger = Logger.getLogger(DefaultAdaptor.class);
    /**
     * Holds the state shared by all transmit calls on this adaptor; its methods are synchronized.
     */
    private DefaultAdaptorContext context;
    
    public DefaultAdaptor() {
    	context = new DefaultAdaptorContext();
    }

    public void init(IAdaptorConfiguration conf) {
        logger.debug("Adaptor initializing...");
    }

    public void destroy() {
        logger.debug("Adaptor destroyed");
    }
    
    
    protected List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID uid){
    	// Destinations are added to the list returned by the request rather than to a new list.
    	List<IDestination> destinations = request.getDestinations();
		if (destinations.isEmpty()) {
			// If the request names no destinations and the UID has no configuration, the context
			// throws here before any default is considered.
			destinations.addAll(loadDestinations(uid));
		}
		if (destinations.isEmpty()){
			// The default device is used only when neither the request nor the configuration
			// yields a destination.
			destinations.add(getDefaultDestination());
		}
		return destinations;
    }
    
    protected IMessageProcessorConfiguration getConfiguration(IMessageUID uid){
    	IMessageProcessorConfiguration conf = context.getConfiguration(uid);
    	if (conf==null){
    		// Throwing here means transmit never receives a null configuration to pass to the
    		// handler and dispatcher factories.
    		throw new AdaptorConfigurationException("The configuration for uid "+uid+" could not be found.");
    	}
    	return conf;
    }
    
    public void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf){
    	context.addConfiguration(uid, conf);
    }
    
    protected IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException {
		// A fresh handler is built per call, so nothing is cached between messages.
		return HandlerFactory.newInstance().createHandler(conf.getHandlerConfiguration());
	}
    
    protected IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination dst) throws DispatcherException {
		// Get the dispatcher configuration
		IDispatcherConfiguration c = conf.getDispatcherConfiguration();		
		// Check the state requirements
		boolean isStateful = c.isStateful();
		// Try fetching an existing dispatcher
		IDispatcher dispatcher = context.getDispatcher(dst);
		// If no dispatcher is found then create a new one
		if (dispatcher==null) {
	        // The cache is keyed only by destination, so a dispatcher stored for a stateful
	        // configuration is returned for any later UID sent to that destination.
	        logger.debug("Dispatcher is null, creating one...");
			dispatcher = DispatcherFactory.newInstance().createDispatcher(c, dst);
			// Non-stateful dispatchers are never stored, so each call for such a destination
			// creates a new one.
			if (isStateful){
				context.addDispatcher(dst, dispatcher);
			}
		}
		return dispatcher;
	}
	
	protected IAdaptorResponse createDefaultResponse(IAdaptorRequest request){
		return AdaptorResponseFactory.newInstance().createDefaultResponse(request);
	}

    /**
     * Loads the destinations configured for the given message UID.
     */
    private List<IDestination> loadDestinations(IMessageUID uid) {
    	// Throws AdaptorRuntimeException for a UID with no configuration instead of returning an
    	// empty list.
    	List<IDestination> destinations = context.getDestinations(uid);
        logger.debug("Sending to " + destinations.size() +
        		" destination(s)");
        return destinations;
    }

    private IDestination getDefaultDestination() {
        IDestination destination = null;

        try {
            DeviceFactory factory = DeviceFactory.newInstance();
            // The cast requires that DeviceFactory returns an object implementing IDestination for
            // this address.
            destination = (IDestination) factory.createDevice("http://0.0.0.0", "default");
        } catch (MalformedURLException e) {
            /* do nothing */
        }
        // Stays null when the URL cannot be parsed, since that exception is swallowed.
        return destination;
    }

    /**
     * Method always returns true since this adaptor can deliver all kinds of messages.
     */
	@Override
	public boolean canDeliver(IAdaptorRequest request) {
		return true;
	}

}
