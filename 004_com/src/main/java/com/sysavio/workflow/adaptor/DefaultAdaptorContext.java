/*
 * Shared state for the default adaptor: message processor configurations keyed by message uid and
 * cached dispatchers keyed by destination. Every accessor is synchronized on this instance, so
 * concurrent requests read and update both maps one at a time. Lookups depend on how IMessageUID
 * and IDestination define equals and hashCode.
 */
package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultAdaptorContext {
	private Map<IDestination, IDispatcher> dispatchers;
	private Map<IMessageUID, IMessageProcessorConfiguration> configuration;
	
	public DefaultAdaptorContext() {
		configuration = new HashMap<>();
		dispatchers  =  new HashMap<>();
	}
	
	public synchronized IMessageProcessorConfiguration getConfiguration(IMessageUID uid) {
		return configuration.get(uid);
	}
	
	/**
	 * If no configuration was added for the uid, get returns null and this call throws a
	 * NullPointerException, so add the configuration first.
	 */
	public synchronized List<IDestination> getDestinations(IMessageUID uid) {
		return configuration.get(uid).getDestinations();
	}
	
	/**
	 * Adding again for the same uid replaces the earlier configuration.
	 */
	public synchronized void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration configuration) {
		this.configuration.put(uid, configuration);
	}
	
	public synchronized IDispatcher getDispatcher(IDestination destination) {
		return dispatchers.get(destination);
	}
	
	/**
	 * A second dispatcher for an equal destination replaces the cached one.
	 */
	public synchronized void addDispatcher(IDestination destination, IDispatcher dispatcher) {
		dispatchers.put(destination, dispatcher);
	}
}
