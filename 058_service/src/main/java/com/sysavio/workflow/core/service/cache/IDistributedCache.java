package com.sysavio.workflow.core.service.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

/**
 * Common base interface for all distributed caches. It exposes some
 * Hazelcast APIs to deal with key partition assignments.
 *
 */
public interface IDistributedCache<T>
    extends ICacheService<T>
{
    /**
     * Returns the keys that are owned by this node.
     * @return
     */
    public Collection<Serializable> localKeySet();

    /**
     * Return the Hazelcast IMap instance that implements the distributed cache
     * 
     * @return
     */
    public ConcurrentMap<Serializable,T> getMap();
}
