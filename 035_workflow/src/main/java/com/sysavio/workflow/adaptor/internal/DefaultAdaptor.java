package com.sysavio.workflow.adaptor.internal;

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
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.registry.IMessageRegistry;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The {@link AbstractDefaultAdaptor} subclass. Manages a {@link com.sysavio.workflow.adaptor.IAdaptor}'s
 * configuration, message handling and message dispatching. This adaptor is designed to support any number of incoming
 * messages.
 */
public class DefaultAdaptor extends AbstractDefaultAdaptor implements IAdaptor {
    private static final Logger LOGGER = Logger.getLogger(DefaultAdaptor.class);
    /**
     * The registry reference is taken once, at construction.
     */
    private ServiceRegistry services = ServiceRegistry.getDefault();

    private DefaultAdaptorContext context;

    // the device id about which this adaptor is concerned.
    private final String systemDeviceId;

    /**
     * Create a new <code>DefaultAdaptor</code> instance for the given system device id.
     *
     * @param systemDeviceId
     *            The device id that is the focus of this adaptor - a system device, not necessarily the device id
     *            for this adaptor itself.
     */
    public DefaultAdaptor(final String systemDeviceId) {
        this.systemDeviceId = systemDeviceId;
        context = new DefaultAdaptorContext();
    }

    /**
     * Configure the adaptor.
     *
     * @param conf
     *            An {@link IAdaptorConfiguration} object.
     */
    public void init(IAdaptorConfiguration conf) {
        // The given configuration is not used; message configurations arrive through
        // addConfiguration instead.
        LOGGER.debug("Adaptor " + systemDeviceId + " initializing...");
    }

    /**
     * Clean up this adaptor.
     */
    public void destroy() {
        context.destroy();
        LOGGER.debug("Adaptor " + systemDeviceId + " destroyed");
    }

    /**
     * Returns the {@link List} of {@link IDestination} objects for the incoming {@link IAdaptorRequest}.
     *
     * @param request
     *            The {@link IAdaptorRequest} whose destinations are required.
     * @param uid
     *            The {@link IMessageUID} for the incoming message.
     *
     * @return A {@link List} of {@link IDestination} objects to which the message will be transmitted.
     */
    @Override
    protected List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID uid) {
        // The request's own list is returned and, when empty, filled in place, so it must be
        // mutable and the caller sees the added entries.
        List<IDestination> destinations = request.getDestinations();

        // if the destinations are blank, fill them with the configured destinations for the uid.
        if (destinations.isEmpty()) {
            destinations.addAll(loadDestinations(uid));
        }

        // If no destination is configured for the UID, a single default destination is used. It
        // may be null when it could not be created.
        if (destinations.isEmpty()) {
            destinations.add(getDefaultDestination());
        }
        return destinations;
    }

    /**
     * Returns the {@link IMessageProcessorConfiguration} associated with the given {@link IMessageUID}.
     *
     * @param uid
     *            The UID of the input message to the adaptor.
     *
     * @return A {@link IMessageProcessorConfiguration} object.
     */
    @Override
    protected IMessageProcessorConfiguration getConfiguration(final IMessageUID uid) {
        IMessageProcessorConfiguration conf = context.getConfiguration(uid);
        if (conf == null) {
            // A missing configuration is an error rather than a null result, so transmit never
            // runs without one.
            throw new AdaptorConfigurationException("The configuration for uid " + uid + " could not be found.");
        }
        return conf;
    }

    @Override
    public void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf) {
        context.addConfiguration(uid, conf);
    }

    /**
     * Returns a message handler for the given {@link IMessageProcessorConfiguration}.
     *
     * @param msgConf
     *            The configuration information needed for a particular message.
     *
     * @return An <code>IHandler</code> object the will translate the message.
     */
    @Override
    protected IHandler getHandler(final IMessageProcessorConfiguration msgConf) throws HandlerException {
        return context.getHandler(msgConf);
    }

    /**
     * @param conf
     *            The configuration for the output device.
     * @param dest
     *            The destination {@link IDestination} for the outgoing message.
     *
     * @return The dispatcher object for the outgoing message.
     *
     * @throws DispatcherException
     *             if the dispatcher could not be started.
     */
    @Override
    protected IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination dest)
                                                                      throws DispatcherException {
        return context.getDispatcher(conf, dest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IAdaptorResponse createDefaultResponse(final IAdaptorRequest request) {
        return AdaptorResponseFactory.newInstance().createDefaultResponse(request);
    }

    /**
     * Gets the list of destinations for the given UID.
     *
     * @param uid
     *            The {@link IMessageUID} of the incoming message.
     *
     * @return The list of destinations of this message type.
     */
    private List<IDestination> loadDestinations(IMessageUID uid) {
        List<IDestination> destinations = context.getDestinations(uid);
        LOGGER.debug("Sending to " + destinations.size() + " destination(s)");
        return destinations;
    }

    /**
     * Create a default destination at the unspecified address 0.0.0.0.
     *
     * @return The default destination, or null if it could not be created.
     */
    private IDestination getDefaultDestination() {
        IDestination destination = null;

        try {   
            DeviceFactory factory = DeviceFactory.newInstance();
            // The URL is a fixed literal; if it is rejected the exception is swallowed and null is
            // returned.
            destination = (IDestination) factory.createDevice("http://0.0.0.0", "default");
        } catch (MalformedURLException e) {
        }

        return destination;
    }


    /**
     * {@inheritDoc}
     */
    public boolean canDeliver(final IAdaptorRequest request) {
        try {
            // Any failure during the check, including a missing adaptor service, results in false
            // rather than an exception.
            if (request == null || request.getMessage() == null) {
                return false;
            }

            final IMessage message = request.getMessage();
            final IMessageUID uid = getMessageUID(message);

            if (uid == null) {
                return false;
            }

            final IAdaptorService adaptorService = (IAdaptorService) services
                    .lookup(IAdaptorService.class);
            final IMessageRegistry registry = adaptorService
                    .getMessageRegistry();
            final String deviceId = registry.getMessageDeviceID(uid.getUID());

            // Delivery is possible only when the message registry maps this UID to the system
            // device id this adaptor was created for.
            return (deviceId != null) ? deviceId.equals(systemDeviceId) : false;
        } catch (Exception e) {
            String msg = "Failure when determining if adaptor[" + systemDeviceId
                    + "] can deliver message";
            LOGGER.debug(msg, e);

            return false;
        }
    }
}
