/*
 * Keeps WorkflowProcess objects in a local L1 cache and a Hazelcast IMap L2 cache that holds
 * WorkflowProcessCacheWrapper values. add() writes L1 at once and queues the L2 write on a
 * scheduler, and get() reads L1 first and falls back to L2. After start(), listeners on the L2 map
 * sync entries changed by other members into L1 through the sync policy. start() must run before
 * add, cache or uncache, because the scheduler used for L2 writes is created there.
 */
package com.sysavio.workflow.driver.process;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.internal.CompositeCache;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.core.util.Watch;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * A two level WorkflowProcess cache. Entities added locally are kept in the local L1 cache and pushed
 * asynchronously to the Hazelcast backed L2 cache. L2 changes coming from other cluster members are synced
 * back into existing L1 entries through the configured sync policy.
 * */
public class WorkflowProcessCache extends CompositeCache<WorkflowProcess> {
	private static final Logger LOGGER = Logger.getLogger(WorkflowProcessCache.class);
	public final static String CACHE_NAME = "Process Cache";
	private IProcessLocalCacheSyncPolicy processSyncPolicy;
	private ISchedulerService<Void> scheduler;

	public WorkflowProcessCache(String cacheName, int memoryCacheSize) {
		super(cacheName, memoryCacheSize);
		// A default policy is installed, so L2 updates are synced into L1 unless
		// addLocalCacheSyncPolicy replaces it.
		addLocalCacheSyncPolicy(new SimpleVariablePrioritySyncPolicy());
	}

	/**
	 * Replaces the single held policy rather than adding one. Passing null turns off L1 syncing,
	 * because isSyncToL1 then returns false.
	 */
	public void addLocalCacheSyncPolicy(IProcessLocalCacheSyncPolicy processSyncPolicy) {
		this.processSyncPolicy = processSyncPolicy;
	}

	@Override
	public void start() {
		super.start();
		addL2CacheUpdateListener();
		scheduler = new Scheduler("ProcessCache-RemoteUpdate", 1, 1, true);
		scheduler.start();
	}

	/**
	 * Only processes already held in L1 are refreshed: the L2 wrapper is turned back into a
	 * process and matched by id. An event for a process missing from L1 does not add it. Failures
	 * are logged and swallowed, so the listener keeps running.
	 */
	private void updateLocalCache(EntryEvent<Serializable, WorkflowProcess> event) {
		if (!isSyncToL1(event)) {
			return;
		}
		try {
			final WorkflowProcess l2Entity = toProcess(event.getValue());

			long key = l2Entity.getId();
			WorkflowProcess l1Entity = getLocalCache().get(key);

			if (l1Entity != null) {
				processSyncPolicy.sync(l2Entity, l1Entity);
				LOGGER.debug("Update the L1 object with latest variable info and priority from L2 changed event");
			}
		} catch (Exception e) {
			LOGGER.info("Failed to sync up data between L1 and L2", e);
		}
	}

	/**
	 * Both checks always run. Events raised by this member are skipped because its own writes went
	 * into L1 before the L2 write.
	 */
	private boolean isSyncToL1(EntryEvent<Serializable, WorkflowProcess> event) {
		boolean isSync = true;
		if (this.internal(event)) {
			LOGGER.debug("is a internal event");
			isSync = false;
		}
		if (processSyncPolicy == null) {
			LOGGER.debug("No sync up policy setted, do nothing between L1 and L2");
			isSync = false;
		}
		return isSync;
	}

	@SuppressWarnings("serial")
	protected void addL2CacheUpdateListener() {
		// Each listener passes true, so events carry the entry value that updateLocalCache
		// converts.
		IMap<Serializable, WorkflowProcess> map = getL2Cache();
		// handle entry added.
		map.addEntryListener(new EntryAddedListener<Serializable, WorkflowProcess>() {
			@Override
			public void entryAdded(EntryEvent<Serializable, WorkflowProcess> event) {
				LOGGER.debug("L2 cached is added new Process:" + event.getKey());
				updateLocalCache(event);
			}
		}, true);

		map.addEntryListener(new EntryUpdatedListener<Serializable, WorkflowProcess>() {
			@Override
			public void entryUpdated(EntryEvent<Serializable, WorkflowProcess> event) {
				LOGGER.debug("L2 cached is updated to new Process:" + event.getKey());
				updateLocalCache(event);
			}
		}, true);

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
		// Drops only the L1 entry. The L2 removal has already happened on the member that raised
		// the event.
		super.cache.remove((Serializable) event.getKey());
	}

	@SuppressWarnings("unchecked")
	private IMap<Serializable, WorkflowProcess> getL2Cache() {
		return (IMap<Serializable, WorkflowProcess>) super.getMap();
	}

	/**
	 * Call hazelcast service asynchronously.
	 * 
	 * @param callable the work to run on the scheduler
	 * @param entiryInfo description of the entity, used in log messages
	 */
	private void schedule(Callable callable, String entiryInfo) {
		// Exceptions are caught inside the task, so a failed L2 write is logged and L1 keeps the
		// newer object. The null return satisfies the Void result type.
		scheduler.schedule(() -> {
			try {
				callable.call();
			} catch (Exception e) {
				// failures are only logged.
				LOGGER.debug("Fail to update remote cache for process:" + entiryInfo, e);
				LOGGER.error("Fail to update remote cache for process:" + entiryInfo + " e:" + e.getMessage());
			}
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void add(Serializable key, WorkflowProcess obj) {
		Assert.notNull(key, "Key cannot be null");
		Assert.notNull(obj, "WorkflowProcess cannot be null");
		// L2 is written under obj.getId() and remote events look up L1 by that long id, so a
		// non-Long key would never match.
		Assert.isTrue(key instanceof Long, "Key have to be long value");

		// L1 is written synchronously so a following get() sees the object before the queued L2
		// write runs.
		getLocalCache().add(key, obj);
		addCentralizedCache((WorkflowProcess) obj);
	}

	public void cache(long key, WorkflowProcess obj) {
		add(key, obj);
	}

	public void cache(long id, WorkflowProcess obj, boolean l2CacheOnly) {
		// With l2CacheOnly set, L1 is left untouched, and a later get() may still return an older
		// L1 copy.
		if (l2CacheOnly) {
			addCentralizedCache(obj);
		} else {
			cache(id, obj);
		}
	}

	public void uncache(long key) {
		// The L1 entry goes at once and the L2 removal is queued.
		super.cache.remove(key);
		schedule(() -> {
			super.remove(key);
			return null;
		} , Long.toString(key));
	}

	// only update the remote L2 cache.
	private void addCentralizedCache(WorkflowProcess obj) {
		schedule(() -> {
			toL2Cache(obj);
			return null;
		}, "" + obj);
	}

	private void toL2Cache(WorkflowProcess obj) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		// sub processes must be all persisted completely before the process is put into L2, otherwise the
		// cached parent wrapper could hold an inconsistent sub process state.

		List<WorkflowProcess> unpersistedSubProceses = findUnpersistedSubProcess(obj);
		// A single unpersisted sub-process skips the whole write, including the parent update
		// below, so L2 keeps its previous value.
		if (!CollectionUtils.isEmpty(unpersistedSubProceses)) {
			StringBuilder detail = new StringBuilder(100);
			for (WorkflowProcess subProcess : unpersistedSubProceses) {
				detail.append(" subProcess:" + subProcess + ", token:" + subProcess.getRootToken());
			}
			LOGGER.debug("The process->" + obj
					+ " include unpersisted sub processes, don't update  it into L2 cache. Detail -> " + detail);
			return;
		}
		WorkflowProcessCacheWrapper cachedEntity = updateL2Cache(obj);
		// also update the super process so the relationship between parent and children process is cached.
		CustomToken superProcessToken = obj.getSuperProcessToken();
		// The parent is rewritten too, so its cached wrapper reflects the current children.
		if (superProcessToken != null) {
			WorkflowProcess parentProcessInstance = superProcessToken.getProcessInstance();
			updateL2Cache(parentProcessInstance);
		}
		long cost = Watch.time(stopwatch);
		// Only writes slower than 200 ms are logged.
		if (cost > 200L) {
			LOGGER.debug("Cache the Process Object" + cachedEntity + " into hazelcast in " + cost + " ms.");
		}
	}

	private List<WorkflowProcess> findUnpersistedSubProcess(WorkflowProcess obj) {
		List<WorkflowProcess> sub = Lists.newArrayList();
		if (!CollectionUtils.isEmpty(obj.getSubProcessInstances())) {
			for (WorkflowProcess subProcess : obj.getSubProcessInstances()) {
				// && binds tighter than ||. A sub-process counts as unpersisted if it is new and
				// CREATED, or if its root token is new. For example, a persisted RUNNING
				// sub-process whose root token is new matches.
				if (subProcess.isNew() && ProcessStatus.CREATED.equals(subProcess.getStatus())
						|| subProcess.getRootToken().isNew()) {
					sub.add(subProcess);
					continue;
				}
				// Otherwise any new child token marks it. The break adds each sub-process at most
				// once.
				for (CustomToken token : subProcess.getChildTokens()) {
					if (token.isNew()) {
						sub.add(subProcess);
						break;
					}
				}
			}
		}

		return sub;
	}

	private WorkflowProcessCacheWrapper updateL2Cache(WorkflowProcess obj) {
		final WorkflowProcessCacheWrapper cachedEntity = toProcessWrapper(obj);
		super.set(obj.getId(), cachedEntity);
		return cachedEntity;
	}

	private WorkflowProcessCacheWrapper toProcessWrapper(WorkflowProcess obj) {
		return WorkflowProcessCacheWrapperFactory.create(obj);
	}

	private WorkflowProcess toProcess(WorkflowProcess wrapper) {
		return WorkflowProcessCacheWrapperFactory.create((WorkflowProcessCacheWrapper) wrapper);
	}

	@SuppressWarnings("unchecked")
	@Override
	public WorkflowProcess get(Serializable key) {
		Assert.notNull(key, "Work order id cannot be null.");
		Stopwatch stopwatch = Stopwatch.createStarted();
		// check from local first
		WorkflowProcess entity = getLocalCache().get(key);
		// A process found only in L2 is returned without being stored in L1.
		if (entity == null) {
			entity = getFromL2Cache(key);
		}
		long cost = Watch.time(stopwatch);
		if (cost > 50L) {
			LOGGER.debug("get Process[" + key + "] from cache in " + cost + " ms.");
		}
		return entity;
	}

	public WorkflowProcess getFromL2Cache(Serializable key) {
		Assert.notNull(key, "Work order id cannot be null.");
		WorkflowProcessCacheWrapper wrapper = (WorkflowProcessCacheWrapper) getL2Cache().get(key);
		if (wrapper == null) {
			LOGGER.debug("Couldn't get process from L2 Cache on key:" + key);
			return null;
		}
		return toProcess(wrapper);
	}

	protected boolean internal(EntryEvent<Serializable, WorkflowProcess> event) {
		// An event counts as internal when the member that caused it is this node's local cluster
		// member.
		return getClusterService().getLocalMember().equals(event.getMember());
	}

	public WorkflowProcess getInL1(long key) {
		return getLocalCache().get(key);
	}

	public boolean isInL1(long id) {
		// Checks the key set, so a long id is boxed to Long and matches only entries stored under
		// Long keys.
		return getLocalCache().getKeys().contains(id);
	}

}
