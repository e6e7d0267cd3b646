/*
 * Stores plugin adaptors in a map keyed by class name and keeps the default adaptor in its own
 * field, so the default is never among getRegisteredAdaptors.
 */
package com.sysavio.workflow.adaptor;

import java.util.HashMap;

/**
 * Registry of all adaptors in the system, including the default.
 */
public class AdaptorRegistryImpl implements IAdaptorRegistry {

	private HashMap<String, IAdaptor> registry = new HashMap<String, IAdaptor>();
	private AbstractDefaultAdaptor defaultAdaptor;
	
	public IAdaptor getAdaptor(String className) {	
		return registry.get(className);
		}

	public synchronized void registerAdaptor(String className, IAdaptor adaptor) {		
		registry.put(className, adaptor);		
	}

	public Iterable<IAdaptor> getRegisteredAdaptors() {
		// Returns the map's live values view, so later registrations show up in it.
		return registry.values();
	}

	public AbstractDefaultAdaptor getDefaultAdaptor() {
		return defaultAdaptor;
	}

	public void setDefaultAdaptor(AbstractDefaultAdaptor adaptor) {
		this.defaultAdaptor = adaptor;
		
	}

}
