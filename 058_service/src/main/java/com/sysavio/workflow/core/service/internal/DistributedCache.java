package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.google.common.base.Stopwatch;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.cache.PartitionEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Distributed Cache Service The {@link ConcurrentMap} implementation can be used by the usual operations of the {@code Map} API. It can be used
 * also to listen events.
 * 
 * @param <T> Cache value type
 */
public class DistributedCache<T> implements IDistributedCache<T> {

    private static final Logger LOGGER = Logger.getLogger(DistributedCache.class);
    
    private String name;
    /**
     * Used as the maximum entry count of the map. Integer.MAX_VALUE when no size is given.
     */
    private int size;

    private IMap<Serializable, T> map;

    private IClusterService clusterService;

    private IMediator mediator;

    private String migrationListenerId;

    /**
     * Constructor of the Distributed Cache Service
     * 
     * @param name Name of the cache.
     */
    public DistributedCache(String name) {
        this(name, Integer.MAX_VALUE);
    }

    /**
     * Constructor of the Distributed Cache Service
     * 
     * @param name Name of the cache.
     * @param size Size of the cache.
     */
    public DistributedCache(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public String getServiceName() {
        return name;
    }

    /**
     * The config is added before getMap so the map is created with it. The map is assigned before
     * the listener is registered, because listener callbacks read the map's local keys.
     */
    @Override
    public void start() {
        MapConfig config = new MapConfig(name);
        // Beyond this size, least recently used entries are evicted.
        config.getMaxSizeConfig().setSize(size);
        config.setEvictionPolicy(EvictionPolicy.LRU);
        getClusterService().getInstance().getConfig().addMapConfig(config);
        map = getClusterService().getInstance().getMap(name);
        // It is important to register the migration as last part of the start phase.
        registerMigrationListener();
    }

    @Override
    public void stop() {
        // Unregister the migration listener so a later start registers exactly one.
        if (migrationListenerId != null) {
            getClusterService().getInstance().getPartitionService().removeMigrationListener(migrationListenerId);
            migrationListenerId = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T get(Serializable key) {
        // A null key is rejected with IllegalArgumentException before any cluster call.
        assertKey(key);
        // The time is logged in finally, so it is logged even when the lookup throws.
        Stopwatch watch = Stopwatch.createStarted();
        try {
            return map.get(key);
        } finally {
            LOGGER.debug("Time taken to DistributedCache().get() - time: " + cost(watch));
        }
    }

    private void assertKey(Serializable key) {
        if (key == null) {
            throw new IllegalArgumentException("The key for cache cannot be null.");
        }
    }

    @Override
    public Collection<Serializable> getKeys() {
        // Returns the cluster-wide key set, not only the keys this member owns.
        return map.keySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(Serializable key, T entity) {
        // Both key and entity must be non-null. get and remove check only the key.
        if (key == null || entity == null) {
            throw new IllegalArgumentException("Key or Entry cannot be null.");
        }
        Stopwatch watch = Stopwatch.createStarted();
        try {
            set(key, entity);
        } finally {
            LOGGER.debug("Time taken to DistributedCache().add() - time: " + cost(watch));
        }
    }

    /**
     * Allow classes extending from this to change the var
     * 
     * @param key
     * @param entity
     */
    protected void set(Serializable key, T entity) {
        // set is used instead of put, so the previous value is not returned to the caller.
        map.set(key, entity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Serializable key) {
        assertKey(key);
        Stopwatch watch = Stopwatch.createStarted();
        try {
            // delete is used instead of remove, so the removed value is not returned.
            map.delete(key);
        } finally {
            LOGGER.debug("Time taken to DistributedCache().remove() - time: " + cost(watch));
        }
    }

    @Override
    public int count() {
        // Cluster-wide entry count.
        return map.size();
    }

    /**
     * @return local keyset found amongst distributed map
     */
    @Override
    public Collection<Serializable> localKeySet() {
        // Keys whose partitions this member currently owns.
        return map.localKeySet();
    }

    /**
     * @return the internal map used by the cache.
     */
    @Override
    public ConcurrentMap<Serializable, T> getMap() {
        return map;
    }

    /**
     * Register Migration Listener
     */
    protected void registerMigrationListener() {
        // Every call adds one more listener to the partition service.
        migrationListenerId = getClusterService().getInstance().getPartitionService().addMigrationListener(getMigrationListener());
    }

    /**
     * @return the migration listener - allow it to be overridden if required.
     */
    protected MigrationListener getMigrationListener() {
        return new CacheKeyMigrationListener(this);
    }

    /**
     * Listener to handle the migration events.
     */
    protected class CacheKeyMigrationListener implements MigrationListener {

        protected final IDistributedCache<T> cache;

        public CacheKeyMigrationListener(IDistributedCache<T> cache) {
            this.cache = cache;
        }

        /**
         * The previous owner sends an event with an empty key set and the started flag false.
         */
        @Override
        public void migrationStarted(MigrationEvent me) {
            if (wasPreviousOwner(me)) {
                Set<Serializable> set = Collections.emptySet();
                sendEvent(new PartitionEvent(cache, me, set, false));
            }
        }

        @Override
        public void migrationCompleted(MigrationEvent me) {
            // The new owner reports the keys it now holds in the partition. ownerAlive is false
            // when the old owner is no longer a cluster member.
            if (isNewOwner(me)) {
                Set<Serializable> set = getLocalKeysInPartition(me.getPartitionId());
                boolean ownerAlive = getClusterService().isMember(me.getOldOwner());
                if (!set.isEmpty()) {
                    // Only send if there are keys.
                    sendEvent(new PartitionEvent(cache, me, set, true, ownerAlive));
                }
            }
        }

        @Override
        public void migrationFailed(MigrationEvent migrationEvent) {
            LOGGER.warn("migration fail: " + migrationEvent.toString());
        }

        /**
         * Protected method to send event async
         * 
         * @param event Partition event to be send async
         */
        protected void sendEvent(WorkflowEvent event) {
            // Sent asynchronously, so the migration callback does not wait for the handlers.
            getMediator().sendAsync(event);
        }

        /**
         * Method to determine if the node was the previous owner.
         * 
         * @param me Migration event
         * @return TRUE if the node was the previous owner
         */
        protected boolean wasPreviousOwner(MigrationEvent me) {
            // A null old owner compares unequal, so the result is false.
            return getClusterService().getLocalMember().equals(me.getOldOwner());
        }

        /**
         * Method to determine if the node is the new owner.
         * 
         * @param me Migration event
         * @return TRUE if the node is the new owner
         */
        protected boolean isNewOwner(MigrationEvent me) {
            return getClusterService().getLocalMember().equals(me.getNewOwner());
        }
    }

    /**
     * Find all local key sets in partition
     * 
     * @param partitionId Hazelcast partition id number
     * @return Set of keys in the local partition
     */
    protected Set<Serializable> getLocalKeysInPartition(int partitionId) {
        // Scans every locally owned key for each call, so the cost grows with the local key count.
        Set<Serializable> set = new HashSet<Serializable>();

        // Get keys owned locally in the distributed map
        for (Serializable key : localKeySet()) {
            if (getClusterService().getPartitionId(key) == partitionId) {
                set.add(key);
            }
        }
        return set;
    }

    /**
     * Get the cluster service.
     * 
     * @return Cluster service
     */
    protected IClusterService getClusterService() {
        // Looked up from the registry on first use, unless one was injected through
        // setClusterService.
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    /**
     * Setter method for the cluster service.
     * 
     * @param clusterService Setter for cluster service
     */
    protected void setClusterService(IClusterService clusterService) {
        this.clusterService = clusterService;
    }

    /**
     * Get the mediator for the component.
     * 
     * @return Mediator
     */
    protected IMediator getMediator() {
        // Falls back to the shared DefaultMediator when none was injected.
        if (mediator == null) {
            mediator = DefaultMediator.getInstance();
        }
        return mediator;
    }

    /**
     * Setter method for the mediator.
     * 
     * @param mediator Setter for mediator
     */
    protected void setMediator(IMediator mediator) {
        this.mediator = mediator;
    }

    private String cost(Stopwatch watch) {
        // Stopping the watch makes any later call report the same elapsed time.
        if (watch.isRunning()) {
            watch.stop();
        }
        return watch.elapsed(TimeUnit.MILLISECONDS) + " ms";
    }
}
