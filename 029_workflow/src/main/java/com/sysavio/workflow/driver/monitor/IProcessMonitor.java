/*
 * Declares the status counts and create-rate figures a monitor reports. The implementations here
 * get them from search queries or from a status snapshot, and may return zero or throw for the
 * figures they do not track.
 */
package com.sysavio.workflow.driver.monitor;

public interface IProcessMonitor {

	public int getCreated();
	
	public int getRestarted();
	
	public int getPaused();
	
	public int getCancelled();
	
	public int getQueued();
	
	public int getCompleted();
	
	public int getFailed();
	
	public int getBranched();
	
	public int getArchived();
	
	public int getRunning();
	
	public double getCreateRate();
	
	public int getCreateRatePerMinute();
	
	public double getMaxCreateRate();
	
	public void setMaxCreateRate(double max);
	
	int getMaxCreateRatePerMinute();
}
