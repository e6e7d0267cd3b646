/*
 * Keeps two license counters, one for system resources and one for human resources, in a
 * distributed cache, each capped by a maximum fixed at construction. Plain reads go straight to
 * the cache. Writes, increments and decrements first take a distributed lock named after the
 * counter's cache key, so a read-modify-write is serialized across nodes. start() must run before
 * any count method, because it creates the lock service and the cache; stop() sets both to null
 * again.
 */
package com.sysavio.workflow.resourcemanager.internal.license;

import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.internal.DistributedCache;
import com.sysavio.workflow.core.service.internal.DistributedLock;
import com.sysavio.workflow.core.service.lock.IDistributedLock;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

/**
 * This service is responsible for maintaining information about the controlled system's 
 * licensed capabilities.
 * 
 *
 */
public class ResourceManagementLicenseService 
		extends ResourceManagementService 
		implements ILicenseService {

	/**
	 * The maxima never change after construction and are unboxed by the getters.
	 */
	private final Integer maxSystemResourceCount;
	private final Integer maxHumanResourceCount;
	
	/**
	 * Null until start() and again after stop(); every counter method dereferences one of these.
	 */
	private IDistributedCache<Serializable> licenseCache;
	private IDistributedLock lockingService;
	
	// Distributed Cache name
	private static final String CACHE_NAME = "WFS:ResourceLicenseCache";
	
	// Cache keys for license information
	private static final String SYSTEM_RESOURCE_COUNT_KEY = "SystemResourceCount";
	/**
	 * Each key also names the lock taken for its counter, so the two counters never block each
	 * other.
	 */
	private static final String HUMAN_RESOURCE_COUNT_KEY = "HumanResourceCount";

	/**
	 * Constructor.
	 *  
	 * @param maxSystemResourceCount the maximum number of system resources being controlled.
	 * @param maxHumanResourceCount the maximum number of human resources being controlled.
	 */
	public ResourceManagementLicenseService(final int maxSystemResourceCount, 
			final int maxHumanResourceCount) {
		this.maxSystemResourceCount = maxSystemResourceCount;
		this.maxHumanResourceCount = maxHumanResourceCount;
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#getMaximumSystemResourceCount()
	 */
	@Override
	public int getMaximumSystemResourceCount() {
		return this.maxSystemResourceCount;
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#getSystemResourceCount()
	 */
	@Override
	public int getSystemResourceCount() {
		return getCount(SYSTEM_RESOURCE_COUNT_KEY, this.getMaximumSystemResourceCount());
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#setSystemResourceCount(int)
	 */
	@Override
	public void setSystemResourceCount(final int value) {
		setCount(SYSTEM_RESOURCE_COUNT_KEY, value);
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#isSystemResourceCountInitialized()
	 */
	@Override
	public boolean isSystemResourceCountInitialized() {
		return isCountInitialized(SYSTEM_RESOURCE_COUNT_KEY);
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#tryIncrementSystemResourceCount()
	 */
	@Override
	public boolean tryIncrementSystemResourceCount() {
		return tryIncrementCount(SYSTEM_RESOURCE_COUNT_KEY, this.getMaximumSystemResourceCount());
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#decrementSystemResourceCount()
	 */
	@Override
	public void decrementSystemResourceCount() {
		decrementCount(SYSTEM_RESOURCE_COUNT_KEY);
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#getMaximumHumanResourceCount()
	 */
	@Override
	public int getMaximumHumanResourceCount() {
		return this.maxHumanResourceCount;
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#getHumanResourceCount()
	 */
	@Override
	public int getHumanResourceCount() {
		return getCount(HUMAN_RESOURCE_COUNT_KEY, this.getMaximumHumanResourceCount());
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#setHumanResourceCount(int)
	 */
	@Override
	public void setHumanResourceCount(final int value) {
		setCount(HUMAN_RESOURCE_COUNT_KEY, value);
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#isHumanResourceCountInitialized()
	 */
	@Override
	public boolean isHumanResourceCountInitialized() {
		return isCountInitialized(HUMAN_RESOURCE_COUNT_KEY);
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#tryIncrementHumanResourceCount()
	 */
	@Override
	public boolean tryIncrementHumanResourceCount() {
		return tryIncrementCount(HUMAN_RESOURCE_COUNT_KEY, this.getMaximumHumanResourceCount());
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.license.ILicenseService#decrementHumanResourceCount()
	 */
	@Override
	public void decrementHumanResourceCount() {
		decrementCount(HUMAN_RESOURCE_COUNT_KEY);
	}
	
	@Override
	public boolean isHumanResource(final String resourceTypeSystemId) {
		// Resource types with system ID "04" are counted as human resources.
		return "04".equals(resourceTypeSystemId);
	}
	
	private Integer getIntegerValue(final String key) {
		// Returns null when the key has no entry. The cast holds because setIntegerValue is the
		// only writer shown and it always stores an Integer.
		return (Integer) this.licenseCache.get(key);
	}
	
	private void setIntegerValue(final String key, final int value) {
		this.licenseCache.add(key, new Integer(value));
	}
	
	private boolean isCountInitialized(final String key) {
		return getIntegerValue(key) != null;
	}
	
	private int getCount(final String key, final int defaultValue) {
		Integer value = getIntegerValue(key);
		// A counter with no entry reports its maximum. For example, with a maximum of 50 and
		// nothing cached, the count reads 50, so an unset counter looks full.
		return value == null ? defaultValue : value.intValue();    
	}
	
	private void setCount(final String key, final int value) {
		// The lock keeps this write from interleaving with an increment or decrement of the same
		// key. Unlocking in finally releases it even if the cache add throws.
		Lock lock = getLock(key);
		lock.lock();
		try {
			setIntegerValue(key, value);
		} finally {
			lock.unlock();
		}
	}
	
	private boolean tryIncrementCount(final String key, final int maxValue) {
		Lock lock = getLock(key);
		lock.lock();
		try {
			Integer value = getIntegerValue(key);
			// An unset counter is never incremented, so a count must be set first. For example,
			// with a maximum of 10, a value of 10 returns false and stays unchanged, while a value
			// of 9 is stored as 10 and returns true.
			if (value == null || value.intValue() >= maxValue) {
				return false;
			} else {
				// The read and the write happen under one lock, so two callers cannot both read 9
				// and both store 10.
				int intValue = value.intValue() + 1;
				setIntegerValue(key, intValue);
				return true;
			}
		} finally {
			lock.unlock();
		}
	}
	
	private void decrementCount(final String key) {
		Lock lock = getLock(key);
		lock.lock();
		try {
			Integer value = getIntegerValue(key);		
			// Decrementing an unset counter does nothing and does not create an entry.
			if (value != null) {
				int intValue = value.intValue() - 1;
				// Clamps at zero: a stored 0 becomes -1 here and is written back as 0.
				if (intValue < 0) {
					intValue = 0;
				}
				setIntegerValue(key, intValue);
			}
		} finally {
			lock.unlock();
		}
	}
	
    private Lock getLock(final String key) {
        return this.lockingService.getLock(key);
    }
	
	@Override
	public void start() {
		// The lock service is created and started before the cache. Both must exist before any
		// counter call.
		this.lockingService = new DistributedLock();
		this.lockingService.start();

		this.licenseCache = (IDistributedCache) new DistributedCache(CACHE_NAME);
		this.licenseCache.start();		
	}

	@Override
	public void stop() {
		// Shuts down in the reverse order of start(), cache first and then locks.
		this.licenseCache.stop();
		this.licenseCache = null;
		
		this.lockingService.stop();
		this.lockingService = null;
	}


}
