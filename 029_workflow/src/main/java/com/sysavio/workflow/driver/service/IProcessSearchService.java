/*
 * Contract for querying workflow processes: counts, monitor statistics, lookups by one or several
 * statuses, and searches by criteria. Express searches return WFSearchResult rows. They either
 * return the rows as one list or hand them over in collections to a BulkDataSetConsumer, which
 * spares the caller from holding the full result.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchProgressStatusResult;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Collection;
import java.util.List;

public interface IProcessSearchService extends Service
{
	
	/**
	 * Callback that receives each collection of results handed over by the consumer-based
	 * expressSearch overload.
	 */
	public interface BulkDataSetConsumer{
		void consume(Collection<WFSearchResult> data);
	}
    int count(SearchCriteria criteria);

    IProcessMonitor statistics(SearchCriteria criteria);

    List<WorkflowProcess> findAllByStatus(ProcessStatus status);

    List<WorkflowProcess> findAllByStatus(List<ProcessStatus> statuses);

    List<WorkflowProcess> findAllByStatus(ProcessStatus... statuses);

    List<WorkflowProcess> search(SearchCriteria criteria);
    
    List<WFSearchResult> expressSearch(SearchCriteria criteria);
        
    /**
     * Delivers the results to the consumer instead of returning them.
     */
    void expressSearch(SearchCriteria criteria, BulkDataSetConsumer bulkDataSetConsumer);
    
    int expressCount(SearchCriteria criteria);
    
    int getMaxResultWindow();

	/**
	 * Takes filter groups as a list of lists of search parameters, with a max and a min value
	 * passed alongside.
	 */
	List<WFSearchResult> expressSearch(int maxValue, int minValue, List<List<SearchParameterBase>> filterCriteria);

	WFSearchProgressStatusResult searchProgressStatusById(List<Long> ids);
}
