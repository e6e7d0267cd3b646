package com.sysavio.workflow.core.service.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.Partition;
import com.sysavio.workflow.core.service.Service;

import java.net.InetSocketAddress;
import java.util.Set;

/**
 * Cluster view over a Hazelcast instance: membership, master and partition ownership lookups, plus
 * cluster-wide id generation. Several lookups may return null (the instance, the master, the
 * member for an address), so callers must check the result. SchedulerUtils, for example, rejects a
 * task when the address lookup finds no member.
 */
public interface IClusterService extends Service{
	/**
	 * Get the Hazelcast instance
	 * @return the instance or null
	 */
	HazelcastInstance getInstance();
	/**
	 * Get the cluster master
	 * @return the master or null
	 */
	Member getMaster();
	/**
	 * Get the local member
	 * @return the local member
	 */
	Member getLocalMember();
	/**
	 * Get the member for the given address
	 * @param address the address to query
	 * @return the member or null
	 */
	Member getMemberByAddress(InetSocketAddress address);
	/**
	 * Get the partition for the given object
	 * @param object the object to query
	 * @return the partition
	 */
	Partition getPartition(Object object);
	/**
	 * Check if this member owns the given object
	 * @param object the object
	 * @return true if local.
	 */
	boolean owner(Object object);
	/**
	 * Get the partition id for the given object
	 * @param object the object
	 * @return the partition id
	 */
	int getPartitionId(Object object);
	/**
	 * Get the name of the member that owns the given object
	 * @param object the object
	 * @return the member name
	 */
	String getMemberName(Object object);
	/**
	 * Return the cluster members
	 * @return the cluster members
	 */
	Set<Member> members();
	/**
	 * Check if the given address is a member
	 * @param address the address
	 * @return true if a member
	 */
	boolean isMember(InetSocketAddress address);
	/**
	 * Check if the given address is the local member
	 * @param address the address
	 * @return true if the local member
	 */
	boolean isLocalMember(InetSocketAddress address);
	/**
	 * Is this member the master
	 * @return true if the master
	 */
	boolean isMaster();
	/**
	 * Is this member in the cluster
	 * @param member the member for check
	 * @return true if a member
	 */
	boolean isMember(Member member);
	/**
	 * Generate a cluster unique Id
	 * @param namespace the namespace to group the id by
	 * @return the id for the given namespace
	 */
	long generateId(String namespace);
}
