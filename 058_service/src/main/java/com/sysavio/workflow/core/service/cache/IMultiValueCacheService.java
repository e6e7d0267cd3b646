package com.sysavio.workflow.core.service.cache;

import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * A key maps to many values. In DistributedMultiValueCache values are matched with equals, get
 * returns a de-duplicated copy, and count totals values across all keys rather than counting keys.
 */
public interface IMultiValueCacheService<T> extends Service {

	/**
	 * Returns the collection of elements for the key.
	 *
	 * @param key
	 * @return
	 */
	public Collection<T> get(Serializable key);

	/**
	 * Returns the key set for this cache.
	 *
	 * @return
	 */
	public Set<Serializable> getKeys();

	/**
	 * Return a collection of all values in the cache. The collection is readonly.
	 *
	 * @return
	 */
	public Collection<T> getValues();

	/**
	 * Adds a value for the key. 
	 * If the value already exists, it will be replaced.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean add(Serializable key, T value);

	/**
	 * Remove the specific value from the cache.
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean remove(Serializable key, T value);

	/**
	 * Removed all the values for the specific key.
	 *
	 * @param key
	 * @return
	 */
	public Collection<T> remove(Serializable key);

	/**
	 * Remove all values and keys.
	 */
	public void clear();

	/**
	 * Return the total number of available values in this cache.
	 *
	 * @return
	 */
	public int count();

	/**
	 * Returns how many values exist for this key.
	 *
	 * @return
	 */
	public int valueCount(Serializable key);

	/**
	 * Returns true if the value object is present in
	 * the cache; false otherwise.
	 */
	public boolean containsValue(T value);

	/**
	 * Checks if the specified key exists in the cache.
	 *
	 * @param key
	 * @return
	 */
	public boolean containsKey(Serializable key);

	/**
	 * Returns true if the record exists in the cache;
	 * false otherwise.
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean containsEntry(Serializable key, T value);
	
}
