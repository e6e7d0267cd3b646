package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

/**
 * Search, counting and statistics over process records matching a SearchCriteria; search gives
 * the ids of the matching processes.
 */
public interface ISearchHelper {

    public int count(SearchCriteria criteria);

    public IProcessMonitor statistics(SearchCriteria criteria);

    public List<Long> search(SearchCriteria criteria);

}
