/*
 * Answers the monitor's counts for tokens by running a search on the token search service. count
 * limits each query to child tokens whose process has status BRANCHED, and then filters by token
 * status. Branched, restarted and rate figures return zero, and setting the maximum rate throws.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.util.SearchCriteria;

public class TokenStatistics implements IProcessMonitor {

	private ITokenSearchService service;

	public TokenStatistics(ITokenSearchService service) {
		this.service = service;
	}

	@Override
	public int getBranched() {
		return 0;
	}

	@Override
	public int getArchived() {
		return count(ProcessStatus.ARCHIVED);
	}

	@Override
	public int getCancelled() {
		return count(ProcessStatus.CANCELLED);
	}

	@Override
	public int getCompleted() {
		return count(ProcessStatus.COMPLETED);
	}

	@Override
	public double getCreateRate() {
		return 0;
	}

	@Override
	public int getCreateRatePerMinute() {
		return 0;
	}

	@Override
	public int getCreated() {
		return count(ProcessStatus.CREATED);
	}

	@Override
	public int getFailed() {
		return count(ProcessStatus.ERROR);
	}

	@Override
	public double getMaxCreateRate() {
		return 0;
	}

	@Override
	public int getMaxCreateRatePerMinute() {
		return 0;
	}

	@Override
	public void setMaxCreateRate(double max) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPaused() {
		return count(ProcessStatus.PAUSED);
	}

	@Override
	public int getQueued() {
		return count(ProcessStatus.QUEUED);
	}

	@Override
	public int getRestarted() {
		return 0;
	}

	@Override
	public int getRunning() {
		// ACTIVE is not passed as a single value. count expands it into three token statuses.
		return count(ProcessStatus.ACTIVE);
	}

	/**
	 * Protected, so a subclass can change how the criteria are built for every getter at once.
	 */
	protected int count(ProcessStatus status) {
		SearchCriteria criteria = new SearchCriteria();

		// restrict the search to child tokens
		criteria.addParameter(new ValueParameter("child", SearchType.STRING, Boolean.TRUE));
		// owning process must be branched
		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
		// The process status filter is always BRANCHED, so tokens of processes in any other status
		// are never counted.
		parameter.addValue(ProcessStatus.BRANCHED);
		criteria.addParameter(parameter);
		parameter = new ListParameter("tokenstatus", SearchType.PROCESSSTATUS);
		// ACTIVE is widened to CREATED, RUNNING and BUSY, the same grouping ProcessStatistics uses
		// for running processes. Any other status is matched on its own.
		if (status == ProcessStatus.ACTIVE) {
			parameter.addValues(new Object[] { ProcessStatus.CREATED, ProcessStatus.RUNNING, ProcessStatus.BUSY });
		} else {
			parameter.addValue(status);
		}
		criteria.addParameter(parameter);

		return service.count(criteria);
	}

}
