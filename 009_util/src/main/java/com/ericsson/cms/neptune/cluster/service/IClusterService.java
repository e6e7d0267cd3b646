package com.ericsson.cms.neptune.cluster.service;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.net.InetSocketAddress;
import java.util.Set;

/**
 * Cluster view over a Hazelcast instance: membership, master and partition ownership lookups,
 * plus cluster-wide id generation. The master and the member for an address may be null, so
 * callers check the result.
 */
public interface IClusterService {

    /**
     * Joins the cluster.
     */
    void start();

    /**
     * Leaves the cluster.
     */
    void stop();

    String getServiceName();

    /**
     * @return the Hazelcast instance, null before start
     */
    HazelcastInstance getInstance();

    /**
     * @return the oldest member of the cluster, which acts as master, or null
     */
    Member getMaster();

    Member getLocalMember();

    /**
     * @return the member with the given socket address, or null
     */
    Member getMemberByAddress(InetSocketAddress address);

    int getPartitionId(Object key);

    /**
     * @return true if the local member owns the partition of the key
     */
    boolean isOwner(Object key);

    /**
     * @return the address of the member owning the partition of the key, or null while the
     *         partition has no owner
     */
    String getMemberName(Object key);

    Set<Member> members();

    boolean isMember(InetSocketAddress address);

    boolean isMember(Member member);

    boolean isLocalMember(InetSocketAddress address);

    boolean isMaster();

    /**
     * @return a cluster unique id within the namespace
     */
    long generateId(String namespace);
}
