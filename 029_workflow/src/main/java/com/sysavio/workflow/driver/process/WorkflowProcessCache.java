/*
 * Two-level cache of workflow processes: a local L1 cache and a Hazelcast map (L2) inherited from
 * CompositeCache. Adding stores the live object in L1 and an FST-encoded wrapper in L2, and
 * re-encodes the parent process too. The L2 write is skipped while any subprocess is unpersisted.
 * Reads try L1 first, then decode from L2. After start, listeners on the L2 map apply other
 * members' adds and updates to objects already in L1 through the sync policy, and apply their
 * removals to the local cache.
 */
package com.sysavio.workflow.driver.process;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.hazelcast.query.SqlPredicate;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.internal.CompositeCache;
import com.sysavio.workflow.core.util.Watch;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class WorkflowProcessCache extends CompositeCache<WorkflowProcess> {

	private static final Logger LOGGER = Logger.getLogger(WorkflowProcessCache.class);

	public static final String CACHE_NAME = "Process Cache";

	/**
	 * Holds a single policy, so addLocalCacheSyncPolicy replaces it instead of adding another. A
	 * null policy stops all event-driven L1 syncing.
	 */
	private IProcessLocalCacheSyncPolicy processSyncPolicy;


	public WorkflowProcessCache(String name, int size) {
		super(name, size);
		addLocalCacheSyncPolicy(new SimpleVariablePrioritySyncPolicy());
	}

	public void addLocalCacheSyncPolicy(IProcessLocalCacheSyncPolicy processSyncPolicy) {
		this.processSyncPolicy = processSyncPolicy;
	}

	@Override
	public void start() {
		// Listeners exist only after start has run, so L2 changes made before then never reach L1.
		super.start();
		addL2CacheUpdateListener();
	}

	/**
	 * Only processes already in L1 are refreshed; an event for a key missing from L1 does nothing,
	 * so events never fill L1. The L2 value is decoded into a separate object and its state is
	 * copied onto the L1 object. Any failure is logged at info and swallowed, so the listener
	 * thread never sees it.
	 */
	private void updateLocalCache(EntryEvent<Serializable, WorkflowProcess> event) {
		if (!isSyncToL1(event)) {
			return;
		}
		try {
			WorkflowProcess l1Entity = getLocalCache().get(event.getKey());
			if (l1Entity != null) {
				WorkflowProcess l2Entity = toProcess(event.getValue());
				processSyncPolicy.sync(l2Entity, l1Entity);
				LOGGER.debug("Update the L1 object with latest variable info and priority from L2 changed event");
			}
		} catch(Exception e) {
			LOGGER.info("Failed to sync up data between L1 and L2", e);
		}
	}

	/**
	 * Rejects events raised by this cluster member, and every event while no sync policy is set.
	 */
	private boolean isSyncToL1(EntryEvent<Serializable, WorkflowProcess> event) {
		boolean isSync = true;
		if (internal(event)) {
			LOGGER.debug("is a internal event");
			isSync = false;
		}
		if (processSyncPolicy == null) {
			LOGGER.debug("No sync up policy setted, do nothing between L1 and L2");
			isSync = false;
		}
		return isSync;
	}

	/**
	 * The true argument makes Hazelcast include the entry value in each event, which
	 * updateLocalCache needs for decoding.
	 */
	protected void addL2CacheUpdateListener() {
		IMap<Serializable, WorkflowProcess> map = getL2Cache();
		// listen to new add event
		map.addEntryListener(new EntryAddedListener<Serializable, WorkflowProcess>() {
			@Override
			public void entryAdded(EntryEvent<Serializable, WorkflowProcess> event) {
				LOGGER.debug("L2 cached is added new Process:" + event.getKey());
				updateLocalCache(event);
			}
		}, true);


		// listen to changed event
		map.addEntryListener(new EntryUpdatedListener<Serializable, WorkflowProcess>() {
			@Override
			public void entryUpdated(EntryEvent<Serializable, WorkflowProcess> event) {
				LOGGER.debug("L2 cached is updated to new Process:" + event.getKey());
				updateLocalCache(event);
			}
		}, true);


		// listen to removed from cache event
		map.addEntryListener(new EntryRemovedListener<Serializable, WorkflowProcess>() {
			@Override
			public void entryRemoved(EntryEvent<Serializable, WorkflowProcess> event) {
				LOGGER.debug("L2 cached is removed to new Process:" + event.getKey());
				removeLocalCache(event);
			}
		}, true);

	}

	private void removeLocalCache(EntryEvent<Serializable, WorkflowProcess> event) {
		if (!isSyncToL1(event)) {
			return;
		}
		// Removes the key from the inherited cache field, under the same member and policy filters
		// as updates.
		cache.remove(event.getKey());
	}

	private IMap<Serializable, WorkflowProcess> getL2Cache() {
		return (IMap<Serializable, WorkflowProcess>) getMap();
	}

	/**
	 * Keys must be non-null Long values. Spring's Assert throws IllegalArgumentException for a
	 * null argument or for a key such as an Integer or a String.
	 */
	private void assertArgument(final Serializable key, final WorkflowProcess entity) {
		Assert.notNull(key, "Key cannot be null");
		Assert.notNull(entity, "WorkflowProcess cannot be null");
		Assert.isTrue(key instanceof Long, "Key have to be long value");
	}

	@Override
	public void add(final Serializable key, final WorkflowProcess entity) {
		assertArgument(key, entity);
		// L1 is stored under the caller's key, but L2 is stored under entity.getId() by
		// updateL2Cache. The two match only when the caller passes the process id.
		getLocalCache().add(key, entity);
		addCentralizedCache(entity);
	}

	public void cache(long key, WorkflowProcess entity) {
		add(key, entity);
	}

	/**
	 * Cache the process object to L1 cache and the process and the related super-process into L2 cache
	 *
	 * @param id
	 * @param entity
	 * @param l2CacheOnly Synchronize the object between L1 and L2 or only refresh L2 cache.
	 */
	public void cache(long id, WorkflowProcess entity, boolean l2CacheOnly) {
		// In L2-only mode the id argument is not used and L1 is left untouched.
		if (l2CacheOnly) {
			addCentralizedCache(entity);
		} else {
			cache(id, entity);
		}
	}

	public void uncache(long key) {
		remove(key);
	}

	/**
	 * When L2 is written, the parent reached through the super-process token is written again as
	 * well, so its L2 entry is refreshed at the same time as the child's.
	 */
	private void addCentralizedCache(WorkflowProcess entity) {
        Stopwatch stopwatch = Stopwatch.createStarted();
		// don't update a process that has unpersisted sub processes
		List<WorkflowProcess> unpersistedSubProceses = findUnpersistedSubProcess(entity);
		// One unpersisted subprocess is enough to skip the whole L2 write, parent included,
		// leaving the previous L2 value in place.
		if (!CollectionUtils.isEmpty(unpersistedSubProceses)) {
			StringBuilder detail = new StringBuilder(100);
			for (WorkflowProcess subProcess : unpersistedSubProceses) {
				detail.append(" subProcess:" + subProcess + ", token:" + subProcess.getRootToken());
			}
			LOGGER.debug("The process->" + entity
					                      + " include unpersisted sub processes, don't update  it into L2 cache. Detail -> " + detail);
			return;
		}

		WorkflowProcessCacheWrapper cachedEntity = updateL2Cache(entity);
		CustomToken superProcessToken = entity.getSuperProcessToken();
		if (superProcessToken != null) {
			WorkflowProcess parentProcessInstance = superProcessToken.getProcessInstance();
			updateL2Cache(parentProcessInstance);
		}

		long cost = com.sysavio.workflow.core.util.Watch.time(stopwatch);
		// Writes taking more than 200 (logged as ms) raise a warning.
		if (cost > 200) {
			LOGGER.warn("Cache the Process Object" + cachedEntity + " into hazelcast in " + cost + " ms.");
		}

	}

	/**
	 * A subprocess counts as unpersisted when it is new and still CREATED, when its root token is
	 * new, or when any child token is new. Each subprocess is listed at most once. For example, a
	 * persisted subprocess with one new child token is listed, while one whose tokens are all
	 * persisted is not.
	 */
	private List<WorkflowProcess> findUnpersistedSubProcess(WorkflowProcess entity) {
		List<WorkflowProcess> sub = Lists.newArrayList();
		if (!CollectionUtils.isEmpty(entity.getSubProcessInstances())) {
			for (WorkflowProcess subProcess : entity.getSubProcessInstances()) {
                if ((subProcess.isNew() && ProcessStatus.CREATED.equals(subProcess.getStatus())) || subProcess.getRootToken().isNew()) {
					sub.add(subProcess);
					continue;
				} else {
					// double check if any child token is unpersisted.
					for (CustomToken token : subProcess.getChildTokens()) {
						if (token.isNew()) {
							sub.add(subProcess);
							break;
						}
					}
				}
			}
		}
		return sub;
	}

    /**
     * Encodes through the factory's registered coder, so a coder must be registered or activated
     * before anything reaches L2.
     */
    private WorkflowProcessCacheWrapper updateL2Cache(WorkflowProcess entity) {
        WorkflowProcessCacheWrapper cachedEntity = toProcessWrapper(entity);
        set(entity.getId(), cachedEntity);
        return cachedEntity;
    }

	private WorkflowProcessCacheWrapper toProcessWrapper(WorkflowProcess entity) {
		return WorkflowProcessCacheWrapperFactory.create(entity);
	}

	private WorkflowProcess toProcess(WorkflowProcess wrapper) {
		return WorkflowProcessCacheWrapperFactory.create((WorkflowProcessCacheWrapper)wrapper);
	}

	@Override
	public WorkflowProcess get(Serializable key) {
		Assert.notNull(key, "Work order id cannot be null.");
		Stopwatch stopwatch = Stopwatch.createStarted();
		WorkflowProcess entity = getLocalCache().get(key);
		if (entity == null) {
			entity = getFromL2Cache(key);
		}
		LOGGER.debug("get Process["+ key  + "] from cache in " + Watch.cost(stopwatch));
		return entity;
	}


	public WorkflowProcess getFromL2Cache(Serializable key) {
		Assert.notNull(key, "Work order id cannot be null.");
		WorkflowProcessCacheWrapper wrapper = (WorkflowProcessCacheWrapper)getL2Cache().get(key);
		if (wrapper == null) {
			LOGGER.debug("Couldn't get process from L2 Cache on key:" + key);
			return null;
		}
		return toProcess(wrapper);

	}

	protected boolean internal(EntryEvent<Serializable, WorkflowProcess> event) {
		// An event counts as internal when its member equals this node's local cluster member.
		return getClusterService().getLocalMember().equals(event.getMember());
	}

	public WorkflowProcess getInL1(long key) {
		return getLocalCache().get(key);
	}

	public boolean isInL1(long id) {
		// The id is boxed to Long, which matches the Long keys that assertArgument enforces.
		return getLocalCache().getKeys().contains(id);
	}


    public boolean removeWorkflowProcesses(List<Long> processIDs) {
        // Builds the predicate from the list's toString with the brackets stripped; for example,
        // [1, 2, 3] becomes __key in (1, 2, 3).
        String predicateSql = String.format(" __key in (%s) ", StringUtils.strip(processIDs.toString(), "[]"));
        LOGGER.debug(predicateSql);

        // Remove all from L1 cache
        for (Long id : processIDs) {
            // Each id goes through uncache first; the L2 entries are then removed in one
            // predicate-based removeAll call. The method always returns true.
            uncache(id);
        }

        // Remove L2 Cache
        getL2Cache().removeAll(new SqlPredicate(predicateSql));
        return true;
    }
}
