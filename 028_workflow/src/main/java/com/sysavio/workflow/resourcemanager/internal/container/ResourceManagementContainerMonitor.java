/*
 * Periodically compares the keys of the distributed resource-type cache against the keys of the
 * local resource-type container cache and logs any difference as a warning. Differences seen on
 * two samples in a row are answered with simulated partition events sent to the distributed event
 * handler. start() schedules one callable, which loops until stop() clears the volatile run flag
 * and calls monitorCache() on each pass. The previous sample is kept in missingKeys and extraKeys
 * so each new one can be intersected with it.
 */
package com.sysavio.workflow.resourcemanager.internal.container;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.event.SimulatedPartitionEvent;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ResourceManagementContainerMonitor extends ResourceManagementService implements IResourceManagementService {

    private static final Logger LOGGER = Logger.getLogger(ResourceManagementContainerMonitor.class);
    private static final String SERVICE_NAME = "Container Cache Monitor";
    
    private ISchedulerService<Void> scheduler;
    private volatile boolean run = true;
    /**
     * Both sets stay null until the first sample is saved, so the first pass only records keys and
     * never simulates an event.
     */
    private Set<KeyData> missingKeys;
    private Set<KeyData> extraKeys;
    
    private final long monitorStartDelay;
    private final long monitorFrequency;
    
    public ResourceManagementContainerMonitor(int monitorStartDelay, int monitorFrequency) {
        // Arguments are seconds; the 1000L factor makes the product a long before it is stored, so
        // 90 becomes 90000 milliseconds.
        this.monitorStartDelay = monitorStartDelay * 1000L;
        this.monitorFrequency = monitorFrequency * 1000L;
    }
    
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void start() {
        // Reset so that a monitor started again after stop() keeps looping; the single callable
        // runs once after monitorStartDelay and then paces itself by sleeping.
        run = true;
        scheduler = new Scheduler("resource-cacheMonitor");
        scheduler.start();
        scheduler.schedule(new MonitorCacheCallable(), monitorStartDelay);
    }

    @Override
    public void stop() {
        // Cleared before the scheduler stops, so the loop ends at its next check of run instead of
        // starting another sample.
        run = false;
        scheduler.stop();
        scheduler = null;
    }
    
    private void monitorCache() {
        //get resource type caches
        IDistributedCache<ResourceType> typeCache = getService("WFS:ResourceTypeCache");
        ICacheService<ResourceType> typeContainerCache = getService("ResourceTypeContainerCache");
        //get keys
        Collection<Serializable> distributedKeys = typeCache.localKeySet();
        Collection<Serializable> localKeys = typeContainerCache.getKeys();
        //find keys in distributed cache but not in local cache
        SortedSet<KeyData> missingLocalKeys = new TreeSet<>();
        for (Serializable distributedKey : distributedKeys) {
            if (!localKeys.contains(distributedKey)) {
                missingLocalKeys.add(new KeyData(distributedKey, getClusterService()));
            }
        }
        //find keys in local cache but not in distributed cache
        SortedSet<KeyData> extraLocalKeys = new TreeSet<>();
        for (Serializable localKey : localKeys) {
            if (!distributedKeys.contains(localKey)) {
                extraLocalKeys.add(new KeyData(localKey, getClusterService()));
            }
        }
        //log any missing or extra keys as warnings
        if (missingLocalKeys.size() > 0 || extraLocalKeys.size() > 0) {
            LOGGER.warn("Caching error detected for resource types, missing keys: " + missingLocalKeys + " and extra keys: " + extraLocalKeys);
        }
        //keep extra keys that were also in the previous sample and simulate a started event for them
        if (extraKeys != null) {
            // The intersection keeps only keys that were extra on both samples; with previous
            // extras {5, 7} and current extras {7, 9}, only 7 gets a started event, and 9 waits
            // for the next pass. Keys that have disappeared are dropped.
            extraKeys.retainAll(extraLocalKeys);
            simulatePartitionEvent(extraKeys, false);
        }
        //keep missing keys that were also in the previous sample and simulate a completed event for them
        if (missingKeys != null) {
            missingKeys.retainAll(missingLocalKeys);
            simulatePartitionEvent(missingKeys, true);
        }
        //save sample as member
        missingKeys = missingLocalKeys;
        extraKeys = extraLocalKeys;
    }
    
    @SuppressWarnings("unchecked")
    private void simulatePartitionEvent(Set<KeyData> keyDataSet, boolean completed) {
        // Nothing is sent for an empty or null set, which is the usual case when the caches agree.
        if (keyDataSet == null || keyDataSet.size() == 0) {
            return;
        }
        //group keys by partition id
        Map<Integer,Set<Serializable>> partitionMap = new HashMap<>();
        for (KeyData keyData : keyDataSet) {
            Set<Serializable> keySet = partitionMap.get(keyData.partitionId);
            if (keySet == null) {
                keySet = new HashSet<>();
                partitionMap.put(keyData.partitionId, keySet);
            }
            keySet.add(keyData.key);
        }
        //send a simulated partition event for each partition
        ICacheService<ResourceType> cache = getResourceTypeCache();
        for (Integer partitionId : partitionMap.keySet()) {
            Set<Serializable> keySet = partitionMap.get(partitionId);
            // The completed flag is true for keys missing locally and false for extra local keys,
            // as chosen by the caller.
            SimulatedPartitionEvent event = new SimulatedPartitionEvent(cache, partitionId, keySet, completed);
            String type = (completed ? "completed" : "started");
            LOGGER.warn("Simulating partition event(" + type + ") for partition[" + partitionId + "] - " + keySet);
            getEventHandler().handleEvent(event);
        }
    }
    
    private ICacheService<ResourceType> getResourceTypeCache() {
        return getService("WFS:ResourceTypeCache");
    }
    
    private IEventHandler getEventHandler() {
        return getService("ResourceManagementDistributedEventHandler");
    }
    
    /**
     * Callable that monitors the local cache in the task scheduler.
     */
    private class MonitorCacheCallable implements Callable<Void> {
        /**
         * The whole loop runs inside one scheduled task, so it keeps a scheduler thread busy until
         * run is false.
         */
        public Void call() throws Exception {
            //check the cache repeatedly until stopped
            while (run) {
                //only actual cache manipulation has to be in try-catch block
                try {
                    monitorCache();
                } catch (Exception e) {
                    // Failures are logged and the loop continues, so a single bad sample does not
                    // end monitoring.
                    if (!(e instanceof InterruptedException)) {
                        LOGGER.error("Failure while monitoring resource management local cache.", e);
                    }
                }
                try {
                    if (run) { //don't sleep if already stopped
                        // Pauses monitorFrequency milliseconds between samples; an interrupt only
                        // cuts the pause short, and the loop then rechecks run.
                        Thread.sleep(monitorFrequency);
                    }
                } catch (Exception e) {
                    //no problem, just try again
                    LOGGER.debug("Interrupted while sleeping, error: " + e.getLocalizedMessage(), e);
                }
            }
            return null;
        }
      
    };
    
    private static final class KeyData implements Comparable<KeyData> {
        private Long key;
        private int partitionId;
        private String memberName;
        
        public KeyData(Serializable key, IClusterService clusterService) {
            // Keys must be Long; any other key type fails this cast, and the exception reaches the
            // catch in call() and is logged.
            this.key = (Long)key;
            // Partition id and member name are looked up once here, so they describe where the key
            // lived at the time of sampling.
            partitionId = clusterService.getPartitionId(key);
            memberName = clusterService.getMemberName(key);
        }
        
        public int compareTo(KeyData o) {
            // Ordering and equality use only the key, so two KeyData for the same key count as one
            // element even if their partition ids differ.
            return key.compareTo(o.key);
        }
        
        @Override
        public String toString() {
            return key.toString() + "[" + memberName + ", " + partitionId + "]";
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof KeyData) {
                return key.equals(((KeyData)obj).key);
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            // Built from the key alone so that it stays consistent with equals.
            return key.hashCode() + 54;
        }
    }

}
