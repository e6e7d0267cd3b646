package com.sysavio.workflow.comm;

/**
 * A high level interface representing a Device in the Workflow engine
 * 
 */
public interface IDevice {	
	/**
	 * A human readable identification for this device
	 * @return
	 */
	public String getName();
	
	
}
