/*
 * Produces a process monitor whose counters come from count queries on the search service, one per
 * status, each narrowed by the criteria the caller supplied. The monitor stores no numbers: each
 * counting getter queries at the moment it is called, so two calls can return different values.
 * The rate and restart getters return zero without querying.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

/**
 * This class is responsible for generating process statistics. It works by
 * querying the store once per process status in order to find out the count
 * for each status.
 * 
 */
public class StatisticsBuilder
{
	private IProcessSearchService service;
	
	public StatisticsBuilder(IProcessSearchService service) {
		this.service = service;
	}

	/**
	 * criteria is captured by reference and read again by every getter call, so later changes to
	 * it show up in later counts.
	 */
	public IProcessMonitor getStatistics(final SearchCriteria criteria) {

		return new IProcessMonitor()
		{

			public void setMaxCreateRate(double rate)
			{
				//Rates are not tracked; nothing to set.
			}

			@Override
			public int getRunning()
			{
				// Running is two queries summed, for example 3 RUNNING plus 2 BUSY gives 5.
				return count(addStatus(criteria, ProcessStatus.RUNNING)) + 
					count(addStatus(criteria, ProcessStatus.BUSY));
			}

			public int getRestarted()
			{
				return 0;
			}

			@Override
			public int getQueued()
			{
				return count(addStatus(criteria, ProcessStatus.QUEUED));
			}

			@Override
			public int getPaused()
			{
				return count(addStatus(criteria, ProcessStatus.PAUSED));
			}

			public int getMaxCreateRatePerMinute()
			{
				return 0;
			}

			public double getMaxCreateRate()
			{
				return 0;
			}

			@Override
			public int getFailed()
			{
				return count(addStatus(criteria, ProcessStatus.ERROR));
			}

			@Override
			public int getCreated()
			{
				return count(addStatus(criteria, ProcessStatus.CREATED));
			}

			public int getCreateRatePerMinute()
			{
				return 0;
			}

			public double getCreateRate()
			{
				return 0;
			}

			@Override
			public int getCompleted()
			{
				return count(addStatus(criteria, ProcessStatus.COMPLETED));
			}

			@Override
			public int getCancelled()
			{
				return count(addStatus(criteria, ProcessStatus.CANCELLED));
			}

			@Override
			public int getBranched()
			{
				return count(addStatus(criteria, ProcessStatus.BRANCHED));
			}
		};
	}

	private int count(SearchCriteria criteria) {
		return service.expressCount(criteria);
	}

	private SearchCriteria addStatus(SearchCriteria criteria,
			ProcessStatus status)
	{
		// The status parameter is added to a new SearchCriteria constructed from criteria, rather
		// than to criteria itself, which every getter of the monitor shares.
		SearchCriteria clone = new SearchCriteria(criteria);
		clone.addParameter(new ValueParameter("status", SearchType.PROCESSSTATUS, false, status.toString()));
		return clone;
	}

}
