package com.sysavio.workflow.core.service.internal;

import com.sysavio.workflow.core.service.cache.CacheService;
import com.sysavio.workflow.core.service.cache.ICacheService;

import java.io.Serializable;

/**
 * An abstract implementation of a composite of local and distributed cache
 */
public abstract class AbstractCompositeCache<T> extends DistributedCache<T> {

    /**
     * Local half of the composite. It is created in start(), so it stays null until then.
     */
    protected ICacheService<T> cache;
    protected int size;

    /**
     * Constructor
     * 
     * @param name Cache service name
     * @param size Cache size
     */
    protected AbstractCompositeCache(String name, int size) {
        super(name);
        this.size = size;
    }

    /**
     * Factory hook, so subclasses can supply a different local cache implementation.
     */
    protected CacheService<T> createLocalCache(String name, int size) {
        return new CacheService<T>(name, size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(Serializable key, T entity) {
        // Every write goes to both the local cache and the distributed map, local first.
        cache.add(key, entity);
        super.add(key, entity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T get(Serializable key) {
        // A hit in the local cache never reaches the distributed map. Only a null from the local
        // cache falls back to the cluster.
        T entity = cache.get(key);
        if (entity == null) {
            entity = super.get(key);
        }
        return entity;
    }

    @Override
    public int count() {
        // Counts only local entries, not the cluster-wide map size.
        return cache.count();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Serializable key) {
        cache.remove(key);
        super.remove(key);
    }

    /**
     * @return the local cache instance
     */
    public ICacheService<T> getLocalCache() {
        return cache;
    }

    /**
     * The local cache must exist before super.start(), because super.start() registers the
     * migration listener last, and the listeners read and write this cache.
     */
    @Override
    public void start() {
        // Construct the cache for data types.
        cache = createLocalCache(getServiceName(), size);
        cache.start();
        super.start();
    }

    @Override
    public void stop() {
        cache.stop();
        super.stop();
    }
}
