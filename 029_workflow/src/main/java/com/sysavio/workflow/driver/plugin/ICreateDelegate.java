package com.sysavio.workflow.driver.plugin;

import com.sysavio.workflow.driver.DriverException;

import java.util.Map;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * The create delegate is called at first creation time by the
 * Driver's createProcess method when we detect the key
 * {@link ICreateDelegate}instance and is used by the Driver
 * to perform necessary actions such as pre-processing the
 * process variables
 * 
 */
@Deprecated
public interface ICreateDelegate 
{
	/**
	 * The method is called after reading the 'create' delegate property
	 * and running the instance of the delegate.
	 * @param template the default templated configuration.
	 * @param parameters user parameters present during the workflow creation
	 * or nested export information that needs to get merged with the 'parameters'
	 * parameter during process creation.
	 * @throws DriverException
	 */
	public void create(ProcessDefinition template, Map<String,Object> parameters) throws DriverException;
	
}
