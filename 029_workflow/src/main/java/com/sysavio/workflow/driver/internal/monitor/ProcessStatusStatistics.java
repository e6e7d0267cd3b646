/*
 * Answers the monitor's counts from a status-to-count map that is copied once at construction, so
 * no getter queries anything. The constructor adds an ACTIVE entry that sums CREATED, RUNNING and
 * BUSY, and getRunning reads that entry. Statuses missing from the map count as zero. Restarted
 * and all rate figures throw UnsupportedOperationException.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;

import java.util.HashMap;
import java.util.Map;

public class ProcessStatusStatistics implements IProcessMonitor {
	
	/**
	 * This is the instance's own map. Changes made to the caller's map after construction are not
	 * seen here.
	 */
	private final Map<ProcessStatus,Integer> statistics = new HashMap<ProcessStatus,Integer>();

	public ProcessStatusStatistics(Map<ProcessStatus,Integer> map) {
		// A null map leaves every count at zero, and ACTIVE is then 0 as well.
		if (map != null) statistics.putAll(map);
		// This must run after putAll so that it sees the supplied counts. For example, CREATED 2,
		// RUNNING 5 and no BUSY entry give ACTIVE 7. This value replaces any ACTIVE count that was
		// already in the supplied map.
		int running = this.getCount(ProcessStatus.CREATED) + this.getCount(ProcessStatus.RUNNING) +
				this.getCount(ProcessStatus.BUSY);
		statistics.put(ProcessStatus.ACTIVE, running);
	}
	
	public int getCount(ProcessStatus status) {
		Integer count = statistics.get(status);
		// A status with no entry gives 0 instead of null, which keeps the sum in the constructor
		// safe.
		return count != null ? count.intValue() : 0;
	}
	
	@Override
	public int getCreated() {
		return this.getCount(ProcessStatus.CREATED);
	}

	@Override
	public int getRestarted() {
		throw new UnsupportedOperationException();
	}  

	@Override
	public int getPaused() {
		return this.getCount(ProcessStatus.PAUSED);
	}

	@Override
	public int getCancelled() {
		return this.getCount(ProcessStatus.CANCELLED);
	}

	@Override
	public int getQueued() {
		return this.getCount(ProcessStatus.QUEUED);
	}

	@Override
	public int getCompleted() {
		return this.getCount(ProcessStatus.COMPLETED);
	}

	@Override
	public int getFailed() {
		return this.getCount(ProcessStatus.ERROR);		
	}

	@Override
	public int getBranched() {
		return this.getCount(ProcessStatus.BRANCHED);
	}

	@Override
	public int getArchived() {
		return this.getCount(ProcessStatus.ARCHIVED);
	}

	@Override
	public int getRunning() {
		return this.getCount(ProcessStatus.ACTIVE);
	}

	@Override
	public double getCreateRate() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCreateRatePerMinute() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getMaxCreateRate() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMaxCreateRate(double max) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxCreateRatePerMinute() {
		throw new UnsupportedOperationException();
	}

}
