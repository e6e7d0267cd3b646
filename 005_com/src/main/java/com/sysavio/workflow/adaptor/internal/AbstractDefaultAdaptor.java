/*
 * Routes a request through a fixed pipeline. An identifier first derives the message's UID, then a
 * default response is built. For each destination the configuration for that UID is looked up, a
 * handler converts the message, a dispatcher sends it, and the handler post-processes the reply
 * into the response. Subclasses supply the configuration, handler, dispatcher, destinations and
 * response through the abstract hooks. A handler or dispatcher failure becomes an AdaptorException
 * and stops at the first failing destination.
 */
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
 * This represents the default adaptor.
 * Based on the request's message, the request's destination is obtained from
 * the configuration.
 */
public abstract class AbstractDefaultAdaptor implements IAdaptor {
	
	/**
	 * Identifiers are tried from index 0 upward, with at most one instance per concrete class.
	 */
	private List<IMessageIdentifier> messageIDClasses;
	Logger logger = Logger.getLogger(AbstractDefaultAdaptor.class);
	
	
	protected AbstractDefaultAdaptor(){
		messageIDClasses = new ArrayList<IMessageIdentifier>();
		// Identifiers added later go in front of this one, so it ends up as the last one tried.
		addMessageIDClass(new WPCLMessageIdentifier());
	}
	
	
	protected abstract IMessageProcessorConfiguration getConfiguration(IMessageUID uid);
	protected abstract void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration conf);
	protected abstract IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException;
	protected abstract IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination dst) throws DispatcherException;
	protected abstract List<IDestination> getDestinations(IAdaptorRequest request, IMessageUID uid);
	protected abstract IAdaptorResponse createDefaultResponse(IAdaptorRequest request);
	
	/**
	 * The same handler instance converts the outgoing message and post-processes the reply, so any
	 * state it keeps between the two calls stays consistent.
	 */
	protected IMessage transmit(IMessage msg, IDestination dst, IMessageUID uid) throws DispatcherException, HandlerException {
		IMessageProcessorConfiguration conf = getConfiguration(uid);
		IHandler handler = getHandler(conf);
		IMessage converted = handler.process(msg);
		IDispatcher dispatcher = getDispatcher(conf, dst);
		IMessage response = dispatcher.send(converted);
		IMessage ret = handler.postProcess(response);
		return ret;
	}
	
	public IAdaptorResponse transmit(IAdaptorRequest request) throws AdaptorException {
		if (request==null){
			throw new AdaptorRuntimeException("Request must not be null");
		}
		// The first identifier that returns a non-null UID decides which configuration every
		// destination uses.
		IMessageUID uid = getMessageUID(request.getMessage());
		if (uid==null){
			throw new AdaptorException("Failed to determine the UID of this request");
		}
		
		// The response is created before the loop so each destination's reply is added to it; with
		// two destinations it holds two messages.
		IAdaptorResponse response = createDefaultResponse(request);
		List<IDestination> destinations = getDestinations(request, uid);
		for(IDestination destination : destinations){
			try {
				IMessage ret = transmit(request.getMessage(), destination, uid);
				response.addMessage(ret, destination);
			} catch (DispatcherException e){
				throw new AdaptorException("Couldn't send the message", e);
			} catch (HandlerException e){
				throw new AdaptorException("Message translation failed", e);
			}
		}
		return response;
	}
	
	/**
	 * Adds another class which can identify the message.
	 * @param msgIdentifier
	 */
	public void addMessageIDClass(IMessageIdentifier msgIdentifier){
		// Duplicates are detected by class name, so a second instance of an already listed class
		// is ignored even if configured differently; a new class is inserted at index 0 and tried
		// first.
		for (IMessageIdentifier identifier : messageIDClasses){
			if (identifier.getClass().getName().equals(msgIdentifier.getClass().getName())){
				// It already contains the identifier, just return
				return;
			}
		}
		// If it wasn't already in the list then add to list
		messageIDClasses.add(0, msgIdentifier);
	}
	
	
	private IMessageUID getMessageUID(IMessage message){
		for (IMessageIdentifier identifier : messageIDClasses){
			
			IMessageUID uid = null;
			
			try {
				// An exception from an identifier is logged and treated like a null result, so the
				// next identifier still gets a chance.
				uid = identifier.identify(message);
			} catch (Exception ex){
				logger.warn("Class "+identifier.getClass().getName()+" failed to determine message uid", ex);
			}

			if (uid!=null){
				return uid;
			}
		}
		// Reached when no identifier recognises the message; the public transmit turns this into
		// an AdaptorException.
		return null;
	}
	
}
