package com.sysavio.workflow.core.service.internal;

import java.io.Serializable;

/**
 * Distributed MultiMap Cache Service implementation. This implementation is supposed to be used to handle over write cache with multiple values.
 * 
 * @param <T> Cache value type
 */
public class DistributedOverrideMultiValueCache<T> extends DistributedMultiValueCache<T> {
    
    /**
     * Appended to the name, so this multimap is a separate structure from a
     * DistributedMultiValueCache with the same name.
     */
    public static final String SUFFIX = ".o-multimap";

    /**
     * Constructor of the Distributed Cache Service
     * 
     * @param name Name of the cache.
     * @param size Size of the cache.
     */
    public DistributedOverrideMultiValueCache(String name, int size) {
        super(name, size);
    }

    /**
     * Constructor of the Distributed Cache Service
     * 
     * @param name Name of the cache.
     */
    public DistributedOverrideMultiValueCache(String name) {
        this(name, Integer.MAX_VALUE);
    }

    @Override
    public void start() {
        // No MapConfig is added here, so the size given to the constructor is not applied.
        map = getClusterService().getInstance().getMultiMap(name + SUFFIX);
    }

    /**
     * Override the inherited method to remove old value and guarantee a key has only one valid value.
     */
    @Override
    public boolean add(Serializable key, T value) {
        
        T old = findEqualValue(key, value);
        
        boolean isAdded = map.put(key, value);
        if (isAdded && old != null) {
            // added successfully and remove the old one.
            map.remove(key, old);
        }
        // Returns only the put result, unlike the parent, which also reports true when an equal
        // value already existed.
        return isAdded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(Serializable key, T value) {
        // Removes directly, without first looking up an equal stored instance.
        return map.remove(key, value);
    }

}
