package com.sysavio.workflow.adaptor;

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

public abstract class AbstractDefaultAdaptor implements IAdaptor {

	/**
	 * Subclasses provide the per-UID configuration store, the handler and dispatcher built from
	 * it, the destination list and the empty response.
	 */
	protected abstract IMessageProcessorConfiguration getConfiguration(IMessageUID uid);
	protected abstract void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf);
	protected abstract IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException;
	protected abstract IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination destination) throws DispatcherException;
	protected abstract List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID uid);
	protected abstract IAdaptorResponse createDefaultResponse(IAdaptorRequest request);
	private List<IMessageIdentifier> messageIDClasses;
	Logger logger = Logger.getLogger(AbstractDefaultAdaptor.class);
	
	protected AbstractDefaultAdaptor()
	{
		//add default identifier
		messageIDClasses = new ArrayList<IMessageIdentifier>();
		// Later identifiers are inserted at the front, so this default one is always tried last.
		this.addMessageIDClass(new WPCLMessageIdentifier());
	}
	/**
	 * This method will process the message via the handler configured for the uid
	 * and send it to the destination.
	 * 
	 * @param msg
	 * @param destination
	 * @param uid
	 * @return the post-processed response
	 * @throws DispatcherException
	 * @throws HandlerException
	 */
	protected IMessage transmit(IMessage msg, IDestination destination, IMessageUID uid) throws DispatcherException, HandlerException {		
		
		//configure dispatcher and handler
		IMessageProcessorConfiguration conf = getConfiguration(uid);
		IHandler handler = getHandler(conf);
		
		//process message
		IMessage converted = handler.process(msg);
		
		//send message
		IDispatcher dispatcher = getDispatcher(conf, destination);
		IMessage response = dispatcher.send(converted);

		// The dispatcher's reply passes back through the same handler. The caller gets the
		// internal format, not the wire format.
		IMessage ret = handler.postProcess(response);

		return ret; 
	}
	
	/**
	 * This method will determine the correct dispatcher and destination (s) for the message.  The resulting destinations
	 * will be mapped to a  Dispatcher and then Handler.  
	 * 
	 * The message in the request parameter is expected to be in the post-processed/internal message format
	 */
	public IAdaptorResponse transmit(IAdaptorRequest request) throws AdaptorException {
		
		// A null request is a programming error, so it is unchecked. A message with no UID is a
		// checked AdaptorException.
		if (request == null) throw new AdaptorRuntimeException("Request must not be null");
		
		IMessageUID uid = getMessageUID(request.getMessage());
		if (uid == null) throw new AdaptorException("Failed to determine the UID of this request");		
		
		IAdaptorResponse response = createDefaultResponse(request);
		
		// An empty destination list returns the default response with no messages added.
		List<IDestination> destinations = getDestinations(request, uid);
		
		//send to each destination, collect message and send to response object
		for (IDestination destination : destinations) {
			// The first failing destination aborts the loop. Later destinations are never tried,
			// and the partly filled response is not returned.
			try {
				IMessage ret = transmit(request.getMessage(), destination, uid);
				response.addMessage(ret, destination);				
				
			} catch (DispatcherException e) {
				throw new AdaptorException("Couldn't send the message", e);
				
			} catch (HandlerException e) {				
				throw new AdaptorException("Message translation failed", e);
			}
		}
		return response;
	}

	/**
	 * Duplicates are detected by class name, so a second instance of an already added class is
	 * ignored.
	 */
	public void addMessageIDClass(IMessageIdentifier msgIdentifier)
	{
    	//if the class is already loaded do nothing
    	for (IMessageIdentifier identifier : messageIDClasses) {			
			if(identifier.getClass().getName().equals(msgIdentifier.getClass().getName()))
			{
				return;
			}
		}
    	
    	//add to front of the arraylist
		messageIDClasses.add(0,msgIdentifier);
	}
	
	/**
	 * Loop through all message uid identifiers and return the identified uid
	 * @param message
	 * @return the first uid found, or null if no identifier recognizes the message
	 */
	private IMessageUID getMessageUID(IMessage message)
	{		
		//try each message identifier in turn
		for (IMessageIdentifier identifier : messageIDClasses)
		{
			IMessageUID uid = null;
			try {
				// An identifier that throws is logged and skipped, so one faulty plugin cannot
				// block the rest.
				uid = identifier.identify(message);				
			}
			catch(Exception ex)
			{
				logger.warn("Class " + identifier.getClass().getName() + " failed to determine message uid", ex);
			}
			
			if(uid != null)
				return uid;
		}
		return null;
	}
		
}
