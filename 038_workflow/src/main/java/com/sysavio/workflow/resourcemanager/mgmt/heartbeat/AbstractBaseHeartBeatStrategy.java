/*
 * Base for heartbeat strategies. It holds the monitored resource, a configuration map and a list
 * of listeners, and the public accessors for them run under the object's lock. Subclasses report
 * each heartbeat outcome through the two fire methods, which call every registered listener in
 * registration order.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBaseHeartBeatStrategy implements HeartBeatStrategy {

	private Resource resource;
	/**
	 * Duplicates are allowed, so a listener added twice is called twice, and one remove call drops
	 * only its first occurrence.
	 */
	private List<HeartBeatListener> listeners = new ArrayList<HeartBeatListener>();
	private Map<String,String> configuration = new HashMap<String,String>();

	public AbstractBaseHeartBeatStrategy(){
		
	}
	
	public AbstractBaseHeartBeatStrategy(Resource resource){
		this.resource = resource;
	}
	
	public synchronized Resource getResource() {
		return resource;
	}

	public synchronized void setResource(Resource resource) {
		this.resource = resource;
	}
	
	@Override
	public synchronized Map<String,String> getConfiguration() {
		return configuration;
	}

	@Override
	public synchronized void setConfiguration(Map<String,String> configuration) {
		// Entries are copied into the strategy's own map instead of keeping the caller's map, so
		// later edits to the argument have no effect. A null argument leaves the map empty.
		this.configuration.clear();
		if( configuration != null ){
			this.configuration.putAll( configuration );
		}
	}
	
	@Override
	public synchronized void addHeartBeatListener( HeartBeatListener listener ){
		listeners.add( listener );
	}
	
	@Override
	public synchronized void removeHeartBeatListener( HeartBeatListener listener ){
		listeners.remove( listener );
	}
	
	/**
	 * Listeners are called outside the lock on a snapshot. A listener may therefore add or remove
	 * listeners during the call without breaking the loop, and the change applies from the next
	 * event.
	 */
	protected void fireHeartBeatSuccessEvent( ResourceHeartBeatEvent event ){
		List<HeartBeatListener> listenerList = getListenerList();
		for( HeartBeatListener listener : listenerList ){
			listener.heartbeatSuccess( event );
		}
	}
	
	protected void fireHeartBeatFailureEvent( ResourceHeartBeatEvent event ){
		List<HeartBeatListener> listenerList = getListenerList();
		for( HeartBeatListener listener : listenerList ){
			listener.heartbeatFailure( event );
		}
	}
	
	protected synchronized List<HeartBeatListener> getListenerList(){
		return new ArrayList<HeartBeatListener>( listeners ); //create a copy to iterate over so that listener changes don't break the firing
	}
}
