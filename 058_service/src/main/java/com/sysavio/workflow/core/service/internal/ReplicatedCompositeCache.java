package com.sysavio.workflow.core.service.internal;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.Serializable;
import java.util.Collection;

/**
 * Replicated composite cache provides a local version of cluster map for
 * performance.
 * 
 * 
 * @param <T>
 */
public class ReplicatedCompositeCache<T> extends AbstractCompositeCache<T> {
	/**
	 * Class constructor.
	 * 
	 * @param name
	 *            cache name
	 * @param size
	 *            cache size
	 */
	public ReplicatedCompositeCache(final String name, final int size) {
		super(name, size);
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.service.internal.AbstractCompositeCache#get(java.io.Serializable)
	 */
	@Override
	public T get(final Serializable key) {
		// Reads only the local copy and never goes to the cluster map.
		return this.cache.get(key);
	}

	@Override
	public Collection<Serializable> getKeys() {
		return this.cache.getKeys();
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.service.internal.AbstractCompositeCache#start()
	 */
	@Override
	public void start() {
		super.start();
		// Seeds the local copy from every key in the cluster map after the parent has started.
		// Listeners are added only afterwards, so the seed copy comes first.
		for (final Serializable key : this.getMap().keySet()) {
			this.cache.add(key, super.get(key));
		}
		this.addMapListener();
	}

	/**
	 * Map listeners that mirror changes made by other nodes into the local
	 * cache.
	 */
	@SuppressWarnings("rawtypes")
	protected void addMapListener() {
		// All listeners are registered with includeValue true, so event.getValue() carries the
		// entry.
		final IMap<Serializable, T> map = (IMap) this.getMap();
		// Handle add event.
		map.addEntryListener(new EntryAddedListener<Serializable, T>() {
			@Override
			public void entryAdded(final EntryEvent<Serializable, T> event) {
				// Only changes made by other members are mirrored; events caused by this node are
				// skipped.
				if (external(event)) {
					ReplicatedCompositeCache.this.cache.add(event.getKey(), event
							.getValue());

				}
			}
		}, true);
		// Handle evict event
		map.addEntryListener(new EntryEvictedListener<Serializable, T>() {
			@Override
			public void entryEvicted(final EntryEvent<Serializable, T> event) {
				if (external(event)) {
					// An eviction in the cluster map also drops the entry from the local copy.
					ReplicatedCompositeCache.this.cache.remove(event.getKey());
				}
			}
		}, true);

		// Handle remove event.
		map.addEntryListener(new EntryRemovedListener<Serializable, T>() {
			@Override
			public void entryRemoved(final EntryEvent<Serializable, T> event) {

				if (external(event)) {
					ReplicatedCompositeCache.this.cache.remove(event.getKey());
				}
			}
		}, true);
		// Handle update event.
		map.addEntryListener(new EntryUpdatedListener<Serializable, T>() {

			@Override
			public void entryUpdated(final EntryEvent<Serializable, T> event) {
				if (external(event)) {
					ReplicatedCompositeCache.this.cache.add(event.getKey(), event
							.getValue());
				}
			}
		}, true);
	}

	@Override
	protected MigrationListener getMigrationListener() {
		// Every callback is empty, so partition migrations leave the local copy unchanged.
		return new MigrationListener() {

			@Override
			public void migrationStarted(final MigrationEvent migrationEvent) {
			}

			@Override
			public void migrationCompleted(final MigrationEvent migrationEvent) {
			}

			@Override
			public void migrationFailed(final MigrationEvent migrationEvent) {
			}
		};
	}

	/**
	 * Determine the event is triggered by other node or current node.
	 * 
	 * @param event
	 *            The map entry event need to be examine
	 * @return True means the event is from external node.
	 */
	protected boolean external(final EntryEvent<Serializable, T> event) {
		// An event counts as external whenever its member differs from the local member.
		return !this.getClusterService().getLocalMember().equals(
				event.getMember());
	}
}
