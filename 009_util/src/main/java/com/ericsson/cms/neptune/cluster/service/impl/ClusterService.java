/*
 * Wraps one embedded Hazelcast member and answers membership, master, partition-owner and id
 * questions from that member's view of the cluster. start creates the member from the held Config
 * and must run before the lookups, since they read the instance field, which stays null until
 * then. The master is derived from member order and partition ownership from the partition
 * service. Either may be unset during joins or migrations, so those lookups return null or false
 * instead of throwing.
 */
package com.ericsson.cms.neptune.cluster.service.impl;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.Partition;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * {@link IClusterService} of an embedded Hazelcast member, created from the given configuration
 * when the service starts. The oldest member of the cluster is its master.
 */
public class ClusterService implements IClusterService {
    private static final Logger LOGGER = Logger.getLogger(ClusterService.class);

    private final Config config;
    /**
     * volatile so that a member created by start under the lock is seen by the unsynchronized
     * lookups on other threads.
     */
    private volatile HazelcastInstance instance;

    /**
     * @param config the Hazelcast configuration of the member
     */
    public ClusterService(Config config) {
        this.config = config;
    }

    @Override
    public synchronized void start() {
        // Creates a new member both on first start and after the previous one shut down, so start
        // after stop rejoins with a fresh instance; a running member is kept.
        if (instance == null || !instance.getLifecycleService().isRunning()) {
            instance = Hazelcast.newHazelcastInstance(config);
            LOGGER.info("Joined cluster " + config.getGroupConfig().getName() + " as " + instance.getCluster().getLocalMember());
        }
    }

    /**
     * Leaves the cluster; an instance already shut down is left as it is.
     */
    @Override
    public synchronized void stop() {
        if (instance != null && instance.getLifecycleService().isRunning()) {
            instance.shutdown();
        }
    }

    @Override
    public String getServiceName() {
        return getClass().getName();
    }

    @Override
    public HazelcastInstance getInstance() {
        return instance;
    }

    @Override
    public Member getMaster() {
        // Hazelcast lists members in the same order on every member, oldest first, so the first
        // one is the master; an empty set gives null.
        Iterator<Member> iterator = members().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public Member getLocalMember() {
        return instance.getCluster().getLocalMember();
    }

    @Override
    public Member getMemberByAddress(InetSocketAddress address) {
        for (Member member : members()) {
            if (member.getSocketAddress().equals(address)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public int getPartitionId(Object key) {
        return getPartition(key).getPartitionId();
    }

    @Override
    public boolean isOwner(Object key) {
        Member owner = getPartition(key).getOwner();
        // The owner is null while the partition is not yet assigned, which counts as not owned.
        return owner != null && owner.localMember();
    }

    @Override
    public String getMemberName(Object key) {
        Member owner = getPartition(key).getOwner();
        // Null while the partition has no owner, otherwise the owner's Hazelcast address as text.
        return owner == null ? null : owner.getAddress().toString();
    }

    @Override
    public Set<Member> members() {
        return instance.getCluster().getMembers();
    }

    @Override
    public boolean isMember(InetSocketAddress address) {
        return getMemberByAddress(address) != null;
    }

    @Override
    public boolean isMember(Member member) {
        return members().contains(member);
    }

    @Override
    public boolean isLocalMember(InetSocketAddress address) {
        return getLocalMember().getSocketAddress().equals(address);
    }

    @Override
    public boolean isMaster() {
        Member master = getMaster();
        return master != null && master.localMember();
    }

    @Override
    public long generateId(String namespace) {
        return instance.getIdGenerator(namespace).newId();
    }

    private Partition getPartition(Object key) {
        return instance.getPartitionService().getPartition(key);
    }
}
