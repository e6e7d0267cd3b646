package com.sysavio.workflow.comm;

/**
 * Interface for device destinations.
 * 
 */
public interface IDevice
{
	public String getName();
}
