package com.sysavio.workflow.core.service.internal;

import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.sysavio.workflow.core.service.cache.IDistributedCache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A version of cache that exists locally on node for the ID and reloaded on node fail-over.
 */
public class CoherentCache<T> extends AbstractCompositeCache<T> {

    /**
     * Constructor
     * 
     * @param name Name of the cache
     * @param size Cache size
     */
    public CoherentCache(String name, int size) {
        super(name, size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(Serializable key, T entity) {
        // Only the member which owns the given partition of key can modify it
        if (!getClusterService().isOwner(key)) {
            // Writes are refused on any member that does not own the key's partition. The local
            // copy and the map are then changed only by the owner.
            throw new RuntimeException("This node cannot update key " + key);
        }
        super.add(key, entity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Serializable key) {
        // Only the member which owns the given partition of key can modify it
        if (!getClusterService().isOwner(key)) {
            // Same ownership rule as add: a non-owner cannot delete the key locally or in the map.
            throw new RuntimeException("This node cannot remove key " + key);
        }
        super.remove(key);
    }

    /**
     * Listener to handle the migration events.
     */
    public class CoherentCacheMigrationListener extends CacheKeyMigrationListener {

        public CoherentCacheMigrationListener(IDistributedCache<T> cache) {
            super(cache);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void migrationStarted(MigrationEvent me) {
            // Once this member starts giving up a partition, its local copies of that partition's
            // keys are dropped.
            if (wasPreviousOwner(me)) {
                removeKeysInPartition(me.getPartitionId());
            }
        }

        @Override
        public void migrationCompleted(MigrationEvent me) {
            // The new owner fills its local cache from the map entries it now owns.
            if (isNewOwner(me)) {
                syncKeysInPartition(me.getPartitionId());
            }
        }
    }

    /**
     * Removes from the local cache every key in the given partition and returns the removed keys.
     * The result is empty if none matched.
     */
    protected Set<Serializable> removeKeysInPartition(int partitionId) {
        Set<Serializable> set = new HashSet<Serializable>();

        // Get keys from local cache
        for (Serializable key : cache.getKeys()) {
            if (getClusterService().getPartitionId(key) == partitionId) {
                // Remove key from local cache
                cache.remove(key);
                set.add(key);
            }
        }
        return set;
    }

    protected Set<Serializable> syncKeysInPartition(int partitionId) {
        Set<Serializable> set = new HashSet<Serializable>();

        // localKeySet holds the distributed keys this member owns. Keys already cached locally are
        // skipped.
        for (Serializable key : localKeySet()) {
            if (getClusterService().getPartitionId(key) == partitionId) {
                // Load from local map
                if (cache.get(key) == null) {
                    // The local lookup has just missed, so this get reads the value from the
                    // distributed map.
                    cache.add(key, get(key));
                    set.add(key);
                }
            }
        }
        return set;
    }

    @Override
    protected MigrationListener getMigrationListener() {
        // Each call creates a listener bound to this cache.
        return new CoherentCacheMigrationListener(this);
    }

}
