/*
 * Answers the monitor's process counts by running one search per call against the process search
 * service. Each status getter goes through count, which filters the "status" field by the given
 * statuses and returns the service's express count. Running is the only figure built from several
 * statuses. Created, restarted and rate figures return zero without a query, and setting the
 * maximum rate throws.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

public class ProcessStatistics implements IProcessMonitor {
	
	private IProcessSearchService service;
	
	public ProcessStatistics(IProcessSearchService service) {
		this.service = service;
	}

	public int getRunning() {
		// One query over three statuses, so a process in CREATED, RUNNING or BUSY is counted once.
		// The result matches ProcessStatusStatistics, where ACTIVE is the sum of the same three
		// counts.
		return count(ProcessStatus.CREATED,ProcessStatus.RUNNING,ProcessStatus.BUSY);
	}

	public int getPaused() {
		return count(ProcessStatus.PAUSED);
	}

	public int getQueued() {
		return count(ProcessStatus.QUEUED);
	}

	public int getBranched() {
		return count(ProcessStatus.BRANCHED);
	}

	public int getArchived() {
		return count(ProcessStatus.ARCHIVED);
	}

	public int getCancelled() {
		return count(ProcessStatus.CANCELLED);
	}

	@Override
	public int getCreated() {
		return 0;
	}

	public int getFailed() {
		return count(ProcessStatus.ERROR);
	}

	public int getCompleted() {
		return count(ProcessStatus.COMPLETED);
	}

	public double getCreateRate() {
		return 0;
	}
	
	@Override
	public int getCreateRatePerMinute() {
		return 0;
	}

	@Override
	public double getMaxCreateRate() {
		return 0;
	}
	
	@Override
	public void setMaxCreateRate(double max) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxCreateRatePerMinute() {
		return 0;
	}

	@Override
	public int getRestarted() {
		return 0;
	}
	
	/**
	 * Every call makes a new search, so each getter reflects the store at the time it is called
	 * rather than a cached figure.
	 */
	private int count(ProcessStatus... statuslist) {
		ListParameter parameter = new ListParameter("status",SearchType.PROCESSSTATUS);
		parameter.addValues((Object [])statuslist);
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(parameter);
		criteria.setRecordsCount(1);
		// The count comes from expressCount, not from the returned records, so the records limit
		// set above does not cap it.
		return this.service.expressCount(criteria);
	}
	
}
