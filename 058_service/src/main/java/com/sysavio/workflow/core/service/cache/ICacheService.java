package com.sysavio.workflow.core.service.cache;

import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;
import java.util.Collection;

/**
 * A mapped key-value cache interface designed with a workflow object in mind.
 *
 */
public interface ICacheService<T>
    extends Service
{
    /**
     * Return entity for provided key (null if not found)
     * 
     * @param key
     * @return
     */
    public T get( Serializable key );
    
    /**
     * Returns a collection of all keys available in the cache
     * 
     * @return
     */
    public Collection<Serializable> getKeys();

    /**
     * Update or add an entry in the cache
     * 
     * @param key
     * @param entity
     */
    public void add( Serializable key, T entity );

    
    /**
     * Remove a cached entry
     *
     * @param key
     */
    public void remove( Serializable key );

    
    /**
     * Return how many entries are in the cache (0 == empty cache)
     * 
     * @return
     */
    public int count();
    
}
