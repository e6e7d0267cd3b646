/*
 * Holds two maps behind this object's lock: message UID to processor configuration, and
 * destination to dispatcher. Every method is synchronized, so several threads can read and add
 * entries without corrupting the maps. Lookups depend on the equals and hashCode of IMessageUID
 * and IDestination, and adding under an existing key replaces the earlier entry.
 */
package com.sysavio.workflow.adaptor.internal;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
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
	
	public DefaultAdaptorContext(){
		configuration = new HashMap<IMessageUID, IMessageProcessorConfiguration>();
		dispatchers = new HashMap<IDestination, IDispatcher>();
	}
	
    public synchronized IMessageProcessorConfiguration getConfiguration(IMessageUID uid){
    	return configuration.get(uid);
    }
	
	public synchronized List<IDestination> getDestinations(IMessageUID uid){
		// An unknown UID throws here, unlike getConfiguration, which returns null for the same
		// case.
		if (configuration.get(uid)==null){
			throw new AdaptorRuntimeException("Unknown message ["+uid+"]");
		}
		return configuration.get(uid).getDestinations();
	}
	
	public synchronized void addConfiguration(IMessageUID uid, IMessageProcessorConfiguration configuration){
		this.configuration.put(uid, configuration);
	}
	
	public synchronized IDispatcher getDispatcher(IDestination destination){
		return dispatchers.get(destination);
	}
	
	public synchronized void addDispatcher(IDestination destination, IDispatcher dispatcher) {
		dispatchers.put(destination, dispatcher);
	}

}
