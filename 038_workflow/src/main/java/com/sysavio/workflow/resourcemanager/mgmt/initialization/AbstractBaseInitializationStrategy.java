/*
 * Base for initialization strategies. It holds the resource being initialized, a configuration map
 * and the registered listeners, and the public accessors for them run under the object's lock.
 * Subclasses announce success or failure of initialization through the two fire methods, which
 * call each listener in the order it was added.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBaseInitializationStrategy implements InitializationStrategy {

	private Resource resource;
	/**
	 * Duplicates are kept, so a listener added twice hears each event twice, and remove takes out
	 * one occurrence only.
	 */
	private List<InitializationListener> listeners = new ArrayList<InitializationListener>();
	private Map<String,String> configuration = new HashMap<String,String>();
	
	public AbstractBaseInitializationStrategy(){}
	
	public AbstractBaseInitializationStrategy( Resource resource ){
		this.resource = resource;
	}
	
	public synchronized void setResource( Resource resource ){
		this.resource = resource;
	}
	
	public synchronized Resource getResource(){
		return this.resource;
	}
	
	public synchronized Map<String,String> getConfiguration(){
		return configuration;
	}
	
	public synchronized void setConfiguration( Map<String,String> configuration ){
		// The map is cleared and refilled instead of replaced, so the strategy never shares the
		// caller's map. Passing null leaves it empty.
		this.configuration.clear();
		if( configuration != null ){
			this.configuration.putAll( configuration );
		}
	}
	
	@Override
	public synchronized void addInitializationListener( InitializationListener listener ){
		this.listeners.add( listener );
	}

	@Override
	public synchronized void removeInitializationListener( InitializationListener listener ){
		this.listeners.remove( listener );
	}
	

	/**
	 * Iteration runs outside the lock over a copy. A listener may unregister itself, or add
	 * others, while being called, and the change counts from the next event.
	 */
	protected void fireInitializationSuccessEvent( ResourceInitializationEvent event ){
		List<InitializationListener> listenerList = getListenerList();
		for( InitializationListener listener : listenerList ){
			listener.initializationSuccess( event );
		}
	}
	
	protected void fireInitializationFailureEvent( ResourceInitializationEvent event ){
		List<InitializationListener> listenerList = getListenerList();
		for( InitializationListener listener : listenerList ){
			listener.initializationFailure( event );
		}
	}
	
	protected synchronized List<InitializationListener> getListenerList(){
		return new ArrayList<InitializationListener>( listeners );  //create a copy of the list so that we can work through the listeners while allowing them to be modified
	}
	
}
