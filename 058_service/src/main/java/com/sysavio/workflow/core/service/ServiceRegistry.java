/*
 * Holds named Service instances in a concurrent map and finds them by exact name or by type.
 * getDefault returns one shared, process-wide instance, while createRegistry makes independent
 * ones.
 */
package com.sysavio.workflow.core.service;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
	
	private Map<String, Service> map;
	
	private static final ServiceRegistry REGISTRY = new ServiceRegistry();
	
	private ServiceRegistry() {
		this.map = new ConcurrentHashMap<String, Service>();
	}
	
	/**
	 * Registering a name that is already bound replaces the earlier service.
	 */
	public void register(String name, Service service) {
		this.map.put(name, service);
	}
	
	public void unregister(String name) {
		this.map.remove(name);
	}
	
	/**
	 * Compares by identity and removes every name bound to this instance.
	 */
	public void unregister(Service service) {
		Iterator<Service> i = this.map.values().iterator();
		while (i.hasNext()) {
			Service s = i.next();
			if (s == service) {
				i.remove();
			}
		}

	}
	
	/**
	 * Returns the service bound to the name, as the type the caller expects, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T lookup(String name) {
		return (T) this.map.get(name);
	}


	/**
	 * Returns the first assignable service it meets, or null if none matches. When several match,
	 * which one wins follows the map's unspecified iteration order.
	 */
	public <T> T lookup(Class<T> clazz) {
		for (Service service : map.values()) {
			if (clazz.isAssignableFrom(service.getClass())) {
				return clazz.cast(service);
			}
		}
		return null;
	}
	
	public static ServiceRegistry getDefault() {
		return REGISTRY;
	}
	
	public static ServiceRegistry createRegistry() {
		return new ServiceRegistry();
	}

}
