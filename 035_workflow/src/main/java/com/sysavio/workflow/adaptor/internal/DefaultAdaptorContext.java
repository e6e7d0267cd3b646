package com.sysavio.workflow.adaptor.internal;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.adaptor.handler.HandlerFactory;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageUID;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usual adaptor context.
 */
public class DefaultAdaptorContext {
	/**
	 * Keyed by message UID. ConcurrentHashMap rejects null keys and values, so adding a null uid
	 * or configuration throws NullPointerException.
	 */
	private Map<IMessageUID, IMessageProcessorConfiguration> configuration = new ConcurrentHashMap<IMessageUID, IMessageProcessorConfiguration>();
	private Map<IDestination, IDispatcher> dispatchers;
	private Map<String, Class<?>> handlerClasses;
	private Map<String, Class<?>> dispatcherClasses;

	public DefaultAdaptorContext() {
		dispatchers = new ConcurrentHashMap<IDestination, IDispatcher>();
		handlerClasses = new ConcurrentHashMap<String, Class<?>>();
		dispatcherClasses = new ConcurrentHashMap<String, Class<?>>();
	}

	/**
	 * Destroys adaptor resources
	 */
	public void destroy(){
		// Only empties the caches. Cached dispatchers are dropped without any call on them.
		configuration.clear();
		dispatcherClasses.clear();
		handlerClasses.clear();
		dispatchers.clear();
	}
	/**
	 * Gets configuration by uid
	 * 
	 * @param uid
	 *            uid
	 * @return configuration
	 */
	public IMessageProcessorConfiguration getConfiguration(IMessageUID uid) {
		return configuration.get(uid);
	}

	/**
	 * Gets message destinations by uid
	 * 
	 * @param uid
	 *            uid
	 * @return message destinations
	 */
	public List<IDestination> getDestinations(IMessageUID uid) {
		// An unknown uid raises AdaptorRuntimeException here, whereas getConfiguration returns
		// null for it.
		if (configuration.get(uid) == null) {
			throw new AdaptorRuntimeException("Unknown message [" + uid + "]");
		}
		return configuration.get(uid).getDestinations();
	}

	/**
	 * Adds message configuration
	 * 
	 * @param uid
	 *            message uid
	 * @param configuration
	 *            message configuration
	 */
	public void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration configuration) {
		this.configuration.put(uid, configuration);
	}

	/**
	 * Gets message handler by configuration.<br>
	 * 
	 * A new handler is created on each call.<br>
	 * We save the handler class and return new handler each time according to
	 * cached class<br>
	 * The first call is responsible for message handler class.
	 * 
	 * @param conf
	 *            configuration to construct message handler
	 * @return constructed handler
	 * @throws HandlerException
	 *             thrown if error happens during initialisation
	 */
	public IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException {
		IHandlerConfiguration hc = conf.getHandlerConfiguration();
		IHandler handler;
		String uid = hc.getMessageUID();
		HandlerFactory factory = HandlerFactory.newInstance();
		// The handler class is cached per message UID. The first call resolves it from the
		// configuration, and later calls instantiate that cached class, so each caller still gets
		// a fresh handler.
		if (handlerClasses.containsKey(uid)) {
			return factory.createHandler(handlerClasses.get(uid), hc);
		} else {
			handler = factory.createHandler(hc);
			handlerClasses.put(uid, handler.getClass());
		}
		return handler;
	}

	/**
	 * Gets message dispatcher by configuration
	 * 
	 * @param conf
	 *            configuration to construct message dispatcher
	 * @param dst
	 *            destination
	 * @return constructed dispatcher
	 * @throws DispatcherException
	 *             thrown if error happens during initialisation
	 */
	public IDispatcher getDispatcher(IMessageProcessorConfiguration conf, IDestination dst) throws DispatcherException {
		IDispatcherConfiguration c = conf.getDispatcherConfiguration();
		IDispatcher dispatcher;
		// Dispatchers are cached per destination, not per message, so a stateful one is shared by
		// every message sent to the same destination.
		dispatcher = dispatchers.get(dst);
		if (dispatcher == null) {
			String uid = c.getMessageUID();
			DispatcherFactory factory = DispatcherFactory.newInstance();
			// The dispatcher class is cached per UID whether or not the dispatcher is stateful.
			if (dispatcherClasses.containsKey(uid)){
				dispatcher = factory.createDispatcher(dispatcherClasses.get(uid), c, dst);			
			} else {
				dispatcher = factory.createDispatcher(c, dst);
				dispatcherClasses.put(uid, dispatcher.getClass());
			}
			// save stateful dispatchers
			if (c.isStateful()) {
				IDispatcher existing = dispatchers.putIfAbsent(dst, dispatcher);
				if (existing != null) {
					dispatcher = existing;
				}
			}
		}
		return dispatcher;
	}
}
