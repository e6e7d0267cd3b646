package com.sysavio.workflow.driver.monitor;

import com.sysavio.workflow.core.CustomToken;

/**
 * Interface to the {@link ProcessMonitor}
 * instance. Note: Not assured code that the {@link Driver}
 * object will only call the 'read' methods of
 * {@link IProcessCounter}.
 * 
 */
public interface IProcessCounter 
{
	/**
	 * Notify the counter of a process object being created 
	 * instance of the given type.
	 * @param token
	 */
	public void created(CustomToken token);
	
	/**
	 * Notify the counter of a process object being started 
	 * instance of the given type.
	 * @param token
	 */
	public void started(CustomToken token);
	
	/**
	 * Notify the counter of a process object being paused 
	 * instance of the given type.
	 * @param token
	 */
	public void paused(CustomToken token);
	
	/**
	 * Notify the counter of a process object being cancelled 
	 * instance of the given type.
	 * @param token
	 */
	public void cancelled(CustomToken token);
	
	/**
	 * Notify the counter of a process object being resumed 
	 * instance of the given type.
	 * @param token
	 */
	public void resumed(CustomToken token);
	
	/**
	 * Notify the counter of a process object being enqueued 
	 * instance of the given type.
	 * @param token
	 */
	public void enqueued(CustomToken token);
	
	/**
	 * Notify the counter of a process object being dequeued 
	 * instance of the given type.
	 * @param token
	 */
	public void dequeued(CustomToken token);
	
	/**
	 * Notify the counter of a process object being completed 
	 * instance of the given type.
	 * @param token
	 */
	public void completed(CustomToken token);
	
	/**
	 * Notify the counter of a process object having failed
	 * instance of the given type.
	 * @param token
	 */
	public void failed(CustomToken token);
	
	/**
	 * Notify the counter of a process object being branch 
	 * instance of the given type.
	 * @param token
	 */
	public void branched(CustomToken token);
	
	/**
	 * Notify the counter of a process object being restarted.
	 */
	public void restarted();
	
	/**
	 * Notify the counter of a process object being deleted 
	 * instance of the given type.
	 * @param token
	 */
	public void deleted(CustomToken token);
	
	/**
	 * Recalculate the statistics
	 */
	public void recalculateCreateRate();
	
}
