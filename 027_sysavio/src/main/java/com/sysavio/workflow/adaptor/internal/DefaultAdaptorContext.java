/*
 * Holds the per-adaptor lookup state: each message UID's processor configuration, the handler and
 * dispatcher classes already resolved per UID, and the dispatchers kept per destination.
 * Configurations go in through addConfiguration and are read by getConfiguration and
 * getDestinations. getHandler and getDispatcher build new instances each time, reusing a cached
 * class when one exists, and getDispatcher reuses a whole dispatcher for stateful configurations.
 * destroy closes the dispatcher plugin class loaders and empties every map.
 */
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

import org.apache.log4j.Logger;
import org.java.plugin.PluginClassLoader;

public class DefaultAdaptorContext {
	
	private static final Logger LOGGER = Logger.getLogger(DefaultAdaptorContext.class);
	
	/**
	 * Filled only for stateful dispatcher configurations, one dispatcher per destination.
	 */
	private Map<IDestination, IDispatcher> dispatchers;
	
	private Map<IMessageUID, IMessageProcessorConfiguration> configuration;
		
	/**
	 * Keyed by the handler configuration's message UID string; the first class resolved for a UID
	 * is kept.
	 */
	private Map<String, Class<?>> handlerClasses;
	
	private Map<String, Class<?>> dispatcherClasses;

	
	/**
	 * Concurrent maps let several threads build and cache handlers and dispatchers at once without
	 * external locking.
	 */
	public DefaultAdaptorContext() {
		configuration = new ConcurrentHashMap<IMessageUID, IMessageProcessorConfiguration>();
		dispatchers = new ConcurrentHashMap<IDestination, IDispatcher>();
		handlerClasses = new ConcurrentHashMap<String, Class<?>>();
		dispatcherClasses = new ConcurrentHashMap<String, Class<?>>();
	}
		
	
	public void destroy() {
		// Must run before configuration is cleared, because it walks the stored configurations to
		// find the class loaders.
		releaseClassLoader();
		configuration.clear();
		dispatcherClasses.clear();
		handlerClasses.clear();
		dispatchers.clear();
	}
	
	// close the plugin class loaders of the configured dispatchers
	private void releaseClassLoader() {
		// A loader that fails to close is logged and skipped, so the remaining loaders are still
		// closed and destroy still clears the maps.
		for (IMessageProcessorConfiguration dispatch : configuration.values()) {
			ClassLoader loader = dispatch.getDispatcherConfiguration().getClassLoader();
			if (loader != null && loader instanceof PluginClassLoader) {
				try {
					PluginClassLoader.class.cast(loader).close();
				} catch (Exception e) {
					LOGGER.error("Failed to close the class loader for dispatch: " + dispatch, e);
				}
			}
		}
	}

	
	public IMessageProcessorConfiguration getConfiguration(IMessageUID uid) {
		return configuration.get(uid);
	}

	
	public List<IDestination> getDestinations(IMessageUID uid) {
		// An unknown UID raises AdaptorRuntimeException instead of returning null, unlike
		// getConfiguration.
		if (configuration.get(uid) == null) {
			throw new AdaptorRuntimeException("Unknown message [" + uid + "]");
		}
		return configuration.get(uid).getDestinations();
	}

	
	public void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration configuration) {
		this.configuration.put(uid, configuration);
	}
	
	
	/**
	 * Always returns a new handler. The first call for a UID lets the factory resolve it from the
	 * configuration and records its class; later calls create from that class. If two threads race
	 * on the first call, both create handlers, but putIfAbsent keeps only the first class.
	 */
	public IHandler getHandler(IMessageProcessorConfiguration conf) throws HandlerException {
		IHandlerConfiguration hc = conf.getHandlerConfiguration();
		String uid = hc.getMessageUID();
		HandlerFactory factory = HandlerFactory.newInstance();
		if (handlerClasses.containsKey(uid)) {
			return factory.createHandler(handlerClasses.get(uid), hc);
		}
		IHandler handler = factory.createHandler(hc);
		handlerClasses.putIfAbsent(uid, handler.getClass());
		return handler;
	}

	
	/**
	 * A dispatcher cached for dst is returned as is, whatever conf is passed. Otherwise one is
	 * created, from the cached class for the configuration's UID when known, and kept only if the
	 * configuration is stateful; stateless dispatchers are new on every call.
	 */
	public IDispatcher getDispatcher(
			IMessageProcessorConfiguration conf, IDestination dst)
			throws DispatcherException {
		IDispatcherConfiguration c = conf.getDispatcherConfiguration();
		IDispatcher dispatcher = dispatchers.get(dst);
		if (dispatcher == null) {
			String uid = c.getMessageUID();
			DispatcherFactory factory = DispatcherFactory.newInstance();
			if (dispatcherClasses.containsKey(uid)) {
				dispatcher = factory.createDispatcher(dispatcherClasses.get(uid), c, dst);
			} else {
				dispatcher = factory.createDispatcher(c, dst);
			}
			dispatcherClasses.putIfAbsent(uid, dispatcher.getClass());
			if (c.isStateful()) {
				// If another thread stored a dispatcher for dst first, that one is returned and
				// the one just built is dropped, so every caller shares a single stateful
				// dispatcher per destination.
				IDispatcher existing = dispatchers.putIfAbsent(dst, dispatcher);
				if (existing != null) {
					dispatcher = existing;
				}
			}
		}
		return dispatcher;
	}

}
