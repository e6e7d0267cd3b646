package com.sysavio.workflow.core.service.internal;

import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.cache.PartitionEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A composite cache that exists locally on node, as well as on the general data group. As the node as the appropriate part of the general
 * Hazelcast group and is a member, the data is distributed but not replicated. If the cluster loses a node, then the keys in that node are reloaded.
 * 
 */
public class CompositeCache<T> extends AbstractCompositeCache<T> {

    private static final Logger LOGGER = Logger.getLogger(CompositeCache.class);

    private String membershipListenerId;

    /**
     * Constructor
     * 
     * @param name Name of the cache
     * @param size Cache size
     */
    public CompositeCache(String name, int size) {
        super(name, size);
    }

    @Override
    protected MigrationListener getMigrationListener() {
        // Called once per start() through registerMigrationListener. Each call also registers a
        // membership listener, which stop() removes.
        return new CompositeCacheMigrationListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        if (membershipListenerId != null) {
            getClusterService().getInstance().getCluster().removeMembershipListener(membershipListenerId);
            membershipListenerId = null;
        }
    }

    /**
     * Listener to handle the migration events.
     */
    protected class CompositeCacheMigrationListener extends CacheKeyMigrationListener {

        public CompositeCacheMigrationListener(IDistributedCache<T> cache) {
            super(cache);
            // Adds one membership listener per migration listener built; stop() removes it.
            membershipListenerId = getClusterService().getInstance().getCluster().addMembershipListener(new CompositeCacheMembershipListener(cache));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void migrationStarted(MigrationEvent me) {
            // When this member loses a partition, it announces the partition's keys found in its
            // local cache, with the started flag false.
            if (wasPreviousOwner(me)) {
                Set<Serializable> set = getKeysInPartition(me.getPartitionId());
                sendEvent(new PartitionEvent(cache, me, set, false));
            }
        }

        /**
         * Nothing is sent on completion here. Reloading is driven by memberRemoved instead.
         */
        @Override
        public void migrationCompleted(MigrationEvent me) {
        }
    }

    /**
     * Listener to handle the membership events. A Hazelcast listener interface.
     * 
     */
    protected class CompositeCacheMembershipListener implements MembershipListener {

        protected IDistributedCache<T> cache;

        public CompositeCacheMembershipListener(IDistributedCache<T> cache) {
            this.cache = cache;
        }

        public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
            LOGGER.info("cluster member attribute changed: " + memberAttributeEvent.toString());

        }

        public void memberAdded(MembershipEvent e) {
            // We do nothing for the adding of the node.
        }

        /**
         * After a member leaves, every map key with no local entry is grouped by partition. A
         * synthetic completed migration from the departed member to this member is then posted for
         * each partition. An empty result posts nothing.
         */
        public void memberRemoved(MembershipEvent e) {
            // Get the keys which are missing on the node.
            Map<Integer, Set<Serializable>> partitions = getMissingKeys();

            for (Integer partitionId : partitions.keySet()) {
                // create a dummy migration event and send.
                MigrationEvent event = new MigrationEvent(partitionId, e.getMember(), getClusterService().getLocalMember(),
                                MigrationEvent.MigrationStatus.COMPLETED);
                // Same argument order as the base listener's completed event. The last flag is
                // false here, where the base listener passes whether the old owner is still a
                // member.
                getMediator().sendAsync(new PartitionEvent(cache, event, partitions.get(partitionId), true, false));
            }

        }
    }

    /**
     * Scans the cluster-wide key set of the distributed map and keeps only keys whose local lookup
     * returns null. The result maps a partition id to those keys.
     */
    protected Map<Integer, Set<Serializable>> getMissingKeys() {

        Map<Integer, Set<Serializable>> partitions = new HashMap<Integer, Set<Serializable>>();

        // Get the global set of keys
        Collection<Serializable> allKeys = getMap().keySet();
        LOGGER.debug("All keys on Map [" + StringUtils.join(allKeys, ", ") + "] for Cache Service - " + getServiceName());

        for (Serializable key : allKeys) {
            // Get the cache entry in local cache too
            boolean isInLocalCacheAlso = cache.get(key) != null;

            if (isInLocalCacheAlso) {
                LOGGER.debug("The key is also in local cache - " + key);
            } else {
                // Get the partition id
                Integer partitionId = getClusterService().getPartitionId(key);

                LOGGER.debug("Getting partition id: " + partitionId + " for key: " + key);

                // We now have a partition id and a key all in one.
                Set<Serializable> keys = partitions.get(partitionId);
                // The set for a partition is created the first time one of its keys is found.
                if (keys == null) {
                    keys = new HashSet<Serializable>();
                    partitions.put(partitionId, keys);
                }

                // We have a key
                keys.add(key);
            }
        }

        return partitions;
    }

    /**
     * Reads only the local cache and leaves it unchanged, unlike CoherentCache, which also removes
     * the keys.
     */
    protected Set<Serializable> getKeysInPartition(int partitionId) {
        Set<Serializable> set = new HashSet<Serializable>();

        // Get keys from local cache
        for (Serializable key : cache.getKeys()) {
            if (getClusterService().getPartitionId(key) == partitionId) {
                set.add(key);
            }
        }
        return set;
    }

}
