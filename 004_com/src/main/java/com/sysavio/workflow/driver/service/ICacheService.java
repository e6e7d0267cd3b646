package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface for type-safe cache for some service-specific application data.
 * Note that cache is allowed to return null in case of cache miss, and is not
 * allowed to throw exceptions.
 *
 * @param <T> generic type for cache objects
 */
public interface ICacheService<T> extends Service
{
    /**
     * Returns entity with specified id if it's in the cache.
     *
     * @param id the id of the entity to find
     * @return the entity by id, if the entity is in the cache, null otherwise
     */
    T get(Serializable id);

    /**
     * @return allows to get a list of all keys (identifiers) stored in this cache
     */
    Collection<Serializable> getKeys();

    /**
     * Put entity to cache with specified id.
     *
     * @param id the id of the entity to find
     * @param entity the entity to be placed in the cache
     */
    void add(Serializable id, T entity);

    /**
     * Removes entity from cache.
     *
     * @param id the id of the entity to find
     */
    void remove(Serializable id);

    /**
     * @return calculates overall number of entries in the cache
     */
    int count();
}
