package com.sysavio.workflow.core.service.internal;

/**
 * The interface to provided object reload for the cache service.
 * 
 * 
 * @param <T>
 *            Object type.
 */
public interface IUpdatePolicy<T> {
    /**
     * The method to reload object by the given key.
     * 
     * 
     * @param uid
     *            The object's unique identify.
     * @return The object.
     */
    public T reloadEntity(long uid);
}
