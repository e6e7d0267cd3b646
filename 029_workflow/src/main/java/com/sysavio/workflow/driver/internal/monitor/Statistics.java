/*
 * Bundles three process monitors given to the constructor and returns each unchanged from an
 * IStatistics getter. Nothing is computed or checked for null here, so callers get exactly the
 * monitors the constructor received.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.monitor.IStatistics;

public class Statistics implements IStatistics {
  
    /**
     * Returned by getProcessStatistics, even though the field name does not match the getter.
     */
    private IProcessMonitor current;
    private IProcessMonitor cumulative;
    /**
     * Returned by getTokenStatistics, so this one monitor serves as both the branch and the token
     * statistics.
     */
    private IProcessMonitor branches;

    public Statistics(IProcessMonitor current, IProcessMonitor cumulative, IProcessMonitor branches){
        this.current = current;
        this.cumulative = cumulative;
        this.branches = branches;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.monitor.IStatistics#getCumulativeStatistics()
     */
    @Override
    public IProcessMonitor getCumulativeStatistics() {
        return cumulative;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.monitor.IStatistics#getTokenStatistics()
     */
    @Override
    public IProcessMonitor getTokenStatistics() {
        return branches;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.monitor.IStatistics#getProcessStatistics()
     */
    @Override
    public IProcessMonitor getProcessStatistics(){
        return current;
    }

}
