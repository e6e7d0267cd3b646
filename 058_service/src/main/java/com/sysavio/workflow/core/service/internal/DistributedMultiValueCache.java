package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.google.common.base.Stopwatch;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.MultiMap;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Distributed MultiMap Cache Service implementation.
 * 
 * @param <T> Cache value type
 */
public class DistributedMultiValueCache<T> implements IMultiValueCacheService<T> {

    /**
     * Protected so that subclasses can replace the multimap and its name.
     */
    protected String name;
    protected int size;
    protected MultiMap<Serializable, T> map;
    private IClusterService clusterService;
    private static final Logger LOGGER = Logger.getLogger(DistributedMultiValueCache.class);

    /**
     * Constructor of the Distributed Cache Service
     * 
     * @param name Name of the cache.
     */
    public DistributedMultiValueCache(String name) {
        this(name, Integer.MAX_VALUE);
    }

    /**
     * Constructor of the Distributed Cache Service
     * 
     * @param name Name of the cache.
     * @param size Size of the cache.
     */
    public DistributedMultiValueCache(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public void start() {
        MapConfig config = new MapConfig(name);
        config.getMaxSizeConfig().setSize(size);
        config.setEvictionPolicy(EvictionPolicy.LRU);
        getClusterService().getInstance().getConfig().addMapConfig(config);
        map = getClusterService().getInstance().getMultiMap(name);
    }

    @Override
    public void stop() {
        // Drops the reference. start() must run again before the cache is used.
        map = null;
    }

    @Override
    public Collection<T> get(Serializable key) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        Collection<T> cachedValues = map.get(key);
        // Callers get an empty set instead of null.
        if (cachedValues == null) {
            return Collections.emptySet();
        }
        // The multimap may return several entries with equal values; keep only one of each
        Set<T> filteredValues = new HashSet<T>();
        for (T value : cachedValues) {
            // HashSet.add keeps an existing equal element, so it is removed first. The set then
            // holds the last equal instance seen. For example, values A1 and A2 that are equal
            // leave A2.
            if (filteredValues.contains(value)) {
                // Remove value to ensure we use the newest values
                // We still don't handle timestamp fully, but if the get returns two equal values
                // here, we know that we have already added an equal value.
                filteredValues.remove(value);
            }
            filteredValues.add(value);
        }
        LOGGER.debug(" get Values by [" + key + "] from " + getServiceName() + " cache in " + cost(stopwatch));
        // Duplicates are gone and order is not kept. The returned set is a new HashSet.
        return filteredValues;
    }

    @Override
    public Set<Serializable> getKeys() {
        return map.keySet();
    }

    @Override
    public Collection<T> getValues() {
        return map.values();
    }

    /**
     * The lookup of an equal value happens before put, so the old entry can still be found and
     * removed after the new one is stored.
     */
    @Override
    public boolean add(Serializable key, T value) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        // The multimap is configured to allow multiple values to be associated with the same key, but this is
        // not a good idea for our caches since we want to keep only a single value associated with each key.
        // Take care of that, we keep track of the existing value (if any). If the put operation succeeds, we
        // remove the old one if available.

        T oldValue = findEqualValue(key, value);

        boolean result = map.put(key, value);

        if (result && oldValue != null) {
            // The put operation succeeded, so we remove the old value if any
            removeExistingValue(key, oldValue);
        }

        // True if put stored the value or an equal value already existed. For example, put
        // returning false with an equal value present still yields true.
        boolean flag = result || oldValue != null;
        LOGGER.debug(" add  Object by [" + key + "] into " + getServiceName() + " cache in " + cost(stopwatch));
        return flag;
    }

    private String cost(Stopwatch stopwatch) {
        // The watch is not stopped, so the elapsed time is taken at the moment of the call.
        return stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms.";
    }

    @Override
    public boolean remove(Serializable key, T value) {

        // Removal goes by equality: the stored equal instance is looked up and removed. Without
        // one, false is returned.
        T oldValue = findEqualValue(key, value);

        if (oldValue != null) {
            // An equal value exists, so remove it
            return removeExistingValue(key, oldValue);
        }

        return false;
    }

    /**
     * Utility method to find a equal value in the multimap for a given key and given value.
     * 
     * @param key
     * @param value
     * @return the value found if any, <code>null</code> otherwise
     */
    protected T findEqualValue(Serializable key, T value) {

        // Returns the first equal value only. Further equal values under the key are left in
        // place.
        Collection<T> values = map.get(key);
        if (values != null) {
            for (T oldValue : values) {
                if (oldValue.equals(value)) {
                    return oldValue;
                }
            }
        }
        return null;
    }

    /**
     * Utility method to delete a value from the multimap
     * 
     * @param key
     * @param existingValue
     * @return true if the referenced value and key was found and was actually removed, false otherwise
     */
    private boolean removeExistingValue(Serializable key, T existingValue) {
        boolean removed = map.remove(key, existingValue);
        if (!removed) {
            // The Throwable only records the caller's stack in the warning. Nothing is thrown.
            LOGGER.warn("Multi-Value Cache[" + getServiceName() + "]: Failed to remove existing value " + existingValue, new Throwable());
        }
        return removed;
    }

    /**
     * Setter for the cluster service.
     * 
     * @param clusterService the clusterService to set
     */
    protected void setClusterService(IClusterService clusterService) {
        this.clusterService = clusterService;
    }

    /**
     * Getter for the cluster service.
     * 
     * @return the clusterService
     */
    protected IClusterService getClusterService() {
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    @Override
    public Collection<T> remove(Serializable key) {
        // Removes every value under the key and returns them.
        return map.remove(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int count() {
        return map.size();
    }

    @Override
    public int valueCount(Serializable key) {
        return map.valueCount(key);
    }

    @Override
    public boolean containsKey(Serializable key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(T value) {
        return map.containsValue(value);
    }

    @Override
    public boolean containsEntry(Serializable key, T value) {
        return map.containsEntry(key, value);
    }
}
