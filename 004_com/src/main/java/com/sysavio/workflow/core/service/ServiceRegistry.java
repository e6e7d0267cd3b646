/*
 * Process-wide registry, reached through getDefault, that keeps services in a concurrent map by
 * name. A service is found either by its exact name or as the first one whose class fits a
 * requested type.
 */
package com.sysavio.workflow.core.service;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
	private Map<String, Service> map = new ConcurrentHashMap<String, Service>();
	
	private static final ServiceRegistry registry = new ServiceRegistry();
	
	private ServiceRegistry() { }
	
	public void register(String name, Service service) {
		map.put(name, service);
	}
	public void unregister(String name) {
		map.remove(name);
	}

	/**
	 * Removes every name bound to this exact instance, compared by identity, through the iterator
	 * so the map can change while it is walked.
	 */
	public void unregister(Service service) {
		Iterator<Service> i = map.values().iterator();
		while(i.hasNext()) {
			Service s = i.next();
			if (s == service)
				i.remove();
		}
	}
	
	public Service lookup(String name) {
		return map.get(name);
	}
	
	/**
	 * The map's iteration order is unspecified, so when several services match, the one returned
	 * is not fixed; null when none match.
	 */
	public <T> T lookup(Class<T> clazz) {
		for (Service s : map.values())
			if (clazz.isAssignableFrom(s.getClass()))
				return clazz.cast(s);
		
		return null;
	}
	
	public static ServiceRegistry getDefault() {
		
		return registry;
	}
}
