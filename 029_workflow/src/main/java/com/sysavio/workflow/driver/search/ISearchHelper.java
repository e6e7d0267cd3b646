package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.util.SearchCriteria;

/**
 * Counting and statistics over process records matching a SearchCriteria.
 */
public interface ISearchHelper {

    public int count(SearchCriteria criteria);

    public IProcessMonitor statistics(SearchCriteria criteria);

}
