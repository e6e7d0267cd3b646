/*
 * Wraps a named Ehcache Cache behind ICacheService, storing and reading entries as Elements. The
 * cache joins the singleton CacheManager on start and leaves it on stop.
 */
package com.sysavio.workflow.core.service.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.ResourceBundle;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheService<T> implements ICacheService<T>{
	private Cache cache;
	private String name;
	private int size;
	
	public CacheService(String name) {
		this.name = name;
		// The bundle name is the runtime class's package plus ".cache". A missing "cache.size" key
		// or a non-numeric value makes construction throw.
		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".cache");
		size = Integer.parseInt(bundle.getString("cache.size"));
		cache = new Cache(name, size, false, false, 0, 0);
	}
	
	public CacheService(String name, int size) {
		this.name = name;
		this.size = size;
		cache = new Cache(name, size, false, false, 0, 0);
	}
	
	@Override
	public void add(Serializable key, T entity) {
		cache.put(new Element(key, entity));
	}

	@Override
	public T get(Serializable key) {
		// A missing key yields null, and so does an entry stored with a null value.
		Element e = cache.get(key);
		if (e == null) {
			return null;
		} else {
			return (T) e.getValue();
		}
	}

	@Override
	public void remove(Serializable key) {
		cache.remove(key);
	}

	@Override
	public Collection<Serializable> getKeys() {
		return (Collection<Serializable>) cache.getKeys();
	}

	@Override
	public int count() {
		return cache.getSize();
	}

	@Override
	public void start() {
		CacheManager.getInstance().addCache(cache);
	}

	@Override
	public void stop() {
		CacheManager.getInstance().removeCache(name);
		// A fresh, unregistered cache with the same name and size replaces the removed one, so
		// start can register again. Entries are not carried over.
		cache = new Cache(name, size, false, false, 0, 0);
	}

	@Override
	public String getServiceName() {
		return name;
	}
	
	

}
