package com.sysavio.workflow.adaptor.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationException;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.internal.DeviceFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.registry.IMessageRegistry;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <b>Description:</b><br> 
 * The default adaptor implementation.
 * 
 */
public class DefaultAdaptor extends AbstractDefaultAdaptor implements IAdaptor {
    
    /** Logger. */
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(DefaultAdaptor.class));
    
    /**
     * To reach the services(like the {@link IAdaptorService}) used by this adaptor
     */
    private ServiceRegistry services = ServiceRegistry.getDefault();
    
    /** Keeps state related data - like cached dispatchers, class loaders. */
    private DefaultAdaptorContext context;
    
    /**
     * The id of the system for which the adaptor gets initialized.
     */
    private final String systemDeviceId;
    
    /**
     * Cnstructs an object. Creates the context needed by the adaptor.
     * @param systemDeviceId The system device ID
     */
    public DefaultAdaptor(final String systemDeviceId) {
        super();
        this.systemDeviceId = systemDeviceId;
        // Each adaptor owns its own context, so cached classes, configurations and dispatchers are
        // never shared between adaptors.
        this.context  = new DefaultAdaptorContext();
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.IAdaptor
     * #init(com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration)
     */
    public void init(final IAdaptorConfiguration configuration) {
        LOGGER.debug("Adaptor " + systemDeviceId + " initializing...");
       
    }
    
    /**
     * @see com.sysavio.workflow.adaptor.IAdaptor#destroy()
     */
    @Override
    public void destroy() {
        // Closes the dispatcher class loaders and empties every cache. Afterwards no configuration
        // is known, so getConfiguration throws for any UID.
        this.context.destroy();
        LOGGER.debug("Adaptor " + systemDeviceId  + " destroyed");
    }
    
    /**
     * Returns the destinations to which the message should be sent.
     * <p>
     * The destinations of the request are used; if there are none, they are loaded
     * from the configuration for the message UID, and if there are still none, the
     * default destination is used.
     * 
     * @return list with the destinations to which the messages should be sent
     */
    @Override
    protected List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID messId) {
        // Destinations are added to the list returned by the request, not to a new list.
        List<IDestination> destinations = request.getDestinations();
        
        if (destinations.isEmpty()) {
            // loadDestinations throws AdaptorRuntimeException when no configuration exists for the
            // UID. An unknown UID therefore fails here and never reaches the default destination.
            destinations.addAll(loadDestinations(messId));
        }
        
        if (destinations.isEmpty()) {
            // The default destination is used only when neither the request nor the configuration
            // supplies one.
            destinations.add(getDefaultDestination());
        }
        
        return destinations;
    }   
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.internal.AbstractDefaultAdaptor
     * #getConfiguration(com.sysavio.workflow.message.IMessageUID)
     */
    @Override
    protected IMessageProcessorConfiguration getConfiguration(final IMessageUID messageUID) {
        final IMessageProcessorConfiguration conf = context.getConfiguration(messageUID);
        
        if (conf == null) {
            // A missing configuration throws instead of returning null, so transmit never runs
            // with a null configuration.
            throw new AdaptorConfigurationException("The configuration for uid "
                                                     + messageUID
                                                     + " could not be found.");
        }
        
        return conf;
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.internal.AbstractDefaultAdaptor
     * #addConfiguration(com.sysavio.workflow.message.IMessageUID
     *            , com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration)
     */
    @Override
    public void addConfiguration(final IMessageUID messageUID, final IMessageProcessorConfiguration cfg) {
        context.addConfiguration(messageUID, cfg);
    }
    

    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.internal.AbstractDefaultAdaptor
     * #getHandler(com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration)
     */
    @Override
    protected IHandler getHandler(final IMessageProcessorConfiguration configuration) throws HandlerException {
        return context.getHandler(configuration);
    }

    
    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.internal.AbstractDefaultAdaptor
     * #getDispatcher(com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration
     *            , com.sysavio.workflow.comm.IDestination)
     */
    @Override
    protected IDispatcher getDispatcher(final IMessageProcessorConfiguration configuration, IDestination dst) throws DispatcherException {
        return context.getDispatcher(configuration, dst);
    }

    /**
     * @see #createDefaultResponse(IAdaptorRequest)
     */
    @Override
    protected IAdaptorResponse createDefaultResponse(IAdaptorRequest req) {
        return AdaptorResponseFactory.newInstance().createDefaultResponse(req);
    }
    
    /*
     * Loads the destinations configured for the given message UID.
     */
    private List<IDestination> loadDestinations(IMessageUID messId) {
        final List<IDestination> destinations = context.getDestinations(messId);
        LOGGER.debug("Sending to " +  destinations.size() + " destination(s)");
        
        return destinations;
    }
    
    /*
     * Gets the default destination which is created with the id "default"
     * and 0.0.0.0 as host. Returns null if the device cannot be created.
     */
    private IDestination getDefaultDestination() {
        IDestination destination = null;
        
        try {
            DeviceFactory factory = DeviceFactory.newInstance();
            
            destination = (IDestination) factory.createDevice("http://0.0.0.0"
                                                             , "default");
        } catch (MalformedURLException e) {
            //the fixed URL is well formed
        }
        
        return destination;
    }
    
    /**
     * Checks whether this adaptor is able to forward the given message. 
     * <ul>
     *   <li>determine the UID of the message</li> 
     *   <li>retrieve the device id registered for that UID in the message registry</li>
     *   <li>return true if that device id equals the system device id of this adaptor, false otherwise</li> 
     * </ul>
     * 
     * @param request The request object containing the message
     * @return True if this adaptor can deliver the message.
     */
    public boolean canDeliver(IAdaptorRequest request) {
        boolean result = false;
        
        try {
            if (request != null && request.getMessage() != null) {
                final IMessageUID messageUID = getMessageUID(request.getMessage());
                
                if (messageUID != null) {
                    // The adaptor service must be registered. If the lookup fails, the catch below
                    // turns the failure into false.
                    final IMessageRegistry registry = services
                                                       .lookup(IAdaptorService.class)
                                                       .getMessageRegistry();                              
                    final String did = registry
                                       .getMessageDeviceID(messageUID.getUID());
                    
                    // A UID with no registered device means this adaptor cannot deliver. The
                    // comparison is exact and case-sensitive.
                    result = did != null && did.equals(systemDeviceId);
                } else {
                    // Unable to extract a message uid.
                    result = false;
                }
            } else {
                // won't throw error
                result = false;
            }
        } catch (Exception e) {
            // Any failure here means "cannot deliver". It is logged only at debug level.
            String msg = "Failure when determining if adaptor["
                         + systemDeviceId
                         + "] can deliver message";
            LOGGER.debug(msg, e);
            result = false;
        }
        
        return result;
    }
}
