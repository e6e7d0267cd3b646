package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared base for heartbeat strategies. It holds the monitored resource, the registered listeners
 * and a string configuration map. Listener changes are guarded by this object's monitor.
 */
public abstract class AbstractBaseHeartBeatStrategy implements HeartBeatStrategy {
	private Resource resource;
	
	private List<HeartBeatListener> listeners = new ArrayList<HeartBeatListener>();
	private Map<String, String> configuration = new HashMap<String, String>();
	
	public AbstractBaseHeartBeatStrategy() { }
	
	public AbstractBaseHeartBeatStrategy(Resource resource) {
		this.resource = resource;
	}

	@Override
	public synchronized Resource getResource() {
		return resource;
	}
	
	@Override
	public synchronized void setResource(Resource resource) {
		this.resource = resource;
	}
	
	@Override
	public synchronized Map<String, String> getConfiguration() {
		// Returns the map itself, not a copy, so changes made through it are seen by the strategy.
		return configuration;
	}

	@Override
	public synchronized void setConfiguration(Map<String, String> configuration) {
		// Replaces the entries rather than the map reference. A null argument leaves the
		// configuration empty.
		this.configuration.clear();
		if (configuration != null) {
			this.configuration.putAll(configuration);
		}
	}
	
	@Override
	public synchronized void addHeartBeatListener(HeartBeatListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void removeHeartBeatListener(HeartBeatListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notifies all the HeartBeat listeners of a Successful HeartBeat Event. Iterates over the list of registered
	 * listeners and calls the {@link HeartBeatListener#heartbeatSuccess(ResourceHeartBeatEvent)} method passing the
	 * event in to it.
	 * 
	 * @param event The event from the successful heart beat
	 */
	protected void fireHeartBeatSuccessEvent(ResourceHeartBeatEvent event) {
		// get a defensive copy of the listeners to notify in case a callback removes its listener in the callback
		List<HeartBeatListener> listenerList = getListenerList();
		// Listeners run on the caller's thread and outside the lock, so a callback may add or
		// remove listeners without affecting this pass.
		for (HeartBeatListener listener : listenerList) {
			listener.heartbeatSuccess(event);
		}
	}
	
	/**
	 * Notifies all the HeartBeat listeners of A Failed HeartBeat Event. Iterates over the list of registered
	 * listeners and calls the {@link HeartBeatListener#heartbeatFailure(ResourceHeartBeatEvent)} method passing
	 * the event in to it.
	 * 
	 * @param event The event from the failed heart beat
	 */
	protected void fireHeartBeatFailureEvent(ResourceHeartBeatEvent event) {
		// get a defensive copy of the listeners to notify in case a callback removes its listener in the callback
		List<HeartBeatListener> listenerList = getListenerList();
		for (HeartBeatListener listener : listenerList) {
			listener.heartbeatFailure(event);
		}		
	}
	
	/**
	 * Returns a new List containing all the current listeners in order to not have to worry about listener being
	 * removed while iterating the list of listeners and notifying them of events.
	 * 
	 * @return all the current listeners as of the time the method was called.
	 */
	protected synchronized List<HeartBeatListener> getListenerList() {
		// The copy is taken under the lock, so it never reflects a half-applied add or remove.
		return new ArrayList<HeartBeatListener>(listeners);
	}
}
