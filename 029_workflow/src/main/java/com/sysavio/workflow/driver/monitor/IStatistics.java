package com.sysavio.workflow.driver.monitor;

/**
 * Interface providing access into the statistics provided by
 * Camilion.
 *
 */
public interface IStatistics 
{
	/**
	 * The process level statistics are aggregate statistics across
	 * entire processes.
	 * 
	 * @return process level statistics. 
	 */
	public IProcessMonitor getProcessStatistics();
	
	/**
	 * Token statistics are statistics measured at actual token
	 * execution levels. The lifecycle of the token may span across multiple
	 * processes in plugins such as {@link LinearPlugin} when events are associated 
	 * with ingest processes that execute in a separate workflow.
	 *
	 * @return token level statistics.
	 */
	public IProcessMonitor getTokenStatistics();
	
	/**
	 * Cumulative (since last run) process level statistics.
	 * @return cumulative process level statistics. 
	 */
	public IProcessMonitor getCumulativeStatistics();
	
}
