/*
 * Base class for initialization strategies that keeps the target resource, a string configuration
 * map and a list of listeners, with every accessor guarded by the instance lock. Subclasses do the
 * actual initialization and call the protected fire methods to report success or failure to each
 * registered listener. Dispatch runs over a copy of the listener list taken under the lock, so
 * listener callbacks run without holding it.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBaseInitializationStrategy implements
		InitializationStrategy {

    private Resource resource;

    private List<InitializationListener> listeners =
        new ArrayList<InitializationListener>();

	private Map<String,String> configuration =
		new HashMap<String,String>();

    public AbstractBaseInitializationStrategy() {
        super();
    }

    public AbstractBaseInitializationStrategy(Resource resource) {
        this.resource = resource;
    }

	public synchronized void setResource(Resource resource) {
        this.resource = resource;
    }

	public synchronized Resource getResource() {
        return this.resource;
    }

	public synchronized Map<String,String> getConfiguration() {
		return this.configuration;
	}

	/**
	 * Copies entries into the existing map instead of keeping the argument, so later changes to
	 * the caller's map do not reach this strategy; a null argument just empties it.
	 */
	public synchronized void setConfiguration(Map<String,String> configuration) {
		this.configuration.clear();

		if (configuration != null) {
			this.configuration.putAll(configuration);
		}
	}

    public synchronized void addInitializationListener(InitializationListener listener)
    {
        // A list allows duplicates, so a listener added twice is notified twice, and one remove
        // call drops only one occurrence.
        this.listeners.add(listener);
    }

    public synchronized void removeInitializationListener(InitializationListener listener)
    {
        this.listeners.remove(listener);
    }

    // fire the success event
    protected void fireInitializationSuccessEvent(ResourceInitializationEvent event)
    {
        List<InitializationListener> listenerList = this.getListenerList();
        // The loop is not synchronized, so a listener may add or remove listeners, even itself,
        // without a ConcurrentModificationException; such changes only apply to the next event.
        for(InitializationListener listener : listenerList)
        {
            listener.initializationSuccess(event);
        }
    }

    // fire the failure event
    protected void fireInitializationFailureEvent(ResourceInitializationEvent event)
    {
        List<InitializationListener> listenerList = this.getListenerList();
        for(InitializationListener listener : listenerList)
        {
            listener.initializationFailure(event);
        }
    }


    /**
     * Fresh copy made under the lock so the fire methods iterate a stable list while other threads
     * keep registering.
     */
    protected synchronized List<InitializationListener> getListenerList() {
        return new ArrayList<InitializationListener>(this.listeners);
    }

}
