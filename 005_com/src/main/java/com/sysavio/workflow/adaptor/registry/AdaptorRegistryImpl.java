/*
 * Maps adaptor names to adaptors and picks one per request: the first adaptor whose canDeliver
 * returns true, otherwise the configured default adaptor. Registration and the snapshot used for
 * selection are synchronized on this object. Name lookups, getRegisteredAdaptors and the default
 * adaptor field are accessed without that lock. start and stop do nothing.
 */
package com.sysavio.workflow.adaptor.registry;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.internal.AbstractDefaultAdaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Default implementation for the IAdaptorRegistry interface.
 * 
 * This is a basic implementation that stores the adaptors in a simple HashMap.
 */

public class AdaptorRegistryImpl implements IAdaptorRegistry {

	/**
	 * Registering under a name already present replaces the earlier adaptor.
	 */
	private HashMap<String, IAdaptor> registry = new HashMap<String, IAdaptor>();
	private AbstractDefaultAdaptor defaultAdaptor;
	private static final Logger logger = Logger.getLogger(AdaptorRegistryImpl.class);
	

	@Override
    public IAdaptor getAdaptor(String adaptorName) {
        return registry.get(adaptorName);
    }
	
	@Override
	public IAdaptor getAdaptor(IAdaptorRequest request) {
		List<IAdaptor> adaptors;
		synchronized (this) {
			// The values are copied under the lock so canDeliver runs unlocked and a concurrent
			// registration cannot disturb the iteration; the order follows HashMap iteration, so
			// which of several capable adaptors wins is not defined.
			adaptors = new ArrayList<IAdaptor>(registry.values());
		}
		for (IAdaptor adaptor : adaptors) {
			try{
				if (adaptor.canDeliver(request)){
					return adaptor;
				}
			} catch (Exception e){
				// An adaptor whose canDeliver throws is logged and skipped, and the search
				// continues.
				logger.error(e);
			}
		}
		logger.debug("Returning default adaptor");
		// Returns null if setDefaultAdaptor was never called.
		return getDefaultAdaptor();
	}

	@Override
	public synchronized void registerAdaptor(String name, IAdaptor adaptor) {
		registry.put(name, adaptor);
	}

	@Override
	public Iterable<IAdaptor> getRegisteredAdaptors() {
		// Returns the map's live values view, so later registrations show through it.
		return registry.values();
	}

	@Override
	public AbstractDefaultAdaptor getDefaultAdaptor() {
		return defaultAdaptor;
	}

	@Override
	public void setDefaultAdaptor(AbstractDefaultAdaptor adaptor) {
		this.defaultAdaptor = adaptor;
	}

    /**
     * {@inheritDoc}
     * @return name of this component
     */
    public String getServiceName() {
        return "Adaptor Registry";
    }
    
    public void start() {
    }
    
    public void stop() {
    }

}
