package com.sysavio.workflow.adaptor.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
 * <b>Description:</b><br>
 * A default implementation for the adaptor.
 * <p>
 * <b>Purpose:</b><br>
 * The purpose is to provide a generic adaptor. The logics in the default adaptor are the following:
 * <ul>
 * <li>Determine the UID of the message and the destinations it should be sent to.</li>
 * <li>Retrieve the message handler for the message configuration and process the message.</li>
 * <li>Retrieve the dispatcher and send the processed message.</li>
 * <li>Post-process and store the response of the operation.</li>
 * </ul>
 * 
 */
public abstract class AbstractDefaultAdaptor implements IAdaptor {
    /**
     * This list holds the message identifiers which are consulted when attempting to extract the UID from a request.
     * The most recently added identifier is tried first.
     */
    private List<IMessageIdentifier> messageIDClasses = new ArrayList<IMessageIdentifier>();

    /** Logger. */
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AbstractDefaultAdaptor.class));

    /**
     * The WPCL identifier is always present. Identifiers added later are tried before it, because
     * addMessageIDClass inserts at the front.
     */
    protected AbstractDefaultAdaptor() {
        addMessageIDClass(new WPCLMessageIdentifier());
        
    }
    
    /**
     * Returns the configuration data for the given message UID.
     * @param messageUID The message UID
     * @return The configuration data
     */
    protected abstract IMessageProcessorConfiguration getConfiguration(IMessageUID messageUID);
    
    /**
     * Adds a configuration.
     * @param messageUID The message UID.
     * @param configuration The configuration.
     */
    protected abstract void addConfiguration(IMessageUID messageUID, IMessageProcessorConfiguration configuration);
    
    /**
     * Returns the message handler.
     * @return The message handler(could be a filter, a translator..)
     * @throws HandlerException If there was a problem trying to load/find the 
     * handler class.
     * @param configuration The message handler configuration data
     */
    protected abstract IHandler getHandler(IMessageProcessorConfiguration configuration) throws HandlerException;
    
    /**
     * Returns the dispatcher which sends the message to the given destination.
     * 
     * @param conf The dispatcher configuration data
     * @param dst The destination
     * @return IDispatcher The object instance that send the message
     * 
     * @throws DispatcherException If the dispatcher could not be created or initialized
     */    
    protected abstract IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination dst) throws DispatcherException;

    /**
     * Returns the destination objects that define where the message 
     * should be sent to
     * @param messId The id of the message. If the message has a destination
     * already defined then this param can be null
     * @param req The request object which maybe has defines destinations
     * @return The list of destination objects
     */
    protected abstract List<IDestination> getDestinations(IAdaptorRequest req, IMessageUID messId);

    protected abstract IAdaptorResponse createDefaultResponse(IAdaptorRequest req);

    /**
     * This is the actual message process(ingress/egress).
     * <p>
     * The order the operations performed are the following:
     * <ul>
     * <li>Get the configuration for the requested message UID.</li>
     * <li>Get and process the message handlers.</li>
     * <li>Get the dispatcher and send the message.</li>
     * <li>Post-process the response message from the system.</li>
     * </ul> 
     * 
     * @param msg The message
     * @param dst The destination
     * @param messId The unique id of the message
     * @throws DispatcherException If a framework-specific error occurs 
     * @throws HandlerException If a handler is failing
     * @return The message to be returned to the sender
     */   
    protected IMessage transmit(IMessage msg, IDestination dst, IMessageUID messId) throws DispatcherException, HandlerException {
        //gets the configuration
        final IMessageProcessorConfiguration conf = getConfiguration(messId);
        //gets the handlers
        final IHandler handler = getHandler(conf);
        // The same handler instance does the pre-processing here and the postProcess below.
        final IMessage msgAfterProcess = handler.process(msg);
        
        //gets the dispatcher
        final IDispatcher dispatcher = getDispatcher(conf, dst);
        // The dispatcher's reply, not the processed request, is what postProcess receives.
        final IMessage msgResponse = dispatcher.send(msgAfterProcess);
        
        //process the response from the environment
        //the result is stored in a proper structure for returning the response
        //to the sender 
        final IMessage ret = handler.postProcess(msgResponse);
        
        return ret;
    }
    
    /**
     * Gets the request object, process the message, retrieves the
     * message response and stores it in the adaptor response object.
     * @return {@link IAdaptorResponse}
     * @param request The request object
     * @throws AdaptorRuntimeException If passed request is null
     * @throws AdaptorException If the message UID cannot be determined or the transmission fails
     * @see {@link IAdaptor#transmit(IAdaptorRequest)}
     */
    public IAdaptorResponse transmit(IAdaptorRequest request) throws AdaptorException {
        // A null request is a programming error, so it gets the unchecked exception rather than
        // AdaptorException.
        if (request == null) {
            throw new AdaptorRuntimeException("Request must not be null");
        }
        // A null message still reaches every identifier. Any identifier that throws is skipped, so
        // this ends as a null UID and an AdaptorException.
        final IMessageUID messId = getMessageUID(request.getMessage());
        
        if (messId == null) {
            throw new AdaptorException("Failed to determine the UID of this request");
        }
        
        final IAdaptorResponse response = createDefaultResponse(request);
        final List<IDestination> destinations = getDestinations(request, messId);
                        
        // Destinations are sent in list order. The first failure aborts the loop and discards the
        // response, but messages already sent to earlier destinations stay sent. An empty list
        // returns a response with no messages.
        for (IDestination dest: destinations) {
            try {
                final IMessage ret = transmit(request.getMessage(), dest, messId);
                response.addMessage(ret, dest);
            } catch (DispatcherException e) {
               // The dispatcher's text is kept as the message. Handler failures get a fixed text
               // instead.
               throw new AdaptorException(e.getMessage(), e);
            } catch (HandlerException e) {
                throw  new AdaptorException("Message translation failed", e);
            }
            
        }
                
        return response;        
    }

    /**
     * Adds an identifier to the list of message identifiers that will be consulted should the adaptor attempt to extract
     * the UID from a message. An identifier of an already registered class is ignored.
     * @param clazz message identifier
     */
    public void addMessageIDClass(IMessageIdentifier clazz) {
        // Duplicates are judged by class name, not instance. A second instance of a known class is
        // dropped and the first one is kept.
        for (final IMessageIdentifier cls : messageIDClasses) {
            if (cls.getClass().getName().equals(clazz.getClass().getName())) {
                return;
            }
        }
        // Inserting at index 0 reverses the order of addition. The constructor gives [WPCL];
        // adding A gives [A, WPCL]; adding B then gives [B, A, WPCL].
        messageIDClasses.add(0, clazz);
        
    }
    
    /**
     * Determines the message UID by looping through the list of message identifiers. Each identifier is given the opportunity to 
     * return the UID. Identifiers that fail are logged and skipped.
     * 
     * @param message which will used to determine the message UID
     * 
     * @return message UID instance or null if none of the individual message identifiers are able to determine the UID.
     */
    protected IMessageUID getMessageUID(IMessage message) {
        // The first identifier that returns a non-null UID wins. The rest are not consulted.
        for (final IMessageIdentifier identifier: messageIDClasses) {
            IMessageUID messageUID = null;
            try {
                messageUID = identifier.identify(message);
            } catch (Exception ex) {
                // Only Exception is caught, so an Error from an identifier ends the lookup.
                LOGGER.warn("Class "+identifier.getClass().getName()+" failed to determine message uid", ex);
            }
            
            if (messageUID != null) {
                return messageUID;
            }
        }
        // Reached when every identifier returned null or threw.
        return null;
    }
}
