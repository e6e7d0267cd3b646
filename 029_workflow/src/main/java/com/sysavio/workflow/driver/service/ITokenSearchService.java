package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Collection;

public interface ITokenSearchService extends Service {
	
    /**
     * Returns a Collection, so no order is promised, unlike the process search lists.
     */
    public Collection<CustomToken> search(SearchCriteria sc);
    
    /**
     * Returns the count of Tokens hanging off leaf nodes matching the search criteria
     * @param sc
     * @return
     */
    public int count(SearchCriteria sc);
    
    /**
     * Returns an IProcessMonitor containing entries for WorkflowProcesses represented by the SearchCritera
     * @param sc
     * @return
     */
    public IProcessMonitor statistics(SearchCriteria sc);

}
