package com.sysavio.workflow.adaptor.internal;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.adaptor.messageidentifier.WPCLMessageIdentifier;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Adaptor that takes care of basic message transmissions. Can be used as the bases for resource specific adaptor
 * implementations.
 */
public abstract class AbstractDefaultAdaptor implements IAdaptor {
    /**
     * Identifiers are tried in list order, with the newest added first. The order decides which
     * identifier wins when several recognise a message.
     */
    private List<IMessageIdentifier> messageIDClasses = new ArrayList<IMessageIdentifier>();
    private static final Logger LOGGER = Logger.getLogger(AbstractDefaultAdaptor.class);


    /**
     * The default constructor. Registers a {@link com.sysavio.workflow.adaptor.messageidentifier.WPCLMessageIdentifier}
     * with this adaptor.
     */
    protected AbstractDefaultAdaptor() {
        // The WPCL identifier is added first, so identifiers added later are put ahead of it and
        // it is tried last.
        addMessageIDClass(new WPCLMessageIdentifier());
    }

    /**
     * Returns the {@link IMessageProcessorConfiguration} associated with the given {@link IMessageUID}.
     *
     * @param uid
     *            The UID of the input message to the adaptor.
     *
     * @return A {@link IMessageProcessorConfiguration} object.
     */
    protected abstract IMessageProcessorConfiguration getConfiguration(IMessageUID uid);

    /**
     * Add the given {@link IMessageProcessorConfiguration} to this adaptor's cache of configuration objects.
     *
     * @param uid
     *            The {@link IMessageUID} of the message for the configuration.
     * @param conf
     *            The {@link IMessageProcessorConfiguration} for this adaptor.
     */
    protected abstract void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf);

    /**
     * Will analyze the {@link IMessageProcessorConfiguration} and retrieve the appropriate message {@link IHandler} type
     * based on the message type and content. The {@link com.sysavio.workflow.adaptor.handler.HandlerFactory} class
     * is a helpful utility for this method.
     *
     * @param conf
     *            A {@link IMessageProcessorConfiguration} for the Adaptor type.
     *
     * @return The appropriate {@link IHandler} for the incoming message.
     *
     * @throws HandlerException
     *             if an error occurred when instantiating the message processor.
     *
     * @see {@link com.sysavio.workflow.adaptor.handler.HandlerFactory}
     */
    protected abstract IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException;

    /**
     * Will select the appropriate {@link IDispatcher} type based on the given {@link IMessageProcessorConfiguration} and
     * {@link IDestination}. The {@link com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory} class is a helpful
     * utility for this method.
     *
     * @param conf
     *            The {@link IMessageProcessorConfiguration} for the message.
     * @param dest
     *            The {@link IDestination} for the outgoing message.
     *
     * @return The appropriate {@link IDispatcher} for the outgoing message.
     *
     * @throws DispatcherException
     *             if the dispatcher could not be instantiated.
     *
     * @see {@link com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory}
     */
    protected abstract IDispatcher getDispatcher(IMessageProcessorConfiguration conf,
                                                 IDestination dest) throws DispatcherException;

    /**
     * Retrieve the list of {@link IDestination} for the given {@link IAdaptorRequest}.
     *
     * @param request
     *            An {@link IAdaptorRequest}.
     * @param uid
     *            The {@link IMessageUID} for the message in the given request.
     *
     * @return The {@link List} of destinations.
     */
    protected abstract List<IDestination> getDestinations(IAdaptorRequest request,
                                                          IMessageUID uid);

    /**
     * Creates a default {@link IAdaptorResponse} for this adaptor.
     *
     * @param request
     *            The {@link IAdaptorRequest} from which to create an {@link IAdaptorResponse}.
     *
     * @return An {@link IAdaptorResponse} instance.
     */
    protected abstract IAdaptorResponse createDefaultResponse(IAdaptorRequest request);

    /**
     * Transmits the given message to a resource: the message is processed by the handler, sent by the dispatcher and
     * the response is post-processed by the handler.
     * <p>
     * <b>Note:</b> The message must be an {@link IMessage} supported by <code>this</code> adaptor. This must be confirmed
     * before calling this method, or an exception will be thrown.
     *
     * @param msg
     *            The {@link IMessage} to transmit.
     * @param dest
     *            The {@link IDestination} for the message.
     * @param uid
     *            The {@link IMessageUID} for the given message.
     *
     * @return The response for the message.
     *
     * @throws DispatcherException
     *             if this adaptor is unable to transmit the message.
     * @throws HandlerException
     *             if this adaptor is unable to transform the message.
     */
    protected IMessage transmit(IMessage msg, IDestination dest, IMessageUID uid)
            throws DispatcherException, HandlerException {
        // The order is fixed. The handler transforms the message before dispatch, and the
        // dispatcher's reply goes back through the same handler's postProcess.
        IMessageProcessorConfiguration conf = getConfiguration(uid);
        IHandler handler = getHandler(conf);
        IMessage input = handler.process(msg);
        IDispatcher dispatcher = getDispatcher(conf, dest);
        IMessage response = dispatcher.send(input);
        IMessage out = handler.postProcess(response);
        return out;
    }

    /**
     * {@inheritDoc}
     */
    public IAdaptorResponse transmit(IAdaptorRequest request) throws AdaptorException {
        // A null request is an unchecked error, while a message with no UID gives a checked
        // AdaptorException.
        if (request == null) {
            throw new AdaptorRuntimeException("Request must not be null");
        }

        IMessageUID uid = getMessageUID(request.getMessage());

        // the message must be supported by this adaptor.
        if (uid == null) {
            throw new AdaptorException("Failed to determine the UID of this request");
        }

        // The response is created before any destination is contacted; createDefaultResponse may
        // reject a request whose message is null.
        IAdaptorResponse response = createDefaultResponse(request);
        List<IDestination> destinationList = getDestinations(request, uid);

        // The first failing destination ends the loop with an exception. Destinations earlier in
        // the list have already been sent to, and their results are lost along with the response.
        for (IDestination destination : destinationList) {
            try {
                // Every destination receives the original request message, and handler processing
                // runs again for each one.
                IMessage ret = transmit(request.getMessage(), destination, uid);
                response.addMessage(ret, destination);
            } catch (DispatcherException e) {
                // Dispatcher failures keep their own message text, while handler failures get a
                // fixed one.
                throw new AdaptorException(e.getMessage(), e);
            } catch (HandlerException e) {
                throw new AdaptorException("Message translation failed", e);
            }
        }
        return response;
    }

    /**
     * Registers a message identifier with this adaptor, ahead of the ones already registered.
     *
     * @param msgIdentifier
     *            The {@link IMessageIdentifier} to add.
     */
    public void addMessageIDClass(IMessageIdentifier msgIdentifier) {
        // only add if no identifier of the same class is in the list already.
        for (IMessageIdentifier identifier : messageIDClasses) {
            // Duplicates are matched by class name, so a second instance of the same class is
            // ignored and does not replace the first.
            if (identifier.getClass().getName().equals(msgIdentifier.getClass().getName())) {
                return;
            }
        }

        // Inserting at index 0 makes the newest identifier take precedence over those added
        // earlier.
        messageIDClasses.add(0, msgIdentifier);
    }


    /**
     * Derived Adaptors can override this function for Message ID Translation. Based on the message, the adaptor should
     * translate and return the UID.
     */
    protected IMessageUID getMessageUID(IMessage message) {
        // The first non-null UID wins. An identifier that throws is logged and skipped rather than
        // aborting the search, and null is returned when none matches.
        for (IMessageIdentifier identifier : messageIDClasses) {
            IMessageUID uid = null;

            try {
                uid = identifier.identify(message);
            } catch (Exception ex) {
                LOGGER.warn("Class " + identifier.getClass().getName() + " failed to determine message uid",
                        ex);
            }

            if (uid != null) {
                return uid;
            }
        }
        return null;
    }
}
