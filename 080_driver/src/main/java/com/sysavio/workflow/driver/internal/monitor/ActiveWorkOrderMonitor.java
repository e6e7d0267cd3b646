package com.sysavio.workflow.driver.internal.monitor;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Monitor the latest work order's status to decide whether the work order has been received or not.</BR>
 * All work order will be listened, only root process and not ended status will add to map.</BR>
 * An InvalidWorkOrderCleaner removes old invalid messages; monitored work orders also expire from the
 * formal cache after 24 hours.
 * 
 */
public class ActiveWorkOrderMonitor implements IActiveWorkOrderMonitor {
	private static final Logger LOGGER = Logger.getLogger(ActiveWorkOrderMonitor.class);

	// Consider these status will release a WO count
	private List<WorkflowProcessEventType> stopTypes = Lists.newArrayList(WorkflowProcessEventType.STOPPED,
			WorkflowProcessEventType.FAILED, WorkflowProcessEventType.PAUSED, WorkflowProcessEventType.CANCELLED,
			WorkflowProcessEventType.DELETED);

	// For StartTypes, when create a WO, assume it must be in the CREATED/STARTED/QUEUED status. But after
	// the WO is created, it means the WO aren't received by any channel until it get a running status. so will
	// upgrade a WO from short term monitor to formal monitor.
	private List<WorkflowProcessEventType> startTypes = Lists.newArrayList(WorkflowProcessEventType.CREATED,
			WorkflowProcessEventType.STARTED, WorkflowProcessEventType.QUEUED);

	// They don't need to consider or handle
	private List<WorkflowProcessEventType> ignoreTypes = Lists.newArrayList(WorkflowProcessEventType.RESUMED,
			WorkflowProcessEventType.ACQUIRED, WorkflowProcessEventType.CRASHED, WorkflowProcessEventType.RELEASED);

	/**
	 * This cache is a Short-term monitor cache store the recent created WO; entries expire after 2 minutes unless
	 * they are upgraded to the formal monitor cache listed below. we should monitor all not ended priority work
	 * order, if the work order is not in the monitor, then it can be indicated that the status was changed.
	 */
	private Cache<String, Long> activeWOShortTimeCache;

	/**
	 * This is Main cache. the work order will be added into the cache when it is running <br>
	 * and removed when ended.
	 */
	private Cache<String, Long> activeWOCache;

	private InvalidWorkOrderCleaner cacheCleaner;

	/**
	 * lock for "update data" thread and "get data" thread.
	 */
	private Lock lock = new ReentrantLock();

	private ISchedulerService<Void> scheduler;

	private String name;

	public ActiveWorkOrderMonitor() {
		// Each cache holds at most 10000 ids; past that, Guava evicts entries and the count drops.
		// Ids written here expire 2 minutes after write unless upgraded, and ids in the formal
		// cache expire 24 hours after write.
		activeWOShortTimeCache = CacheBuilder.newBuilder().maximumSize(10000)
				.expireAfterWrite(2L, TimeUnit.MINUTES).build();
		activeWOCache = CacheBuilder.newBuilder().maximumSize(10000)
				.expireAfterWrite(24L, TimeUnit.HOURS).build();
		cacheCleaner = new InvalidWorkOrderCleaner(this);
	}

	public ActiveWorkOrderMonitor(String name) {
		this();
		this.name = name;
	}

	public void setCacheCleaner(InvalidWorkOrderCleaner cacheCleaner) {
		this.cacheCleaner = cacheCleaner;
		// Keeps the cleaner pointed back at this monitor when it is replaced after construction.
		cacheCleaner.setActiveWorkOrderMonitor(this);
	}

	@Override
	public String getColleagueName() {
		// Without an explicit name, the class name serves as the colleague name.
		return name == null ? getClass().getName() : name;
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	@Override
	public void receive(final WorkflowEvent event) {
		if (event instanceof WorkflowProcessEvent) {
			final WorkflowProcessEvent e = (WorkflowProcessEvent) WorkflowProcessEvent.class.cast(event);
			if (needToHandle(e)) {
				// Handling is queued on the scheduler so receive returns without taking the lock.
				// The scheduler is assigned only in start(), so events must not arrive before
				// start().
				scheduler.schedule(() -> {
					try {
						handleEvent(e);
					} catch (Exception ex) {
						// this shouldn't break monitor and cache
						LOGGER.error("Failed to handle event: " + e + ", " + ex.getMessage());
						// The full stack trace goes to debug only; the error line carries just the
						// message.
						LOGGER.debug("Failed to handle event: " + e, ex);
					}
					return null;
				});
			}
		}
	}

	private void handleEvent(WorkflowProcessEvent e) {
		final CustomToken token = (CustomToken) e.getToken();
		LOGGER.debug("ActiveMonitor: receive a status change event:" + token + ", eventType:" + e.getType());
		final WorkflowProcess process = token.getProcessInstance();
		// The id is trimmed before lookup, so callers of addActiveWO must pass the same trimmed
		// form for the keys to match.
		final String createId = StringUtils.trim(process.getCreateId());
		// for the end status, release the counter
		if (stopTypes.contains(e.getType())) {
			this.removeActiveWO(createId);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Received process event for end status, decrease the counter -> "
						+ info(createId, process));
			}
		} else if (startTypes.contains(e.getType())) {
			// This only promotes an id already in the short-term cache. A work order never passed
			// to addActiveWO is not counted by a start event.
			upgradeCounterToFormalCache(createId);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Received process event for running status, keep or increase the counter -> "
						+ info(createId, process));
			}
		}
	}

	private boolean needToHandle(WorkflowProcessEvent e) {
		final CustomToken token = (CustomToken) e.getToken();
		// don't handle sub process, ignore type
		return !isSubProcess(token) && !ignoreTypes.contains(e.getType());
	}

	private boolean isSubProcess(CustomToken token) {
		// A blank create id is treated like a sub process, so nothing is ever keyed on an empty
		// id.
		return token.isSubProcess() || !token.isRoot() || StringUtils.isBlank(token.getProcessInstance().getCreateId());
	}

	private String info(String key, WorkflowProcess process) {
		return " key:" + key + ", status:" + process.getStatus() + ", WO Counter: " + this.getActiveWOCount();
	}

	public boolean isInMonitor(String createId) {
		lock.lock();
		try {
			return activeWOShortTimeCache.getIfPresent(createId) != null
					|| activeWOCache.getIfPresent(createId) != null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Upgrade the work order with a special create Id from short period monitor cache to formal one.
	 * 
	 * @param createId the lasted Work Order's create Id
	 */
	private void upgradeCounterToFormalCache(String createId) {
		// will upgrade a monitor if existing in short time and not in formal at the same time.
		if (activeWOShortTimeCache.getIfPresent(createId) != null && activeWOCache.getIfPresent(createId) == null) {
			// checked before locking to avoid unnecessary locking.
			lock.lock();
			try {
				if (activeWOShortTimeCache.getIfPresent(createId) == null) { return; }
				LOGGER.debug("Upgrade a WO with create id[" + createId + "] to Monitor in formal watch");
				// The id goes into the formal cache before it leaves the short-term one, so it is
				// in at least one cache throughout.
				activeWOCache.put(createId, System.currentTimeMillis());
				activeWOShortTimeCache.invalidate(createId);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * add a new work order to short term period monitor cache.
	 * 
	 * @param createId create id of newest work order
	 */
	@Override
	public void addActiveWO(String createId) {
		lock.lock();
		try {
			LOGGER.debug("Add a message [" + createId + "] to Monitor in short time watch");
			activeWOShortTimeCache.put(createId, System.currentTimeMillis());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * remove a work order from monitored. The same operation with ended/stopped Status.
	 * 
	 * @param createId create id of the work order to remove
	 */
	@Override
	public void removeActiveWO(String createId) {
		lock.lock();
		try {
			LOGGER.debug("Remove the  message[" + createId + "] from the Monitor.");
			activeWOShortTimeCache.invalidate(createId);
			activeWOCache.invalidate(createId);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int getActiveWOCount() {
		// The count is the size of the merged set, so an id present in both caches counts once.
		return getActiveWOSet().size();
	}

	/**
	 * Get current monitored work order's set.
	 * 
	 * @return work orders monitored
	 */
	@Override
	public List<String> getActiveWOSet() {
		// The linked set drops ids that appear in both caches and keeps short-term ids first.
		// Example: short-term {a,b} and formal {b,c} give [a,b,c], count 3.
		Set<String> ids = Sets.newLinkedHashSet();
		// lock the whole data set.
		lock.lock();
		try {
			ConcurrentMap<String, Long> wos = this.activeWOShortTimeCache.asMap();
			if (wos.size() > 0) {
				ids.addAll(Lists.newArrayList(wos.keySet()));
			}
			wos = this.activeWOCache.asMap();
			if (wos.size() > 0) {
				ids.addAll(Lists.newArrayList(wos.keySet()));
			}
		} finally {
			lock.unlock();
		}
		// Always returns a new list; it is empty, never null, when nothing is monitored.
		return ids.isEmpty() ? Lists.<String> newArrayList() : Lists.newArrayList(ids);
	}

	@Override
	public void start() {
		this.cacheCleaner.start();
		scheduler = new Scheduler("ActiveWoMonitorEventHandler", 1, 1);
		LOGGER.debug("Active WorkOrder Monitor service started");
	}

	@Override
	public void stop() {
		// Clearing both caches drops the active count to 0 before the cleaner and scheduler stop.
		this.activeWOCache.invalidateAll();
		this.activeWOShortTimeCache.invalidateAll();
		this.cacheCleaner.stop();
		scheduler.stop();
		LOGGER.debug("Active WorkOrder Monitor service stopped");
	}

	public Map<String, Long> getActiveWoCache() {
		return activeWOCache.asMap();
	}

}
